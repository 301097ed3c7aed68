/*
 * Checks the reload, pending, info, block and give subcommands of the exchange command under its
 * three aliases, run as the console, an operator and a plain player. Console runs are read from
 * captured standard output. Player runs are read from the whole chat history that
 * ExchangeScene.chat returns, so a missing text means it was never sent to that player.
 */
package de.selsarex.bencraft.exchange;

import static de.selsarex.bencraft.exchange.ExchangeScene.await;
import static de.selsarex.bencraft.exchange.ExchangeScene.chat;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /boerse (/exchange, /bourse) reload, pending, info, block and give. */
class ExchangeCommandsTest {

    private static final String RELOAD = "[Börse] Kurse & Tageslimits werden neu geladen.";
    private static final String PENDING = "Abgleich mit dem Backend läuft.";
    private static final String RETIRED = "[Börse] Neue Börsen-Terminals werden nicht mehr ausgegeben";

    /** What the console prints while it runs the command. */
    private static String console(String command) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and both ends use UTF-8, so every line reaches the buffer before it is
        // decoded and the umlauts in texts such as RELOAD survive the round trip.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Main.line(null, command);
        } finally {
            // This sits in finally so that a failing command cannot leave later tests printing
            // into this dead buffer.
            System.setOut(out);
        }
        // Drops each section sign and the code character after it, so the texts compare without
        // colours.
        return buffer.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
    }

    @Test
    void reloadAndPendingAreForTheConsoleAndOperatorsOnly() {
        ExchangeDataService svc = ExchangeDataService.getInstance();
        ServerPlayer op = ExchangeScene.join("ExCmdOp", true, false);
        ServerPlayer user = ExchangeScene.join("ExCmdUser", false, false);

        // Reload answers at once but refreshes in the background. The sync time read before it is
        // the mark that await waits to see passed.
        long synced = svc.getLastSyncAt();
        assertTrue(console("boerse reload").contains(RELOAD));
        assertTrue(await(() -> svc.getLastSyncAt() > synced), "reload refreshes the state");
        assertTrue(console("exchange pending").contains("[Börse] Offene Orders: 0 – " + PENDING));
        assertTrue(console("bourse give ExCmdUser").contains(RETIRED));

        Main.line(op, "/boerse reload");
        Main.line(op, "/boerse pending");
        Main.line(op, "/boerse give ExCmdUser force");
        assertTrue(chat(op).contains(RELOAD));
        assertTrue(chat(op).contains(PENDING));
        assertTrue(chat(op).contains(RETIRED));

        // A non-operator gets none of the three texts. Because chat holds everything ever sent to
        // this player, the checks below cover all three commands.
        Main.line(user, "/boerse reload");
        Main.line(user, "/boerse pending");
        Main.line(user, "/boerse give ExCmdOp");
        assertFalse(chat(user).contains(RELOAD));
        assertFalse(chat(user).contains(PENDING));
        assertFalse(chat(user).contains(RETIRED));
    }

    @Test
    void infoIsForAnyoneAndBlockAnswersWithTheRetiredTerminalText() {
        ServerPlayer user = ExchangeScene.join("ExCmdInfo", false, false);
        Main.line(user, "/boerse info");
        assertTrue(chat(user).contains("[Börse] Backend: 500,00 BC Guthaben | Status: online | offene Orders: "),
                chat(user));
        Main.line(user, "/exchange block");
        assertTrue(chat(user).contains(RETIRED));

        assertTrue(console("boerse block").contains("Dieser Befehl kann nur als Spieler ausgeführt werden."));
        assertTrue(console("boerse").contains("Dieser Befehl kann nur als Spieler ausgeführt werden."));
        assertTrue(console("boerse info").contains("Status: online"));
    }
}
