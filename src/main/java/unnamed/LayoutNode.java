/*
 * Base type for nodes in a view tree, each holding a parent, a sibling link, a short rectangle
 * relative to its parent, and visible and ignoresTouch flags. Every bounds or visibility change
 * calls invalidate before and after, which only raises the world screen's needsRedraw flag, and
 * then runs the onLayout or onChanged hook. Events travel up the parent chain through
 * dispatchEvent. readFrom loads bounds and flags from an ObjectDecoder, and onAttribute moves
 * animated values into and out of the node.
 */
package unnamed;

abstract public class LayoutNode extends Entity
{

	public GroupNode parent;
	
	// Position and size
	public short left, top, width, height;
	
	public LayoutNode sibling;
	
	// Flags
	public boolean visible = true;
	public boolean ignoresTouch = true;

	// Draw this view into the renderer
	public abstract void draw(TiledRenderer renderer);

	// Called after position or size change
	public void onLayout() {}
	
	// Called after visibility changes
	public void onChanged() {}

	public final short[] getBounds()
	{
		return GameBoard.makeRect(left, top, width, height);
	}

	public final boolean isAttached()
	{
		// A node is attached only when walking up its parents ends at the world screen.
		LayoutNode node = this;
		while(node.parent != null)
			node = node.parent;
		return node == GameBoard.context.world;
	}

	public void releaseFocus(boolean attached)
	{
		// Only detaching moves focus away: when called with false and this node holds the world's
		// focus, focus goes back to the screen itself.
		if(attached) return;
		GameScreen screen = GameBoard.context.world;
		if(screen.focusNode == this)
			GameBoard.context.world.setFocus(screen);
	}

	public final short getScreenX()
	{
		GroupNode group = parent;
		if(group == null) return left;
		// Each parent adds its own screen position and subtracts its scroll. A node at left 10 in
		// a parent at screen x 100 scrolled by 30 lands at x 80.
		return (short)(left + group.getScreenX() - group.scrollX);
	}

	public final short getScreenY()
	{
		GroupNode group = parent;
		if(group == null) return top;
		return (short)(top + group.getScreenY() - group.scrollY);
	}

	public final void setBoundsArray(short[] b)
	{
		setBounds(b[0], b[1], b[2], b[3]);
	}

	public final void setSize(short w, short h)
	{
		invalidate();
		width = w;
		height = h;
		onLayout();
		invalidate();
	}
	
	public final void setVisible(boolean v)
	{
		// invalidate runs once under the old state and once under the new one, so both hiding and
		// showing raise the redraw flag even though invalidate does nothing for a hidden node.
		if(visible != v)
		{
			invalidate();
			visible = v;
			onChanged();
			invalidate();
		}
	}

	public final void setPosition(short x, short y)
	{
		invalidate();
		left = x;
		top = y;
		onLayout();
		invalidate();
	}
	
	public final void setBounds(short x, short y, short w, short h)
	{
		invalidate();
		left = x;
		top = y;
		width = w;
		height = h;
		onLayout();
		invalidate();
	}

	public final boolean containsPoint(short px, short py)
	{
		return GameBoard.inRect(left, top, width, height, px, py);
	}

	public LayoutNode findAt(short x, short y)
	{
		return ignoresTouch || !visible || !containsPoint(x, y) ? null : this;
	}

	public LayoutNode resolveTarget() { return this; }

	public boolean acceptsEvent(LayoutNode target, int event, int data) { return false; }
	public boolean handleEvent(LayoutNode target, int event, int data) { return false; }

	public void setParent(GroupNode newParent)
	{
		GroupNode old = parent;
		
		// Detach from old parent
		if(old != null)
		{
			// Cleanup runs only for a node on the live screen, and before removeChild, so
			// isAttached still sees the path to the world.
			if(isAttached()) { invalidate(); releaseFocus(false); }
			old.removeChild(this);
		}
		
		parent = newParent;
		
		// Attach to new parent
		if(newParent != null)
		{
			newParent.appendChild(this);
			if(isAttached()) { invalidate(); releaseFocus(true); }
		}
	}

	public final boolean isAncestorOf(LayoutNode node)
	{
		while(node != null)
		{
			if(node == this) return true;
			node = node.parent;
		}
		return false;
	}

	public final void dispatchEvent(LayoutNode target, int event, int data)
	{
		LayoutNode node = this;
		// handleEvent is asked first, and acceptsEvent only if it returns false. The walk stops at
		// the first node where either returns true, and the event is dropped once it passes the
		// root.
		while(!node.handleEvent(target, event, data) && !node.acceptsEvent(target, event, data))
		{
			node = node.parent;
			if(node == null) break;
		}
	}

	/**
	 * Only the owning screen's needsRedraw flag is touched, and only while visible. Hidden nodes do
	 * not wake the screen.
	 */
	public final void invalidate()
	{
		if(visible) GameBoard.context.world.needsRedraw = true;
	}

	public final void notifyVisibility(boolean v)
	{
		dispatchEvent(this, -128, v ? 1 : 0);
	}

	public void readFrom(ObjectDecoder reader)
	{
		left = reader.readShort();
		top = reader.readShort();
		width = reader.readShort();
		height = reader.readShort();
		// Bit 0 sets visible and bit 1 sets ignoresTouch.
		byte flags = reader.reader.readByte();
		visible = (flags & 1) != 0;
		ignoresTouch = (flags & 2) != 0;
	}
	
	public void onAttribute(int id, boolean apply, AnimatedNode animatedNode) {
		// Binding applies animated values. With relative set, offsets values[4..7] are added to
		// values[0..3].
		if (apply) {
			short x = 0;
			short y = 0;
			switch (id) {
			case 1:
			case 2:
			case 3:
				x = (short) (animatedNode.relative != 0 ? animatedNode.values[0] + animatedNode.values[4] : animatedNode.values[0]);
				y = (short) (animatedNode.relative != 0 ? animatedNode.values[1] + animatedNode.values[5] : animatedNode.values[1]);
				break;
			case 4:
				break;
			default:
			}
			switch (id) {
			case 1:
				setPosition(x, y);
				return;
			case 2:
				setSize(x, y);
				return;
			case 3:
				// Resizes around the current center: left 0, width 100 and a new width of 60 give
				// left 20.
				setBounds((short) (left + (width >> 1) - (x >> 1)), (short) (top + (height >> 1) - (y >> 1)), x, y);
				return;
			case 4:
				short[] vals = animatedNode.relative != 0 ? GameBoard.makeRect((short) (animatedNode.values[0] + animatedNode.values[4]), (short) (animatedNode.values[1] + animatedNode.values[5]), (short) (animatedNode.values[2] + animatedNode.values[6]), (short) (animatedNode.values[3] + animatedNode.values[7])) : GameBoard.makeRect((short) animatedNode.values[0], (short) animatedNode.values[1], (short) animatedNode.values[2], (short) animatedNode.values[3]);
				setBounds(vals[0], vals[1], vals[2], vals[3]);
				return;
			case 5:
				setVisible((animatedNode.getValue() & 1) != 0);
				return;
			default:
				break;
			}
		} else {
			// With apply false the current state is saved into values[4..7], the base that
			// relative animations add to.
			switch (id) {
			case 1:
				animatedNode.values[4] = left;
				animatedNode.values[5] = top;
				return;
			case 2:
			case 3:
				animatedNode.values[4] = width;
				animatedNode.values[5] = height;
				return;
			case 4:
				animatedNode.values[4] = left;
				animatedNode.values[5] = top;
				animatedNode.values[6] = width;
				animatedNode.values[7] = height;
				return;
			case 5:
				animatedNode.values[4] = visible ? 1 : 0;
				return;
			default:
			}
		}
		// Ids 1 to 5 return before this line, so only other ids reach the parent's handling.
		super.onAttribute(id, apply, animatedNode);
	}
}
