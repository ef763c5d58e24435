/*
 * A layout node that owns a singly linked list of children, chained through each child's sibling
 * field from firstChild to lastChild. It shifts its children by its position minus its scroll
 * offset, both when drawing and when hit-testing, and can clip their drawing to its own visible
 * area. List edits find a node's predecessor by walking from firstChild, so they take time linear
 * in the child count. computeScroll works out how far to scroll so a descendant comes into view,
 * and scrollIntoView applies that.
 */
package unnamed;

public class GroupNode extends LayoutNode {
    /**
     * Head of the child chain; lastChild is its tail, and both are null when there are no
     * children.
     */
    public LayoutNode firstChild;
    public LayoutNode lastChild;
    public short scrollX;
    public short scrollY;
    public boolean clipChildren;
    public byte depth = -1;

    /**
     * Follows sibling links index times. An index equal to the child count gives null, and a
     * larger one fails on a null sibling.
     */
    public final LayoutNode getChild(int index) {
        LayoutNode child = this.firstChild;

        for(int i = 0; i < index; ++i) {
            child = child.sibling;
        }

        return child;
    }

    @Override
    public final void onAttribute(int id, boolean apply, AnimatedNode animatedNode) {
        // Attribute 6 is passed down to every child before this node handles it.
        if(id == 6) {
            for(LayoutNode child = this.firstChild; child != null; child = child.sibling) {
                child.onAttribute(id, apply, animatedNode);
            }
        }

        super.onAttribute(id, apply, animatedNode);
    }

    public final void drawChildren(TiledRenderer renderer) {
        for(LayoutNode child = this.firstChild; child != null; child = child.sibling) {
            if(child.visible) {
                child.draw(renderer);
            }
        }
    }

    @Override
    public void readFrom(ObjectDecoder decoder) {
        // Order read: base fields, scroll x and y, clip flag, depth byte, child count, then each
        // child, which attaches itself through setParent.
        super.readFrom(decoder);
        this.scrollX = decoder.readShort();
        this.scrollY = decoder.readShort();
        this.clipChildren = decoder.reader.readByte() != 0;
        this.depth = decoder.reader.readByte();
        short count = decoder.readShort();

        for(int i = 0; i < count; ++i) {
            ((LayoutNode)decoder.readValue((byte)67, true, false)).setParent(this);
        }

    }

    /**
     * Does nothing when firstChild equals lastChild, which covers no children and one child. The
     * node is unlinked first so it does not appear in the chain twice.
     */
    public final void prependChild(LayoutNode node) {
        if(this.lastChild != this.firstChild) {
            this.removeChild(node);
            node.sibling = this.firstChild;
            this.firstChild = node;
        }
    }

    public final void scrollIntoView(LayoutNode node, boolean alignEnd) {
        short[] delta = new short[2];
        this.computeScroll(delta, node, alignEnd);
        this.scrollBy(delta[0], delta[1]);
    }

    public final void setScroll(short x, short y) {
        this.scrollX = x;
        this.scrollY = y;
        super.invalidate();
    }

    /**
     * Children release first, then this node, and then event -122 is sent with 1 if attached, else
     * 0.
     */
    @Override
    public final void releaseFocus(boolean attached) {
        for(LayoutNode child = this.firstChild; child != null; child = child.sibling) {
            child.releaseFocus(attached);
        }

        super.releaseFocus(attached);
        this.dispatchEvent(this, -122, attached ? 1 : 0);
    }

    /**
     * Adds up each ancestor's position minus its scroll, from node's parent up to this group, to
     * place node in this group's content coordinates. If this group is not an ancestor, both
     * deltas are 0.
     */
    public final void computeScroll(short[] out, LayoutNode node, boolean alignEnd) {
        GroupNode ancestor = node.parent;
        int offsetY = 0;
        int offsetX = 0;

        for(; ancestor != null && ancestor != this; ancestor = ancestor.parent) {
            offsetX += ancestor.left - ancestor.scrollX;
            offsetY += ancestor.top - ancestor.scrollY;
        }

        if(ancestor == null) {
            out[0] = 0;
            out[1] = 0;
        } else {
            // deltaX is how far node's left edge lies from the view's left; deltaXEnd is how far
            // its right edge passes the view's right.
            int deltaX = node.left + offsetX - this.scrollX;
            int deltaY = offsetY + node.top - this.scrollY;
            int deltaXEnd = node.width + deltaX - this.width;
            int deltaYEnd = node.height + deltaY - this.height;
            boolean wider = node.width > this.width;
            boolean taller = node.height > this.height;
            // A node wider than the view aligns its left edge, or its right edge when alignEnd is
            // set.
            if(wider) {
                if(alignEnd) {
                    deltaX = deltaXEnd;
                }
            } else {
                // A node that fits moves only as far as needed. A left edge at -10 scrolls by -10,
                // a right edge 15 past the view scrolls by 15, and a node fully inside gives 0.
                if(deltaX >= 0) {
                    deltaX = 0;
                }

                if(deltaXEnd > 0) {
                    deltaX = deltaXEnd;
                }
            }

            if(taller) {
                if(alignEnd) {
                    deltaY = deltaYEnd;
                }
            } else {
                if(deltaY >= 0) {
                    deltaY = 0;
                }

                if(deltaYEnd > 0) {
                    deltaY = deltaYEnd;
                }
            }

            out[0] = (short)deltaX;
            out[1] = (short)deltaY;
        }
    }

    @Override
    public final void draw(TiledRenderer renderer) {
        // The origin moves by position minus scroll for the children and is moved back at the end.
        short dx = (short)(this.left - this.scrollX);
        short dy = (short)(this.top - this.scrollY);
        renderer.originX += dx;
        renderer.originY += dy;
        if(this.clipChildren) {
            // Turns the current clip into this group's content coordinates and intersects it with
            // the visible rectangle at scrollX, scrollY with this node's size.
            short clipLeft = (short)(renderer.clipX - renderer.originX);
            short clipTop = (short)(renderer.clipY - renderer.originY);
            short clipWidth = renderer.clipWidth;
            short clipHeight = renderer.clipHeight;
            short visibleX = this.scrollX;
            short visibleY = this.scrollY;
            short ownWidth = this.width;
            int clipRight = clipLeft + clipWidth;
            int ownRight = ownWidth + visibleX;
            int clipBottom = clipTop + clipHeight;
            int ownBottom = this.height + visibleY;
            if(clipLeft > visibleX) {
                visibleX = clipLeft;
            }

            if(clipTop > visibleY) {
                visibleY = clipTop;
            }

            short visibleWidth = (short)((clipRight < ownRight ? clipRight : ownRight) - visibleX);
            short visibleHeight = (short)((clipBottom < ownBottom ? clipBottom : ownBottom) - visibleY);
            // Children are skipped when the intersection is empty. The old clip is restored
            // afterwards, and setClipBounds adds the origin back, giving the original clipX and
            // clipY.
            if(visibleWidth > 0 && visibleHeight > 0) {
                renderer.setClipBounds(visibleX, visibleY, visibleWidth, visibleHeight);
                this.drawChildren(renderer);
                renderer.setClipBounds(clipLeft, clipTop, clipWidth, clipHeight);
            }
        } else {
            this.drawChildren(renderer);
        }

        renderer.originX -= dx;
        renderer.originY -= dy;
    }

    /**
     * The node goes last, so it draws on top and is hit first.
     */
    public final void bringToFront(LayoutNode node) {
        if(this.lastChild != this.firstChild) {
            this.removeChild(node);
            this.appendChild(node);
        }
    }

    public final void scrollBy(short dx, short dy) {
        this.scrollX += dx;
        this.scrollY += dy;
        super.invalidate();
    }

    @Override
    public LayoutNode findAt(short x, short y) {
        if(this.visible && this.containsPoint(x, y)) {
            // Converts the point to content coordinates. Children are tried from last to first, so
            // the one drawn on top wins, and the group itself is the fallback.
            short localX = (short)(x - this.left + this.scrollX);
            short localY = (short)(y - this.top + this.scrollY);

            for(LayoutNode child = this.lastChild; child != null; child = this.getPreviousSibling(child)) {
                LayoutNode hit = child.findAt(localX, localY);
                if(hit != null) {
                    return hit;
                }
            }

            return super.findAt(x, y);
        }

        return null;
    }

    public final void appendChild(LayoutNode node) {
        LayoutNode last = this.lastChild;
        // Cleared so the node ends the chain.
        node.sibling = null;
        if(last != null) {
            last.sibling = node;
        } else {
            this.firstChild = node;
        }

        this.lastChild = node;
        node.invalidate();
    }

    /**
     * Node must be in this list; getPreviousSibling returns the last child when it is not found.
     */
    public final void removeChild(LayoutNode node) {
        LayoutNode next = node.sibling;
        LayoutNode previous = this.getPreviousSibling(node);
        if(next == null) {
            this.lastChild = previous;
        }

        if(previous != null) {
            previous.sibling = next;
        } else {
            this.firstChild = next;
        }

        node.sibling = null;
        node.invalidate();
    }

    /**
     * Returns null for the first child.
     */
    public final LayoutNode getPreviousSibling(LayoutNode node) {
        LayoutNode previous = null;
        LayoutNode next;

        for(LayoutNode current = this.firstChild; current != null && node != current; current = next) {
            next = current.sibling;
            previous = current;
        }

        return previous;
    }
}
