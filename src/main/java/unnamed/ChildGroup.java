/*
 * Moves a group's own position and forwards each move to its child entities, scaling the step by a
 * 16.16 fixed-point rate whenever it is not 65536. removeChild only nulls a child's slot and sets
 * dirty, so vector indices stay stable while notifyChildren walks the list. compactChildren, run
 * at the end of every onMove, later fills those holes. readChildren rebuilds the position, paused
 * flag, rate and child list from a decoder.
 */
package unnamed;

import java.util.Vector;

/**
 * Container Entity that owns a set of child entities and dispatches move
 * events to them, scaled by the group's playback rate.
 */
public class ChildGroup extends Entity {
    public boolean paused;
    public boolean dirty;
    public int position;
    public int rate;
    public int fraction;
    public Vector children;

    /**
     * Children appended during the loop, at or past the starting size, get a delta of 0. Null
     * slots left by removeChild are skipped.
     */
    public void notifyChildren(int newPosition, int delta) {
        int count = children.size();
        for (int i = 0; i < children.size(); i++) {
            Entity child = (Entity) children.elementAt(i);
            if (child != null) {
                if (i >= count) {
                    delta = 0;
                }
                child.onMove(newPosition, delta);
            }
        }
    }
    public void addChild(Entity child) {
        if (!this.containsChild(child)) {
            this.children.addElement(child);
        }
    }
    public void readChildren(ObjectDecoder decoder) {
        this.position = decoder.reader.readInt();
        this.paused = (decoder.reader.readByte() != 0);
        this.rate = decoder.reader.readInt();
        Vector children = this.children;
        int sz = decoder.reader.readInt();
        children.removeAllElements();
        children.ensureCapacity(sz);
        for (int i = 0; i < sz; i++) {
            children.addElement((Entity) decoder.readValue((byte) 0, true, false));
        }
        this.dirty = false;
    }
    public ChildGroup() {
        this.rate = 65536;
        this.fraction = 0;
        this.children = new Vector(0, 32);
    }
    @Override
    public void onMove(int newPosition, int delta) {
        if (!this.isStopped()) {
            if (this.rate != 65536) {
                // fraction carries the sub-unit remainder between calls. With rate 32768 and delta
                // 3, the first call gives delta 1 and fraction 32768, and the next gives delta 2
                // and fraction 0.
                int scaled = (int) ((long)(delta << 16) * this.rate >> 16) + this.fraction;
                delta = scaled >> 16;
                this.fraction = scaled - (delta << 16);
            }
            this.position += delta;
            this.notifyChildren(this.position, delta);
        }
        // This runs even when the group is stopped, so removals made while paused are still
        // compacted.
        this.compactChildren();
    }
    public void removeChild(Entity child) {
        final int i = this.children.indexOf(child);
        if (i >= 0) {
            this.children.setElementAt(null, i);
            this.dirty = true;
        }
    }
    public final boolean containsChild(Entity child) {
        return this.children.indexOf(child) >= 0;
    }
    public final void setRate(int rawRate) {
        this.rate = rawRate;
    }
    public final void removeAllChildren() {
        Vector children = this.children;
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) != null) {
                this.removeChild((Entity) children.elementAt(i));
            }
        }
    }
    public final boolean isStopped() {
        return this.paused || this.rate == 0;
    }
    public void compactChildren() {
        if (!this.dirty) {
            return;
        }
        final Vector children = this.children;
        int index;
        // Each hole takes the last element, so child order is not kept. A null in the last slot
        // just shrinks the vector.
        while ((index = children.indexOf(null)) != -1) {
            children.setElementAt(children.elementAt(children.size() - 1), index);
            children.removeElementAt(children.size() - 1);
        }
        this.dirty = false;
    }
}
