package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.ai.Wegwaechter;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.service.DogManager;
import de.selsarex.bencraft.dogs.service.DogStore;
import de.selsarex.bencraft.dogs.service.NapfStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The rules the dog jobs rest on. */
class RulesTest {
    private static final String WELT = "minecraft:overworld";

    private static DogEntry.Point punkt(int x, int y, int z) {
        return new DogEntry.Point(WELT, x, y, z);
    }

    @Test
    void namesAreCleanedOfCodesQuotesAndControlCharactersAndCutAtTwentyFour() {
        assertEquals("", DogManager.sanbereinigeName(null));
        assertEquals("cRex", DogManager.sanbereinigeName("  §cR\"e\\x\u0007  "));
        assertEquals("abcdefghijklmnopqrstuvw", DogManager.sanbereinigeName("abcdefghijklmnopqrstuvw xyz"));
    }

    @Test
    void theZoneBoxCoversWholeBlocksAndIsAtLeastThreeHigh() {
        DogEntry e = new DogEntry();
        e.corners.add(punkt(0, 64, 0));
        assertNull(DogManager.zoneAabb(e));
        e.corners.add(punkt(10, 66, 5));
        AABB box = DogManager.zoneAabb(e);
        assertEquals(new AABB(0, 64, 0, 11, 67, 6), box);
        e.corners.add(new DogEntry.Point("minecraft:the_nether", 3, 64, 3));
        assertNull(DogManager.zoneAabb(e));
    }

    @Test
    void theRouteIsARingOfAtMostEightPointsInOneWorld() {
        DogEntry e = new DogEntry();
        assertNull(e.addRoutePoint(punkt(0, 64, 0)));
        assertNull(e.nextRoutePoint());
        assertFalse(e.hasPatrol());
        e.addRoutePoint(punkt(5, 64, 0));
        e.addRoutePoint(punkt(5, 64, 5));
        int[] folge = new int[4];
        for (int i = 0; i < 4; i++) {
            e.advanceRoute();
            folge[i] = e.nextRouteIndex();
        }
        assertEquals("[1, 2, 0, 1]", java.util.Arrays.toString(folge));
        assertTrue(e.addRoutePoint(new DogEntry.Point("minecraft:the_nether", 1, 64, 1)).startsWith("Die Route liegt in einer anderen Welt"));
        e.patrolIndex = 2;
        e.removeRoutePoint(2);
        assertEquals(0, e.patrolIndex);
        for (int i = 0; i < 6; i++) {
            e.addRoutePoint(punkt(i, 64, 9));
        }
        assertEquals("Die Route hat schon 8 Punkte", e.addRoutePoint(punkt(9, 64, 9)));

        DogEntry alt = new DogEntry();
        alt.a = punkt(1, 64, 1);
        alt.b = punkt(2, 64, 2);
        assertEquals(2, alt.route().size());
        assertNull(alt.a);
    }

    @Test
    void theStandCheckWantsFloorHeadroomAndNoLavaAndThePathCheckSeesLava() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2900, 0, 2912, 2, 64);
        assertNull(Wegwaechter.standFehler(level, 2900, 64, 0));
        assertEquals("dort ist kein tragfähiger Boden", Wegwaechter.standFehler(level, 2900, 80, 0));
        level.setBlock(new BlockPos(2901, 64, 0), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals("dort ist Lava", Wegwaechter.standFehler(level, 2901, 64, 0));
        // A step up with a block right above it; a low ledge over the floor is no ground.
        level.setBlock(new BlockPos(2902, 64, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(2902, 65, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals("dort ist kein Platz zum Stehen", Wegwaechter.standFehler(level, 2902, 64, 0));
        level.setBlock(new BlockPos(2903, 65, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertNull(Wegwaechter.standFehler(level, 2903, 64, 0));
        level.setBlock(new BlockPos(2903, 64, 0), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals("dort ist Lava", Wegwaechter.standFehler(level, 2903, 64, 0));

        Wolf wolf = Scene.wolf(null, 2904.5, 64, 1.5);
        assertNull(new Wegwaechter().grund(wolf, 2911.5, 64, 1.5));
        level.setBlock(new BlockPos(2908, 64, 1), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals("Lava im Weg", new Wegwaechter().grund(wolf, 2911.5, 64, 1.5));
        wolf.discard();
    }

    @Test
    void aTeleportGoesAtMostTwoHundredFiftySixBlocks() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2900, 20, 2902, 22, 64);
        Scene.player("RegelSprung", false, 2901.5, 64, 21.5);
        Wolf wolf = Scene.wolf(null, 3160.5, 64, 21.5);
        assertFalse(DogManager.teleport(wolf, 2901.5, 64, 21.5));
        assertEquals(3160.5, wolf.getX());
        wolf.teleportTo(3100.5, 64, 21.5);
        assertTrue(DogManager.teleport(wolf, 2901.5, 64, 21.5));
        assertEquals(2901.5, wolf.getX());
        wolf.discard();
    }

    @Test
    void theRegisterIsSavedAndLoadedWithDefaultsForMissingFields() throws Exception {
        DogStore store = DogStore.getInstance();
        store.save();
        Path dir = Files.createTempDirectory("hunde");
        try {
            store.init(dir.toFile());
            DogEntry e = new DogEntry();
            e.uuid = "11111111-2222-3333-4444-555555555555";
            e.owner = "owner";
            e.name = "Rex";
            e.mode = "guard";
            e.addRoutePoint(punkt(1, 64, 1));
            e.corners.add(punkt(2, 64, 2));
            e.buddy = true;
            e.status = "läuft";
            store.put(e);
            DogEntry gemerkt = new DogEntry();
            gemerkt.uuid = "gemerkt";
            store.behalten(gemerkt);
            store.save();

            store.init(dir.toFile());
            DogEntry geladen = store.byUuid(e.uuid);
            assertEquals("Rex", geladen.name);
            assertEquals("guard", geladen.mode);
            assertEquals(1, geladen.route().size());
            assertEquals(2, geladen.corners.get(0).x);
            assertTrue(geladen.buddy);
            assertNull(geladen.status);
            assertEquals(1, store.gedaechtnisGroesse());

            Files.writeString(dir.resolve("bencraft_dogs.json"), "{\"abc\": {\"name\": \"Alt\"}}");
            store.init(dir.toFile());
            DogEntry alt = store.byUuid("abc");
            assertEquals("abc", alt.uuid);
            assertEquals("follow", alt.mode);
            assertTrue(alt.corners.isEmpty());
            Files.writeString(dir.resolve("bencraft_dogs.json"), "{kaputt");
            store.init(dir.toFile());
            assertEquals(0, store.count());
        } finally {
            store.init(new File("config"));
        }
    }

    @Test
    void theBowlsAreSavedAndLoadedKeepingTheFood() throws Exception {
        NapfStore naepfe = NapfStore.getInstance();
        naepfe.save();
        Path dir = Files.createTempDirectory("naepfe");
        try {
            naepfe.init(dir.toFile());
            naepfe.setze(WELT, 1, 64, 2, 3, "minecraft:bread");
            naepfe.setze(WELT, 1, 64, 2, 2, null);
            naepfe.setze(WELT, 5, 64, 5, 1, null);
            naepfe.entferne(WELT, 5, 64, 5);
            naepfe.save();
            naepfe.init(dir.toFile());
            assertEquals(1, naepfe.anzahl());
            NapfStore.Eintrag napf = naepfe.hole(WELT, 1, 64, 2);
            assertEquals(2, napf.fuellung);
            assertEquals("minecraft:bread", napf.futter);

            Files.writeString(dir.resolve("bencraft_dogs_naepfe.json"), "{\"x\": {\"x\": 1, \"fuellung\": 2}}");
            naepfe.init(dir.toFile());
            assertEquals(0, naepfe.anzahl());
        } finally {
            naepfe.init(new File("config"));
        }
    }
}
