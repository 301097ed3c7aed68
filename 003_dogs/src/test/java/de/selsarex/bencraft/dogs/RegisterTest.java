/*
 * Tests taking tame wolves into the register. Each test makes a player through Scene.player, which
 * also empties that player's register, and spawns wolves with Scene.wolf. It then starts a
 * registration, either by clicking with the register item through Scene.register or by sending a
 * "register-near" action. Afterwards it checks the stored DogEntry, the chat, the saved config
 * file and the UI payloads sent to the player.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.client.DogsScreen;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.net.DogsActionPayload;
import de.selsarex.bencraft.dogs.net.DogsUiPayload;
import de.selsarex.bencraft.dogs.service.DogStore;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;

import org.junit.jupiter.api.Test;

/** Player job: taking a tame wolf into the register. */
class RegisterTest {

    /**
     * The raw name has outer spaces, quotes and a backslash, and the stored and displayed name is
     * expected to be just "Bello". The second wolf's "bello" differs only in case, yet the test
     * expects it to be stored as "Hund-1", so the uniqueness check ignores case.
     */
    @Test
    void theRegisterOnOwnWolvesStoresCleanUniqueNamesAndOpensTheRegister() throws Exception {
        ServerPlayer p = Scene.player("RegBesitzer", false, 2000, 64, 0);
        Wolf erster = Scene.wolf(p, 2001, 64, 0);
        erster.setCustomName(Component.literal("  \"Bel\\lo\"  "));
        DogEntry a = Scene.register(p, erster);
        assertEquals("Bello", a.name);
        assertEquals("follow", a.mode);
        assertNotNull(a.wesen);
        assertEquals("Bello", erster.getCustomName().getString());

        Wolf zweiter = Scene.wolf(p, 2002, 64, 0);
        zweiter.setCustomName(Component.literal("bello"));
        assertEquals("Hund-1", Scene.register(p, zweiter).name);

        // The file is read right after registering, with no save call, so registering must already
        // have written the entry to config/bencraft_dogs.json.
        String datei = Scene.configFile("bencraft_dogs.json");
        assertTrue(datei.contains(erster.getUUID().toString()) && datei.contains("\"name\": \"Bello\""));
        // This player has no client, so the register shown after registering arrives as chat, and
        // its heading counts both dogs.
        assertTrue(Scene.chat(p).contains("=== Hunderegister (2 Hunde) ==="), Scene.chat(p));
    }

    @Test
    void theRegisterRefusesOtherPeoplesWolvesAndAFullRegister() {
        ServerPlayer p = Scene.player("RegVoll", false, 2000, 64, 10);
        ServerPlayer anna = Scene.player("RegAnna", false, 2000, 64, 12);
        Wolf annas = Scene.wolf(anna, 2001, 64, 11);
        // Anna's wolf is tame but not yet in the store, so the refusal is the general one. Once
        // Anna has registered it, the same attempt names its owner instead.
        assertNull(Scene.register(p, annas));
        assertTrue(Scene.chat(p).contains("Nur ein eigener, gezähmter Wolf kann ins Register."));
        Scene.register(anna, annas);
        Scene.register(p, annas);
        assertTrue(Scene.chat(p).contains("Dieser Hund gehört RegAnna."));

        // Twenty-four entries are put straight into the store with no wolves behind them, which is
        // enough to reach the limit that the refusal message below names.
        for (int i = 0; i < 24; i++) {
            DogEntry e = new DogEntry();
            e.uuid = UUID.randomUUID().toString();
            e.owner = p.getUUID().toString();
            e.name = "Voll" + i;
            DogStore.getInstance().put(e);
        }
        Wolf eigener = Scene.wolf(p, 2002, 64, 11);
        assertNull(Scene.register(p, eigener));
        assertTrue(Scene.chat(p).contains("Dein Register ist voll (24 Hunde)."));
        // The filler entries are removed so a later test using this player does not start with a
        // full register.
        DogStore.getInstance().removeAllOf(p.getUUID());
    }

    @Test
    void theUiButtonTakesTheNearestOwnWolfWithinTwelveBlocks() {
        // The player has the client and stands at z 20. The wolf at z 35 is 15 blocks away, beyond
        // the 12-block reach; after the move to z 28 it is 8 blocks away.
        ServerPlayer p = Scene.player("RegKnopf", true, 2000, 64, 20);
        Wolf wolf = Scene.wolf(p, 2000, 64, 35);
        ClientPlayNetworking.send(new DogsActionPayload("register-near", "", ""));
        // One tick after each send lets the action be handled before the chat and the store are
        // checked.
        Main.tick(1);
        assertTrue(Scene.chat(p).contains("Kein eigener, gezähmter Wolf in der Nähe (12 Blöcke)."));
        assertNull(Scene.dog(wolf));

        wolf.teleportTo(2000, 64, 28);
        ClientPlayNetworking.send(new DogsActionPayload("register-near", "", ""));
        Main.tick(1);
        DogEntry dog = Scene.dog(wolf);
        assertNotNull(dog);
        // A successful registration through the button both opens the screen and sends an open
        // payload whose JSON holds the new dog's id.
        assertInstanceOf(DogsScreen.class, Minecraft.getInstance().screen);
        List<DogsUiPayload> ui = Scene.ui(p);
        assertTrue(ui.stream().anyMatch(u -> u.open() && u.json().contains("\"id\":\"" + dog.uuid + "\"")));
        // The screen is closed and a tick is run so no open screen carries over into the next
        // test.
        Minecraft.getInstance().screen.onClose();
        Main.tick(1);
    }
}
