/*
 * Keeps a whole file in a byte array. The array is either read in at construction (mode 0) or
 * built up in memory and written out by flush (modes 1 and 2). When checksummed, the first four
 * bytes hold a big-endian CRC-32 of the rest: mode 0 checks it to set valid, and flush writes it
 * before saving. The read method copies bytes into the buffer at position, so writeInt and
 * writeShort go through it to append big-endian values, while readByte, readShort and readInt take
 * big-endian values out at position. Flush drops the buffer and path afterwards.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;

public final class FileDataBuffer extends Decoder {

    /**
     * Reused by writeInt and writeShort, so it only ever holds the last value encoded.
     */
    public byte[] scratch = new byte[4];

    /**
     * When true, bytes 0 to 3 are reserved for the CRC-32, so data starts at position 4.
     */
    public boolean checksummed;
    public byte[] buffer;
    public CStringBuffer source;
    public byte mode;
    public int position;
    /**
     * End of the loaded or written data; flush writes this many bytes and the checksum covers the
     * header end up to it.
     */
    public int size;
    public int capacity;
    /**
     * -1 until a file length is known; after that it follows size.
     */
    public int length;
    /**
     * True once a file read in mode 0 matches its checksum, or once a writing mode has set up its
     * buffer.
     */
    public boolean valid;

    public FileDataBuffer(CStringBuffer path, byte mode) {
        this(path, mode, 1024);
    }

    /**
     * Turns the checksum header on by default.
     */
    private FileDataBuffer(CStringBuffer path, byte mode, int initialCapacity) {
        this(path, mode, initialCapacity, true);
    }

    private FileDataBuffer(CStringBuffer path, byte mode, int initialCapacity, boolean checksummed) {
        this.mode = mode;
        // -1 marks the file length as not yet known.
        this.length = -1;
        this.checksummed = checksummed;
        this.source = new CStringBuffer(path);
        switch(this.mode) {
            case 0:
                if(this.length < 0) {
                    CStringBuffer fileName = this.source;
                    int nameLength = GameBoard.stringLength(fileName.bytes);

                    int fileLength;
                    try {
                        RandomAccessFile file = new RandomAccessFile(GameBoard.toJavaString(fileName, 0, nameLength), "r");
                        fileLength = (int)file.length();
                        file.close();
                    } catch (Exception e) {
                        fileLength = -1;
                    }

                    // An empty or unreadable file leaves length at -1, so no buffer is made and
                    // valid ends false.
                    if(fileLength > 0) {
                        this.length = fileLength;
                    }
                }

                this.capacity = this.length;
                if(this.capacity > 0) {
                    this.buffer = new byte[this.capacity];
                }

                if(this.buffer != null) {
                    CStringBuffer fileName = this.source;
                    int nameLength = GameBoard.stringLength(fileName.bytes);

                    byte[] data;
                    try {
                        RandomAccessFile file = new RandomAccessFile(GameBoard.toJavaString(fileName, 0, nameLength), "r");
                        int fileLength = (int)file.length();
                        data = new byte[fileLength];
                        int offset = 0;

                        // One read may return fewer bytes than asked, so this loops until the
                        // whole file is in or read returns -1.
                        for(int count = 0; offset < fileLength && count != -1; offset += count) {
                            count = file.read(data, offset, fileLength - offset);
                        }

                        file.close();
                    } catch (Exception e) {
                        data = null;
                    }

                    this.buffer = data;

                    int result;
                    if(this.buffer == null) {
                        result = -1;
                    } else {
                        this.capacity = this.buffer.length;
                        this.length = this.capacity;
                        result = this.capacity;
                        this.size = result;
                        // Reading starts after the checksum header.
                        this.position = this.checksummed?4:0;
                    }

                    if(result != -1) {
                        boolean matches;
                        if(this.checksummed) {
                            // A file no longer than the header has no data to check and counts as
                            // invalid.
                            if(this.length > (this.checksummed?4:0)) {
                                int checksum = (int)GameBoard.crc32(this.buffer, this.checksummed?4:0, this.size - (this.checksummed?4:0));
                                // readInt reads at position, so position moves to 0 for the stored
                                // checksum and returns to the data start afterwards.
                                this.position = 0;
                                int stored = this.readInt();
                                this.position = this.checksummed?4:0;
                                matches = checksum == stored;
                            } else {
                                matches = false;
                            }
                        } else {
                            matches = true;
                        }

                        this.valid = matches;
                        break;
                    }
                }

                this.valid = false;
                break;
            case 1:
            case 2:
                // Writing modes start with an empty buffer of initialCapacity plus the header, and
                // with position, length and size all just past the header.
                int header = this.checksummed?4:0;
                this.capacity = initialCapacity + header;
                this.buffer = new byte[this.capacity];
                this.position = this.length = this.size = header;
                this.valid = true;
                break;
            default:
                break;
        }
    }

    /**
     * Copies from data into the buffer, the reverse of what the name suggests. The buffer is never
     * grown, so count bytes must fit between position and capacity, or arraycopy throws.
     */
    @Override
    public final int read(byte[] data, int count) {
        System.arraycopy(data, 0, this.buffer, this.position, count);
        this.position += count;
        // Size only grows, so rewriting earlier bytes, like the checksum header, leaves the data
        // length alone.
        if(this.position > this.size) {
            this.size = this.position;
            this.length = this.position;
        }

        return count;
    }

    public final void flush() {
        if(this.mode != 0) {
            if(this.checksummed) {
                // Writing the checksum at position 0 leaves size unchanged, since position ends at
                // 4, which is not past size.
                int checksum = (int)GameBoard.crc32(this.buffer, this.checksummed?4:0, this.size - (this.checksummed?4:0));
                this.position = 0;
                this.writeInt(checksum);
            }

            CStringBuffer fileName = this.source;
            byte[] data = this.buffer;
            int dataSize = this.size;
            byte fileMode = this.mode;
            // Mode 1 replaces the file by deleting it first; mode 2 appends by seeking to its end.
            if(fileMode == 1) {
                int nameLength = GameBoard.stringLength(fileName.bytes);
                (new File(GameBoard.toJavaString(fileName, 0, nameLength))).delete();
            }

            try {
                int nameLength = GameBoard.stringLength(fileName.bytes);
                RandomAccessFile file = new RandomAccessFile(GameBoard.toJavaString(fileName, 0, nameLength), "rw");
                if(fileMode == 2) {
                    file.seek(file.length());
                }

                file.write(data, 0, dataSize);
                file.close();
            } catch (Exception e) {
                // write failures are ignored
            }
        }

        // Dropped after every flush, including mode 0 and a failed write, so the object cannot be
        // used again.
        this.buffer = null;
        this.source = null;
    }

    public final void writeInt(int value) {
        byte[] bytes = this.scratch;
        // Most significant byte first: 0x01020304 becomes bytes 01 02 03 04.
        bytes[0] = (byte)(value >> 24 & 255);
        bytes[1] = (byte)(value >> 16 & 255);
        bytes[2] = (byte)(value >> 8 & 255);
        bytes[3] = (byte)(value & 255);
        this.read(bytes, 4);
    }

    public final void writeShort(short value) {
        this.scratch[0] = (byte)(value >> 8 & 255);
        this.scratch[1] = (byte)(value & 255);
        this.read(this.scratch, 2);
    }

    public final byte readByte() {
        return this.buffer[this.position++];
    }

    public final short readShort() {
        // Masks each byte so the low one does not sign-extend: bytes FF 80 give -128.
        short value = (short)((this.buffer[this.position] & 255) << 8 | this.buffer[this.position + 1] & 255);
        this.position += 2;
        return value;
    }

    public final int readInt() {
        byte[] data = this.buffer;
        int offset = this.position;
        int value = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
        this.position += 4;
        return value;
    }
}
