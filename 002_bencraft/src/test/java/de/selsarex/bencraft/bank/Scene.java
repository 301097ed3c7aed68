package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.client.ExchangeScreen;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.Scoreboard;

/** Scene helpers shared by the bank tests (one server per JVM, so every test class uses its own names and places). */
final class Scene {

    private Scene() {
    }

    static MinecraftServer server() {
        return Main.start();
    }

    static ServerPlayer join(String name, boolean op, boolean withClient) {
        server();
        return Main.join(name, op, withClient);
    }

    /** All chat the player got, one message per line. */
    static String chat(ServerPlayer player) {
        synchronized (player.receivedMessages) {
            return player.receivedMessages.stream().map(Component::getString).collect(Collectors.joining("\n"));
        }
    }

    static String actionBar(ServerPlayer player) {
        synchronized (player.connection.sentPackets) {
            return player.connection.sentPackets.stream()
                .filter(p -> p instanceof ClientboundSetActionBarTextPacket)
                .map(p -> ((ClientboundSetActionBarTextPacket) p).text().getString())
                .collect(Collectors.joining("\n"));
        }
    }

    /** Ticks (with short pauses for the backend's replies) until the condition holds, at most about 5 s. */
    static void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Main.tick(1);
            sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out waiting for: " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs a console command and returns what the console printed meanwhile. */
    static String console(String command) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                captured.write(b);
                original.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            Main.line(null, command);
        } finally {
            System.out.flush();
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** The bank state JSON the open terminal screen on the client holds (null without that screen). */
    static JsonObject screenBank() {
        Object screen = Minecraft.getInstance().screen;
        return screen instanceof ExchangeScreen ? (JsonObject) field(screen, "bank") : null;
    }

    static int screenTab() {
        return (Integer) field(Minecraft.getInstance().screen, "tab");
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class<?> c ? c : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class<?> ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Count of the row with this id in a state array ("vitems" or "inv"), 0 when absent. */
    static int row(JsonObject bank, String array, String id) {
        if (bank == null || !bank.has(array)) {
            return 0;
        }
        int total = 0;
        for (JsonElement e : bank.getAsJsonArray(array)) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                total += e.getAsJsonObject().get("c").getAsInt();
            }
        }
        return total;
    }

    static String msg(JsonObject bank) {
        return bank != null && bank.has("msg") ? bank.get("msg").getAsString() : "";
    }

    static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && s.getItem() == item) {
                total += s.getCount();
            }
        }
        return total;
    }

    /** First inventory slot holding this item, -1 when none. */
    static int slotOf(ServerPlayer player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) {
                return i;
            }
        }
        return -1;
    }

    static void clearInventory(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            player.getInventory().setItem(i, ItemStack.EMPTY);
        }
    }

    /** Total of this item in the player's vault as the backend last reported it. */
    static int vault(String name, Item item) {
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        int total = 0;
        for (VaultItem v : BankDataService.getInstance().getPlayerVault(name)) {
            if (v != null && id.equals(v.id)) {
                total += v.count;
            }
        }
        return total;
    }

    /** Sets a score, creating the objective if needed. */
    static void score(Entity holder, String objective, int value) {
        Scoreboard sb = server().getScoreboard();
        sb.getOrCreatePlayerScore(holder, sb.addObjective(objective)).set(value);
    }

    /**
     * An ATM as the world holds one: a vault block with a marker inside tagged bencraft_atm and
     * bencraft_atm_marker; ownerId (if not null) is its bencraft_owner_id score.
     */
    static Entity atm(Level level, BlockPos pos, Integer ownerId) {
        level.setBlock(pos, Blocks.VAULT.defaultBlockState(), 3);
        Entity marker = EntityTypes.MARKER.create(level, EntitySpawnReason.COMMAND);
        marker.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        marker.addTag("bencraft_atm");
        marker.addTag("bencraft_atm_marker");
        level.addFreshEntity(marker);
        if (ownerId != null) {
            score(marker, "bencraft_owner_id", ownerId);
        }
        return marker;
    }
}
