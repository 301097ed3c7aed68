/*
 * Checks what the mod sets up at server start and the basic use of its items and basket block. It
 * covers the 16 basket colours registered as blocks and items, recipe loading, the creative tab
 * with translated names, the /hunde rezepte report and the /hunde geben kit. It also checks that a
 * whistle click aimed at a wolf whistles once, that the register item opens the screen only when
 * not aimed at a wolf, and that a patrolling dog sent to its basket ends up sitting in it.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.ai.Wegwaechter;
import de.selsarex.bencraft.dogs.block.HundekoerbchenBlock;
import de.selsarex.bencraft.dogs.client.DogsScreen;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.service.DogManager;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** The part starts with its blocks, items, tab, recipes and commands, and its three own classes work. */
class StartTest {

    @Test
    void startRegistersBasketsRecipesTabAndKit() {
        MinecraftServer server = Main.start();
        // Each colour yields the id bencraft_dogs:hundekoerbchen_ plus the colour, which must be a
        // HundekoerbchenBlock in the block registry and also an item listed in KOERBCHEN_ITEMS.
        for (String farbe : DogsRegistry.KOERBCHEN_FARBEN) {
            Identifier id = Identifier.fromNamespaceAndPath("bencraft_dogs", "hundekoerbchen_" + farbe);
            assertInstanceOf(HundekoerbchenBlock.class, BuiltInRegistries.BLOCK.getValue(id));
            assertTrue(DogsRegistry.KOERBCHEN_ITEMS.contains(BuiltInRegistries.ITEM.getValue(id)), id.toString());
        }
        assertEquals(16, DogsRegistry.KOERBCHEN_FARBEN.length);
        // The report must end with the loaded count equal to the expected count, five of five.
        assertTrue(DogManager.rezepte(server).endsWith("(5/5 geladen)"), DogManager.rezepte(server));
        String napf = server.getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE,
                Identifier.fromNamespaceAndPath("bencraft_dogs", "hundenapf"))).orElseThrow().value().toString();
        // The serialized Hundenapf recipe must not have the "P P","PPP" shape. The failure message
        // prints the recipe for inspection.
        assertFalse(napf.contains("[\"P P\",\"PPP\"]"), "the oak boat's pattern: " + napf);

        Set<Item> imTab = new HashSet<>();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValueOrThrow(DogsRegistry.TAB_KEY);
        tab.getDisplayItems().forEach(s -> imTab.add(s.getItem()));
        Set<Item> eigene = new HashSet<>(DogsRegistry.KOERBCHEN_ITEMS);
        eigene.addAll(Set.of(DogsRegistry.HUNDEPFEIFE, DogsRegistry.HUNDEREGISTER, DogsRegistry.HUNDEKUCHEN,
                DogsRegistry.HUNDESTAND_ITEM, DogsRegistry.HUNDENAPF_ITEM));
        // Sixteen baskets plus five single items make 21. Because the set drops duplicates, this
        // also fails if two fields refer to the same item.
        assertEquals(21, eigene.size());
        assertTrue(imTab.containsAll(eigene));
        assertEquals("Hundewache", tab.getDisplayName().getString());
        // A name still starting with "item." means no translation was found and the raw key is
        // shown.
        eigene.forEach(i -> assertFalse(i.getName().getString().startsWith("item."), i.getName().getString()));
        assertEquals("Hundenapf", DogsRegistry.HUNDENAPF.getName().getString());

        ServerPlayer op = Scene.player("StartOp", false, 1000, 64, 0);
        Main.line(op, "/hunde rezepte");
        assertTrue(Scene.chat(op).contains("(5/5 geladen)"), Scene.chat(op));
        // The kit must hold exactly one whistle, one register, eight Hundekuchen and one stand.
        Main.line(op, "/hunde geben");
        assertEquals(1, Scene.items(op, DogsRegistry.HUNDEPFEIFE));
        assertEquals(1, Scene.items(op, DogsRegistry.HUNDEREGISTER));
        assertEquals(8, Scene.items(op, DogsRegistry.HUNDEKUCHEN));
        assertEquals(1, Scene.items(op, DogsRegistry.HUNDESTAND_ITEM));
    }

    @Test
    void whistleItemWhistlesAndOneClickOnAWolfWhistlesOnce() {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("StartPfeife", false, 1000.5, 64, 1010.5);
        Wolf wolf = Scene.wolf(null, 1000.5, 64, 1012.5);
        ItemStack pfeife = new ItemStack(DogsRegistry.HUNDEPFEIFE);
        p.setItemInHand(InteractionHand.MAIN_HAND, pfeife);
        // Looking down at the wolf two blocks ahead: the click goes to the wolf, then the client uses the item too.
        p.setYRot(0.0F);
        p.setXRot(30.0F);
        // The interaction with the wolf and the item use that follows simulate one client click;
        // the check below expects only one whistle message from the pair.
        p.interactOn(wolf, InteractionHand.MAIN_HAND);
        p.gameMode.useItem(p, level, pfeife, InteractionHand.MAIN_HAND);
        assertEquals(1, Scene.count(Scene.chat(p), "Noch keine Hunde im Register"));
        // Into the air: the item's own use whistles.
        p.setXRot(-60.0F);
        p.gameMode.useItem(p, level, pfeife, InteractionHand.MAIN_HAND);
        // The second whistle into the air adds exactly one more message, which gives the count of
        // two.
        assertEquals(2, Scene.count(Scene.chat(p), "Noch keine Hunde im Register"));
    }

    @Test
    void registerItemUseOpensTheRegisterScreen() {
        ServerLevel level = Scene.level();
        // The player has the client and is aimed upward, so the item use hits nothing and opens
        // the register.
        ServerPlayer p = Scene.player("StartBuch", true, 1000.5, 64, 1020.5);
        ItemStack buch = new ItemStack(DogsRegistry.HUNDEREGISTER);
        p.setItemInHand(InteractionHand.MAIN_HAND, buch);
        p.setXRot(-60.0F);
        p.gameMode.useItem(p, level, buch, InteractionHand.MAIN_HAND);
        Main.tick(1);
        assertInstanceOf(DogsScreen.class, Minecraft.getInstance().screen);
        // The first payload this player received is marked as an open payload.
        assertTrue(Scene.ui(p).get(0).open());
        Minecraft.getInstance().screen.onClose();
        // Aimed at a wolf the click belongs to the wolf callback: the item's use opens nothing.
        Scene.wolf(null, 1000.5, 64, 1022.5);
        p.setXRot(30.0F);
        p.gameMode.useItem(p, level, buch, InteractionHand.MAIN_HAND);
        Main.tick(1);
        // The screen stays closed after the earlier onClose, and only one open payload exists,
        // because the use aimed at the wolf opened nothing.
        assertNull(Minecraft.getInstance().screen);
        assertEquals(1, Scene.ui(p).stream().filter(u -> u.open()).count());
    }

    @Test
    void aDogWalksIntoItsBasketAndSitsThere() {
        ServerLevel level = Scene.level();
        // The stone floor's top is at y 64 and covers the basket spot and the patrol route.
        Scene.floor(level, 1000, 1030, 1012, 1042, 64);
        BlockPos korb = new BlockPos(1006, 64, 1036);
        level.setBlock(korb, DogsRegistry.KOERBCHEN.get(3).defaultBlockState(), Block.UPDATE_ALL);
        // The basket block must count as a place a dog can stand, or the dog could never be sent
        // there.
        assertNull(Wegwaechter.standFehler(level, korb.getX(), korb.getY(), korb.getZ()));

        ServerPlayer p = Scene.player("StartKorb", false, 1001, 64, 1031);
        Wolf wolf = Scene.wolf(p, 1002.5, 64, 1031.5);
        DogEntry dog = Scene.register(p, wolf);
        // Two route points and patrol mode keep the dog walking. The basket command sets the
        // basket's position, and "jetzt" then sends the dog off while it is still patrolling.
        dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 1002, 64, 1032));
        dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 1010, 64, 1032));
        Main.line(p, "/hunde modus " + Scene.q(dog) + " patrouille");
        Main.line(p, "/hunde koerbchen " + Scene.q(dog) + " 1006 64 1036");
        Main.line(p, "/hunde koerbchen " + Scene.q(dog) + " jetzt");
        assertTrue(Scene.chat(p).contains("läuft jetzt zu seinem Körbchen"), Scene.chat(p));
        Main.tick(60);
        assertTrue(wolf.isOrderedToSit());
        // After 60 ticks the dog must sit within 0.8 blocks horizontally of the basket block's
        // centre at 1006.5 and 1036.5, with the resting status set, and still exist in the world.
        assertTrue(Math.hypot(wolf.getX() - 1006.5, wolf.getZ() - 1036.5) <= 0.8);
        assertEquals("ruht im Körbchen", dog.status);
        assertFalse(wolf.isRemoved());
    }
}
