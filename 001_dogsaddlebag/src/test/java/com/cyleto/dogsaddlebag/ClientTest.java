/*
 * Drives the mod's client side through the test harness. A menu opened on the server must show the
 * registered screen, backed by the client's own menu, with a wolf id that survives even above 16
 * bits. The hover hearts panel must draw only while shift is held on a targeted wolf within five
 * blocks. The wolf renderer must submit the mouth item and the bag model. Each test sets its
 * player and wolf at its own offset from X and discards its wolf at the end, so scenes of one test
 * are not seen by later ticks of another.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cyleto.dogsaddlebag.client.render.WolfSaddlebagWearModel;
import com.cyleto.dogsaddlebag.client.screen.DogSaddlebagScreen;
import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ClientTest {
    /**
     * Base x coordinate for this class; the tests add 0, 100, 200 and 300 to it, so their scenes
     * lie 100 blocks apart.
     */
    private static final double X = 8000;

    @Test
    void serverOpeningTheMenuShowsTheScreenOnTheClient() {
        ServerPlayer player = Scene.player("ClientOwner", true, X);
        Wolf wolf = Scene.wolf(player, player.serverLevel(), X);

        AbstractContainerMenu serverMenu = Scene.open(player, wolf);
        // The menu opens on the server, so the client screen is read only after one harness tick,
        // during which the open reaches the client.
        Main.tick(1);

        // Shown only because the client entrypoint registered the screen through MenuScreens.
        DogSaddlebagScreen screen = assertInstanceOf(DogSaddlebagScreen.class, Minecraft.getInstance().screen);
        DogSaddlebagScreenHandler clientMenu = screen.getMenu();
        assertNotSame(serverMenu, clientMenu, "the client builds its own menu through the type's supplier");
        assertEquals(wolf.getId(), clientMenu.getWolfEntityId(), "the screen finds the wolf it shows");
        // A LinkedHashMap keeps labels in the order they are drawn, so the later equality check
        // fixes the order as well: Storage first, then Saddlebag. A repeated label text would
        // overwrite its earlier colour rather than add an entry.
        Map<String, Integer> labels = new LinkedHashMap<>();
        // The anonymous extractor records each text call instead of drawing it; 400 by 300 is the
        // GUI size the screen lays itself out in, with the mouse at 0,0 and partial tick 0.
        screen.extractRenderState(new GuiGraphicsExtractor(400, 300) {
            @Override
            public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
                labels.put(text.getString(), color);
            }
        }, 0, 0, 0.0F);
        // c >>> 24 takes the top byte of the ARGB colour, its alpha: a colour written as 0x404040
        // has alpha 0 and fails here, while 0xFF404040 passes.
        assertTrue(labels.values().stream().allMatch(c -> c >>> 24 != 0), "the game draws no text of alpha 0: " + labels);
        assertEquals(List.of("Storage", "Saddlebag"), List.copyOf(labels.keySet()));
        // Closing on the server and ticking once must clear the client screen, so the close also
        // has to reach the client.
        player.closeContainer();
        Main.tick(1);
        assertNull(Minecraft.getInstance().screen);
        wolf.discard();
    }

    @Test
    void screenFindsAWolfWhoseIdNeedsMoreThanSixteenBits() {
        ServerPlayer player = Scene.player("BigIdOwner", true, X + 300);
        Wolf wolf = EntityTypes.WOLF.create(player.serverLevel(), EntitySpawnReason.COMMAND);
        // 70000 is above 65535, the largest unsigned 16-bit value, so the id only comes back
        // intact if the menu carries the full int; cut to 16 bits it would read 70000 - 65536 =
        // 4464.
        wolf.setId(70000);
        wolf.setPos(X + 302.5, 64, 0.5);
        wolf.tame(player);
        player.serverLevel().addFreshEntity(wolf);

        Scene.open(player, wolf);
        Main.tick(1);
        DogSaddlebagScreen screen = assertInstanceOf(DogSaddlebagScreen.class, Minecraft.getInstance().screen);
        assertEquals(70000, screen.getMenu().getWolfEntityId());
        player.closeContainer();
        wolf.discard();
    }

    @Test
    void heartsPanelRunsEachFrameWhileShiftIsHeldOnAWolfWithinFiveBlocks() {
        ServerPlayer player = Scene.player("HudViewer", true, X + 100);
        // A one-element array lets the anonymous subclass count calls, since a captured local must
        // be effectively final.
        int[] panels = {0};
        // getPosition(partialTick) is asked only by the panel, once per drawn frame, after all its checks passed
        Wolf wolf = new Wolf(EntityTypes.WOLF, player.serverLevel()) {
            @Override
            public Vec3 getPosition(float partialTick) {
                panels[0]++;
                return super.getPosition(partialTick);
            }
        };
        // The wolf is 3 blocks from the player at X + 100, inside the 5-block range the panel
        // needs.
        wolf.setPos(X + 103, 64, 0);
        player.serverLevel().addFreshEntity(wolf);
        Minecraft client = Minecraft.getInstance();
        // Setting hitResult directly makes the client treat the wolf as the targeted entity
        // without aiming the camera.
        client.hitResult = new EntityHitResult(wolf);

        Main.tick(1);
        assertEquals(0, panels[0], "no panel without shift");
        player.setShiftKeyDown(true);
        // Two ticks with shift held give two frames, so the counter goes from 0 to 2.
        Main.tick(2);
        assertEquals(2, panels[0], "one panel per frame");
        // At X + 106 the wolf is 6 blocks from the player, one past the 5-block limit, so the
        // count must stay at 2.
        wolf.setPos(X + 106, 64, 0);
        Main.tick(1);
        assertEquals(2, panels[0], "no panel beyond 5 blocks");
        // The wolf goes back within range, so the missing target is the only thing that differs in
        // the last check.
        wolf.setPos(X + 103, 64, 0);
        client.hitResult = null;
        Main.tick(1);
        assertEquals(2, panels[0], "no panel without a targeted wolf");
        player.setShiftKeyDown(false);
        wolf.discard();
    }

    @Test
    void wolfRendererDrawsTheMouthItemAndTheSaddlebag() {
        ServerPlayer player = Scene.player("RenderOwner", true, X + 200);
        Wolf wolf = Scene.wolf(player, player.serverLevel(), X + 200);
        // fit shift-clicks in order: the saddlebag goes to the bag slot, then the bread lands in
        // the empty mouth.
        Scene.fit(player, wolf, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG), new ItemStack(Items.BREAD));

        Main.tick(1);

        // submitted holds what the renderers handed to the node collector during the tick's frame;
        // the checks look only for the kinds drawn, not their order or count.
        List<Object> submitted = Minecraft.getInstance().submitNodeCollector.submitted;
        assertTrue(submitted.stream().anyMatch(s -> s instanceof ItemStackRenderState item && item.stack().is(Items.BREAD)),
                "the mouth layer draws the item the render state carries: " + submitted);
        assertTrue(submitted.stream().anyMatch(s -> s instanceof WolfSaddlebagWearModel),
                "the saddlebag layer draws the bag: " + submitted);
        wolf.discard();
    }
}
