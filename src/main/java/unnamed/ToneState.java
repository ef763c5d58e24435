package unnamed;

/**
 * Layout node that draws a tinted area through drawWithAlpha, using a palette index and three
 * offsets driven by animation attributes.
 */
public final class ToneState extends LayoutNode {
    public boolean DYNAMIC;
    public short index;
    public short[] offsets;
    public ToneState() {
        this.index = 255;
        this.offsets = new short[3];
    }
    @Override
    public final void onAttribute(final int n, final boolean b, final AnimatedNode animState) {
        switch (n) {
            case 6:
                if (b) {
                    final short n2 = (short)animState.getValue();
                    if (this.index != n2) {
                        this.index = n2;
                        // Only a changed index invalidates, so repeated equal values cost no
                        // redraw.
                        this.invalidate();
                    }
                }
                else {
                    animState.values[4] = this.index;
                }
                break;
            case 8:
                if (b) {
                    final int[] values = animState.values;
                    final short[] offs = new short[3];
                    // Offsets wrap into 0..255. With flipState set, values 4..6 are added first:
                    // 200 + 100 gives 44.
                    if (animState.flipState != 0) {
                        offs[0] = (short)((values[0] + values[4]) & 255);
                        offs[1] = (short)((values[1] + values[5]) & 255);
                        offs[2] = (short)((values[2] + values[6]) & 255);
                    }
                    else {
                        offs[0] = (short)(values[0] & 255);
                        offs[1] = (short)(values[1] & 255);
                        offs[2] = (short)(values[2] & 255);
                    }
                    this.setOffsets(offs);
                }
                else {
                    final short[] offsets = this.offsets;
                    final int[] values2 = animState.values;
                    values2[4] = offsets[0];
                    values2[5] = offsets[1];
                    values2[6] = offsets[2];
                }
                break;
            default:
                super.onAttribute(n, b, animState);
                break;
        }
    }
    @Override
    public final void readFrom(final ObjectDecoder objectDecoder) {
        super.readFrom(objectDecoder);
        // Stored as unsigned, so a value read here is 0..255.
        this.index = (short)(objectDecoder.reader.readByte() & 255);
        this.DYNAMIC = (objectDecoder.reader.readByte() != 0);
        GameBoard.readTriple(objectDecoder, this.offsets);
    }
    @Override
    public final void draw(final TiledRenderer tiledRenderer) {
        final short left = this.left;
        final short top = this.top;
        final short n = this.width;
        final short n2 = this.height;
        // DYNAMIC is passed as bit 8 of the index. Because readFrom keeps the index at 255 or
        // less, that bit stays separate from it.
        if (this.DYNAMIC) {
            tiledRenderer.drawWithAlpha(left, top, n, n2, true, this.offsets[0], this.offsets[1], this.offsets[2], (short)(this.index | 256));
        }
        else {
            tiledRenderer.drawWithAlpha(left, top, n, n2, true, this.offsets[0], this.offsets[1], this.offsets[2], this.index);
        }
    }
    /**
     * Copies and invalidates only when some component differs. The array needs at least three
     * elements.
     */
    public final void setOffsets(final short[] array) {
        final short[] offsets = this.offsets;
        boolean b;
        if (offsets[0] == array[0] && offsets[1] == array[1] && offsets[2] == array[2]) {
            b = true;
        }
        else {
            b = false;
        }
        if (!b) {
            GameBoard.copyVec3(array, this.offsets);
            this.invalidate();
        }
    }
}
