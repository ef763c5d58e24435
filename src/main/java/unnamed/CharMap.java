/*
 * Maps bytes to glyph indices through rangeMap and measures a character's advance from a font's
 * eight-short frame records.
 */
package unnamed;

public final class CharMap extends Measurer {
    public short[] rangeMap = null;
    public short[] glyphIndex;
    public byte[] glyphData = null;

    /**
     * Line breaks, codes 29 and 31, and 255 map to 0; codes 30 and 160 become a space; 173 becomes
     * a hyphen only when showHyphen is set.
     */
    public final byte mapChar(byte ch, boolean showHyphen) {
        short value;

        switch (ch & 255) {
            case 10: case 13: case 29: case 31: case 255:
                value = 0;
                break;
            case 30: case 160:
                value = 32;
                break;
            case 173:
                value = showHyphen ? (short)45 : (short)0;
                break;
            default:
                value = ch;
            }

        return (byte)value;
    }

    public final int lookupIndex(byte ch) {
        // rangeMap[0] is the first covered byte, rangeMap[1] the count, and indices start at
        // offset 2. Example: start 32, count 96, byte 65 reads rangeMap[35]; bytes outside the
        // range give 255.
        int offset = (short)((ch & 255) - (this.rangeMap[0] & 255));
        int index;
        if(offset < 0 || offset >= (this.rangeMap[1] & 255)) {
            index = 255;
        } else {
            index = this.rangeMap[offset + 2] & 255;
        }
        return index;
    }

    @Override
    public final int measureLine(FrameData font, byte ch, boolean first, boolean last, boolean tightEnd) {
        short[] frames = font.frames;
        int charIndex = this.lookupIndex(this.mapChar(ch, last));
        int baseWidth;
        if (charIndex == 255) {
            baseWidth = 0;
        } else {
            // The last character with tightEnd uses short 2, others short 6, and every non-first
            // character adds short 4.
            int index8 = charIndex << 3;
            if (last && tightEnd) {
                baseWidth = frames[index8 + 2];
            } else {
                baseWidth = frames[index8 + 6];
            }
            baseWidth = first ? baseWidth : baseWidth + frames[index8 + 4];
        }
        return baseWidth;
    }
}
