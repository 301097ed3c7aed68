/*
 * Tests the register UI that the Hundestand block opens. A block is placed, Scene.useOn clicks it,
 * and the test reads the client screen and the DogsUiPayload list that Scene.ui collects from the
 * packets sent. It covers periodic refreshes while the screen is open, an immediate push after a
 * mode change, silence after closing, word wrapping of the empty-register hint, and a full
 * register that carries routes. It also covers the chat fallback for a player without the client.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.client.DogsScreen;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.net.DogsActionPayload;
import de.selsarex.bencraft.dogs.net.DogsUiPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** Player job: the register UI on the Hundestand block. */
class RegisterUiTest {

    /**
     * Registering with the client opens the screen, so it is closed and a tick is run first. The
     * stand click below is then what opens it.
     */
    @Test
    void theHundestandOpensTheScreenWhichStaysCurrentUntilClosed() {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("UiBesitzer", true, 2100, 64, 0);
        DogEntry dog = Scene.register(p, Scene.wolf(p, 2102, 64, 0));
        Main.tick(1);
        Minecraft.getInstance().screen.onClose();
        Main.tick(1);

        BlockPos stand = new BlockPos(2100, 64, 3);
        level.setBlock(stand, DogsRegistry.HUNDESTAND.defaultBlockState(), Block.UPDATE_ALL);
        // The payloads before the click are counted, so the payload at this index is the first one
        // the stand produced.
        int vorher = Scene.ui(p).size();
        Scene.useOn(p, ItemStack.EMPTY, stand);
        Main.tick(1);
        assertInstanceOf(DogsScreen.class, Minecraft.getInstance().screen);
        DogsUiPayload auf = Scene.ui(p).get(vorher);
        assertTrue(auf.open() && auf.json().contains("\"name\":\"" + dog.name + "\""), auf.json());

        Main.tick(41);
        // The open payload plus at least one more within 41 ticks shows that an open screen is
        // refreshed periodically without any action.
        assertTrue(Scene.ui(p).size() >= vorher + 2);

        int n = Scene.ui(p).size();
        ClientPlayNetworking.send(new DogsActionPayload("mode", dog.uuid, "sit"));
        Main.tick(1);
        List<DogsUiPayload> ui = Scene.ui(p);
        assertTrue(ui.size() > n);
        // The mode change is pushed within one tick, and the newest payload already carries the
        // new mode.
        assertTrue(ui.get(ui.size() - 1).json().contains("\"mode\":\"sit\""));

        Minecraft.getInstance().screen.onClose();
        Main.tick(1);
        int zu = Scene.ui(p).size();
        Main.tick(81);
        // After the screen is closed, 81 ticks bring no further payload, so closing stops the
        // periodic refresh.
        assertEquals(zu, Scene.ui(p).size());
    }

    @Test
    void longTextsWrapWordByWord() {
        ServerLevel level = Scene.level();
        // Scene.player empties the register, so the screen shows only the hint text for an empty
        // register.
        ServerPlayer p = Scene.player("UiLang", true, 2100, 64, 20);
        BlockPos stand = new BlockPos(2100, 64, 23);
        level.setBlock(stand, DogsRegistry.HUNDESTAND.defaultBlockState(), Block.UPDATE_ALL);
        Scene.useOn(p, ItemStack.EMPTY, stand);
        Main.tick(1);
        List<String> zeilen = new ArrayList<>();
        // The 640×360 extractor records every text call as one line. Joining the lines with spaces
        // must give back the whole sentence, which holds only if the wraps fall between words; a
        // cut inside a word would leave a stray space.
        Minecraft.getInstance().screen.extractRenderState(new GuiGraphicsExtractor(640, 360) {
            @Override
            public void text(Font font, String text, int x, int y, int color, boolean shadow) {
                zeilen.add(text);
            }
        }, 0, 0, 0.0F);
        assertTrue(String.join(" ", zeilen).contains("Noch kein Hund im Register. Rechtsklick mit der Hundepfeife oder dem"
                + " Hunderegister auf einen eigenen, gez\u00e4hmten Wolf \u2013 danach steht er hier."), zeilen.toString());
        Minecraft.getInstance().screen.onClose();
        Main.tick(1);
    }

    @Test
    void aFullRegisterWithRoutesStillReachesTheScreen() {
        ServerPlayer p = Scene.player("UiVoll", true, 2100, 64, 40);
        DogEntry dog = null;
        for (int i = 0; i < 24; i++) {
            // The 24 wolves stand in rows of six, with x from 2102 plus i % 6 and z from 40 plus i
            // / 6, giving four rows. Each one gets the 8 route points, 4 corners and a post, so
            // every entry is as large as it can be.
            dog = Scene.register(p, Scene.wolf(p, 2102 + i % 6, 64, 40 + i / 6));
            for (int k = 0; k < 8; k++) {
                dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 2100 + k, 64, 50));
            }
            for (int k = 0; k < 4; k++) {
                dog.corners.add(new DogEntry.Point("minecraft:overworld", 2100 + k * 10, 64, 60 + k * 10));
            }
            dog.post = new DogEntry.Point("minecraft:overworld", 2110, 64, 70);
        }
        int vorher = Scene.ui(p).size();
        // The screen opened by the registrations is still open, so the mode change pushes a
        // payload. The check for "count":24 then shows that the full, route-laden register still
        // reaches the client.
        ClientPlayNetworking.send(new DogsActionPayload("mode", dog.uuid, "sit"));
        Main.tick(1);
        List<DogsUiPayload> ui = Scene.ui(p);
        assertTrue(ui.size() > vorher);
        assertTrue(ui.get(ui.size() - 1).json().contains("\"count\":24"));
        Minecraft.getInstance().screen.onClose();
        Main.tick(1);
    }

    @Test
    void aVanillaClientGetsTheListInChat() {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("UiVanilla", false, 2100, 64, 10);
        DogEntry dog = Scene.register(p, Scene.wolf(p, 2102, 64, 10));
        BlockPos stand = new BlockPos(2100, 64, 13);
        level.setBlock(stand, DogsRegistry.HUNDESTAND.defaultBlockState(), Block.UPDATE_ALL);
        Scene.useOn(p, ItemStack.EMPTY, stand);
        String chat = Scene.chat(p);
        // The heading appears twice: once in the chat sent after registering and once from the
        // stand click.
        assertEquals(2, Scene.count(chat, "=== Hunderegister (1 Hunde) ==="), chat);
        assertTrue(chat.contains(dog.name + " §7– Folgen"), chat);
        // A player without the client gets no UI payloads at all.
        assertTrue(Scene.ui(p).isEmpty());
    }
}
