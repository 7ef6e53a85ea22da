/*
 * Turns the walls and structure-named game objects on a scene tile into remembered objects keyed
 * by chunk, writing changes into a caller-supplied updates map. captureTileObjects normalizes each
 * object's anchor, size and rotation and hands it to storeObject, which derives height and colour
 * from its renderables and puts a record into a chunk in updates. objectChunks and
 * objectColorRefreshAttempted come from the constructor's caller; the set holds identities already
 * refreshed from a model, which are then skipped.
 */
package com.example.essentialsplus.helpers;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Renderable;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.WorldPoint;

/**
 * Records wall objects and structure-like game objects from the visible scene
 * into per-chunk object memory. An object that is already remembered is
 * refreshed at most once, when a model is available for it.
 */
final class KnownTileObjectCapture {
    private final Client client;
    private final KnownTileColorizer colorizer;
    /**
     * Committed chunks used for lookups; storeObject puts records only into chunks held in
     * updates.
     */
    private final Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks;
    /**
     * Identities that already had a store with a model available; a remembered object whose
     * identity is here is skipped.
     */
    private final Set<Long> objectColorRefreshAttempted;

    KnownTileObjectCapture(Client client, KnownTileColorizer colorizer,
                           Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks,
                           Set<Long> objectColorRefreshAttempted) {
        this.client = client;
        this.colorizer = colorizer;
        this.objectChunks = objectChunks;
        this.objectColorRefreshAttempted = objectColorRefreshAttempted;
    }

    /**
     * Walls become kind 0 at their own tile, 1x1, with both orientations and both renderables;
     * game objects become kind 1 only when their definition name passes isStructureName.
     */
    void captureTileObjects(Tile tile, Map<Integer, KnownTileMemory.ObjectChunkData> updates) {
        WallObject wall = tile.getWallObject();
        if (wall != null) {
            WorldPoint location = wall.getWorldLocation();
            if (location != null)
                storeObject(wall.getId(), 0,
                        location.getX(), location.getY(), location.getPlane(),
                        wall.getOrientationA(), wall.getOrientationB(), 0, 1, 1, wall.getZ(),
                        wall.getRenderable1(), wall.getRenderable2(), updates);
        }

        GameObject[] gameObjects = tile.getGameObjects();
        if (gameObjects == null) return;
        for (GameObject object : gameObjects) {
            if (object == null) continue;
            WorldPoint location = object.getWorldLocation();
            if (location == null) continue;

            int id = object.getId();
            // Footprint is clamped to 1..32 tiles, and an odd rotation value from orientation bits
            // 9-10 swaps X and Y.
            int sizeX = Math.max(1, Math.min(32, object.sizeX()));
            int sizeY = Math.max(1, Math.min(32, object.sizeY()));
            int rotation = (object.getOrientation() >>> 9) & 3;
            if ((rotation & 1) != 0) {
                int swap = sizeX;
                sizeX = sizeY;
                sizeY = swap;
            }
            // Shifts the location to the footprint's lower-left corner, e.g. a 3x2 object at
            // (3200, 3200) anchors at (3199, 3200); chunk key and identity use this corner.
            int worldX = location.getX() - (sizeX - 1) / 2;
            int worldY = location.getY() - (sizeY - 1) / 2;
            int key = KnownTileMemory.chunkKeyForWorld(worldX, worldY, location.getPlane());
            long identity = KnownTileMemory.RememberedObject.identity(1, id, worldX, worldY);
            KnownTileMemory.ObjectChunkData current = updates.get(key);
            if (current == null) current = objectChunks.get(key);
            KnownTileMemory.RememberedObject existing = current == null ? null : current.get(identity);
            // Repeats storeObject's skip before the definition lookup, so already refreshed
            // objects cost no getObjectDefinition call.
            if (existing != null && objectColorRefreshAttempted.contains(identity)) continue;

            ObjectComposition composition = client.getObjectDefinition(id);
            if (composition == null || !isStructureName(composition.getName()))
                continue;

            storeObject(id, 1,
                    worldX, worldY, location.getPlane(), 0, 0, rotation,
                    sizeX, sizeY, object.getZ(), object.getRenderable(), null, updates);
        }
    }

    /**
     * Case-insensitive substring match, so names such as Castle wall or Guildhouse qualify.
     */
    private static boolean isStructureName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("wall")
                || lower.contains("house")
                || lower.contains("building")
                || lower.contains("rampart")
                || lower.contains("battlement")
                || lower.contains("parapet");
    }

    private void storeObject(int id, int kind, int worldX, int worldY, int plane,
                             int orientationA, int orientationB, int rotation,
                             int sizeX, int sizeY, int baseHeight,
                             Renderable first, Renderable second,
                             Map<Integer, KnownTileMemory.ObjectChunkData> updates) {
        // Coordinates rejected by isSupportedWorldCoordinates are dropped before any key is built.
        if (!KnownTileMemory.isSupportedWorldCoordinates(worldX, worldY, plane)) return;
        int key = KnownTileMemory.chunkKeyForWorld(worldX, worldY, plane);
        long identity = KnownTileMemory.RememberedObject.identity(kind, id, worldX, worldY);
        KnownTileMemory.ObjectChunkData current = updates.get(key);
        if (current == null) current = objectChunks.get(key);
        KnownTileMemory.RememberedObject existing = current == null ? null : current.get(identity);
        if (existing != null && objectColorRefreshAttempted.contains(identity)) return;

        // Uses the taller renderable; zero or negative becomes 160, then the value is clamped to
        // 64..512, so 600 gives 512 and 40 gives 64.
        int modelHeight = Math.max(renderableHeight(first), renderableHeight(second));
        if (modelHeight <= 0) modelHeight = 160;
        modelHeight = Math.max(64,
                Math.min(512, modelHeight));

        Model firstModel = first == null ? null : first.getModel();
        Model secondModel = second == null ? null : second.getModel();
        int colorA = colorizer.renderableColor(first, firstModel);
        int colorB = colorizer.renderableColor(second, secondModel);
        boolean hasModel = hasModel(first, firstModel) || hasModel(second, secondModel);
        // A negative colour means the colorizer produced none; two colours are averaged, one is
        // used alone, and with none the fixed default applies.
        int rgb = colorA >= 0 && colorB >= 0
                ? KnownTileColorizer.averageRgb(colorA, colorB)
                : colorA >= 0 ? colorA
                : colorB >= 0 ? colorB
                : 0x77766B;
        KnownTileMemory.RememberedObject remembered = new KnownTileMemory.RememberedObject(
                id, kind, worldX, worldY, orientationA & 0xFF, orientationB & 0xFF,
                rotation & 3, Math.max(1, Math.min(32, sizeX)),
                Math.max(1, Math.min(32, sizeY)),
                baseHeight, modelHeight, KnownTileMemory.rgb565(rgb));

        // An already remembered object is only updated when a model is
        // available to take its color from.
        if (existing != null && !hasModel) return;

        // Marking only with a model lets an object first stored without one be refreshed once
        // later, when its model appears.
        if (hasModel) objectColorRefreshAttempted.add(identity);
        // Identical colour and heights skip the write; the identity is already marked here, so it
        // will not be examined again.
        if (existing != null
                && existing.color == remembered.color
                && existing.baseHeight == remembered.baseHeight
                && existing.height == remembered.height)
            return;

        // The first change to a chunk puts a copy() of the committed chunk, or a new one, into
        // updates, and later changes to that key reuse it.
        KnownTileMemory.ObjectChunkData updated = updates.computeIfAbsent(key, ignored -> {
            KnownTileMemory.ObjectChunkData existingChunk = objectChunks.get(key);
            return existingChunk == null ? new KnownTileMemory.ObjectChunkData() : existingChunk.copy();
        });
        updated.put(remembered);
    }

    private static int renderableHeight(Renderable renderable) {
        return renderable == null ? 0 : renderable.getModelHeight();
    }

    /**
     * A renderable that is itself a Model or ModelData counts as having a model even when getModel
     * returned null.
     */
    private static boolean hasModel(Renderable renderable, Model model) {
        return model != null || renderable instanceof Model || renderable instanceof ModelData;
    }
}
