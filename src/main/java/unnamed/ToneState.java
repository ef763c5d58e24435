package unnamed;

/**
 * Layout node that draws a tinted area through drawWithAlpha, using an alpha and an RGB colour
 * driven by animation attributes.
 */
public final class ToneState extends LayoutNode {
    public boolean DYNAMIC;
    public short alpha;
    public short[] rgb;
    public ToneState() {
        this.alpha = 255;
        this.rgb = new short[3];
    }
    @Override
    public final void onAttribute(final int id, final boolean apply, final AnimatedNode animatedNode) {
        switch (id) {
            case 6:
                if (apply) {
                    final short value = (short)animatedNode.getValue();
                    if (this.alpha != value) {
                        this.alpha = value;
                        // Only a changed alpha invalidates, so repeated equal values cost no
                        // redraw.
                        this.invalidate();
                    }
                }
                else {
                    animatedNode.values[4] = this.alpha;
                }
                break;
            case 8:
                if (apply) {
                    final int[] values = animatedNode.values;
                    final short[] rgb = new short[3];
                    // Components wrap into 0..255. With relative set, values 4..6 are added first:
                    // 200 + 100 gives 44.
                    if (animatedNode.relative != 0) {
                        rgb[0] = (short)((values[0] + values[4]) & 255);
                        rgb[1] = (short)((values[1] + values[5]) & 255);
                        rgb[2] = (short)((values[2] + values[6]) & 255);
                    }
                    else {
                        rgb[0] = (short)(values[0] & 255);
                        rgb[1] = (short)(values[1] & 255);
                        rgb[2] = (short)(values[2] & 255);
                    }
                    this.setRgb(rgb);
                }
                else {
                    final int[] values = animatedNode.values;
                    values[4] = this.rgb[0];
                    values[5] = this.rgb[1];
                    values[6] = this.rgb[2];
                }
                break;
            default:
                super.onAttribute(id, apply, animatedNode);
                break;
        }
    }
    @Override
    public final void readFrom(final ObjectDecoder objectDecoder) {
        super.readFrom(objectDecoder);
        // Stored as unsigned, so a value read here is 0..255.
        this.alpha = (short)(objectDecoder.reader.readByte() & 255);
        this.DYNAMIC = (objectDecoder.reader.readByte() != 0);
        GameBoard.readTriple(objectDecoder, this.rgb);
    }
    @Override
    public final void draw(final TiledRenderer tiledRenderer) {
        final short left = this.left;
        final short top = this.top;
        // DYNAMIC is passed as bit 8 of the alpha. Because readFrom keeps the alpha at 255 or
        // less, that bit stays separate from it.
        if (this.DYNAMIC) {
            tiledRenderer.drawWithAlpha(left, top, width, height, true, this.rgb[0], this.rgb[1], this.rgb[2], this.alpha | 256);
        }
        else {
            tiledRenderer.drawWithAlpha(left, top, width, height, true, this.rgb[0], this.rgb[1], this.rgb[2], this.alpha);
        }
    }
    /**
     * Copies and invalidates only when some component differs. The array needs at least three
     * elements.
     */
    public final void setRgb(final short[] array) {
        if (this.rgb[0] != array[0] || this.rgb[1] != array[1] || this.rgb[2] != array[2]) {
            GameBoard.copyVec3(array, this.rgb);
            this.invalidate();
        }
    }
}
