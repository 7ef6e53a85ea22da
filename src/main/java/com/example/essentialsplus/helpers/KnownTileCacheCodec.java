/*
 * Reads and writes per-chunk cache files for remembered terrain colours, tile corner heights and
 * placed objects. Each file is a zlib-deflated stream of big-endian fields: a four-byte magic,
 * then an int key. Terrain and height files follow this with a fixed-size bitmap of present tile
 * indices and one record per set bit in ascending order, so readers and writers must walk set bits
 * identically. Object files instead carry a count and one fixed-layout record per object. Writers
 * go through writeAtomically, which writes a temporary sibling file and then moves it over the
 * target.
 */
package com.example.essentialsplus.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

final class KnownTileCacheCodec {
    private static final int TERRAIN_MAGIC_V1 = 0x4B544331; // KTC1, legacy 16x16 terrain colours.
    private static final int TERRAIN_MAGIC_V2 = 0x4B544332; // KTC2, legacy 16x16 terrain colours.
    private static final int TERRAIN_MAGIC_32 = 0x4B544333; // KTC3, 32x32 terrain colours.
    private static final int HEIGHT_MAGIC_V1 = 0x4B544831; // KTH1, legacy 16x16 corner heights.
    private static final int HEIGHT_MAGIC_32 = 0x4B544832; // KTH2, 32x32 corner heights.
    private static final int OBJECT_MAGIC_16 = 0x4B544F31; // KTO1, legacy 16x16 objects.
    private static final int OBJECT_MAGIC_32 = 0x4B544F32; // KTO2, 32x32 objects.
    private static final int LEGACY_CHUNK_SIZE = 16;
    private static final int LEGACY_TILE_COUNT = LEGACY_CHUNK_SIZE * LEGACY_CHUNK_SIZE;
    /**
     * Rounds up to whole bytes: (256 + 7) / 8 = 32 bytes for a 16x16 chunk.
     */
    private static final int LEGACY_BITSET_BYTES = (LEGACY_TILE_COUNT + 7) / 8;
    /**
     * 128 bytes hold 1024 bits, one per tile of a 32x32 chunk.
     */
    private static final int BITSET_BYTES = 128;
    /**
     * readLegacyTerrainChunk drops V1 entries equal to this value, so those tiles load as not
     * known.
     */
    private static final short LEGACY_FALLBACK_COLOR = KnownTileColorizer.rgb565(0x71845A);

    /**
     * Pairs a decoded 32x32 terrain chunk with the key read from its header; the two classes below
     * do the same for heights and objects.
     */
    final static class LoadedChunk {
        final int key;
        final KnownTileMemory.ChunkData data;

        LoadedChunk(int key, KnownTileMemory.ChunkData data) {
            this.key = key;
            this.data = data;
        }
    }

    final static class LoadedHeightChunk {
        final int key;
        final KnownTileMemory.ChunkData data;

        LoadedHeightChunk(int key, KnownTileMemory.ChunkData data) {
            this.key = key;
            this.data = data;
        }
    }

    final static class LoadedObjectChunk {
        final int key;
        final KnownTileMemory.ObjectChunkData data;

        LoadedObjectChunk(int key, KnownTileMemory.ObjectChunkData data) {
            this.key = key;
            this.data = data;
        }
    }

    /** Legacy 16x16 chunk snapshot holding tile colours and corner heights. */
    final static class LegacyChunkData {
        final int key;
        private final short[] colors = new short[LEGACY_TILE_COUNT];
        private final BitSet known = new BitSet(LEGACY_TILE_COUNT);
        /**
         * Four shorts per tile, stored at index * 4 + corner.
         */
        private final short[] heights = new short[LEGACY_TILE_COUNT * 4];
        /**
         * Kept apart from the colour bitmap because a tile can have a colour without heights, or
         * heights without a colour.
         */
        private final BitSet heightsKnown = new BitSet(LEGACY_TILE_COUNT);

        LegacyChunkData(int key) {
            this.key = key;
        }

        /**
         * The index must lie in 0..255 to fit the colour array.
         */
        void addColor(int index, short color) {
            known.set(index);
            colors[index] = color;
        }

        boolean isKnown(int index) {
            return known.get(index);
        }

        short colorAt(int index) {
            return colors[index];
        }

        /**
         * Returns -1 once no set bit remains, which ends the callers' loops.
         */
        int nextKnownIndex(int from) {
            return known.nextSetBit(from);
        }

        /**
         * The corners array needs at least four entries. Each value is narrowed to a short, so
         * 40000 is stored as -25536.
         */
        void setHeights(int index, int[] corners) {
            heightsKnown.set(index);
            for (int corner = 0; corner < 4; corner++) {
                heights[index * 4 + corner] = (short) corners[corner];
            }
        }

        boolean hasHeights(int index) {
            return heightsKnown.get(index);
        }

        /**
         * Builds a new array each call, with the shorts sign-extended back to int.
         */
        int[] cornerHeights(int index) {
            return new int[]{heights[index * 4], heights[index * 4 + 1], heights[index * 4 + 2], heights[index * 4 + 3]};
        }

        int nextHeightIndex(int from) {
            return heightsKnown.nextSetBit(from);
        }
    }

    /**
     * readBitSet checks the bitmap, then one colour short is read per set bit. A truncated file
     * ends in an EOFException from readShort, and a wrong magic gives an IOException.
     */
    static LoadedChunk readChunk(Path file) throws IOException {
        try (DataInputStream input = input(file)) {
            if (input.readInt() != TERRAIN_MAGIC_32) {
                throw new IOException("Invalid Distant Gielinor 32x32 terrain chunk header");
            }
            int key = input.readInt();
            BitSet known = readBitSet(input, BITSET_BYTES, 1024);
            KnownTileMemory.ChunkData chunk = new KnownTileMemory.ChunkData();
            for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1)) {
                chunk.add(index, input.readShort());
            }
            return new LoadedChunk(key, chunk);
        }
    }

    /**
     * Both legacy magics share one layout; only V1 gets the fallback-colour filtering below.
     */
    static LegacyChunkData readLegacyTerrainChunk(Path file) throws IOException {
        try (DataInputStream input = input(file)) {
            int magic = input.readInt();
            if (magic != TERRAIN_MAGIC_V1 && magic != TERRAIN_MAGIC_V2) {
                throw new IOException("Invalid legacy Distant Gielinor terrain chunk header");
            }
            int key = input.readInt();
            BitSet known = readBitSet(input, LEGACY_BITSET_BYTES, LEGACY_TILE_COUNT);
            LegacyChunkData chunk = new LegacyChunkData(key);
            for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1)) {
                // The short is read before the skip test so the stream stays aligned with the next
                // set bit.
                short color = input.readShort();
                if (magic == TERRAIN_MAGIC_V1 && color == LEGACY_FALLBACK_COLOR) {
                    continue;
                }
                chunk.addColor(index, color);
            }
            return chunk;
        }
    }

    /**
     * Each set bit carries four shorts, corners 0 to 3, in the order writeHeightChunk emits them.
     */
    static LoadedHeightChunk readHeightChunk(Path file) throws IOException {
        try (DataInputStream input = input(file)) {
            if (input.readInt() != HEIGHT_MAGIC_32) {
                throw new IOException("Invalid Distant Gielinor 32x32 height chunk header");
            }
            int key = input.readInt();
            BitSet known = readBitSet(input, BITSET_BYTES, 1024);
            KnownTileMemory.ChunkData chunk = new KnownTileMemory.ChunkData();
            for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1)) {
                chunk.setHeights(index, new int[]{input.readShort(), input.readShort(), input.readShort(), input.readShort()});
            }
            return new LoadedHeightChunk(key, chunk);
        }
    }

    static LegacyChunkData readLegacyHeightChunk(Path file) throws IOException {
        try (DataInputStream input = input(file)) {
            if (input.readInt() != HEIGHT_MAGIC_V1) {
                throw new IOException("Invalid legacy Distant Gielinor height chunk header");
            }
            int key = input.readInt();
            BitSet known = readBitSet(input, LEGACY_BITSET_BYTES, LEGACY_TILE_COUNT);
            LegacyChunkData chunk = new LegacyChunkData(key);
            for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1)) {
                chunk.setHeights(index, new int[]{input.readShort(), input.readShort(), input.readShort(), input.readShort()});
            }
            return chunk;
        }
    }

    /**
     * The two object formats differ only in chunk size and in how wide the tile index is stored.
     */
    static LoadedObjectChunk readObjectChunk(Path file) throws IOException {
        try (DataInputStream input = input(file)) {
            int magic = input.readInt();
            boolean legacy = magic == OBJECT_MAGIC_16;
            if (!legacy && magic != OBJECT_MAGIC_32) {
                throw new IOException("Invalid known structure chunk header");
            }
            int key = input.readInt();
            int count = input.readInt();
            // With a 1024-tile maximum, at most 1024 * 16 = 16384 records are accepted.
            if (count < 0 || count > Math.max(LEGACY_TILE_COUNT, 1024) * 16) {
                throw new IOException("Invalid known structure count");
            }
            int chunkSize = legacy ? LEGACY_CHUNK_SIZE : 32;
            // The key packs the chunk X in bits 10-19 and the chunk Y in bits 0-9.
            int chunkX = ((key >>> 10) & 0x3ff) * chunkSize;
            int chunkY = (key & 0x3ff) * chunkSize;
            KnownTileMemory.ObjectChunkData chunk = new KnownTileMemory.ObjectChunkData();
            for (int i = 0; i < count; i++) {
                int id = input.readInt();
                // Legacy indices fit one unsigned byte (0..255); 32x32 indices need an unsigned
                // short.
                int index = legacy ? input.readUnsignedByte() : input.readUnsignedShort();
                int kind = input.readUnsignedByte();
                int orientationA = input.readUnsignedByte();
                int orientationB = input.readUnsignedByte();
                int rotation = input.readUnsignedByte();
                int sizeX = input.readUnsignedByte();
                int sizeY = input.readUnsignedByte();
                int baseHeight = input.readShort();
                int height = input.readShort();
                short color = input.readShort();
                // Any out-of-range field rejects the whole file rather than skipping the record.
                // For example, index 1024 fails in the 32x32 format.
                if (kind > 1 || index >= chunkSize * chunkSize
                        || sizeX < 1 || sizeX > 32 || sizeY < 1 || sizeY > 32 || height < 1) {
                    throw new IOException("Invalid known structure type");
                }
                // The index is row-major: index 70 with chunkSize 32 gives x offset 70 % 32 = 6
                // and y offset 70 / 32 = 2.
                chunk.add(new KnownTileMemory.RememberedObject(
                        id, kind, chunkX + (index % chunkSize), chunkY + (index / chunkSize),
                        orientationA, orientationB, rotation, sizeX, sizeY, baseHeight, height, color));
            }
            return new LoadedObjectChunk(key, chunk);
        }
    }

    /**
     * The bitmap is snapshotted and sized to exactly 128 bytes before writing. The reader pairs
     * the n-th short with the n-th set bit, so nextKnownIndex must visit the same indices as
     * bitSet(), in ascending order.
     */
    static void writeChunk(Path target, int key, KnownTileMemory.ChunkData chunk) throws IOException {
        byte[] bits = fixedBitSet(chunk.bitSet(), BITSET_BYTES);
        writeAtomically(target, output -> {
            output.writeInt(TERRAIN_MAGIC_32);
            output.writeInt(key);
            output.write(bits);
            for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1)) {
                output.writeShort(chunk.colorAtPacked(index));
            }
        });
    }

    /**
     * The same pairing rule holds here between heightBitSet() and nextHeightIndex, with four
     * shorts per tile.
     */
    static void writeHeightChunk(Path target, int key, KnownTileMemory.ChunkData chunk) throws IOException {
        byte[] bits = fixedBitSet(chunk.heightBitSet(), BITSET_BYTES);
        writeAtomically(target, output -> {
            output.writeInt(HEIGHT_MAGIC_32);
            output.writeInt(key);
            output.write(bits);
            for (int index = chunk.nextHeightIndex(0); index >= 0; index = chunk.nextHeightIndex(index + 1)) {
                for (int corner = 0; corner < 4; corner++) {
                    output.writeShort(chunk.heightAt(index, corner));
                }
            }
        });
    }

    /**
     * Always writes the 32x32 format. objectCount() must equal the number of objects iterated, or
     * the reader misreads every later record.
     */
    static void writeObjectChunk(Path target, int key, KnownTileMemory.ObjectChunkData chunk) throws IOException {
        writeAtomically(target, output -> {
            output.writeInt(OBJECT_MAGIC_32);
            output.writeInt(key);
            output.writeInt(chunk.objectCount());
            for (KnownTileMemory.RememberedObject object : chunk.objects()) {
                // Uses the low five bits of each world coordinate: worldX 101 and worldY 70 give 6
                // * 32 + 5 = 197.
                int index = ((object.worldY & 0x1f) * 32) | (object.worldX & 0x1f);
                output.writeInt(object.id);
                output.writeShort(index);
                // writeByte keeps only the low eight bits. On load, kind above 1, sizes outside
                // 1..32 or height below 1 are rejected.
                output.writeByte(object.kind);
                output.writeByte(object.orientationA);
                output.writeByte(object.orientationB);
                output.writeByte(object.rotation);
                output.writeByte(object.sizeX);
                output.writeByte(object.sizeY);
                output.writeShort(object.baseHeight);
                output.writeShort(object.height);
                output.writeShort(object.color);
            }
        });
    }

    /**
     * Decompression sits below the buffer, so reads are buffered over the inflated bytes.
     */
    private static DataInputStream input(Path file) throws IOException {
        return new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(file))));
    }

    /**
     * BitSet.valueOf puts bit n in byte n / 8 at position n % 8, matching what toByteArray writes.
     * length() is one past the highest set bit.
     */
    private static BitSet readBitSet(DataInputStream input, int bytes, int maxBits) throws IOException {
        byte[] data = new byte[bytes];
        input.readFully(data);
        BitSet bits = BitSet.valueOf(data);
        if (bits.length() > maxBits) {
            throw new IOException("Invalid Distant Gielinor chunk bitmap");
        }
        return bits;
    }

    /**
     * toByteArray omits trailing zero bytes, so its output is copied into a zero-filled buffer of
     * the fixed size. With only bit 0 set, it returns {1} and the result is 128 bytes starting
     * with 1. Bits beyond bytes * 8 are dropped.
     */
    private static byte[] fixedBitSet(BitSet bitSet, int bytes) {
        byte[] result = new byte[bytes];
        byte[] used = bitSet.toByteArray();
        System.arraycopy(used, 0, result, 0, Math.min(result.length, used.length));
        return result;
    }

    /**
     * Closing the try-with-resources finishes the deflate stream before the move, so the target
     * never holds a partial stream. If the writer throws, the temporary file is left behind and
     * the target is untouched.
     */
    private static void writeAtomically(Path target, OutputWriter writer) throws IOException {
        Files.createDirectories(target.getParent());
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                new DeflaterOutputStream(Files.newOutputStream(temp, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))))) {
            writer.write(output);
        }
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Lets the write lambdas throw IOException, which the standard functional interfaces do not
     * allow.
     */
    @FunctionalInterface
    private interface OutputWriter {
        void write(DataOutputStream output) throws IOException;
    }
}
