package unnamed;

/**
 * Channel settings with an enable flag and packed extra bits.
 */
public final class ChannelConfig {
    public byte[] data;
    public int extra;
    public boolean enabled;
    public short gain;
    public ChannelConfig() {
        this.data = null;
        this.extra = 0;
    }
    public final int getMode() {
        // Disabled gives 3; enabled gives bits 9 to 12 of extra.
        return this.enabled ? (((this.enabled ? this.extra : 1536) & 7680) >> 9) : 3;
    }
}
