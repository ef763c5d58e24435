/**
 * The game's scenes: the board resources (slot 14), the board scene PlayScreen (15), the
 * tutorial popup and its texts (10) and the game-over screen (25).
 */
final class GameScenes {
    /** The seven gem types: shape and colour, told apart by both. */
    static final Art.Shape[] GEM_SHAPES = {
        Art.Shape.RECT, Art.Shape.CIRCLE, Art.Shape.DIAMOND, Art.Shape.HEX,
        Art.Shape.TRIANGLE, Art.Shape.STAR, Art.Shape.ROUND,
    };
    /**
     * Indexed by gem type in step with GEM_SHAPES, so type 0 pairs RECT with 0xE53935. Both arrays
     * must keep seven entries in the same order, because gem() reads both with one index and
     * board() builds exactly seven types.
     */
    static final int[] GEM_COLOURS = {
        0xE53935, // red square
        0xFB8C00, // orange circle
        0xFDD835, // yellow diamond
        0x43A047, // green hexagon
        0x2F8CFF, // blue triangle
        0xB04FE0, // purple star
        0xF2F2F2, // white round
    };
    /** Gem cell size (the sprite size) and board pitch. */
    static final int GEM = 32, PITCH = 36;
    /** Board squares, two dark tones. */
    static final int SQUARE_A = 0x1A3358, SQUARE_B = 0x22406C;

    /**
     * All four scene objects are created before any is filled. Slot 15 takes the slot 14 and slot
     * 10 objects as children, so those two must already exist when it is created.
     */
    static void build(Ui ui) {
        Archive.Obj o10 = ui.a.obj(10, ui.o8, ui.lang3[0]);
        Archive.Obj o14 = ui.a.obj(14, ui.o9, ui.lang3[0]);
        Archive.Obj o15 = ui.a.obj(15, ui.o9, o14, o10, ui.lang3[0]);
        Archive.Obj o25 = ui.a.obj(25, ui.o9, ui.o11);
        board(ui, o14);
        play(ui, o15);
        tutorial(ui, o10);
        gameOver(ui, o25);
    }

    // ---- art ----

    static int mix(int rgb, int other, double t) {
        // Blends each 8-bit channel linearly: t = 0 gives rgb and t = 1 gives other. For example,
        // mix(0xE53935, 0xFFFFFF, 0.5) gives red round(229 * 0.5 + 255 * 0.5) = 242, green 156 and
        // blue 154, which is 0xF29C9A.
        int r = (int) Math.round((rgb >> 16 & 255) * (1 - t) + (other >> 16 & 255) * t);
        int g = (int) Math.round((rgb >> 8 & 255) * (1 - t) + (other >> 8 & 255) * t);
        int b = (int) Math.round((rgb & 255) * (1 - t) + (other & 255) * t);
        // The result has no alpha byte and any alpha in the inputs is dropped, so callers OR it in
        // themselves.
        return r << 16 | g << 8 | b;
    }

    /** Draws a shape of size s x s, centred in a cell of an ARGB sheet. */
    static void stamp(int[] argb, int sheetW, int cellX, int cellY, int cell, Art.Shape shape, int s, int rgb) {
        // A size of 0 draws nothing and leaves the cell fully transparent; gem frame 6 relies on
        // this to be empty.
        if (s <= 0) {
            return;
        }
        // The mask is read as s * s alpha values, row by row, so it must be built with width and
        // height both s.
        Archive.Image mask = Art.shape(shape, s, s, rgb);
        // Centring offset: for example, a 22 px shape in a 32 px cell starts 5 px in. There is no
        // bounds check, so s must not exceed cell, or the writes spill into the next cell or past
        // the sheet.
        int ox = cellX + (cell - s) / 2, oy = cellY + (cell - s) / 2;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                int a = mask.alpha[y * s + x] & 255;
                // Only covered pixels are written, and the rest keep the zero-initialised
                // transparent value. The mask's alpha becomes the pixel's alpha, while the colour
                // stays rgb.
                if (a != 0) {
                    argb[(oy + y) * sheetW + ox + x] = a << 24 | rgb;
                }
            }
        }
    }

    /**
     * A gem type's frames, 32 x 32 each: 0 resting, 1 lit, 2 smaller, 3 smaller and lit, 4 and 5
     * nearly gone (white), 6 empty. The frame tracks of slot 14 address these.
     */
    static Archive.Frames gem(int type) {
        // type must be 0..6; any other value throws from the array lookups.
        Art.Shape shape = GEM_SHAPES[type];
        int rgb = GEM_COLOURS[type];
        // The lit colour is the gem colour halfway to white.
        int lit = mix(rgb, 0xFFFFFF, 0.5);
        // Each pair is {shape size, colour} for one frame, in the order the doc comment lists; the
        // last pair has size 0 and draws nothing.
        int[][] frames = {{28, rgb}, {28, lit}, {22, rgb}, {16, lit}, {10, 0xFFFFFF}, {4, 0xFFFFFF}, {0, 0}};
        // Frames lie side by side in one row, so seven frames give a 224 x 32 sheet.
        int n = frames.length, w = n * GEM;
        int[] argb = new int[w * GEM];
        // Each frame record takes eight shorts and is written by Archive.frame at index f, naming
        // the frame's rectangle on the sheet.
        short[] records = new short[n * 8];
        for (int f = 0; f < n; f++) {
            stamp(argb, w, f * GEM, 0, GEM, shape, frames[f][0], frames[f][1]);
            Archive.frame(records, f, f * GEM, 0, GEM, GEM);
        }
        return new Archive.Frames(records, new Archive.ArgbImage(w, GEM, argb));
    }

    /**
     * The cursor's nine pieces (CursorSprite): frames 0..3 the edges (top, right, bottom, left),
     * 3 px thick and tiled; 4..11, 12..19, 20..27, 28..35 eight frames of the top-left, top-right,
     * bottom-left and bottom-right corners (9 x 9 brackets), their colour going from base to light.
     */
    static Archive.Frames cursor(int base, int light) {
        // c is the bracket size and t the stroke thickness. The sheet holds 32 corner frames of 9
        // px in a 288 px row, plus a 3 px row below for the edges: 12 px tall in all.
        int c = 9, t = 3, sheetW = 32 * c, sheetH = c + t;
        int[] argb = new int[sheetW * sheetH];
        // 36 records in all: the 4 edges first, then the 32 corner frames.
        short[] records = new short[36 * 8];
        for (int corner = 0; corner < 4; corner++) {
            // Corner 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right. These two flags
            // pick which sides of the 9 x 9 cell get the 3 px stroke.
            boolean right = corner == 1 || corner == 3, bottom = corner >= 2;
            for (int f = 0; f < 8; f++) {
                // Frame f runs from base at f = 0 to light at f = 7; for example, f = 3 is
                // mix(base, light, 3/7). Alpha is forced to opaque.
                int rgb = 0xFF000000 | mix(base, light, f / 7.0);
                // Corner frames are stored one after another, corner by corner, so frame (corner,
                // f) starts at x = (corner * 8 + f) * 9.
                int x0 = (corner * 8 + f) * c;
                for (int y = 0; y < c; y++) {
                    for (int x = 0; x < c; x++) {
                        boolean horizontal = bottom ? y >= c - t : y < t;
                        boolean vertical = right ? x >= c - t : x < t;
                        if (horizontal || vertical) {
                            argb[y * sheetW + x0 + x] = rgb;
                        }
                    }
                }
                // Record index 4 + corner * 8 + f matches the doc comment's numbering and leaves
                // 0..3 for the edges.
                Archive.frame(records, 4 + corner * 8 + f, x0, 0, c, c);
            }
        }
        // Edges on the last row: top and bottom 1 x 3, right and left 3 x 1, in the base colour.
        int[][] edges = {{0, 1, t}, {4, t, 1}, {8, 1, t}, {12, t, 1}};
        // Each entry is {x on the edge row, width, height}. The entries start 4 px apart and are
        // at most 3 px wide, so they never overlap.
        for (int e = 0; e < 4; e++) {
            int x0 = edges[e][0], w = edges[e][1], h = edges[e][2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    argb[(c + y) * sheetW + x0 + x] = 0xFF000000 | base;
                }
            }
            // Edge records take indices 0..3 in top, right, bottom, left order, so they are stored
            // at row c.
            Archive.frame(records, e, x0, c, w, h);
        }
        return new Archive.Frames(records, new Archive.ArgbImage(sheetW, sheetH, argb));
    }

    /** A one-channel frame track (attribute 7). */
    static Archive.Shorts frames(int blend, int loop, int[] times, int... values) {
        // Wraps each value as a one-element key, so Ui.track gets a single channel per key. For
        // example, frames(0, 300, {0, 150}, 1, 0) gives key {1} at 0 ms and key {0} at 150 ms.
        int[][] v = new int[values.length][];
        for (int i = 0; i < values.length; i++) {
            v[i] = new int[]{values[i]};
        }
        return Ui.track(blend, loop, times, v);
    }

    /**
     * Passes target, attr, absolute and data through unchanged; the banner tracks at 46 and 47 use
     * a null target.
     */
    static Archive.Track resampler(Archive.V target, int attr, boolean absolute, Archive.Shorts data) {
        return new Archive.Track(target, attr, absolute, data);
    }

    /** A panel group (a frame the code draws around it) with a dark face inside. */
    static Archive.Group panel(int x, int y, int w, int h) {
        // The face is inset 2 px on every side, so a 92 x 60 panel gets an 88 x 56 face.
        return Ui.group(x, y, w, h, Ui.box(2, 2, w - 4, h - 4, Ui.PANEL));
    }

    // ---- slot 14: board resources ----

    static void board(Ui ui, Archive.Obj o) {
        // 0: the cursor's frame group; CursorSprite sizes it to 39 x 39 and animates its size.
        Archive.Group cursorBg = Ui.group(0, 0, 39, 39);
        // This same cursorBg is the target of the size track stored at 48.
        o.set(0, cursorBg);
        // 1, 2: cursor pieces, normal (yellow) and while a gem is held (cyan).
        o.set(1, cursor(Ui.FOCUS, 0xFFFFFF));
        // Both cursor sheets share one layout and differ only in base colour, so the same frame
        // numbers address either sheet.
        o.set(2, cursor(0x2EE6FF, 0xFFFFFF));
        // 3: font of the floating score labels.
        o.set(3, ui.focused);
        // 7..13: the gem types.
        for (int type = 0; type < 7; type++) {
            // The sheet for type t goes to slot 7 + t, so type 6 ends up at 13.
            o.set(7 + type, gem(type));
        }
        // 14: the held gem blinks lit / resting (relative frame, looped).
        o.set(14, frames(0, 300, new int[]{0, 150}, 1, 0));
        // 15: the hinted gem blinks the other way round until the hint ends.
        o.set(15, frames(0, 400, new int[]{0, 200}, 0, 1));
        // 16..18: the hint marker, an arrow above the hinted gem's top-left (the code puts it
        // there) that bobs up and down and pulses.
        Archive.Picture marker = Ui.picture(0, 0, Art.shape(Art.Shape.DOWN, 12, 10, Ui.FOCUS));
        // Hidden at first; its two tracks are stored next to it, at 16 and 17.
        marker.visible = false;
        // A relative position track: the marker moves from its placed spot to 4 px higher by 200
        // ms, in a 400 ms loop.
        o.set(16, resampler(marker, 1, false,
                Ui.track(1, 400, new int[]{0, 200}, new int[][]{{0, 0}, {0, -4}})));
        // An absolute value on attribute 6, going from 255 at 0 ms to 140 at 200 ms, in the same
        // 400 ms loop as the bob.
        o.set(17, resampler(marker, 6, true,
                Ui.track(1, 400, new int[]{0, 200}, new int[][]{{255}, {140}})));
        o.set(18, marker);
        // 19..26: swaps. Kept: the gems slide one pitch into place in 200 ms. Refused: they go
        // one pitch towards each other and back in 400 ms.
        int p = PITCH;
        // Each kept swap is {x, y} offsets that start one pitch away on one axis and end at the
        // gem's own place.
        int[][][] swaps = {
            {{-p, 0}, {0, 0}}, {{p, 0}, {0, 0}}, {{0, -p}, {0, 0}}, {{0, p}, {0, 0}},
        };
        for (int i = 0; i < 4; i++) {
            // A loop of 0 plays once. Slots 19..22 pair by index with 23..26.
            o.set(19 + i, Ui.track(1, 0, new int[]{0, 200}, swaps[i]));
        }
        // A refused move heads one pitch the opposite way from the matching kept swap's start,
        // reaches it at 200 ms and is back by 400 ms.
        int[][] refused = {{p, 0}, {-p, 0}, {0, p}, {0, -p}};
        for (int i = 0; i < 4; i++) {
            o.set(23 + i, Ui.track(1, 0, new int[]{0, 200, 400}, new int[][]{{0, 0}, refused[i], {0, 0}}));
        }
        // 27: a cleared gem flashes and shrinks away in 231 ms (absolute frames).
        o.set(27, frames(0, 0, new int[]{0, 40, 90, 140, 190}, 1, 3, 4, 5, 6));
        // 29: idle shimmer, one flash per gem.
        o.set(29, frames(0, 0, new int[]{0, 125}, 1, 0));
        o.set(30, new Archive.Int(0));
        // 32: the message line, centred on the board by the code, shown 2160 ms per message.
        Archive.Label message = Ui.label(0, 0, 300, 40, ui.title, null, 1);
        // Hidden until a message shows; the rise track at 40 and 41 targets this same label.
        message.visible = false;
        o.set(32, message);
        // The texts are given in English, French, German, Italian, Spanish order, as the Italian
        // "VIA!" before the Spanish "¡YA!" shows.
        o.set(33, ui.game.add("GO!", "PARTEZ !", "LOS!", "VIA!", "¡YA!"));
        o.set(34, ui.game.add("GREAT!", "SUPER !", "KLASSE!", "OTTIMO!", "¡GENIAL!"));
        o.set(35, ui.game.add("INCREDIBLE!", "INCROYABLE !", "UNGLAUBLICH!", "INCREDIBILE!", "¡INCREÍBLE!"));
        o.set(36, ui.game.add("NO MORE MOVES", "PLUS DE COUPS", "KEIN ZUG MEHR", "NESSUNA MOSSA", "SIN JUGADAS"));
        o.set(37, ui.game.add("LEVEL COMPLETE!", "NIVEAU RÉUSSI !", "LEVEL GESCHAFFT!", "LIVELLO SUPERATO!", "¡NIVEL SUPERADO!"));
        o.set(38, ui.game.add("TIME'S UP!", "TEMPS ÉCOULÉ !", "ZEIT UM!", "TEMPO SCADUTO!", "¡TIEMPO AGOTADO!"));
        // 39: level-up template; the code writes the level's two digits over "88".
        o.set(39, ui.game.add("LEVEL 88", "NIVEAU 88", "LEVEL 88", "LIVELLO 88", "NIVEL 88"));
        // 40, 41: the message rises 24 px while it shows.
        Archive.Track rise = resampler(message, 1, false,
                Ui.track(1, 0, new int[]{0, 2160}, new int[][]{{0, 0}, {0, -24}}));
        // The clock and slot 41 hold the same track object, so a change made through one is seen
        // through the other.
        o.set(40, new Archive.Clock(true, rise));
        o.set(41, rise);
        // 42, 43: scatter (time over, no moves): each gem hops, then falls off the board while
        // it shrinks.
        o.set(42, Ui.track(1, 0, new int[]{0, 200, 1800}, new int[][]{{0, 0}, {0, -10}, {0, 420}}));
        // The frames step 0, 2, 3, 4, 5 and reach the empty frame 6 at 1800 ms, when the fall of
        // 42 ends 420 px below. The board layer in slot 15 clips, so the part below the board is
        // cut off.
        o.set(43, frames(0, 0, new int[]{0, 700, 1100, 1400, 1600, 1800}, 0, 2, 3, 4, 5, 6));
        // 44, 45: level complete: row by row the gems sink a little and vanish.
        o.set(44, Ui.track(1, 0, new int[]{0, 150, 600}, new int[][]{{0, 0}, {0, -6}, {0, 40}}));
        // With track 44, gems first rise 6 px by 150 ms, then drop to 40 px below by 600 ms; these
        // frames reach the empty frame 6 at that same 600 ms.
        o.set(45, frames(0, 0, new int[]{0, 200, 350, 450, 530, 600}, 1, 2, 3, 4, 5, 6));
        // 46, 47: the banner (absolute x, y) slides in from the left over the board, stays, then
        // leaves to the right; it shows from 0 to 2450 ms.
        o.set(46, resampler(null, 1, true, Ui.track(1, 0, new int[]{0, 400, 2000, 2450},
                new int[][]{{-340, 230}, {-7, 230}, {-7, 230}, {330, 230}})));
        // Attribute 5 holds 1 from 0 ms and becomes 0 at 2450 ms, when track 46 reaches x = 330.
        // Between 400 and 2000 ms the banner rests at x = -7, y = 230.
        o.set(47, resampler(null, 5, true, frames(0, 0, new int[]{0, 2450}, 1, 0)));
        // 48, 49: the cursor's size clock (the code writes the keys of 49).
        Archive.Shorts size = Ui.track(1, 0, new int[]{0, 300}, new int[][]{{39, 39}, {75, 39}});
        // The clock and slot 49 share the same size object, so keys written into 49 change what
        // the clock plays. As built, the width goes from 39 at 0 ms to 75 at 300 ms, and the
        // height stays 39.
        o.set(48, new Archive.Clock(true, resampler(cursorBg, 2, true, size)));
        o.set(49, size);
    }

    // ---- slot 15: the board scene ----

    static void play(Ui ui, Archive.Obj o) {
        // The root spans the screen, with a background box as its first child.
        Archive.Group root = Ui.group(0, 0, Ui.W, Ui.H, Ui.box(0, 0, Ui.W, Ui.H, Ui.BACKGROUND));

        // HUD: level and score boxes, the gauge below them, on one framed panel.
        Archive.Group hud = Ui.group(0, 0, Ui.W, 100);
        // counter is stored at 23 and gets no children here.
        Archive.Group counter = Ui.group(2, 2, 316, 96);
        // The level box spans x 12..104 and the score box x 116..308, leaving a 12 px gap. Both
        // value labels are 40 px tall, under 16 px captions.
        Archive.Group levelBox = panel(12, 8, 92, 60);
        Archive.Label level = Ui.label(0, 18, 92, 40, ui.big, null, 1);
        levelBox.add(Ui.label(0, 3, 92, 16, ui.small,
                ui.game.add("Level", "Niveau", "Level", "Livello", "Nivel"), 1), level);
        Archive.Group scoreBox = panel(116, 8, 192, 60);
        Archive.Label score = Ui.label(0, 18, 192, 40, ui.big, null, 1);
        scoreBox.add(Ui.label(0, 3, 192, 16, ui.small,
                ui.game.add("Score", "Score", "Punkte", "Punti", "Puntos"), 1), score);
        // The gauge: fill 7 and its caps 12, 13 are recoloured by how full it is; 8, 10, 11 stay
        // hidden (detailed gauge), 9 is stored only.
        Archive.Box fill = Ui.box(2, 2, 0, 11, Ui.ACCENT);
        // Every bar but the caps starts at width 0, 2 px inside the gauge frame.
        Archive.Box hidden8 = Ui.box(2, 2, 0, 11, Ui.ACCENT);
        Archive.Box stored9 = Ui.box(0, 0, 0, 0, Ui.ACCENT);
        // Zero-sized and hidden, so it shows nothing while still being addressable at slot 9.
        stored9.visible = false;
        Archive.Box hidden10 = Ui.box(2, 2, 0, 11, Ui.ACCENT);
        Archive.Box hidden11 = Ui.box(2, 4, 0, 9, Ui.WHITE);
        Archive.Box endCap = Ui.box(2, 2, 1, 11, Ui.ACCENT);
        Archive.Box startCap = Ui.box(1, 2, 1, 11, Ui.ACCENT);
        // The gauge is 193 x 15: an edge box, a dark face inset 1 px, then the bars in the listed
        // order.
        Archive.Group gauge = Ui.group(64, 76, 193, 15,
                Ui.box(0, 0, 193, 15, Ui.EDGE), Ui.box(1, 1, 191, 13, Ui.DARK),
                hidden8, stored9, hidden10, hidden11, fill, endCap, startCap);
        hud.add(counter, levelBox, scoreBox, gauge);

        // The board: 8 x 8 squares under the gems (the code adds the gems to the cells' layer).
        Archive.Group cells = Ui.group(0, 0, 8 * PITCH, 8 * PITCH);
        // 8 x 8 squares of 36 px make a 288 px square. When r + c is even the square gets
        // SQUARE_A, so the top-left square is SQUARE_A and neighbours alternate.
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                cells.add(Ui.box(c * PITCH, r * PITCH, PITCH, PITCH, (r + c) % 2 == 0 ? SQUARE_A : SQUARE_B));
            }
        }
        // At (16, 102) the board's 288 px span x 16..304 and y 102..390. Clipping cuts off gems
        // moved past its edges, such as the 420 px scatter fall.
        Archive.Group boardLayer = Ui.group(16, 102, 8 * PITCH, 8 * PITCH, cells);
        boardLayer.clip = true;
        Archive.Group overlay = Ui.group(0, 0, Ui.W, Ui.H);

        Archive.Button right = ui.pane(true, ui.game.add("Select", "Choisir", "Wählen", "Scegli", "Elegir"), -134);
        Archive.Button left = ui.pane(false, ui.game.add("Menu", "Menu", "Menü", "Menu", "Menú"), 18);

        // The edge box at (14, 100), 292 px wide, makes a 2 px frame around the board. The bottom
        // bar starts at y 395, below the board's end at 390. The overlay is the last child.
        root.add(hud, Ui.box(14, 100, 292, 292, Ui.EDGE), boardLayer,
                Ui.box(0, 395, Ui.W, 32, Ui.PANEL), right, left, overlay);

        // Slots 0..13 give the code direct handles to these views by fixed index.
        o.set(0, root);
        o.set(1, boardLayer);
        o.set(2, right);
        o.set(3, left);
        o.set(4, cells);
        o.set(5, score);
        o.set(6, overlay);
        o.set(7, fill);
        o.set(8, hidden8);
        o.set(9, stored9);
        o.set(10, hidden10);
        o.set(11, hidden11);
        o.set(12, endCap);
        o.set(13, startCap);
        // 14..21: the neighbours of a cleared gem are pushed 5 px away from it and come back.
        int[][] away = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        // For i = 0 the offset is (-5, -5) at 90 ms and back to (0, 0) at 250 ms. The eight
        // entries are every neighbour direction except the centre, ordered by first component,
        // then second.
        for (int i = 0; i < 8; i++) {
            o.set(14 + i, Ui.track(1, 0, new int[]{0, 90, 250},
                    new int[][]{{0, 0}, {away[i][0] * 5, away[i][1] * 5}, {0, 0}}));
        }
        // 22: a floating score rises 30 px in a second.
        o.set(22, Ui.track(1, 0, new int[]{0, 999}, new int[][]{{0, 0}, {0, -30}}));
        o.set(23, counter);
        o.set(24, levelBox);
        o.set(25, scoreBox);
        // 26: the HUD clock run for 400 ms when the board shows (nothing moves on it).
        o.set(26, new Archive.Clock(true));
        o.set(27, level);
    }

    // ---- slot 10: the tutorial popup ----

    static void tutorial(Ui ui, Archive.Obj o) {
        // The popup nests at fixed insets: layer > hud > gridBg (4 px in) > banner and msgBg (3 px
        // in). Its layer sits at the board's origin (16, 102) and is 288 px wide, like the board.
        Archive.Label banner = Ui.label(3, 4, 274, 29, ui.dark, null, 1);
        // The message's y = 29 is relative to msgBg, which itself starts 29 px down in gridBg.
        Archive.Label message = Ui.paragraph(0, 29, 274, ui.normal, null, 1);
        Archive.Group msgBg = Ui.group(3, 29, 274, 141, Ui.box(0, 0, 274, 141, Ui.PANEL), message);
        Archive.Group gridBg = Ui.group(4, 4, 280, 172, banner, msgBg);
        Archive.Group hud = Ui.group(0, 0, 288, 180, gridBg);
        Archive.Group layer = Ui.group(16, 102, 288, 180, hud);
        // Hidden until the code shows it.
        layer.visible = false;
        o.set(0, layer);
        o.set(1, hud);
        o.set(2, gridBg);
        o.set(3, message);
        o.set(4, msgBg);
        // The texts at 24 and at 5..14 use the same five-language order as the board messages.
        o.set(24, ui.game.add(
                "Welcome! Swap two neighbouring gems to line up three or more of the same colour.",
                "Bienvenue ! Échangez deux gemmes voisines pour aligner trois gemmes ou plus de la même couleur.",
                "Willkommen! Tausche zwei benachbarte Steine, um drei oder mehr gleiche Farben in eine Reihe zu bringen.",
                "Benvenuto! Scambia due gemme vicine per allineare tre o più gemme dello stesso colore.",
                "¡Bienvenido! Cambia dos gemas vecinas para alinear tres o más del mismo color."));
        o.set(5, ui.game.add(
                "Move the cursor over the board with the arrow keys.",
                "Déplacez le curseur sur le plateau avec les flèches.",
                "Bewege den Cursor mit den Pfeiltasten über das Brett.",
                "Sposta il cursore sul tabellone con i tasti freccia.",
                "Mueve el cursor por el tablero con las flechas."));
        o.set(6, ui.game.add(
                "Look for a gem that would complete a line.",
                "Cherchez une gemme qui compléterait une ligne.",
                "Suche einen Stein, der eine Reihe vervollständigt.",
                "Cerca una gemma che completi una fila.",
                "Busca una gema que complete una línea."));
        o.set(7, ui.game.add(
                "Press Select to pick up the gem under the cursor.",
                "Appuyez sur Choisir pour prendre la gemme sous le curseur.",
                "Drücke Wählen, um den Stein unter dem Cursor zu nehmen.",
                "Premi Scegli per prendere la gemma sotto il cursore.",
                "Pulsa Elegir para tomar la gema bajo el cursor."));
        o.set(8, ui.game.add(
                "Then press an arrow key to swap it with its neighbour.",
                "Puis appuyez sur une flèche pour l'échanger avec sa voisine.",
                "Drücke dann eine Pfeiltaste, um ihn mit dem Nachbarn zu tauschen.",
                "Poi premi una freccia per scambiarla con la vicina.",
                "Luego pulsa una flecha para cambiarla con su vecina."));
        o.set(9, ui.game.add(
                "Every line fills the gauge. Fill it up to reach the next level.",
                "Chaque ligne remplit la jauge. Remplissez-la pour passer au niveau suivant.",
                "Jede Reihe füllt die Leiste. Fülle sie, um das nächste Level zu erreichen.",
                "Ogni fila riempie la barra. Riempila per passare al livello successivo.",
                "Cada línea llena la barra. Llénala para pasar al siguiente nivel."));
        o.set(10, ui.game.add(
                "Now it is your turn. Good luck!",
                "À vous de jouer. Bonne chance !",
                "Jetzt bist du dran. Viel Glück!",
                "Ora tocca a te. Buona fortuna!",
                "Ahora te toca a ti. ¡Suerte!"));
        o.set(11, ui.game.add(
                "In timed play the gauge runs down as time passes.",
                "En mode chrono, la jauge baisse avec le temps.",
                "Im Zeitmodus sinkt die Leiste mit der Zeit.",
                "Nel gioco a tempo la barra cala col passare del tempo.",
                "En el modo contrarreloj la barra baja con el tiempo."));
        o.set(12, ui.game.add(
                "Every line you make gives time back.",
                "Chaque ligne formée redonne du temps.",
                "Jede Reihe bringt Zeit zurück.",
                "Ogni fila che fai ridà tempo.",
                "Cada línea que haces devuelve tiempo."));
        o.set(13, ui.game.add(
                "When the gauge is empty, the game is over.",
                "Quand la jauge est vide, la partie est finie.",
                "Ist die Leiste leer, ist das Spiel vorbei.",
                "Quando la barra è vuota, la partita finisce.",
                "Cuando la barra se vacía, la partida termina."));
        o.set(14, ui.game.add(
                "Keep making lines: a full gauge takes you to the next level.",
                "Continuez les lignes : une jauge pleine mène au niveau suivant.",
                "Bilde weiter Reihen: Eine volle Leiste bringt das nächste Level.",
                "Continua a fare file: la barra piena porta al livello successivo.",
                "Sigue haciendo líneas: la barra llena lleva al siguiente nivel."));
        // 16 and 17 are two separate entries with the same words.
        o.set(16, ui.game.add("Menu", "Menu", "Menü", "Menu", "Menú"));
        o.set(17, ui.game.add("Menu", "Menu", "Menü", "Menu", "Menú"));
        o.set(18, ui.game.add("Select", "Choisir", "Wählen", "Scegli", "Elegir"));
        o.set(19, ui.game.add("Skip", "Passer", "Überspringen", "Salta", "Saltar"));
        o.set(20, ui.game.add("Play", "Jouer", "Spielen", "Gioca", "Jugar"));
        // 21 and 22 are fragments, not sentences; the slash is the same in every language.
        o.set(21, ui.game.add("Tutorial (", "Didacticiel (", "Anleitung (", "Tutorial (", "Tutorial ("));
        o.set(22, ui.game.add("/", "/", "/", "/", "/"));
        // The banner is stored at 25, apart from the other views at 0..4.
        o.set(25, banner);
    }

    // ---- slot 25: game over ----

    static void gameOver(Ui ui, Archive.Obj o) {
        Archive.Group root = ui.root(null);
        Archive.Label header = Ui.label(0, 0, Ui.W, 40, ui.title, null, 1);
        // The first caption comes from fixedText(18). The other three are new entries in ui.ui,
        // not ui.game as on the board.
        Archive.Text[] captions = {
            ui.fixedText(18),
            // GameBoard.cascadeTotal counts the cascades (passes after a swap's own lines) and
            // linesCleared every line cleared.
            ui.ui.add("Cascades", "Cascades", "Kaskaden", "Cascate", "Cascadas"),
            ui.ui.add("Lines", "Lignes", "Reihen", "File", "Líneas"),
            ui.ui.add("Longest run", "Plus longue suite", "Längste Reihe", "Serie più lunga", "Racha más larga"),
        };
        Archive.Label[] values = new Archive.Label[4];
        // The panel runs from y 90 and is 170 px tall. It covers four 40 px rows starting at y 95,
        // the last ending at 255, with 5 px to spare at top and bottom.
        root.add(header, Ui.box(10, 90, 300, 4 * 40 + 10, Ui.PANEL));
        for (int i = 0; i < 4; i++) {
            int y = 95 + i * 40;
            // Value labels sit at x 170, right of the 150 px captions; they use alignment 2 where
            // captions use 0.
            values[i] = Ui.label(170, y, 130, 40, ui.big, null, 2);
            root.add(Ui.label(20, y, 150, 40, ui.normal, captions[i], 0), values[i]);
        }
        // A one-row menu at y 300, below the stats panel's end at 260.
        Archive.Menu menu = ui.menu(60, 300, 200, 1, ui.row(0, 200, ui.fixedText(5), 2));
        Archive.Button right = ui.pane(true, ui.fixedText(10), 91);
        Archive.Button left = ui.pane(false, ui.fixedText(3), 126);
        root.add(menu, right, left);
        o.set(0, root);
        o.set(1, menu);
        o.set(2, right);
        o.set(3, left);
        o.set(4, header);
        // The value labels go to 5..8, in caption order.
        for (int i = 0; i < 4; i++) {
            o.set(5 + i, values[i]);
        }
        // The header's text is stored separately, at 9.
        o.set(9, ui.ui.add("Game over", "Partie terminée", "Spiel vorbei", "Partita finita", "Fin de la partida"));
    }
}
