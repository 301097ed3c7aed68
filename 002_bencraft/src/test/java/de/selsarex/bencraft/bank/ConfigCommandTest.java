/*
 * Exercises the two admin subcommands of /bank end to end, against the live BankDataService and
 * config/bencraft_bank.json. configure must update the backend URL and secret in the service at
 * once, write both to the file and confirm in chat, so the next vault deposit goes to the new
 * backend. A call with one argument prints the usage, and a non-operator changes nothing and gets
 * no [BencraftBank] reply. reload from the console must read the file back and restore the
 * settings saved beforehand. The finally block restores them through updateConfig even when an
 * assertion fails.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.bank.service.BankDataService;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** /bank reload and /bank configure <url> <secret> (console or operator). */
class ConfigCommandTest {

    @Test
    void configureWritesAndUsesTheConfigurationReloadReadsItAgain() throws Exception {
        BankDataService service = BankDataService.getInstance();
        String url = service.getBackendUrl();
        String secret = service.getInternalSecret();
        Path file = Path.of("config", "bencraft_bank.json");
        // The file contents are kept so the reload step can write the working configuration back.
        String working = Files.readString(file);
        ServerPlayer op = Scene.join("BankCfgOp", true, false);
        ServerPlayer user = Scene.join("BankCfgUser", false, false);
        try {
            // The URL and the secret are passed as quoted arguments; the extra trailing word does
            // not change the stored values.
            Main.line(op, "/bank configure \"http://127.0.0.1:9\" \"s3cret\" ignored");
            assertTrue(Scene.chat(op).contains("Backend-URL auf §ehttp://127.0.0.1:9 §aaktualisiert"), Scene.chat(op));
            assertEquals("http://127.0.0.1:9", service.getBackendUrl());
            assertEquals("s3cret", service.getInternalSecret());
            JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals("http://127.0.0.1:9", written.get("backendUrl").getAsString());
            assertEquals("s3cret", written.get("internalSecret").getAsString());
            // No backend answers at that address, so the deposit reports false.
            assertFalse(service.depositToVault("BankCfgOp", new ItemStack(Items.DIAMOND)), "nothing answers there");

            Main.line(op, "/bank configure onlyone");
            assertTrue(Scene.chat(op).contains("Verwendung: /bank configure <backendUrl> <internalSecret>"));

            Main.line(user, "/bank configure http://127.0.0.1:8 x");
            Main.line(user, "/bank reload");
            assertEquals("http://127.0.0.1:9", service.getBackendUrl(), "non-operator refused");
            assertFalse(Scene.chat(user).contains("[BencraftBank]"));

            Files.writeString(file, working);
            String out = Scene.console("bank reload");
            assertTrue(out.contains("Konfiguration wurde neu geladen! Backend-URL: §e" + url), out);
            assertEquals(url, service.getBackendUrl());
            assertEquals(secret, service.getInternalSecret());
            assertTrue(service.depositToVault("BankCfgOp", new ItemStack(Items.DIAMOND)));
        } finally {
            service.updateConfig(url, secret);
        }
    }
}
