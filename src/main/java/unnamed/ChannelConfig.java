package unnamed;

/**
 * An image's colour table: entryCount entries of getEntrySize bytes each. Without the enable flag
 * an entry is an RGB triple; with it, bits 9 to 12 of extra give the entry size.
 */
public final class ChannelConfig {
    public byte[] data;
    public int extra;
    public boolean enabled;
    public short entryCount;
    public ChannelConfig() {
        this.data = null;
        this.extra = 0;
    }
    public final int getEntrySize() {
        // Disabled gives 3; enabled gives bits 9 to 12 of extra.
        return this.enabled ? (this.extra & 7680) >> 9 : 3;
    }
}
