/**
 * The high-score scenes: name entry (slot 24, SceneController), the touch keyboard for the name
 * (slot 22, LevelMenu) and the two score tables (slot 23, ScoreboardState). All three have slots
 * 9 (fonts) and 11 (menu texts) as children.
 */
final class ScoreScenes {
    /** Key strip pitch and the wider first three keys (OK, delete, space). */
    static final int KEY_W = 32, SPECIAL_W = 44, KEY_H = 44, KEYS = 99;
    /** Characters of the strip: 0 OK, 1 delete, 2 space (shown by their faces), then the letters. */
    static final String CHARSET = "   ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-";

    /**
     * Each scene appends its own texts to the menu bank, so this call order fixes where they land
     * after the fixed texts of Ui.texts11.
     */
    static void build(Ui ui) {
        nameEntry(ui);
        keyboard(ui);
        scoreboard(ui);
    }

    /** A soft key with a label (see Ui.pane) and its enabled state. */
    static Archive.Button pane(Ui ui, boolean right, Archive.V text, int command, boolean enabled) {
        // Ui.pane enables a pane only for a non-zero command. The flag given here replaces that,
        // so the keyboard's command -96 pane starts disabled and the scoreboard's command-0 pane
        // stays off.
        Archive.Button b = ui.pane(right, text, command);
        b.enabled = enabled;
        return b;
    }

    /** A caret for a field h tall: a thin bar across the text line, moved by the field. */
    static Archive.Group caret(int h) {
        // The bar is 18 px tall and centred on the line: for h 36 it spans y 9 to 27, for h 32 y 7
        // to 25. It starts hidden.
        Archive.Group g = Ui.group(0, 0, 2, h, Ui.box(0, h / 2 - 9, 2, 18, Ui.FOCUS));
        g.visible = false;
        return g;
    }

    // ---- slot 24: new high score, name entry ----

    static void nameEntry(Ui ui) {
        // Slot 24 lists slots 9 and 11 as children, so its nodes can use the shared fonts, colours
        // and menu texts held there.
        Archive.Obj o = ui.a.obj(24, ui.o9, ui.o11);
        // Each add appends one text to all five language banks and returns the English one, which
        // the labels below refer to.
        Archive.Text caption = ui.ui.add("New high score!", "Nouveau record !", "Neuer Rekord!", "Nuovo record!", "¡Nuevo récord!");
        Archive.Text hint = ui.ui.add(
                "Type your name with the keys 2 to 9, or tap the field for a keyboard.",
                "Tapez votre nom avec les touches 2 à 9, ou touchez le champ pour un clavier.",
                "Tippe deinen Namen mit den Tasten 2 bis 9 oder tippe auf das Feld für eine Tastatur.",
                "Scrivi il tuo nome con i tasti da 2 a 9, o tocca il campo per una tastiera.",
                "Escribe tu nombre con las teclas 2 a 9, o toca el campo para un teclado.");
        Archive.Text submit = ui.ui.add("Submit", "Valider", "Eintragen", "Conferma", "Enviar");

        Archive.Group root = ui.root(null);
        // The caption takes the title bar; the code sets its text from value 14.
        Archive.Label captionPage = Ui.label(0, 0, Ui.W, 40, ui.title, caption, 1);

        // Value 7: a scroll box (no arrows) holding the hint.
        Archive.Label hintPage = Ui.paragraph(0, 0, 280, ui.small, hint, 1);
        // The Box2 gets no prev or next arrows. The clipped 280 x 50 layout shows the paragraph,
        // and item registers it as the one scrolled entry.
        Archive.Box2 hintBox = new Archive.Box2();
        hintBox.at(20, 80, 280, 50);
        hintBox.vertical = true;
        Archive.Group hintLayout = Ui.group(0, 0, 280, 50, hintPage);
        hintLayout.clip = true;
        hintBox.layout = hintLayout;
        hintBox.add(hintLayout);
        hintBox.item(hintPage);

        // Value 1: the name field. The code gives it a flat frame (slot 9 colour 25) and sizes it to
        // its content page (220 wide); value 8 inside it gets the raised face and the focus, so the
        // keys pass through the field on their way up.
        Archive.Group face = Ui.group(2, 2, 216, 32);
        Archive.Field field = new Archive.Field();
        // The field is centred, (320 - 220) / 2 = 50, and the caption below sits at y 130 to 148,
        // just above the field's top at 150.
        field.at(50, 150, 220, 36);
        field.add(face);
        // The content starts with no text, and maxLength caps the name at 12 characters.
        field.content = Ui.label(0, 0, 220, 36, ui.normal, null, 1);
        field.caret = caret(36);
        field.maxLength = 12;
        Archive.Label fieldCaption = Ui.label(50, 130, 220, 18, ui.small, ui.fixedText(10), 1);

        // Values 11 and 12: the submit button (a face inside a flat frame); a tap runs command 13.
        Archive.Group button = Ui.group(2, 2, 116, 36, Ui.label(0, 0, 116, 36, ui.normal, submit, 1));
        // The 120 x 40 frame is centred at x 100, and the 116 x 36 face sits 2 px inside it.
        Archive.Group buttonFrame = Ui.group(100, 220, 120, 40, button);

        // The right pane runs the same command 13 as the submit button.
        Archive.Button right = pane(ui, true, ui.fixedText(9), 13, true);
        // The left pane takes Back while the name is empty (the field erases with it otherwise)
        // and asks before leaving without a name (127).
        Archive.Button left = pane(ui, false, ui.fixedText(6), 127, true);
        root.add(captionPage, hintBox, fieldCaption, field, buttonFrame, right, left);

        // Indices 0 to 3 are root, field, right and left pane in every scene here. Values 4 and 5
        // keep the Back and OK texts that the left and right panes show.
        o.set(0, root).set(1, field).set(2, right).set(3, left);
        o.set(4, ui.fixedText(6));
        o.set(5, ui.fixedText(9));
        o.set(7, hintBox);
        o.set(8, face);
        o.set(11, button);
        o.set(12, buttonFrame);
        o.set(13, captionPage);
        o.set(14, caption);
    }

    // ---- slot 22: touch keyboard ----

    static void keyboard(Ui ui) {
        // This object has the same children as slot 24, for the shared fonts and menu texts.
        Archive.Obj o = ui.a.obj(22, ui.o9, ui.o11);
        Archive.Text del = ui.ui.add("Del", "Eff.", "Lösch", "Canc", "Borr");
        Archive.Text space = ui.ui.add("Space", "Esp.", "Leer", "Spaz.", "Esp.");
        Archive.Text hint = ui.ui.add(
                "Pick a key with left and right, then tap it.",
                "Choisissez une touche avec gauche et droite, puis touchez-la.",
                "Wähle eine Taste mit links und rechts, dann tippe sie an.",
                "Scegli un tasto con sinistra e destra, poi toccalo.",
                "Elige una tecla con izquierda y derecha, y tócala.");

        Archive.Group root = ui.root(null);

        // Value 7 holds the title (value 6) and the field (value 1), which the code centres below it.
        Archive.Label title = Ui.label(0, 0, Ui.W, 40, ui.title, ui.fixedText(10), 1);
        Archive.Field field = new Archive.Field();
        // The 200 x 32 field is centred at x 60. An EDGE box under a DARK box inset 1 px gives it
        // a 1 px border.
        field.at(60, 80, 200, 32);
        field.add(Ui.box(0, 0, 200, 32, Ui.EDGE), Ui.box(1, 1, 198, 30, Ui.DARK));
        field.content = Ui.label(0, 0, 200, 32, ui.normal, null, 1);
        field.caret = caret(32);
        field.maxLength = 12;
        // The top group is 150 px tall, so it ends above the hint box at y 160.
        Archive.Group top = Ui.group(0, 0, Ui.W, 150, title, field);

        // Value 5: a scroll box (no arrows) holding the hint.
        Archive.Label hintPage = Ui.paragraph(0, 0, 300, ui.small, hint, 1);
        Archive.Box2 hintBox = new Archive.Box2();
        hintBox.at(10, 160, 300, 40);
        hintBox.vertical = true;
        Archive.Group hintLayout = Ui.group(0, 0, 300, 40, hintPage);
        hintLayout.clip = true;
        hintBox.layout = hintLayout;
        hintBox.add(hintLayout);
        hintBox.item(hintPage);

        // Values 9..107: the keys. Child 0 the face, child 1 the character (set by the code),
        // child 2 the marker shown on the selected key.
        Archive.Image marker = Art.shape(Art.Shape.FRAME, KEY_W, KEY_H, Ui.FOCUS);
        Archive.Image wideMarker = Art.shape(Art.Shape.FRAME, SPECIAL_W, KEY_H, Ui.FOCUS);
        Archive.Text[] specials = {ui.fixedText(9), del, space};
        Archive.Button[] keys = new Archive.Button[KEYS];
        int x = 0;
        // The first three keys are 44 wide and the rest 32, laid end to end. Keys 0 to 2 fill x 0
        // to 132, and key i (i >= 3) starts at 132 + (i - 3) * 32, so the strip is 132 + 96 * 32 =
        // 3204 px long.
        for (int i = 0; i < KEYS; i++) {
            int w = i < 3 ? SPECIAL_W : KEY_W;
            Archive.Button key = new Archive.Button();
            key.at(x, 0, w, KEY_H);
            key.depth = 3;
            key.command = 0;
            // Touches go to the scene, which acts on the selected key and the arrows itself.
            key.touchable = false;
            // Special keys get a darker face colour, the same as slot 9 colour 21. Their label
            // goes inside the face, so child 1 is an empty label on every key.
            Archive.Group keyFace = Ui.group(0, 0, w, KEY_H, Ui.box(1, 2, w - 2, KEY_H - 4, i < 3 ? 0x2E5486 : Ui.PANEL));
            if (i < 3) {
                keyFace.add(Ui.label(0, 0, w, KEY_H, ui.small, specials[i], 1));
            }
            // The three special keys use the wider marker so it fits their 44 px width.
            Archive.Picture mark = Ui.picture(0, 0, i < 3 ? wideMarker : marker);
            mark.visible = false;
            key.add(keyFace, Ui.label(0, 0, w, KEY_H, ui.normal, null, 1), mark);
            keys[i] = key;
            x += w;
        }
        // Value 4: the strip (value 8 its clipped viewport), with left and right arrows.
        Archive.Menu strip = new Archive.Menu();
        strip.at(0, 222, Ui.W, KEY_H);
        strip.vertical = false;
        // With selected -1 the strip starts with no key chosen. Its capacity matches the 99 keys
        // that item registers below.
        strip.selected = -1;
        strip.flags = 1;
        strip.capacity = KEYS;
        // The clipped viewport spans x 22 to 298, between the left arrow at 3 to 19 and the right
        // arrow at 301 to 317. The arrows sit at y 14, centred in the 44 px strip.
        Archive.Group viewport = Ui.group(22, 0, 276, KEY_H, keys);
        viewport.clip = true;
        strip.layout = viewport;
        strip.prev = Ui.arrow(3, 14, ui.arrowLeft);
        strip.next = Ui.arrow(301, 14, ui.arrowRight);
        strip.prev.touchable = false;
        strip.next.touchable = false;
        strip.add(viewport, strip.prev, strip.next);
        strip.item(keys);

        // Values 124..126: the DONE button (face inside a flat frame), shown while a name is typed.
        Archive.Label doneLabel = Ui.label(0, 0, 96, 36, ui.normal, ui.fixedText(14), 1);
        Archive.Group done = Ui.group(2, 2, 96, 36, doneLabel);
        // The 100 x 40 frame is centred at x 110, and the 96 x 36 face sits 2 px inside it.
        Archive.Group doneFrame = Ui.group(110, 300, 100, 40, done);

        // The right pane shows OK but starts disabled. The left pane shows Cancel and runs command
        // -97.
        Archive.Button right = pane(ui, true, ui.fixedText(9), -96, false);
        Archive.Button left = pane(ui, false, ui.fixedText(8), -97, true);
        // A DARK band from y 218 to 270 lies behind the strip at 222 to 266.
        root.add(top, hintBox, Ui.box(0, 218, Ui.W, 52, Ui.DARK), strip, doneFrame, right, left);

        o.set(0, root).set(1, field).set(2, right).set(3, left);
        o.set(4, strip);
        o.set(5, hintBox);
        o.set(6, title);
        o.set(7, top);
        o.set(8, viewport);
        // Key i goes to value 9 + i, so the 99 keys take values 9 to 107.
        for (int i = 0; i < KEYS; i++) {
            o.set(9 + i, keys[i]);
        }
        // Value 109 holds the strip's character text and 115 starts empty. Values 119 to 123 hold
        // the OK, Cancel, Delete, Enter name and Done texts.
        o.set(109, new Archive.Text(CHARSET));
        o.set(115, new Archive.Text(""));
        o.set(119, ui.fixedText(9));
        o.set(120, ui.fixedText(8));
        o.set(121, ui.fixedText(11));
        o.set(122, ui.fixedText(10));
        o.set(123, ui.fixedText(14));
        o.set(124, done);
        o.set(125, doneFrame);
        o.set(126, doneLabel);
    }

    // ---- slot 23: the score tables ----

    static void scoreboard(Ui ui) {
        Archive.Obj o = ui.a.obj(23, ui.o9, ui.o11);
        Archive.Text heading = ui.ui.add("High scores", "Meilleurs scores", "Bestenliste", "Punteggi migliori", "Mejores puntos");
        Archive.Text mode1 = ui.ui.add("Classic", "Classique", "Klassisch", "Classica", "Clásico");
        Archive.Text mode2 = ui.ui.add("Timed", "Chrono", "Auf Zeit", "A tempo", "Contrarreloj");
        Archive.Text nameHead = ui.ui.add("Name", "Nom", "Name", "Nome", "Nombre");
        Archive.Text resetHint = ui.ui.add("#: reset the scores", "# : réinitialiser", "#: Punkte zurücksetzen", "#: azzera i punteggi", "#: reiniciar récords");

        // Unlike the two scenes above, this one has Ui.root add the heading as its title label.
        Archive.Group root = ui.root(heading);

        // The table (value 5) with its clipped viewport (value 4): five rows 39 px apart, four shown.
        Archive.Label[] names = new Archive.Label[5], scores = new Archive.Label[5];
        Archive.Group[] rows = new Archive.Group[5];
        for (int r = 0; r < 5; r++) {
            // Names start 40 px in and align to the start. Scores span 190 to 276 and align to the
            // end, in line with the column headers added below.
            names[r] = Ui.label(40, 0, 150, 39, ui.normal, null, 0);
            scores[r] = Ui.label(190, 0, 86, 39, ui.normal, null, 2);
            // Row r sits at y r * 39, so row 4 starts at y 156, the bottom edge of the view, and
            // shows only when scrolled.
            rows[r] = Ui.group(0, r * 39, 280, 39,
                    Ui.label(4, 0, 32, 39, ui.normal, new Archive.Text((r + 1) + "."), 2), names[r], scores[r]);
        }
        // scrollBox makes the layout 300 - 20 = 280 wide, the rows' width, and 156 = 4 * 39 tall.
        // Inside the tab list at (10, 50) it covers y 116 to 272, over the dark box at 114 to 272.
        Archive.Box2 table = ui.scrollBox(0, 66, 300, 156, rows);

        // The tabs (value 1): mode 1 and mode 2 side by side in a window one tab wide, so the
        // arrows either side show and step between them (a tap on an arrow selects the list item
        // before the scene redraws the table). The table is a child of the tab list so that left
        // and right reach the list from the focused table.
        Archive.Image lineImage = Art.shape(Art.Shape.RECT, 120, 3, Ui.FOCUS);
        Archive.Frames line = new Archive.Frames(new short[]{0, 0, 120, 3, 0, 0, 120, 3}, lineImage);
        Archive.Button[] tabs = new Archive.Button[2];
        Archive.Text[] tabTexts = {mode1, mode2};
        for (int t = 0; t < 2; t++) {
            Archive.Button tab = new Archive.Button();
            // The tabs sit at x 0 and 160. Their target links each one to the table.
            tab.at(t * 160, 0, 160, 36);
            tab.depth = 0;
            tab.command = 0;
            tab.target = table;
            Archive.Frame underline = new Archive.Frame();
            // The 120 px underline is centred in the 160 px tab, (160 - 120) / 2 = 20, just under
            // the 32 px label. It starts hidden.
            underline.at(20, 31, 120, 3);
            underline.frames = line;
            underline.visible = false;
            tab.add(Ui.label(0, 0, 160, 32, ui.normal, tabTexts[t], 1), underline);
            tabs[t] = tab;
        }
        Archive.Menu tabList = new Archive.Menu();
        tabList.at(10, 50, 300, 230);
        tabList.vertical = false;
        tabList.selected = -1;
        tabList.flags = 1;
        // The clipped 160 px window at x 70 to 230 shows one tab at a time. The arrows at 40 to 56
        // and 244 to 260 sit outside it.
        Archive.Group tabRow = Ui.group(70, 0, 160, 36, tabs);
        tabRow.clip = true;
        tabList.layout = tabRow;
        tabList.prev = Ui.arrow(40, 9, ui.arrowLeft);
        tabList.next = Ui.arrow(244, 9, ui.arrowRight);
        // The column headers line up with the rows: Name starts at x 40 like the names, and the
        // Score heading ends at 276 like the scores.
        tabList.add(tabRow, tabList.prev, tabList.next,
                Ui.label(40, 44, 120, 20, ui.small, nameHead, 0),
                Ui.label(180, 44, 96, 20, ui.small, ui.fixedText(18), 2),
                table);
        tabList.item(tabs);

        Archive.Label hint = Ui.label(0, 350, Ui.W, 30, ui.small, resetHint, 1);
        // The right pane shows Select but stays disabled with command 0. The left pane shows Back
        // and runs command 2.
        Archive.Button right = pane(ui, true, ui.fixedText(0), 0, false);
        Archive.Button left = pane(ui, false, ui.fixedText(6), 2, true);
        // The PANEL box at y 48 to 88 backs the tab row, and the darker box backs the table.
        root.add(Ui.box(10, 48, 300, 40, Ui.PANEL), Ui.box(10, 114, 300, 158, 0x1C3560), tabList, hint, right, left);

        o.set(0, root).set(1, tabList).set(2, right).set(3, left);
        // Value 4 is the clipped layout that scrollBox made, which holds the five rows.
        o.set(4, table.layout);
        o.set(5, table);
        o.set(6, hint);
        // Row r's name goes to value 7 + r and its score to 12 + r, so names fill 7 to 11 and
        // scores 12 to 16.
        for (int r = 0; r < 5; r++) {
            o.set(7 + r, names[r]);
            o.set(12 + r, scores[r]);
        }
    }
}
