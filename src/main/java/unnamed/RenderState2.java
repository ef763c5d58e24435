package unnamed;

public final class RenderState2 {
    public short originX;
    public short originY;
    public int stepX;
    public int stepY;
    public boolean visible;
    public boolean flipped;

    public RenderState2() {
        // Both steps default to 2.
        this.stepX = 2;
        this.stepY = 2;
    }
}
