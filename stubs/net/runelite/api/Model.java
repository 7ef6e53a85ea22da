// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

/** A lit model, drawn as it is; its own model. */
public class Model extends Renderable {
    private final int[] faceColors;

    /** @param faceColors one packed 16-bit HSL colour a face; a negative one is hidden */
    public Model(int modelHeight, int[] faceColors) {
        super(null, modelHeight);
        this.faceColors = faceColors;
    }

    @Override
    public Model getModel() {
        return this;
    }

    public int[] getFaceColors() {
        return faceColors;
    }
}
