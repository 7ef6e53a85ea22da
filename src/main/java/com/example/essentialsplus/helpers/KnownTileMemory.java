package com.example.essentialsplus.helpers;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the player has seen of the world, one 32x32 chunk at a time. A chunk key packs the plane
 * in bits 20 and up, the chunk X in bits 10 to 19 and the chunk Y in bits 0 to 9.
 */
final class KnownTileMemory {
    private static final int CHUNK_SIZE = 32;
    private static final int TILE_COUNT = CHUNK_SIZE * CHUNK_SIZE;
    /**
     * The largest chunk X or Y that fits the 10-bit key fields.
     */
    private static final int MAX_CHUNK = 0x3FF;
    private static final int MAX_PLANE = 3;

    private KnownTileMemory() {
    }

    static int chunkKey(int chunkX, int chunkY, int plane) {
        // Fields are not masked, so a chunk X or Y above 0x3FF, or a negative one, spills into its
        // neighbours. isSupportedWorldCoordinates bounds the inputs. Chunk (100, 100, 0) gives
        // 102500.
        return (plane << 20) | (chunkX << 10) | chunkY;
    }

    static int chunkKeyForWorld(int worldX, int worldY, int plane) {
        // Shifting by 5 divides by 32 and rounds down, so world 3205 is chunk 100.
        return chunkKey(worldX >> 5, worldY >> 5, plane);
    }

    static boolean isSupportedChunkKey(int key) {
        // A negative key is refused, and the unsigned shift reads the plane as 0 to 3 only.
        return key >= 0 && key >>> 20 <= MAX_PLANE;
    }

    static boolean isSupportedWorldCoordinates(int worldX, int worldY, int plane) {
        // This allows world X and Y up to 1023 * 32 + 31 = 32767, which still fits the 15-bit
        // identity fields.
        return worldX >= 0 && worldY >= 0 && worldX >> 5 <= MAX_CHUNK && worldY >> 5 <= MAX_CHUNK
                && plane >= 0 && plane <= MAX_PLANE;
    }

    static short rgb565(int rgb) {
        return KnownTileColorizer.rgb565(rgb);
    }

    /** One 32x32 chunk holding tile colours and corner heights; index = row * 32 + column. */
    final static class ChunkData {
        private final short[] colors = new short[TILE_COUNT];
        private final BitSet known = new BitSet(TILE_COUNT);
        /**
         * Four corners per tile, at index * 4 + corner.
         */
        private final short[] heights = new short[TILE_COUNT * 4];
        /**
         * Kept apart from known, so a tile can have heights without a colour or a colour without
         * heights.
         */
        private final BitSet heightsKnown = new BitSet(TILE_COUNT);

        void add(int index, short color) {
            // A later colour overwrites an earlier one. Known bits are never cleared.
            known.set(index);
            colors[index] = color;
        }

        boolean isKnown(int index) {
            return known.get(index);
        }

        short colorAtPacked(int index) {
            return colors[index];
        }

        int nextKnownIndex(int from) {
            return known.nextSetBit(from);
        }

        BitSet bitSet() {
            // A copy, so callers cannot change the chunk through it.
            return (BitSet) known.clone();
        }

        /**
         * Heights are narrowed to short on storage, so values outside the short range wrap.
         */
        void setHeights(int index, int[] corners) {
            heightsKnown.set(index);
            for (int corner = 0; corner < 4; corner++) {
                // 40000, for example, is stored as -25536.
                heights[index * 4 + corner] = (short) corners[corner];
            }
        }

        boolean hasHeights(int index) {
            return heightsKnown.get(index);
        }

        int heightAt(int index, int corner) {
            // A tile whose heights are not known reads 0.
            return heights[index * 4 + corner];
        }

        int nextHeightIndex(int from) {
            return heightsKnown.nextSetBit(from);
        }

        BitSet heightBitSet() {
            return (BitSet) heightsKnown.clone();
        }
    }

    /** A wall (kind 0) or structure (kind 1) as it was seen, its tile the south-west one. */
    final static class RememberedObject {
        final int id;
        final int kind;
        final int worldX;
        final int worldY;
        final int orientationA;
        final int orientationB;
        final int rotation;
        final int sizeX;
        final int sizeY;
        final int baseHeight;
        final int height;
        final short color;

        RememberedObject(int id, int kind, int worldX, int worldY, int orientationA, int orientationB,
                         int rotation, int sizeX, int sizeY, int baseHeight, int height, short color) {
            this.id = id;
            this.kind = kind;
            this.worldX = worldX;
            this.worldY = worldY;
            this.orientationA = orientationA;
            this.orientationB = orientationB;
            this.rotation = rotation;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.baseHeight = baseHeight;
            this.height = height;
            this.color = color;
        }

        long identity() {
            return identity(kind, id, worldX, worldY);
        }

        /**
         * Kind in bit 62, the whole id in bits 30 to 61, and world X and Y in 15 bits each, which
         * hold every tile of the 10-bit chunk fields.
         */
        static long identity(int kind, int id, int worldX, int worldY) {
            // Only the low bit of kind is kept, and X and Y keep their low 15 bits.
            return ((long) (kind & 1) << 62) | ((id & 0xFFFFFFFFL) << 30)
                    | ((long) (worldX & 0x7FFF) << 15) | (worldY & 0x7FFF);
        }
    }

    /** The objects of one chunk, one per identity, in the order they were first added. */
    final static class ObjectChunkData {
        /**
         * Insertion order is kept. Replacing an existing identity leaves it in its first place.
         */
        private final Map<Long, RememberedObject> objects = new LinkedHashMap<>();

        /** Keeps an object already stored under the same identity. */
        void add(RememberedObject object) {
            objects.putIfAbsent(object.identity(), object);
        }

        /** Replaces an object stored under the same identity. */
        void put(RememberedObject object) {
            objects.put(object.identity(), object);
        }

        RememberedObject get(long identity) {
            return objects.get(identity);
        }

        Collection<RememberedObject> objects() {
            // A live view of the map, not a copy.
            return objects.values();
        }

        int objectCount() {
            return objects.size();
        }

        ObjectChunkData copy() {
            ObjectChunkData copy = new ObjectChunkData();
            // The objects themselves are shared, not cloned; their fields are final.
            copy.objects.putAll(objects);
            return copy;
        }
    }
}
