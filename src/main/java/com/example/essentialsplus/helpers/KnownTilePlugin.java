/*
 * Keeps an in-memory map from 32x32 chunk key to remembered walls and structures, and drives two
 * helpers from it. Start-up loads every .kto file already in the 32x32 folder, then builds the
 * migration and the capture, handing the capture the same map and refresh set, so startUp must run
 * before any tick. Each tick first migrates at most one legacy group, passing the player's
 * position when there is one, and reloads that group's object file; then it scans the scene,
 * merges the changed chunks into memory and writes each one to disk.
 */
package com.example.essentialsplus.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.Tile;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the legacy 16x16 cache one group a tick and remembers the walls and structures of
 * the scene, saving each changed object chunk to the 32x32 cache.
 */
@PluginDescriptor(name = "Known Tiles")
public class KnownTilePlugin extends Plugin {
    private static final Logger log = LoggerFactory.getLogger(KnownTilePlugin.class);

    @Inject
    private Client client;

    private final Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks = new HashMap<>();
    private final Set<Long> objectColorRefreshAttempted = new HashSet<>();
    private Path currentDirectory;
    private KnownTileCacheMigration migration;
    private KnownTileObjectCapture capture;

    @Override
    protected void startUp() throws IOException {
        Path legacyDirectory = RuneLite.RUNELITE_DIR.toPath().resolve("known-tiles");
        currentDirectory = legacyDirectory.resolve("32x32");
        // A first run has no 32x32 folder yet, and Files.list throws on a missing one; memory then
        // simply starts empty.
        if (Files.isDirectory(currentDirectory)) {
            try (Stream<Path> files = Files.list(currentDirectory)) {
                // Files.list does not descend into subfolders; loadObjectChunk logs and skips a
                // file it cannot read, so one bad file does not stop start-up.
                files.filter(path -> path.getFileName().toString().endsWith(".kto")).forEach(this::loadObjectChunk);
            }
        }
        migration = new KnownTileCacheMigration(legacyDirectory, currentDirectory);
        capture = new KnownTileObjectCapture(client, new KnownTileColorizer(), objectChunks, objectColorRefreshAttempted);
    }

    @Override
    protected void shutDown() {
        migration = null;
        capture = null;
        objectChunks.clear();
        objectColorRefreshAttempted.clear();
    }

    @Subscribe
    public void onGameTick(GameTick tick) {
        Player player = client.getLocalPlayer();
        // A null priority point still lets the migration run, as the migration tests show; the
        // result is the key of the group handled, or null when there was none.
        Integer migrated = migration.migrateNext(player == null ? null : player.getWorldLocation());
        // The migration may have rewritten this group's object file, so memory takes it from disk.
        if (migrated != null) {
            Path file = KnownTileCacheMigration.cacheFile(currentDirectory, migrated, ".kto");
            if (Files.isRegularFile(file)) loadObjectChunk(file);
        }

        // Capture runs after the reload, so a chunk it extends starts from what the migration just
        // wrote; the plug-in test expects the saved chunk (100, 100) to hold the migrated object
        // as well as the captured wall and house.
        Map<Integer, KnownTileMemory.ObjectChunkData> updates = new HashMap<>();
        for (Tile[][] plane : client.getScene().getTiles())
            for (Tile[] column : plane)
                for (Tile tile : column)
                    if (tile != null) capture.captureTileObjects(tile, updates);
        objectChunks.putAll(updates);
        for (Map.Entry<Integer, KnownTileMemory.ObjectChunkData> update : updates.entrySet()) {
            Path file = KnownTileCacheMigration.cacheFile(currentDirectory, update.getKey(), ".kto");
            try {
                KnownTileCacheCodec.writeObjectChunk(file, update.getKey(), update.getValue());
            } catch (IOException ex) {
                log.warn("Could not save known structures to {}", file, ex);
            }
        }
    }

    private void loadObjectChunk(Path file) {
        try {
            KnownTileCacheCodec.LoadedObjectChunk loaded = KnownTileCacheCodec.readObjectChunk(file);
            objectChunks.put(loaded.key, loaded.data);
        } catch (IOException ex) {
            log.warn("Could not load known structures from {}", file, ex);
        }
    }
}
