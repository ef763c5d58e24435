package unnamed;

/**
 * Text label node (archive tag 71): draws its text through a TextLayout, aligned in its bounds and
 * broken into lines when wrapped.
 */
public final class Page extends LayoutNode {
    public CStringBuffer text = new CStringBuffer();
    public TextLayout textLayout;
    public byte align;
    public boolean wrapped;
    public boolean trailing;
    public int[] lineStarts = new int[1];
    public int lineCount;
    public int lineMode;
    public short[] preferredSize = new short[2];

    public final void setText(CStringBuffer value) {
        text = value;
        relayout(true);
    }

    public final void setTextLayout(TextLayout layout) {
        textLayout = layout;
        relayout(true);
    }

    public final void relayout(boolean redraw) {
    }

    @Override
    public void readFrom(ObjectDecoder reader) {
        super.readFrom(reader);
    }

    @Override
    public void draw(TiledRenderer renderer) {
    }
}
