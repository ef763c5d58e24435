package unnamed;

import java.util.Vector;

/**
 * Each child slot i has a pair in ranges: the start is at ranges[2*i] and the duration at
 * ranges[2*i+1]. Slots may be null, and a slot's index must stay matched to its pair.
 */
public final class RangeList extends ChildGroup {
    public short[] ranges = null;

    public RangeList() {
    }

    /**
     * Makes count empty slots, with a start and duration pair per slot. The children vector is
     * padded with nulls so it matches ranges.
     */
    public RangeList(int count) {
        this.ranges = new short[count * 2];
        this.children.setSize(count);
    }

    @Override
    public final void notifyChildren(int timeOffset, int deltaTime) {
        // With no ranges at all, this acts as a plain ChildGroup.
        if (this.ranges.length == 0) {
            super.notifyChildren(timeOffset, deltaTime);
            return;
        }

        Vector notifier = this.children;
        for (int i = 0; i < notifier.size(); i++) {
            Entity entity = (Entity)notifier.elementAt(i);
            if (entity != null) {
                short entryStart = this.ranges[i * 2];
                short entryDuration = this.ranges[(i * 2) + 1];
                // 32767 marks a range without an end
                short entryEnd = entryDuration == 32767 ? 32767 : (short)(entryDuration + entryStart);
                int oldTime = timeOffset - deltaTime;
                // Fires when the step from oldTime to timeOffset overlaps the entry's range.
                // Example: start 100, duration 50 gives end 150; timeOffset 120 and delta 40 give
                // oldTime 80, clamped to 100, so onMove(20, 20).
                if ((timeOffset >= entryStart && (oldTime <= entryEnd || entryEnd == 32767))
                    || (oldTime >= entryStart && (timeOffset <= entryEnd || entryEnd == 32767))) {
                    if (entryStart > oldTime) {
                        oldTime = entryStart;
                    }

                    int newTime;
                    if (entryEnd != 32767) {
                        newTime = entryEnd >= timeOffset ? timeOffset : entryEnd;
                    } else {
                        newTime = timeOffset;
                    }

                    entity.onMove(newTime - entryStart, newTime - oldTime);
                }
            }
        }
    }

    /**
     * Does nothing, so children enter only through addEntry, which also records their range.
     */
    @Override
    public final void addChild(Entity child) {
    }

    /**
     * Fills the first null slot and stores its range, truncated to short.
     */
    public final void addEntry(Entity entity, int entryStart, int entryDuration) {
        Vector notifier = this.children;
        int index = 0;

        while (true) {
            boolean match = index < notifier.size() && notifier.elementAt(index) != null;

            if (!match) {
                break;
            }

            ++index;
        }

        notifier.setElementAt(entity, index);
        this.ranges[index * 2] = (short)entryStart;
        this.ranges[(index * 2) + 1] = (short)entryDuration;
    }

    @Override
    public final void readChildren(ObjectDecoder input) {
        super.readChildren(input);
        short size = input.readShort();
        this.ranges = input.readShorts(size);
        // Each slot takes two shorts, so the slot count is half the length read.
        this.children.setSize(size / 2);
    }

    /**
     * Nulls matching slots instead of removing them, so later indices keep their range pair.
     */
    @Override
    public final void removeChild(Entity entity) {
        Vector notifier = this.children;

        for (int i = 0; i < notifier.size(); i++) {
            if (notifier.elementAt(i) == entity) {
                notifier.setElementAt(null, i);
            }
        }
    }

    /**
     * Does nothing; slots keep their positions, which keeps them aligned with ranges.
     */
    @Override
    public final void compactChildren() {
    }
}
