package com.example.essentialsplus.helpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

/** Writes small legacy 16x16 cache files as the format comments of KnownTileCacheCodec describe. */
final class LegacyCacheFiles {
    static final int TERRAIN_V1 = 0x4B544331;
    static final int TERRAIN_V2 = 0x4B544332;
    static final int HEIGHTS = 0x4B544831;

    /** A terrain or height file with one known tile: the colour, or the four corner heights. */
    static void tile(Path file, int magic, int key, int index, int... values) throws IOException {
        // One bit for each tile of the 16x16 area: 256 bits in 32 bytes. An index outside 0 to 255
        // throws. Index 17 sets bit 1 of byte 2.
        byte[] bitmap = new byte[32];
        bitmap[index / 8] |= 1 << (index % 8);
        write(file, output -> {
            output.writeInt(magic);
            output.writeInt(key);
            output.write(bitmap);
            // writeShort keeps only the low 16 bits, so a value outside the short range wraps.
            for (int value : values)
                output.writeShort(value);
        });
    }

    /** A KTO1 object file with one 1x1 object record. */
    static void object(Path file, int key, int id, int index, int kind, int color) throws IOException {
        write(file, output -> {
            output.writeInt(0x4B544F31);
            output.writeInt(key);
            output.writeInt(1);
            output.writeInt(id);
            // writeByte keeps only the low 8 bits, so the tile index must be 0 to 255.
            output.writeByte(index);
            output.writeByte(kind);
            output.writeByte(0); // orientation A
            output.writeByte(0); // orientation B
            output.writeByte(0); // rotation
            output.writeByte(1); // size X
            output.writeByte(1); // size Y
            output.writeShort(0); // base height
            output.writeShort(100); // height
            output.writeShort(color);
        });
    }

    private static void write(Path file, Body body) throws IOException {
        Files.createDirectories(file.getParent());
        // Closing the stream finishes the deflate data; if it were left open, the file would end
        // before the compressed data is complete.
        try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(Files.newOutputStream(file)))) {
            body.write(output);
        }
    }

    private interface Body {
        void write(DataOutputStream output) throws IOException;
    }
}
