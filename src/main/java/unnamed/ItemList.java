/*
 * Keeps a scrolling list in step with its layout group. readFrom loads the arrows, layout, flags
 * and items, then lays them out, and acceptsEvent turns key and arrow events into scroll steps.
 * Scrolling goes through moveSelection, which uses computeScroll to find the item lying beyond the
 * visible edge and moves to it, then refreshes arrow enablement and sends -105. layoutItems sets
 * the starting scroll, centering when allowed, and refreshes arrow visibility and enablement. The
 * first and last selectable items, found by visibility and ancestry, drive both the span and the
 * arrow states.
 */
package unnamed;

/**
 * Scrolling list of items inside layout, with optional next and previous arrows; the code
 * assumes prevArrow exists whenever nextArrow does. When vertical is true it measures and
 * scrolls along y (index 1, heights, scrollY); otherwise it uses x.
 */
public class ItemList extends GroupNode {
    /**
     * Only the first count entries are filled; the array length is capacity as read in readFrom.
     */
    public LayoutNode[] items;
    public int count;
    public int capacity;
    public GroupNode layout;
    public boolean vertical = true;
    public SelectableGem nextArrow;
    public SelectableGem prevArrow;
    public boolean centerItems;
    /**
     * Set while a key press holds an arrow, and blocks arrow-click scrolling in acceptsEvent until
     * a release clears it.
     */
    public boolean keyHeld;

    /**
     * Direction 1 scans forward for the first visible item that needs a positive scroll on the
     * list's axis; any other direction scans backward for the last one that needs a negative
     * scroll. When none is found nothing moves and no event is sent.
     */
    public void moveSelection(int direction, boolean force) {
        int target = -1;
        // After each computeScroll call, entry 0 is read as the x amount and entry 1 as the y
        // amount.
        short[] scrollBounds = new short[2];
        LayoutNode[] itemArray = this.items;
        if(direction == 1) {
            for(int index = 0; index < this.count; ++index) {
                this.layout.computeScroll(scrollBounds, itemArray[index], true);
                if(((this.vertical && scrollBounds[1] > 0) || (!this.vertical && scrollBounds[0] > 0)) && itemArray[index].visible) {
                    target = index;
                    break;
                }
            }
        } else {
            for(int index = this.count - 1; index >= 0; --index) {
                this.layout.computeScroll(scrollBounds, itemArray[index], false);
                if(((this.vertical && scrollBounds[1] < 0) || (!this.vertical && scrollBounds[0] < 0)) && itemArray[index].visible) {
                    target = index;
                    break;
                }
            }
        }

        if(target >= 0) {
            LayoutNode layoutNode = itemArray[target];
            if(layoutNode instanceof Page) {
                // A Page scrolls by its text line spacing instead of being brought into view.
                // Example: spacing 12, direction -1 gives scrollBy(0, -12).
                short moveAmount = (short)((short)((Page)layoutNode).textLayout.getLineHeight() * direction);
                this.layout.scrollBy((short)0, moveAmount);
            } else {
                // Other items are scrolled into view, with true passed for forward movement.
                this.layout.scrollIntoView(layoutNode, direction == 1);
            }

            // Arrows are refreshed before -105 with value 0 goes out, so receivers see the updated
            // enablement.
            this.updateArrows();
            this.dispatchEvent(this, -105, 0);
        }

    }

    @Override
    public void readFrom(ObjectDecoder in) {
        // After the superclass data, fields are read in a fixed order: next arrow, previous arrow,
        // layout, vertical and center bytes, count, capacity, then count items. Stored data must
        // follow that order.
        super.readFrom(in);
        this.nextArrow = (SelectableGem)in.readValue((byte)97, true, false);
        this.prevArrow = (SelectableGem)in.readValue((byte)97, true, false);
        this.layout = (GroupNode)in.readValue((byte)68, true, false);
        this.vertical = in.reader.readByte() != 0;
        this.centerItems = in.reader.readByte() != 0;
        this.count = in.readShort();
        this.capacity = in.readShort();
        // count must not exceed capacity, or the loop below throws ArrayIndexOutOfBoundsException.
        this.items = new LayoutNode[this.capacity];

        for(int i = 0; i < this.count; ++i) {
            this.items[i] = (LayoutNode)in.readValue((byte)67, true, false);
        }

        // Layout runs only once all items exist, since it reads the first and last items'
        // positions.
        this.layoutItems();
    }

    /**
     * Handles key values that are not navigation; returning false here sends such events on to the
     * superclass.
     */
    public boolean selectByKey(int type, int value) {
        return false;
    }

    @Override
    public boolean acceptsEvent(LayoutNode source, int type, int value) {
        boolean pressed = false;
        boolean result;
        // -108 lays out the items again and is always consumed.
        if(type == -108) {
            this.layoutItems();
            result = true;
        } else if(type == -128) {
            if(this.nextArrow != null) {
                boolean highlight = value != 0;
                this.nextArrow.setHighlight(highlight, false, true);
                this.prevArrow.setHighlight(highlight, false, true);
            }
            result = false;
        } else {
            if(type == -125) {
                boolean isNext = this.nextArrow != null && this.nextArrow.isAncestorOf(source);
                boolean isPrev = this.prevArrow != null && this.prevArrow.isAncestorOf(source);

                // Event -125 from an arrow with value 0 or 3 sends -105 with 1. Values 1 and 2
                // scroll, to the next item by 1 or the previous by -1, unless an arrow is held.
                if(value != 0 && 3 != value || !isNext && !isPrev) {
                    if((1 == value || 2 == value) && !this.keyHeld) {
                        if(isNext) {
                            this.scroll(1);
                        } else if(isPrev) {
                            this.scroll(-1);
                        }
                    }
                } else {
                    this.dispatchEvent(this, -105, 1);
                }
            } else if(type == -121 || type == -120 || type == -119) {
                // Navigation uses values 1 and 2 when vertical, otherwise 3 and 4, mapped to -1
                // and 1. Other values fall through to selectByKey.
                int dir;
                if(this.vertical) {
                    if(value == 1) {
                        dir = -1;
                    } else if(value == 2) {
                        dir = 1;
                    } else {
                        dir = 0;
                    }
                } else if(value == 3) {
                    dir = -1;
                } else if(value == 4) {
                    dir = 1;
                } else {
                    dir = 0;
                }

                if(dir != 0) {
                    // With no items the navigation key is consumed without scrolling or touching
                    // the arrows.
                    if(this.count <= 0) {
                        return true;
                    }

                    if(this.nextArrow != null) {
                        SelectableGem targetArrow;
                        if(dir == 1) {
                            targetArrow = this.nextArrow;
                        } else {
                            targetArrow = this.prevArrow;
                        }

                        // Only -120 and -119 press the arrow; -121 releases it and clears
                        // keyHeld. Direction 1 works the next arrow.
                        if(-121 != type) {
                            pressed = true;
                        }
                        this.keyHeld = pressed;
                        targetArrow.setPressed(pressed);
                    } else if(-121 == type) {
                        this.dispatchEvent(this, -105, 1);
                    }

                    // Only -119 scrolls; -120 just presses the arrow.
                    if(type == -119) {
                        this.scroll(dir);
                    }

                    return true;
                }

                if(this.selectByKey(type, value)) {
                    return true;
                }
            }

            // -125 events, keys that selectByKey declines, and all other types go to the
            // superclass.
            result = super.acceptsEvent(source, type, value);
        }

        return result;
    }

    /**
     * Enables the previous arrow only when the first selectable item still needs a negative
     * scroll, and the next arrow only when the last needs a positive one; only the y entry is
     * read.
     */
    public void updateArrows() {
        if(this.nextArrow != null && this.count > 0) {
            short[] scroll = new short[2];
            LayoutNode first = this.getFirstSelectable();
            this.layout.computeScroll(scroll, first, false);
            this.prevArrow.setEnabled(scroll[1] < 0);
            LayoutNode last = this.getLastSelectable();
            this.layout.computeScroll(scroll, last, true);
            this.nextArrow.setEnabled(scroll[1] > 0);
        }

    }

    /**
     * Arrow clicks and -119 keys both pass through here with force set to true.
     */
    public void scroll(int direction) {
        this.moveSelection(direction, true);
    }

    public LayoutNode getItem(int index) {
        return this.items[index];
    }

    /**
     * Returns the first visible item whose parent lies under layout, falling back to items[0] when
     * no item qualifies.
     */
    public final LayoutNode getFirstSelectable() {
        LayoutNode first = this.items[0];
        LayoutNode[] items = this.items;

        for(int i = 0; i < this.count; ++i) {
            if(items[i].visible && this.layout.isAncestorOf(items[i].parent)) {
                first = items[i];
                break;
            }
        }

        return first;
    }

    public final LayoutNode getLastSelectable() {
        // With count 0 the fallback index is 0 rather than -1.
        LayoutNode last = this.items[this.count > 0 ? this.count - 1 : 0];
        LayoutNode[] items = this.items;

        for(int i = this.count - 1; i >= 0; --i) {
            if(items[i].visible && this.layout.isAncestorOf(items[i].parent)) {
                last = items[i];
                break;
            }
        }

        return last;
    }

    public final void layoutItems() {
        if(this.count > 0) {
            LayoutNode first = this.getFirstSelectable();
            LayoutNode last = this.getLastSelectable();
            boolean scrollable;
            if(this.vertical) {
                // The span runs from the first item's start to the last item's far edge, truncated
                // to short; the list scrolls only when the span exceeds the layout's size.
                int totalHeight = (short)(last.getScreenY() + last.height - first.getScreenY());
                scrollable = totalHeight > this.layout.height;
            } else {
                int totalWidth = (short)(last.getScreenX() + last.width - first.getScreenX());
                scrollable = totalWidth > this.layout.width;
            }

            short scrollX = this.layout.scrollX;
            short scrollY = this.layout.scrollY;
            if(this.centerItems && !scrollable) {
                // center the items when they all fit
                int span;
                if(this.vertical) {
                    // Example: first.top 0, layout height 100, last.top 40 and last.height 20 give
                    // span 100 - 59 = 41, so scrollY is -20 after integer division.
                    span = first.top + this.layout.height - (short)(last.height + last.top - 1);
                    scrollY = (short)(-span / 2);
                } else {
                    span = first.left + this.layout.width - (short)(last.width + last.left - 1);
                    scrollX = (short)(-span / 2);
                }
            } else if(this.vertical) {
                // Otherwise the scroll starts at the first item's offset on the list's axis, and
                // the other axis keeps its current value.
                scrollY = first.top;
            } else {
                scrollX = first.left;
            }

            this.layout.setScroll(scrollX, scrollY);
        }

        // With no items this hides the arrows and leaves their enablement unchanged, since
        // updateArrows then does nothing.
        this.updateArrowVisibility();
        this.updateArrows();
    }

    public final void updateArrowVisibility() {
        if(this.nextArrow != null) {
            boolean visible;
            if(this.count > 0) {
                short[] scroll = new short[2];
                LayoutNode first = this.getFirstSelectable();
                this.layout.computeScroll(scroll, first, false);
                boolean atStartX = scroll[0] == 0;
                boolean atStartY = scroll[1] == 0;
                LayoutNode last = this.getLastSelectable();
                this.layout.computeScroll(scroll, last, true);
                boolean atEndX = scroll[0] == 0;
                boolean atEndY = scroll[1] == 0;
                // The arrows show when either end needs any scroll on either axis; they hide only
                // when both ends report zero on both axes.
                visible = !atStartX || !atStartY || !atEndX || !atEndY;
            } else {
                visible = false;
            }

            this.nextArrow.setVisible(visible);
            this.prevArrow.setVisible(visible);
        }

    }
}
