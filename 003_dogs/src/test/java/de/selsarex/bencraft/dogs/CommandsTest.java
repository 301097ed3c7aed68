/*
 * Runs the /hunde subcommands through the server's command line as players and checks each reply
 * by substring. Each test builds its own floor, player and registered wolf at separate
 * coordinates. Besides the chat reply, it checks the resulting state on the dog entry, the wolf or
 * the block. Covered are the reading commands, lookup by name, route, zone and post points taken
 * from where the player stands, the settings, fetching, revival, removal, bowls and adoption.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.block.HundenapfBlock;
import de.selsarex.bencraft.dogs.model.DogEntry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** Operator jobs: the /hunde subcommands, each answering as its code says. */
class CommandsTest {

    /** Runs the player's command and returns what it answered. */
    private static String run(ServerPlayer p, String command) {
        // Clearing first makes the returned text only this command's reply, not earlier messages.
        p.receivedMessages.clear();
        Main.line(p, command);
        return Scene.chat(p);
    }

    /**
     * Each part must occur in the answer; a failure names the missing part and shows the whole
     * answer.
     */
    private static void has(String answer, String... parts) {
        for (String part : parts) {
            assertTrue(answer.contains(part), "missing «" + part + "» in: " + answer);
        }
    }

    @Test
    void readingSubcommandsAnswer() {
        ServerPlayer p = Scene.player("CmdLeser", false, 2800.5, 64, 0.5);
        Wolf wolf = Scene.wolf(p, 2801.5, 64, 0.5);
        wolf.setCustomName(Component.literal("Rex"));
        DogEntry dog = Scene.register(p, wolf);
        // The wolf at 2801.5 / 0.5 shows as 2801/64/0: block coordinates round down.
        has(run(p, "/hunde"), "=== Hunde (1) ===", "Rex [overworld 2801/64/0] Folgen · 40/40 HP");
        has(run(p, "/hunde liste CmdLeser"), "=== Hunde (1) ===", "Rex – Folgen – 40/40 HP");
        // pfiffprobe prints the whistle table: which dog answers the whistle in the same or
        // another world, near or far, with or without a buddy.
        has(run(p, "/hunde pfiffprobe"), "Pfiff-Tabelle:", "Hund  | gleiche Welt | nah -> §fkein Buddy",
                "Buddy | gleiche Welt | nah -> §ffuss", "Buddy | gleiche Welt | fern -> §fbuddy",
                "Buddy | andere Welt | nah -> §fbuddy");
        has(run(p, "/hunde info Rex"), "Rex §7(Folgen) · Wesen: ", "Buddy: §fnein", "geladen: §fja",
                "Route: §f0 Punkte §7(keine gesetzt)", "Bereich:");
        has(run(p, "/hunde json"), "\"dogs\":[{\"id\":\"" + dog.uuid + "\"");
        has(run(p, "/hunde diag"), "Tick-Aufrufe:", "Register: ");
        has(run(p, "/hunde ziele Rex"), "gezähmt=true", "DogPatrolGoal", "DogFollowGoal", "Wach-Prüfung:");
        has(run(p, "/hunde ids"), "hundekoerbchen_schwarz §7(16)", "Körbchen als Gegenstand: §f16", "pfeife=");
        has(run(p, "/hunde zone Rex"), "Rex: kein Bereich gesetzt");
        has(run(p, "/hunde bereich Rex"), "Rex: kein Bereich gesetzt");
        has(run(p, "/hunde route Rex"), "Route von Rex §7(0 Punkte", "keine Punkte");
        has(run(p, "/hunde wesen Rex"), "Rex §7– Wesen: ");
        has(run(p, "/hunde naepfe"), "=== Hundenäpfe (");

        ServerPlayer gast = Main.join("CmdGast", false, false);
        Main.line(gast, "/hunde rezepte");
        // The guest's /hunde rezepte must not produce an answer that mentions recipes.
        assertFalse(Scene.chat(gast).contains("Rezepte"));
    }

    @Test
    void aDogIsFoundByNameByPrefixOrAsOwnerColonName() {
        ServerPlayer anna = Scene.player("CmdAnna", false, 2800.5, 64, 10.5);
        ServerPlayer bert = Scene.player("CmdBert", false, 2800.5, 64, 12.5);
        ServerPlayer admin = Scene.player("CmdAdmin", false, 2800.5, 64, 14.5);
        admin.getAbilities().instabuild = true;
        DogEntry[] brunos = new DogEntry[2];
        ServerPlayer[] owners = {anna, bert};
        for (int i = 0; i < 2; i++) {
            // Two wolves, both named Bruno, belong to different owners, so name lookup has to cope
            // with a clash.
            Wolf w = Scene.wolf(owners[i], 2801.5, 64, 10.5 + 2 * i);
            w.setCustomName(Component.literal("Bruno"));
            brunos[i] = Scene.register(owners[i], w);
        }
        // For anna the prefix Bru finds her Bruno, while for admin the full name matches both dogs
        // and the answer lists both owners.
        has(run(anna, "/hunde info Bru"), "§6Bruno §7(Folgen)");
        has(run(admin, "/hunde info Bruno"), "„Bruno“ passt auf mehrere Hunde", "Besitzer CmdAnna", "Besitzer CmdBert");
        // The form "Owner:Name" picks bert's Bruno, and only that entry becomes a buddy.
        has(run(admin, "/hunde buddy \"CmdBert:Bruno\" an"), "Bruno ist jetzt dein §6Buddy");
        assertTrue(brunos[1].buddy);
        assertFalse(brunos[0].buddy);
        has(run(anna, "/hunde info Nix"), "Kein Hund namens \"Nix\" im Register.");
    }

    @Test
    void routeZoneAndPostSubcommandsUseTheSpotWhereThePlayerStands() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2800, 20, 2812, 32, 64);
        ServerPlayer p = Scene.player("CmdOrt", false, 2800.5, 64, 20.5);
        Wolf wolf = Scene.wolf(p, 2801.5, 64, 21.5);
        wolf.setCustomName(Component.literal("Rex"));
        DogEntry dog = Scene.register(p, wolf);
        // Points take the player's block position, 2800.5 becoming 2800; "a", "b" and "9" each add
        // the next point (1/1, 2/2, 3/3), while 0 is rejected.
        has(run(p, "/hunde punkt Rex a"), "Rex – Routenpunkt 1/1: 2800 / 64 / 20");
        p.teleportTo(2806.5, 64, 20.5);
        has(run(p, "/hunde punkt Rex b"), "Routenpunkt 2/2: 2806 / 64 / 20");
        p.teleportTo(2806.5, 64, 26.5);
        has(run(p, "/hunde punkt Rex 9"), "Routenpunkt 3/3: 2806 / 64 / 26");
        has(run(p, "/hunde punkt Rex 0"), "Die Punktnummer beginnt bei 1.");
        has(run(p, "/hunde route Rex"), "Route von Rex §7(3 Punkte, overworld)", "§a> 1. §f2800 / 64 / 20");
        // Removing point 2 of 3 leaves 2 points, so point 7 does not exist.
        has(run(p, "/hunde route Rex weg 2"), "Punkt 2 entfernt – die Route hat jetzt 2 Punkte.");
        has(run(p, "/hunde route Rex weg 7"), "Punkt 7 gibt es nicht.");

        p.teleportTo(2802.5, 64, 22.5);
        has(run(p, "/hunde ecke Rex 1"), "Rex – Ecke 1: 2802 / 64 / 22");
        p.teleportTo(2810.5, 64, 30.5);
        has(run(p, "/hunde ecke Rex 2"), "Rex – Ecke 2: 2810 / 64 / 30");
        has(run(p, "/hunde ecke Rex 5"), "Eckennummer 1–4 angeben.");
        // Corners 2802/64/22 and 2810/64/30 give a zone up to the far edge of the second block,
        // 2811/67/31, three blocks high: 2811 - 2802 = 9, 67 - 64 = 3, 31 - 22 = 9.
        has(run(p, "/hunde zone Rex"), "Bereich von 2802/64/22 bis 2811/67/31 – Größe 9 x 3 x 9");
        p.teleportTo(2805.5, 64, 25.5);
        has(run(p, "/hunde stand Rex"), "Rex – Standplatz: 2805 / 64 / 25");
        p.teleportTo(2805.5, 90, 25.5);
        // At y 90 above the floor there is no ground to stand on, so the post is refused.
        has(run(p, "/hunde stand Rex"), "als Standplatz ungeeignet: dort ist kein tragfähiger Boden");
        has(run(p, "/hunde einsperren Rex"), "Rex – Nutztiere schützen: aus");
        has(run(p, "/hunde zeigen Rex"), "Punkte von Rex 60 s lang");
        // Deleting the guard area empties the corners and clears the post on the dog entry.
        has(run(p, "/hunde bereich Rex weg"), "Wachbereich von Rex gelöscht (Ecken und Posten weg).");
        assertTrue(dog.corners.isEmpty());
        assertNull(dog.post);
    }

    @Test
    void settingSubcommandsChangeModeNameTemperamentBuddyAndBasket() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2800, 40, 2812, 52, 64);
        ServerPlayer p = Scene.player("CmdSetzer", false, 2800.5, 64, 40.5);
        Wolf wolf = Scene.wolf(p, 2801.5, 64, 41.5);
        wolf.setCustomName(Component.literal("Rex"));
        DogEntry dog = Scene.register(p, wolf);
        has(run(p, "/hunde modus Rex sitzen"), "Rex – Modus: Sitzen");
        // The sitting mode is applied to the wolf itself, not only stored on the entry.
        assertTrue(wolf.isOrderedToSit());
        has(run(p, "/hunde modus Rex tanzen"), "Unbekannter Modus.");
        // Everything after the dog's name becomes the new name, spaces included; renaming back
        // needs the name in quotes.
        has(run(p, "/hunde name Rex Rex der Zweite"), "Der Hund heißt jetzt Rex der Zweite.");
        has(run(p, "/hunde umbenennen \"Rex der Zweite\" Rex"), "Der Hund heißt jetzt Rex.");
        has(run(p, "/hunde wesen Rex flink"), "Rex – Wesen: §f§aFlink");
        has(run(p, "/hunde wesen Rex quatsch"), "Unbekanntes Wesen „quatsch“.");
        // Becoming a buddy is reported together with 60 HP.
        has(run(p, "/hunde buddy Rex an"), "Rex ist jetzt dein §6Buddy§a (60 HP");
        assertTrue(dog.buddy);
        has(run(p, "/hunde buddy Rex vielleicht"), "Unbekannter Wert \"vielleicht\"");

        // No basket lies within 16 blocks until one is placed at (2805, 64, 45), a few blocks from
        // the player.
        has(run(p, "/hunde koerbchen Rex"), "Kein Hundekörbchen in der Nähe (16 Blöcke");
        level.setBlock(new BlockPos(2805, 64, 45), DogsRegistry.KOERBCHEN.get(1).defaultBlockState(), Block.UPDATE_ALL);
        has(run(p, "/hunde koerbchen Rex"), "Rex hat jetzt ein Körbchen bei 2805 / 64 / 45");
        // "jetzt" is refused because the dog is not on duty.
        has(run(p, "/hunde koerbchen Rex jetzt"), "Rex ist nicht im Dienst");
        has(run(p, "/hunde koerbchen Rex weg"), "Rex hat kein Körbchen mehr.");
        // Giving coordinates sets the basket at that spot, and the entry then formats it as "2805
        // / 64 / 45".
        has(run(p, "/hunde koerbchen Rex 2805 64 45"), "Rex – Körbchen: 2805 / 64 / 45");
        assertEquals("2805 / 64 / 45", DogEntry.format(dog.bett));
    }

    @Test
    void fetchRemoveReviveAndClearSubcommands() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2800, 60, 2804, 64, 64);
        ServerPlayer p = Scene.player("CmdHolen", false, 2802.5, 64, 62.5);
        // The wolf starts about 48 blocks away, so being within 3.5 blocks afterwards shows that
        // it was fetched.
        Wolf wolf = Scene.wolf(p, 2850.5, 64, 62.5);
        wolf.setCustomName(Component.literal("Rex"));
        Scene.register(p, wolf);
        has(run(p, "/hunde hol Rex"), "Rex geholt nach 2802/64/62 in overworld.");
        assertTrue(wolf.distanceTo(p) < 3.5);
        has(run(p, "/hunde wiederbeleben Rex"), "Rex lebt (Folgen) – nichts wiederzubeleben.");
        Main.tick(10);
        // The wolf is killed after 10 ticks; the revival then costs all 20 levels, leaving 0.
        wolf.hurtServer(level, new DamageSource(DamageTypes.GENERIC), 1000.0F);
        p.experienceLevel = 20;
        has(run(p, "/hunde wiederbeleben Rex"), "Rex ist wieder da – §f20 Erfahrungsstufen§a abgezogen.");
        assertEquals(0, p.experienceLevel);
        has(run(p, "/hunde entfernen Rex"), "Rex wurde aus dem Register entfernt.");

        Scene.register(p, Scene.wolf(p, 2803.5, 64, 62.5));
        Scene.register(p, Scene.wolf(p, 2803.5, 64, 63.5));
        // Clearing another player's register is refused for this player.
        has(run(p, "/hunde leeren CmdFremd"), "Nur das eigene Register oder die Serverkonsole darf das.");
        // Both dogs registered just before are removed, and the list then shows zero dogs.
        has(run(p, "/hunde leeren"), "2 Hund(e) aus dem Register entfernt.");
        has(run(p, "/hunde liste"), "=== Hunde (0) ===", "Keine Hunde im Register.");
    }

    @Test
    void bowlAndAdoptSubcommands() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2800, 80, 2804, 84, 64);
        ServerPlayer p = Scene.player("CmdNapf", false, 2800.5, 64, 80.5);
        BlockPos napf = new BlockPos(2803, 64, 83);
        level.setBlock(napf, DogsRegistry.HUNDENAPF.defaultBlockState(), Block.UPDATE_ALL);
        has(run(p, "/hunde napf 2803 64 83 2"), "Hundenapf 2803/64/83 steht auf §f2/4§a Portionen.");
        assertEquals(2, level.getBlockState(napf).getValue(HundenapfBlock.FUELLUNG));
        has(run(p, "/hunde napf 2803 65 83"), "Bei 2803/65/83 steht kein Hundenapf (Welt overworld).");
        has(run(p, "/hunde naepfe"), "overworld 2803/64/83 – 2/4");

        // A wild wolf with no owner stands near the player, and adopt tames it for a player who is
        // not online.
        Wolf wild = Scene.wolf(null, 2801.5, 64, 81.5);
        has(run(p, "/hunde adopt CmdPate"), "aufgenommen für CmdPate");
        // The owner id expected here is the offline-mode UUID derived from "OfflinePlayer:" plus
        // the name.
        UUID pate = UUID.nameUUIDFromBytes("OfflinePlayer:CmdPate".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertTrue(wild.isTame());
        assertEquals(pate, wild.getOwnerReference().getUUID());
        assertEquals(pate.toString(), Scene.dog(wild).owner);
        // Clears CmdPate's register and removes the wolf, so a search with radius 3 afterwards
        // finds no wolf.
        Main.line(p, "hunde leeren CmdPate");
        wild.discard();
        has(run(p, "/hunde adopt CmdPate 3"), "Kein Wolf im Umkreis von 3 Blöcken.");
        ServerPlayer halter = Scene.player("CmdHalter", false, 2802.5, 64, 82.5);
        Wolf fremd = Scene.wolf(halter, 2802.5, 64, 81.5);
        Scene.register(halter, fremd);
        // The only wolf near the player already belongs to CmdHalter, so adoption is refused and
        // the owner stays the same.
        has(run(p, "/hunde adopt CmdPate"), "Aufnahme nicht möglich.");
        assertEquals(halter.getUUID(), fremd.getOwnerReference().getUUID());
    }
}
