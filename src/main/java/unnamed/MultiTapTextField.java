/*
 * Provides keypad-style text entry. Each tap key owns a group of characters in keyMap, and a tap
 * inserts the group's first character at the cursor. That character stays pending while
 * repeatTimer runs, so repeated taps of the same key replace it with the next character of the
 * group. A timeout, another key or an erase commits it by moving the cursor past it. Edits go into
 * textBuffer, refreshText pushes them to the content page and resizes or scrolls, and moveCursor
 * places the caret sprite from the page's line layout. readFrom has to run before editing, since
 * content comes from the stream; focus events start and stop ticking, and onMove drives blinking
 * and the tap timeout.
 */
package unnamed;

public final class MultiTapTextField extends GroupNode
{

    /**
     * Letters from keyMap are inserted as capitals while set; key 16 toggles it, and capsLock
     * forces it back on.
     */
    public boolean uppercase;
    public boolean capsLock;
    public CStringBuffer keyMap;
    public CStringBuffer textBuffer;
    public short maxLength;
    public Page content;
    /**
     * Key of the pending tap; charIndex is the keyMap index of the character it currently shows.
     */
    public int lastKey;
    public int charIndex;
    public int cursorPos;       // position of cursor in textBuffer
    public int[] keyOffsets;    // start of each key's characters in keyMap
    public int blinkTimer;      // blink timer of the cursor
    public int repeatTimer;     // multi-tap timeout of the last pressed key
    public LayoutNode caret;    // cursor sprite
    public boolean active;
    /**
     * In numeric mode, keys 17..26 insert the digits 0..9 directly and never wait for a second
     * tap.
     */
    public boolean numeric;
    /**
     * Pixels subtracted from the cursor x when right-aligned or when the text is full; -1 read
     * from the stream means the caret's width.
     */
    public byte caretWidth;

    public MultiTapTextField()
    {
        keyMap = new CStringBuffer(" 0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9");
        
        textBuffer = new CStringBuffer();
        keyOffsets = new int[13];
 
        caretWidth = -1;
        maxLength = 255;
        
        // Entry k is where key 15+k's group starts and entry k+1 where it ends, so key 19 covers
        // keyMap[4..7] = a, b, c, 2, key 16 has an empty group and key 17 holds only '0'.
        keyOffsets[2] = 1;
        keyOffsets[3] = 2;
        keyOffsets[4] = 4;
        keyOffsets[5] = 8;
        keyOffsets[6] = 12;
        keyOffsets[7] = 16;
        keyOffsets[8] = 20;
        keyOffsets[9] = 24;
        keyOffsets[10] = 29;
        keyOffsets[11] = 33;
        keyOffsets[1] = 1;
        keyOffsets[0] = 0;
        keyOffsets[12] = 38;
    }

    /**
     * Shifts the cursor by advance characters, restarts the blink with the cursor shown while
     * active, and places the caret sprite at the matching pixel position on the page.
     */
    private void moveCursor(int advance)
    {
        this.cursorPos += advance;
        
        boolean active = this.active;
        if(this.caret != null)
        {
            this.blinkTimer = 800;
            this.caret.setVisible(active);
        }

        short vec1X; short vec1Y;
        
        // initialize the vector with current cursor position
        
        Page pg = this.content;
        // The wrapped search needs lineStarts[0] to be at or before the cursor; otherwise
        // lineIndex would end at -1.
        int cursor = this.cursorPos;
        
        short[] vec1;
        
        if(!pg.wrapped)
        {
            vec1 = GameBoard.makeVec2((short) cursor, (short)0);
        }
        else
        {
            // find the line of the cursor
            int lineIndex = 0;
            int[] indices = pg.lineStarts;
            int lineCount = pg.lineCount;
            
            while(lineIndex < lineCount && cursor >= ((short)indices[lineIndex] & 0xFFFF))
            {
                ++lineIndex;
            }
            
            // The cursor is on the last line that starts at or before it.
            --lineIndex;
            
            vec1X = (short) (cursor - ((short)indices[lineIndex] & 0xFFFF)); // cursor index on that line
            vec1Y = (short)lineIndex;
            
            vec1 = GameBoard.makeVec2(vec1X, vec1Y);
        }

        short[] vec = GameBoard.copyVec2(vec1);
        
        int lineIndex = vec[1];
        
        CStringBuffer line = pg.text;
        
        if(pg.wrapped)
        {
            // line starts hold the start in the low and the end in the high 16 bits
            int startXY = pg.lineStarts[lineIndex];
            int xStart = (short)startXY & 0xFFFF;
            int endXY; int xEnd;
            
            // readFrom always sets trailing, so for this field a wrapped line runs up to one
            // before the next line's start.
            if(!pg.trailing)
            {
                endXY = pg.lineStarts[lineIndex];
                xEnd = endXY >> 16;
            }
            else
            {
                endXY = pg.lineStarts[lineIndex + 1];
                xEnd = (short)endXY & 0xFFFF;
                xEnd -= 1;
            }
            
            // With start 10 and next start 20, xEnd is 19 and the line holds 10 bytes.
            int bufferLen = xEnd - xStart + 1;
            line = new CStringBuffer(line, xStart, bufferLen);
        }

        TextLayout textLayout = pg.textLayout;
        int txtWidth = textLayout.measureText(line, 0, GameBoard.stringLength(line.bytes), false);
                
        // Pixel width of the text to the left of the cursor within its line, added to the
        // alignment offset below.
        int txtWidth2 = textLayout.measureText(line, 0, vec[0], false);
        
        short halfDiff = GameBoard.alignOffset(pg.align, pg.width, (short)txtWidth);
    
        if(this.caret != null)
        {
            // && binds first: the caret is pulled left by caretWidth when the line is full with
            // the cursor at its end, or whenever align is 2. For example, txtWidth2 30, caretWidth
            // 4 and halfDiff 10 give caretX 36, then capped at pg.width.
            if(GameBoard.stringLength(line.bytes) == this.maxLength && txtWidth2 >= txtWidth || pg.align == 2)
            {
                txtWidth2 -= this.caretWidth;
            }
            
            int caretX = txtWidth2 + halfDiff;
            if(caretX >= pg.width)
            {
                caretX = pg.width;
            }     
            
            this.caret.setPosition((short)caretX, (short) (vec[1] * pg.textLayout.getLineHeight()));    
            this.scrollIntoView(this.caret, true);
        }
    }

    @Override
    public final void readFrom(ObjectDecoder loader)
    {
        super.readFrom(loader);
        
        // Values are read in stream order: caret, page, max length, then four flag bytes. Changing
        // the order breaks loading.
        caret = (LayoutNode)loader.readValue((byte)0x43, true, false);
        content = (Page)loader.readValue((byte)0x47, true, false);
        // Editing starts from the text the page was loaded with.
        textBuffer.copyFrom(content.text);
        
        content.setParent(this);
        content.trailing = true;
            
        maxLength = loader.readShort();
        
        uppercase = loader.reader.readByte() != 0;
        capsLock = loader.reader.readByte() != 0;
        numeric = loader.reader.readByte() != 0;
        caretWidth = loader.reader.readByte();
        
        // The caret is detached and reattached so it becomes a child of this field.
        if(caret != null)
        {
            caret.setParent(null);
        }
        
        if(caret != null)
        {
            caret.setParent(this);
            caret.setVisible(active);
            
            if(this.caretWidth == -1)
            {
                this.caretWidth = (byte)this.caret.width;
            }
            // Places the caret for the current cursorPos, using caretWidth as resolved above.
            moveCursor(0);
        }
        
        // The page can grow wider than the field in refreshText, so children are clipped to the
        // field's bounds.
        this.clipChildren = true;
    }
    
    // -128: focus change, -117: submit (sent on as -113), -121..-119: key events
    // -104 is sent whenever the text changes
    
    @Override
    public final boolean acceptsEvent(LayoutNode node, int event, int index)
    {
        boolean consumed;
        
        if(event == -128)
        {
            // Index 1 means the field gained focus; any other value means it lost focus.
            boolean active = index == 1;
            if(active != this.active)
            {
                this.active = active;
                // Zeroing repeatTimer ends the pending state without advancing, so the pending
                // character stays in the text and the cursor then jumps to the end.
                this.repeatTimer = 0;
                this.cursorPos = GameBoard.stringLength(this.textBuffer.bytes);
                this.moveCursor(0);

                if(caret != null)
                {
                    blinkTimer = 800;
                    this.caret.setVisible(active);
                }
            
                if(this.active)
                {
                    // The field becomes the world's focus; deactivation below removes it from the
                    // world clock's children.
                    GameBoard.context.world.setFocus(this);
                    this.start();
                }
                else
                {
                    GameBoard.context.world.clock.removeChild(this);
                }
            }
            
            consumed = true;
        }
        else if(event == -117)
        {
            this.dispatchEvent(this, -113, 0);
            consumed = true;
        }
        else if(event >= -121 && event <= -119)
        {
            // Keys 6 and 10 erase, 15..26 are tap keys and 14 is taken too; other keys go to the parent.
            boolean fieldKey = (index == 14 || index == 10 || index == 6) || (index >= 15 && index < 27);
            
            if(!fieldKey)
            {
                consumed = super.acceptsEvent(node, event, index);
            }
            else if((index != 6 && index != 10) || GameBoard.stringLength(this.textBuffer.bytes) != 0)
            {
                if(event == -121)
                {
                    switch(index)
                    {
                        case 6:
                        case 10:    // erase the character before the cursor
                            
                            // A pending tap is committed first, so the erase removes it: with
                            // pending 'b' in "ab" at cursor 1, the cursor moves to 2, 'b' is
                            // removed and the cursor returns to 1.
                            if(this.repeatTimer > 0)
                            {
                                this.repeatTimer = -1;
                                this.moveCursor(1);
                            }

                            if(this.cursorPos > 0)
                            {
                                this.textBuffer.shiftLeft(this.cursorPos - 1, 1);
                                this.refreshText();
                                this.moveCursor(-1);
                                // The second argument of -104 is 0 for an erase, 1 for an insert
                                // and 2 for a replace.
                                this.dispatchEvent(this, -104, 0);
                            }
                            
                            break;
                        case 16:    // toggle upper case
                            if(this.repeatTimer > 0)
                            {
                                this.repeatTimer = -1;
                                this.moveCursor(1);
                            }

                            boolean uppercase = !this.uppercase;
                            
                            // The pending character was committed above, so the case change
                            // applies only to later characters.
                            if(this.capsLock)
                            {
                                uppercase = true;
                            }
                            this.uppercase = uppercase;
                            
                            break;
                        default:
                            
                            // Numeric mode accepts only keys 17..26 and swallows the rest. Key 14
                            // has no characters in keyOffsets and is swallowed in either mode.
                            if(index == 14 || this.numeric && (index < 17 || index > 26))
                            {
                                return true;
                            }
                            
                            // Within the timeout, the same key replaces the character at the
                            // cursor instead of inserting, so the length is unchanged and
                            // maxLength is not checked.
                            if(this.repeatTimer > 0 && index == this.lastKey)
                            {
                                // same key again: cycle to the next character of the key
                                this.charIndex += 1;
                                this.repeatTimer = 800;

                                // Wraps within the key's group: key 19 tapped five times shows a,
                                // b, c, 2, then a again.
                                if(this.charIndex == this.keyOffsets[this.lastKey + 1 - 15])
                                {
                                    this.charIndex = this.keyOffsets[this.lastKey - 15];
                                }

                                // The pending character sits at cursorPos, because the cursor was
                                // not moved past it.
                                this.textBuffer.shiftLeft(this.cursorPos, 1);
                                this.textBuffer.insertByte(this.cursorPos, this.currentChar());
                                this.refreshText();
                                this.moveCursor(0);
                                this.dispatchEvent(this, -104, 2);
                                break;
                            }

                            // When the text is full, a new key inserts nothing and leaves any
                            // pending tap running until its timeout.
                            if(GameBoard.stringLength(this.textBuffer.bytes) < this.maxLength)
                            {
                                if(this.repeatTimer > 0)
                                {
                                    this.repeatTimer = -1;
                                    this.moveCursor(1);
                                }

                                this.lastKey = index;
                                this.charIndex = this.keyOffsets[this.lastKey - 15];
                                // A key with an empty group inserts nothing and sends no -104.
                                if(this.charIndex != this.keyOffsets[this.lastKey + 1 - 15])
                                {
                                    byte newChar = this.currentChar();
                                    this.textBuffer.insertByte(this.cursorPos, newChar);
                                    this.refreshText();

                                    // keys with several characters wait for further taps
                                    boolean awaitNextTap = !this.numeric
                                            && keyOffsets[lastKey - 15] != keyOffsets[lastKey + 1 - 15] - 1;

                                    if(awaitNextTap)
                                    {
                                        this.repeatTimer = 800;
                                        this.moveCursor(0);
                                    }
                                    else
                                    {
                                        this.moveCursor(1);
                                    }

                                    this.dispatchEvent(this, -104, 1);
                                }
                            }
                            
                            break;
                    }
                }

                consumed = true;
            }
            else
            {
                if(this.repeatTimer > 0)
                {
                    this.repeatTimer = -1;
                    this.moveCursor(1);
                }

                consumed = false;
            }
        }
        else
        {
            consumed = super.acceptsEvent(node, event, index);
        }
        
        return consumed;
    }

    public final void resetInput()
    {
        // Rebuilds the editing state from the page's text, with the cursor after the last
        // character.
        textBuffer.copyFrom(this.content.text);
        cursorPos = GameBoard.stringLength(textBuffer.bytes);
        refreshText();
        moveCursor(0);
    }

    private void refreshText()
    {
        // The page receives a new CStringBuffer object built from textBuffer rather than
        // textBuffer itself.
        CStringBuffer strcopy = new CStringBuffer(this.textBuffer);
        this.content.setText(strcopy);
        
        short edgeDistance = 0;
        
        if(this.caret != null)
        {
            edgeDistance = this.caret.width;
        }

        if(!this.content.wrapped)
        {
            this.content.relayout(false);
            
            // Room for the caret is kept at the right edge: a field width of 100 with caret width
            // 4 gives maxWidth 96. A page preferring 120 is widened to 120, and one preferring 50
            // but 110 wide shrinks to 96.
            short maxWidth = (short) (this.width - edgeDistance);
            
            if(this.content.preferredSize[0] >= maxWidth || this.content.width > maxWidth)
            {
                LayoutNode page = this.content;
                short textWidth = this.content.preferredSize[0];
                page.setSize(textWidth > maxWidth ? textWidth : maxWidth, this.content.height);
                
                scrollIntoView(this.content, true);
            }
        }
        else
        {
            // For wrapped text, the field resizes to the page's width plus room for the caret, at
            // the page's height.
            this.setSize((short) (edgeDistance + this.content.width), this.content.height);
        }
    }
 
    private byte currentChar()
    {
        byte result;
        
        if(this.numeric)
        {
            // keys 17..26 insert the digits
            result = (byte)(this.lastKey - 17 + '0');
        }
        else
        {
            result = this.keyMap.bytes[this.charIndex];
            
            if(this.uppercase)
            {
                // Only 'a'..'z' change; space, digits and '@' give a negative index and stay as
                // they are.
                int index = result - 'a';
                if(index >= 0 && index <= 26)
                {
                    result = (byte)('A' + index);    
                }
            }
        }
        
        return result;
    }

    @Override
    public final void onMove(int position, int delta)
    {
        if(this.active)
        {
            // The cursor blinks every 800 delta units. A running repeat timer that reaches zero
            // commits the pending character.
            this.blinkTimer -= delta;

            if(this.caret != null && this.blinkTimer <= 0)
            {
                this.blinkTimer = 800;
                this.caret.setVisible(!this.caret.visible);
            }
            
            if(this.repeatTimer > 0)
            {
                this.repeatTimer -= delta;
                // With repeatTimer 800 and a delta of 300 per call, the timer reads 500, then 200,
                // then -100, so the character is committed once, on the third call.
                if(this.repeatTimer <= 0)
                {
                    this.moveCursor(1);
                }
            }
        }
    }
}
