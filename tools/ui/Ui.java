/*
 * Generates the game's UI archive and tone files. The constructor creates the per-language text
 * objects and the shared slots (fonts, colours, arrows, fixed texts, selection bar, sounds). The
 * scene builders then add their objects and texts through Bank and the builder helpers, and finish
 * copies the menu texts into slot 11 and writes assets/ui.0. Shared slot-9 values and fixed texts
 * are found by index, so the order in which the constructor's steps run and texts are added is
 * part of the format. main takes the output directory as its only argument.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the UI data archive (assets/ui.0) and the sounds (res/raw) from the definitions here and
 * in the scene files: java Ui OUTPUT_DIR. The objects and the values each holds are the ones the
 * game's code loads (GameScreen2.getSprite) and reads by index.
 */
public final class Ui {
    /** Languages in the order their texts are given: English, French, German, Italian, Spanish. */
    static final int LANGUAGES = 5;
    /** The first of each language's five objects (slots 1, 2, 3, 4, 28): variants 11, 12, 14, 9, 19. */
    static final int[] VARIANT_BASE = {37, 42, 47, 32, 52};

    /**
     * Roots fill this size. The soft-key panes at y 397, 30 tall, end at H = 427.
     */
    public static final int W = 320, H = 427;
    /** Colours. */
    public static final int BACKGROUND = 0x14284A, PANEL = 0x23406E, EDGE = 0x7B96AD, WHITE = 0xFFFFFF,
            FOCUS = 0xFFD23C, GREY = 0x8A8A8A, DARK = 0x0A0A14, ACCENT = 0x3FA34D;

    /**
     * The archive has 57 slots, ids 0 to 56. The Spanish objects at base 52 take ids 52 to 56, the
     * last of them.
     */
    final Archive a = new Archive(57);
    /**
     * o9 and o11 are the parents that the scene objects list as children.
     */
    final Archive.Obj o0, o5, o6, o7, o8, o9, o11, o30, o28;
    final Archive.Obj[] lang1 = new Archive.Obj[LANGUAGES], lang2 = new Archive.Obj[LANGUAGES],
            lang3 = new Archive.Obj[LANGUAGES], lang4 = new Archive.Obj[LANGUAGES], lang28 = new Archive.Obj[LANGUAGES];

    /** Fonts: title, small, normal, focused, disabled, dark (on light faces), big. */
    public Archive.Font title, small, normal, focused, disabled, dark, big;
    /** The three text banks: menus and dialogs (slot 2, shown through slot 11), game (slot 3), help (slot 4). */
    public final Bank ui, game, help;
    /** Arrow frames (idle, pressed, disabled) pointing up, down, left, right. */
    public Archive.Frames arrowUp, arrowDown, arrowLeft, arrowRight;
    /**
     * The output directory, with sounds under res/raw and the archive under assets.
     */
    final File out;

    /** A bank of texts: one object per language, the same index for a text in every language. */
    public final class Bank {
        /**
         * One object per language, in VARIANT_BASE order, with English at index 0.
         */
        final Archive.Obj[] objs;
        /**
         * Holds the English texts in add order; fixedText reads this list and finish copies it.
         */
        final List<Archive.Text> english = new ArrayList<>();

        Bank(Archive.Obj[] objs) {
            this.objs = objs;
        }

        /** Adds a text in the five languages and returns the English one, which stands for all. */
        public Archive.Text add(String en, String fr, String de, String it, String es) {
            String[] t = {en, fr, de, it, es};
            for (int i = 0; i < LANGUAGES; i++) {
                // Appending to all five objects together gives each text the same index in every
                // language.
                objs[i].add(new Archive.Text(t[i]));
            }
            // Reads back the value just appended to the English object, so the returned Text is
            // the one stored there.
            Archive.Text text = (Archive.Text) objs[0].get(objs[0].values.size() - 1);
            english.add(text);
            return text;
        }
    }

    Ui(File out) throws Exception {
        this.out = out;
        for (int l = 0; l < LANGUAGES; l++) {
            // For English, base 37 gives lang1 37, lang2 38, lang3 39, lang4 40 and lang28 41.
            int base = VARIANT_BASE[l];
            lang1[l] = a.obj(base);
            // The three text-bank objects take the language's first object as a child. The last
            // object takes none.
            lang2[l] = a.obj(base + 1, lang1[l]);
            lang3[l] = a.obj(base + 2, lang1[l]);
            lang4[l] = a.obj(base + 3, lang1[l]);
            lang28[l] = a.obj(base + 4);
        }
        ui = new Bank(lang2);
        game = new Bank(lang3);
        help = new Bank(lang4);
        // These ids are created with no values added here.
        for (int id : new int[]{1, 2, 3, 4, 12, 29}) {
            a.obj(id);
        }
        o0 = a.obj(0);
        o5 = a.obj(5);
        o6 = a.obj(6);
        o7 = a.obj(7);
        o8 = a.obj(8);
        // Slot 9 lists 7, 8, 0, 5 and 6 as children, and slot 11 lists 9 and the English menu
        // bank.
        o9 = a.obj(9, o7, o8, o0, o5, o6);
        o11 = a.obj(11, o9, lang2[0]);
        o28 = a.obj(28, lang28[0]);
        o30 = a.obj(30);
        // The order matters: bank9 copies the fonts from slot 8, texts11 must make the first adds
        // to the menu bank so the fixedText indices hold, and sounds needs out set above.
        fonts();
        bank9();
        texts11();
        slotPanel();
        sounds();
    }

    // ---- shared objects ----

    void fonts() throws Exception {
        title = Art.font(18, true, WHITE);
        small = Art.font(11, false, 0xC8D2DC);
        normal = Art.font(13, false, WHITE);
        focused = Art.font(13, true, FOCUS);
        disabled = Art.font(13, false, GREY);
        dark = Art.font(13, true, DARK);
        big = Art.font(16, true, WHITE);
        // Added in this order, slot 8 and then slot 9 hold title at 0 through big at 6.
        o8.add(title);
        o8.add(small);
        o8.add(normal);
        o8.add(focused);
        o8.add(disabled);
        o8.add(dark);
        o8.add(big);
    }

    /** Slot 9: the fonts again (0..6), the soft-key slides (12, 13), frame and gauge colours. */
    void bank9() {
        for (Archive.V font : o8.values) {
            o9.add(font);
        }
        // The soft keys slide up from 40 px below their place in 200 ms.
        Archive.Shorts slide = track(1, 0, new int[]{0, 200}, new int[][]{{0, 40}, {0, 0}});
        o9.set(12, slide);
        // Slot 13 gets its own Shorts with the same keys rather than the slot-12 object.
        o9.set(13, track(1, 0, new int[]{0, 200}, new int[][]{{0, 40}, {0, 0}}));
        o9.set(14, new Archive.Int(0));
        // Frame colours (GridLayoutPanel modes 2 and 3): faces 21..24, border 25.
        o9.set(21, new Archive.Rgb(0x2E5486));
        o9.set(22, new Archive.Rgb(0x3A6498));
        o9.set(23, new Archive.Rgb(0x4674AA));
        o9.set(24, new Archive.Rgb(0x5484BC));
        o9.set(25, new Archive.Rgb(EDGE));
        // Gauge colours by how much is left: 41 almost empty .. 36 full.
        o9.set(36, new Archive.Rgb(0x3FA34D));
        o9.set(38, new Archive.Rgb(0x6DB33F));
        o9.set(40, new Archive.Rgb(0xA5C23A));
        o9.set(41, new Archive.Rgb(0xD93A2B));
        o9.set(42, new Archive.Rgb(0xE0682C));
        o9.set(43, new Archive.Rgb(0xE8942E));
        o9.set(44, new Archive.Rgb(0xD6B932));
        // shared appends each arrow set past index 44, after the fixed colour indices.
        arrowUp = arrows(Art.Shape.TRIANGLE);
        arrowDown = arrows(Art.Shape.DOWN);
        arrowLeft = arrows(Art.Shape.LEFT);
        arrowRight = arrows(Art.Shape.RIGHT);
    }

    /** Three 16 x 16 frames of an arrow side by side: idle white, pressed yellow, disabled grey. */
    Archive.Frames arrows(Art.Shape shape) {
        Archive.Image mask = Art.shape(shape, 16, 16, WHITE);
        // Only the mask's alpha is read. FOCUS and GREY get a full alpha byte ORed in; white
        // already has one.
        int[] colours = {0xFFFFFFFF, 0xFF000000 | FOCUS, 0xFF000000 | GREY};
        int[] argb = new int[48 * 16];
        short[] frames = new short[24];
        for (int f = 0; f < 3; f++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    // Frame f takes columns f * 16 to f * 16 + 15 of the 48 px wide image, so
                    // pixel (3, 1) of frame 2 lands at 1 * 48 + 32 + 3 = 83. Mask pixels with zero
                    // alpha stay 0.
                    argb[y * 48 + f * 16 + x] = mask.alpha[y * 16 + x] == 0 ? 0 : colours[f];
                }
            }
            // Records frame f's 16 x 16 rectangle at x f * 16 in the 24-short table passed to
            // Frames.
            Archive.frame(frames, f, f * 16, 0, 16, 16);
        }
        return shared(new Archive.Frames(frames, new Archive.ArgbImage(48, 16, argb)));
    }

    /** Makes a value of slot 9, so that every object with slot 9 as a child can refer to it. */
    public <T extends Archive.V> T shared(T value) {
        // Padding with nulls up to 45 values keeps shared values off indices 0 to 44, which bank9
        // sets by number.
        while (o9.values.size() < 45) {
            o9.values.add(null);
        }
        o9.add(value);
        return value;
    }

    /** Slot 11: the menu and dialog texts of slot 2, at the same indices (some read by number). */
    void texts11() {
        String[][] fixed = {
            {"Select", "Choisir", "Wählen", "Scegli", "Elegir"},
            {"Yes", "Oui", "Ja", "Sì", "Sí"},
            {"No", "Non", "Nein", "No", "No"},
            {"Menu", "Menu", "Menü", "Menu", "Menú"},
            {"Reset", "Réinit.", "Zurücksetzen", "Azzera", "Reiniciar"},
            {"Continue", "Continuer", "Weiter", "Continua", "Continuar"},
            {"Back", "Retour", "Zurück", "Indietro", "Atrás"},
            {"Exit", "Quitter", "Beenden", "Esci", "Salir"},
            {"Cancel", "Annuler", "Abbrechen", "Annulla", "Cancelar"},
            {"OK", "OK", "OK", "OK", "OK"},
            {"Enter name", "Entrer nom", "Name eingeben", "Inserisci nome", "Introducir nombre"},
            {"Delete", "Effacer", "Löschen", "Cancella", "Borrar"},
            {"On", "Oui", "An", "Sì", "Sí"},
            {"Off", "Non", "Aus", "No", "No"},
            {"Done", "Fini", "Fertig", "Fatto", "Hecho"},
            {"Pause", "Pause", "Pause", "Pausa", "Pausa"},
            {"Skip", "Passer", "Überspringen", "Salta", "Saltar"},
            {"Play", "Jouer", "Spielen", "Gioca", "Jugar"},
            {"Score", "Score", "Punkte", "Punti", "Puntos"},
            {"Level", "Niveau", "Level", "Livello", "Nivel"},
            {"Help", "Aide", "Hilfe", "Aiuto", "Ayuda"},
            {"Options", "Options", "Optionen", "Opzioni", "Opciones"},
            {"Sound", "Son", "Ton", "Suono", "Sonido"},
            {"Vibration", "Vibreur", "Vibration", "Vibrazione", "Vibración"},
            {"Press Menu for more options", "Touche Menu : plus d'options", "Menütaste: weitere Optionen",
                "Tasto Menu: altre opzioni", "Tecla Menú: más opciones"},
        };
        // The row order is the index fixedText takes (0 Select, 6 Back, 8 Cancel, 9 OK, 14 Done),
        // so moving or removing a row changes what every fixedText call returns.
        for (String[] t : fixed) {
            ui.add(t[0], t[1], t[2], t[3], t[4]);
        }
    }

    /** The slot-11 text at a fixed index (see texts11). */
    public Archive.Text fixedText(int index) {
        // Valid only after texts11, since the index counts from the first text added to the menu
        // bank.
        return ui.english.get(index);
    }

    /** Slot 6: the selection bar (SlotPanel): end caps, centre marks, its timer and four sparks. */
    void slotPanel() {
        // Slot 6 indices: 0 the diamond, 1 and 2 the round shapes, 3 the clock, 4 to 7 the sparks'
        // key data, 8 to 11 the tracks and 12 to 15 the sparks.
        o6.set(0, Art.shape(Art.Shape.DIAMOND, 10, 18, FOCUS));
        o6.set(1, Art.shape(Art.Shape.ROUND, 8, 20, EDGE));
        o6.set(2, Art.shape(Art.Shape.ROUND, 8, 20, EDGE));
        Archive.Picture[] sparks = new Archive.Picture[4];
        Archive.Track[] tracks = new Archive.Track[4];
        Archive.Image spark = Art.shape(Art.Shape.STAR, 10, 10, FOCUS);
        for (int i = 0; i < 4; i++) {
            sparks[i] = picture(0, 0, spark);
            sparks[i].visible = false;
            // Even sparks get a two-key track ending at 300, odd ones three keys ending at 500.
            // All values are (0, 0).
            Archive.Shorts frames = i % 2 == 0
                    ? track(1, 0, new int[]{0, 300}, new int[][]{{0, 0}, {0, 0}})
                    : track(1, 0, new int[]{0, 200, 500}, new int[][]{{0, 0}, {0, 0}, {0, 0}});
            tracks[i] = new Archive.Track(sparks[i], 1, false, frames);
            o6.set(4 + i, frames);
        }
        // The clock takes all four tracks, so it is made after the loop.
        o6.set(3, new Archive.Clock(true, tracks));
        for (int i = 0; i < 4; i++) {
            o6.set(8 + i, tracks[i]);
            o6.set(12 + i, sparks[i]);
        }
    }

    /** Slots 29 and 30: the sound cells, each a tone made here as res/raw/tone_N.wav. */
    void sounds() throws Exception {
        File raw = new File(out, "res/raw");
        raw.mkdirs();
        // Frequencies (start, end) and lengths of the 20 buttons' tones, then the theme.
        int[][] tones = {
            {880, 1320, 120}, {660, 660, 90}, {784, 1046, 140}, {880, 1175, 140}, {988, 1318, 160},
            {520, 520, 60}, {330, 220, 180}, {523, 1046, 400}, {600, 700, 80}, {440, 440, 80},
            {392, 784, 500}, {660, 990, 300}, {784, 262, 600}, {262, 523, 500}, {440, 110, 700},
            {523, 784, 250}, {659, 1318, 300}, {784, 1568, 400}, {330, 165, 400}, {494, 494, 300},
        };
        // Row i is written as tone_i.wav and becomes value i of slot 28, so the row order is the
        // sound index.
        for (int i = 0; i < tones.length; i++) {
            Art.tone(new File(raw, "tone_" + i + ".wav"), tones[i][0], tones[i][1], tones[i][2]);
            o28.add(new Archive.Sound("tone_" + i + ".wav"));
        }
        // The theme is written separately and is the only value added to slot 30.
        Art.tone(new File(raw, "theme.wav"), 392, 523, 900);
        o30.add(new Archive.Sound("theme.wav"));
    }

    // ---- builders for the scene files ----

    /** An animation track of width 2: blend 1 linear, 5 ease-in, 6 ease-out, other a step. */
    public static Archive.Shorts track(int blend, int loop, int[] times, int[][] values) {
        // channels comes from the first row, so every row of values needs at least that many
        // entries.
        int keys = times.length, channels = values[0].length;
        // The layout is 8 header shorts (0 key count, 1 channels, 2 the width 2, 5 blend, 6 loop,
        // 7 -1, 3 and 4 zero), then the key times, then each key's channel values. bank9's slide,
        // with times {0, 200} and values {{0, 40}, {0, 0}}, gives 14 shorts: 0 and 200 at 8 and 9,
        // then 0, 40, 0, 0 at 10 to 13. The casts keep only the low 16 bits.
        short[] t = new short[8 + keys + keys * channels];
        t[0] = (short) keys;
        t[1] = (short) channels;
        t[2] = 2;
        t[5] = (short) blend;
        t[6] = (short) loop;
        t[7] = -1;
        for (int k = 0; k < keys; k++) {
            t[8 + k] = (short) times[k];
            for (int c = 0; c < channels; c++) {
                t[8 + keys + k * channels + c] = (short) values[k][c];
            }
        }
        return new Archive.Shorts(t);
    }

    public static Archive.Group group(int x, int y, int w, int h, Archive.V... kids) {
        Archive.Group g = new Archive.Group();
        g.at(x, y, w, h);
        g.add(kids);
        return g;
    }

    public static Archive.Box box(int x, int y, int w, int h, int rgb) {
        Archive.Box b = new Archive.Box();
        b.at(x, y, w, h);
        b.rgb = rgb;
        return b;
    }

    public static Archive.Picture picture(int x, int y, Archive.Image image) {
        Archive.Picture p = new Archive.Picture();
        // The picture takes the image's own size.
        p.at(x, y, image.w, image.h);
        p.image = image;
        return p;
    }

    /** A one-line label, vertically centred; align 0 start, 1 centre, 2 end. */
    public static Archive.Label label(int x, int y, int w, int h, Archive.V font, Archive.V text, int align) {
        Archive.Label l = new Archive.Label();
        l.at(x, y, w, h);
        l.font = font;
        l.text = text;
        l.align = align;
        l.valign = 1;
        return l;
    }

    /** A paragraph: wrapped to its width, as tall as its lines. */
    public static Archive.Label paragraph(int x, int y, int w, Archive.V font, Archive.V text, int align) {
        Archive.Label l = label(x, y, w, 0, font, text, align);
        l.valign = 0;
        l.wrapped = true;
        return l;
    }

    /**
     * A soft-key pane (kind 2: its label hides while it is disabled): right pane (slot 5) at the
     * bottom left, left pane (slot 6) at the bottom right.
     */
    public Archive.Button pane(boolean right, Archive.V text, int command) {
        Archive.Button b = new Archive.Button();
        // The right pane spans x 0 to 110 and the left pane 210 to 320, both at y 397 to 427. The
        // label is inset 8 px and aligned toward the screen edge.
        b.at(right ? 0 : 210, 397, 110, 30);
        b.depth = 2;
        b.command = command;
        b.add(label(8, 0, 94, 30, normal, text, right ? 0 : 2));
        // A pane is enabled only when it has a non-zero command; ScoreScenes.pane overrides this.
        b.enabled = command != 0;
        return b;
    }

    /** A menu row (kind 6: the selection bar marks it) of a list, at row index i. */
    public Archive.Button row(int i, int width, Archive.V text, int command) {
        Archive.Button b = new Archive.Button();
        // Rows are 39 px apart, so row 3 sits at y 117.
        b.at(0, i * 39, width, 39);
        b.depth = 6;
        b.command = command;
        b.add(label(0, 0, width, 39, normal, text, 1));
        return b;
    }

    /** An arrow button (kind 4: frame 0 idle, 1 pressed, 2 disabled) that repeats while held. */
    public static Archive.Button arrow(int x, int y, Archive.Frames frames) {
        Archive.Button b = new Archive.Button();
        b.at(x, y, 16, 16);
        b.depth = 4;
        b.autoRepeat = true;
        Archive.Frame f = new Archive.Frame();
        f.at(0, 0, 16, 16);
        f.frames = frames;
        b.add(f);
        return b;
    }

    /**
     * A vertical selection list at x, y of the given rows, showing up to visibleRows of them, with
     * up and down arrows at its right edge when it scrolls.
     */
    public Archive.Menu menu(int x, int y, int w, int visibleRows, Archive.Button... rows) {
        Archive.Menu m = new Archive.Menu();
        // With 4 visible rows the menu is 156 tall and the down arrow sits at y 140. Both arrows
        // are at x w - 16.
        m.at(x, y, w, visibleRows * 39);
        m.vertical = true;
        m.flags = 1;
        Archive.Group layout = group(0, 0, w, visibleRows * 39, rows);
        layout.clip = true;
        m.layout = layout;
        m.add(layout);
        m.prev = arrow(w - 16, 0, arrowUp);
        m.next = arrow(w - 16, visibleRows * 39 - 16, arrowDown);
        m.add(m.prev, m.next);
        // item registers the rows as the list's entries, in the order given.
        m.item(rows);
        return m;
    }

    /** A vertical scroll box of the given nodes in a clipped layout, with arrows at its right edge. */
    public Archive.Box2 scrollBox(int x, int y, int w, int h, Archive.V... items) {
        Archive.Box2 b = new Archive.Box2();
        b.at(x, y, w, h);
        b.vertical = true;
        // The layout is 20 px narrower than the box, which leaves the column where the arrows sit
        // at w - 16.
        Archive.Group layout = group(0, 0, w - 20, h, items);
        layout.clip = true;
        b.layout = layout;
        b.add(layout);
        b.prev = arrow(w - 16, 0, arrowUp);
        b.next = arrow(w - 16, h - 16, arrowDown);
        b.add(b.prev, b.next);
        b.item(items);
        return b;
    }

    /** A full-screen root with the background and a title. */
    public Archive.Group root(Archive.V titleText) {
        // The root holds the background, a 40 px title bar and a 32 px bar from y 395 behind the
        // soft keys. The title label is added only for non-null text, so scenes that pass null
        // place their own.
        Archive.Group g = group(0, 0, W, H, box(0, 0, W, H, BACKGROUND), box(0, 0, W, 40, PANEL), box(0, 395, W, 32, PANEL));
        if (titleText != null) {
            g.add(label(0, 0, W, 40, title, titleText, 1));
        }
        return g;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the output directory; no other argument is read.
        File out = new File(args[0]);
        Ui ui = new Ui(out);
        // finish must come after Scenes.build, since it copies every menu text the scenes added
        // into slot 11.
        Scenes.build(ui);
        ui.finish();
    }

    /** Fills slot 11 with slot 2's texts and writes the archive. */
    void finish() throws Exception {
        // Slot 11 receives the menu bank's English Text objects in add order, so its indices match
        // the bank's.
        for (Archive.Text text : ui.english) {
            o11.add(text);
        }
        File assets = new File(out, "assets");
        assets.mkdirs();
        // Writes the whole archive as assets/ui.0 under the output directory.
        a.write(new File(assets, "ui.0").getPath());
    }
}
