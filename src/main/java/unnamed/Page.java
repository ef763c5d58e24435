/*
 * Lays a text node out as lines and draws them. relayout scans the text up to its terminator, cuts
 * lines at byte 10 and, when wrapped, at the last space that still fits, recording each line's
 * start and end and the widest width. draw reuses those ranges, aligning the block by the measured
 * height and each line by its own width. setText, setTextLayout and readFrom all relayout, so the
 * ranges always match the current text and layout.
 */
package unnamed;

/**
 * Text label node (archive tag 71): draws its text through a TextLayout, aligned in its bounds,
 * one line per new line (byte 10) and, when wrapped, broken between words to fit its width; a
 * wrapped page takes the height of its lines.
 */
public final class Page extends LayoutNode {
    public CStringBuffer text = new CStringBuffer();
    public TextLayout textLayout;
    /** Horizontal alignment: 0 start, 1 centre, 2 end. */
    public byte align;
    public boolean wrapped;
    /** Set when a line ends one before the next line's start. */
    public boolean trailing;
    /** Per line its start | its end << 16, then the text length: lineCount + 1 entries. */
    public int[] lineStarts = new int[1];
    public int lineCount;
    /** Vertical alignment: 0 top, 1 centre, 2 bottom. */
    public int verticalAlign;
    /** The widest line and the height of all lines. */
    public short[] preferredSize = new short[2];

    public final void setText(CStringBuffer value) {
        text = value;
        relayout(true);
    }

    public final void setTextLayout(TextLayout layout) {
        textLayout = layout;
        relayout(true);
    }

    /**
     * Breaks the text into lines and measures them; with resize, a wrapped page takes their height.
     */
    public final void relayout(boolean resize) {
        invalidate();
        if (textLayout == null) {
            return;
        }
        byte[] bytes = text.bytes;
        int length = GameBoard.stringLength(bytes);
        // At most length + 1 lines exist, since each line moves start on by at least one, and one
        // more slot holds the closing length.
        int[] lines = new int[length + 2];
        int count = 0;
        int widest = 0;
        int start = 0;
        while (start <= length) {
            int end = start;
            while (end < length && bytes[end] != 10) {
                end++;
            }
            if (wrapped) {
                // The longest run of whole words that fits; a single word too wide stands alone.
                int fit = start;
                // Break points are spaces and the line end; the first one is taken
                // unconditionally, later ones only while the run measures at most width.
                for (int i = start; i <= end; i++) {
                    if ((i == end || bytes[i] == 32) && i > start
                            && (fit == start || textLayout.measureText(text, start, i - start, false) <= width)) {
                        fit = i;
                    }
                }
                // end now sits on the chosen space, so start = end + 1 skips that space; a newline
                // is skipped the same way.
                end = fit;
            }
            int lineWidth = textLayout.measureText(text, start, end - start, false);
            if (lineWidth > widest) {
                widest = lineWidth;
            }
            // The 16-bit halves cap positions at 65535 for the packing to read back correctly.
            lines[count++] = start | end << 16;
            start = end + 1;
            // A text ending in byte 10 still gets a final empty line, since start then equals
            // length and the loop runs once more.
            if (end == length) {
                break;
            }
        }
        lines[count] = length;
        lineStarts = lines;
        lineCount = count;
        preferredSize[0] = (short) widest;
        // Height is the line count times the layout's line height; two lines at 12 give 24.
        preferredSize[1] = (short) (count * textLayout.getLineHeight());
        // Only a wrapped page changes its own height; the width is kept.
        if (wrapped && resize) {
            setSize(width, preferredSize[1]);
        }
        invalidate();
    }

    @Override
    public void readFrom(ObjectDecoder reader) {
        super.readFrom(reader);
        // Fields are read in archive order: layout (tag 36), text (tag 35), then three bytes;
        // reordering would shift every following value.
        textLayout = (TextLayout) reader.readValue((byte) 36, true, false);
        CStringBuffer value = (CStringBuffer) reader.readValue((byte) 35, true, false);
        align = reader.reader.readByte();
        verticalAlign = reader.reader.readByte();
        wrapped = reader.reader.readByte() != 0;
        // A missing string becomes an empty buffer, so layout and drawing never meet a null text.
        setText(value == null ? new CStringBuffer() : new CStringBuffer(value));
    }

    @Override
    public void draw(TiledRenderer renderer) {
        if (textLayout == null) {
            return;
        }
        short spacing = (short) textLayout.getLineHeight();
        // The block is placed in the node's height using the measured height, then each line in
        // the width using its own measured width.
        short y = (short) (top + GameBoard.alignOffset((byte) verticalAlign, height, preferredSize[1]));
        for (int i = 0; i < lineCount; i++) {
            int start = lineStarts[i] & 0xFFFF;
            int end = lineStarts[i] >>> 16;
            short lineWidth = (short) textLayout.measureText(text, start, end - start, false);
            short x = (short) (left + GameBoard.alignOffset(align, width, lineWidth));
            textLayout.drawText(renderer, text, x, y, start, end - start, (short) 255);
            y += spacing;
        }
    }
}
