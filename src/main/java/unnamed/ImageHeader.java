package unnamed;

public abstract class ImageHeader {

    public int getFormat() {
        // Only the low 16 bits count.
        return this.format & 0xFFFF;
    }

    public final int getByteSize() {
        // Raw-pixel images use bits 9–12 of the format as bytes per pixel. For example, 0x0600
        // gives width * 3.
        return !this.rawPixels?this.width * 4:this.width * ((this.getFormat() & 7680) >> 9);
    }

    public boolean rawPixels;
    public int format;
    public short height;
    public short width;
    public boolean hasTint;
    public byte[] pixels = null;
    public int[] argbPixels = null;
    public short[] colorKey = new short[3];
    public short[] tint = new short[3];
}
