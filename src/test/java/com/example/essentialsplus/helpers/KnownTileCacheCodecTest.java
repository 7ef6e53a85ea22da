/*
 * Round-trips the chunk cache formats through files in a temporary folder. The first test writes
 * one terrain, one height and one object chunk and expects each to read back with the same key,
 * the same known tiles and the same values, and a file of another kind to be refused. The second
 * writes legacy 16x16 files and checks that version 1 terrain reads as unknown while version 2
 * keeps its colour, that legacy object tiles map to world positions on the 16-tile grid, and that
 * an object of kind 2 is refused.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KnownTileCacheCodecTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void chunkFilesReadBackWhatWasWritten() throws IOException {
        Path directory = temp.getRoot().toPath();
        // Plane 2 and chunk Y 101 put non-zero values in every field of the key.
        int key = KnownTileMemory.chunkKey(100, 101, 2);
        KnownTileMemory.ChunkData chunk = new KnownTileMemory.ChunkData();
        chunk.add(0, (short) 0x1234);
        // Tile 1023 is the last index, row 31, column 31; -2 checks that a negative short comes
        // back unchanged.
        chunk.add(1023, (short) -2);
        // Index 645 is row 20, column 5; the corners include a negative value and 32767, the
        // largest a short holds, since heights are stored as shorts.
        chunk.setHeights(645, new int[]{-100, 0, 200, 32767});
        KnownTileMemory.ObjectChunkData objects = new KnownTileMemory.ObjectChunkData();
        KnownTileMemory.RememberedObject wall = new KnownTileMemory.RememberedObject(
                1001, 0, 3206, 3235, 1, 2, 0, 1, 1, -40, 180, (short) 0x7BEF);
        // Id 70000 needs more than 16 bits and colour -1 has every bit set; the house sits at
        // 3231,3263, the north-east tile of chunk (100, 101), and the wall at 3206,3235 is column
        // 6, row 3 of it.
        KnownTileMemory.RememberedObject house = new KnownTileMemory.RememberedObject(
                70000, 1, 3231, 3263, 0, 0, 3, 2, 3, 0, 512, (short) -1);
        objects.add(wall);
        objects.add(house);

        // The names hold no key, so the key checked below can only come from inside the file.
        KnownTileCacheCodec.writeChunk(directory.resolve("t.ktc"), key, chunk);
        KnownTileCacheCodec.writeHeightChunk(directory.resolve("h.kth"), key, chunk);
        KnownTileCacheCodec.writeObjectChunk(directory.resolve("o.kto"), key, objects);

        KnownTileCacheCodec.LoadedChunk terrain = KnownTileCacheCodec.readChunk(directory.resolve("t.ktc"));
        assertEquals(key, terrain.key);
        // Comparing whole bit sets also proves that no extra tile became known.
        assertEquals(chunk.bitSet(), terrain.data.bitSet());
        assertEquals(0x1234, terrain.data.colorAtPacked(0));
        assertEquals(-2, terrain.data.colorAtPacked(1023));
        KnownTileCacheCodec.LoadedHeightChunk heights = KnownTileCacheCodec.readHeightChunk(directory.resolve("h.kth"));
        assertEquals(chunk.heightBitSet(), heights.data.heightBitSet());
        for (int corner = 0; corner < 4; corner++)
            assertEquals(chunk.heightAt(645, corner), heights.data.heightAt(645, corner));
        KnownTileCacheCodec.LoadedObjectChunk loaded = KnownTileCacheCodec.readObjectChunk(directory.resolve("o.kto"));
        assertEquals(2, loaded.data.objectCount());
        for (KnownTileMemory.RememberedObject object : objects.objects())
            assertSameObject(object, loaded.data.get(object.identity()));

        // A file with another header is refused.
        assertThrows(IOException.class, () -> KnownTileCacheCodec.readChunk(directory.resolve("h.kth")));
    }

    @Test
    public void legacyFilesAreReadOnTheSixteenTileGrid() throws IOException {
        Path directory = temp.getRoot().toPath();
        int key = KnownTileMemory.chunkKey(201, 200, 0);
        short fallback = KnownTileColorizer.rgb565(0x71845A);
        LegacyCacheFiles.tile(directory.resolve("v1.ktc"), LegacyCacheFiles.TERRAIN_V1, key, 5, fallback);
        LegacyCacheFiles.tile(directory.resolve("v2.ktc"), LegacyCacheFiles.TERRAIN_V2, key, 5, fallback);
        assertFalse(KnownTileCacheCodec.readLegacyTerrainChunk(directory.resolve("v1.ktc")).isKnown(5));
        KnownTileCacheCodec.LegacyChunkData kept = KnownTileCacheCodec.readLegacyTerrainChunk(directory.resolve("v2.ktc"));
        assertTrue(kept.isKnown(5));
        assertEquals(fallback, kept.colorAt(5));

        // Tile 17 is row 1, column 1 of legacy chunk (201, 200).
        LegacyCacheFiles.object(directory.resolve("o.kto"), key, 42, 17, 1, 0);
        KnownTileMemory.RememberedObject object =
                KnownTileCacheCodec.readObjectChunk(directory.resolve("o.kto")).data.objects().iterator().next();
        // Index 17 on a 16-tile row is row 1, column 1, so X is 3216 + 1 = 3217 and Y is 3200 + 1
        // = 3201.
        assertEquals(201 * 16 + 1, object.worldX);
        assertEquals(200 * 16 + 1, object.worldY);

        LegacyCacheFiles.object(directory.resolve("bad.kto"), key, 42, 17, 2, 0);
        assertThrows(IOException.class, () -> KnownTileCacheCodec.readObjectChunk(directory.resolve("bad.kto")));
    }

    /**
     * Joins all twelve fields into one string so a failure shows every field at once; the short
     * colour is widened to int, keeping its sign.
     */
    private static void assertSameObject(KnownTileMemory.RememberedObject expected, KnownTileMemory.RememberedObject actual) {
        int[] wanted = {expected.id, expected.kind, expected.worldX, expected.worldY, expected.orientationA,
                expected.orientationB, expected.rotation, expected.sizeX, expected.sizeY, expected.baseHeight,
                expected.height, expected.color};
        int[] found = {actual.id, actual.kind, actual.worldX, actual.worldY, actual.orientationA,
                actual.orientationB, actual.rotation, actual.sizeX, actual.sizeY, actual.baseHeight,
                actual.height, actual.color};
        assertEquals(Arrays.toString(wanted), Arrays.toString(found));
    }
}
