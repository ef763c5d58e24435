/*
 * Reads one logical byte stream that is split across numbered Android asset files. Each segment's
 * asset name is path with the segment index appended, with any leading '/' stripped before the
 * lookup. The constructor reads a big-endian header holding segment size and total length from
 * segment 0, then seeks to 0. readByte, readFully and readInt advance segmentPos and roll over to
 * the next segment at segmentEnd, while seek maps an absolute position to a segment and an offset
 * within it. segmentIndex, segmentPos and segmentEnd are shared by all of these methods and must
 * stay in step with the open stream.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class AssetSegmentStream extends Decoder
{
    // Instance fields

    public InputStream stream;
    public byte[] byteBuf;
    public CStringBuffer path;
    public int totalLength;
    public int segmentSize;
    public int segmentEnd;
    public int segmentIndex;
    public int segmentPos;

    // Constructors

    public AssetSegmentStream(CStringBuffer name)
    {
        this.byteBuf = new byte[4];
        this.path = new CStringBuffer();
        this.path.copyFrom(GameBoard.charString((byte)47).appendedCopy(name.bytes)
            .appendedCopy(GameBoard.charString((byte)46).bytes));
        this.openSegment(0);

        if(stream != null)
        {
            // Before the header is known segmentSize is 0, so openSegment left segmentEnd
            // untouched; a provisional 4096-byte limit lets the two readInt calls run without
            // rolling to another segment.
            this.totalLength = 4096;
            this.segmentEnd = this.totalLength;
            int firstSize = this.readInt();
            int totalLength = this.readInt();
            this.segmentPos = segmentPos + 8;

            // A zero or oversized first size means a single segment holds everything. For example,
            // header values 0 and 10000 give segmentSize 10000.
            if(firstSize == 0 || totalLength < firstSize)
                firstSize = totalLength;

            this.segmentEnd = firstSize;
            this.totalLength = totalLength;
            this.segmentSize = firstSize;
            // After the header reads segmentPos is past 0, so seek(0) reopens segment 0 at its
            // start.
            this.seek(0);
        }
    }

    private void openSegment(int index)
    {
        int size = segmentSize;

        // Segments below the count of full segments are size bytes long, and the rest hold the
        // remainder. For example, totalLength 10000 and size 4096 give 4096 for segments 0 and 1,
        // and 1808 for segment 2.
        if(size > 0)
        {
            int fullSegments = totalLength / size;
            this.segmentEnd = index >= fullSegments ? totalLength - size * fullSegments : size;
        }

        this.segmentPos = 0;
        // The segment number is appended as the text that CStringBuffer builds from the int index.
        CStringBuffer segmentName = path.appendedCopy(new CStringBuffer(index).bytes);
        String fullName = GameBoard.toJavaString(segmentName, 0, GameBoard.stringLength(segmentName.bytes));
        String assetName = fullName.charAt(0) == '/' ? fullName.substring(1) : fullName;
        InputStream input;

        try
        {
            input = GameBoard.activity.getAssets().open(assetName);
        }
        catch(Exception e)
        {
            Log.e("Flight library error", "LibraryStream.GetInputStreamOnSegment: " + e);
            input = null;
        }

        // A failed open is logged and leaves stream null, which the constructor checks before it
        // reads the header.
        stream = input;
    }

    private void closeStream()
    {
        try
        {
            stream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        stream = null;
    }

    // Methods

    public final byte readByte()
    {
        // Reaching segmentEnd closes the current asset and opens the next one, so the byte comes
        // from the following segment.
        if(segmentPos >= segmentEnd)
        {
            this.closeStream();
            this.segmentIndex = segmentIndex + 1;
            this.openSegment(segmentIndex);
        }

        byte[] buffer = byteBuf;
        readLoop:
        {
            try
            {
                int read;

                // A read that returns 0 bytes is retried; a negative count or an exception ends
                // the attempt, and segmentPos still advances by one.
                do
                {
                    read = stream.read(buffer, 0, 1);

                    if(read >= 1)
                        break readLoop;
                }
                while(read >= 0);

                throw new IOException();
            }
            catch(Exception e)
            {
            }
        }
        this.segmentPos = segmentPos + 1;
        return buffer[0];
    }

    @Override
    public final int read(byte[] buf, int val)
    {
        return 0;
    }

    public final int readFully(byte[] buf, int offset, int length)
    {
        int end = offset + length;
        int remaining = length;

        do
        {
            // Each pass copies at most what is left in the current segment; when nothing is left,
            // the next segment is opened and its full length becomes the limit.
            int chunk = segmentEnd - segmentPos;

            if(chunk <= 0)
            {
                this.closeStream();
                this.segmentIndex = segmentIndex + 1;
                this.openSegment(segmentIndex);
                chunk = segmentEnd;
            }

            // For example, reading 100 bytes with 30 left in the segment copies 30, opens the next
            // segment and then copies 70.
            if(remaining < chunk)
                chunk = remaining;

            int done = 0;
            readLoop:
            {
                try
                {
                    do
                    {
                        // The destination index is offset, plus the bytes copied in earlier
                        // passes, plus those read so far in this pass.
                        done += stream.read(buf, end - remaining + done, chunk - done);

                        if(done == chunk)
                            break readLoop;
                    }
                    while(done >= 0);

                    throw new IOException();
                }
                catch(Exception e)
                {
                }
            }
            this.segmentPos = segmentPos + chunk;
            remaining -= chunk;
        }
        while(remaining > 0);

        return length;
    }

    public final void seek(int absPos)
    {
        int length = totalLength;
        int size = segmentSize;
        int offset;
        int segment;

        // A position at or past the end maps to the end of the last segment. For example, length
        // 10000 and size 4096 give segment 2, offset 1808.
        if(absPos >= length)
        {
            segment = (length - 1) / size;
            offset = length - size * segment;
        }
        else
        {
            // For example, position 5000 with size 4096 gives segment 1, offset 904.
            segment = absPos / size;
            offset = absPos % size;
        }

        // Moving forward within the open segment only skips the gap; any other target reopens that
        // segment and skips from its start.
        if(segment == segmentIndex && offset >= segmentPos)
        {
            offset -= segmentPos;
        }
        else
        {
            this.segmentIndex = segment;
            this.closeStream();
            this.openSegment(segmentIndex);
        }

        int skipped = 0;
        int step = -1;

        // skip may return less than was asked, so it repeats until the offset is covered, skip
        // returns 0, or it throws.
        while(skipped < offset && step != 0)
        {
            try
            {
                step = (int)stream.skip(offset - skipped);
                skipped += step;
                continue;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            break;
        }

        this.segmentPos = segmentPos + skipped;
    }

    public final int readInt()
    {
        byte[] buffer = byteBuf;
        this.readFully(buffer, 0, 4);
        // Big-endian
        int high = (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16 | (buffer[2] & 255) << 8;
        // For example, the bytes 00 00 10 00 give 4096.
        return buffer[3] & 255 | high;
    }


}
