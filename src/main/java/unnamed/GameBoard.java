/*
 * Keeps the state of an 8 by 8 match-three board and also provides static helpers that other code
 * shares: keyframe tracks packed into short arrays, byte-string conversion, big-endian writing,
 * CRC-32, key mapping and context objects created on first use. The board is 64 ints in row-major
 * order, where -1 is empty, 0 to 6 are gem types and bit 8 marks a gem that is being cleared.
 * onTick sets up or rebuilds the board, and selectCell and swapSelected start swaps.
 * processCascade runs tryAllMatches, which marks runs through markRunsAt, clearMatches and
 * markGem, empties them in clearMarked and refills through refillBoard, then hasMove decides
 * whether endTurn runs. minCol, maxCol and maxRow bound the region that matching and refilling
 * scan. The instance expects context.world to be a GameScreen2 whose currentScreen is a
 * PlayScreen, and expects view to be set before ticking.
 */
package unnamed;

import android.view.KeyCharacterMap;
import android.widget.Toast;

import java.io.InputStream;

public final class GameBoard {
    public ParticleManager view;

    public static int defaultDelay = 10;
    public static FlAndroidEntryPoint activity = null;

    public static TiledRenderer renderer;

    public static Toast lastToast = null;

    public static long lastToastTime = 0;

    public static int[] scratchArray = new int[8];
    public static GameContext context;
    public static KeyCharacterMap keyCharMap;
    public static GameScreen gameScreen;

    public int score;
    public int level;
    public int linesCleared;
    /**
     * Row-major board indexed by row * 8 + col. Values are -1 for empty, 0 to 6 for gem types, and
     * a type with bit 8 set for a gem that markGem has marked for clearing, which is why
     * comparisons mask with & -9.
     */
    public int gems[];
    /**
     * Two cell indices for a swap, both -1 when unset. onTick treats two differing entries as a
     * finished swap and hands them to undoSwap.
     */
    public int selected[];
    /**
     * maxRow, minCol and maxCol bound the columns and rows that tryAllMatches, clearMarked and
     * refillBoard scan. markGem widens them, setGem and onTick open them to the whole board, and
     * processCascade empties them again by setting minCol to 8 and maxCol to 0.
     */
    public int maxRow;
    public int idleElapsed;
    public int minCol;
    public int maxCol;
    public boolean isTutorial;
    public boolean levelUpPending;
    public boolean paused;
    public boolean hintShown;
    public boolean debugMode;
    public boolean soundOn;
    public int idleStage;
    public int boardType;
    public int gameMode;
    public LcgRandom random;
    /**
     * Per-column delay passed to placeParticle. -1 means not set; markGem stores the step of a gem
     * it marks, setGem stores 0, and startNewGame stores 3 through 24.
     */
    public int columnDelays[];
    public boolean gameOver;
    public boolean busy;
    public boolean isRestart;
    public boolean useFixedGem;
    public int cellSize;
    public int cascadeCount;
    public int cascadeTotal;
    /**
     * Number of matched lines in the current chain. clearMatches raises it before scoring, so the
     * first line scores with chain 1. undoSwap and the end of a cascade reset it.
     */
    public int chainCount;
    public int cursorCell;
    public int speed;
    public int longestRun;
    public int currentRun;
    /**
     * Cell that hasMove found worth moving, or -1. selectCell, markGem and swapSelected stop the
     * hint effect when they touch this cell.
     */
    public int hintIndex;
    /**
     * Turn state. 0 and 9 make onTick build a board unless isRestart is set, 2 waits for a
     * selection, 3 holds a selection, 1 is set while swaps, refills or a new board animate, and 7
     * and 8 are set on the level-up paths.
     */
    public int phase;

    /**
     * The constructor only allocates state and marks every cell, column delay and selection as
     * unset. The board itself is filled later, when onTick first sees phase 0.
     */
    public GameBoard(int mode, boolean soundOn, boolean restart) {
        gems = new int[8 * 8];
        selected = new int[2];
        columnDelays = new int[8];
        hintIndex = -1;
        minCol = 8;
        level = 1;
        gameMode = mode;
        cellSize = 36;
        speed = 3;
        isRestart = restart;
        // context.world must be set before construction. The tutorial layout is never used on a
        // restart.
        isTutorial = ((GameScreen2) context.world).isTutorialOn(gameMode) && !restart;
        // Phase 0 makes the first onTick call build the board, either through initBoard or through
        // startNewGame.
        phase = 0;
        // refillBoard and processCascade treat boardType 2 and 3 specially, and -1 takes the
        // normal path in both.
        boardType = -1;
        idleStage = 2;
        this.soundOn = soundOn;
        cursorCell = -1;
        random = new LcgRandom();
        selected[0] = -1;
        selected[1] = -1;
        for (int i = 0; i < 8; i++)
            columnDelays[i] = -1;

        // Every cell starts empty, so isFull is false until initBoard or startNewGame fills all 64
        // cells.
        for (int i = 0; i < 8 * 8; i++)
            gems[i] = -1;

    }

    /**
     * Maps one byte to a fixed code. Zero and the bytes 32, 29, -83 and 9 are tested first, then
     * 13, 10 and 31. Any other byte is classed by its unsigned value: ASCII digits 48 to 57 get
     * one code; 65 to 90, 97 to 122 and 192 to 255 share another; the gaps between these ranges
     * share a third. Because the value is a byte, the unsigned value never exceeds 255, so the
     * final fallback branch is never taken.
     */
    public static int charClass(byte value) {
        int unsigned = value & 0xff;
        return value == 0 ? 14
                : value != 32 && value != 29 && value != -83 && value != 9
                ? value != 13 && value != 10 && value != 13
                ? value == 31 ? 32
                : value == 13 ? 30
                : unsigned <= 47 ? 2180
                : unsigned <= 57 ? 1156
                : unsigned <= 64 ? 2180
                : unsigned <= 90 ? 644 : unsigned <= 96 ? 2180 : unsigned <= 122 ? 644 : unsigned <= 191 ? 2180 : unsigned <= 255 ? 644 : 2180 : 30 : 14;
    }

    /* Interpolation factor (16.16) of time between two keys of a track */
    public static int keyFraction(int time, int key, int nextKey, short[] track) {
        // Key times are stored shifted right by track[4], so shifting them left by track[4]
        // restores the real time. The result is a 16.16 fraction. For keys at 100 and 300 with
        // shift 0 and time 150, it is (50 << 16) / 200 = 16384, that is 0.25.
        int start = track[key + 8] << track[4];
        int span;
        // nextKey past the last key means the interval runs off the end of the track. With a loop
        // time in track[6], the span runs to the loop time and then on to the first key's time. A
        // time earlier than start is moved forward by one loop time so that it falls inside that
        // wrapped span.
        if (nextKey >= track[0]) {
            if (track[6] != 0) {
                span = (track[6] << track[4]) - start + (track[8] << track[4]);
                time = time < start ? (track[6] << track[4]) + time : time;
            } else {
                span = 0;
            }
        } else {
            span = (track[nextKey + 8] << track[4]) - start;
        }
        // A zero span happens past the last key of a track that does not loop. It returns 65536, a
        // fraction of 1.0, so the caller stays on the last key.
        return span == 0 ? 65536 : (time - start << 16) / span;
    }

    /**
     * Replaces bits 19 and 20 of value, keeping every other bit. 524288 is bit 19 and 0x100000 is
     * bit 20, and the mask ~0x180000 clears both first. For example, value 0x180005 with only
     * first set gives 0x80005.
     */
    public static int withFlags(int value, boolean first, boolean second) {
        int flags = 0;
        if (first) {
            flags = 524288;
        }
        return (second ? flags | 0x100000 : flags) | ~0x180000 & value;
    }

    /* Writes a big-endian int and returns the offset after it */
    public static int writeInt(int value, byte[] buffer, int offset) {
        // Most significant byte first. Four bytes from offset must fit in the buffer; 0x01020304
        // is written as 1, 2, 3, 4.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
        return offset + 4;
    }

    /* Finds the key active at the given time, using the cached key in track[7] first */
    public static int findKey(int time, short[] track) {
        int index;
        // Fast path. The cached key is returned when its time is at or before time and the next
        // key is later, or when it is the last key, which is what next == 0 stands for. If time
        // has moved into the following interval, the cache advances by one key, which covers
        // normal forward playback without searching.
        if (track[7] != -1) {
            index = track[7];
            short next;
            if (index < track[0] - 1) {
                next = (short) (index + 1);
            } else {
                next = 0;
            }
            if (track[index + 8] << track[4] <= time && (next == 0 || track[next + 8] << track[4] > time)) {
                return index;
            }
            int afterNext;
            if (next < track[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }
            if (track[next + 8] << track[4] <= time) {
                if (afterNext == 0) {
                    track[7] = next;
                    return next;
                }
                afterNext += 8;
                if (track[afterNext] << track[4] > time) {
                    track[7] = next;
                    return next;
                }
            }
        }
        // Binary search. index is the lower bound, mid the probe and high the upper bound. A probe
        // before time raises index to mid and moves mid up by half of what remains, but by at
        // least 1. A probe after time lowers high. The loop ends on an exact hit or when high
        // meets index.
        int mid = track[0] >> 1;
        int high = track[0] - 1;
        index = 0;
        while (true) {
            if (high != index) {
                int keyTime = track[mid + 8] << track[4];
                if (keyTime < time) {
                    int step = high - mid >> 1;
                    if (step <= 0) {
                        step = 1;
                    }
                    index = mid;
                    mid = step + mid;
                    continue;
                }
                if (keyTime > time) {
                    high = mid - 1;
                    mid = high - (high - index >> 1);
                    continue;
                }
                track[7] = (short) mid;
                index = mid;
                break;
            }
            // time is before the first key. The cache is cleared, and a looping track answers with
            // the key active at the loop time, so playback wraps around. The track[6] != time test
            // keeps that recursive call from calling itself again with the same time. A track that
            // does not loop returns -1.
            if (index == 0 && track[8] << track[4] > time) {
                track[7] = -1;
                if (track[6] != 0 && track[6] != time) {
                    index = findKey(track[6], track);
                    break;
                }
                index = -1;
                break;
            }
            track[7] = (short) index;
            break;
        }
        return index;
    }

    /* Writes each char as two big-endian bytes */
    public static int writeChars(String text, byte[] buffer, int offset) {
        // Writes the UTF-16 code units big-endian and returns offset + 2 * length. For example,
        // "A" writes 0 then 65.
        int length = text.length();
        int i = 0;
        while (i < length) {
            char ch = text.charAt(i);
            buffer[offset] = (byte) (ch >>> 8);
            offset++;
            buffer[offset] = (byte) (ch & 0xff);
            i++;
            offset++;
        }
        return offset;
    }

    public static int pack(short high, short mid, byte low) {
        // high is shifted into bits 18 and up and mid into bits 4 and up. The fields stay apart
        // only when mid is within 0 to 16383 and low within 0 to 15, because a negative byte low
        // is sign-extended over every upper bit. pack(1, 2, 3) gives 262144 + 32 + 3 = 262179.
        return high << 18 | mid << 4 | low;
    }

    /* Length of a zero-terminated byte string */
    public static int stringLength(byte[] text) {
        int i;
        // The array must hold a zero byte. Without one the loop runs past the end and throws.
        for (i = 0; text[i] != 0; i++) {}
        return i;
    }

    /* Writes the decimal text of value ending before index 15 and returns its start */
    public static int formatInt(byte[] buffer, int value) {
        // buffer needs at least 16 bytes. Digits are written backwards from index 14 with the zero
        // terminator at 15, and the returned position is where the text starts. For -42, '2' goes
        // to 14, '4' to 13 and '-' to 12, and the method returns 12.
        boolean negative;
        if (value < 0) {
            negative = true;
            value = -value;
        } else {
            negative = false;
        }
        buffer[15] = 0;
        int pos = 15;
        do {
            pos--;
            buffer[pos] = (byte) (value % 10 + 48);
            value /= 10;
        } while (value != 0);
        if (negative) {
            pos--;
            buffer[pos] = 45;
        }
        return pos;
    }

    /* CRC-32 of length bytes starting at offset */
    public static long crc32(byte[] data, int offset, int length) {
        // The standard reflected CRC-32 with polynomial 0xEDB88320. Its 256-entry lookup table is
        // rebuilt on every call.
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long entry = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((1L & entry) != 0L) {
                    entry = entry >> 1 ^ 0xedb88320L;
                } else {
                    entry >>= 1;
                }
            }
            table[i] = entry;
        }
        // The register starts at all ones and the result is XORed with all ones at the end.
        // Indexing with & 0xff uses only the low 8 bits of data[i] ^ crc, so the sign extension of
        // a negative byte does not matter.
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            crc = crc >> 8 ^ table[(int) (data[i] ^ crc) & 0xff];
        }
        return 0xffffffffL ^ crc;
    }

    public static CStringBuffer getConfigValue(CStringBuffer key) {
        // Reads config.txt from the app assets on every call and loads it into entry.settings. Any
        // exception while opening or loading is ignored, which leaves the settings empty.
        SettingsStore entry = new SettingsStore();
        CStringBuffer configName = toByteString("config.txt");
        entry.fileName.copyFrom(new CStringBuffer(configName.bytes));
        CStringBuffer fileName = entry.fileName;
        String path = toJavaString(fileName, 0, stringLength(fileName.bytes));
        try {
            InputStream stream = activity.getAssets().open(path);
            entry.settings.load(stream);
            stream.close();
        } catch (Exception e) {}
        String name = toJavaString(key, 0, stringLength(key.bytes));
        // A missing key, or a file that could not be read, yields the byte string of "NULL", so
        // callers must compare against that text rather than test for null.
        entry.value.copyFrom(toByteString(entry.settings.getProperty(name, "NULL")));
        return entry.value;
    }

    public static CStringBuffer toByteString(String text) {
        // One byte per char, keeping only the low 8 bits. A char above 255 therefore loses its
        // high byte, while 'A' becomes 65.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        CStringBuffer result = new CStringBuffer();
        result.setBytes(bytes, 0, bytes.length);
        return result;
    }

    public static String toJavaString(CStringBuffer text, int offset, int length) {
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            // Each byte is read as unsigned, 0 to 255, into one char. For chars up to 255 this
            // reverses toByteString. The caller must keep offset + length within text.bytes.
            chars[i] = (char) (text.bytes[offset] & 0xff);
            i++;
            offset++;
        }
        return new String(chars);
    }

    public static short alignOffset(byte mode, short outer, short inner) {
        // mode 0 gives 0, mode 1 gives half the leftover space, and any other mode gives all of
        // it. With outer 100 and inner 40, mode 1 gives 30 and mode 2 gives 60. A negative
        // difference is halved with an arithmetic shift, so it stays negative.
        short offset = 0;
        if (mode != 0) {
            offset = (short) (outer - inner);
            if (mode == 1) {
                offset >>= 1;
            }
        }
        return offset;
    }

    public static void showScreen(byte transition, ScreenNode screen, int direction) {
        GameScreen world = context.world;
        // Direction -2 pushes screen over the current one, and popScreen follows nextNode back.
        if (direction == -2) {
            screen.nextNode = world.currentScreen;
            world.currentScreen = screen;
        }
        // Touch input is disabled, and its queue is processed with 0, before the new screen
        // receives event -111 with the current screen and the direction.
        world.transition = transition;
        context.world.setFocus(world);
        SoundManager touch = getTouch();
        touch.touchEnabled = false;
        touch.processAll((byte) 0);
        screen.dispatchEvent(world.currentScreen, -111, direction);
    }

    public static void setTrackballScale(float value) {
        GameView view = activity.surfaceView;
        // Written under view.lock, which other users of view.scale must also hold.
        synchronized (view.lock) {
            view.scale = value;
        }
    }

    public static void setKey(int key, int time, int[] values, short[] track) {
        // Finds how many halvings bring time into the signed 16-bit range. For 100000, two
        // halvings give 25000, so the shift is 2.
        int shift = 0;
        for (int scaled = time; scaled < -32768 || scaled >= 32768; scaled >>= 1) {
            shift++;
        }
        // All key times share one shift. When this time needs a larger shift, every stored key
        // time and the loop time are shifted down by the difference before track[4] is raised. The
        // shift never shrinks, so earlier keys lose low bits.
        if (shift > track[4]) {
            for (int i = 0; i < track[0]; i++) {
                track[i + 8] >>= shift - track[4];
            }
            track[6] >>= shift - track[4];
            track[4] = (short) shift;
        }
        track[key + 8] = (short) (time >> track[4]);
        for (int i = 0; i < track[1]; i++) {
            values[i] >>= -track[3];
        }
        // Values start after the 8 header shorts and the track[0] key times. offset counts bytes
        // for this key's track[1] values of width bytes each, and for widths 2 and 4 it is
        // converted into a short index.
        int dataStart = track[0] + 8;
        short width = track[2];
        int offset = track[1] * width * key;
        int pos = width > 1 ? (offset >> 1) + dataStart : offset;
        for (int i = 0; i < track[1]; i++) {
            int value = values[i];
            // Width 4 stores two shorts, high then low. Width 2 stores one short. Width 1 packs
            // two bytes per short, with even byte positions in the high byte and odd ones in the
            // low byte.
            if (width == 4) {
                int next = pos + 1;
                track[pos] = (short) (value >> 16);
                track[next] = (short) value;
                pos = next;
            } else if (width == 2) {
                track[pos] = (short) value;
            } else {
                int cell = (pos >> 1) + dataStart;
                // The mask keeps the other byte of the short. For key 1 with three one-byte
                // channels, positions 3, 4 and 5 land in the low byte of data short 1, then the
                // high and low bytes of data short 2.
                track[cell] = (short) ((value & 0xff) << ((~pos & 1) << 3) | track[cell] & 255 << ((pos & 1) << 3));
            }
            pos++;
        }
    }

    public static void getKeyValues(int key, int[] out, int offset, short[] track) {
        int i = 0;
        short count = track[0];
        short width = track[2];
        short channels = track[1];
        int dataStart = count + 8;
        // The key is clamped, or wrapped for looping tracks, by clampKeyIndex. The byte or short
        // position is then found in the same way setKey stores it.
        int pos = clampKeyIndex(key, track) * width * channels;
        if (width > 1) {
            pos = (pos >> 1) + dataStart;
        }
        while (i < channels) {
            int next;
            int value;
            if (width == 4) {
                next = pos + 1;
                // The low short is masked so its sign does not spill into the high half. Width-2
                // and width-1 values, by contrast, are sign-extended by their short and byte
                // types.
                value = track[pos] << 16 | track[next] & 0xffff;
            } else if (width == 2) {
                short word = track[pos];
                next = pos;
                value = word;
            } else {
                byte small = (byte) (track[(pos >> 1) + dataStart] >> ((~pos & 1) << 3));
                next = pos;
                value = small;
            }
            next++;
            // Values are returned as stored. The track[3] shift that setKey applied is not
            // reversed here.
            out[i + offset] = value;
            i++;
            pos = next;
        }
    }

    /**
     * The table holds rows of three ints. Capacity becomes the larger of the current array length
     * and count * 3, and size is set to that capacity. With no array and count 5, both become 15;
     * with an array of 30, both stay 30.
     */
    public static void ensureCapacity(IntList table, int count) {
        int capacity;
        if (table.data == null) {
            capacity = 0;
        } else {
            capacity = table.data.length;
        }
        int required = count * 3;
        if (capacity <= required) {
            capacity = required;
        }
        table.ensureCapacity(capacity);
        table.size = capacity;
    }

    public static void setFirst(IntList table, int index, int value) {
        // Slot 0 of row index, so index 2 writes data[6]. setSecond and getFirst use the same
        // layout.
        table.data[index * 3 + 0] = value;
    }

    public static void readTriple(ObjectDecoder reader, short[] out) {
        // Reads three bytes in order, each as an unsigned value from 0 to 255.
        out[0] = (short) (reader.reader.readByte() & 0xff);
        out[1] = (short) (reader.reader.readByte() & 0xff);
        out[2] = (short) (reader.reader.readByte() & 0xff);
    }

    /**
     * Climbs two node chains until they reach the same node. depth is how many levels to climb:
     * below 0 only first climbs and depth rises, above 0 only second climbs and depth falls, and
     * at 0 both climb. Each node left on the first chain is notified false before recursing. Nodes
     * on the second chain are notified true after the recursion returns, so the highest ancestor
     * is notified first and second last. The shared node itself is not notified.
     */
    public static void toggleAncestors(LayoutNode first, LayoutNode second, int depth) {
        if (first != second) {
            LayoutNode restore = null;
            LayoutNode nextFirst;
            int remaining;
            if (depth <= 0) {
                first.notifyVisibility(false);
                GroupNode parent = first.parent;
                remaining = depth + 1;
                // When first's parent is already second, second is notified true as well, since
                // the recursion will then stop at once.
                if (parent == second) {
                    second.notifyVisibility(true);
                }
                nextFirst = parent;
            } else {
                remaining = depth;
                nextFirst = first;
            }
            LayoutNode nextSecond;
            if (depth >= 0) {
                GroupNode parent = second.parent;
                remaining--;
                nextSecond = parent;
                restore = second;
            } else {
                nextSecond = second;
            }
            toggleAncestors(nextFirst, nextSecond, remaining);
            if (restore != null) {
                restore.notifyVisibility(true);
            }
        }
    }

    /* Copies up to max bytes, stopping after the terminating zero */
    public static void copyString(byte[] dest, byte[] src, int destOffset, int srcOffset, int max) {
        // Copies the terminating zero when it lies within max bytes. If no zero is found in that
        // range, dest is left without one.
        for (int i = 0; i < max; i++) {
            dest[destOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0) {
                break;
            }
        }
    }

    public static boolean handleKey(int action, int keyCode, int repeatCount, int metaState) {
        boolean systemKey;
        // These six key codes are left unconsumed, so the platform handles them.
        switch (keyCode) {
            case 3:
            case 5:
            case 6:
            case 24:
            case 25:
            case 26:
                systemKey = true;
                break;
            default:
                systemKey = false;
                break;
        }
        boolean consumed;
        if (!systemKey && activity.inputEnabled) {
            // A held key repeating sleeps 10 ms and is consumed without posting anything, so only
            // the first press of a key reaches the queue.
            if (repeatCount > 0) {
                try {
                    Thread.sleep(10);
                } catch (Exception _ex) {
                }
                consumed = true;
            } else {
                EventQueue input = getInput();
                short code = (short) keyCode;
                short meta = (short) metaState;
                int mapped = 0;
                if (keyCharMap.isPrintingKey(code)) {
                    ResourceLoader loader = getResourceLoader();
                    boolean loaderDone = loader.failed || loader.loaded;
                    // Once the resource loader has finished or failed, the character is looked up
                    // with meta state 2 instead of the real meta state.
                    int character = keyCharMap.get(code, loaderDone ? 2 : meta);

                    // ASCII digits map to 17 to 26. Key codes 7 to 16 below also map to 17 to 26,
                    // and the '*' and '#' characters, 42 and 35, share 16 and 15 with key codes 17
                    // and 18. So a digit gives the same value whichever route finds it.
                    if (character >= 48 && character <= 57) {
                        mapped = (character - 48) + 17;
                    } else {
                        switch (character) {
                            case 8:
                                mapped = 10;
                                break;
                            case 35:
                                mapped = 15;
                                break;
                            case 42:
                                mapped = 16;
                                break;
                            default:
                                mapped = 0;
                                break;
                        }
                    }
                }
                // The key-code table is used only when the character gave nothing. Unknown keys
                // still post mapped 0 rather than being dropped.
                if (mapped == 0)
                    switch (code) {
                        case 1:
                            mapped = 13;
                            break;

                        case 2:
                            mapped = 14;
                            break;

                        case 4:
                            mapped = 9;
                            break;

                        case 7:
                            mapped = 17;
                            break;

                        case 8:
                            mapped = 18;
                            break;

                        case 9:
                            mapped = 19;
                            break;

                        case 10:
                            mapped = 20;
                            break;

                        case 11:
                            mapped = 21;
                            break;

                        case 12:
                            mapped = 22;
                            break;

                        case 13:
                            mapped = 23;
                            break;

                        case 14:
                            mapped = 24;
                            break;

                        case 15:
                            mapped = 25;
                            break;

                        case 16:
                            mapped = 26;
                            break;

                        case 17:
                            mapped = 16;
                            break;

                        case 18:
                            mapped = 15;
                            break;

                        case 19:
                            mapped = 1;
                            break;

                        case 20:
                            mapped = 2;
                            break;

                        case 21:
                            mapped = 3;
                            break;

                        case 22:
                            mapped = 4;
                            break;

                        case 23:
                            mapped = 7;
                            break;

                        case 24:
                            mapped = 11;
                            break;

                        case 25:
                            mapped = 12;
                            break;

                        case 28:
                            mapped = 10;
                            break;

                        case 67:
                            mapped = 10;
                            break;

                        case 82:
                            mapped = 8;
                            break;

                        default:
                            mapped = 0;
                            break;
                    }
                input.post(action, mapped);
                consumed = true;
            }
        } else {
            consumed = false;
        }
        return consumed;
    }

    /* Marks the gem at anchor + step * spread along direction for removal when it has the given type; bit 8 flags a gem being cleared */
    private boolean markGem(int anchorRow, int anchorCol, int gemType, int step, int direction, int spread) {
        // direction 2 steps along the row, direction 3 along the column, and direction 0 with step
        // 0 leaves the anchor cell in place. spread -1 or 1 picks the side.
        if (direction == 2)
            anchorCol = step * spread + anchorCol;
        else if (direction == 3)
            anchorRow = step * spread + anchorRow;
        boolean matched;
        // An off-board cell reads as -1, and -1 & -9 gives -9, which no type matches, so runs stop
        // at the edges. A gem already marked still matches, so a run continues through a gem that
        // a crossing run marked.
        if ((getGem(anchorRow, anchorCol) & -9) == gemType) {
            int idx = anchorRow * 8 + anchorCol;
            if (anchorCol < minCol)
                minCol = anchorCol;
            if (anchorCol > maxCol)
                maxCol = anchorCol;
            if (anchorRow > maxRow)
                maxRow = anchorRow;
            if (idx == hintIndex)
                view.stopHint();
            // Bit 8 makes the animation, effect timing and neighbour push happen only once for a
            // gem that lies in both a row run and a column run.
            if ((gems[idx] & 8) == 0) {
                int scrollDx = step * 67;
                columnDelays[anchorCol] = step;
                int type = gems[idx];
                // effectEnd grows to the latest finish. A gem three steps away from the anchor
                // gives 201 + 67 + 333 = 601.
                int trigger = scrollDx + 67 + 333;
                if (trigger > view.effectEnd)
                    view.effectEnd = trigger;
                int typeIndex = type & -9;
                FrameData frames = (FrameData) ((GameScreen2) context.world).getSprite((byte) 14, true).getValue(typeIndex + 7);
                FrameAnimator gemLayer = view.gemLayers[idx];
                gemLayer.frames = frames;
                gemLayer.setFrame(gemLayer.frameIndex);
                view.gemLayers[idx].setFrame(0);
                view.gemLayers[idx].setVisible(true);
                view.gemSlots[idx].phase = 0;
                view.secondSet.addEntry(view.gemSlots[idx], scrollDx, 231);
                gems[idx] = gems[idx] | 8;
                // The particle's frame is set to -1, and each of up to eight neighbours
                // accumulates a push away from this cell, such as (0, -1) for the cell above, with
                // the same delay as the clearing animation.
                view.particles[idx].setFrame(-1);
                int delta = scrollDx + 231;
                if (anchorRow - 1 >= 0) {
                    view.particles[idx - 8].accumulate(0, -1, delta);
                    if (anchorCol - 1 >= 0)
                        view.particles[(idx - 8) - 1].accumulate(-1, -1, delta);
                    if (anchorCol + 1 < 8)
                        view.particles[(idx - 8) + 1].accumulate(1, -1, delta);
                }
                if (anchorRow + 1 < 8) {
                    view.particles[idx + 8].accumulate(0, 1, delta);
                    if (anchorCol - 1 >= 0)
                        view.particles[(idx + 8) - 1].accumulate(-1, 1, delta);
                    if (anchorCol + 1 < 8)
                        view.particles[(idx + 8) + 1].accumulate(1, 1, delta);
                }
                if (anchorCol - 1 >= 0)
                    view.particles[idx - 1].accumulate(-1, 0, delta);
                if (anchorCol + 1 < 8)
                    view.particles[idx + 1].accumulate(1, 0, delta);
            }
            // Returns true for a matching gem even if it was marked before, so clearMatches keeps
            // walking.
            matched = true;
        } else {
            matched = false;
        }
        return matched;
    }

    public static boolean inRect(short x, short y, short width, short height, short px, short py) {
        // Both edges are inclusive. x 16 with width 288 accepts px from 16 to 303.
        return x <= px && px <= x + width - 1 && y <= py && py <= y + height - 1;
    }

    public static short[] makeVec3(int x, int y, int z) {
        return new short[]{(short) x, (short) y, (short) z};
    }

    /* Track header: [0] key count, [1] channels, [2] value width, [3] value shift, [4] time shift, [6] loop time, [7] cached key; key times start at 8 */
    public static short[] createTrack(short keyCount, byte width, byte shift, byte channels) {
        // Eight header shorts and one short per key time, followed by the values packed into
        // shorts and rounded up. Four keys of one 2-byte channel need 8 + 4 + 4 = 16 shorts.
        short[] track = new short[(keyCount * width * channels + 1 >> 1) + (keyCount + 8)];
        track[0] = keyCount;
        track[2] = width;
        track[3] = shift;
        track[4] = 0;
        track[1] = channels;
        track[5] = 1;
        track[6] = 0;
        track[7] = -1;
        return track;
    }

    public static short[] makeRect(short x, short y, short width, short height) {
        return new short[]{x, y, width, height};
    }

    public static short[] copyRect(short[] rect) {
        return new short[]{rect[0], rect[1], rect[2], rect[3]};
    }

    public static short[] copyVec3(short[] src, short[] dest) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        return dest;
    }

    public static int clampKeyIndex(int key, short[] track) {
        short count = track[0];
        // A looping track wraps an index that falls outside the keys, and a track that does not
        // loop clamps it. With 5 keys, key 7 gives 0 when looping and 4 when not, and key -1 gives
        // 4 and 0.
        return key < 0 ? track[6] != 0 ? count - 1 : 0 : key >= count ? track[6] != 0 ? 0 : count - 1 : key;
    }

    public static int getFirst(IntList table, int index) {
        return table.data[index * 3 + 0];
    }

    public static CStringBuffer getDataFilePath(byte kind) {
        // The app's private files directory with a trailing slash. kind 0, 1 and 2 append a file
        // name; any other kind returns only the directory.
        CStringBuffer path = new CStringBuffer(toByteString(activity.getFilesDir().getAbsolutePath() + "/"));
        switch (kind) {
            case 0:
                path.append(toByteString("app.bin").bytes);
                break;
            case 1:
                path.append(toByteString("n.bin").bytes);
                break;
            case 2:
                path.append(toByteString("t.bin").bytes);
                break;
            default:
                break;
        }
        return path;
    }

    /* Linear congruential random value in [min, max] */
    public static short randomRange(short min, short max) {
        // Equal bounds return min without advancing the seed.
        if (max != min) {
            // Advances the shared context.randomSeed on every call and uses bits 16..30. Requires
            // max >= min. From seed 0 with range 0..6, seed becomes 2531011, whose bits 16 up give
            // 38, and 38 % 7 = 3.
            int seed = context.randomSeed * 214013 + 2531011;
            context.randomSeed = seed;
            min = (short) ((seed >> 16 & 0x7fff) % (max - min + 1) + min);
        }
        return min;
    }

    public static void toUpperCase(CStringBuffer text) {
        // Only the ASCII lowercase letters 97 to 122 before the first zero byte are changed. Other
        // bytes stay as they are.
        int length = stringLength(text.bytes);
        for (int i = 0; i < length; i++) {
            byte ch = text.bytes[i];
            if (ch >= 97 && ch <= 122) {
                text.bytes[i] = (byte) (ch - 32);
            }
        }
    }

    public static void setSecond(IntList table, int index, int value) {
        table.data[index * 3 + 1] = value;
    }

    /* Drops gems into emptied cells and spawns new ones above */
    private void refillBoard(boolean animate) {
        // boardType 2 skips all movement and only sets phase 1 and the effect.
        if (boardType != 2) {
            view.position = 0;
            view.paused = true;
            // Each column in the dirty region is scanned upwards from maxRow. gap counts the empty
            // cells found so far, and each gem above them moves down by gap. order numbers the
            // gems moved since the last empty cell. For empty rows 5 and 6 with gems in rows 0 to
            // 4, the gems shift to rows 2 to 6 and rows 0 and 1 are left to refill.
            for (int i = minCol; i <= maxCol; i++) {
                int j = maxRow;
                int order = 0;
                int gap = 0;
                for (; j >= 0; j--) {
                    int k = j * 8 + i;
                    if (gems[k] == -1) {
                        gap++;
                        order = 0;
                    } else if (gap > 0) {
                        int target = (j + gap) * 8 + i;
                        gems[target] = gems[k];
                        view.stopSlot(target);
                        view.particles[target].setFrame(gems[target]);
                        view.placeParticle(target, order, gap, columnDelays[i], animate);
                        order++;
                        view.stopSlot(k);
                        gems[k] = -1;
                        view.particles[k].setFrame(gems[k]);
                    }
                }
                // Refills the top gap rows with random types 0 to 6, or with type 3 when
                // useFixedGem is set. order continues from the moved gems so the new ones animate
                // after them. boardType 3 leaves the gap empty.
                if (boardType != 3 && gap > 0) {
                    int row = gap - 1;
                    while (row >= 0) {
                        short gem = useFixedGem ? (short) 3 : random.nextRandom((short) 0, (short) 6);
                        int k = row * 8 + i;
                        view.stopSlot(k);
                        gems[k] = gem;
                        view.particles[k].setFrame(gems[k]);
                        view.placeParticle(k, order, gap, columnDelays[i], animate);
                        row--;
                        order++;
                    }
                }
            }
            view.currentEffect = 9;
            view.paused = false;
            view.pool.paused = false;
        }
        phase = 1;
        view.currentEffect = 9;
    }

    private boolean isMatchHorizontal(int row, int col, int type) {
        // True when cell (row, col) would sit in any of the three row windows containing it: two
        // left, one either side, or two right. The cell's own value is not read, so this also
        // answers whether a gem of that type placed here would match.
        return (getGem(row, col - 2) & -9) == type && (getGem(row, col - 1) & -9) == type || (getGem(row, col - 1) & -9) == type && (getGem(row, col + 1) & -9) == type || (getGem(row, col + 1) & -9) == type && (getGem(row, col + 2) & -9) == type;
    }

    /**
     * Works only when the anchor is in a run along direction 2 (row) or 3 (column). It walks out
     * one step at a time on both sides, marking each matching gem, and a side stops at its first
     * non-match. The anchor itself is left for markRunsAt to mark.
     */
    private boolean clearMatches(int anchorRow, int anchorCol, int gemType, int direction) {
        if (direction == 2 && isMatchHorizontal(anchorRow, anchorCol, gemType) || direction == 3 && isMatchVertical(anchorRow, anchorCol, gemType)) {
            chainCount++;
            linesCleared++;
            boolean forward = true;
            boolean backward = true;
            int before = 0;
            int after = 0;
            int step = 0;
            while (backward || forward) {
                step++;
                if (backward && markGem(anchorRow, anchorCol, gemType, step, direction, -1)) {
                    before++;
                } else {
                    backward = false;
                }
                if (forward && markGem(anchorRow, anchorCol, gemType, step, direction, 1)) {
                    after++;
                    continue;
                }
                forward = false;
            }
            // For a row run of five with the anchor second from the left, before is 1 and after is
            // 3, so runLength is 5. center (3 - 1) / 2 = 1 puts the points label on the middle
            // gem.
            int runLength = after + before + 1;
            if (currentRun < runLength)
                currentRun = runLength;
            if (runLength > longestRun)
                longestRun = runLength;
            // chainCount was already raised above, so each line scores higher than the one before
            // it in the same cascade.
            int points = computeScore(runLength, chainCount);
            addScore(points);
            if (((GameScreen2) context.world).currentLevel.gameMode != 3) {
                int center = (after - before) / 2;
                if (direction == 3) {
                    view.showPoints(anchorCol, center + anchorRow, points);
                } else {
                    view.showPoints(center + anchorCol, anchorRow, points);
                }
            }
            return true;
        }
        return false;
    }

    public static short[] indexToPos(int index) {
        // Returns {row, col}, the row first despite the makeVec2 parameter names. Index 19 gives
        // row 2, col 3.
        short col = (short) (index % 8);
        return makeVec2((short) ((index - col) / 8), col);
    }

    public static short[] copyVec2(short[] vec) {
        return new short[]{vec[0], vec[1]};
    }

    public static CStringBuffer charString(byte ch) {
        // A one-character string terminated by a zero byte.
        byte[] bytes = {ch, 0};
        return new CStringBuffer(bytes);
    }

    public static void popScreen(int direction) {
        GameScreen world = context.world;
        ScreenNode top = world.currentScreen;
        ScreenNode previous = top.nextNode;
        // With a screen below, that screen is shown with transition 1. Otherwise input is reset
        // the same way showScreen does, the screen stack is emptied and the top screen is
        // detached.
        if (previous != null) {
            showScreen((byte) 1, previous, direction);
        } else {
            context.world.setFocus(world);
            SoundManager touch = getTouch();
            touch.touchEnabled = false;
            touch.processAll((byte) 0);
            world.currentScreen = null;
            top.setParent(null);
        }
    }

    private boolean isMatchVertical(int row, int col, int type) {
        // The column counterpart of isMatchHorizontal. It checks the windows two above, one on
        // each side, and two below, and it does not read the cell itself.
        return (getGem(row - 2, col) & -9) == type && (getGem(row - 1, col) & -9) == type || (getGem(row - 1, col) & -9) == type && (getGem(row + 1, col) & -9) == type || (getGem(row + 1, col) & -9) == type && (getGem(row + 2, col) & -9) == type;
    }

    public static short[] makeVec2(short x, short y) {
        return new short[]{x, y};
    }

    private boolean hasMatchAt(int index) {
        // Used after a trial swap. The cell's new type is tested against its row and column
        // neighbours.
        int type = gems[index];
        short pos[] = copyVec2(indexToPos(index));
        int col = pos[1];
        int row = pos[0];
        return isMatchHorizontal(row, col, type) || isMatchVertical(row, col, type);
    }

    private boolean markRunsAt(int anchorRow, int anchorCol) {
        boolean isMatched = false;
        int gemType = gems[anchorRow * 8 + anchorCol];
        // Empty cells and gems already marked are skipped. Both directions are always tried, so an
        // L or T shape scores both lines.
        if (gemType != -1 && (gemType & 8) == 0) {
            if (clearMatches(anchorRow, anchorCol, gemType, 2))
                isMatched = true;
            if (clearMatches(anchorRow, anchorCol, gemType, 3))
                isMatched = true;
            if (isMatched) {
                // The anchor is marked last, with step 0, once at least one line through it
                // matched. The view and second effect set are then resumed so the clearing
                // animations play.
                markGem(anchorRow, anchorCol, gemType, 0, 0, 0);
                view.secondSet.paused = false;
                view.paused = false;
                view.currentEffect = 10;
            }
        }
        return isMatched;
    }

    /**
     * Created on first use and kept on context, so every caller shares one instance. The getters
     * below follow the same pattern.
     */
    public static FrameTimer getFrameTimer() {
        if (context.frameTimer == null) {
            context.frameTimer = new FrameTimer();
        }
        return context.frameTimer;
    }

    public static DataHolder getVibrationHolder() {
        if (context.vibrationHolder == null) {
            context.vibrationHolder = new DataHolder();
        }
        return context.vibrationHolder;
    }

    public static EventQueue getInput() {
        GameContext ctx = context;
        if (ctx.input == null) {
            ctx.input = new EventQueue();
        }
        return ctx.input;
    }

    public static AnimationSet getPlayer() {
        GameContext ctx = context;
        if (ctx.player == null) {
            ctx.player = new AnimationSet();
        }
        return ctx.player;
    }

    public static ResourceLoader getResourceLoader() {
        GameContext ctx = context;
        if (ctx.resourceLoader == null) {
            ctx.resourceLoader = new ResourceLoader();
        }
        return ctx.resourceLoader;
    }

    public static SoundManager getTouch() {
        GameContext ctx = context;
        if (ctx.touch == null) {
            ctx.touch = new SoundManager();
        }
        return ctx.touch;
    }

    private void initBoard() {
        if (isTutorial) {
            // otherMode is true when neither gameMode 1 nor tutorial 1 is on, and it picks between
            // two variants of cells 42 and 50.
            boolean otherMode = gameMode != 1 && !((GameScreen2) context.world).isTutorialOn(1);
            gems[0] = 0;
            gems[1] = 5;
            gems[2] = 2;
            gems[3] = 6;
            gems[4] = 1;
            gems[5] = 4;
            gems[6] = 4;
            gems[7] = 0;
            gems[8] = 0;
            gems[9] = 5;
            gems[10] = 2;
            gems[11] = 6;
            gems[12] = 0;
            gems[13] = 6;
            gems[14] = 4;
            gems[15] = 0;
            gems[16] = 1;
            gems[17] = 6;
            gems[18] = 4;
            gems[19] = 0;
            gems[20] = 0;
            gems[21] = 5;
            gems[22] = 2;
            gems[23] = 6;
            gems[24] = 0;
            gems[25] = 1;
            gems[26] = 4;
            gems[27] = 3;
            gems[28] = 1;
            gems[29] = 5;
            gems[30] = 2;
            gems[31] = 4;
            gems[32] = 1;
            gems[33] = 5;
            gems[34] = 0;
            gems[35] = 4;
            gems[36] = 0;
            gems[37] = 1;
            gems[38] = 4;
            gems[39] = 1;
            gems[40] = 0;
            gems[41] = 3;
            gems[42] = otherMode ? 0 : 2;
            gems[43] = 3;
            gems[44] = 1;
            gems[45] = 6;
            gems[46] = 4;
            gems[47] = 0;
            gems[48] = 1;
            gems[49] = 0;
            gems[50] = otherMode ? 2 : 3;
            gems[51] = 0;
            gems[52] = 2;
            gems[53] = 5;
            gems[54] = 2;
            gems[55] = 6;
            gems[56] = 2;
            gems[57] = 6;
            gems[58] = 4;
            gems[59] = 1;
            gems[60] = 6;
            gems[61] = 5;
            gems[62] = 2;
            gems[63] = 3;
            syncGems();
        } else {
            // Cells are filled in row-major order, so the two cells above and the two to the left
            // are already set, and off-board cells read -1. Each cell starts from a random type
            // and steps on modulo 7 until it completes no run. At most two types are ruled out, so
            // at most three tries are needed. The whole board is redrawn until hasMove finds a
            // move, which also leaves hintIndex set.
            do {
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        int type;
                        // pick the next type while it would complete a run of three
                        for (type = random.nextRandom((short) 0, (short) 6); type == getGem(row - 2, col) && type == getGem(row - 1, col)
                                || type == getGem(row, col - 2) && type == getGem(row, col - 1); type++, type %= 7) {}
                        gems[row * 8 + col] = type;
                    }
                }
            } while (!hasMove());
            syncGems();
        }
    }

    private boolean tryAllMatches() {
        boolean found = false;
        // The scan covers the dirty region plus one cell on each side, clamped to the board,
        // because moved gems can match their neighbours. The bounds are read once, before markGem
        // widens them. With minCol and maxCol 3 and maxRow 7, columns 2 to 4 are scanned from row
        // 7 up to 0.
        int lastRow = maxRow + 1 >= 8 ? 7 : maxRow + 1;
        int lastCol = maxCol + 1 >= 8 ? 7 : maxCol + 1;
        int col = minCol - 1 >= 0 ? minCol - 1 : 0;
        while (col <= lastCol) {
            for (int row = lastRow; row >= 0; row--)
                if (markRunsAt(row, col))
                    found = true;

            col++;
        }
        // Marked cells are emptied only after the whole scan, so crossing runs can all still see
        // each marked gem's type.
        if (found)
            clearMarked();
        return found;
    }

    private void clearMarked() {
        // Only the dirty region is cleared. This relies on markGem having widened the bounds to
        // cover every gem it marked.
        for (int i = minCol; i <= maxCol; i++) {
            int j = maxRow;
            while (j >= 0) {
                int k = j * 8 + i;
                if ((gems[k] & 8) != 0)
                    gems[k] = -1;
                j--;
            }

        }

    }

    /**
     * Detaches and drops every sprite, track and effect set that view owns, then clears view. The
     * null check makes a second call return at once. Methods such as syncGems and clearBoard
     * dereference view.
     */
    public final void release() {
        if (view == null)
            return;
        // currentEffect 3 also empties the board and stops the music.
        if (view.currentEffect == 3) {
            clearBoard();
            ((GameScreen2) context.world).stopMusic();
        }
        view.stopHint();
        view.stopSelection();
        view.stopShimmer();
        ((GameScreen2) context.world).removeEvent(view, true);
        // Walks all 64 cells. For each it detaches the gem sprite, clears the tracks and frees the
        // gem layer and its slot in the second effect set.
        int j = 0;
        do {
            if (j >= 64)
                break;
            if (view.particles[j] != null) {
                view.particles[j].reset();
                RenderState g = view.particles[j];
                g.gemSprite.setParent(null);
                g.gemSprite = null;
                g.positionTrack = null;
                g.frameTrack = null;
                view.particles[j] = null;
            }
            if (view.gemLayers[j] != null) {
                view.gemLayers[j].setParent(null);
                view.gemLayers[j] = null;
                view.secondSet.removeChild(view.gemSlots[j]);
                view.gemSlots[j] = null;
            }
            j++;
        } while (true);
        if (view.fallTracks != null) {
            for (int k = 0; k < 8; k++)
                view.fallTracks[k] = null;

            view.fallTracks = null;
        }
        if (view.labelSet != null) {
            view.removeChild(view.labelSet);
            for (int l = 0; l < 21; l++)
                if (view.labelPages[l] != null) {
                    view.labelPages[l].setParent(null);
                    view.labelPages[l] = null;
                    view.labelSet.removeChild(view.labelMotions[l]);
                    view.labelMotions[l] = null;
                }

            view.labelSet = null;
        }
        if (view.dropTracks != null) {
            for (int i1 = 0; i1 < 8; i1++) {
                for (int j1 = 0; j1 < 8; j1++)
                    view.dropTracks[i1][j1] = null;

            }

            for (int k1 = 0; k1 < 8; k1++)
                view.dropTracks[k1] = null;

            view.dropTracks = (short[][][]) null;
        }
        for (int l1 = 0; l1 < 8; l1++)
            view.swapTracks[l1] = null;

        view.offsetsX = null;
        if (view.emitterLayer != null) {
            view.removeChild(view.emitterLayer);
            view.emitterLayer = null;
        }
        view.sourceFrames = null;
        view.effectB = null;
        view.effectD = null;
        view.hintMarker = null;
        if (view.pool != null) {
            view.removeChild(view.pool);
            view.pool = null;
        }
        if (view.secondSet != null) {
            view.removeChild(view.secondSet);
            view.secondSet = null;
        }
        if (view.primarySet != null) {
            view.removeChild(view.primarySet);
            view.primarySet = null;
        }
        if (view.thirdSet != null) {
            view.removeChild(view.thirdSet);
            view.thirdSet = null;
        }
        view.sequence = null;
        view.offsetsY = null;
        view.targetFrames = null;
        if (view.renderer != null) {
            view.renderer.recycle();
            view.renderer = null;
        }
        view = null;
    }

    public final void addScore(int points) {
        // -1 resets the score to 0 without telling stats. Other amounts are capped at 999999 and
        // passed to stats with chainCount. Both cases send action 15 to the play screen.
        if (points == -1)
            score = 0;
        else {
            score += points;
            if (score > 999999)
                score = 999999;
            ((GameScreen2) context.world).stats.adjust(points, soundOn, chainCount);
        }
        ((PlayScreen) ((GameScreen2) context.world).currentScreen).dispatchAction(15, soundOn, -1);
    }

    public final void selectCell(int row, int col) {
        int index = row * 8 + col;
        // With a cell already selected, phase 3, any call deselects and returns to phase 2. In
        // phase 2, a non-empty cell is selected with effect 2 and sound 10. Other phases ignore
        // the call, and selected is not written here.
        if (phase == 3) {
            view.stopSelection();
            phase = 2;
        } else if (phase == 2 && gems[index] != -1) {
            if (index == hintIndex)
                view.stopHint();
            view.particles[index].reset();
            view.particles[index].startEffect(2, null, view.offsetsX);
            view.particles[index].attach(view);
            view.currentEffect = 2;
            view.selectedCell = index;
            view.paused = false;
            playSound(10, soundOn);
            phase = 3;
        }
    }

    public final void processCascade(boolean animate) {
        // markGem rebuilds columnDelays for the matches found in this pass.
        for (int i = 0; i < 8; i++)
            columnDelays[i] = -1;
        // Each call handles one cascade step: one round of matching and refilling.
        if (tryAllMatches()) {
            cascadeTotal++;
            cascadeCount++;
            GameScreen2 world = (GameScreen2) context.world;
            // The first step plays sound 7 when the longest run reached 4 or more, otherwise sound
            // 6, and then resets currentRun. Steps 2 and 3 play sounds 8 and 9, and steps 4 and 8
            // send actions 1 and 2 to the play screen.
            if (cascadeCount == 1) {
                if (currentRun < 4)
                    playSound(6, soundOn);
                else
                    playSound(7, soundOn);
                currentRun = 0;
            }
            if (cascadeCount == 2)
                playSound(8, soundOn);
            else if (cascadeCount == 3)
                playSound(9, soundOn);
            else if (cascadeCount == 4)
                ((PlayScreen) world.currentScreen).dispatchAction(1, soundOn, -1);
            else if (cascadeCount == 8)
                ((PlayScreen) world.currentScreen).dispatchAction(2, soundOn, -1);
            refillBoard(animate);
            if (world.currentLevel.gameMode != 3)
                view.updateParticles();
        } else {
            // No match is left. The turn waits for input again, in phase 2, or goes to phase 7
            // when stats is in phase 1. Normal boards empty the dirty region by setting minCol 8
            // and maxCol 0, reset the chain, and end the turn if hasMove finds nothing.
            if (((GameScreen2) context.world).stats.phase != 1)
                phase = 2;
            else
                phase = 7;
            cascadeCount = 0;
            if (boardType != 2 && boardType != 3) {
                minCol = 8;
                maxCol = 0;
                maxRow = 0;
                chainCount = 0;
            }
            if (!hasMove() && boardType != 2 && boardType != 3)
                endTurn();
        }
    }

    public final boolean playSound(int soundId, boolean enabled) {
        // Refused while busy. Sound 10 is also refused once the play screen has placed its board.
        if (busy || (((PlayScreen) ((GameScreen2) context.world).currentScreen).boardLeft > 0 && soundId == 10))
            return false;
        return ((GameScreen2) context.world).playSound(soundId, enabled);
    }

    public final short[] selectCellAt(short x, short y) {
        // The board spans 8 cells from (16, 102). A touch just left of the board, x from 0 to 15,
        // or just above it, y from 81 to 101, is pulled onto the edge. Touches up to 16 pixels
        // right of the board or 21 below it are held at the last column or row.
        short boardWidth = (short) (cellSize * 8);
        short boardHeight = (short) (cellSize * 8);
        short clampedX = (short) (boardWidth + 16 - 1);
        short clampedY = (short) (boardHeight + 102 - 1);
        if (x < 16 && x >= 0)
            x = 16;
        if (x <= clampedX || x > clampedX + 16)
            clampedX = x;
        if (y < 102 && y >= 81)
            y = 102;
        if (y <= clampedY || y > clampedY + 21)
            clampedY = y;

        int col;
        int row;
        // A touch outside the board gives (-1, -1). With cellSize 36, (90, 140) gives column 2 and
        // row 1. The vector holds the column first.
        if (inRect((short) 16, (short) 102, boardWidth, boardHeight, clampedX, clampedY)) {
            row = (clampedY - 102) / cellSize;
            col = (clampedX - 16) / cellSize;
        } else {
            row = -1;
            col = -1;
        }
        return makeVec2((short) col, (short) row);
    }

    public final int computeScore(int runLength, int chain) {
        int base[] = {
                10, 20, 30, 50, 80, 110
        };
        int chainBonus[] = {
                0, 10, 20, 30, 50, 70, 100, 150, 200
        };
        int levelWeight[] = {
                0, 2, 3, 4, 5, 6, 7, 8, 9, 10
        };
        int levelIndex = level;
        int chainIndex = chain;
        if (chainIndex > 9)
            chainIndex = 9;
        if (levelIndex > 9)
            levelIndex = 9;
        // runLength must be 3..8 and chain at least 1, and chain and level are capped at 9.
        // Run 5, chain 3 and level 4 give (30 + 20) * 5 / 2 = 125.
        int total = (base[runLength - 3] + chainBonus[chainIndex - 1]) * levelWeight[levelIndex] / 2;
        // Caps a single line at 999. Run 8, chain 9 and level 9 give (110 + 200) * 10 / 2 = 1550,
        // which becomes 999.
        if (total > 999)
            total = 999;
        return total;
    }

    public final void onTick() {
        // busy is cleared every tick, and playSound refuses to play while it is set.
        busy = false;
        PlayScreen screen = (PlayScreen) ((GameScreen2) context.world).currentScreen;
        // Phase 0 or 9 without isRestart means no board exists yet. In that case the tutorial is
        // laid out or a new game started, in the branches at the end.
        if (phase != 0 && phase != 9 || isRestart) {
            // The board is checked when the turn is idle and the game is not paused, or in mode 3
            // when soundOn is set, or when phase 1's effects have finished, which is what
            // currentEffect -1 stands for.
            if (phase != 1 && (gameMode == 3 && soundOn || gameMode != 3 && !paused) || phase == 1 && view.currentEffect == -1 && !paused) {
                // A non-tutorial board with empty cells is rebuilt through onNoMoves.
                if (!isTutorial && !isFull()) {
                    onNoMoves();
                } else {
                    if (!isTutorial) {
                        screen.dispatchAction(18, soundOn, -1);
                    } else if (screen.demoMode) {
                        GameScreen2 world = (GameScreen2) context.world;
                        // The tutorial demo shows a band three cells high starting five cells
                        // down, moves the score layer up by five cells to match, and places the
                        // cursor by the same test initBoard uses.
                        screen.boardLayer.setSize(screen.boardLayer.width, (short) (world.currentLevel.cellSize * 3));
                        screen.boardLayer.setPosition((short) screen.boardLeft, (short) (screen.boardTop + world.currentLevel.cellSize * 5));
                        screen.scoreLayer.setPosition((short) 0, (short) (world.currentLevel.cellSize * -5));
                        if (world.currentLevel.gameMode != 1 && !world.isTutorialOn(1)) {
                            CursorSprite box = screen.cursor;
                            box.cursorRow = 5;
                            box.cursorCol = 2;
                            box.updateCursorPosition();
                            screen.cursor.setVisible(true);
                            screen.stageIndex = 14;
                            screen.demoStepCount = 14;
                        } else {
                            CursorSprite box = screen.cursor;
                            box.cursorRow = 6;
                            box.cursorCol = 5;
                            box.updateCursorPosition();
                            screen.stageIndex = -1;
                            screen.demoStepCount = -1;
                            screen.demoStepLimit -= 6;
                        }
                        screen.stepTimeLeft = 0;
                        screen.pendingEffect = -1;
                        screen.playLayer.setVisible(true);
                        // Stats is unlocked only long enough to switch to the level's mode and
                        // refresh, then locked again while the demo runs.
                        Throttle stats = ((GameScreen2) context.world).stats;
                        stats.locked = false;
                        stats.setMode(((GameScreen2) context.world).currentLevel.gameMode, 1);
                        stats.refresh();
                        stats.locked = true;
                        screen.runDemo(1);
                        screen.skipFrame = true;
                    }
                    // The whole board is made dirty so the scan below finds every run left after
                    // setup or a restart.
                    minCol = 0;
                    maxCol = 7;
                    maxRow = 7;
                    if (!hasMove()) {
                        if (boardType != 2 && boardType != 3)
                            endTurn();
                    } else {
                        // Differing selections mean a swap was just played. undoSwap resolves the
                        // runs at both swapped cells.
                        if (selected[0] != selected[1])
                            undoSwap();
                        else if (tryAllMatches())
                            refillBoard(true);
                        else
                            phase = 2;
                        if (!isTutorial)
                            ((GameScreen2) context.world).stats.locked = false;
                        ((GameScreen2) context.world).stats.adjust(0, true, 0);
                        isRestart = false;
                    }
                }
            } else if (!isFull()) {
                phase = 1;
                onNoMoves();
                paused = false;
            } else if (paused && view.currentEffect != 4) {
                ((GameScreen2) context.world).stats.locked = false;
                ((GameScreen2) context.world).stats.refresh();
                screen.dispatchAction(19, soundOn, -1);
                screen.dispatchAction(4, soundOn, 3);
                phase = 8;
            }
        } else if (isTutorial) {
            // The tutorial layout is placed without the falling-in animation that startNewGame
            // gives.
            initBoard();
            view.currentEffect = 4;
            phase = 1;
        } else {
            startNewGame();
        }
    }

    public final int countPieces(int type, int n) {
        // Adds n for each of the 64 cells holding type, so n = 1 gives the number of such pieces.
        int count = 0;
        for (int i = 0; i < 64; i++)
            if (gems[i] == type)
                count += n;
        return count;
    }

    public final int getGem(int row, int col) {
        // Off-board cells read as -1, which lets the match checks look two cells past an edge
        // without their own bounds tests.
        return row >= 0 && row < 8 && col >= 0 && col < 8 ? gems[row * 8 + col] : -1;
    }

    public final void syncGems() {
        for (int i = 0; i < 64; i++)
            view.particles[i].setFrame(gems[i]);

    }

    public final void setGem(int index, int type) {
        // type == -1 cycles the cell through types 0..6, then empty, then back to 0.
        if (type == -1) {
            // From 6 the cell goes to 7, which becomes -1. From -1, (-1 + 1) % 8 gives 0.
            gems[index] = (gems[index] + 1) % 8;
            if (gems[index] == 7)
                gems[index] = -1;
        } else {
            gems[index] = type;
        }
        view.particles[index].setFrame(gems[index]);
        // Editing a single cell makes the whole board dirty for the next scan.
        maxCol = 7;
        minCol = 0;
        maxRow = 7;
        short col = copyVec2(indexToPos(index))[1];
        columnDelays[col] = 0;
    }

    /* Looks for a possible move and stores the gem to move in hintIndex */
    public final boolean hasMove() {
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // The four corner cells are skipped.
                if ((row == 0 || row == 7) && (col == 0 || col == 7))
                    continue;
                int index = row * 8 + col;
                int type = gems[index];
                boolean hasMatch = false;
                // hintIndex is reset for every cell checked. It only keeps a value when a move
                // returns true, so a false result leaves it at -1.
                hintIndex = -1;
                if (type != -1) {
                    check:
                    {
                        // Each of the four blocks tests a cell whose two neighbours along one line
                        // are either of its type or sit diagonally next to it in the adjacent row
                        // or column, so one slide completes three in a line. The != -1 tests keep
                        // an empty cell from being counted as the one to swap with, and hintIndex
                        // names the gem to move.
                        if (row != 7 && col != 0 && col != 7 && (gems[index - 1] == type || gems[(index + 8) - 1] == type) && (gems[index + 1] == type || gems[index + 8 + 1] == type)) {
                            if (gems[index + 1] == type) {
                                if (gems[index - 1] != -1) {
                                    hintIndex = index + 8 - 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index - 1] == type) {
                                if (gems[index + 1] != -1) {
                                    hintIndex = index + 8 + 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index + 8] != -1) {
                                hintIndex = index;
                                hasMatch = true;
                                break check;
                            }
                        }
                        if (row != 0 && col != 0 && col != 7 && (gems[index - 1] == type || gems[(index - 8) - 1] == type) && (gems[index + 1] == type || gems[index - 8 + 1] == type)) {
                            if (gems[index + 1] == type) {
                                if (gems[index - 1] != -1) {
                                    hintIndex = index - 8 - 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index - 1] == type) {
                                if (gems[index + 1] != -1) {
                                    hintIndex = index - 8 + 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index - 8] != -1) {
                                hintIndex = index;
                                hasMatch = true;
                                break check;
                            }
                        }
                        if (col != 7 && row != 0 && row != 7 && (gems[index - 8] == type || gems[(index - 8 + 1)] == type) && (gems[index + 8] == type || gems[index + 8 + 1] == type)) {
                            if (gems[index + 8] == type) {
                                if (gems[index - 8] != -1) {
                                    hintIndex = index - 8 + 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index - 8] == type) {
                                if (gems[index + 8] != -1) {
                                    hintIndex = index + 8 + 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index + 1] != -1) {
                                hintIndex = index;
                                hasMatch = true;
                                break check;
                            }
                        }
                        if (col != 0 && row != 0 && row != 7 && (gems[index - 8 - 1] == type || gems[index - 8] == type) && (gems[index + 8 - 1] == type || gems[index + 8] == type)) {
                            if (gems[index + 8] == type) {
                                if (gems[index - 8] != -1) {
                                    hintIndex = index - 8 - 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index - 8] == type) {
                                if (gems[index + 8] != -1) {
                                    hintIndex = index + 8 - 1;
                                    hasMatch = true;
                                    break check;
                                }
                            } else if (gems[index - 1] != -1) {
                                hintIndex = index;
                                hasMatch = true;
                                break check;
                            }
                        }
                        // Gap patterns such as type, other, type, type. Moving the far gem one
                        // step fills the gap: for col 3 with types at cols 1, 3 and 4, the hint is
                        // col 1.
                        if (col > 1 && col < 7 && gems[index - 2] == type && gems[index + 1] == type && gems[index - 1] != -1) {
                            hintIndex = index - 2;
                            hasMatch = true;
                        } else if (col > 0 && col < 6 && gems[index - 1] == type && gems[index + 2] == type && gems[index + 1] != -1) {
                            hintIndex = index + 2;
                            hasMatch = true;
                        } else if (row > 1 && row < 7 && gems[index - 16] == type && gems[index + 8] == type && gems[index - 8] != -1) {
                            hintIndex = index - 16;
                            hasMatch = true;
                        } else if (row > 0 && row < 6 && gems[index - 8] == type && gems[index + 16] == type && gems[index + 8] != -1) {
                            hintIndex = index + 16;
                            hasMatch = true;
                        } else {
                            hasMatch = false;
                        }
                    }
                }
                if (hasMatch)
                    return true;
            }

        }
        return false;
    }

    public final boolean swapSelected() {
        // In debug mode swaps are refused.
        if (debugMode)
            return false;
        currentRun = 0;
        int k = selected[0];
        int diff = selected[0] - selected[1];
        // Neighbours one index apart share a row and get effect 12. Any other difference, such as
        // 8 for a column neighbour, gets effect 11. left is the lower index, so for a vertical
        // swap it is the upper cell.
        int anchor = diff < 0 ? -diff : diff;
        if (anchor == 1)
            anchor = 12;
        else
            anchor = 11;
        int left;
        int right;
        if (selected[0] < selected[1]) {
            left = selected[0];
            right = selected[1];
        } else {
            left = selected[1];
            right = selected[0];
        }
        view.stopSelection();
        if (hintIndex == selected[1])
            view.stopHint();
        // The gems are swapped for real, then tested. A swap that makes no match is swapped back,
        // and bounce-back tracks animate it.
        int held = gems[left];
        gems[left] = gems[right];
        gems[right] = held;
        boolean swapped = hasMatchAt(left) || hasMatchAt(right);
        if (swapped) {
            view.particles[left].setFrame(gems[left]);
            view.particles[right].setFrame(gems[right]);
            k = selected[1];
            playSound(11, soundOn);
        } else {
            int tmp = gems[left];
            gems[left] = gems[right];
            gems[right] = tmp;
            playSound(12, soundOn);
        }
        // Moving the sprite to the end of its parent's child list puts it on top. That is
        // selected[0], or selected[1] when the swap is kept.
        RenderState g = view.particles[k];
        g.gemSprite.parent.removeChild(g.gemSprite);
        g.gemSprite.parent.appendChild(g.gemSprite);
        if (swapped) {
            if (anchor == 12) {
                // swapTracks 0 to 3 animate a kept swap and 4 to 7 a bounce-back, and each pair
                // gives the two cells opposite motions.
                view.particles[left].startEffect(12, view.swapTracks[1], null);
                view.particles[right].startEffect(12, view.swapTracks[0], null);
            } else {
                view.particles[left].startEffect(11, view.swapTracks[3], null);
                view.particles[right].startEffect(11, view.swapTracks[2], null);
            }
            // effectEnd is at least 200 for a kept swap and 400 for a bounce-back.
            if (200 > view.effectEnd)
                view.effectEnd = 200;
        } else {
            if (anchor == 12) {
                view.particles[left].startEffect(12, view.swapTracks[4], null);
                view.particles[right].startEffect(12, view.swapTracks[5], null);
            } else {
                view.particles[left].startEffect(11, view.swapTracks[6], null);
                view.particles[right].startEffect(11, view.swapTracks[7], null);
            }
            if (400 > view.effectEnd)
                view.effectEnd = 400;
        }
        view.particles[left].attach(view);
        view.particles[right].attach(view);
        view.paused = false;
        view.currentEffect = anchor;
        // Phase 1 with the effect running means onTick checks the board once the animation is
        // over.
        phase = 1;
        return swapped;
    }

    public final void clearBoard() {
        // Needs view, since every particle frame is cleared too.
        for (int i = 0; i < 64; i++) {
            gems[i] = -1;
            view.particles[i].setFrame(-1);
        }
    }

    public final void startNewGame() {
        view.reset();
        // Each column gets its own columnDelays value, 3, 6, ... up to 24.
        columnDelays[0] = 3;
        for (int i = 1; i < 8; i++)
            columnDelays[i] = columnDelays[i - 1] + 3;

        initBoard();
        // Row 0 gets order 7 and row 7 gets order 0, and gap 8 makes every gem fall a full board
        // height, each column delayed by its own amount.
        int order = 7;
        for (int index = 0, col = 0; index < 64; index++, col++) {
            if (col == 8) {
                order--;
                col = 0;
            }
            view.placeParticle(index, order, 8, columnDelays[col], true);
        }

        // currentEffect ends at 4, the value isFinished waits on, and phase 1 keeps onTick from
        // checking the board until that effect finishes.
        view.currentEffect = 9;
        view.paused = false;
        view.pool.paused = false;
        view.currentEffect = 9;
        view.setSpeed(2);
        view.currentEffect = 4;
        phase = 1;
        playSound(4, soundOn);
        paused = false;
    }

    public final boolean isFull() {
        for (int i = 0; i < 64; i++)
            if (gems[i] == -1)
                return false;
        return true;
    }

    public final void undoSwap() {
        // Resolves the runs created by a kept swap, first at selected[1] and then at selected[0],
        // with the chain starting from 1. It then clears the marked gems and refills, in the same
        // way as a processCascade step.
        chainCount = 0;
        view.stopSlot(selected[0]);
        view.stopSlot(selected[1]);
        for (int i = 1; i >= 0; i--) {
            short pos[] = copyVec2(indexToPos(selected[i]));
            short col = pos[1];
            markRunsAt(pos[0], col);
        }

        if (currentRun < 4)
            playSound(6, soundOn);
        else
            playSound(7, soundOn);
        currentRun = 0;
        clearMarked();
        refillBoard(true);
        if (((GameScreen2) context.world).currentLevel.gameMode != 3)
            view.updateParticles();
    }

    public final void endTurn() {
        // Does nothing once the game is over or while paused.
        if (!gameOver && !paused) {
            GameScreen2 world = (GameScreen2) context.world;
            PlayScreen screen = (PlayScreen) world.currentScreen;
            // stats.phase is read before the actions are sent, and phase 1 is set first so onTick
            // waits while the screen reacts.
            int mode = world.stats.phase;
            screen.dispatchAction(19, soundOn, -1);
            phase = 1;
            // stats.phase 1 (a level-up) pauses and 2 (time is up) ends the game. Otherwise no
            // move is left: mode 1 ends the game and mode 2 locks stats.
            if (mode == 1) {
                paused = true;
                screen.dispatchAction(4, soundOn, 3);
            } else if (mode == 2) {
                gameOver = true;
                idleStage = 0;
                playSound(18, true);
            } else {
                if (gameMode == 2)
                    world.stats.locked = true;
                gameOver = gameMode == 1;
                screen.dispatchAction(3, soundOn, 5);
            }
        }
    }

    public final void onNoMoves() {
        // Mode 3 never levels up. In other modes a pending level-up raises level, capped at 99,
        // and switches stats to it.
        if (gameMode != 3) {
            Throttle stats = ((GameScreen2) context.world).stats;
            if (stats.phase == 1 || levelUpPending) {
                levelUpPending = false;
                level++;
                if (level > 99)
                    level = 99;
                ((PlayScreen) ((GameScreen2) context.world).currentScreen).dispatchAction(6, soundOn, -1);
                stats.setMode(gameMode, level);
            }
        }
        // A new board is always dealt. Score is not reset here, so points carry over.
        startNewGame();
    }

    public final boolean isFinished() {
        // True while view exists and waits on currentEffect 4.
        return view != null && view.currentEffect == 4;
    }
}
