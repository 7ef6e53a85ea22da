/*
 * Moves legacy 16x16 cache chunks from one directory into 32x32 groups in another, one group per
 * migrateNext call. The first call of a pass scans the legacy directory, maps each parsable file
 * name to its group and orders groups by distance from a priority point. migrateTarget then loads
 * any existing 32x32 files, merges up to four legacy terrain, height and object files into them,
 * writes, reads back and verifies, and deletes legacy files last. A failing group keeps its legacy
 * files until reset starts a new pass. readLegacyTerrain separately merges legacy terrain into
 * memory without touching disk.
 */
package com.example.essentialsplus.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.runelite.api.coords.WorldPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Incrementally migrates 16x16 Distant Gielinor cache chunks to 32x32 chunks.
 * Each target group is merged from its legacy files, written, read back and
 * verified, and only then are the old files deleted.
 */
final class KnownTileCacheMigration {
    private static final Logger log = LoggerFactory.getLogger(KnownTileCacheMigration.class);

    /**
     * Side length in tiles of a legacy chunk; legacy index i sits at column i % 16 and row i / 16,
     * and two legacy chunks span one 32-tile group along each axis.
     */
    private static final int LEGACY_CHUNK_SIZE = 16;
    private static final String[] EXTENSIONS = {
            ".ktc",
            ".kth",
            ".kto"
    };

    /**
     * Source of 16x16 files; a group's files here are deleted only after its 32x32 output
     * verifies.
     */
    private final Path legacyDirectory;
    /**
     * Destination for 32x32 files; any file already here for a group is loaded and merged into,
     * not replaced.
     */
    private final Path currentDirectory;
    /**
     * Group keys for the current pass, built by the first migrateNext after construction or reset;
     * null means not yet scanned.
     */
    private List<Integer> targets;
    /**
     * Cursor into targets; it advances even when a group fails, so a single pass never retries a
     * group.
     */
    private int nextTarget;
    /**
     * Groups that threw during this pass; used only for the final log and cleared by reset.
     */
    private final Set<Integer> failedTargets = new HashSet<>();
    /**
     * Set once the cursor passes the end of targets; from then on migrateNext returns null without
     * scanning until reset.
     */
    private boolean complete;

    KnownTileCacheMigration(Path legacyDirectory, Path currentDirectory) {
        this.legacyDirectory = legacyDirectory;
        this.currentDirectory = currentDirectory;
    }

    /**
     * A new pass rescans the legacy directory on the next migrateNext, so failed groups, whose
     * legacy files remain, are found and tried again.
     */
    synchronized void reset() {
        targets = null;
        nextTarget = 0;
        failedTargets.clear();
        complete = false;
    }

    /**
     * Each call to migrateNext moves at most one 32x32 target group, so the work can be spread
     * over many calls.
     *
     * @return attempted target cache key, or null when complete.
     */
    synchronized Integer migrateNext(WorldPoint priority) {
        if (complete) return null;
        // Scanning happens only on the first call of a pass, so the priority point matters only
        // then and later calls ignore it.
        if (targets == null) {
            targets = findTargets(priority);
            log.info("Found {} Distant Gielinor cache groups to migrate to 32x32", targets.size());
        }
        // An empty scan reaches this on the first call, marking the pass complete and returning
        // null at once.
        if (nextTarget >= targets.size()) {
            complete = true;
            if (failedTargets.isEmpty())
                log.info("Distant Gielinor 16x16 cache migration complete");
            else
                log.warn("Distant Gielinor migration finished with {} unreadable groups; old files remain for retry", failedTargets.size());
            return null;
        }

        // The post-increment commits the cursor before migration, so an exception still moves on
        // to the next group.
        int targetKey = targets.get(nextTarget++);
        try {
            migrateTarget(targetKey);
            return targetKey;
        } catch (IOException | RuntimeException ex) {
            // The key is still returned so callers can tell an attempt from completion (null);
            // legacy files stay because deletion is the last step of migrateTarget.
            failedTargets.add(targetKey);
            log.warn("Could not migrate Distant Gielinor cache group {}; old files retained", targetKey, ex);
            return targetKey;
        }
    }

    synchronized boolean isComplete() {
        return complete;
    }

    /**
     * Builds a map from 32x32 group key to merged terrain using only legacy .ktc files, writing
     * and deleting nothing. A missing directory or failed listing gives an empty map; a file whose
     * name does not parse, whose content fails to read, or whose stored key differs from its name
     * is skipped.
     */
    static Map<Integer, KnownTileMemory.ChunkData> readLegacyTerrain(Path legacyDirectory) {
        Map<Integer, KnownTileMemory.ChunkData> result = new HashMap<>();
        if (!Files.isDirectory(legacyDirectory)) return result;
        try (Stream<Path> files = Files.list(legacyDirectory)) {
            List<Path> terrainFiles = files
                    .filter(path -> path.getFileName().toString().endsWith(".ktc"))
                    .filter(path -> legacyKey(path) != null)
                    .sorted()
                    .collect(Collectors.toList());
            for (Path file : terrainFiles) {
                try {
                    int oldKey = legacyKey(file);
                    KnownTileCacheCodec.LegacyChunkData loaded = KnownTileCacheCodec.readLegacyTerrainChunk(file);
                    // Content whose key disagrees with its file name is ignored rather than merged
                    // into the wrong group.
                    if (loaded.key != oldKey) continue;
                    mergeLegacyTerrain(result, oldKey, loaded);
                } catch (IOException | RuntimeException ex) {
                    log.debug("Ignoring unreadable legacy Distant Gielinor terrain chunk {}", file, ex);
                }
            }
        } catch (IOException ex) {
            log.warn("Could not scan legacy Distant Gielinor terrain cache {}", legacyDirectory, ex);
        }
        return result;
    }

    /**
     * Collects the distinct 32x32 group keys owning at least one legacy file of any kind by
     * halving legacy chunk coordinates; legacy 0_101_50 maps to group (50, 25) on plane 0, as do
     * its siblings at X 100..101 and Y 50..51, so the set removes duplicates. Groups rejected by
     * isSupportedChunkKey are never attempted.
     */
    private List<Integer> findTargets(WorldPoint priority) {
        if (!Files.isDirectory(legacyDirectory)) return Collections.emptyList();
        Set<Integer> found = new HashSet<>();
        try (Stream<Path> files = Files.list(legacyDirectory)) {
            files.filter(KnownTileCacheMigration::isCacheFile)
                 .forEach(file -> {
                     Integer oldKey = legacyKey(file);
                     if (oldKey == null) return;
                     // Keys are decoded as plane above bit 20, chunk X in bits 10-19 and chunk Y
                     // in bits 0-9, the same layout cacheFile reads.
                     int plane = oldKey >>> 20;
                     int oldX = (oldKey >>> 10) & 0x3FF;
                     int oldY = oldKey & 0x3FF;
                     int key = KnownTileMemory.chunkKey(oldX >> 1, oldY >> 1, plane);
                     if (KnownTileMemory.isSupportedChunkKey(key)) found.add(key);
                 });
        } catch (IOException ex) {
            log.warn("Could not scan legacy Distant Gielinor cache {}", legacyDirectory, ex);
        }

        List<Integer> result = new ArrayList<>(found);
        // With a priority point, the nearest groups on its plane come first; otherwise ascending
        // key order sorts by plane, then X, then Y.
        if (priority != null)
            result.sort(Comparator.comparingLong(key -> distance(key, priority)));
        else
            Collections.sort(result);
        return result;
    }

    /**
     * Existing 32x32 files are loaded first so their content survives and legacy data is merged on
     * top. Any exception before the final loop leaves every legacy file in place, and a group with
     * no legacy files returns without writing.
     */
    private void migrateTarget(int targetKey) throws IOException {
        int plane = targetKey >>> 20;
        int targetX = (targetKey >>> 10) & 0x3FF;
        int targetY = targetKey & 0x3FF;
        KnownTileMemory.ChunkData terrain = readTerrainTarget(targetKey);
        KnownTileMemory.ChunkData heights = readHeightTarget(targetKey);
        KnownTileMemory.ObjectChunkData objects = readObjectTarget(targetKey);

        List<Path> sources = new ArrayList<>();
        List<KnownTileCacheCodec.LegacyChunkData> terrainSources = new ArrayList<>();
        List<KnownTileCacheCodec.LegacyChunkData> heightSources = new ArrayList<>();
        List<KnownTileMemory.ObjectChunkData> objectSources = new ArrayList<>();
        // Visits the four legacy chunks covering this group, X at targetX*2 or targetX*2+1 and
        // likewise Y; group (50, 25) reads (100, 50), (100, 51), (101, 50) and (101, 51).
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                int oldKey = KnownTileMemory.chunkKey(targetX * 2 + dx, targetY * 2 + dy, plane);
                Path terrainFile = legacyFile(oldKey, ".ktc");
                if (Files.isRegularFile(terrainFile)) {
                    KnownTileCacheCodec.LegacyChunkData source =
                            KnownTileCacheCodec.readLegacyTerrainChunk(terrainFile);
                    // A stored key that disagrees with the file name throws and aborts the whole
                    // group.
                    ensureLegacyKey(terrainFile, oldKey, source.key);
                    mergeLegacyTerrain(terrain, oldKey, source);
                    terrainSources.add(source);
                    sources.add(terrainFile);
                }

                Path heightFile = legacyFile(oldKey, ".kth");
                if (Files.isRegularFile(heightFile)) {
                    KnownTileCacheCodec.LegacyChunkData source =
                            KnownTileCacheCodec.readLegacyHeightChunk(heightFile);
                    ensureLegacyKey(heightFile, oldKey, source.key);
                    mergeLegacyHeights(heights, oldKey, source);
                    heightSources.add(source);
                    sources.add(heightFile);
                }

                Path objectFile = legacyFile(oldKey, ".kto");
                if (Files.isRegularFile(objectFile)) {
                    KnownTileCacheCodec.LoadedObjectChunk source =
                            KnownTileCacheCodec.readObjectChunk(objectFile);
                    ensureLegacyKey(objectFile, oldKey, source.key);
                    for (KnownTileMemory.RememberedObject object : source.data.objects())
                        objects.add(object);
                    // The legacy object data is kept whole so verifyObjects can check each of its
                    // identities after read-back.
                    objectSources.add(source.data);
                    sources.add(objectFile);
                }
            }
        }
        if (sources.isEmpty()) return;

        // Only kinds with at least one legacy source are written, so a 32x32 file of another kind
        // is left as it was.
        if (!terrainSources.isEmpty())
            KnownTileCacheCodec.writeChunk(currentFile(targetKey, ".ktc"), targetKey, terrain);
        if (!heightSources.isEmpty())
            KnownTileCacheCodec.writeHeightChunk(currentFile(targetKey, ".kth"), targetKey, heights);
        if (!objectSources.isEmpty())
            KnownTileCacheCodec.writeObjectChunk(currentFile(targetKey, ".kto"), targetKey, objects);

        // Reading the files back from disk makes verification check what was stored, not the
        // in-memory merge.
        KnownTileMemory.ChunkData verifiedTerrain = terrainSources.isEmpty() ? null
                : KnownTileCacheCodec.readChunk(currentFile(targetKey, ".ktc")).data;
        KnownTileMemory.ChunkData verifiedHeights = heightSources.isEmpty() ? null
                : KnownTileCacheCodec.readHeightChunk(currentFile(targetKey, ".kth")).data;
        KnownTileMemory.ObjectChunkData verifiedObjects = objectSources.isEmpty() ? null
                : KnownTileCacheCodec.readObjectChunk(currentFile(targetKey, ".kto")).data;

        // Each legacy entry must appear in the read-back data; a missing one throws before
        // anything is deleted.
        for (KnownTileCacheCodec.LegacyChunkData source : terrainSources)
            verifyLegacyTerrain(targetKey, source, verifiedTerrain);
        for (KnownTileCacheCodec.LegacyChunkData source : heightSources)
            verifyLegacyHeights(targetKey, source, verifiedHeights);
        for (KnownTileMemory.ObjectChunkData source : objectSources)
            verifyObjects(source, verifiedObjects);

        // Reached only after every write and verification above succeeded.
        for (Path source : sources)
            Files.deleteIfExists(source);
    }

    /**
     * Returns an empty chunk when no 32x32 terrain file exists yet; a file whose stored key is not
     * this group throws, failing the group instead of merging into foreign data.
     */
    private KnownTileMemory.ChunkData readTerrainTarget(int key) throws IOException {
        Path file = currentFile(key, ".ktc");
        if (!Files.isRegularFile(file)) return new KnownTileMemory.ChunkData();
        KnownTileCacheCodec.LoadedChunk loaded = KnownTileCacheCodec.readChunk(file);
        if (loaded.key != key)
            throw new IOException("32x32 terrain cache key mismatch: " + file);
        return loaded.data;
    }

    /**
     * Same contract as readTerrainTarget, for the height file.
     */
    private KnownTileMemory.ChunkData readHeightTarget(int key) throws IOException {
        Path file = currentFile(key, ".kth");
        if (!Files.isRegularFile(file)) return new KnownTileMemory.ChunkData();
        KnownTileCacheCodec.LoadedHeightChunk loaded = KnownTileCacheCodec.readHeightChunk(file);
        if (loaded.key != key)
            throw new IOException("32x32 height cache key mismatch: " + file);
        return loaded.data;
    }

    /**
     * Same contract as readTerrainTarget, for the object file.
     */
    private KnownTileMemory.ObjectChunkData readObjectTarget(int key) throws IOException {
        Path file = currentFile(key, ".kto");
        if (!Files.isRegularFile(file)) return new KnownTileMemory.ObjectChunkData();
        KnownTileCacheCodec.LoadedObjectChunk loaded = KnownTileCacheCodec.readObjectChunk(file);
        if (loaded.key != key)
            throw new IOException("32x32 object cache key mismatch: " + file);
        return loaded.data;
    }

    /**
     * Translates each known legacy index with the same arithmetic as mergeLegacyTerrain and checks
     * only that the tile is known, not its stored colour.
     */
    private void verifyLegacyTerrain(int targetKey, KnownTileCacheCodec.LegacyChunkData source,
                                     KnownTileMemory.ChunkData destination) throws IOException {
        int oldX = ((source.key >>> 10) & 0x3FF) * LEGACY_CHUNK_SIZE;
        int oldY = (source.key & 0x3FF) * LEGACY_CHUNK_SIZE;
        int targetX = ((targetKey >>> 10) & 0x3FF) * 32;
        int targetY = (targetKey & 0x3FF) * 32;
        for (int index = source.nextKnownIndex(0); index >= 0; index = source.nextKnownIndex(index + 1)) {
            int worldX = oldX + index % LEGACY_CHUNK_SIZE;
            int worldY = oldY + index / LEGACY_CHUNK_SIZE;
            int targetIndex = ((worldY - targetY) << 5)
                            | (worldX - targetX);
            if (destination == null || !destination.isKnown(targetIndex))
                throw new IOException("32x32 terrain verification failed for cache key " + targetKey);
        }
    }

    /**
     * Height counterpart of verifyLegacyTerrain, walking nextHeightIndex and checking hasHeights.
     */
    private void verifyLegacyHeights(int targetKey, KnownTileCacheCodec.LegacyChunkData source,
                                     KnownTileMemory.ChunkData destination) throws IOException {
        int oldX = ((source.key >>> 10) & 0x3FF) * LEGACY_CHUNK_SIZE;
        int oldY = (source.key & 0x3FF) * LEGACY_CHUNK_SIZE;
        int targetX = ((targetKey >>> 10) & 0x3FF) * 32;
        int targetY = (targetKey & 0x3FF) * 32;
        for (int index = source.nextHeightIndex(0); index >= 0; index = source.nextHeightIndex(index + 1)) {
            int worldX = oldX + index % LEGACY_CHUNK_SIZE;
            int worldY = oldY + index / LEGACY_CHUNK_SIZE;
            int targetIndex = ((worldY - targetY) << 5)
                            | (worldX - targetX);
            if (destination == null || !destination.hasHeights(targetIndex))
                throw new IOException("32x32 height verification failed for cache key " + targetKey);
        }
    }

    /**
     * Objects are matched by identity only, so one present with different fields still passes.
     */
    private static void verifyObjects(KnownTileMemory.ObjectChunkData source,
                                      KnownTileMemory.ObjectChunkData destination) throws IOException {
        for (KnownTileMemory.RememberedObject object : source.objects()) {
            if (destination == null || destination.get(object.identity()) == null)
                throw new IOException("32x32 object verification failed for " + object.identity());
        }
    }

    /**
     * Map-based form used by readLegacyTerrain; oldX >> 5 equals the legacy chunk X halved, as in
     * findTargets, e.g. legacy X 101 gives 1616 >> 5 = 50.
     */
    private static void mergeLegacyTerrain(Map<Integer, KnownTileMemory.ChunkData> destination,
                                           int oldKey, KnownTileCacheCodec.LegacyChunkData source) {
        int oldX = ((oldKey >>> 10) & 0x3FF) * LEGACY_CHUNK_SIZE;
        int oldY = (oldKey & 0x3FF) * LEGACY_CHUNK_SIZE;
        int targetKey = KnownTileMemory.chunkKey(
                oldX >> 5,
                oldY >> 5,
                oldKey >>> 20);
        KnownTileMemory.ChunkData target = destination.computeIfAbsent(targetKey,
                ignored -> new KnownTileMemory.ChunkData());
        mergeLegacyTerrain(target, oldKey, source);
    }

    /**
     * Legacy key (plane 0, X 101, Y 50) has origin (1616, 800) and group origin (1600, 800);
     * legacy index 17 is tile (1617, 801), so target index is (1 << 5) | 17 = 49, row 1 column 17.
     * Odd legacy X or Y land in the upper 16 tiles of the group.
     */
    private static void mergeLegacyTerrain(KnownTileMemory.ChunkData destination,
                                           int oldKey, KnownTileCacheCodec.LegacyChunkData source) {
        int oldX = ((oldKey >>> 10) & 0x3FF) * LEGACY_CHUNK_SIZE;
        int oldY = (oldKey & 0x3FF) * LEGACY_CHUNK_SIZE;
        int targetX = (oldX >> 5) * 32;
        int targetY = (oldY >> 5) * 32;
        for (int index = source.nextKnownIndex(0); index >= 0; index = source.nextKnownIndex(index + 1)) {
            int worldX = oldX + index % LEGACY_CHUNK_SIZE;
            int worldY = oldY + index / LEGACY_CHUNK_SIZE;
            // The OR acts as addition because the column offset is always 0..31.
            int targetIndex = ((worldY - targetY) << 5)
                            | (worldX - targetX);
            destination.add(targetIndex, source.colorAt(index));
        }
    }

    /**
     * Same translation as mergeLegacyTerrain, copying corner heights for each height index.
     */
    private static void mergeLegacyHeights(KnownTileMemory.ChunkData destination,
                                           int oldKey, KnownTileCacheCodec.LegacyChunkData source) {
        int oldX = ((oldKey >>> 10) & 0x3FF) * LEGACY_CHUNK_SIZE;
        int oldY = (oldKey & 0x3FF) * LEGACY_CHUNK_SIZE;
        int targetX = (oldX >> 5) * 32;
        int targetY = (oldY >> 5) * 32;
        for (int index = source.nextHeightIndex(0); index >= 0; index = source.nextHeightIndex(index + 1)) {
            int worldX = oldX + index % LEGACY_CHUNK_SIZE;
            int worldY = oldY + index / LEGACY_CHUNK_SIZE;
            int targetIndex = ((worldY - targetY) << 5)
                            | (worldX - targetX);
            destination.setHeights(targetIndex, source.cornerHeights(index));
        }
    }

    private static void ensureLegacyKey(Path file, int expected, int actual) throws IOException {
        if (expected != actual)
            throw new IOException("Legacy cache key mismatch: " + file);
    }

    private static boolean isCacheFile(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith(".ktc")
                || name.endsWith(".kth")
                || name.endsWith(".kto");
    }

    // Parses file names of the form plane_chunkX_chunkY.extension.
    private static Integer legacyKey(Path file) {
        String name = file.getFileName().toString();
        int firstSeparator = name.indexOf('_');
        int secondSeparator = name.indexOf('_', firstSeparator + 1);
        int extension = name.lastIndexOf('.');
        // A missing or leading underscore, or no dot after the second underscore, as in 0_1_2 or
        // 0_1.5_2, returns null.
        if (firstSeparator < 1
                || secondSeparator < 0
                || extension <= secondSeparator) return null;
        try {
            int plane = Integer.parseInt(name.substring(0, firstSeparator));
            int chunkX = Integer.parseInt(name.substring(firstSeparator + 1, secondSeparator));
            int chunkY = Integer.parseInt(name.substring(secondSeparator + 1, extension));
            // Plane must be 0..3 and chunk X and Y 0..511; out-of-range values such as 0_-1_5
            // parse but return null.
            int maximum = 512;
            if (plane < 0 || plane > 3 || chunkX < 0 || chunkX >= maximum
                    || chunkY < 0 || chunkY >= maximum) return null;
            return KnownTileMemory.chunkKey(chunkX, chunkY, plane);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Path legacyFile(int key, String extension) {
        return cacheFile(legacyDirectory, key, extension);
    }

    private Path currentFile(int key, String extension) {
        return cacheFile(currentDirectory, key, extension);
    }

    /**
     * Produces the plane_x_y name plus suffix that legacyKey parses, used for both directories.
     */
    static Path cacheFile(Path directory, int key, String extension) {
        int plane = key >>> 20;
        int chunkX = (key >>> 10) & 0x3FF;
        int chunkY = key & 0x3FF;
        return directory.resolve(plane + "_" + chunkX + "_" + chunkY + extension);
    }

    // Squared distance to the chunk centre; chunks on other planes sort after the priority plane.
    private static long distance(int key, WorldPoint priority) {
        int plane = key >>> 20;
        long worldX = ((key >>> 10) & 0x3FF) * 32L + 16L;
        long worldY = (key & 0x3FF) * 32L + 16L;
        long dx = worldX - priority.getX();
        long dy = worldY - priority.getY();
        // Group centres are at most 32752, so in-plane squared distances stay far below 1 << 50
        // and other planes sort strictly after. Group (100, 100) has centre (3216, 3216); from
        // (3200, 3200) on the same plane that is 16² + 16² = 512.
        return (plane == priority.getPlane() ? 0 : (1L << 50)) + dx * dx + dy * dy;
    }
}
