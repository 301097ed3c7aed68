/*
 * Checks that a player's placements are written to config/bencraft_blocks.json and read back after
 * a reload. A terminal placed by clicking with the exchange item, and an ATM recorded through /atm
 * block, both appear in the JSON under the player's UUID. Each is stored under its kind,
 * "exchange" or "atm", with its dimension and coordinates. PlayerBlocks.init on the config
 * directory then reads the store from the file as a restart does, and the recorded positions must
 * match. The test ends by removing nearby non-player entities, both blocks and both records.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.shared.PlayerBlocks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The ownership store: config/bencraft_blocks.json keeps placed ATMs and terminals across a restart. */
class OwnershipStoreTest {

    @Test
    void placementsAreWrittenAndReadBackAfterARestart() throws Exception {
        ServerPlayer player = Scene.join("BankStore", false, false);
        ServerLevel level = player.serverLevel();
        Scene.score(player, "bencraft_id", 4601);

        // A terminal the player places (its setup function puts up the owned marker; the placement is recorded).
        BlockPos ground = new BlockPos(400, 63, 400);
        // The terminal block lands on top of the clicked stone, one block above ground.
        BlockPos terminal = ground.above();
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.exchangeItem());
        player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
            InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        Main.tick(1);
        assertTrue(level.getBlockState(terminal).is(Blocks.EMERALD_BLOCK));
        // An ATM the player owns, recorded when /atm block looks it up.
        BlockPos atm = new BlockPos(404, 64, 400);
        Scene.atm(level, atm, 4601);
        Main.line(player, "/atm block");

        JsonObject mine = JsonParser.parseString(Files.readString(Path.of("config", "bencraft_blocks.json")))
            .getAsJsonObject().getAsJsonObject(player.getUUID().toString());
        // Each kind stores dim as the dimension id together with x, y and z. y is 64, the terminal
        // itself, and not the clicked stone at 63.
        assertEquals("minecraft:overworld", mine.getAsJsonObject("exchange").get("dim").getAsString());
        assertEquals(400, mine.getAsJsonObject("exchange").get("x").getAsInt());
        assertEquals(64, mine.getAsJsonObject("exchange").get("y").getAsInt());
        assertEquals(404, mine.getAsJsonObject("atm").get("x").getAsInt());

        // Reading the file again replaces what the store holds in memory, so the positions below
        // come from the JSON.
        PlayerBlocks.init(new File("config"));   // the restart path: the store is read from the file again
        assertEquals(terminal, PlayerBlocks.recorded(player.getUUID(), "exchange").pos());
        assertEquals(atm, PlayerBlocks.recorded(player.getUUID(), "atm").pos());

        // Discards every non-player entity within 5 blocks of the terminal, which also covers the
        // ATM's entities 4 blocks east. It then clears both blocks and both records so the store
        // no longer holds these placements.
        for (Entity e : level.getEntities((Entity) null, new AABB(terminal).inflate(5), e -> true)) {
            if (!(e instanceof ServerPlayer)) {
                e.discard();
            }
        }
        level.setBlock(terminal, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(atm, Blocks.AIR.defaultBlockState(), 3);
        PlayerBlocks.clear(player, "exchange");
        PlayerBlocks.clear(player, "atm");
        Main.tick(1);
    }
}
