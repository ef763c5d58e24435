package unnamed;

public final class EventQueue {
    public long[] events = new long[8];
    public int offset;
    public short count;
    public Object lock = new Object();
    public boolean paused;

    /**
     * The high 16 bits of value go into arg2 and the low 16 bits into arg3.
     */
    public final void post(int type, int value) {
        this.enqueue(type, (short)0, (short)(value >> 16), (short)value);
    }

    public final void enqueue(int type, short arg1, short arg2, short arg3) {
        synchronized(this.lock) {
            // Type 8 clears pending events unless already paused, then pauses the queue after
            // enqueuing itself. Nothing more is queued until type 9.
            if(type == 8 && !this.paused) {
                this.count = 0;
            }

            boolean reserved = type == 2 || type == 12 || type == 11;
            if(type == 9) {
                this.paused = false;
            }

            // Ring of 8 slots. Types 2, 11 and 12 leave the last slot free, and a full queue drops
            // the event.
            boolean full = this.count >= 8 || reserved && this.count >= 7;

            if(!this.paused && !full) {
                // Slot wraps, for example offset 6 with count 3 gives slot 1. Each argument keeps
                // its own 16 bits, so a negative one does not spill into the fields above it.
                this.events[(this.offset + this.count) % 8] = ((long)type << 48 | (arg1 & 0xFFFFL) << 32 | (arg2 & 0xFFFFL) << 16 | (arg3 & 0xFFFFL));
                ++this.count;
            }

            if(type == 8) {
                this.paused = true;
            }

        }
    }

    public final boolean isEmpty() {
        boolean empty;
        synchronized(this.lock) {
            empty = this.count <= 0;
        }

        return empty;
    }
}
