// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

public class ObjectComposition {
    private final String name;

    public ObjectComposition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
