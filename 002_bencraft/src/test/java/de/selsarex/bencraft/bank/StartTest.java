package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.bank.net.BankActionPayload;
import de.selsarex.bencraft.bank.net.BankUiPayload;
import de.selsarex.bencraft.exchange.net.ExchangeActionPayload;
import de.selsarex.bencraft.exchange.net.ExchangeUiPayload;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The mod starts with both main entrypoints, the client entrypoint and the backend replacement. */
class StartTest {

    @Test
    void entrypointsRanAndBackendAnswers() {
        ServerPlayer player = Scene.join("BankStart", false, true);
        var root = Scene.server().getCommands().getDispatcher().getRoot();

        // Bank main entrypoint: /bank, /atm and the bank_action receiver; exchange main entrypoint: /boerse.
        assertNotNull(root.getChild("bank"));
        assertNotNull(root.getChild("atm"));
        assertNotNull(root.getChild("boerse"));
        assertTrue(ClientPlayNetworking.canSend(BankActionPayload.TYPE));
        assertTrue(ClientPlayNetworking.canSend(ExchangeActionPayload.TYPE));
        // Client entrypoint: receivers for bank_ui and exchange_ui.
        assertTrue(ServerPlayNetworking.canSend(player, BankUiPayload.TYPE));
        assertTrue(ServerPlayNetworking.canSend(player, ExchangeUiPayload.TYPE));

        // The backend replacement answers the bank service (configuration written at the start): a client deposit.
        player.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        ClientPlayNetworking.send(new BankActionPayload("deposit", "minecraft:diamond", 3));
        Main.tick(1);
        assertEquals(3, Scene.vault("BankStart", Items.DIAMOND));

        // /boerse info after the exchange state refresh the scheduler runs: online with the seeded balance.
        ExchangeDataService exchange = ExchangeDataService.getInstance();
        exchange.refreshAsync("BankStart");
        Scene.until(() -> exchange.isBackendOnline() && !"…".equals(exchange.walletLine("BankStart")),
            "exchange state of BankStart");
        Main.line(player, "/boerse info");
        String chat = Scene.chat(player);
        assertTrue(chat.contains("500,00 BC Guthaben"), chat);
        assertTrue(chat.contains("Status: §aonline"), chat);
    }
}
