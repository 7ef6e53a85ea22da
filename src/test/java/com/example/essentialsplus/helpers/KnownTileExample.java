package com.example.essentialsplus.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.inject.Guice;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.Model;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;

/**
 * Does RuneLite's part for KnownTilePlugin: a stand-in client whose scene holds a wall, a house
 * and a tree, the plug-in created through Guice, started, given ten game ticks and shut down.
 * Takes the folder that stands in for the user's home and prints the cache files left in it.
 */
public final class KnownTileExample {
    public static void main(String[] args) throws Exception {
        // The property must be set before the plug-in starts, as its folders are resolved under
        // RuneLite.RUNELITE_DIR.
        System.setProperty("user.home", Paths.get(args[0]).toAbsolutePath().toString());
        KnownTilePlugin plugin = createPlugin(sceneClient());
        plugin.startUp();
        for (int tick = 0; tick < 10; tick++)
            plugin.onGameTick(new GameTick());
        plugin.shutDown();

        // Paths are printed from the RuneLite folder down.
        Path home = RuneLite.RUNELITE_DIR.toPath().getParent();
        List<Path> left;
        try (Stream<Path> files = Files.walk(RuneLite.RUNELITE_DIR.toPath())) {
            left = files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : left) {
            // Only object files are read back, to show how many objects each holds.
            String objects = file.toString().endsWith(".kto")
                    ? " (" + KnownTileCacheCodec.readObjectChunk(file).data.objectCount() + " objects)" : "";
            System.out.println(home.relativize(file) + objects);
        }
    }

    static KnownTilePlugin createPlugin(Client client) {
        // Only Client is bound; Guice fills the plug-in's injected field from it.
        return Guice.createInjector(binder -> binder.bind(Client.class).toInstance(client))
                .getInstance(KnownTilePlugin.class);
    }

    /** The player stands by a wall, a 3x2 house turned a quarter and a tree, all in 32x32 chunk 100,100. */
    static Client sceneClient() {
        // Grey stone faces, 16-bit HSL; the hidden face (-1) is skipped.
        Model stone = new Model(180, new int[]{0x0050, 0x0060, -1});
        WallObject wall = new WallObject(1001, new WorldPoint(3200, 3200, 0), 1, 0, -40, stone, null);
        // The capture test finds this house at 3205,3204, with sizes 2 by 3 and rotation 1.
        GameObject house = new GameObject(1002, new WorldPoint(3205, 3205, 0), 3, 2, 512, -20, stone);
        GameObject tree = new GameObject(1003, new WorldPoint(3210, 3210, 0), 1, 1, 0, 0, stone);
        // One plane with one column of two tiles; the null in the object array gives the capture
        // an empty slot.
        Tile[][][] tiles = {{{new Tile(wall, null), new Tile(null, new GameObject[]{house, null, tree})}}};
        Map<Integer, ObjectComposition> definitions = Map.of(
                1001, new ObjectComposition("Wall"),
                1002, new ObjectComposition("Stone house"),
                1003, new ObjectComposition("Tree"));
        // The player stands on the wall's tile, so a migration priority point always exists.
        return new Client(new Scene(tiles), new Player(new WorldPoint(3200, 3200, 0)), definitions);
    }
}
