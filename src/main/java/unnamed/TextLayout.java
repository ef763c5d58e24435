package unnamed;

public final class TextLayout {
    public FrameData tables;
    public Measurer decoder;
    public final int getSpacing() {
        return ((CharMap) this.decoder).glyphData[0 + 1];
    }
    public final int measureChar(byte ch, boolean flag1, boolean flag2, boolean flag3) {
        Measurer decoder = this.decoder;
        return decoder.measureLine(this.tables, ch, flag1, flag2, flag3);
    }
    /**
     * Measures strLength bytes from strIndex; a negative strLength measures up to the string
     * terminator, and zero returns 0 without reading the buffer.
     */
    public final int measureText(final CStringBuffer str, int strIndex, int strLength, final boolean flag) {
        int width;
        if (strLength == 0) {
            width = 0;
        } else {
            final Measurer decoder = this.decoder;
            final FrameData layouts = this.tables;
            width = 0;
            int nChars = strLength;
            if (nChars < 0) {
                nChars = GameBoard.stringLength(str.bytes) - strIndex;
            }
            if (nChars > 0) {
                boolean first = true;
                byte last;
                // drop trailing terminators, newlines and characters without a glyph
                do {
                    // Trimming stops at an empty count, so a string of only trailing bytes
                    // measures 0 and the loop below never runs.
                    last = str.bytes[strIndex + nChars - 1];
                } while ((last == -1 ||
                        last == 10 ||
                        ((CharMap) decoder).lookupIndex(last) == 255) && --nChars > 0);
                while (nChars > 0) {
                    final byte b5 = str.bytes[strIndex];
                    ++strIndex;
                    --nChars;
                    // The first and last flags let measureLine treat the ends of the run
                    // differently; nChars <= 0 marks the final byte.
                    width += ((CharMap) decoder).measureLine(layouts, b5, first, nChars <= 0, flag);
                    first = false;
                }
            }
        }
        return width;
    }
    /**
     * A negative strLength draws up to the terminator. Characters that map to 0 or have no glyph
     * (255) still use up a byte but draw nothing and do not advance x.
     */
    public final void drawText(final TiledRenderer tiledRenderer, final CStringBuffer str, short n, final short n2, int strIndex, int strLength, final short n3) {
        final Measurer decoder = this.decoder;
        final FrameData layouts = this.tables;
        if (strLength == 0) {
            return;
        }
        int n4 = strLength < 0 ? GameBoard.stringLength(str.bytes) - strIndex : strLength;
        if (n4 <= 0) {
            return;
        }
        boolean first = true;
        while (true) {
            final byte code = str.bytes[strIndex];
            ++strIndex;
            // mapChar is told whether this byte is the last one to draw.
            final byte mapChar = ((CharMap) decoder).mapChar(code, n4 == 1);
            if (mapChar != 0) {
                final int lookupIndex = ((CharMap) decoder).lookupIndex(mapChar);
                if (lookupIndex != 255) {
                    final short[] frames = layouts.frames;
                    // Each glyph owns 8 shorts in frames: slot 4 is its draw width, 6 the gap
                    // after it, and 7 is passed to draw.
                    final int base = lookupIndex << 3;
                    final short spacing = frames[base + 6];
                    final short drawWidth = frames[base + 4];
                    // The first drawn glyph is pulled left by its own width. With n = 100, width 8
                    // and gap 2 it draws at 92, and the next glyph starts at 102.
                    if (first) {
                        n -= drawWidth;
                    }
                    layouts.draw(lookupIndex, tiledRenderer, n, n2, spacing, frames[base + 7], n3, false, false);
                    n = (short)(n + spacing + drawWidth);
                    first = false;
                }
            }
            --n4;
            if (n4 == 0) {
                return;
            }
        }
    }
}
