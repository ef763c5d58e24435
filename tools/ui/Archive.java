/*
 * Builds an archive in memory from declared objects and writes it to one file. Callers declare
 * each object with obj, naming its children, then fill its values with add or set. write then
 * serialises every object through its own Out, which writes values depth-first and turns a
 * repeated instance into a reference to a child's value or to a slot it already wrote. Each value
 * class writes its own payload, and nested values go through the same Out, so sharing an instance
 * within an object or with its children costs a reference, not a copy. Headers and offsets are
 * computed only after every body is known.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the UI data archive in the format that AssetSegmentStream, ChunkLoader and ObjectDecoder
 * read: two ints (segment size 0 = one segment, total length), a varshort object count, an int
 * offset per object, then the objects. An object is a flag byte 0, an int child reference count
 * (0), an int value count, an int scratch count and its values. A value is a varshort reference
 * (0 inline, 1 null, n >= 2 the (n - 2)th value of the object's children in order, then of its
 * own inline values in reading order), then for an inline value its tag byte and payload.
 */
public final class Archive {
    /** A value of the archive, written inline the first time an object reaches it. */
    public abstract static class V {
        abstract int tag();

        /**
         * Nested values must go through out.v or out.untagged so that they can become references.
         */
        abstract void payload(Out out);
    }

    /** One object (a cache slot): its child objects and its values. */
    public static final class Obj {
        /**
         * Index of this object in the archive's table; write uses -1 for the objects it builds for
         * undeclared slots and for the index.
         */
        final int id;
        /**
         * Searched in this order by Out.ref, so their order fixes the reference numbers this
         * object writes.
         */
        final Obj[] children;
        /**
         * Top-level values in order; a null entry is written as the null reference.
         */
        final List<V> values = new ArrayList<>();

        Obj(int id, Obj[] children) {
            this.id = id;
            this.children = children;
        }

        /** Adds a value and returns its index. */
        public int add(V value) {
            values.add(value);
            // The returned index is the position in this list only; the number another object
            // writes for this value also counts the values of earlier children.
            return values.size() - 1;
        }

        /** Puts a value at a given index, leaving nulls before it. */
        public Obj set(int index, V value) {
            // Pads with nulls so gaps between set indexes are written as null references; e.g.
            // set(3, v) on an empty object leaves indexes 0 to 2 null.
            while (values.size() <= index) {
                values.add(null);
            }
            // Only a non-null entry counts as set, so set(i, null) leaves the index open for a
            // later set.
            if (values.get(index) != null) {
                throw new IllegalStateException("object " + id + " value " + index + " is set twice");
            }
            values.set(index, value);
            return this;
        }

        public V get(int index) {
            return values.get(index);
        }
    }

    /** The output of one object, with the references it can make. */
    public static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Obj obj;
        /**
         * Slot numbers of values written inline by this Out, keyed by instance, not by equal
         * content.
         */
        final Map<V, Integer> written = new IdentityHashMap<>();
        /**
         * Values whose payload is being written right now, used to reject a value that contains
         * itself.
         */
        final Map<V, Boolean> open = new IdentityHashMap<>();
        /**
         * Count of inline values so far, nested ones included; it becomes the object's scratch
         * count.
         */
        int slots;

        Out(Obj obj) {
            this.obj = obj;
        }

        public void b(int v) {
            // ByteArrayOutputStream keeps only the low 8 bits, so -1 is written as 0xFF.
            bytes.write(v);
        }

        public void bool(boolean v) {
            b(v ? 1 : 0);
        }

        public void i(int v) {
            // Big-endian: most significant byte first, each shift cut to its low byte by b.
            b(v >>> 24);
            b(v >>> 16);
            b(v >>> 8);
            b(v);
        }

        /** The variable-length short ObjectDecoder.readShort reads. */
        public void s(int v) {
            // Values -64..63 take one byte with the low bit clear; e.g. 5 becomes 0x0A and -1
            // becomes 0xFE.
            if (v >= -64 && v <= 63) {
                b((v << 1) & 0xFE);
            } else {
                // Otherwise three 7-bit groups, lowest first, each shifted left with bit 0 set
                // while another byte follows; only the low 21 bits are kept. E.g. 100 gives 0xC9,
                // 0x01, 0x00.
                b(((v & 0x7F) << 1) | 1);
                b((((v >> 7) & 0x7F) << 1) | 1);
                b(((v >> 14) & 0x7F) << 1);
            }
        }

        public void raw(byte[] data) {
            bytes.write(data, 0, data.length);
        }

        /** A value read with its tag: a reference, null, or the value inline. */
        public void v(V value) {
            // A null, a child's value or an instance already written here costs only its reference
            // number.
            if (ref(value)) {
                return;
            }
            // Reference 0 announces that the value follows inline.
            s(0);
            b(value.tag());
            inline(value);
        }

        /** A value read with a type fixed by the reader: no tag byte. */
        public void untagged(V value) {
            if (ref(value)) {
                return;
            }
            s(0);
            inline(value);
        }

        private void inline(V value) {
            // The slot is taken before the payload, so a value gets a lower slot than the values
            // nested in it: slots follow the order in which writes begin.
            written.put(value, slots++);
            // Marked open only while its payload is written; the entry is removed afterwards so
            // later uses become references.
            open.put(value, true);
            value.payload(this);
            open.remove(value);
        }

        private boolean ref(V value) {
            // Null is always written as reference 1 and never inline.
            if (value == null) {
                s(1);
                return true;
            }
            // A value reached again inside its own payload has a slot but no finished bytes, so it
            // cannot be referenced.
            if (open.containsKey(value)) {
                throw new IllegalStateException("object " + obj.id + " refers to a value while reading it");
            }
            int base = 0;
            // Children's values are numbered first, each child after those before it; indexOf uses
            // equals, which these value classes inherit from Object, so only the same instance
            // matches. E.g. with children holding 3 and 2 values, index 1 of the second child is
            // written as 2 + 3 + 1 = 6.
            for (Obj child : obj.children) {
                int index = child.values.indexOf(value);
                if (index >= 0) {
                    s(2 + base + index);
                    return true;
                }
                base += child.values.size();
            }
            // Own inline slots follow all children's values, so slot 0 with 5 child values is
            // written as 7.
            Integer slot = written.get(value);
            if (slot != null) {
                s(2 + base + slot);
                return true;
            }
            return false;
        }
    }

    final Obj[] objects;

    public Archive(int count) {
        // count fixes the ids that can be declared: 0 to count - 1; a higher id fails on the array
        // index.
        objects = new Obj[count];
    }

    /** Declares an object with the objects that the code loads as its children, in order. */
    public Obj obj(int id, Obj... children) {
        if (objects[id] != null) {
            throw new IllegalStateException("object " + id + " is declared twice");
        }
        // Children are kept as given, so values added to them later still shift this object's
        // reference numbers at write time.
        objects[id] = new Obj(id, children);
        return objects[id];
    }

    public Obj get(int id) {
        return objects[id];
    }

    public void write(String file) throws IOException {
        List<byte[]> bodies = new ArrayList<>();
        // Every slot gets a body; an undeclared one is written as an object with no values and no
        // scratch slots.
        for (Obj obj : objects) {
            Out out = new Out(obj == null ? new Obj(-1, new Obj[0]) : obj);
            if (obj != null) {
                for (V value : obj.values) {
                    // Top-level values go through the tagged path, so each carries its tag unless
                    // it becomes a reference.
                    out.v(value);
                }
            }
            // The header needs the final scratch count, so it is built after the values and the
            // value bytes are appended to it.
            Out head = new Out(out.obj);
            head.b(0);
            head.i(0);
            // The value count is the list size, null entries included.
            head.i(out.obj.values.size());
            head.i(out.slots);
            head.raw(out.bytes.toByteArray());
            bodies.add(head.bytes.toByteArray());
        }
        Out index = new Out(new Obj(-1, new Obj[0]));
        // The object count goes in a separate buffer first because its varshort length decides
        // where the bodies start.
        index.s(objects.length);
        // Bodies start after the two ints, the count and one int offset per object; e.g. 3 objects
        // give 8 + 1 + 12 = 21.
        int offset = 8 + index.bytes.size() + 4 * objects.length;
        // total is the whole file length, written as the second int.
        int total = offset;
        for (byte[] body : bodies) {
            total += body.length;
        }
        Out file0 = new Out(index.obj);
        file0.i(0);
        file0.i(total);
        file0.raw(index.bytes.toByteArray());
        for (byte[] body : bodies) {
            // Offsets are absolute positions in the file, each the previous one plus the previous
            // body's length.
            file0.i(offset);
            offset += body.length;
        }
        for (byte[] body : bodies) {
            file0.raw(body);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(file0.bytes.toByteArray());
        }
    }

    // ---- values ----

    public static final class Bool extends V {
        final boolean v;
        public Bool(boolean v) { this.v = v; }
        int tag() { return 1; }
        void payload(Out o) { o.bool(v); }
    }

    public static final class Int extends V {
        final int v;
        public Int(int v) { this.v = v; }
        int tag() { return 5; }
        void payload(Out o) { o.i(v); }
    }

    /** A zero-terminated Latin-1 text (CStringBuffer, tag 35). */
    public static final class Text extends V {
        final byte[] v;
        public Text(String s) {
            // Characters outside Latin-1 become the charset's replacement byte, '?'.
            byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
            // One byte longer than the text, the last byte staying 0 as the terminator; e.g. "Hi"
            // gives 'H', 'i', 0.
            v = new byte[t.length + 1];
            System.arraycopy(t, 0, v, 0, t.length);
        }
        int tag() { return 35; }
        /**
         * The length written counts the terminator, so "Hi" writes 3.
         */
        void payload(Out o) { o.s(v.length); o.raw(v); }
        public String toString() { return new String(v, 0, v.length - 1, StandardCharsets.ISO_8859_1); }
    }

    /** An RGB colour as three unsigned bytes (short[3], tag 20). */
    public static final class Rgb extends V {
        final int rgb;
        public Rgb(int rgb) { this.rgb = rgb; }
        int tag() { return 20; }
        /**
         * Red, green, then blue.
         */
        void payload(Out o) { o.b(rgb >> 16 & 255); o.b(rgb >> 8 & 255); o.b(rgb & 255); }
    }

    /** short[] read as a count then that many values (tag 89). */
    public static final class Shorts extends V {
        final short[] v;
        public Shorts(short[] v) { this.v = v; }
        int tag() { return 89; }
        /**
         * Each entry is a varshort, so small entries take one byte and others three.
         */
        void payload(Out o) { o.s(v.length); for (short x : v) o.s(x); }
    }

    /** short[] in records of 8 (tag 52). */
    public static final class Records extends V {
        final short[] v;
        public Records(short[] v) { this.v = v; }
        int tag() { return 52; }
        /**
         * The count is in 8-short records, so v.length is expected to be a multiple of 8; e.g. 16
         * shorts write count 2 and then all 16 entries.
         */
        void payload(Out o) { o.s(v.length / 8); for (short x : v) o.s(x); }
    }

    /** An image (ImageResource, tag 91) as an 8-bit alpha mask of one colour (format 0xC300). */
    public static class Image extends V {
        final int w, h, rgb;
        final byte[] alpha;
        /**
         * alpha holds one byte per pixel, w * h in all, in the row-by-row order Art.alpha
         * produces.
         */
        public Image(int w, int h, int rgb, byte[] alpha) { this.w = w; this.h = h; this.rgb = rgb; this.alpha = alpha; }
        int tag() { return 91; }
        void payload(Out o) {
            o.b(1);
            o.b(1);
            o.b(rgb >> 16 & 255);
            o.b(rgb >> 8 & 255);
            o.b(rgb & 255);
            o.s(w);
            o.s(h);
            o.i(0xC300);
            // The mask is written raw, without a length, so its size follows from w and h alone.
            o.raw(alpha);
            o.s(1);
        }
    }

    /** An image (ImageResource, tag 91) of big-endian ARGB pixels (format 0xC900). */
    public static final class ArgbImage extends Image {
        final int[] argb;
        /**
         * The inherited rgb and alpha stay unused because payload is overridden; argb must hold w
         * * h pixels.
         */
        public ArgbImage(int w, int h, int[] argb) { super(w, h, 0, null); this.argb = argb; }
        void payload(Out o) {
            o.b(1);
            o.b(0);
            o.s(w);
            o.s(h);
            o.i(0xC900);
            // Each pixel takes four bytes, so the pixel data is 4 * w * h bytes.
            for (int p : argb) o.i(p);
            o.s(1);
        }
    }

    /** Sets record index of image frames: its source rectangle, and its size as a sprite's. */
    public static void frame(short[] records, int index, int x, int y, int w, int h) {
        // Each record is 8 shorts, so index 2 starts at 16; entries 4 and 5 are left as they were.
        int r = index * 8;
        records[r] = (short) x;
        records[r + 1] = (short) y;
        records[r + 2] = (short) w;
        records[r + 3] = (short) h;
        // Entries 6 and 7 repeat the width and height.
        records[r + 6] = (short) w;
        records[r + 7] = (short) h;
    }

    /** Frames over an image: 8 shorts each (FrameData, tag 37). */
    public static final class Frames extends V {
        final short[] frames;
        final Image image;
        public Frames(short[] frames, Image image) { this.frames = frames; this.image = image; }
        int tag() { return 37; }
        /**
         * A fresh Records is made on each write, so the frame table is always written inline; the
         * image can still become a reference if the same instance was written before.
         */
        void payload(Out o) { o.untagged(new Records(frames)); o.v(image); }
    }

    /** Glyph index and metrics (CharMap, tag 51). */
    public static final class CharMap extends V {
        final short[] glyphs;
        final int rangeLength;
        final byte[] data;
        public CharMap(short[] glyphs, int rangeLength, byte[] data) { this.glyphs = glyphs; this.rangeLength = rangeLength; this.data = data; }
        int tag() { return 51; }
        /**
         * The glyph table goes untagged, then the range length as an int and the data bytes raw,
         * without a length.
         */
        void payload(Out o) { o.untagged(new Records(glyphs)); o.i(rangeLength); o.raw(data); }
    }

    /** A font (TextLayout, tag 36). */
    public static final class Font extends V {
        final CharMap map;
        final Frames frames;
        public Font(CharMap map, Frames frames) { this.map = map; this.frames = frames; }
        int tag() { return 36; }
        /**
         * Both parts are tagged values, so a map or frames shared with another font become
         * references.
         */
        void payload(Out o) { o.v(map); o.v(frames); }
    }

    /** A sound (Cell, tag 83): the raw resource is the name before its dot. */
    public static final class Sound extends V {
        final String file;
        public Sound(String file) { this.file = file; }
        int tag() { return 83; }
        /**
         * An int 0, then the name's Latin-1 byte count and bytes without the terminator Text adds;
         * e.g. "beep.wav" writes 8 and then its 8 bytes.
         */
        void payload(Out o) { o.i(0); Text t = new Text(file); o.s(t.v.length - 1); o.raw(java.util.Arrays.copyOf(t.v, t.v.length - 1)); }
    }

    /** An animation track (Resampler, tag 88) moving attribute attr of a target. */
    public static final class Track extends V {
        final V target;
        final int attr;
        final boolean absolute;
        final Shorts data;
        public Track(V target, int attr, boolean absolute, Shorts data) { this.target = target; this.attr = attr; this.absolute = absolute; this.data = data; }
        int tag() { return 88; }
        /**
         * The target is tagged: if the same instance appeared earlier in this object or in a child
         * it costs only a reference, otherwise it is written inline here. The data follows without
         * a tag.
         */
        void payload(Out o) { o.v(target); o.i(attr); o.bool(absolute); o.untagged(data); }
    }

    /** A clock group of animations (ChildGroup, tag 85). */
    public static final class Clock extends V {
        final boolean paused;
        final V[] children;
        public Clock(boolean paused, V... children) { this.paused = paused; this.children = children; }
        int tag() { return 85; }
        /**
         * Children are counted with an int, not a varshort, and each is written tagged.
         */
        void payload(Out o) { o.i(0); o.bool(paused); o.i(65536); o.i(children.length); for (V c : children) o.v(c); }
    }

    // ---- nodes ----

    /** Any LayoutNode: bounds and flags (bit 0 visible, bit 1 not hit by touches). */
    public abstract static class Node extends V {
        public int x, y, w, h;
        public boolean visible = true, touchable;

        Node at(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }

        void header(Out o) {
            o.s(x);
            o.s(y);
            o.s(w);
            o.s(h);
            // Bit 1 is set when the node is not touchable; e.g. a visible plain node writes 1 | 2
            // = 3, and a visible Button writes 1.
            o.b((visible ? 1 : 0) | (touchable ? 0 : 2));
        }
    }

    /** GroupNode, tag 68. */
    public static class Group extends Node {
        public final List<V> kids = new ArrayList<>();
        /**
         * depth starts at -1, which b writes as 0xFF.
         */
        public int scrollX, scrollY, depth = -1;
        public boolean clip;
        int tag() { return 68; }
        public Group add(V... nodes) { for (V n : nodes) kids.add(n); return this; }
        void payload(Out o) {
            header(o);
            o.s(scrollX);
            o.s(scrollY);
            o.bool(clip);
            o.b(depth);
            o.s(kids.size());
            // Kids follow a varshort count, each tagged, so kids already written elsewhere in the
            // object become references.
            for (V k : kids) o.v(k);
        }
    }

    /** A text label (Page, tag 71). */
    public static final class Label extends Node {
        public V font;
        public V text;
        public int align, valign;
        public boolean wrapped;
        int tag() { return 71; }
        /**
         * font and text are tagged, so one Text or Font instance reused by several labels is
         * written once and then referenced.
         */
        void payload(Out o) { header(o); o.v(font); o.v(text); o.b(align); o.b(valign); o.bool(wrapped); }
    }

    /** A filled rectangle (ToneState, tag 76). */
    public static final class Box extends Node {
        public int rgb, alpha = 255;
        int tag() { return 76; }
        void payload(Out o) { header(o); o.b(alpha); o.b(0); o.b(rgb >> 16 & 255); o.b(rgb >> 8 & 255); o.b(rgb & 255); }
    }

    /** An image (Sprite, tag 53). */
    public static final class Picture extends Node {
        public Image image;
        public int alpha = 255;
        int tag() { return 53; }
        /**
         * The image is tagged, so an image shared by several pictures in the object is written
         * once.
         */
        void payload(Out o) { header(o); o.v(image); o.b(0); o.b(alpha); }
    }

    /** An image from frames (FrameAnimator, tag 90). */
    public static final class Frame extends Node {
        public Frames frames;
        public int index;
        int tag() { return 90; }
        void payload(Out o) { header(o); o.s(1); o.b(0); o.b(255); o.v(frames); o.i(index); }
    }

    /** A button (SelectableGem, tag 97): kind is its depth; the other fields keep its names. */
    public static final class Button extends Group {
        public V target;
        public boolean enabled = true, autoRepeat;
        public int command;
        /**
         * Buttons take touches by default, so bit 1 of the node flags is clear.
         */
        public Button() { touchable = true; }
        int tag() { return 97; }
        /**
         * The Group part, kids included, comes first; the byte -1 is written as 0xFF.
         */
        void payload(Out o) { super.payload(o); o.v(target); o.bool(enabled); o.b(-1); o.s(command); o.bool(autoRepeat); }
    }

    /** A list or scroll box (ItemList, tag 98). */
    public static class Box2 extends Group {
        public Button next, prev;
        public Group layout;
        public boolean vertical, centerItems;
        public final List<V> items = new ArrayList<>();
        public int capacity;
        int tag() { return 98; }
        public Box2 item(V... nodes) { for (V n : nodes) items.add(n); return this; }
        void payload(Out o) {
            // The Group part comes first, so kids and items are separate lists written one after
            // the other.
            super.payload(o);
            o.v(next);
            o.v(prev);
            o.v(layout);
            o.bool(vertical);
            o.bool(centerItems);
            o.s(items.size());
            // Capacity is never written below the item count; e.g. capacity 0 with 3 items writes
            // 3.
            o.s(Math.max(capacity, items.size()));
            for (V n : items) o.v(n);
        }
    }

    /** A selection list (SelectionList, tag 96). */
    public static final class Menu extends Box2 {
        public int selected = 0, flags;
        int tag() { return 96; }
        void payload(Out o) { super.payload(o); o.i(selected); o.b(flags); }
    }

    /** A multi-tap text field (MultiTapTextField, tag 99). */
    public static final class Field extends Group {
        public V caret;
        public Label content;
        public int maxLength = 12;
        public boolean uppercase, capsLock, numeric;
        public int caretWidth = -1;
        int tag() { return 99; }
        void payload(Out o) {
            super.payload(o);
            o.v(caret);
            o.v(content);
            o.s(maxLength);
            o.bool(uppercase);
            o.bool(capsLock);
            o.bool(numeric);
            // caretWidth defaults to -1, written as 0xFF.
            o.b(caretWidth);
        }
    }
}
