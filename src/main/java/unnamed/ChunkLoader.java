/*
 * Opens a named asset stream, reads its table of int entries once, and hands out decoders that
 * point back to this loader with an object index cast to short.
 */
package unnamed;

public final class ChunkLoader {
    public AssetSegmentStream reader;
    public int[] indexTable = null;
    public CStringBuffer name;

    public ChunkLoader(CStringBuffer name) {
        this.name = new CStringBuffer(name);
        loadIndex();
    }

    public final ObjectDecoder newReader(int index) {
        ObjectDecoder objectDecoder = new ObjectDecoder();
        objectDecoder.source = this;
        objectDecoder.objectIndex = (short) index;
        return objectDecoder;
    }

    public final void loadIndex() {
        // Runs only while no stream is open, so later calls keep the existing stream and table.
        if (this.reader == null) {
            this.reader = new AssetSegmentStream(this.name);
            ObjectDecoder decoder = new ObjectDecoder();
            decoder.reader = this.reader;
            decoder.reader.readInt();
            decoder.reader.readInt();
            // The count follows two skipped header ints; the table gets one extra slot past the
            // count, left at zero.
            short count = decoder.readShort();
            this.indexTable = new int[(count + 1)];
            for (int i = 0; i < count; i++) {
                this.indexTable[i] = decoder.reader.readInt();
            }
        }
    }
}
