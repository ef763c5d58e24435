/*
 * Holds an origin and a step value per axis, with both steps starting at 2.
 */
package unnamed;

public final class RenderState2 {
    public short originY;
    public short originX;
    public int stepY;
    public int stepX;
    public boolean steppedY;
    public boolean steppedX;

    public RenderState2() {
        this.stepY = 2;
        this.stepX = 2;
    }
}
