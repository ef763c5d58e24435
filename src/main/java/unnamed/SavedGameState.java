package unnamed;

public final class SavedGameState extends ImageResource
{
    // Overridden methods

    @Override
    public final void readFrom(ObjectDecoder decoder)
    {
        ImageHeader header = (ImageHeader)decoder.readValue((byte)21, true, false);
        this.compressed = header.compressed;
        this.stride = header.stride;
        this.width = header.width;
        this.dataLength = header.dataLength;
        GameBoard.copyVec3(header.clipMin, this.clipMin);
        // A nonzero byte means header values follow in the stream; only without them is the bitmap
        // rebuilt from a channel config's bytes.
        this.indexed = decoder.reader.readByte() != 0;

        if(this.indexed)
            GameBoard.readTriple(decoder, this.clipMax);

        if(!this.indexed)
        {
            byte[] data = ((ChannelConfig)decoder.readValue((byte)33, false, false)).data;
            this.setBitmapFromBytes(header.pixels, data);
            this.pixels = null;
        }
    }
}
