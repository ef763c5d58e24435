/*
 * Draws a frame that covers its parent, in one of two styles chosen by layoutMode. Modes 0, 1, 4
 * and 5 use nine pieces from layoutMetrics: updateLayout turns the piece sizes and the panel size
 * into the coordinate fields, and draw paints the corners, the edges and optionally the centre
 * from them. Every other mode fills ToneState cells with colour arrays from sprite bank 9, and
 * layoutFrom places them as nested rectangles. The constructor and onMove both call layoutFrom
 * before updateLayout, because updateLayout reads the size that layoutFrom copies from the parent.
 */
package unnamed;

public class GridLayoutPanel extends Sprite {
    public short bottomLeftHeight;
    public short bottomX;
    public short bottomWidth;
    public short bottomY;
    public short bottomRightHeight;
    public short rightWidth;
    public short topRightX;
    public short centerX;
    public short topWidth;
    public short bottomHeight;
    public short leftInset;
    public short topHeight;
    public short leftHeight;
    public short bottomRightWidth;
    public short bottomLeftY;
    public short rightX;
    public short bottomLeftWidth;
    public short bottomRightX;
    public short topRightHeight;
    public short bottomRightY;
    public short rightInset;
    public short topLeftHeight;
    public short centerWidth;
    public short topLeftWidth;
    public short rightHeight;
    public short topRightWidth;
    public short leftWidth;
    /**
     * Colour cells for the compact styles; draw uses only the first cellCount.
     */
    public ToneState[] cells;
    /**
     * Maps each of the nine slots to the piece index passed to layoutMetrics. Slot 0 is top-left
     * and slot 8 bottom-right, with 1 top, 2 top-right, 3 left, 4 centre, 5 right, 6 bottom-left
     * and 7 bottom. The constructor sets the identity mapping.
     */
    public int[] cellIndices;
    public int layoutMode;
    public FrameData layoutMetrics;
    /**
     * When true, the left and right edges move inward by the difference between the corner width
     * and the edge width, so narrower edges line up with the inner side of the corners.
     */
    public boolean keepGap;
    public boolean drawCenter;
    public int cellCount;

    public GridLayoutPanel(GroupNode parent, FrameData frames, int mode) {
        this(parent, frames, mode, true);
    }

    public GridLayoutPanel(GroupNode parent, FrameData frames, int mode, boolean drawCenter) {
        super();
        this.cells = new ToneState[9];

        for(int i = 0; i < 9; ++i) {
            this.cells[i] = new ToneState();
        }

        this.cellIndices = new int[9];
        this.layoutMode = mode;
        this.layoutMetrics = frames;
        this.keepGap = true;
        this.drawCenter = drawCenter;
        // In mode 2, cells 0 to 2 share colour entry 25 and cells 3 and 4 share entry 21, filling
        // eight cells. Mode 3 gives two cells entry 25.
        if(this.isCompactMode()) {
            ObjectDecoder bank = ((GameScreen2) GameBoard.context.world).getSprite((byte) 9, true);
            short[] offsets;
            switch(mode) {
                case 1:
                    offsets = (short[])bank.getValue(27);
                    this.cells[0].setRgb(offsets);
                    offsets = (short[])bank.getValue(26);
                    this.cells[1].setRgb(offsets);
                    offsets = (short[])bank.getValue(27);
                    this.cells[2].setRgb(offsets);
                    offsets = (short[])bank.getValue(31);
                    this.cells[3].setRgb(offsets);
                    offsets = (short[])bank.getValue(25);
                    this.cells[4].setRgb(offsets);
                    this.cells[5].setRgb(offsets);
                    offsets = (short[])bank.getValue(28);
                    this.cells[6].setRgb(offsets);
                    offsets = (short[])bank.getValue(29);
                    this.cells[7].setRgb(offsets);
                    offsets = (short[])bank.getValue(30);
                    this.cells[8].setRgb(offsets);
                    this.cellCount = 9;
                    break;
                case 2:
                    offsets = (short[])bank.getValue(25);
                    this.cells[0].setRgb(offsets);
                    this.cells[1].setRgb(offsets);
                    this.cells[2].setRgb(offsets);
                    offsets = (short[])bank.getValue(21);
                    this.cells[3].setRgb(offsets);
                    this.cells[4].setRgb(offsets);
                    offsets = (short[])bank.getValue(22);
                    this.cells[5].setRgb(offsets);
                    offsets = (short[])bank.getValue(23);
                    this.cells[6].setRgb(offsets);
                    offsets = (short[])bank.getValue(24);
                    this.cells[7].setRgb(offsets);
                    this.cellCount = 8;
                    break;
                case 3:
                    offsets = (short[])bank.getValue(25);
                    this.cells[0].setRgb(offsets);
                    this.cells[1].setRgb(offsets);
                    this.cellCount = 2;
            }
        }

        // layoutFrom must run before updateLayout below, since updateLayout reads the width and
        // height copied from the parent. The panel is then put at the head of the parent's child
        // list.
        this.layoutFrom(parent);
        this.setParent(parent);
        this.parent.prependChild(this);
        this.invalidate();

        for(int i = 0; i < 9; ++i) {
            this.cellIndices[i] = i;
        }

        this.updateLayout();
    }

    @Override
    public void onMove(int position, int delta) {
        this.layoutFrom(this.parent);
        this.updateLayout();
    }

    @Override
    public final void draw(TiledRenderer renderer) {
        // Compact cells are drawn in index order, so later cells paint over earlier ones, and only
        // while the panel is visible.
        if(this.isCompactMode()) {
            if(this.visible) {
                for(int i = 0; i < this.cellCount; ++i) {
                    this.cells[i].draw(renderer);
                }
            }
        } else {
            FrameData frames = this.layoutMetrics;
            // The first flag is true for the top and bottom runs and the second for the left and
            // right sides. The centre piece, drawn last, sets both.
            frames.draw(this.cellIndices[0], renderer, (short)0, (short)0, this.topLeftWidth, this.topLeftHeight, this.alpha, false, false);
            frames.draw(this.cellIndices[1], renderer, this.topLeftWidth, (short)0, this.topWidth, this.topHeight, this.alpha, true, false);
            frames.draw(this.cellIndices[2], renderer, this.topRightX, (short)0, this.topRightWidth, this.topRightHeight, this.alpha, false, false);
            frames.draw(this.cellIndices[3], renderer, this.leftInset, this.topLeftHeight, this.leftWidth, this.leftHeight, this.alpha, false, true);
            frames.draw(this.cellIndices[5], renderer, this.rightX, this.topRightHeight, this.rightWidth, this.rightHeight, this.alpha, false, true);
            frames.draw(this.cellIndices[6], renderer, this.leftInset, this.bottomLeftY, this.bottomLeftWidth, this.bottomLeftHeight, this.alpha, false, false);
            frames.draw(this.cellIndices[7], renderer, this.bottomX, this.bottomY, this.bottomWidth, this.bottomHeight, this.alpha, true, false);
            frames.draw(this.cellIndices[8], renderer, this.bottomRightX, this.bottomRightY, this.bottomRightWidth, this.bottomRightHeight, this.alpha, false, false);
            if(this.drawCenter) {
                // The centre starts at the top-left corner's height and uses rightHeight as its
                // own height.
                frames.draw(this.cellIndices[4], renderer, this.centerX, this.topLeftHeight, this.centerWidth, this.rightHeight, this.alpha, true, true);
            }
        }
    }

    public final void layoutFrom(GroupNode parent) {
        if(this.isCompactMode()) {
            short height = parent.height;
            short width = parent.width;
            switch(this.layoutMode) {
                case 2:
                    // Mode 2 stacks offset rectangles. Cells 0 to 2 are inset 2, 1 and 0 pixels
                    // horizontally and 0, 1 and 2 vertically, which gives stepped corners. Cells 3
                    // and 4 repeat the pattern one step further in.
                    this.cells[0].setBounds((short)2, (short)0, (short)(width - 4), height);
                    this.cells[1].setBounds((short)1, (short)1, (short)(width - 2), (short)(height - 2));
                    this.cells[2].setBounds((short)0, (short)2, width, (short)(height - 4));
                    this.cells[3].setBounds((short)2, (short)1, (short)(width - 4), (short)(height - 2));
                    this.cells[4].setBounds((short)1, (short)2, (short)(width - 2), (short)(height - 4));
                    // Cells 5 to 7 are bands, each half as tall as the one before and placed
                    // inside it. For height 40, cell 5 is at y 10 with height 20, cell 6 at y 15
                    // with height 10, and cell 7 at y 17 with height 5.
                    short half = (short)(height / 2);
                    short halfY = (short)(half / 2);
                    this.cells[5].setBounds((short)1, halfY, (short)(width - 2), half);
                    short quarter = (short)(half / 2);
                    short quarterY = (short)(halfY + quarter / 2);
                    this.cells[6].setBounds((short)1, quarterY, (short)(width - 2), quarter);
                    short eighth = (short)(quarter / 2);
                    this.cells[7].setBounds((short)1, (short)(quarterY + eighth / 2), (short)(width - 2), eighth);
                    break;
                case 3:
                    // Mode 3 overlaps a rectangle inset 1 horizontally with one inset 1
                    // vertically, which leaves the four corner pixels uncovered.
                    this.cells[0].setBounds((short)1, (short)0, (short)(width - 2), height);
                    this.cells[1].setBounds((short)0, (short)1, width, (short)(height - 2));
            }
        }

        // In both styles the panel covers the parent, starting from its own origin.
        this.left = 0;
        this.top = 0;
        this.width = parent.width;
        this.height = parent.height;
    }

    public final boolean isCompactMode() {
        // True for any layoutMode other than 0, 1, 4 and 5.
        return this.layoutMode != 0 && this.layoutMode != 5 && this.layoutMode != 1 && this.layoutMode != 4;
    }

    // Sizes and positions of the nine border pieces around the panel.
    public final void updateLayout() {
        // Does nothing in the compact styles. Example with keepGap: a 100 by 60 panel with 10-wide
        // corners and 6-wide side edges gives leftInset and rightInset of 4, topWidth 80,
        // topRightX 90, rightX 90, centerX 10 and centerWidth 80. The sides then sit flush with
        // the corners' inner edges.
        if(!this.isCompactMode()) {
            int topIndex = this.cellIndices[1];
            int topRightIndex = this.cellIndices[2];
            int leftIndex = this.cellIndices[3];
            int rightIndex = this.cellIndices[5];
            int bottomLeftIndex = this.cellIndices[6];
            int bottomIndex = this.cellIndices[7];
            int bottomRightIndex = this.cellIndices[8];
            FrameData metrics = this.layoutMetrics;
            int topLeftIndex = this.cellIndices[0];
            this.topLeftWidth = metrics.getSourceWidth(topLeftIndex);
            this.topLeftHeight = metrics.getSourceHeight(topLeftIndex);
            this.topHeight = metrics.getSourceHeight(topIndex);
            this.topRightWidth = metrics.getSourceWidth(topRightIndex);
            this.topRightHeight = metrics.getSourceHeight(topRightIndex);
            this.leftWidth = metrics.getSourceWidth(leftIndex);
            this.rightWidth = metrics.getSourceWidth(rightIndex);
            this.bottomLeftWidth = metrics.getSourceWidth(bottomLeftIndex);
            this.bottomLeftHeight = metrics.getSourceHeight(bottomLeftIndex);
            this.bottomHeight = metrics.getSourceHeight(bottomIndex);
            this.bottomRightWidth = metrics.getSourceWidth(bottomRightIndex);
            this.bottomRightHeight = metrics.getSourceHeight(bottomRightIndex);
            // Insets are reset first, so they stay 0 whenever keepGap is off.
            this.leftInset = 0;
            this.rightInset = 0;
            if(this.keepGap) {
                this.leftInset = (short)(this.topLeftWidth - this.leftWidth);
                this.rightInset = (short)(this.topRightWidth - this.rightWidth);
            }

            // bounds[2] and bounds[3] are the width and height that layoutFrom copied from the
            // parent.
            short[] bounds = this.getBounds();
            short width = bounds[2];
            short height = bounds[3];
            this.topWidth = (short)(width - this.topLeftWidth - this.topRightWidth);
            this.topRightX = (short)(width - this.topRightWidth);
            this.leftHeight = (short)(height - this.topLeftHeight - this.bottomLeftHeight);
            this.rightX = (short)(width - this.rightWidth - this.rightInset);
            this.rightHeight = (short)(height - this.topRightHeight - this.bottomRightHeight);
            this.bottomLeftY = (short)(height - this.bottomLeftHeight);
            // The bottom run starts after the bottom-left corner, which is drawn at leftInset. Its
            // width also leaves out both insets.
            this.bottomX = (short)(this.bottomLeftWidth + this.leftInset);
            this.bottomY = (short)(height - this.bottomHeight);
            this.bottomWidth = (short)(width - this.leftInset - this.bottomLeftWidth - this.bottomRightWidth - this.rightInset);
            this.bottomRightX = (short)(width - this.bottomRightWidth - this.rightInset);
            this.bottomRightY = (short)(height - this.bottomRightHeight);
            // The centre fields are left untouched when drawCenter is false; draw skips the centre
            // in that case.
            if(this.drawCenter) {
                this.centerX = (short)(this.leftInset + this.leftWidth);
                this.centerWidth = (short)(width - this.leftInset - this.leftWidth - this.rightWidth - this.rightInset);
            }

        }
    }

    // cleanup
    public final void unlink() {
        // Clears only the parent link; the cells and metrics stay referenced.
        this.setParent(null);
    }
}
