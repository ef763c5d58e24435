/*
 * Loads an image resource by copying pixel data, size, format and colour key from a decoded image
 * header, then reading a one-byte tint flag. With a tint, a triple is read into tint; without one,
 * a channel config is decoded, the bitmap is built from the header pixels and that data, and
 * pixels is cleared.
 */
package unnamed;

public final class SavedGameState extends ImageResource
{
    // Overridden methods

    @Override
    public final void readFrom(ObjectDecoder decoder)
    {
        ImageHeader header = (ImageHeader)decoder.readValue((byte)21, true, false);
        this.rawPixels = header.rawPixels;
        this.width = header.width;
        this.height = header.height;
        this.format = header.format;
        GameBoard.copyVec3(header.colorKey, this.colorKey);
        this.hasTint = decoder.reader.readByte() != 0;

        if(this.hasTint)
            GameBoard.readTriple(decoder, this.tint);

        if(!this.hasTint)
        {
            byte[] data = ((ChannelConfig)decoder.readValue((byte)33, false, false)).data;
            this.setBitmapFromBytes(header.pixels, data);
            this.pixels = null;
        }
    }
}
