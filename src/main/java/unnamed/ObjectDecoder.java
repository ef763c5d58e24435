/*
 * Decodes one indexed object from a ChunkLoader's stream into a table of values. load seeks to the
 * object's offset and reads a flag byte that selects state 2 or 3. In state 3 it skips the child
 * references, allocates the values and scratch tables, and then reads valueCount top-level values,
 * ending in state 6, which isDone checks. readValue either resolves a back reference through the
 * children's values and then this decoder's scratch, or reads a type tag and builds a new object
 * with deserializeByType, recording it in scratch. The readFrom methods called here read through
 * this decoder, so they must run while load holds the reader.
 */
package unnamed;

final public class ObjectDecoder
{
	public byte state = 0;
	
	public int childCount;
	public ChunkLoader source;
	public AssetSegmentStream reader;
	public short objectIndex;
	public int slotCounter;
	public int valueCount;
	public int fillIndex;
	public int nextValueIndex;
	public int scratchCount;
	
	public Object[] values;
	public Object[] scratch;
	public ObjectDecoder[] children;
	
	public final boolean isDone()
	{
		return state == 6;
	}

	public final Object getValue(int index)
	{
		// An index of -1 returns the values in order, one per call, starting from 0 after load.
		if(index == -1) index = nextValueIndex++;
		return values[index];
	}
	
	public final short readShort()
	{
		byte first = reader.readByte();
		// Variable-length short where bit 0 of each byte flags that another byte follows. The
		// first byte gives bits 0 to 6 after a signed shift, a second byte adds bits 7 to 13 with
		// its sign above them, and a third adds the bits from 14 up. 0x0A gives 5, 0xFE gives -1,
		// and 0x03 0x04 gives 1 | 256 = 257.
		int value = first >> 1;
		if((first & 0x01) != 0)
		{
			byte second = reader.readByte();
			value = (value & 0x7F) | ((second << 6) & 0xFF80);
			if((second & 0x01) != 0)
				value = (value & 0x3FFF) | ((reader.readByte() << 13) & 0xFFFFC000);
		}
		return (short)value;
	}

	public final void load()
	{
		ChunkLoader chunkLoader = source;
		chunkLoader.loadIndex();
		AssetSegmentStream assetReader = chunkLoader.reader;

		// Only a fresh decode in state 1 seeks. The flag byte read next picks state 2 for a
		// non-zero byte, which skips all reading below, or state 3 for zero.
		if(state == 1)
			assetReader.seek(chunkLoader.indexTable[objectIndex]);
		reader = assetReader;
		
		if(state == 1)
			state = assetReader.readByte() != 0 ? (byte)2 : (byte)3;
		
		int outCount = 0;
        if(state == 3)
        {
            // Skip the child references
            int childRefCount = assetReader.readInt();
            for(int i = 0; i < childRefCount; i++)
                readShort();

            int vals = assetReader.readInt();
            valueCount = vals;
            values = new Object[vals];
            scratchCount = reader.readInt();
            scratch = new Object[scratchCount];
            slotCounter = 0;
            fillIndex = 0;
            state = 4;
            outCount = vals;
        }
        if(state == 4)
        {
            while(fillIndex < outCount)
            {
                Object val = readValue((byte)0, true, true);
                values[fillIndex++] = val;
            }
            nextValueIndex = 0;
            // scratch is dropped once the top-level values are in, so afterwards only values stays
            // reachable, through getValue and through other decoders' back references.
            scratch = null;
            state = 6;
        }
		
		reader = null;
	}

    // Reads either a reference to an earlier value or a new tagged value
    public final Object readValue(byte typeIndex, boolean readType, boolean fromReader)
    {
        short ref = readShort();
        if(ref != 0)
        {
            // 0 starts a new value, 1 is null, and n >= 2 is index n - 2 into the children's
            // values laid end to end, followed by this decoder's scratch. With children holding 3
            // and 4 values, ref 9 gives index 7, which passes both children and lands on
            // scratch[0]. An index past scratchCount yields null.
            if(ref == 1) return null;
            // Resolve through the children's values, then the own scratch table
            short refIdx = (short)(ref - 2);
            int childLen = childCount;
            for(int i = 0; i < childLen; i++)
            {
                ObjectDecoder child = children[i];
                if(child == null) continue;
                if(refIdx < child.valueCount) return child.values[refIdx];
                refIdx = (short)(refIdx - child.valueCount);
            }
            if(refIdx < scratchCount) return scratch[refIdx];
            return null;
        }

        // When readType is false, no tag byte is in the stream and the caller's typeIndex is used,
        // as FrameData and CharMap do with 0x34 for their short arrays.
        byte typeTag = readType ? reader.readByte() : typeIndex;
        // The slot is reserved before nested values are read
        int slot = slotCounter++;
        Object val = deserializeByType(typeTag);
        // Slots are numbered in the order objects start, not the order they finish, and back
        // references count in that numbering.
        scratch[slot] = val;
        return val;
    }

    private Object deserializeByType(byte typeTag)
    {
        switch(typeTag)
        {
        case 1: // Boolean
            return new Boolean(reader.readByte() != 0);
        case 2: // Byte
            return new Byte(reader.readByte());
        case 3: // Short
            return new Short(readShort());
        case 5: // Integer
            return new Integer(reader.readInt());
        case 35: // CStringBuffer
        {
            CStringBuffer s = new CStringBuffer();
            s.readFrom(this);
            return s;
        }
        case 20: // short[3] header
        {
            short[] v = new short[3];
            GameBoard.readTriple(this, v);
            return v;
        }
        case 36: // TextLayout
        {
            TextLayout tl = new TextLayout();
            tl.measurer = (Measurer)readValue((byte)0x70, true, false);
            tl.glyphFrames = (FrameData)readValue((byte)0x25, true, false);
            // For a CharMap measurer, the glyph frames become the map's glyphIndex, read as 8
            // shorts per glyph with the character code in the low byte of the eighth. rangeMap is
            // built only while rangeMap[1] is 0: map[0] holds the first code, map[1] the span, and
            // map[2 + code - first] the glyph's index or -1. Glyphs with codes 65 and 67 give 65,
            // 3, 0, -1, 1. The first and last glyphs must hold the lowest and highest codes, and
            // rangeMap needs room for span + 2 entries.
            if(tl.measurer instanceof CharMap)
            {
                tl.glyphFrames.frames = ((CharMap)tl.measurer).glyphIndex;
                short[] data = tl.glyphFrames.frames;
                int count = tl.glyphFrames.frames.length >> 3;
                CharMap cm = (CharMap)tl.measurer;
                if(cm.rangeMap[1] == 0)
                {
                    int minCp = data[7] & 0xFF;
                    int maxCp = data[(count - 1) * 8 + 7] & 0xFF;
                    short[] map = cm.rangeMap;
                    for(int i = minCp; i <= maxCp; i++)
                        map[i + 2 - minCp] = -1;
                    for(int i = 0; i < count; i++)
                        map[(data[i * 8 + 7] & 0xFF) + 2 - minCp] = (short)i;
                    map[0] = (short)minCp;
                    map[1] = (short)(maxCp - minCp + 1);
                }
            }
            return tl;
        }
        case 37: // FrameData
        {
            FrameData fd = new FrameData();
            fd.frames = (short[])readValue((byte)0x34, false, false);
            fd.tileSheet = (ImageHeader)readValue((byte)0x15, true, false);
            return fd;
        }
        case 43: // SavedGameState
        {
            SavedGameState sgs = new SavedGameState();
            sgs.readFrom(this);
            return sgs;
        }
        case 51: // CharMap
        {
            CharMap cm = new CharMap();
            cm.glyphIndex = (short[])readValue((byte)0x34, false, false);
            cm.rangeMap = new short[reader.readInt()];
            cm.glyphData = new byte[3];
            reader.readFully(cm.glyphData, 0, 3);
            return cm;
        }
        case 52: // short[] (count * 8)
            // Reads a record count and multiplies it by 8, so a count of 3 reads 24 shorts; case
            // 89 uses the count as it is.
            return readShorts(readShort() << 3);
        case 53: // Sprite
        {
            Sprite s = new Sprite();
            s.readFrom(this);
            return s;
        }
        case 68: // GroupNode
        {
            GroupNode gn = new GroupNode();
            gn.readFrom(this);
            return gn;
        }
        case 71: // Page
        {
            Page p = new Page();
            p.readFrom(this);
            return p;
        }
        case 76: // ToneState
        {
            ToneState ts = new ToneState();
            ts.readFrom(this);
            return ts;
        }
        case 83: // Cell
        {
            Cell c = new Cell();
            reader.readInt();
            StateHolder stateHolder = c.state;
            stateHolder.fileName.readFrom(this);
            stateHolder.fileName.copyFrom(new CStringBuffer(stateHolder.fileName, 0, stateHolder.fileName.bytes.length));
            return c;
        }
        case 85: // ChildGroup
        {
            ChildGroup cg = new ChildGroup();
            cg.readChildren(this);
            return cg;
        }
        case 88: // Resampler
        {
            Resampler r = new Resampler();
            r.restoreState(this);
            return r;
        }
        case 89: // short[] (count)
            return readShorts(readShort());
        case 90: // FrameAnimator
        {
            FrameAnimator fa = new FrameAnimator();
            fa.readFrom(this);
            return fa;
        }
        case 91: // ImageResource
        {
            ImageResource ir = new ImageResource();
            ir.readFrom(this);
            return ir;
        }
        case 96: // SelectionList
        {
            SelectionList sl = new SelectionList();
            sl.readFrom(this);
            return sl;
        }
        case 97: // SelectableGem
        {
            SelectableGem sg = new SelectableGem();
            sg.readFrom(this);
            return sg;
        }
        case 98: // ItemList
        {
            ItemList il = new ItemList();
            il.readFrom(this);
            return il;
        }
        case 99: // MultiTapTextField
        {
            MultiTapTextField mtf = new MultiTapTextField();
            mtf.readFrom(this);
            return mtf;
        }
        case 0x21: // ChannelConfig
        {
            ChannelConfig ch = new ChannelConfig();
            ch.enabled = reader.readByte() != 0;
            ch.entryCount = readShort();
            // A disabled table reads entryCount * 3 + 4 bytes and stops there, without the extra
            // field or the trailing int.
            if(!ch.enabled)
            {
                int size = (ch.entryCount * ch.getEntrySize()) + 4;
                byte[] buf1 = new byte[size];
                reader.readFully(buf1, 0, size);
                ch.data = buf1;
                return ch;
            }
            // extra is kept unsigned, so a decoded -1 becomes 65535.
            ch.extra = readShort() & 0xFFFF;
            int len2 = ch.entryCount * ch.getEntrySize();
            byte[] buf2 = new byte[len2];
            reader.readFully(buf2, 0, len2);
            ch.data = buf2;
            reader.readInt();
            return ch;
        }
        default:
            // Unknown tags yield null, and the slot reserved in readValue then holds that null.
            return null;
        }
    }

	public final short[] readShorts(int n)
	{
		short[] result = new short[n];
		for(int i=0; i<n; i++) result[i] = readShort();
		return result;
	}
	
}
