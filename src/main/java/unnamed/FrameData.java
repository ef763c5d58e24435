package unnamed;

/**
 * Each frame takes eight shorts in frames, starting at frameIndex * 8. Shorts 2 and 3 are the
 * source width and height.
 */
public final class FrameData {
    public short[] frames;
    public ImageHeader tileSheet;

    public final short getSourceWidth(int frameIndex) {
        return this.frames[(frameIndex << 3) + 2];
    }

    /**
     * Untiled frames are drawn clipped at x, y plus shorts 4 and 5. Tiled frames go through
     * drawTiled, which also gets shorts 6 and 7 and the offset relative to x, y.
     */
    public final void draw(int frameIndex, TiledRenderer renderer, short x, short y, short width, short height, short alpha, boolean tileX, boolean tileY) {
        int drawFlags = GameBoard.withFlags(alpha, tileX, tileY);
        int base = frameIndex << 3;
        short[] currentFrame = this.frames;
        short drawX = (short)(currentFrame[base + 4] + x);
        short drawY = (short)(currentFrame[base + 5] + y);
        if (!tileX && !tileY) {
            renderer.drawClipped(this.tileSheet, drawX, drawY, currentFrame[base + 0], currentFrame[base + 1], currentFrame[base + 2], currentFrame[base + 3], drawFlags);
        } else {
            renderer.drawTiled(this.tileSheet, currentFrame[base + 6], currentFrame[base + 7], (short)(drawX - x), (short)(drawY - y),
                currentFrame[base + 0], currentFrame[base + 1], currentFrame[base + 2], currentFrame[base + 3], x, y, width, height, drawFlags);
        }
    }

    public final short getSourceHeight(int frameIndex) {
        return this.frames[(frameIndex << 3) + 3];
    }
}
