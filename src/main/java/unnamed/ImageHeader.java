package unnamed;

public abstract class ImageHeader {

    public int getDataLength() {
        // Only the low 16 bits count.
        return this.dataLength & '\uffff';
    }

    public final int getByteSize() {
        // Compressed images use bits 9–12 as bytes per stride unit. For example, 0x0600 gives
        // stride * 3.
        return !this.compressed?this.stride * 4:this.stride * ((this.getDataLength() & 7680) >> 9);
    }

    public boolean compressed;
    public int dataLength;
    public short width;
    public short stride;
    public boolean indexed;
    public byte[] pixels = null;
    public int[] palette = null;
    public short[] clipMin = new short[3];
    public short[] clipMax = new short[3];
}
