/*
 * Tests placing and removing the exchange terminal. A terminal is an emerald block with a tagged
 * interaction entity on it and a marker entity that carries the owner's id. Players get their ids
 * from the bencraft_id scoreboard objective. A placement is checked through the block, the
 * summoned entity, the owner score on the marker and the position saved in
 * config/bencraft_blocks.json. The later tests build terminals directly with the setup function
 * and check who may take one down, always judged by the marker at that block. Feedback is read
 * both from chat and from the action-bar packets the player's connection recorded.
 */
package de.selsarex.bencraft.exchange;

import static de.selsarex.bencraft.exchange.ExchangeScene.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.exchange.gui.ExchangeScreenHandler;
import de.selsarex.bencraft.shared.PlayerBlocks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Placing a Börsen-Terminal with its item, and taking it down again. */
class ExchangeTerminalBlockTest {

    /**
     * Each call asks Main.start() for the running server, so every helper and test works on the
     * same scoreboard.
     */
    private static Scoreboard board() {
        return Main.start().getScoreboard();
    }

    /** Objectives bencraft_id / bencraft_owner_id and the player's id. */
    private static ServerPlayer withId(ServerPlayer p, int id) {
        // Both objectives are added before the player acts; the player's own id is stored as its
        // score in bencraft_id.
        board().addObjective("bencraft_owner_id");
        board().getOrCreatePlayerScore(p, board().addObjective("bencraft_id")).set(id);
        return p;
    }

    @AfterAll
    static void dropObjectives() {
        // Drops both objectives after the class has run; the null check covers an objective that
        // does not exist.
        for (String name : new String[] {"bencraft_id", "bencraft_owner_id"}) {
            Objective o = board().getObjective(name);
            if (o != null) board().removeObjective(o);
        }
    }

    /** Right-click on top of the stone at ground with what the main hand holds. */
    private static void useOn(ServerPlayer p, BlockPos ground) {
        ServerLevel level = p.serverLevel();
        // Puts stone under the click only where there is air, so the item always has a solid block
        // to be placed on.
        if (level.getBlockState(ground).isAir()) level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        // The hit is on the top face of ground, so a placed block lands one cell above it.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false);
        p.gameMode.useItemOn(p, level, p.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND, hit);
    }

    private static List<Entity> tagged(ServerLevel level, BlockPos pos, double r, String tag) {
        // With r 0 the box is just the block's own cell, so only entities touching that cell are
        // found; r 1 widens it by a block on every side.
        return level.getEntities((Entity) null, new AABB(pos).inflate(r), e -> e.entityTags().contains(tag));
    }

    private static String actionBar(ServerPlayer p) {
        StringBuilder sb = new StringBuilder();
        // The recorded packet list is read while holding its own monitor, so the text of every
        // action-bar packet sent so far is joined one per line.
        synchronized (p.connection.sentPackets) {
            for (Object packet : p.connection.sentPackets) {
                if (packet instanceof ClientboundSetActionBarTextPacket bar) sb.append(bar.text().getString()).append('\n');
            }
        }
        return sb.toString();
    }

    private static int terminalItems(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            // Terminal items are recognised through PlayerBlocks.isExchangeItem, not by item type,
            // and their counts are summed over all slots.
            if (PlayerBlocks.isExchangeItem(p.getInventory().getItem(i))) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /**
     * Places a terminal, opens it, then tries a second one, which must be refused while the first
     * is still recorded.
     */
    @Test
    void theTerminalItemPlacesOneTerminalPerPlayer() throws IOException {
        ServerPlayer p = withId(ExchangeScene.join("ExPlacer", false, false), 7101);
        ServerLevel level = p.serverLevel();
        BlockPos ground = new BlockPos(600, 64, 600);
        // The terminal lands at (600, 65, 600), above the stone, and exactly these coordinates
        // must be saved in bencraft_blocks.json.
        BlockPos at = ground.above();
        p.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.exchangeItem());
        useOn(p, ground);
        // One tick lets the follow-up work of placement run before anything is checked.
        Main.tick(1);

        assertTrue(level.getBlockState(at).is(Blocks.EMERALD_BLOCK));
        // The single item in hand was used up by placing it.
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
        assertEquals("minecraft:interaction", tagged(level, at, 0, "bencraft_exchange").get(0).getType().toString(),
                "the setup function summoned the terminal's clickable entity");
        List<Entity> markers = tagged(level, at, 1, "bencraft_exchange_marker");
        // The marker within one block of the terminal must carry 7101, the id given to the player,
        // as its owner score.
        assertEquals(7101, board().getPlayerScoreInfo(markers.get(0), board().getObjective("bencraft_owner_id")).value());
        // Placements are saved per player UUID, with the terminal under the "exchange" key.
        JsonObject placed = JsonParser.parseString(Files.readString(new File("config/bencraft_blocks.json").toPath()))
                .getAsJsonObject().getAsJsonObject(p.getUUID().toString()).getAsJsonObject("exchange");
        assertEquals(List.of(600, 65, 600),
                List.of(placed.get("x").getAsInt(), placed.get("y").getAsInt(), placed.get("z").getAsInt()));

        // The placed terminal opens on a right-click.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-handed right-click on the placed block must open the exchange screen.
        p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        assertInstanceOf(ExchangeScreenHandler.class, p.containerMenu);
        p.closeContainer();

        // A second one is refused.
        p.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.exchangeItem());
        // The first terminal is still recorded for this player, so this placement at (610, 64,
        // 600) must fail.
        useOn(p, new BlockPos(610, 64, 600));
        Main.tick(1);
        assertTrue(level.getBlockState(new BlockPos(610, 65, 600)).isAir());
        // The item stays in hand: exactly one terminal item, nothing placed above the new stone.
        assertEquals(1, terminalItems(p));
        assertTrue(actionBar(p).contains("Nur ein Börsen-Terminal pro Spieler!"));
    }

    @Test
    void aSecondTerminalPlacedInTheSameTickIsTakenBack() {
        ServerPlayer p = withId(ExchangeScene.join("ExDoublePlacer", false, false), 7102);
        ServerLevel level = p.serverLevel();
        p.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.exchangeItem());
        useOn(p, new BlockPos(620, 64, 600));
        p.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.exchangeItem());
        useOn(p, new BlockPos(630, 64, 600));
        Main.tick(1);

        assertTrue(level.getBlockState(new BlockPos(620, 65, 600)).is(Blocks.EMERALD_BLOCK));
        assertTrue(level.getBlockState(new BlockPos(630, 65, 600)).isAir(), "the second block is taken down");
        assertEquals(1, terminalItems(p), "and its item given back");
        assertTrue(chat(p).contains("Du besitzt bereits ein Börsen-Terminal"));
        assertTrue(actionBar(p).contains("Nur ein Börsen-Terminal pro Spieler!"));
    }

    @Test
    void aFailedPlacementBesideAPlainEmeraldBlockBuildsNothing() {
        ServerPlayer p = withId(ExchangeScene.join("ExMissPlacer", false, false), 7103);
        ServerLevel level = p.serverLevel();
        BlockPos ground = new BlockPos(640, 64, 600);
        BlockPos plain = new BlockPos(641, 65, 600);
        level.setBlock(ground.above(), Blocks.STONE.defaultBlockState(), 3); // the spot is taken
        level.setBlock(plain, Blocks.EMERALD_BLOCK.defaultBlockState(), 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.exchangeItem());
        useOn(p, ground);
        Main.tick(1);

        // The item is still there and no placement was recorded for the player under "exchange".
        assertEquals(1, terminalItems(p), "the item was not placed");
        assertTrue(tagged(level, plain, 0, "bencraft_exchange").isEmpty(), "the plain block stays plain");
        assertNull(PlayerBlocks.recorded(p.getUUID(), "exchange"));
    }

    /** A terminal of the owner at pos, as the setup function builds it. */
    private static Entity terminal(ServerPlayer owner, BlockPos pos) {
        // Sets the emerald block itself and then runs the setup function as the owner at the
        // block's corner coordinates, returning the interaction entity summoned in that cell.
        owner.serverLevel().setBlock(pos, Blocks.EMERALD_BLOCK.defaultBlockState(), 3);
        Main.line(null, "execute as " + owner.getScoreboardName() + " positioned " + pos.getX() + " " + pos.getY()
                + " " + pos.getZ() + " run function bencraft:setup_exchange_at_block");
        return tagged(owner.serverLevel(), pos, 0, "bencraft_exchange").get(0);
    }

    private static void assertDismantled(ServerPlayer by, BlockPos pos, Entity terminal) {
        // Block gone, terminal entity removed, no marker left within one block, one item back and
        // both messages shown; the player name is the failure message.
        assertTrue(by.serverLevel().getBlockState(pos).isAir(), by.getScoreboardName());
        assertTrue(terminal.isRemoved());
        assertTrue(tagged(by.serverLevel(), pos, 1, "bencraft_exchange_marker").isEmpty(), "no marker is left");
        assertEquals(1, terminalItems(by), "the item comes back");
        assertTrue(chat(by).contains("Börsen-Terminal abgebaut"));
        assertTrue(actionBar(by).contains("Börsen-Terminal abgebaut!"));
    }

    @Test
    void onlyTheOwnerAnOperatorOrACreativePlayerTakesATerminalDown() {
        ServerPlayer owner = withId(ExchangeScene.join("ExOwner", false, false), 7201);
        ServerPlayer stranger = withId(ExchangeScene.join("ExStranger", false, false), 7202);
        ServerPlayer op = withId(ExchangeScene.join("ExOperator", true, false), 7203);
        ServerPlayer creative = withId(ExchangeScene.join("ExCreative", false, false), 7204);
        // Turning on instabuild puts this player in the creative-style case, without making them
        // an operator.
        creative.getAbilities().instabuild = true;
        ServerLevel level = owner.serverLevel();

        BlockPos pos = new BlockPos(700, 65, 600);
        Entity t = terminal(owner, pos);
        // The stranger tries both ways: attacking the interaction entity and left-clicking the
        // block through the attack callback; both must leave the terminal standing.
        stranger.attack(t);
        AttackBlockCallback.EVENT.invoker().interact(stranger, level, InteractionHand.MAIN_HAND, pos, Direction.UP);
        assertTrue(level.getBlockState(pos).is(Blocks.EMERALD_BLOCK));
        assertFalse(t.isRemoved());
        // The refusal hands out no item and shows the protection message in chat and on the action
        // bar.
        assertEquals(0, terminalItems(stranger));
        assertTrue(chat(stranger).contains("Dieses Börsen-Terminal gehört einem anderen Spieler."));
        assertTrue(actionBar(stranger).contains("Geschützt!"));

        // The owner takes it down by left-clicking the block; the operator and the creative player
        // below do it by attacking the entity.
        AttackBlockCallback.EVENT.invoker().interact(owner, level, InteractionHand.MAIN_HAND, pos, Direction.UP);
        assertDismantled(owner, pos, t);

        BlockPos opPos = new BlockPos(710, 65, 600);
        // Each terminal belongs to the owner, so the operator and creative cases show that these
        // two may take down a terminal that is not theirs.
        Entity opTerminal = terminal(owner, opPos);
        op.attack(opTerminal);
        assertDismantled(op, opPos, opTerminal);

        BlockPos creativePos = new BlockPos(720, 65, 600);
        Entity creativeTerminal = terminal(owner, creativePos);
        creative.attack(creativeTerminal);
        assertDismantled(creative, creativePos, creativeTerminal);
    }

    @Test
    void neighbouringTerminalsAreJudgedByTheirOwnMarker() {
        ServerPlayer owner = withId(ExchangeScene.join("ExNextOwner", false, false), 7301);
        ServerPlayer neighbour = withId(ExchangeScene.join("ExNextDoor", false, false), 7302);
        ServerLevel level = owner.serverLevel();
        BlockPos mine = new BlockPos(730, 65, 600);
        // One block east and built first, so the neighbour's marker sits close to the owner's
        // terminal.
        terminal(neighbour, mine.east());   // the neighbour's terminal, built first
        Entity t = terminal(owner, mine);

        // The neighbour left-clicks the owner's block; the neighbour's own marker next to it must
        // not count as permission.
        AttackBlockCallback.EVENT.invoker().interact(neighbour, level, InteractionHand.MAIN_HAND, mine, Direction.UP);
        assertFalse(t.isRemoved(), "the neighbour took the owner's terminal down");
        AttackBlockCallback.EVENT.invoker().interact(owner, level, InteractionHand.MAIN_HAND, mine, Direction.UP);
        assertTrue(t.isRemoved(), "the owner next to another terminal");
    }
}
