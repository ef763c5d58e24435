/*
 * A layout node that draws one image over its bounds, either once or tiled on the flagged axes,
 * with an alpha read from the stream that can be animated through attribute 6.
 */
package unnamed;

public class Sprite extends LayoutNode {
    public boolean tileY;
    public boolean tileX;
    public ImageHeader image;
    public short alpha = 255;

    @Override
    public void onAttribute(int id, boolean apply, AnimatedNode animatedNode) {
        // Attribute 6 is alpha. Applying it copies the animated value and invalidates only on a
        // change; otherwise the current alpha is written into slot 4 of the node's values.
        if (id == 6) {
            if (apply) {
                short value = (short) animatedNode.getValue();
                if (this.alpha != value) {
                    this.alpha = value;
                    invalidate();
                }
            } else {
                animatedNode.values[4] = this.alpha;
            }
        } else {
            super.onAttribute(id, apply, animatedNode);
        }
    }

    @Override
    public void readFrom(ObjectDecoder objectDecoder) {
        super.readFrom(objectDecoder);
        this.image = (ImageHeader) objectDecoder.readValue((byte) 21, true, false);
        // Bit 0 sets tileX and bit 1 sets tileY, and the next byte is read unsigned as an alpha
        // from 0 to 255.
        byte flags = objectDecoder.reader.readByte();
        this.tileX = (flags & 1) != 0;
        this.tileY = (flags & 2) != 0;
        this.alpha = (short) (objectDecoder.reader.readByte() & 255);
    }

    @Override
    public void draw(TiledRenderer tiledRenderer) {
        ImageHeader image = this.image;
        // Nothing is drawn when there is no image or when alpha is 0.
        if (image != null && this.alpha != 0) {
            int mode = GameBoard.withFlags(this.alpha, this.tileX, this.tileY);
            // Without tiling the image goes through drawClipped at the node's bounds; with tiling
            // on either axis, the full image size is repeated across the bounds.
            if (!this.tileX && !this.tileY) {
                tiledRenderer.drawClipped(image, this.left, this.top, (short) 0, (short) 0, this.width, this.height, mode);
            } else {
                tiledRenderer.drawTiled(image, image.width, image.height, (short) 0, (short) 0, (short) 0, (short) 0, image.width, image.height, this.left, this.top, this.width, this.height, mode);
            }
        }
    }
}
