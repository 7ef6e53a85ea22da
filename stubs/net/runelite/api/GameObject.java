// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class GameObject {
    private final int id;
    private final WorldPoint worldLocation;
    private final int sizeX;
    private final int sizeY;
    private final int orientation;
    private final int z;
    private final Renderable renderable;

    /**
     * @param worldLocation the tile at the object's centre
     * @param orientation   an angle, 512 a quarter turn
     */
    public GameObject(int id, WorldPoint worldLocation, int sizeX, int sizeY, int orientation, int z,
                      Renderable renderable) {
        this.id = id;
        this.worldLocation = worldLocation;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.orientation = orientation;
        this.z = z;
        this.renderable = renderable;
    }

    public int getId() {
        return id;
    }

    public WorldPoint getWorldLocation() {
        return worldLocation;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getZ() {
        return z;
    }

    public Renderable getRenderable() {
        return renderable;
    }
}
