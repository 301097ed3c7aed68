/*
 * Checks that starting the game runs the mod's common and client entry points. The Wolf mixin must
 * be applied, and the saddlebag item and its menu type must be registered under one shared id. The
 * item must stack to one, and the menu type must carry every feature flag and create the mod's
 * menu. The hearts HUD element must be registered before chat. The creative tabs must list the
 * saddlebag right after the saddle, and search must find it.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandler;
import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandlers;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class StartTest {
    /**
     * The item and the menu type are both registered under this id, each in its own registry.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("dogsaddlebag", "dog_saddlebag");

    @Test
    void startRunsBothEntrypoints() {
        Main.start();
        // The log line "Wolf mixin applied: true" prints exactly this check.
        assertTrue(DogSaddlebagWolfAccess.class.isAssignableFrom(Wolf.class));
        assertSame(DogSaddlebagItems.DOG_SADDLEBAG, BuiltInRegistries.ITEM.getValue(ID));
        // Stack size 1 means a saddlebag never stacks.
        assertEquals(1, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG).getMaxStackSize());
        assertEquals("Dog Saddlebag", DogSaddlebagItems.DOG_SADDLEBAG.getName().getString());
        // Made through MenuType$MenuSupplier and the (supplier, FeatureFlags.REGISTRY.allFlags()) constructor.
        assertNotNull(DogSaddlebagScreenHandlers.DOG_SADDLEBAG);
        assertSame(DogSaddlebagScreenHandlers.DOG_SADDLEBAG, BuiltInRegistries.MENU.getValue(ID));
        // The menu type must require exactly all flags, matching the constructor call it was made
        // with.
        assertEquals(FeatureFlags.REGISTRY.allFlags(), DogSaddlebagScreenHandlers.DOG_SADDLEBAG.requiredFeatures());
        ServerPlayer player = Main.join("StartPlayer", false, false);
        // Creating with container id 1 for the player's inventory must build the mod's own menu
        // class.
        assertInstanceOf(DogSaddlebagScreenHandler.class,
                DogSaddlebagScreenHandlers.DOG_SADDLEBAG.create(1, player.getInventory()));
        // The client entrypoint: the hearts panel sits right before chat.
        List<Identifier> ids = HudElementRegistry.ids();
        int hearts = ids.indexOf(Identifier.fromNamespaceAndPath("dogsaddlebag", "wolf_hover_hearts"));
        // hearts >= 0 rules out a missing id, which indexOf reports as -1; chat's index must be
        // larger, so the hearts element comes before it.
        assertTrue(hearts >= 0 && hearts < ids.indexOf(VanillaHudElements.CHAT), ids.toString());
    }

    @Test
    void creativeTabsShowTheSaddlebagAfterTheSaddleAndInSearch() {
        MinecraftServer server = Main.start();
        List<Item> tools = contents(server, CreativeModeTabs.TOOLS_AND_UTILITIES);
        assertTrue(tools.contains(Items.SADDLE), tools.toString());
        // The saddle's index plus one must equal the bag's index, so the two are adjacent in the
        // tab.
        assertEquals(tools.indexOf(Items.SADDLE) + 1, tools.indexOf(DogSaddlebagItems.DOG_SADDLEBAG), tools.toString());
        assertTrue(contents(server, CreativeModeTabs.SEARCH).contains(DogSaddlebagItems.DOG_SADDLEBAG));
    }

    private static List<Item> contents(MinecraftServer server, ResourceKey<CreativeModeTab> key) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValueOrThrow(key);
        // Contents are built with the default flags, without operator items, and against the
        // server's registries.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, false, server.registryAccess()));
        return tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
    }
}
