// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

/**
 * Holds a wall's id, tile, two orientations, height and two renderables as fixed values set by its
 * constructor, unlike RuneLite, where WallObject is an interface the client implements.
 */
public class WallObject {
    private final int id;
    private final WorldPoint worldLocation;
    private final int orientationA;
    private final int orientationB;
    private final int z;
    private final Renderable renderable1;
    private final Renderable renderable2;

    public WallObject(int id, WorldPoint worldLocation, int orientationA, int orientationB, int z,
                      Renderable renderable1, Renderable renderable2) {
        this.id = id;
        this.worldLocation = worldLocation;
        this.orientationA = orientationA;
        this.orientationB = orientationB;
        this.z = z;
        this.renderable1 = renderable1;
        this.renderable2 = renderable2;
    }

    public int getId() {
        return id;
    }

    public WorldPoint getWorldLocation() {
        return worldLocation;
    }

    public int getOrientationA() {
        return orientationA;
    }

    public int getOrientationB() {
        return orientationB;
    }

    public int getZ() {
        return z;
    }

    public Renderable getRenderable1() {
        return renderable1;
    }

    public Renderable getRenderable2() {
        return renderable2;
    }
}
