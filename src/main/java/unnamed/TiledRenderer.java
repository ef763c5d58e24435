/*
 * Tracks a drawing origin and a clip rectangle in screen coordinates and draws image regions
 * within them. drawClipped clips one region, swaps width and height for rotated flags, and hands
 * the result to the CanvasRenderer it casts itself to. drawTiled repeats a source region across an
 * area: it clips the area once and sets batching, so each tile skips the clipping step.
 * setClipBounds takes the clip relative to the origin and stores it in absolute terms.
 */
package unnamed;

public abstract class TiledRenderer {
    public short originX;
    public short originY;
    /**
     * Clip rectangle in absolute coordinates, as stored by setClipBounds.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public int mode;
    /**
     * True while drawTiled draws tiles, so drawClipped skips clipping.
     */
    public boolean batching;
    public short[] screenBounds;

    public TiledRenderer(int[] size) {
        // Screen rectangle from 0,0 sized by size[0] and size[1].
        this.screenBounds = GameBoard.makeRect((short)0, (short)0, (short)size[0], (short)size[1]);
    }

    public final void drawClipped(ImageHeader image, short x, short y, short srcX, short srcY, short width, short height, int flags) {
        short destX = (short)(this.originX + x);
        short destY = (short)(this.originY + y);
        // Bits 16 to 18 of flags choose the rotation, and the low 8 bits give the alpha.
        int rotation = 458752 & flags;
        // these rotations swap width and height
        boolean transposed = rotation == 327680 || rotation == 393216 || rotation == 458752 || rotation == 262144;
        short drawWidth;
        short drawHeight;
        short top = destY;
        short left = destX;
        if(transposed) {
            drawWidth = height;
            drawHeight = width;
        } else {
            drawWidth = width;
            drawHeight = height;
        }

        if(!this.batching) {
            short clipLeft = this.clipX;
            short clipTop = this.clipY;
            int clipRight = this.clipWidth + clipLeft;
            int right = drawWidth + left;
            int clipBottom = this.clipHeight + clipTop;
            int bottom = drawHeight + top;
            // Intersects with the clip: x 5 and width 20 against a clip from 10 to 30 give left 10
            // and width 15.
            if(clipLeft > left) {
                left = clipLeft;
            }

            if(clipTop > top) {
                top = clipTop;
            }

            drawWidth = (short)((clipRight < right ? clipRight : right) - left);
            drawHeight = (short)((clipBottom < bottom ? clipBottom : bottom) - top);
        }

        if(drawWidth > 0 && drawHeight > 0) {
            int sourceX;
            int sourceY;
            // The source offset grows by what was cut from the left or top; with a transposed
            // rotation, those cuts apply to the other source axis.
            if(transposed) {
                sourceX = top - destY + srcX;
                sourceY = left - destX + srcY;
            } else {
                sourceX = left - destX + srcX;
                sourceY = top - destY + srcY;
            }

            ((CanvasRenderer)this).setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            ((CanvasRenderer)this).fillPaint.setAlpha(flags & 255);
            ((CanvasRenderer)this).bounds.set(sourceX, sourceY, sourceX + drawWidth, sourceY + drawHeight);
            ((CanvasRenderer)this).destRect.set(left, top, left + drawWidth, top + drawHeight);
            ((CanvasRenderer)this).canvas.drawBitmap(((ImageResource)image).bitmap, ((CanvasRenderer)this).bounds, ((CanvasRenderer)this).destRect, ((CanvasRenderer)this).fillPaint);
        }

    }

    public final void drawTile(ImageHeader image, short x, short y, short srcX, short srcY, short width, short height, short flags) {
        this.drawClipped(image, x, y, srcX, srcY, width, height, flags);
    }

    public final void drawTiled(ImageHeader image, short tileWidth, short tileHeight, short offsetX, short offsetY, short srcX, short srcY, short srcWidth, short srcHeight, short x, short y, short width, short height, int flags) {
        short baseX = this.originX;
        short baseY = this.originY;
        short left = (short)(x + baseX);
        short top = (short)(y + baseY);
        int clipRight = this.clipX + this.clipWidth;
        int areaRight = left + width;
        int clipBottom = this.clipY + this.clipHeight;
        int areaBottom = top + height;
        if(this.clipX > left) {
            left = this.clipX;
        }

        if(this.clipY > top) {
            top = this.clipY;
        }

        // The area is clipped once here, so the tiles drawn below need no clipping of their own.
        short visibleWidth = (short)((clipRight >= areaRight ? areaRight : clipRight) - left);
        short visibleHeight = (short)((clipBottom < areaBottom ? clipBottom : areaBottom) - top);
        if(visibleWidth > 0 && visibleHeight > 0) {
            int startX = left - baseX;
            int endX = startX + visibleWidth;
            int rowY = top - baseY;
            int endY = rowY + visibleHeight;
            int stepY;

            for(; rowY < endY; rowY += stepY) {
                // cellY is the row's offset within its tile, measured from y. With tileHeight 16,
                // y 0 and rowY 20, cellY is 4 and the step to the next tile boundary is 12, unless
                // the area ends sooner.
                int cellY = (rowY - y) % tileHeight;
                int cellEndY = endY - rowY + cellY;
                if(tileHeight < cellEndY) {
                    cellEndY = tileHeight;
                }

                stepY = cellEndY - cellY;
                // In each tile the image sits at offsetY and is srcHeight tall: destPadY skips the
                // gap above it, and srcPadY skips the part already drawn.
                int padY = offsetY - cellY;
                int destPadY = padY < 0 ? 0 : padY;
                int srcPadY = cellY - offsetY;
                if(srcPadY < 0) {
                    srcPadY = 0;
                }

                int srcEndY = cellEndY - offsetY;
                if(srcHeight < srcEndY) {
                    srcEndY = srcHeight;
                }

                int rowHeight = srcEndY - srcPadY;
                // A tile row the image does not reach gets zero height, and drawClipped draws
                // nothing for it.
                int drawHeight = rowHeight < 0 ? 0 : rowHeight;
                int stepX;

                for(int colX = startX; colX < endX; colX += stepX) {
                    int cellX = (colX - x) % tileWidth;
                    int cellEndX = endX - colX + cellX;
                    if(tileWidth < cellEndX) {
                        cellEndX = tileWidth;
                    }

                    stepX = cellEndX - cellX;
                    int destPadX = offsetX - cellX;
                    if(destPadX < 0) {
                        destPadX = 0;
                    }

                    int srcPadX = cellX - offsetX;
                    if(srcPadX < 0) {
                        srcPadX = 0;
                    }

                    int srcEndX = cellEndX - offsetX;
                    if(srcWidth < srcEndX) {
                        srcEndX = srcWidth;
                    }

                    int drawWidth = srcEndX - srcPadX;
                    if(drawWidth < 0) {
                        drawWidth = 0;
                    }

                    // Set before each tile and cleared only after both loops.
                    this.batching = true;
                    this.drawClipped(image, (short)(destPadX + colX), (short)(rowY + destPadY), (short)(srcPadX + srcX), (short)(srcY + srcPadY), (short)drawWidth, (short)drawHeight, flags);
                }
            }

            this.batching = false;
        }

    }

    /**
     * Example: origin 100 and x 10 give clipX 110.
     */
    public final void setClipBounds(short x, short y, short width, short height) {
        this.clipX = (short)(this.originX + x);
        this.clipY = (short)(this.originY + y);
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * Uses alpha 255, fully opaque.
     */
    public final void drawWithAlpha(short x, short y, short width, short height, boolean fill, int red, int green, int blue) {
        this.drawWithAlpha(x, y, width, height, fill, red, green, blue, 255);
    }

    public abstract void drawWithAlpha(short x, short y, short width, short height, boolean fill, int red, int green, int blue, int alpha);
}
