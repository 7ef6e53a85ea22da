package com.example.essentialsplus.helpers;

import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.Renderable;

/**
 * Turns what the scene draws into the RGB colours that the known tile memory stores.
 */
final class KnownTileColorizer {
    /**
     * Narrows 24-bit RGB to 5 bits red, 6 bits green and 5 bits blue.
     */
    static short rgb565(int rgb) {
        // Each channel keeps only its high bits. 0xB4ABAA gives 22, 42 and 21, packed as 0xB555,
        // which is negative as a short.
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        return (short) (((red >> 3) << 11) | ((green >> 2) << 5) | (blue >> 3));
    }

    /**
     * Channels are halved apart and rounded down, so no carry crosses into the next channel;
     * 0x000001 and 0x000002 average to 0x000001.
     */
    static int averageRgb(int a, int b) {
        int red = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        int green = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        int blue = ((a & 0xFF) + (b & 0xFF)) / 2;
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The average RGB colour of the visible faces of the model, or of the renderable itself when it
     * is unlit model data; -1 when there is no model or no face is visible.
     */
    int renderableColor(Renderable renderable, Model model) {
        // A model takes precedence; ModelData is used only when no model is given.
        int[] faceColors = model != null ? model.getFaceColors()
                : renderable instanceof ModelData ? ((ModelData) renderable).getFaceColors()
                : null;
        if (faceColors == null) return -1;
        // The sums are long, so a channel total cannot overflow however many faces there are.
        long red = 0;
        long green = 0;
        long blue = 0;
        int faces = 0;
        for (int hsl : faceColors) {
            // A negative colour marks a hidden face.
            if (hsl < 0) continue;
            int rgb = hslToRgb(hsl);
            red += (rgb >> 16) & 0xFF;
            green += (rgb >> 8) & 0xFF;
            blue += rgb & 0xFF;
            faces++;
        }
        if (faces == 0) return -1;
        // Each channel is divided apart and rounded down.
        return (int) (red / faces) << 16 | (int) (green / faces) << 8 | (int) (blue / faces);
    }

    /**
     * The game packs a face colour in 16 bits: 6 bits hue, 3 bits saturation, 7 bits lightness.
     * Hue and saturation are taken at the middle of their steps.
     */
    private static int hslToRgb(int hsl) {
        // Field 0 gives a hue of 1/128, never exactly 0. Lightness has no offset, so 0 is black.
        // 0x0050 (hue 0, saturation 0, lightness 80) comes out as 165, 154, 153.
        double hue = ((hsl >> 10) & 0x3F) / 64.0 + 1 / 128.0;
        double saturation = ((hsl >> 7) & 0x7) / 8.0 + 1 / 16.0;
        double lightness = (hsl & 0x7F) / 128.0;
        double chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
        // Hue is below 1, so sector runs from 0 up to but not including 6, and the last branch
        // covers 5 to 6.
        double sector = hue * 6;
        double second = chroma * (1 - Math.abs(sector % 2 - 1));
        double red;
        double green;
        double blue;
        if (sector < 1) { red = chroma; green = second; blue = 0; }
        else if (sector < 2) { red = second; green = chroma; blue = 0; }
        else if (sector < 3) { red = 0; green = chroma; blue = second; }
        else if (sector < 4) { red = 0; green = second; blue = chroma; }
        else if (sector < 5) { red = second; green = 0; blue = chroma; }
        else { red = chroma; green = 0; blue = second; }
        double lift = lightness - chroma / 2;
        return channel(red + lift) << 16 | channel(green + lift) << 8 | channel(blue + lift);
    }

    private static int channel(double value) {
        // Rounding can land just outside 0 to 255, so the result is clamped.
        return Math.max(0, Math.min(255, (int) Math.round(value * 255)));
    }
}
