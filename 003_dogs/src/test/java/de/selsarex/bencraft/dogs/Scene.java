package de.selsarex.bencraft.dogs;

import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.net.DogsUiPayload;
import de.selsarex.bencraft.dogs.service.DogStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Scene setting shared by the dog tests: floors, players, wolves, chat and the UI payloads a player got. */
final class Scene {
    private Scene() {
    }

    static ServerLevel level() {
        return Main.start().overworld();
    }

    /** The nether, made on first use (the start has only the overworld). */
    static ServerLevel nether() {
        MinecraftServer server = Main.start();
        ServerLevel nether = server.getLevel(Level.NETHER);
        return nether != null ? nether : new ServerLevel(server, Level.NETHER);
    }

    /** A stone floor whose top is at {@code y} (the blocks lie at y - 1). */
    static void floor(ServerLevel level, int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                level.setBlock(new BlockPos(x, y - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** An operator player at the given spot, with or without the client, and with an empty register. */
    static ServerPlayer player(String name, boolean client, double x, double y, double z) {
        // Entries left under this name's UUID by earlier tests are cleared, so every player starts
        // with an empty register.
        ServerPlayer p = Main.join(name, true, client);
        p.teleportTo(x, y, z);
        DogStore.getInstance().removeAllOf(p.getUUID());
        return p;
    }

    /** A wolf at the spot, tamed by the owner unless the owner is null. */
    static Wolf wolf(ServerPlayer owner, double x, double y, double z) {
        ServerLevel level = owner == null ? level() : (ServerLevel) owner.level();
        Wolf wolf = EntityTypes.WOLF.create(level, EntitySpawnReason.COMMAND);
        // Position and tame before adding, so the wolf enters the world at the spot and already
        // owned.
        wolf.snapTo(x, y, z, 0.0F, 0.0F);
        if (owner != null) {
            wolf.tame(owner);
        }
        level.addFreshEntity(wolf);
        return wolf;
    }

    /** Right-click on the wolf with the item in the main hand (the hand is emptied afterwards). */
    static void clickWith(ServerPlayer p, Item item, Wolf wolf) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        p.interactOn(wolf, InteractionHand.MAIN_HAND);
        // The hand is emptied so later clicks and uses don't carry the item along.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Registers the owner's wolf with the register item and returns its entry. */
    static DogEntry register(ServerPlayer owner, Wolf wolf) {
        clickWith(owner, DogsRegistry.HUNDEREGISTER, wolf);
        // Null when the click registered nothing, which the refusal tests check for.
        return dog(wolf);
    }

    /** The dog's name as a quoted command argument (names may hold umlauts). */
    static String q(DogEntry dog) {
        return "\"" + dog.name + "\"";
    }

    static DogEntry dog(Wolf wolf) {
        return DogStore.getInstance().byUuid(wolf.getUUID().toString());
    }

    /** Right-click on a block with the stack in the main hand, through the game-mode path. */
    static void useOn(ServerPlayer p, ItemStack stack, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit sits at the block's centre on its top face, outside the block.
        p.gameMode.useItemOn(p, p.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Everything the player was told so far, one message a line. */
    static String chat(ServerPlayer p) {
        StringBuilder s = new StringBuilder();
        // The list is locked while copying; the returned text is a separate snapshot.
        synchronized (p.receivedMessages) {
            for (Component c : p.receivedMessages) {
                s.append(c.getString()).append('\n');
            }
        }
        return s.toString();
    }

    /** How many of the item the player carries. */
    static int items(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    static int count(String text, String part) {
        int n = 0;
        // Matches don't overlap: the search goes on after each hit, so counting "aa" in "aaa"
        // gives 1.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            n++;
        }
        return n;
    }

    /** The register UI states the server sent to the player, oldest first. */
    static List<DogsUiPayload> ui(ServerPlayer p) {
        List<DogsUiPayload> out = new ArrayList<>();
        synchronized (p.connection.sentPackets) {
            p.connection.sentPackets.forEach(packet -> {
                // Only custom-payload packets carrying a DogsUiPayload count; the sent order is
                // kept.
                if (packet instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof DogsUiPayload d) {
                    out.add(d);
                }
            });
        }
        return out;
    }

    /** Ticks until the next periodic UI push reached the player, so the next 39 ticks bring none. */
    static void afterPeriodicPush(ServerPlayer p) {
        int n = ui(p).size();
        // Stops after 50 ticks even if no push came, without failing.
        for (int i = 0; i < 50 && ui(p).size() == n; i++) {
            Main.tick(1);
        }
    }

    static String configFile(String name) throws IOException {
        // Relative to the working directory, the same config folder the stores are reset to.
        return Files.readString(Path.of("config", name), StandardCharsets.UTF_8);
    }
}
