/*
 * Runs KnownTileObjectCapture over the example scene while the wall is already stored under its
 * identity with colour 0. One pass is expected to report chunk (100, 100) with the wall recoloured
 * and the house, two objects in all, while the stored chunk stays untouched; once the updates are
 * merged, a second pass reports nothing.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.Tile;

import org.junit.Test;

public class KnownTileObjectCaptureTest {
    @Test
    public void wallsAndStructuresAreRememberedAndRefreshedAtMostOnce() {
        // The example scene: a wall at 3200,3200, a 3x2 house turned a quarter around 3205,3205 and a tree.
        Client client = KnownTileExample.sceneClient();
        int key = KnownTileMemory.chunkKey(100, 100, 0);
        long wallIdentity = KnownTileMemory.RememberedObject.identity(0, 1001, 3200, 3200);
        KnownTileMemory.RememberedObject stored = new KnownTileMemory.RememberedObject(
                1001, 0, 3200, 3200, 1, 0, 0, 1, 1, -40, 180, (short) 0);
        KnownTileMemory.ObjectChunkData storedChunk = new KnownTileMemory.ObjectChunkData();
        storedChunk.add(stored);
        Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks = new HashMap<>();
        objectChunks.put(key, storedChunk);
        KnownTileObjectCapture capture =
                new KnownTileObjectCapture(client, new KnownTileColorizer(), objectChunks, new HashSet<>());

        Map<Integer, KnownTileMemory.ObjectChunkData> updates = capture(client, capture);

        KnownTileMemory.ObjectChunkData chunk = updates.get(key);
        assertEquals(2, chunk.objectCount());
        // Grey faces of lightness 80 and 96 (the hidden one skipped) average to 0xB4ABAA.
        short stone = KnownTileColorizer.rgb565(0xB4ABAA);
        // 0xB4ABAA narrows to (22 << 11) | (42 << 5) | 21 = 0xB555 in RGB565.
        assertEquals(stone, chunk.get(wallIdentity).color);
        // The house is expected under 3205,3204, not its scene position 3205,3205, with sizes 2 by
        // 3 and rotation 1.
        KnownTileMemory.RememberedObject house =
                chunk.get(KnownTileMemory.RememberedObject.identity(1, 1002, 3205, 3204));
        assertEquals(2, house.sizeX);
        assertEquals(3, house.sizeY);
        assertEquals(1, house.rotation);
        assertEquals(stone, house.color);
        // The stored chunk is left as it was; the caller applies the updates.
        assertEquals(1, storedChunk.objectCount());
        assertSame(stored, storedChunk.get(wallIdentity));

        objectChunks.putAll(updates);
        assertTrue(capture(client, capture).isEmpty());
    }

    /**
     * Scans plane 0, column 0, which holds both tiles of the scene; unlike the plug-in it does not
     * skip null tiles, since this scene has none.
     */
    private static Map<Integer, KnownTileMemory.ObjectChunkData> capture(Client client, KnownTileObjectCapture capture) {
        Map<Integer, KnownTileMemory.ObjectChunkData> updates = new HashMap<>();
        for (Tile tile : client.getScene().getTiles()[0][0])
            capture.captureTileObjects(tile, updates);
        return updates;
    }
}
