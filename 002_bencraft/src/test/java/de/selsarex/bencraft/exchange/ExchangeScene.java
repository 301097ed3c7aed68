package de.selsarex.bencraft.exchange;

import com.google.gson.JsonObject;

import de.selsarex.bencraft.exchange.client.ExchangeScreen;
import de.selsarex.bencraft.exchange.net.ExchangeActionPayload;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

/** Shared scene code of the exchange tests: join, wait for the backend, read the open terminal screen. */
final class ExchangeScene {

    /**
     * Only static helpers; never instantiated.
     */
    private ExchangeScene() {
    }

    /**
     * Joins a player and waits until the exchange holds the backend's state and this player's wallet as the
     * backend has it now (not one restored from an earlier run's cache).
     */
    static ServerPlayer join(String name, boolean op, boolean withClient) {
        Main.start();
        ServerPlayer player = Main.join(name, op, withClient);
        ExchangeDataService svc = ExchangeDataService.getInstance();
        // Taken before the refresh starts; a wallet older than the time since then must come from
        // an earlier cache.
        long since = System.currentTimeMillis();
        svc.refreshAsync(name);
        // Age >= 0 means a wallet is known at all; the upper bound rejects one restored from a
        // previous run.
        await(() -> svc.isBackendOnline() && svc.walletAgeMs(name) >= 0
                && svc.walletAgeMs(name) <= System.currentTimeMillis() - since);
        return player;
    }

    /** Ticks server and client (with short pauses for the backend threads) until the condition holds, at most ~6 s. */
    static boolean await(BooleanSupplier condition) {
        // 300 rounds of one tick plus 20 ms sleep, about 6 s before giving up.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            Main.tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Puts the interrupt flag back for the caller and stops waiting with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check, so a condition that turned true on the final tick still counts.
        return condition.getAsBoolean();
    }

    /** Ticks for about the given time, letting background answers land. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline is the condition, so server and client keep ticking for the whole wait.
        await(() -> System.currentTimeMillis() >= end);
    }

    static ExchangeScreen screen() {
        // Null while no screen or another screen is open.
        return Minecraft.getInstance().screen instanceof ExchangeScreen s ? s : null;
    }

    /** A private field of the open terminal screen (the snapshot JSON "ex"/"bank", "tab", ...). */
    @SuppressWarnings("unchecked")
    static <T> T state(String field) {
        ExchangeScreen s = screen();
        // No open terminal reads as null, not as an error.
        if (s == null) return null;
        try {
            Field f = ExchangeScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            // Unchecked: the caller's type must match the field's type, or the cast fails where
            // the value is used.
            return (T) f.get(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The exchange snapshot the open screen last received. */
    static JsonObject ex() {
        return state("ex");
    }

    /** The page block of the last snapshot, or null. */
    static JsonObject page() {
        JsonObject ex = ex();
        // Null when the snapshot has no page or the page is not an object.
        return ex != null && ex.has("page") && ex.get("page").isJsonObject() ? ex.getAsJsonObject("page") : null;
    }

    static String msg() {
        JsonObject ex = ex();
        // Empty when no snapshot or no message is there.
        return ex != null && ex.has("msg") ? ex.get("msg").getAsString() : "";
    }

    /** Clicks the open screen at GUI coordinates (button 0 left, 1 right). */
    static void click(double x, double y, int button) {
        // Needs an open terminal screen; without one, screen() is null and the call throws.
        screen().mouseClicked(new MouseButtonEvent(x, y, button), false);
    }

    /** The client sends an exchange action, as the screen's buttons do. */
    static void send(String action, String item, int count) {
        ClientPlayNetworking.send(new ExchangeActionPayload(action, item, count));
    }

    /** All chat the player got, one line each, without formatting codes. */
    static String chat(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();
        // The message list is read while holding its monitor.
        synchronized (player.receivedMessages) {
            for (Component c : player.receivedMessages) sb.append(c.getString()).append('\n');
        }
        return sb.toString().replaceAll("\u00a7.", "");
    }

    /**
     * A restart of the exchange service: a new instance (the class offers only its singleton, so the private
     * constructor is used) loads the cache and pending files of the given config folder through init.
     */
    static ExchangeDataService restart(File configDir) {
        try {
            Constructor<ExchangeDataService> c = ExchangeDataService.class.getDeclaredConstructor();
            c.setAccessible(true);
            ExchangeDataService fresh = c.newInstance();
            fresh.init(configDir);
            return fresh;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static double balance(String name) {
        Double b = ExchangeDataService.getInstance().balanceOf(name);
        // NaN when no wallet is known; every comparison with NaN is false, so a less-than or
        // greater-than check fails instead of passing.
        return b == null ? Double.NaN : b;
    }
}
