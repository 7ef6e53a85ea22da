// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class Player {
    private final WorldPoint worldLocation;

    public Player(WorldPoint worldLocation) {
        this.worldLocation = worldLocation;
    }

    public WorldPoint getWorldLocation() {
        return worldLocation;
    }
}
