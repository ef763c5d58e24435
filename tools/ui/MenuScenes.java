/**
 * The language picker (31), the splash screens (26, 27), the main menu (17), the second menu (21),
 * the pause menu (19) and the about page (13).
 */
final class MenuScenes {
    /** Gem colours of the splash and title art. */
    static final int RED = 0xE0443C, ORANGE = 0xF08C28, YELLOW = 0xF2D33A, GREEN = 0x3FB34D, BLUE = 0x3C8CE6,
            PURPLE = 0xA04CD2, WHITE = Ui.WHITE;

    /** Texts shared by two scenes. */
    static Archive.Text about, more;

    private MenuScenes() {
    }

    static void build(Ui ui) {
        // 32 px gem images, shared by both splash screens.
        Archive.Image[] gems = gems(32);
        // about and more are assigned before any scene is built. secondMenu and about() read them
        // through the static fields, so building those scenes first would pass null.
        about = ui.ui.add("About", "À propos", "Info", "Info", "Acerca de");
        more = ui.ui.add("More", "Plus", "Mehr", "Altro", "Más");
        languages(ui);
        splash(ui, gems);
        mainMenu(ui);
        secondMenu(ui);
        pauseMenu(ui);
        about(ui);
    }

    /** Six one-colour gem shapes of a given size. */
    static Archive.Image[] gems(int s) {
        // The order matters: the splash board refers to these images by index, 0 the red diamond
        // through 5 the purple triangle. No white gem is included.
        return new Archive.Image[]{
            Art.shape(Art.Shape.DIAMOND, s, s, RED),
            Art.shape(Art.Shape.HEX, s, s, ORANGE),
            Art.shape(Art.Shape.STAR, s, s, YELLOW),
            Art.shape(Art.Shape.ROUND, s, s, GREEN),
            Art.shape(Art.Shape.CIRCLE, s, s, BLUE),
            Art.shape(Art.Shape.TRIANGLE, s, s, PURPLE),
        };
    }

    static Archive.Text text(String s) {
        // Unlike ui.ui.add, wraps one string, so the text reads the same whatever language is
        // active.
        return new Archive.Text(s);
    }

    // ---- 31: language picker ----

    /**
     * Five rows, each language named in its own words; the caption and both soft keys follow the
     * focused row (values 21..40, read by ActionHandler). Children 9, 6, 5, 2.
     */
    static void languages(Ui ui) {
        Archive.Obj o = ui.a.obj(31, ui.o9, ui.o6, ui.o5, ui.lang2[0]);
        // Per language: right key, left key at first start, left key later, caption.
        // Value blocks: 21 English (ok 21, exit 22, back 23, caption 24), 25 French (ok 25,
        // caption 26, exit 27, back 28), 29 German (29, 30, 31, caption 32), 33 Spanish
        // (33, 34, 35, caption 36), 37 Italian (37, 38, 39, caption 40).
        Archive.Text[] en = {text("OK"), text("Exit"), text("Back"), text("Choose your language")};
        Archive.Text[] fr = {text("OK"), text("Quitter"), text("Retour"), text("Choisissez la langue")};
        Archive.Text[] de = {text("OK"), text("Beenden"), text("Zurück"), text("Sprache wählen")};
        Archive.Text[] es = {text("OK"), text("Salir"), text("Atrás"), text("Elige el idioma")};
        Archive.Text[] it = {text("OK"), text("Esci"), text("Indietro"), text("Scegli la lingua")};

        // Row order and commands are fixed by ActionHandler: English 118, German 120, Spanish 123,
        // French 119, Italian 122.
        Archive.Button[] rows = {
            ui.row(0, 240, text("English"), 118),
            ui.row(1, 240, text("Deutsch"), 120),
            ui.row(2, 240, text("Español"), 123),
            ui.row(3, 240, text("Français"), 119),
            ui.row(4, 240, text("Italiano"), 122),
        };
        // Five visible rows hold the whole list. The names are plain texts, so each language keeps
        // its own name under every language choice.
        Archive.Menu list = ui.menu(40, 130, 240, 5, rows);
        // The caption and both keys start from the English block.
        Archive.Label caption = Ui.label(0, 0, Ui.W, 40, ui.title, en[3], 1);
        // The right key sends 4 and the left key 6. The left key starts as "Exit", en[1].
        Archive.Button right = ui.pane(true, en[0], 4);
        Archive.Button left = ui.pane(false, en[1], 6);
        // The mark is a 40 px circle at (140, 60) with a 20 x 40 shape centred in it (150 + 10 =
        // 160 = 140 + 20). A 2 px bar crosses its middle at y 79.
        Archive.Group root = ui.root(null);
        // A globe-like mark above the list.
        root.add(Ui.picture(140, 60, Art.shape(Art.Shape.CIRCLE, 40, 40, Ui.EDGE)),
                Ui.picture(150, 60, Art.shape(Art.Shape.ROUND, 20, 40, Ui.PANEL)),
                Ui.box(140, 79, 40, 2, Ui.PANEL));
        root.add(caption, list, right, left);

        o.set(0, root);
        o.set(1, list);
        o.set(2, right);
        o.set(3, left);
        o.set(4, caption);
        // The index layout is not the same in every block: French stores the caption at 26, before
        // exit and back, while the other blocks keep the caption last.
        o.set(21, en[0]);
        o.set(22, en[1]);
        o.set(23, en[2]);
        o.set(24, en[3]);
        o.set(25, fr[0]);
        o.set(26, fr[3]);
        o.set(27, fr[1]);
        o.set(28, fr[2]);
        o.set(29, de[0]);
        o.set(30, de[1]);
        o.set(31, de[2]);
        o.set(32, de[3]);
        o.set(33, es[0]);
        o.set(34, es[1]);
        o.set(35, es[2]);
        o.set(36, es[3]);
        o.set(37, it[0]);
        o.set(38, it[1]);
        o.set(39, it[2]);
        o.set(40, it[3]);
    }

    // ---- 26, 27: splash ----

    /**
     * 26:v0 a logo, 26:v1 a picture of a swap making a line of three, 27:v0 the title with gems
     * dropping in (clock 27:v2) and the title sliding in with a flashing star (clock 27:v3).
     * Children 9, 5: no language texts, so the splash shows no words but the title.
     */
    static void splash(Ui ui, Archive.Image[] gems) {
        // Both splash objects take only children 9 and 5.
        Archive.Obj o26 = ui.a.obj(26, ui.o9, ui.o5);
        Archive.Obj o27 = ui.a.obj(27, ui.o9, ui.o5);

        // Screen 1: a logo of nested shapes.
        Archive.Group first = Ui.group(0, 0, Ui.W, Ui.H, Ui.box(0, 0, Ui.W, Ui.H, Ui.DARK),
                Ui.picture(90, 140, Art.shape(Art.Shape.HEX, 140, 122, Ui.PANEL)),
                Ui.picture(110, 157, Art.shape(Art.Shape.HEX, 100, 88, Ui.EDGE)),
                Ui.picture(130, 171, Art.shape(Art.Shape.STAR, 60, 60, Ui.FOCUS)),
                Ui.box(60, 300, 200, 4, Ui.EDGE));

        // Screen 2: a 3 x 3 board where one swap makes a line of three.
        Archive.Group second = Ui.group(0, 0, Ui.W, Ui.H, Ui.box(0, 0, Ui.W, Ui.H, Ui.BACKGROUND),
                Ui.box(88, 118, 144, 144, Ui.PANEL));
        // The values index gems: row 0 is blue, red, green; row 1 red, blue, red; row 2 yellow,
        // purple, orange. Swapping the middle blue with the red above it turns row 1 into three
        // reds.
        int[][] board = {{4, 0, 3}, {0, 4, 0}, {2, 5, 1}};
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Cells are 48 px apart inside the 144 px box at (88, 118), so each 32 px gem sits
                // 8 px in.
                second.add(Ui.picture(96 + c * 48, 126 + r * 48, gems[board[r][c]]));
            }
        }
        // The swap: the blue gem in the middle and the red one above it.
        Archive.Frames arrowsUp = ui.arrowUp, arrowsDown = ui.arrowDown;
        // The arrows at x 176 sit just right of the middle column (x 144..176), between rows 0 and
        // 1. The red bar and three red gems below show the resulting line.
        second.add(frame(176, 150, arrowsUp), frame(176, 166, arrowsDown),
                Ui.box(88, 290, 144, 4, RED), Ui.picture(100, 310, gems[0]), Ui.picture(144, 310, gems[0]),
                Ui.picture(188, 310, gems[0]));

        o26.set(0, first);
        o26.set(1, second);

        // Screen 3: title and gems; the gems drop in one after another.
        Archive.Group third = Ui.group(0, 0, Ui.W, Ui.H, Ui.box(0, 0, Ui.W, Ui.H, Ui.BACKGROUND),
                Ui.box(0, 160, Ui.W, 70, Ui.PANEL));
        Archive.Label title = Ui.label(0, 160, Ui.W, 70, ui.title, text("G E M S"), 1);
        Archive.Picture star = Ui.picture(236, 168, Art.shape(Art.Shape.STAR, 24, 24, Ui.FOCUS));
        third.add(title, star);
        Archive.Track[] drops = new Archive.Track[6];
        for (int i = 0; i < 6; i++) {
            Archive.Picture gem = Ui.picture(28 + i * 46, 260, gems[i]);
            third.add(gem);
            // Gem i starts i * 150 ms later; the last, i = 5, begins at 750 ms and lands at 1350
            // ms.
            int delay = i * 150;
            // With offset {0, -300}, each gem starts 300 px above its place.
            drops[i] = new Archive.Track(gem, 1, false, easeOut(delay, 600, new int[]{0, -300}));
        }
        Archive.Track slide = new Archive.Track(title, 1, false, easeOut(0, 700, new int[]{-320, 0}));
        // Attribute 6, absolute, goes 0, then 255 at 300 ms, then 0 at 600 ms, looping every 600
        // ms.
        Archive.Track flash = new Archive.Track(star, 6, true, Ui.track(1, 600, new int[]{0, 300, 600},
                new int[][]{{0}, {255}, {0}}));
        o27.set(0, third);
        o27.set(1, new Archive.Int(0));
        o27.set(2, new Archive.Clock(false, drops));
        o27.set(3, new Archive.Clock(false, slide, flash));
    }

    /**
     * A relative position track that holds an offset until delay, then eases it out to (0, 0) over
     * length ms, in linear steps (blend 1) between points of the eased curve.
     */
    static Archive.Shorts easeOut(int delay, int length, int[] offset) {
        int steps = 6;
        // Eight keys: the held start, then seven points on the curve.
        int[] times = new int[steps + 2];
        int[][] values = new int[steps + 2][];
        times[0] = 0;
        values[0] = offset;
        for (int k = 0; k <= steps; k++) {
            // left = (1 - t)^2 is the fraction of the offset still to go, which gives a quadratic
            // ease-out.
            double t = k / (double) steps, left = (1 - t) * (1 - t);
            // When delay is 0, the first curve key would repeat time 0, so it moves to 1 ms. For
            // example, delay 150, length 600 and offset {0, -300} give keys at 0, 150, 250, ...,
            // 750 ms with y = -300, -300, -208, -133, -75, -33, -8, 0.
            times[k + 1] = delay + length * k / steps + (k == 0 && delay == 0 ? 1 : 0);
            values[k + 1] = new int[]{(int) Math.round(offset[0] * left), (int) Math.round(offset[1] * left)};
        }
        return Ui.track(1, 0, times, values);
    }

    /** A menu text in capitals (Latin-1 letters only). */
    static Archive.Text upper(Ui ui, String en, String fr, String de, String it, String es) {
        // Locale.ROOT keeps the case mapping independent of the device locale, so an i never
        // becomes a dotted capital.
        java.util.Locale l = java.util.Locale.ROOT;
        // The parameters arrive as en, fr, de, it, es, the order ui.ui.add takes.
        return ui.ui.add(en.toUpperCase(l), fr.toUpperCase(l), de.toUpperCase(l), it.toUpperCase(l), es.toUpperCase(l));
    }

    /** A frame picture (not a button). */
    static Archive.Frame frame(int x, int y, Archive.Frames frames) {
        Archive.Frame f = new Archive.Frame();
        // The size is fixed at 16 x 16, whatever the frames' own size.
        f.at(x, y, 16, 16);
        f.frames = frames;
        return f;
    }

    // ---- 17, 21, 19: menus ----

    /**
     * A menu scene (ResultScreen): v0 root, v1 the list of rows (kind 6, the bar marks the focused
     * one), v2 the right soft key (confirm, 4), v3 the left soft key. Children 9, 11.
     */
    static Archive.Obj menuScene(Ui ui, int id, Archive.Group root, int listY, int visibleRows, Archive.Button[] rows,
            Archive.V leftText, int leftCommand) {
        Archive.Obj o = ui.a.obj(id, ui.o9, ui.o11);
        // The list sits at x 40 and is 240 px wide, matching the 240 px rows every caller builds.
        Archive.Menu list = ui.menu(40, listY, 240, visibleRows, rows);
        // The right key is always fixedText(0) with command 4; only the left key differs per
        // scene.
        Archive.Button right = ui.pane(true, ui.fixedText(0), 4);
        Archive.Button left = ui.pane(false, leftText, leftCommand);
        root.add(list, right, left);
        o.set(0, root);
        o.set(1, list);
        o.set(2, right);
        o.set(3, left);
        return o;
    }

    /** 17: Play (83), Timed (80), [row 2 removed by the code], High scores (86), More (-136). */
    static void mainMenu(Ui ui) {
        // The play text is used for both row 0 and row 2.
        Archive.Text play = ui.fixedText(17);
        Archive.Text timed = ui.ui.add("Timed", "Chrono", "Auf Zeit", "A tempo", "Contrarreloj");
        Archive.Text scores = ui.ui.add("High scores", "Meilleurs scores", "Bestenliste", "Record", "Récords");
        Archive.Button[] rows = {
            ui.row(0, 240, play, 83),
            ui.row(1, 240, timed, 80),
            // Removed by ResultScreen.initViews before the first selection: never shown.
            ui.row(2, 240, play, 83),
            ui.row(3, 240, scores, 86),
            ui.row(4, 240, more, -136),
        };
        Archive.Group root = ui.root(null);
        // Title art: the name over a row of gems.
        root.add(Ui.box(0, 40, Ui.W, 120, Ui.PANEL), Ui.label(0, 52, Ui.W, 50, ui.title, text("G E M S"), 1));
        // 28 px gems, 40 px apart from x 43, at y 112 inside the 120 px title panel that starts at
        // y 40.
        Archive.Image[] gems = gems(28);
        for (int i = 0; i < 6; i++) {
            root.add(Ui.picture(43 + i * 40, 112, gems[i]));
        }
        // The list starts at y 180, below the title panel's end at 160. The left key uses
        // fixedText(7) and command 21.
        menuScene(ui, 17, root, 180, 4, rows, ui.fixedText(7), 21);
    }

    /** 21: Options (14), Help (16), About (15), Language (20), [row 4 removed], Quit (21). */
    static void secondMenu(Ui ui) {
        Archive.Text language = ui.ui.add("Language", "Langue", "Sprache", "Lingua", "Idioma");
        Archive.Text quit = ui.ui.add("Quit", "Quitter", "Beenden", "Esci", "Salir");
        Archive.Button[] rows = {
            ui.row(0, 240, ui.fixedText(21), 14),
            ui.row(1, 240, ui.fixedText(20), 16),
            ui.row(2, 240, about, 15),
            ui.row(3, 240, language, 20),
            // Removed by ResultScreen.initViews: never shown.
            ui.row(4, 240, quit, 21),
            ui.row(5, 240, quit, 21),
        };
        // Six rows with five visible. The header is the shared more text, the same Text that
        // labels the main menu's last row.
        menuScene(ui, 21, ui.root(more), 100, 5, rows, ui.fixedText(6), 2);
    }

    /** 19: Resume (90), Options (14), Help (16), Main menu (2); back and menu resume too. */
    static void pauseMenu(Ui ui) {
        Archive.Text resume = ui.ui.add("Resume", "Reprendre", "Fortsetzen", "Riprendi", "Seguir");
        Archive.Text main = ui.ui.add("Main menu", "Menu principal", "Hauptmenü", "Menu principale", "Menú principal");
        Archive.Button[] rows = {
            ui.row(0, 240, resume, 90),
            ui.row(1, 240, ui.fixedText(21), 14),
            ui.row(2, 240, ui.fixedText(20), 16),
            ui.row(3, 240, main, 2),
        };
        // The left key reuses the resume text and command 90 of row 0.
        menuScene(ui, 19, ui.root(ui.fixedText(15)), 120, 4, rows, resume, 90);
    }

    // ---- 13: about ----

    /** A scroll box of one wrapped page; the code shows v5 + the page's text + version + v6, upper-cased. */
    static void about(Ui ui) {
        Archive.Obj o = ui.a.obj(13, ui.o9, ui.o11);
        // Written in capitals: the code upper-cases only a..z (GameBoard.toUpperCase), so accented
        // small letters would stay small.
        Archive.Text before = upper(ui,
                "Gems\n\nSwap two neighbouring gems to line up three or more of a kind. Lines vanish and new gems fall in.\n\n",
                "Gems\n\nÉchangez deux gemmes voisines pour en aligner trois ou plus. Les lignes disparaissent et de nouvelles gemmes tombent.\n\n",
                "Gems\n\nTausche zwei benachbarte Steine, um drei oder mehr gleiche in eine Reihe zu bringen. Reihen verschwinden, neue Steine fallen nach.\n\n",
                "Gems\n\nScambia due gemme vicine per allinearne tre o più uguali. Le file spariscono e cadono nuove gemme.\n\n",
                "Gems\n\nIntercambia dos gemas vecinas para alinear tres o más iguales. Las líneas desaparecen y caen gemas nuevas.\n\n");
        // version also serves as the page's initial text.
        Archive.Text version = upper(ui, "Version ", "Version ", "Version ", "Versione ", "Versión ");
        Archive.Text after = upper(ui,
                "\n\nPlaceholder art and sounds.\n\nThank you for playing!",
                "\n\nImages et sons provisoires.\n\nMerci d'avoir joué !",
                "\n\nPlatzhalter für Bilder und Töne.\n\nDanke fürs Spielen!",
                "\n\nImmagini e suoni provvisori.\n\nGrazie per aver giocato!",
                "\n\nImágenes y sonidos provisionales.\n\n¡Gracias por jugar!");
        // The page is 280 px wide, leaving 10 px each side in the 300 px box. At (10, 50) the box
        // reaches x 310 and y 390.
        Archive.Label page = Ui.paragraph(0, 0, 280, ui.normal, version, 1);
        Archive.Box2 box = ui.scrollBox(10, 50, 300, 340, page);
        // The right key sends 0 and the left key 1.
        Archive.Button right = ui.pane(true, ui.fixedText(0), 0);
        Archive.Button left = ui.pane(false, ui.fixedText(6), 1);
        // The title is the shared about text, which is also row 2 of the second menu.
        Archive.Group root = ui.root(about);
        root.add(box, right, left);
        o.set(0, root);
        o.set(1, box);
        o.set(2, right);
        o.set(3, left);
        o.set(4, page);
        // The texts before and after the page are stored at 5 and 6, apart from the page at 4.
        o.set(5, before);
        o.set(6, after);
    }
}
