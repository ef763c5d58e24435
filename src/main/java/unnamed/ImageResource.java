package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;

public class ImageResource extends ImageHeader {
    public Bitmap bitmap;

    public ImageResource() {
        this.format &= -65536;
        this.format |= 35072;
    }

    public static int readInto(ObjectDecoder objectDecoder, int length, byte[] buffer, int offset) {
        objectDecoder.reader.readFully(buffer, offset, length);
        return offset + length;
    }

    @Override
    public final int getFormat() {
        return super.getFormat();
    }

    public void readFrom(ObjectDecoder objectDecoder) {
        this.rawPixels = objectDecoder.reader.readByte() != 0;
        this.hasTint = objectDecoder.reader.readByte() != 0;
        if (this.hasTint) {
            GameBoard.readTriple(objectDecoder, this.tint);
        }
        if (this.rawPixels) {
            this.width = objectDecoder.readShort();
            this.height = objectDecoder.readShort();
            this.format = objectDecoder.reader.readInt();
            if ((this.format & 0x20000) != 0) {
                GameBoard.readTriple(objectDecoder, this.colorKey);
            }
            if (getFormat() == 51456) {
                int count = (this.height * getByteSize()) / 4;
                byte[] raw = new byte[count * 4];
                objectDecoder.reader.readFully(raw, 0, count * 4);
                int[] colors = new int[count];
                int byteCount = count << 2;
                int colorIndex = 0;
                // Big-endian ARGB words
                for (int pos = 0; pos < byteCount; pos += 4) {
                    colors[colorIndex] = (raw[pos] << 24) | ((raw[pos + 1] & 255) << 16) | ((raw[pos + 2] & 255) << 8) | (raw[pos + 3] & 255);
                    colorIndex++;
                }
                this.argbPixels = colors;
            } else {
                int size = this.height * getByteSize();
                byte[] data = new byte[size];
                objectDecoder.reader.readFully(data, 0, size);
                this.pixels = data;
            }
            ChannelConfig channelConfig = (ChannelConfig) objectDecoder.readValue((byte) 33, false, false);
            if (channelConfig != null) {
                short imageWidth = this.width;
                short imageHeight = this.height;
                byte[] indices = this.pixels;
                byte[] colorTable = channelConfig.data;
                if ((this.format & 0x20000) != 0) {
                    int transparentIndex = -1;
                    short[] key = this.colorKey;
                    int length = colorTable.length / 3;
                    for (int entry = 0; entry < length; entry++) {
                        if ((colorTable[entry * 3] & 255) == key[0] && (colorTable[(entry * 3) + 1] & 255) == key[1] && (colorTable[(entry * 3) + 2] & 255) == key[2]) {
                            transparentIndex = entry;
                            break;
                        }
                    }
                    encodeAndSetBitmap(indices, colorTable, imageWidth, imageHeight, transparentIndex);
                } else {
                    encodeAndSetBitmap(indices, colorTable, imageWidth, imageHeight, -1);
                }
            } else {
                short imageWidth = this.width;
                short imageHeight = this.height;
                int format = getFormat();
                if (this.argbPixels == null && this.pixels != null && (format & 8192) == 0) {
                    this.argbPixels = new int[(this.pixels.length / ((format & 7680) >> 9))];
                    if (format == 49920) {
                        int rgb = 16777215;
                        if (this.hasTint) {
                            short[] tint = this.tint;
                            int redGreen = (tint[0] << 16) | (tint[1] << 8);
                            rgb = tint[2] | redGreen;
                        }
                        int colorIndex = 0;
                        for (int pos = 0; pos < this.pixels.length; pos++) {
                            this.argbPixels[colorIndex] = ((this.pixels[pos] & 255) << 24) | rgb;
                            colorIndex++;
                        }
                    } else if (format == 50304) {
                        int colorIndex = 0;
                        for (int pos = 0; pos < this.pixels.length; pos++) {
                            int low = this.pixels[pos] & 255;
                            pos++;
                            short value = (short) (((this.pixels[pos] & 255) << 8) | low);
                            this.argbPixels[colorIndex] = ((value & 15) << 4) + (((0xf000 & value) << 16) + ((value & 3840) << 12) + ((value & 240) << 8));
                            colorIndex++;
                        }
                    }
                }
                if (format == 50304) {
                    this.bitmap = Bitmap.createBitmap(this.argbPixels, imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
                } else {
                    this.bitmap = Bitmap.createBitmap(this.argbPixels, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                }
            }
            if ((this.format & 262144) == 0) {
                this.pixels = null;
            }
        }
        if (!this.rawPixels) {
            int dataSize = objectDecoder.reader.readInt();
            short paletteCount = objectDecoder.readShort();
            int alphaSize = objectDecoder.readShort();
            boolean keepData = objectDecoder.reader.readByte() != 0;
            int paletteSize = paletteCount * 3;
            int headerSize;
            if (paletteCount > 0) {
                paletteSize += 12;
                headerSize = paletteSize + 33;
            } else {
                headerSize = 33;
            }
            if (alphaSize > 0) {
                headerSize += alphaSize + 12;
                dataSize -= alphaSize + 4;
            }
            byte[] buffer = new byte[headerSize + (dataSize + 4 - 21 + 10 + 4)];
            int offset = paletteSize + readInto(objectDecoder, 17, buffer, GameBoard.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", buffer, 0));
            if (alphaSize > 0) {
                buffer[offset] = 0;
                buffer[offset + 1] = 0;
                buffer[offset + 2] = (byte) (alphaSize >>> 8);
                buffer[offset + 3] = (byte) (alphaSize & 255);
                alphaSize += 4;
                offset = readInto(objectDecoder, alphaSize, buffer, GameBoard.writeChars("\u7452\u4E53", buffer, offset + 4));
            }
            GameBoard.writeChars("\u0000\u4945\u4E44\uAE42\u6082", buffer, readInto(objectDecoder, dataSize - 21, buffer, GameBoard.writeChars("\u4944\u4154", buffer, readInto(objectDecoder, 4, buffer, offset))));
            ChannelConfig channelConfig = (ChannelConfig) objectDecoder.readValue((byte) 33, false, false);
            if (channelConfig != null) {
                setBitmapFromBytes(buffer, channelConfig.data);
            } else {
                setBitmapFromBytes(buffer, null);
            }
            this.pixels = keepData ? buffer : null;
        }
    }

    public final void setBitmapFromBytes(byte[] data, byte[] colorTable) {
        if (colorTable != null) {
            int length = colorTable.length - 4;
            data[33] = (byte) 0;
            data[34] = (byte) 0;
            data[35] = (byte) (length >>> 8);
            data[36] = (byte) (length & 255);
            GameBoard.writeChars("\u504C\u5445", data, 37);
            System.arraycopy(colorTable, 0, data, 41, colorTable.length);
        }
        this.bitmap = new BitmapDrawable(new ByteArrayInputStream(data, 0, data.length)).getBitmap();
        this.width = (short) this.bitmap.getWidth();
        this.height = (short) this.bitmap.getHeight();
    }

    // Builds an indexed 8-bit image with stored (uncompressed) deflate blocks and decodes it
    public final void encodeAndSetBitmap(byte[] indices, byte[] colorTable, short imageWidth, short imageHeight, int transparentIndex) {
        int blockCount = ((imageWidth * imageHeight) + imageHeight + 251) / 252;
        int size = colorTable.length + 75 + (imageWidth * imageHeight) + imageHeight + (blockCount * 5);
        int entryCount = colorTable.length / 3;
        byte[] out = new byte[transparentIndex != -1 ? size + (entryCount + 12) : size];
        int offset = GameBoard.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", out, 0);
        out[11] = 13;
        offset = GameBoard.writeInt(imageHeight, out, GameBoard.writeInt(imageWidth, out, offset));
        out[offset] = 8;
        out[offset + 1] = 3;
        offset += 1 + 1 + 3;
        int paletteStart = GameBoard.writeInt(colorTable.length, out, GameBoard.writeInt((int) GameBoard.crc32(out, 12, offset - 12), out, offset));
        int paletteData = GameBoard.writeChars("\u504C\u5445", out, paletteStart);
        System.arraycopy(colorTable, 0, out, paletteData, colorTable.length);
        int paletteEnd = colorTable.length + paletteData;
        offset = GameBoard.writeInt((int) GameBoard.crc32(out, paletteStart, paletteEnd - paletteStart), out, paletteEnd);
        if (transparentIndex != -1) {
            int alphaStart = GameBoard.writeInt(entryCount, out, offset);
            int alphaData = GameBoard.writeChars("\u7452\u4E53", out, alphaStart);
            for (int entry = 0; entry < entryCount; entry++) {
                out[alphaData + entry] = (byte) -1;
            }
            out[alphaData + transparentIndex] = (byte) 0;
            int alphaEnd = entryCount + alphaData;
            offset = GameBoard.writeInt((int) GameBoard.crc32(out, alphaStart, alphaEnd - alphaStart), out, alphaEnd);
        }
        int dataStart = GameBoard.writeInt((blockCount * 5) + ((imageWidth * imageHeight) + 2 + 4 + imageHeight), out, offset);
        int pos = GameBoard.writeChars("\u4944\u4154", out, dataStart);
        out[pos] = (byte) 24;
        pos++;
        out[pos] = (byte) 25;
        pos++;
        int rawLength = 0;
        byte[] raw = new byte[(imageWidth + 1) * imageHeight];
        for (int row = 0; row < imageHeight; row++) {
            raw[rawLength] = (byte) 0;
            rawLength++;
            System.arraycopy(indices, row * imageWidth, raw, rawLength, imageWidth);
            rawLength += imageWidth;
        }
        int lastBlock = 0;
        int blockSize = 252;
        for (int rawPos = 0; rawLength - rawPos > 0; rawPos += blockSize) {
            if (rawLength - rawPos <= 252) {
                lastBlock = 1;
                blockSize = rawLength - rawPos;
            }
            out[pos] = (byte) lastBlock;
            pos++;
            out[pos] = (byte) blockSize;
            pos++;
            out[pos] = (byte) 0;
            pos++;
            out[pos] = (byte) (255 - blockSize);
            pos++;
            out[pos] = (byte) -1;
            pos++;
            System.arraycopy(raw, rawPos, out, pos, blockSize);
            pos += blockSize;
        }
        // Adler-32 of the uncompressed data
        int sumA = 1;
        int sumB = 0;
        for (int index = 0; index < raw.length; index++) {
            sumA = (sumA + (raw[index] & 255)) % 65521;
            sumB = (sumB + sumA) % 65521;
        }
        out[pos] = (byte) ((0xff00 & sumB) >> 8);
        pos++;
        out[pos] = (byte) (sumB & 255);
        pos++;
        out[pos] = (byte) ((0xff00 & sumA) >> 8);
        pos++;
        out[pos] = (byte) (sumA & 255);
        pos++;
        GameBoard.writeChars("\u0000\u4945\u4E44\uAE42\u6082", out, GameBoard.writeInt((int) GameBoard.crc32(out, dataStart, pos - dataStart), out, pos) + 2);
        this.bitmap = new BitmapDrawable(new ByteArrayInputStream(out, 0, out.length)).getBitmap();
        this.width = (short) this.bitmap.getWidth();
        this.height = (short) this.bitmap.getHeight();
    }
}
