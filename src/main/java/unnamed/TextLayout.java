/*
 * Measures and draws byte strings using glyphFrames and a measurer that both methods cast to
 * CharMap, and a negative length means up to the string's terminator. measureText drops trailing
 * newlines, -1 bytes and characters without a glyph, then sums the per-character widths, flagging
 * the first and last. drawText maps each byte, draws the ones that have a glyph and advances x by
 * each glyph's offset and advance.
 */
package unnamed;

public final class TextLayout {
    public FrameData glyphFrames;
    public Measurer measurer;
    public final int getLineHeight() {
        // The line height is entry 1 of the CharMap's glyphData, so measurer must be a CharMap.
        return ((CharMap) this.measurer).glyphData[1];
    }
    public final int measureChar(byte ch, boolean first, boolean last, boolean tightEnd) {
        return measurer.measureLine(this.glyphFrames, ch, first, last, tightEnd);
    }
    public final int measureText(final CStringBuffer str, int strIndex, int strLength, final boolean tightEnd) {
        int width;
        if (strLength == 0) {
            width = 0;
        } else {
            width = 0;
            int nChars = strLength;
            if (nChars < 0) {
                // A negative strLength measures from strIndex up to the terminator.
                nChars = GameBoard.stringLength(str.bytes) - strIndex;
            }
            if (nChars > 0) {
                boolean first = true;
                byte last;
                // drop trailing terminators, newlines and characters without a glyph
                do {
                    last = str.bytes[strIndex + nChars - 1];
                } while ((last == -1 ||
                        last == 10 ||
                        ((CharMap) measurer).lookupIndex(last) == 255) && --nChars > 0);
                while (nChars > 0) {
                    final byte ch = str.bytes[strIndex];
                    ++strIndex;
                    --nChars;
                    // last is true only for the final kept character, so tightEnd reaches
                    // measureLine once.
                    width += ((CharMap) measurer).measureLine(glyphFrames, ch, first, nChars <= 0, tightEnd);
                    first = false;
                }
            }
        }
        return width;
    }
    public final void drawText(final TiledRenderer tiledRenderer, final CStringBuffer str, short x, final short y, int strIndex, int strLength, final short alpha) {
        if (strLength == 0) {
            return;
        }
        // Unlike measureText, this method trims no trailing characters.
        int remaining = strLength < 0 ? GameBoard.stringLength(str.bytes) - strIndex : strLength;
        if (remaining <= 0) {
            return;
        }
        boolean first = true;
        while (true) {
            final byte code = str.bytes[strIndex];
            ++strIndex;
            // The last input byte is mapped with its flag set. A result of 0 draws nothing but
            // still uses up one byte.
            final byte mapChar = ((CharMap) measurer).mapChar(code, remaining == 1);
            if (mapChar != 0) {
                final int lookupIndex = ((CharMap) measurer).lookupIndex(mapChar);
                if (lookupIndex != 255) {
                    final short[] frames = glyphFrames.frames;
                    // Each glyph owns 8 shorts in frames: slot 4 is its x offset, 6 its advance,
                    // and 7 is passed to draw.
                    final int base = lookupIndex << 3;
                    final short advance = frames[base + 6];
                    final short offsetX = frames[base + 4];
                    // The first drawn glyph is pulled left by its x offset, which draw adds back.
                    // With x = 100, offset 8 and advance 2 it draws at 100, and the next x is 102.
                    if (first) {
                        x -= offsetX;
                    }
                    glyphFrames.draw(lookupIndex, tiledRenderer, x, y, advance, frames[base + 7], alpha, false, false);
                    x = (short)(x + advance + offsetX);
                    first = false;
                }
            }
            // remaining counts input bytes, drawn or not, so the loop ends after exactly the
            // requested number of bytes.
            --remaining;
            if (remaining == 0) {
                return;
            }
        }
    }
}
