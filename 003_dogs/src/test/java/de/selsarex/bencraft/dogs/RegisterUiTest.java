package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.client.DogsScreen;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.net.DogsActionPayload;
import de.selsarex.bencraft.dogs.net.DogsUiPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** Player job: the register UI on the Hundestand block. */
class RegisterUiTest {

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
        int vorher = Scene.ui(p).size();
        Scene.useOn(p, ItemStack.EMPTY, stand);
        Main.tick(1);
        assertInstanceOf(DogsScreen.class, Minecraft.getInstance().screen);
        DogsUiPayload auf = Scene.ui(p).get(vorher);
        assertTrue(auf.open() && auf.json().contains("\"name\":\"" + dog.name + "\""), auf.json());

        Main.tick(41);
        assertTrue(Scene.ui(p).size() >= vorher + 2);

        int n = Scene.ui(p).size();
        ClientPlayNetworking.send(new DogsActionPayload("mode", dog.uuid, "sit"));
        Main.tick(1);
        List<DogsUiPayload> ui = Scene.ui(p);
        assertTrue(ui.size() > n);
        assertTrue(ui.get(ui.size() - 1).json().contains("\"mode\":\"sit\""));

        Minecraft.getInstance().screen.onClose();
        Main.tick(1);
        int zu = Scene.ui(p).size();
        Main.tick(81);
        assertEquals(zu, Scene.ui(p).size());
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
        assertEquals(2, Scene.count(chat, "=== Hunderegister (1 Hunde) ==="), chat);
        assertTrue(chat.contains(dog.name + " §7– Folgen"), chat);
        assertTrue(Scene.ui(p).isEmpty());
    }
}
