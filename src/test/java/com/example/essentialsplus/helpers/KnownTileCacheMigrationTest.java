/*
 * Drives KnownTileCacheMigration over a temporary folder whose root holds the legacy 16x16 files
 * and whose 32x32 subfolder holds the new ones. Each migrateNext call is expected to handle one
 * group, the legacy chunks that make up one 32x32 chunk, merging their terrain, heights and
 * objects into that chunk's files, deleting the legacy files and returning the group's key, or
 * null once nothing is left. The tests also cover ordering by a priority point, a file whose
 * stored key disagrees with its name, merging onto existing 32x32 files and reading legacy terrain
 * in memory only.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.runelite.api.coords.WorldPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KnownTileCacheMigrationTest {
    /** The 32x32 chunk (100, 100) on plane 0 covers the legacy 16x16 chunks 200 and 201 both ways. */
    private static final int TARGET = KnownTileMemory.chunkKey(100, 100, 0);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Path legacy;
    private Path current;
    private KnownTileCacheMigration migration;

    /**
     * Each test gets a fresh folder and a fresh migration, so no group state carries over between
     * tests.
     */
    @Before
    public void setUp() {
        legacy = temp.getRoot().toPath();
        current = legacy.resolve("32x32");
        migration = new KnownTileCacheMigration(legacy, current);
    }

    @Test
    public void migratesTheFourLegacyChunksOfAGroupInOneCall() throws IOException {
        // Tile 17 of each legacy chunk (row 1, column 1) lands at row 1 or 17, column 1 or 17.
        writeTerrain(200, 200, 17, 1);
        writeTerrain(201, 200, 17, 2);
        writeTerrain(200, 201, 17, 3);
        writeTerrain(201, 201, 17, 4);
        int northEast = KnownTileMemory.chunkKey(201, 201, 0);
        // Tile 255 is row 15, column 15 of the north-east legacy chunk, so it lands at row 31,
        // column 31, index 1023, with corners 1 to 4.
        LegacyCacheFiles.tile(legacyFile(northEast, ".kth"), LegacyCacheFiles.HEIGHTS, northEast, 255, 1, 2, 3, 4);
        int northWest = KnownTileMemory.chunkKey(200, 201, 0);
        // Index 0 of chunk (200, 201) is world 3200,3216; the argument after the index is the
        // kind, here 1, a structure.
        LegacyCacheFiles.object(legacyFile(northWest, ".kto"), northWest, 42, 0, 1, 7);

        assertEquals(Integer.valueOf(TARGET), migration.migrateNext(null));

        KnownTileMemory.ChunkData terrain = KnownTileCacheCodec.readChunk(currentFile(".ktc")).data;
        // Exactly four known tiles, one from each legacy chunk.
        assertEquals(4, terrain.bitSet().cardinality());
        assertEquals(1, terrain.colorAtPacked(32 + 1));
        assertEquals(2, terrain.colorAtPacked(32 + 17));
        assertEquals(3, terrain.colorAtPacked(17 * 32 + 1));
        assertEquals(4, terrain.colorAtPacked(17 * 32 + 17));
        KnownTileMemory.ChunkData heights = KnownTileCacheCodec.readHeightChunk(currentFile(".kth")).data;
        assertEquals(1, heights.heightBitSet().cardinality());
        assertEquals(4, heights.heightAt(1023, 3));
        KnownTileMemory.ObjectChunkData objects = KnownTileCacheCodec.readObjectChunk(currentFile(".kto")).data;
        assertNotNull(objects.get(KnownTileMemory.RememberedObject.identity(1, 42, 3200, 3216)));
        try (Stream<Path> left = Files.list(legacy)) {
            // The count includes that folder, so every legacy file was deleted after migrating.
            assertEquals(1, left.count()); // only the 32x32 folder
        }

        // With no legacy file left, the next call returns null and the migration reports itself
        // complete.
        assertNull(migration.migrateNext(null));
        assertTrue(migration.isComplete());
    }

    @Test
    public void theGroupNearestThePriorityPointGoesFirst() throws IOException {
        writeTerrain(200, 200, 0, 1);
        writeTerrain(300, 300, 0, 1);
        int far = KnownTileMemory.chunkKey(150, 150, 0);
        // Group (150, 150) contains the point, since 4810 >> 5 = 150, so it goes first; the second
        // call then takes TARGET.
        assertEquals(Integer.valueOf(far), migration.migrateNext(new WorldPoint(4810, 4810, 0)));
        assertEquals(Integer.valueOf(TARGET), migration.migrateNext(new WorldPoint(4810, 4810, 0)));
    }

    @Test
    public void aFileWhoseKeyDiffersFromItsNameKeepsItsGroupUntilReset() throws IOException {
        Path file = legacyFile(KnownTileMemory.chunkKey(200, 200, 0), ".ktc");
        LegacyCacheFiles.tile(file, LegacyCacheFiles.TERRAIN_V2, KnownTileMemory.chunkKey(200, 201, 0), 0, 1);

        // The group is still reported, yet the file stays, no 32x32 terrain is written and the
        // next call returns null, so the group is not retried.
        assertEquals(Integer.valueOf(TARGET), migration.migrateNext(null));
        assertTrue(Files.exists(file));
        assertFalse(Files.exists(currentFile(".ktc")));
        assertNull(migration.migrateNext(null));

        writeTerrain(200, 200, 0, 1);
        // Once the file is rewritten with its matching key, reset lets the group run again, and
        // this time it migrates and deletes the file.
        migration.reset();
        assertEquals(Integer.valueOf(TARGET), migration.migrateNext(null));
        assertFalse(Files.exists(file));
        assertTrue(Files.exists(currentFile(".ktc")));
    }

    @Test
    public void legacyDataMergesOntoAnExisting32x32File() throws IOException {
        KnownTileMemory.ChunkData existingTerrain = new KnownTileMemory.ChunkData();
        existingTerrain.add(0, (short) 9);
        // Tile 0 with colour 9 is already in the 32x32 terrain, and the object of identity (1, 42,
        // 3200, 3216) with colour 9 already in the 32x32 object file.
        KnownTileCacheCodec.writeChunk(currentFile(".ktc"), TARGET, existingTerrain);
        KnownTileMemory.ObjectChunkData existingObjects = new KnownTileMemory.ObjectChunkData();
        existingObjects.add(new KnownTileMemory.RememberedObject(42, 1, 3200, 3216, 0, 0, 0, 1, 1, 0, 100, (short) 9));
        KnownTileCacheCodec.writeObjectChunk(currentFile(".kto"), TARGET, existingObjects);
        writeTerrain(200, 200, 17, 1);
        int northWest = KnownTileMemory.chunkKey(200, 201, 0);
        LegacyCacheFiles.object(legacyFile(northWest, ".kto"), northWest, 42, 0, 1, 7);

        migration.migrateNext(null);

        KnownTileMemory.ChunkData terrain = KnownTileCacheCodec.readChunk(currentFile(".ktc")).data;
        assertEquals(9, terrain.colorAtPacked(0));
        // Legacy tile 17 of (200, 200) arrives at index 33, beside the existing tile 0.
        assertEquals(1, terrain.colorAtPacked(33));
        KnownTileMemory.ObjectChunkData objects = KnownTileCacheCodec.readObjectChunk(currentFile(".kto")).data;
        assertEquals(1, objects.objectCount());
        // The object already stored is kept, not replaced by its legacy twin.
        assertEquals(9, objects.get(KnownTileMemory.RememberedObject.identity(1, 42, 3200, 3216)).color);
    }

    @Test
    public void readLegacyTerrainBuilds32x32ChunksWithoutTouchingTheDisk() throws IOException {
        writeTerrain(200, 200, 17, 1);
        writeTerrain(201, 201, 0, 2);
        // Stored under another key than its name says: skipped.
        LegacyCacheFiles.tile(legacyFile(KnownTileMemory.chunkKey(300, 300, 0), ".ktc"),
                LegacyCacheFiles.TERRAIN_V2, KnownTileMemory.chunkKey(300, 301, 0), 0, 3);

        // Tile 0 of (201, 201) maps to row 16, column 16, index 528; the mismatched file adds
        // nothing, so one chunk results.
        Map<Integer, KnownTileMemory.ChunkData> terrain = KnownTileCacheMigration.readLegacyTerrain(legacy);

        assertEquals(1, terrain.size());
        assertEquals(1, terrain.get(TARGET).colorAtPacked(33));
        assertEquals(2, terrain.get(TARGET).colorAtPacked(16 * 32 + 16));
        try (Stream<Path> left = Files.list(legacy)) {
            // Still just the three legacy files and no 32x32 folder: nothing was written or
            // deleted.
            assertEquals(3, left.count());
        }
    }

    /**
     * Writes a version 2 legacy terrain file for the plane-0 chunk, with the name and the stored
     * key both for that chunk and one known tile.
     */
    private void writeTerrain(int chunkX, int chunkY, int index, int color) throws IOException {
        int key = KnownTileMemory.chunkKey(chunkX, chunkY, 0);
        LegacyCacheFiles.tile(legacyFile(key, ".ktc"), LegacyCacheFiles.TERRAIN_V2, key, index, color);
    }

    private Path legacyFile(int key, String extension) {
        return KnownTileCacheMigration.cacheFile(legacy, key, extension);
    }

    private Path currentFile(String extension) {
        return KnownTileCacheMigration.cacheFile(current, TARGET, extension);
    }
}
