// Stand-in for the RuneLite client's type, which the client supplies at run time; only the members this project calls.
package net.runelite.api;

/** An unlit model: it has no Model of its own, but carries its face colours. */
public class ModelData extends Renderable {
    private final int[] faceColors;

    /** @param faceColors one packed 16-bit HSL colour a face; a negative one is hidden */
    public ModelData(int modelHeight, int[] faceColors) {
        super(null, modelHeight);
        this.faceColors = faceColors;
    }

    public int[] getFaceColors() {
        return faceColors;
    }
}
