// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

public class Renderable {
    private final Model model;
    private final int modelHeight;

    public Renderable(Model model, int modelHeight) {
        this.model = model;
        this.modelHeight = modelHeight;
    }

    public Model getModel() {
        return model;
    }

    public int getModelHeight() {
        return modelHeight;
    }
}
