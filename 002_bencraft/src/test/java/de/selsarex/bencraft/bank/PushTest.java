package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Push: an open terminal screen gets the state every 40 ticks and after each exchange sync. */
class PushTest {

    private static int shownCobblestone() {
        return Scene.row(Scene.screenBank(), "inv", "minecraft:cobblestone");
    }

    @Test
    void openScreenIsPushedEvery40TicksAndAfterAnExchangeSync() {
        ServerPlayer player = Scene.join("BankPush", false, true);
        Main.line(player, "/bank");
        Main.tick(1);
        Scene.sleep(1000);   // the exchange refresh started by the opening has answered
        Main.tick(1);
        assertEquals(0, shownCobblestone());

        // Nothing sends the changed inventory but the 40-tick push.
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 1));
        int ticks = 0;
        while (shownCobblestone() == 0 && ticks < 41) {
            Main.tick(1);
            ticks++;
        }
        assertEquals(1, shownCobblestone(), "pushed within 41 ticks");

        // Right after that push the tick counter is low: the next state comes from the exchange sync.
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 1));
        ExchangeDataService.getInstance().refreshAsync("BankPush");
        for (int i = 0; i < 38 && shownCobblestone() == 1; i++) {
            Scene.sleep(100);
            Main.tick(1);
        }
        assertEquals(2, shownCobblestone(), "pushed after the exchange sync");
    }
}
