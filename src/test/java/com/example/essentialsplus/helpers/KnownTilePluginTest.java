/*
 * Runs the plug-in end to end against the example scene, with user.home in a temporary folder and
 * one legacy object file waiting to be migrated. After three ticks, the 32x32 object file for
 * chunk (100, 100) is expected to hold the migrated object and the captured wall and house, and
 * the legacy file to be gone.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KnownTilePluginTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void ticksMigrateLegacyObjectsAndSaveCapturedOnes() throws Exception {
        // Set before RUNELITE_DIR is used, so the cache folders land in the temporary folder.
        System.setProperty("user.home", temp.getRoot().getPath());
        Path legacy = RuneLite.RUNELITE_DIR.toPath().resolve("known-tiles");
        int legacyKey = KnownTileMemory.chunkKey(201, 201, 0);
        Path legacyFile = KnownTileCacheMigration.cacheFile(legacy, legacyKey, ".kto");
        // Index 0 of legacy chunk (201, 201) is world 3216,3216; kind 1, id 42.
        LegacyCacheFiles.object(legacyFile, legacyKey, 42, 0, 1, 7);

        KnownTilePlugin plugin = KnownTileExample.createPlugin(KnownTileExample.sceneClient());
        plugin.startUp();
        for (int tick = 0; tick < 3; tick++)
            plugin.onGameTick(new GameTick());
        plugin.shutDown();

        Path saved = KnownTileCacheMigration.cacheFile(legacy.resolve("32x32"), KnownTileMemory.chunkKey(100, 100, 0), ".kto");
        KnownTileMemory.ObjectChunkData objects = KnownTileCacheCodec.readObjectChunk(saved).data;
        assertEquals(3, objects.objectCount());
        assertNotNull(objects.get(KnownTileMemory.RememberedObject.identity(1, 42, 3216, 3216)));
        assertNotNull(objects.get(KnownTileMemory.RememberedObject.identity(0, 1001, 3200, 3200)));
        assertNotNull(objects.get(KnownTileMemory.RememberedObject.identity(1, 1002, 3205, 3204)));
        assertFalse(Files.exists(legacyFile));
    }
}
