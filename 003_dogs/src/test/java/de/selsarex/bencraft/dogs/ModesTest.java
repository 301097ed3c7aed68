/*
 * Runs registered and tame wolves through server ticks to check how they work in follow, patrol
 * and guard modes. It also checks the protections around them: warding off creepers, ignoring fall
 * and suffocation damage, returning from lava or a deep fall, and keeping chunks loaded around
 * dogs. The tests place floors and mobs, switch modes with /hunde chat commands through Main.line
 * and advance with Main.tick. They then check positions, targets, chunk tickets and config files.
 * The chunk tests first remove all other online players, because only chunks of dogs with online
 * owners are kept.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.model.DogTemperament;
import de.selsarex.bencraft.dogs.service.DogManager;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Player job: the dogs at work in their modes, and how they are protected. */
class ModesTest {
    /**
     * World key used for every route, corner and post point in these tests.
     */
    private static final String WELT = "minecraft:overworld";

    /**
     * Creates a mob of the given type as a command spawn, places it at the given spot facing
     * rotation zero and adds it to the overworld.
     */
    private static <T extends Mob> T spawn(net.minecraft.world.entity.EntityType<T> type, double x, double y, double z) {
        T mob = type.create(Scene.level(), EntitySpawnReason.COMMAND);
        mob.snapTo(x, y, z, 0.0F, 0.0F);
        Scene.level().addFreshEntity(mob);
        return mob;
    }

    @Test
    void followKeepsTheDogNearItsOwner() {
        ServerPlayer p = Scene.player("ArbeitFolgen", false, 2700.5, 64, 0.5);
        Wolf wolf = Scene.wolf(p, 2715.5, 64, 0.5);
        Scene.register(p, wolf);
        // The wolf starts 15 blocks east of p, and 80 ticks must bring it within 4 blocks of its
        // owner.
        Main.tick(80);
        assertTrue(wolf.distanceTo(p) <= 4.0, "distance " + wolf.distanceTo(p));
    }

    @Test
    void patrolWalksTheRouteInARingWithPausesAndChasesIntruders() throws Exception {
        Scene.floor(Scene.level(), 2700, 10, 2714, 14, 64);
        ServerPlayer p = Scene.player("ArbeitRunde", false, 2700.5, 64, 10.5);
        Wolf wolf = Scene.wolf(p, 2702.5, 64, 12.5);
        DogEntry dog = Scene.register(p, wolf);
        dog.setWesen(DogTemperament.FLINK);
        dog.addRoutePoint(new DogEntry.Point(WELT, 2704, 64, 12));
        dog.addRoutePoint(new DogEntry.Point(WELT, 2712, 64, 12));
        // The mode is switched to patrol by chat command. After 40 ticks the dog must be within
        // 1.4 blocks of the center of point 1, at 2704.5 / 12.5.
        Main.line(p, "/hunde modus " + Scene.q(dog) + " patrouille");
        Main.tick(40);
        // Arrived at point 1, next is point 2, but the dog first pauses at point 1.
        assertEquals(1, dog.patrolIndex);
        assertTrue(Math.hypot(wolf.getX() - 2704.5, wolf.getZ() - 12.5) <= 1.4);
        // Real time is allowed to pass for the pause before more ticks run. Afterwards the index
        // has wrapped from 1 to 0, which shows the route is walked as a ring.
        Thread.sleep(1600);
        Main.tick(80);
        assertEquals(0, dog.patrolIndex);

        // A creeper placed 2 blocks beside the dog's current x must become its target within 21
        // ticks.
        Creeper creeper = spawn(EntityTypes.CREEPER, wolf.getX(), 64, 14.5);
        Main.tick(21);
        assertSame(creeper, wolf.getTarget());
        creeper.discard();
    }

    @Test
    void aPatrolDogFarFromItsRouteIsTeleportedToIt() {
        Scene.floor(Scene.level(), 2700, 30, 2712, 32, 64);
        ServerPlayer p = Scene.player("ArbeitWeit", false, 2700.5, 64, 30.5);
        Wolf wolf = Scene.wolf(p, 2850.5, 64, 31.5);
        DogEntry dog = Scene.register(p, wolf);
        dog.addRoutePoint(new DogEntry.Point(WELT, 2702, 64, 31));
        dog.addRoutePoint(new DogEntry.Point(WELT, 2710, 64, 31));
        Main.line(p, "/hunde modus " + Scene.q(dog) + " patrouille");
        Main.tick(2);
        // 148 blocks: beyond the patrol's 96 and the guard's 110, within the teleport limit of 256.
        assertTrue(Math.hypot(wolf.getX() - 2702.5, wolf.getZ() - 31.5) < 2.0, "x " + wolf.getX());
    }

    @Test
    void guardHoldsTheZoneFightsIntrudersAndKeepsLivestockIn() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2700, 50, 2730, 66, 64);
        ServerPlayer p = Scene.player("ArbeitWache", false, 2700.5, 64, 50.5);
        Wolf wolf = Scene.wolf(p, 2725.5, 64, 57.5);
        DogEntry dog = Scene.register(p, wolf);
        // Two opposite corners span x 2702 to 2712 and z 52 to 62, and the post sits at the
        // center. The wolf starts outside at x 2725.5 and must be inside the zone box after 100
        // ticks.
        dog.corners.add(new DogEntry.Point(WELT, 2702, 64, 52));
        dog.corners.add(new DogEntry.Point(WELT, 2712, 64, 62));
        dog.post = new DogEntry.Point(WELT, 2707, 64, 57);
        Main.line(p, "/hunde modus " + Scene.q(dog) + " wache");
        Main.tick(100);
        AABB zone = DogManager.zoneAabb(dog);
        assertTrue(zone.contains(wolf.getX(), wolf.getY(), wolf.getZ()), "x " + wolf.getX());

        Mob schaf = spawn(EntityTypes.VILLAGER, 2710.5, 64, 60.5);
        Main.tick(20);
        // The villager is moved to x 2728.5, outside the zone, and must be back inside after 20
        // ticks.
        schaf.teleportTo(2728.5, 64, 60.5);
        Main.tick(20);
        assertTrue(zone.contains(schaf.getX(), schaf.getY(), schaf.getZ()), "x " + schaf.getX());
        schaf.discard();

        // An intruder inside the zone must be taken as the wolf's target within two ticks.
        Creeper creeper = spawn(EntityTypes.CREEPER, 2704.5, 64, 54.5);
        Main.tick(2);
        assertSame(creeper, wolf.getTarget());
        creeper.discard();
    }

    @Test
    void everyTameWolfWardsOffCreepers() {
        ServerPlayer p = Scene.player("ArbeitCreeper", false, 2700.5, 64, 80.5);
        // This wolf is never registered. The creeper aiming at p must still drop its target and
        // end up east of x 2709, more than 2.5 blocks beyond its start.
        Scene.wolf(p, 2702.5, 64, 80.5);
        Creeper creeper = spawn(EntityTypes.CREEPER, 2706.5, 64, 80.5);
        creeper.setTarget(p);
        Main.tick(230);
        assertNull(creeper.getTarget());
        assertTrue(creeper.getX() > 2709.0, "x " + creeper.getX());
        creeper.discard();
    }

    @Test
    void registeredDogsTakeNoFallOrSuffocationDamageAndDoNotJumpToTheirOwner() {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("ArbeitSchutz", false, 2700.5, 64, 100.5);
        Wolf dienst = Scene.wolf(p, 2730.5, 64, 100.5);
        DogEntry dog = Scene.register(p, dienst);
        Main.line(p, "/hunde modus " + Scene.q(dog) + " bereit");
        Wolf frei = Scene.wolf(p, 2730.5, 64, 103.5);
        // A false result from hurtServer means the registered dog ignored the fall and in-wall
        // damage and kept its 40 health. The unregistered wolf does take the fall, and generic
        // damage of 5 still applies, taking 40 to 35.
        assertFalse(dienst.hurtServer(level, new DamageSource(DamageTypes.FALL), 10.0F));
        assertFalse(dienst.hurtServer(level, new DamageSource(DamageTypes.IN_WALL), 10.0F));
        assertEquals(40.0F, dienst.getHealth());
        assertTrue(frei.hurtServer(level, new DamageSource(DamageTypes.FALL), 10.0F));
        assertTrue(dienst.hurtServer(level, new DamageSource(DamageTypes.GENERIC), 5.0F));
        assertEquals(35.0F, dienst.getHealth());

        // After three ticks the registered dog stays 30 blocks away at its spot, while the
        // unregistered wolf ends up within 2 blocks of p.
        Main.tick(3);
        assertEquals(2730.5, dienst.getX());
        assertTrue(frei.distanceTo(p) < 2.0);
    }

    @Test
    void aDogInLavaOrFallenDeepIsPutBackOnItsLastSafeStand() {
        ServerLevel level = Scene.level();
        // There is a main floor at y 64 and a lower floor at y 50. The 20 ticks let each dog stand
        // on safe ground before lava is placed and the dogs are moved into it or down onto the low
        // floor.
        Scene.floor(level, 2700, 120, 2708, 126, 64);
        Scene.floor(level, 2710, 120, 2712, 122, 50);
        ServerPlayer p = Scene.player("ArbeitRettung", false, 2700.5, 64, 120.5);
        Wolf lava = Scene.wolf(p, 2702.5, 64, 122.5);
        Wolf sturz = Scene.wolf(p, 2706.5, 64, 125.5);
        DogEntry a = Scene.register(p, lava);
        DogEntry b = Scene.register(p, sturz);
        Main.line(p, "/hunde modus " + Scene.q(a) + " bereit");
        Main.line(p, "/hunde modus " + Scene.q(b) + " bereit");
        Main.tick(20);
        level.setBlock(new BlockPos(2704, 64, 122), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        lava.teleportTo(2704.5, 64, 122.5);
        sturz.teleportTo(2711.5, 50, 121.5);
        // Within 10 ticks both dogs are back on their earlier spots, x 2702.5 and 2706.5 at y 64,
        // with one chat message each.
        Main.tick(10);
        assertEquals(2702.5, lava.getX());
        assertEquals(2706.5, sturz.getX());
        assertEquals(64.0, sturz.getY());
        assertTrue(Scene.chat(p).contains(a.name + " stand in Lava und wurde auf den letzten sicheren Stand zurückgeholt."));
        assertTrue(Scene.chat(p).contains(b.name + " ist abgestürzt und wurde auf den letzten sicheren Stand zurückgeholt."));
    }

    @Test
    void chunksAroundDogsWithOnlineOwnersAreKept() throws Exception {
        MinecraftServer server = Main.start();
        ServerPlayer p = Scene.player("ArbeitChunks", false, 2700.5, 64, 140.5);
        // Every other online player is removed so that only p's ownership can keep chunks forced.
        for (ServerPlayer anderer : List.copyOf(server.getPlayerList().getPlayers())) {
            if (anderer != p) {
                server.getPlayerList().remove(anderer);
            }
        }
        Wolf wolf = Scene.wolf(p, 2702.5, 64, 140.5);
        Scene.register(p, wolf).mode = "idle";
        Scene.register(p, Scene.wolf(p, 2700.5, 64, 141.5)).mode = "idle";
        Main.tick(20);
        // Block 2702 / 140 shifted right by 4 gives chunk 168 / 8, which the forced-chunk file
        // stores as overworld:168,8.
        ChunkPos zelle = new ChunkPos(2702 >> 4, 140 >> 4);
        assertTrue(Scene.level().getForcedChunks().contains(zelle));
        assertTrue(Scene.configFile("bencraft_dogs_zwang.json").contains("\"minecraft:overworld:168,8\""));
        // One dog leaves the cell; the other one still needs it.
        wolf.teleportTo(2780.5, 64, 140.5);
        // The teleport puts the first dog in chunk 173. The second dog at 2700.5 / 141.5 is still
        // in chunk 168 / 8 and keeps it forced.
        Main.tick(40);
        assertTrue(Scene.level().getForcedChunks().contains(zelle));
        // Once p is offline, the chunk is released and removed from the file.
        server.getPlayerList().remove(p);
        Main.tick(20);
        assertFalse(Scene.level().getForcedChunks().contains(zelle));
        assertFalse(Scene.configFile("bencraft_dogs_zwang.json").contains("168,8"));
    }

    @Test
    void aDogsAreasFollowItIntoAnotherWorldAndAreReleasedWhenItLeavesTheRegister() {
        MinecraftServer server = Main.start();
        ServerLevel nether = Scene.nether();
        Scene.floor(nether, 2696, 176, 2703, 185, 64);
        ServerPlayer p = Scene.player("ArbeitWelten", false, 2700.5, 64, 180.5);
        for (ServerPlayer anderer : List.copyOf(server.getPlayerList().getPlayers())) {
            if (anderer != p) {
                server.getPlayerList().remove(anderer);
            }
        }
        Wolf wolf = Scene.wolf(p, 2702.5, 64, 180.5);
        DogEntry dog = Scene.register(p, wolf);
        dog.mode = "idle";
        // The dog is an idle buddy. Its area is held by a radius-2 ticket at 2702 / 180, which is
        // chunk 168 / 11.
        dog.buddy = true;
        Main.tick(20);
        ChunkPos zelle = new ChunkPos(168, 11);
        assertTrue(gehalten(Scene.level(), zelle));
        p.teleportTo(nether, 2700.5, 64, 180.5, Set.of(), 0.0F, 0.0F, false);
        // The call command brings the buddy along into the nether. After 20 ticks the ticket has
        // moved from the overworld to the same cell in the nether.
        Main.line(p, "/hunde ruf");
        assertSame(nether, wolf.level());
        Main.tick(20);
        assertFalse(gehalten(Scene.level(), zelle));
        assertTrue(gehalten(nether, zelle));
        // Removing the dog from the register releases the nether ticket and leaves no forced chunk
        // at the cell.
        Main.line(p, "/hunde entfernen " + Scene.q(dog));
        Main.tick(20);
        assertFalse(gehalten(nether, zelle));
        assertFalse(nether.getForcedChunks().contains(zelle));
        server.getPlayerList().remove(p);
    }

    /** Whether a main area (radius 2) is held at the cell. */
    private static boolean gehalten(ServerLevel level, ChunkPos zelle) {
        // Matches any ticket on the cell with radius 2, whatever its ticket type.
        return level.getChunkSource().getTickets().stream().anyMatch(t -> t.pos().equals(zelle) && t.radius() == 2);
    }
}
