// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

import java.util.Map;

public class Client {
    private final Scene scene;
    private final Player localPlayer;
    private final Map<Integer, ObjectComposition> objectDefinitions;

    public Client(Scene scene, Player localPlayer, Map<Integer, ObjectComposition> objectDefinitions) {
        this.scene = scene;
        this.localPlayer = localPlayer;
        this.objectDefinitions = objectDefinitions;
    }

    public Scene getScene() {
        return scene;
    }

    public Player getLocalPlayer() {
        return localPlayer;
    }

    public ObjectComposition getObjectDefinition(int id) {
        return objectDefinitions.get(id);
    }
}
