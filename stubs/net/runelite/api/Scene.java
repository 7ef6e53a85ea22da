// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

public class Scene {
    private final Tile[][][] tiles;

    /** @param tiles by plane, then x, then y; a tile may be null */
    public Scene(Tile[][][] tiles) {
        this.tiles = tiles;
    }

    public Tile[][][] getTiles() {
        return tiles;
    }
}
