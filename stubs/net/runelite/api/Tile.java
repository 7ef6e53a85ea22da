// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

public class Tile {
    private final WallObject wallObject;
    private final GameObject[] gameObjects;

    public Tile(WallObject wallObject, GameObject[] gameObjects) {
        this.wallObject = wallObject;
        this.gameObjects = gameObjects;
    }

    public WallObject getWallObject() {
        return wallObject;
    }

    public GameObject[] getGameObjects() {
        return gameObjects;
    }
}
