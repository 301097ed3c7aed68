/*
 * Exercises the buttons on a registered dog's page from start to finish. Each test sets up a
 * player and a wolf through the Scene helpers, sends action payloads the way the client screen
 * does, and runs the server. It then checks the DogEntry, the wolf and the player's chat. The act
 * helper pairs every send with one server tick, so assertions placed directly after it see the
 * handled action. The tests cover modes, renaming, baskets, markers, routes, guard zones, the
 * buddy flag, unregistering and reviving.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.net.DogsActionPayload;
import de.selsarex.bencraft.dogs.service.DogManager;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** Player job: the buttons of a dog's page, sent from the client as the screen sends them. */
class DogPageTest {

    /**
     * Sends the action together with the dog's UUID and a free-form value, then runs one tick. The
     * value is empty for buttons that take no input, and it is a 1-based index for the point,
     * corner and route-remove buttons.
     */
    private static void act(String action, DogEntry dog, String value) {
        ClientPlayNetworking.send(new DogsActionPayload(action, dog.uuid, value));
        Main.tick(1);
    }

    @Test
    void modeButtonsSetTheModeForTheOwnerOnly() {
        ServerPlayer p = Scene.player("SeiteModus", true, 2200, 64, 0);
        Wolf wolf = Scene.wolf(p, 2201, 64, 0);
        DogEntry dog = Scene.register(p, wolf);
        act("mode", dog, "sit");
        assertEquals("sit", dog.mode);
        assertTrue(wolf.isOrderedToSit());
        // Patrol and guard are refused while the dog has no route and no corners. The mode
        // therefore stays sit, and the chat names what is missing for each mode.
        act("mode", dog, "patrol");
        act("mode", dog, "guard");
        assertEquals("sit", dog.mode);
        assertTrue(Scene.chat(p).contains("Für die Patrouille fehlen mindestens zwei Punkte der Route."));
        assertTrue(Scene.chat(p).contains("Für die Wache fehlen die Bereichsecken."));
        act("mode", dog, "follow");
        assertEquals("follow", dog.mode);
        assertFalse(wolf.isOrderedToSit());
        act("mode", dog, "idle");
        // The idle mode is reported in chat under the label Bereit.
        assertTrue(Scene.chat(p).contains(dog.name + " – Modus: Bereit"));

        ServerPlayer fremd = Scene.player("SeiteFremd", true, 2200, 64, 3);
        // Once a second player exists, this action is expected to come from that stranger. The
        // stranger has no selected dog, so the mode stays idle and only the stranger's chat gets
        // the reply.
        act("mode", dog, "sit");
        assertEquals("idle", dog.mode);
        assertTrue(Scene.chat(fremd).contains("Kein Hund ausgewählt."));
    }

    @Test
    void renameKeepsNamesUniqueAndAtMostTwentyFourLong() {
        ServerPlayer p = Scene.player("SeiteName", true, 2200, 64, 10);
        Wolf wolf = Scene.wolf(p, 2201, 64, 10);
        DogEntry dog = Scene.register(p, wolf);
        DogEntry zweiter = Scene.register(p, Scene.wolf(p, 2202, 64, 10));
        // The input is trimmed, so "  Fips  " is stored as Fips in the entry and also becomes the
        // wolf's custom name.
        act("rename", dog, "  Fips  ");
        assertEquals("Fips", dog.name);
        assertEquals("Fips", wolf.getCustomName().getString());
        String vorher = zweiter.name;
        // The uniqueness check ignores case: fips collides with Fips, so the second dog keeps its
        // previous name.
        act("rename", zweiter, "fips");
        assertEquals(vorher, zweiter.name);
        assertTrue(Scene.chat(p).contains("Name schon vergeben"));
        // The 26-letter alphabet is not refused but cut to its first 24 letters, so it ends in x.
        act("rename", zweiter, "Abcdefghijklmnopqrstuvwxyz");
        assertEquals("Abcdefghijklmnopqrstuvwx", zweiter.name);
    }

    @Test
    void basketHereTakesTheNearestBasketAndAwayDropsIt() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2195, 15, 2215, 35, 64);
        ServerPlayer p = Scene.player("SeiteKorb", true, 2200, 64, 20);
        DogEntry dog = Scene.register(p, Scene.wolf(p, 2201, 64, 20));
        // No basket has been placed yet, so the first try fails with the 16-block search message.
        act("bett", dog, "");
        assertTrue(Scene.chat(p).contains("Kein Hundekörbchen in der Nähe (16 Blöcke"));
        // The placed basket is 5 blocks away from the player on both x and z. That puts it within
        // reach, and it becomes the dog's bed at exactly that block.
        level.setBlock(new BlockPos(2205, 64, 25), DogsRegistry.KOERBCHEN.get(5).defaultBlockState(), Block.UPDATE_ALL);
        act("bett", dog, "");
        assertEquals("2205 / 64 / 25", DogEntry.format(dog.bett));
        assertTrue(Scene.chat(p).contains("hat jetzt ein Körbchen bei 2205 / 64 / 25"));
        act("bett-weg", dog, "");
        assertNull(dog.bett);
        assertTrue(Scene.chat(p).contains(dog.name + " hat kein Körbchen mehr."));
    }

    @Test
    void showPointsSendsTheDogsMarkers() {
        ServerPlayer p = Scene.player("SeiteZeigen", true, 2200, 64, 40);
        DogEntry dog = Scene.register(p, Scene.wolf(p, 2201, 64, 40));
        dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 2202, 64, 40));
        dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 2208, 64, 40));
        // The ticks run first so that vorher holds the counter from a round before the show
        // request; the difference afterwards is then only the requested markers.
        Main.tick(5);
        int vorher = DogManager.partikelLetzteRunde;
        act("zeigen", dog, "");
        Main.tick(4);
        // Pillars of 5 and 7 particles on the two points, 4 on the line between them.
        assertEquals(vorher + 16, DogManager.partikelLetzteRunde);
    }

    @Test
    void routeButtonsBuildARouteOfAtMostEightPointsInOneWorld() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2200, 60, 2230, 62, 64);
        ServerPlayer p = Scene.player("SeiteRoute", true, 2200.5, 64, 60.5);
        DogEntry dog = Scene.register(p, Scene.wolf(p, 2201, 64, 61));
        act("route-add", dog, "");
        p.teleportTo(2203.5, 64, 60.5);
        act("route-add", dog, "");
        assertEquals(2, dog.route().size());
        p.teleportTo(2206.5, 64, 60.5);
        // The first two adds take the player's spots at x 2200 and 2203. Point 1 is then moved to
        // where the player now stands, so its block x becomes 2206.
        act("point", dog, "1");
        assertEquals(2206, dog.route().get(0).x);
        // Removing point 2 leaves only the moved point 1.
        act("route-remove", dog, "2");
        assertEquals(1, dog.route().size());
        // Starting from one point, the first seven adds fill the route to eight, and the eighth
        // add is refused with the chat message.
        for (int i = 0; i < 8; i++) {
            p.teleportTo(2210.5 + i, 64, 61.5);
            act("route-add", dog, "");
        }
        assertEquals(8, dog.route().size());
        assertTrue(Scene.chat(p).contains("Die Route hat schon 8 Punkte."));
        act("route-clear", dog, "");
        assertTrue(dog.route().isEmpty());

        // At y 90 there is no floor under the player, so the spot is refused as point 1 of the now
        // empty route.
        p.teleportTo(2200.5, 90, 90.5);
        act("route-add", dog, "");
        assertTrue(Scene.chat(p).contains("als Routenpunkt 1 ungeeignet: dort ist kein tragfähiger Boden"));
        p.teleportTo(2200.5, 64, 60.5);
        act("route-add", dog, "");
        ServerLevel nether = Scene.nether();
        // The nether gets a floor so the spot there has ground. The refusal therefore comes only
        // from the route already lying in the overworld, and the route keeps its single point.
        Scene.floor(nether, 2200, 60, 2201, 61, 64);
        p.teleportTo(nether, 2200.5, 64, 60.5, Set.of(), 0.0F, 0.0F, false);
        act("route-add", dog, "");
        p.teleportTo(level, 2200.5, 64, 60.5, Set.of(), 0.0F, 0.0F, false);
        assertEquals(1, dog.route().size());
        assertTrue(Scene.chat(p).contains("Die Route liegt in einer anderen Welt (minecraft:overworld)."));
    }

    @Test
    void zoneButtonsSetCornersPostAndLivestockAndClearTheZone() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2200, 100, 2212, 112, 64);
        ServerPlayer p = Scene.player("SeiteBereich", true, 2200.5, 64, 100.5);
        DogEntry dog = Scene.register(p, Scene.wolf(p, 2205, 64, 105));
        double[][] ecken = {{2200.5, 100.5}, {2210.5, 100.5}, {2210.5, 110.5}, {2200.5, 110.5}};
        // Corners are set by 1-based index at the four corners of a 10 by 10 square. Half-block
        // positions are stored as block coordinates, so 2200.5 / 110.5 becomes 2200 / 110 for
        // corner 4.
        for (int i = 0; i < 4; i++) {
            p.teleportTo(ecken[i][0], 64, ecken[i][1]);
            act("corner", dog, String.valueOf(i + 1));
        }
        assertEquals("2200 / 64 / 110", DogEntry.format(dog.corners.get(3)));
        p.teleportTo(2210.5, 64, 105.5);
        // Setting corner 2 again drops every corner after it, which leaves two.
        act("corner", dog, "2");
        assertEquals(2, dog.corners.size());
        p.teleportTo(2205.5, 64, 105.5);
        act("post", dog, "");
        assertEquals("2205 / 64 / 105", DogEntry.format(dog.post));
        // A single press of contain is expected to leave containAll false.
        act("contain", dog, "");
        assertFalse(dog.containAll);
        // Once corners and a post are set, the guard mode is accepted.
        act("mode", dog, "guard");
        assertEquals("guard", dog.mode);
        // Clearing the zone removes the corners and the post and also drops the guard mode back to
        // idle.
        act("bereich-weg", dog, "");
        assertTrue(dog.corners.isEmpty());
        assertNull(dog.post);
        assertEquals("idle", dog.mode);
        assertTrue(Scene.chat(p).contains("Wachbereich von " + dog.name + " gelöscht"));
    }

    @Test
    void buddyButtonMarksOneBuddyPerOwner() {
        ServerPlayer p = Scene.player("SeiteBuddy", true, 2200, 64, 120);
        Wolf wolfA = Scene.wolf(p, 2201, 64, 120);
        DogEntry a = Scene.register(p, wolfA);
        Wolf wolfB = Scene.wolf(p, 2202, 64, 120);
        DogEntry b = Scene.register(p, wolfB);
        // The buddy flag raises max health from 40 to 60. Marking b moves the flag away from a,
        // whose max health returns to 40, and a second press on b clears the flag again.
        act("buddy", a, "");
        assertTrue(a.buddy);
        assertEquals(60.0F, wolfA.getMaxHealth());
        act("buddy", b, "");
        assertTrue(b.buddy);
        assertFalse(a.buddy);
        assertEquals(40.0F, wolfA.getMaxHealth());
        assertTrue(Scene.chat(p).contains(a.name + " ist nicht mehr Buddy"));
        act("buddy", b, "");
        assertFalse(b.buddy);
        assertEquals(40.0F, wolfB.getMaxHealth());
    }

    @Test
    void unregisterKeepsTheDogInMemoryForTheNextRegistration() throws Exception {
        ServerPlayer p = Scene.player("SeiteAblegen", true, 2200, 64, 130);
        Wolf wolf = Scene.wolf(p, 2201, 64, 130);
        DogEntry dog = Scene.register(p, wolf);
        dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 2202, 64, 130));
        dog.addRoutePoint(new DogEntry.Point("minecraft:overworld", 2208, 64, 130));
        // Unregistering removes the live entry but keeps the dog in the memory file under its wolf
        // UUID. Registering the same wolf again restores both route points and announces the dog
        // as back in the register.
        act("unregister", dog, "");
        assertNull(Scene.dog(wolf));
        assertTrue(Scene.chat(p).contains(dog.name + " wurde aus dem Register entfernt."));
        assertTrue(Scene.configFile("bencraft_dogs_gedaechtnis.json").contains(wolf.getUUID().toString()));
        DogEntry wieder = Scene.register(p, wolf);
        assertEquals(2, wieder.route().size());
        assertTrue(Scene.chat(p).contains(dog.name + " ist wieder im Register."));
    }

    @Test
    void deathKeepsTheEntryAndReviveBringsANewWolfForTwentyLevels() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2200, 140, 2206, 142, 64);
        ServerPlayer p = Scene.player("SeiteLeben", true, 2200.5, 64, 140.5);
        Wolf wolf = Scene.wolf(p, 2203.5, 64, 140.5);
        DogEntry dog = Scene.register(p, wolf);
        Main.tick(10);
        // The damage is far above the wolf's 40 health, so it dies. The entry stays and is marked
        // tot.
        wolf.hurtServer(level, new DamageSource(DamageTypes.GENERIC), 1000.0F);
        assertTrue(dog.tot);
        assertTrue(Scene.chat(p).contains(dog.name + " ist gestorben."));

        p.experienceLevel = 19;
        // Reviving costs 20 levels. With only 19 the dog stays dead and no levels are taken.
        act("wiederbeleben", dog, "");
        assertTrue(dog.tot);
        assertEquals(19, p.experienceLevel);
        assertTrue(Scene.chat(p).contains("Zu wenig Erfahrung: SeiteLeben hat 19 von 20 Stufen."));

        p.experienceLevel = 25;
        // The test waits for the periodic push first so that it does not count toward the UI
        // total. The single extra message after this point can then only come from the revive.
        Scene.afterPeriodicPush(p);
        int vorher = Scene.ui(p).size();
        // With 25 levels, 20 are taken, which leaves 5. A new tame wolf owned by p appears under
        // the entry's UUID at the old x of 2203.5, and its return is announced exactly once.
        act("wiederbeleben", dog, "");
        assertFalse(dog.tot);
        assertEquals(5, p.experienceLevel);
        Wolf neu = (Wolf) level.getEntity(UUID.fromString(dog.uuid));
        assertNotNull(neu);
        assertTrue(neu.isTame() && neu.isOwnedBy(p));
        assertEquals(2203.5, neu.getX(), 0.01);
        assertEquals(1, Scene.count(Scene.chat(p), dog.name + " ist wieder da"));
        assertEquals(vorher + 1, Scene.ui(p).size());
    }
}
