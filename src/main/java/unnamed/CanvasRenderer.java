/*
 * Draws filled or outlined rectangles on an Android Canvas, reusing one Paint and one Rect, so
 * each call overwrites their shared state.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

public final class CanvasRenderer extends TiledRenderer {
    /**
     * Must be set before any drawing call.
     */
    public Canvas canvas;
    public Paint fillPaint = new Paint();
    public Rect bounds = new Rect();
    public Rect destRect = new Rect();

    public CanvasRenderer(int[] values) {
        super(values);
    }

    public final void fillRect(int x, int y, int width, int height) {
        bounds.set(x, y, x + width, y + height);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, fillPaint);
    }

    @Override
    public final void drawWithAlpha(short x, short y, short w, short h, boolean fill, int red, int green, int blue, int alpha) {
        // The stored clip is reapplied with Region.Op.REPLACE before each draw, replacing whatever
        // clip the canvas held.
        setClip(clipX, clipY, clipWidth, clipHeight);
        // x and y are offsets from originX and originY, truncated to short.
        short destX = (short)(originX + x);
        short destY = (short)(originY + y);
        fillPaint.setARGB(alpha & 255, red, green, blue);
        if (fill) {
            fillRect(destX, destY, w, h);
        } else {
            // Outlines stop one pixel short: a 10 by 10 outline at 0,0 uses bounds 0..9, while the
            // fill uses 0..10.
            bounds.set(destX, destY, destX + w - 1, destY + h - 1);
            fillPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(bounds, fillPaint);
        }
    }

    public final void setClip(int x, int y, int width, int height) {
        bounds.set(x, y, x + width, y + height);
        canvas.clipRect(bounds, Region.Op.REPLACE);
    }
}
