/**
 * The options screen (slot 18, EditorScreen), the help screen (slot 16, GameplayState) and the
 * dialogs (slot 20, GameLevel). French texts put a no-break space (\u00A0) before ? ! : so that
 * wrapping never leaves the sign alone at the start of a line.
 */
final class DialogScenes {
    private DialogScenes() {
    }

    /**
     * Each builder fetches its own slot (18, 16 and 20) and fills it, so the three calls share
     * only the ui argument. Reordering them changes which texts are added to ui.ui first, which
     * matters only if anything depends on the order of entries in that table.
     */
    static void build(Ui ui) {
        options(ui);
        help(ui);
        dialogs(ui);
    }

    // ---- slot 18: options ----

    /** Width of an option list (EditorScreen centres its arrows on 114). */
    static final int OPTION_W = 114;

    /**
     * Builds the rows, the hint panel and the two panes, then stores the parts that other code
     * must reach by index at positions 0 to 4 of the slot object. The layout and those indices are
     * set together here, so a new part needs both a place in root and a free index.
     */
    static void options(Ui ui) {
        Archive.Obj o = ui.a.obj(18, ui.o9, ui.o11);
        // Every multi-language add in this class passes its strings in the same order: English,
        // French, German, Italian, Spanish. A missing or swapped argument shifts the language for
        // that text only.
        Archive.Text change = ui.ui.add("Change", "Changer", "Ändern", "Cambia", "Cambiar");
        // The embedded \n forces the hint onto exactly two lines, and # names the key that does
        // the same as a tap on the hint.
        Archive.Text hint = ui.ui.add("Replay the tutorials:\npress # or tap here",
                "Revoir les tutoriels\u00A0:\nappuyez sur # ou touchez ici",
                "Einführungen wiederholen:\n# drücken oder hier tippen",
                "Rivedi i tutorial:\npremi # o tocca qui",
                "Ver otra vez los tutoriales:\npulsa # o toca aquí");

        // Everything built below is hung under this root, and index 0 at the end stores it.
        Archive.Group root = ui.root(ui.fixedText(21));
        // Rows 0 and 1: a label and an on/off list; the arrows apply the setting (11 sound, 12 vibration).
        Archive.Button sound = optionRow(ui, 0, ui.fixedText(22), 11);
        // optionRow stacks rows 39 px apart from i: row 0 at y 0, row 1 at y 39, inside the menu
        // built next.
        Archive.Button vibration = optionRow(ui, 1, ui.fixedText(23), 12);
        // The count 2 must match the number of rows passed after it. The menu itself starts at y
        // 130 and spans the full width.
        Archive.Menu rows = ui.menu(0, 130, Ui.W, 2, sound, vibration);
        root.add(rows);
        // The reset-tutorials hint: a tap on it (or key #) opens the reset dialog.
        root.add(Ui.box(30, 282, 260, 48, Ui.PANEL), Ui.box(30, 282, 260, 2, Ui.EDGE), Ui.box(30, 328, 260, 2, Ui.EDGE));
        // The label uses the same rectangle as the panel box added just before it: x 30, y 282,
        // 260 by 48. The two 2-px edge boxes sit at y 282 and y 328, which is 282 + 48 − 2, so
        // they draw the panel's top and bottom borders inside that rectangle.
        Archive.Label resetHint = Ui.label(30, 282, 260, 48, ui.small, hint, 1);
        root.add(resetHint);
        // The right pane carries the "Change" text with command 4, and the left pane carries fixed
        // text 6 with command 17. The left-pane text is the same fixed text used by the left panes
        // on the help and dialog screens.
        Archive.Button right = ui.pane(true, change, 4);
        Archive.Button left = ui.pane(false, ui.fixedText(6), 17);
        root.add(right, left);

        // The index order is fixed: 0 root, 1 row menu, 2 right pane, 3 left pane, 4 reset hint.
        // Anything that looks these up by number relies on this order.
        o.set(0, root);
        o.set(1, rows);
        o.set(2, right);
        o.set(3, left);
        o.set(4, resetHint);
    }

    /**
     * An option row (kind 13, command 5 cycles its value): label Page, then a horizontal list of
     * ON / OFF whose child 2 is the layout holding only the option gems.
     */
    static Archive.Button optionRow(Ui ui, int i, Archive.V text, int apply) {
        // The row fills the screen width and is 39 px tall, placed at y = i * 39. For example, i =
        // 1 gives y 39.
        Archive.Button row = new Archive.Button();
        row.at(0, i * 39, Ui.W, 39);
        row.depth = 13;
        // The row and both of its values carry command 5. Only the two arrows get the caller's
        // apply command.
        row.command = 5;

        Archive.Menu list = new Archive.Menu();
        // The list spans x 170 to 284 of the row. The label added at the end covers x 24 to 164,
        // so a 6-px gap separates them.
        list.at(170, 0, OPTION_W, 39);
        list.vertical = false;
        list.flags = 3;
        // There are exactly two values: k = 0 uses fixed text 12 and k = 1 uses fixed text 13.
        Archive.Button[] values = new Archive.Button[2];
        for (int k = 0; k < 2; k++) {
            Archive.Button value = new Archive.Button();
            // The values sit side by side at x 0 and x 114. The second one starts exactly where
            // the 114-wide clipped layout ends, so at zero offset only the first lies inside the
            // clip.
            value.at(k * OPTION_W, 0, OPTION_W, 39);
            value.depth = 14;
            value.command = 5;
            // EditorScreen puts the left arrow 16 px before the centred text and the right one
            // just after it: the text sits 8 px left of centre to stand midway between them.
            value.add(Ui.label(-8, 0, OPTION_W, 39, ui.normal, ui.fixedText(12 + k), 1));
            values[k] = value;
        }
        // The layout holds only the values and not the arrows. That is why the list's layout and
        // its items are the same two objects.
        Archive.Group layout = Ui.group(0, 0, OPTION_W, 39, values);
        layout.clip = true;
        Archive.Button before = Ui.arrow(0, 12, ui.arrowLeft);
        // The right arrow starts at 114 − 16 = 98, so a 16-px arrow ends flush with the list's
        // right edge. Both arrows share y 12 inside the 39-px row.
        Archive.Button after = Ui.arrow(OPTION_W - 16, 12, ui.arrowRight);
        before.command = apply;
        // The caller's apply value (11 or 12 in options) goes on both arrows, so either direction
        // issues the same command. The cycling command 5 stays on the row and its values.
        after.command = apply;
        list.prev = before;
        list.next = after;
        list.layout = layout;
        // The add order fixes the child indices at 0 before, 1 after, 2 layout. Inserting a child
        // earlier would move the layout away from index 2.
        list.add(before, after, layout);
        // The same two value buttons are registered as the list's items, in the order ON then OFF.
        list.item(values);

        // The row points at its list, so the row (command 5) and the list it drives are linked
        // here, not through a lookup.
        row.target = list;
        // The label comes first and then the list. The label's final argument is 0, where the
        // value labels and most other labels here pass 1.
        row.add(Ui.label(24, 0, 140, 39, ui.normal, text, 0), list);
        return row;
    }

    // ---- slot 16: help ----

    static void help(Ui ui) {
        // This is the only slot built with a fourth argument, lang4[0], in addition to o9 and o11.
        Archive.Obj o = ui.a.obj(16, ui.o9, ui.o11, ui.lang4[0]);
        // There are seven topics, and each row holds one title in the five-language order. The
        // titles, the bodies and the index ranges 8–14 and 15–21 used at the end all assume this
        // same count and order.
        String[][] titles = {
            {"How to play", "Comment jouer", "Spielanleitung", "Come si gioca", "Cómo jugar"},
            {"Game modes", "Modes de jeu", "Spielmodi", "Modalità", "Modos de juego"},
            {"Scoring", "Points", "Punkte", "Punteggio", "Puntuación"},
            {"Levels", "Niveaux", "Level", "Livelli", "Niveles"},
            {"Hints", "Indices", "Hinweise", "Suggerimenti", "Pistas"},
            {"Controls", "Commandes", "Steuerung", "Comandi", "Controles"},
            {"Tips", "Astuces", "Ratschläge", "Consigli", "Consejos"},
        };
        // Each body row is indexed by the same topic number as titles. Within a text, \n breaks a
        // line and \n\n separates the sub-sections of the controls topic. Bodies go into ui.help,
        // while titles go into ui.ui.
        String[][] bodies = {
            {
                "Swap two gems that sit side by side to line up three or more gems of the same kind, across or down.\n"
                    + "The lined-up gems vanish, the gems above them fall and new gems drop in from the top.\n"
                    + "A swap that makes no line is turned back.",
                "Échangez deux gemmes voisines pour aligner au moins trois gemmes identiques, en ligne ou en colonne.\n"
                    + "Les gemmes alignées disparaissent, celles du dessus tombent et de nouvelles gemmes arrivent par le haut.\n"
                    + "Un échange qui ne forme aucune ligne est annulé.",
                "Tausche zwei benachbarte Steine, um drei oder mehr gleiche Steine waagerecht oder senkrecht in eine Reihe zu bringen.\n"
                    + "Die Steine der Reihe verschwinden, die Steine darüber fallen nach und oben kommen neue hinzu.\n"
                    + "Ein Tausch, der keine Reihe bildet, wird zurückgenommen.",
                "Scambia due gemme vicine per allineare tre o più gemme uguali in orizzontale o in verticale.\n"
                    + "Le gemme allineate spariscono, quelle sopra cadono e dall'alto ne arrivano di nuove.\n"
                    + "Uno scambio che non forma una fila viene annullato.",
                "Intercambia dos gemas vecinas para alinear tres o más gemas iguales en horizontal o en vertical.\n"
                    + "Las gemas alineadas desaparecen, las de arriba caen y entran gemas nuevas por arriba.\n"
                    + "Un cambio que no forma ninguna línea se deshace.",
            },
            {
                "Untimed game: there is no clock. Take your time to find the best swap. The game is over when no swap "
                    + "can make a line any more.\n"
                    + "Timed game: the gauge drains all the time and every line fills it up a little. The game is over "
                    + "when the gauge runs empty. If no swap is left, a new board is dealt.",
                "Partie libre\u00A0: pas de chrono. Prenez le temps de trouver le meilleur échange. La partie se termine "
                    + "quand plus aucun échange ne forme de ligne.\n"
                    + "Partie chrono\u00A0: la jauge baisse sans arrêt et chaque ligne la remplit un peu. La partie se termine "
                    + "quand la jauge est vide. S'il n'y a plus d'échange possible, un nouveau plateau est distribué.",
                "Freies Spiel: Es läuft keine Uhr. Nimm dir Zeit für den besten Tausch. Das Spiel endet, wenn kein "
                    + "Tausch mehr eine Reihe bilden kann.\n"
                    + "Spiel auf Zeit: Die Leiste sinkt ständig, jede Reihe füllt sie ein wenig auf. Das Spiel endet, "
                    + "wenn die Leiste leer ist. Gibt es keinen Tausch mehr, kommt ein neues Spielfeld.",
                "Partita libera: non c'è tempo. Cerca con calma la mossa migliore. La partita finisce quando nessuno "
                    + "scambio può più formare una fila.\n"
                    + "Partita a tempo: la barra cala di continuo e ogni fila la riempie un po'. La partita finisce "
                    + "quando la barra è vuota. Se non restano mosse, arriva un nuovo campo.",
                "Partida libre: no hay reloj. Tómate tu tiempo para buscar el mejor cambio. La partida acaba cuando "
                    + "ningún cambio puede formar una línea.\n"
                    + "Partida contrarreloj: la barra baja sin parar y cada línea la llena un poco. La partida acaba "
                    + "cuando la barra se vacía. Si no queda ningún cambio, sale un tablero nuevo.",
            },
            {
                "A line of three gems is worth 10 points, four gems 20, five gems 30, and longer lines even more.\n"
                    + "When falling gems make new lines on their own, every further line in the same move earns a bonus.\n"
                    + "At higher levels every line is worth more.",
                "Une ligne de trois gemmes rapporte 10 points, de quatre 20, de cinq 30, et les lignes plus longues "
                    + "encore plus.\n"
                    + "Quand des gemmes qui tombent forment de nouvelles lignes, chaque ligne de plus dans le même coup "
                    + "donne un bonus.\n"
                    + "Aux niveaux supérieurs, chaque ligne vaut davantage.",
                "Eine Reihe aus drei Steinen bringt 10 Punkte, aus vier 20, aus fünf 30 und längere Reihen noch mehr.\n"
                    + "Bilden fallende Steine von selbst neue Reihen, gibt jede weitere Reihe im selben Zug einen Bonus.\n"
                    + "In höheren Levels ist jede Reihe mehr wert.",
                "Una fila di tre gemme vale 10 punti, di quattro 20, di cinque 30, e le file più lunghe ancora di più.\n"
                    + "Quando le gemme che cadono formano nuove file da sole, ogni fila in più nella stessa mossa dà un "
                    + "bonus.\n"
                    + "Ai livelli più alti ogni fila vale di più.",
                "Una línea de tres gemas vale 10 puntos, de cuatro 20, de cinco 30, y las líneas más largas aún más.\n"
                    + "Cuando las gemas que caen forman nuevas líneas solas, cada línea de más en la misma jugada da un "
                    + "premio.\n"
                    + "En los niveles altos cada línea vale más.",
            },
            {
                "Every line you make fills the gauge. When the gauge is full, the level is complete: the board clears "
                    + "and the next level begins.\n"
                    + "Untimed game: each level needs more points than the one before.\n"
                    + "Timed game: the gauge also drains, and faster at every level. Keep it from running empty!",
                "Chaque ligne remplit la jauge. Quand elle est pleine, le niveau est terminé\u00A0: le plateau se vide et "
                    + "le niveau suivant commence.\n"
                    + "Partie libre\u00A0: chaque niveau demande plus de points que le précédent.\n"
                    + "Partie chrono\u00A0: la jauge baisse aussi, et plus vite à chaque niveau. Ne la laissez pas se vider\u00A0!",
                "Jede Reihe füllt die Leiste. Ist sie voll, ist das Level geschafft: Das Spielfeld wird geleert und "
                    + "das nächste Level beginnt.\n"
                    + "Freies Spiel: Jedes Level braucht mehr Punkte als das vorige.\n"
                    + "Spiel auf Zeit: Die Leiste sinkt auch, und in jedem Level schneller. Lass sie nicht leer werden!",
                "Ogni fila riempie la barra. Quando è piena il livello è superato: il campo si svuota e inizia il "
                    + "livello successivo.\n"
                    + "Partita libera: ogni livello richiede più punti del precedente.\n"
                    + "Partita a tempo: la barra cala anche da sola, e a ogni livello più in fretta. Non lasciarla "
                    + "svuotare!",
                "Cada línea llena la barra. Cuando está llena, superas el nivel: el tablero se vacía y empieza el "
                    + "siguiente.\n"
                    + "Partida libre: cada nivel pide más puntos que el anterior.\n"
                    + "Partida contrarreloj: la barra también baja, y más rápido en cada nivel. ¡No dejes que se vacíe!",
            },
            {
                "Stuck? Wait a moment. After 15 seconds without a move, a marker points to a gem that you can move to "
                    + "make a line.\n"
                    + "A hint costs no points, but finding moves yourself is quicker, and that counts in the timed game.",
                "Bloqué\u00A0? Patientez un peu. Après 15 secondes sans coup, un repère montre une gemme que vous pouvez "
                    + "déplacer pour former une ligne.\n"
                    + "L'indice ne coûte aucun point, mais trouver les coups vous-même va plus vite, et cela compte en "
                    + "partie chrono.",
                "Kein Zug in Sicht? Warte kurz. Nach 15 Sekunden ohne Zug zeigt eine Markierung einen Stein, mit dem "
                    + "du eine Reihe bilden kannst.\n"
                    + "Der Hinweis kostet keine Punkte, aber selbst gefundene Züge sind schneller, und das zählt im Spiel "
                    + "auf Zeit.",
                "Bloccato? Aspetta un momento. Dopo 15 secondi senza mosse, un segno indica una gemma che puoi "
                    + "spostare per formare una fila.\n"
                    + "Il suggerimento non costa punti, ma trovare le mosse da solo è più veloce, e nella partita a tempo "
                    + "conta.",
                "¿Atascado? Espera un momento. Tras 15 segundos sin jugar, una marca señala una gema que puedes mover "
                    + "para formar una línea.\n"
                    + "La pista no cuesta puntos, pero encontrar las jugadas tú mismo es más rápido, y eso cuenta en la "
                    + "contrarreloj.",
            },
            {
                "Keys\n"
                    + "The arrow keys move the frame over the board. Press the centre key to pick up the gem in the "
                    + "frame, then an arrow key to swap it with its neighbour.\n"
                    + "Menu, Back or the right soft key pause the game.\n\n"
                    + "Touch\n"
                    + "Tap a gem, then tap the gem next to it, or slide your finger from one gem to the other.\n\n"
                    + "Pause menu\n"
                    + "Go on playing, change the options, read this help or leave to the main menu. A game you leave "
                    + "is kept, and you can continue it when you play again.\n\n"
                    + "Menus\n"
                    + "Up and down choose, the centre key confirms and Back goes back.",
                "Touches\n"
                    + "Les flèches déplacent le cadre sur le plateau. Appuyez sur la touche centrale pour prendre la "
                    + "gemme du cadre, puis sur une flèche pour l'échanger avec sa voisine.\n"
                    + "Menu, Retour ou la touche droite mettent le jeu en pause.\n\n"
                    + "Écran tactile\n"
                    + "Touchez une gemme puis sa voisine, ou glissez le doigt d'une gemme à l'autre.\n\n"
                    + "Menu pause\n"
                    + "Reprenez la partie, changez les options, lisez cette aide ou revenez au menu principal. Une "
                    + "partie quittée est gardée\u00A0: vous pourrez la continuer la prochaine fois.\n\n"
                    + "Menus\n"
                    + "Haut et bas choisissent, la touche centrale valide et Retour revient en arrière.",
                "Tasten\n"
                    + "Die Pfeiltasten bewegen den Rahmen über das Spielfeld. Mit der mittleren Taste nimmst du den "
                    + "Stein im Rahmen auf, mit einer Pfeiltaste tauschst du ihn mit seinem Nachbarn.\n"
                    + "Menü, Zurück oder die rechte Softtaste halten das Spiel an.\n\n"
                    + "Touchscreen\n"
                    + "Tippe einen Stein an und dann seinen Nachbarn, oder ziehe den Finger von einem Stein zum anderen.\n\n"
                    + "Pausenmenü\n"
                    + "Weiterspielen, Optionen ändern, diese Hilfe lesen oder zum Hauptmenü gehen. Ein verlassenes "
                    + "Spiel wird aufbewahrt und kann beim nächsten Mal fortgesetzt werden.\n\n"
                    + "Menüs\n"
                    + "Oben und unten wählen, die mittlere Taste bestätigt und Zurück geht zurück.",
                "Tasti\n"
                    + "Le frecce spostano la cornice sul campo. Premi il tasto centrale per prendere la gemma nella "
                    + "cornice, poi una freccia per scambiarla con la vicina.\n"
                    + "Menu, Indietro o il tasto destro mettono in pausa.\n\n"
                    + "Touch\n"
                    + "Tocca una gemma e poi quella vicina, oppure fai scorrere il dito da una gemma all'altra.\n\n"
                    + "Menu di pausa\n"
                    + "Riprendi a giocare, cambia le opzioni, leggi questo aiuto o torna al menu principale. Una "
                    + "partita lasciata viene conservata e potrai continuarla la prossima volta.\n\n"
                    + "Menu\n"
                    + "Su e giù scelgono, il tasto centrale conferma e Indietro torna indietro.",
                "Teclas\n"
                    + "Las flechas mueven el marco por el tablero. Pulsa la tecla central para coger la gema del marco "
                    + "y luego una flecha para cambiarla con su vecina.\n"
                    + "Menú, Atrás o la tecla derecha ponen el juego en pausa.\n\n"
                    + "Pantalla táctil\n"
                    + "Toca una gema y luego su vecina, o desliza el dedo de una gema a la otra.\n\n"
                    + "Menú de pausa\n"
                    + "Sigue jugando, cambia las opciones, lee esta ayuda o vuelve al menú principal. La partida que "
                    + "dejas se guarda y podrás continuarla la próxima vez.\n\n"
                    + "Menús\n"
                    + "Arriba y abajo eligen, la tecla central confirma y Atrás vuelve.",
            },
            {
                "Look at the bottom of the board first: lines made low down move more gems and often start chain "
                    + "reactions.\n"
                    + "A line of four or five is worth much more than two lines of three.\n"
                    + "In the timed game quick moves keep the gauge up: do not search too long for the perfect swap.",
                "Regardez d'abord le bas du plateau\u00A0: les lignes faites en bas font bouger plus de gemmes et lancent "
                    + "souvent des réactions en chaîne.\n"
                    + "Une ligne de quatre ou cinq vaut bien plus que deux lignes de trois.\n"
                    + "En partie chrono, jouez vite pour garder la jauge haute\u00A0: ne cherchez pas trop longtemps "
                    + "l'échange parfait.",
                "Schau zuerst unten auf das Spielfeld: Reihen weiter unten bewegen mehr Steine und lösen oft "
                    + "Kettenreaktionen aus.\n"
                    + "Eine Reihe aus vier oder fünf Steinen bringt viel mehr als zwei Dreierreihen.\n"
                    + "Im Spiel auf Zeit halten schnelle Züge die Leiste oben: Suche nicht zu lange nach dem perfekten "
                    + "Tausch.",
                "Guarda prima la parte bassa del campo: le file fatte in basso muovono più gemme e spesso avviano "
                    + "reazioni a catena.\n"
                    + "Una fila di quattro o cinque vale molto più di due file di tre.\n"
                    + "Nella partita a tempo le mosse rapide tengono alta la barra: non cercare troppo a lungo lo "
                    + "scambio perfetto.",
                "Mira primero la parte baja del tablero: las líneas hechas abajo mueven más gemas y a menudo "
                    + "provocan reacciones en cadena.\n"
                    + "Una línea de cuatro o cinco vale mucho más que dos líneas de tres.\n"
                    + "En la contrarreloj, jugar rápido mantiene la barra alta: no busques demasiado el cambio perfecto.",
            },
        };
        // The count is taken from titles, so bodies must have at least as many rows. Otherwise
        // bodies[i] throws for the extra topics.
        int topics = titles.length;
        Archive.Text[] titleTexts = new Archive.Text[topics];
        Archive.Button[] rows = new Archive.Button[topics];
        Archive.Label[] pages = new Archive.Label[topics];
        for (int i = 0; i < topics; i++) {
            String[] t = titles[i], b = bodies[i];
            titleTexts[i] = ui.ui.add(t[0], t[1], t[2], t[3], t[4]);
            // The row width 240 equals the width of the list menu built below, which holds these
            // rows.
            rows[i] = ui.row(i, 240, titleTexts[i], 4);
            // Every page is a paragraph at (0, 0) with width 270, the same width as the clipped
            // layout that contains them all. They overlap in the same place, so visibility and the
            // box's single item decide which one is in use.
            Archive.Label page = Ui.paragraph(0, 0, 270, ui.normal, ui.help.add(b[0], b[1], b[2], b[3], b[4]), 0);
            // Pages start hidden because all seven are children of one layout.
            page.visible = false;
            pages[i] = page;
        }

        // Root: child 0 the backdrop, child 1 the title Page (GameplayState swaps its text).
        Archive.Group root = Ui.group(0, 0, Ui.W, Ui.H,
                Ui.group(0, 0, Ui.W, Ui.H, Ui.box(0, 0, Ui.W, Ui.H, Ui.BACKGROUND), Ui.box(0, 0, Ui.W, 40, Ui.PANEL),
                        Ui.box(0, 395, Ui.W, 32, Ui.PANEL)),
                Ui.label(0, 0, Ui.W, 40, ui.title, ui.fixedText(20), 1));
        // The menu at x 40, y 58 is 240 wide and holds all seven rows. The topic count must equal
        // rows.length.
        Archive.Menu list = ui.menu(40, 58, 240, topics, rows);
        root.add(list);

        // The topic box: hidden until a topic opens; one item, replaced by the topic's Page.
        Archive.Box2 box = new Archive.Box2();
        // The box covers y 48 to 388, which is below the 40-px title band and above the bottom
        // panel that starts at y 395.
        box.at(10, 48, 300, 340);
        box.visible = false;
        box.vertical = true;
        // The layout sits 6 px in from the box: 6 + 270 leaves 24 px on the right for the arrows
        // at x 278. 6 + 328 = 334 leaves 6 px at the bottom.
        Archive.Group layout = Ui.group(6, 6, 270, 328, pages);
        layout.clip = true;
        box.layout = layout;
        box.prev = Ui.arrow(278, 6, ui.arrowUp);
        // The down arrow at y 318 ends at 334 if it is 16 px tall, which is the same bottom edge
        // as the page layout.
        box.next = Ui.arrow(278, 318, ui.arrowDown);
        // Taps inside this area (all of the box) do not open a topic by themselves.
        Archive.Group noTap = Ui.group(0, 0, 300, 340);
        // Child order is backdrop, page layout, up arrow, down arrow, then the no-tap area.
        box.add(Ui.box(0, 0, 300, 340, Ui.PANEL), layout, box.prev, box.next, noTap);
        // pages[0] is only the starting item. With capacity 1 the box holds one page at a time.
        box.item(pages[0]);
        // The capacity is set after the item is added, so the box holds exactly one item when
        // building ends.
        box.capacity = 1;
        root.add(box);

        // Both panes leave (command 1): the back key reaches the left pane while it is enabled (list
        // mode) and the right pane in topic mode, where it closes the topic. Rows open topics by
        // the select key or a tap, so the right pane (bottom left) has no label of its own.
        Archive.Text none = ui.ui.add("", "", "", "", "");
        Archive.Button right = ui.pane(true, none, 1);
        Archive.Button left = ui.pane(false, ui.fixedText(6), 1);
        root.add(right, left);

        // The index layout is: 0 root, 1 topic list, 2 right pane, 3 left pane, 4 topic box, 5
        // no-tap area, 6 screen title text, 7 empty text, 8–14 topic titles, 15–21 topic pages, 22
        // an integer.
        o.set(0, root);
        o.set(1, list);
        o.set(2, right);
        o.set(3, left);
        o.set(4, box);
        o.set(5, noTap);
        // The same fixed text 20 given to the title label at build time is kept here. Together
        // with 8–14, this makes every text that label may show reachable by index.
        o.set(6, ui.fixedText(20));
        o.set(7, none);
        // The ranges only fit seven topics. With eight, i = 7 would write a title to 15, replacing
        // page 0 stored at i = 0, and a page to 22, which is then replaced by the Int.
        for (int i = 0; i < topics; i++) {
            o.set(8 + i, titleTexts[i]);
            o.set(15 + i, pages[i]);
        }
        // The integer starts at 0 and is set last, after the topic loop.
        o.set(22, new Archive.Int(0));
    }

    // ---- slot 20: dialogs ----

    static void dialogs(Ui ui) {
        // Builds one shared panel that serves every dialog: the title and body labels start with
        // no text, and the five title/body pairs are stored at separate indices so a dialog is
        // chosen by which pair is put into them.
        Archive.Obj o = ui.a.obj(20, ui.o9, ui.o11);
        Archive.Text quitTitle = ui.ui.add("Quit", "Quitter", "Beenden", "Esci", "Salir");
        Archive.Text quitBody = ui.ui.add("Do you really want to leave the game?",
                "Voulez-vous vraiment quitter le jeu\u00A0?",
                "Möchtest du das Spiel wirklich beenden?",
                "Vuoi davvero uscire dal gioco?",
                "¿Seguro que quieres salir del juego?");
        // The body uses \n to put the note about No on its own line.
        Archive.Text savedTitle = ui.ui.add("Saved game", "Partie en cours", "Gespeichertes Spiel", "Partita salvata",
                "Partida guardada");
        Archive.Text savedBody = ui.ui.add("You have a game in progress. Do you want to continue it?\n(No starts a new game.)",
                "Une partie est en cours. Voulez-vous la continuer\u00A0?\n(Non lance une nouvelle partie.)",
                "Du hast ein angefangenes Spiel. Möchtest du es fortsetzen?\n(Nein startet ein neues Spiel.)",
                "Hai una partita in corso. Vuoi continuarla?\n(No avvia una nuova partita.)",
                "Tienes una partida a medias. ¿Quieres continuarla?\n(No empieza una partida nueva.)");
        Archive.Text scoresTitle = ui.ui.add("High scores", "Meilleurs scores", "Bestenliste", "Classifica",
                "Récords");
        Archive.Text scoresBody = ui.ui.add("Reset both high score tables to their starting names and scores?",
                "Remettre les deux tableaux des scores à leurs noms et scores de départ\u00A0?",
                "Beide Bestenlisten auf die Anfangsnamen und -punkte zurücksetzen?",
                "Riportare entrambe le classifiche ai nomi e punteggi iniziali?",
                "¿Devolver las dos tablas de récords a sus nombres y puntos iniciales?");
        Archive.Text tutorialsTitle = ui.ui.add("Tutorials", "Tutoriels", "Einführungen", "Tutorial", "Tutoriales");
        Archive.Text tutorialsBody = ui.ui.add(
                "The tutorials are switched on again. They will guide you at the start of your next game in each mode.",
                "Les tutoriels sont réactivés. Ils vous guideront au début de votre prochaine partie dans chaque mode.",
                "Die Einführungen sind wieder eingeschaltet. Sie begleiten dich zu Beginn deines nächsten Spiels in "
                    + "jedem Modus.",
                "I tutorial sono di nuovo attivi. Ti guideranno all'inizio della prossima partita in ogni modalità.",
                "Los tutoriales vuelven a estar activos. Te guiarán al principio de tu próxima partida en cada modo.");
        Archive.Text nameTitle = ui.ui.add("High score!", "Record\u00A0!", "Bestleistung!", "Record!", "¡Récord!");
        Archive.Text nameBody = ui.ui.add("Your score is one of the best. Do you want to enter your name?",
                "Votre score fait partie des meilleurs. Voulez-vous entrer votre nom\u00A0?",
                "Dein Ergebnis gehört zu den besten. Möchtest du deinen Namen eintragen?",
                "Il tuo punteggio è tra i migliori. Vuoi inserire il tuo nome?",
                "Tu puntuación está entre las mejores. ¿Quieres escribir tu nombre?");

        // The root is the full-screen background plus the same 32-px bottom strip at y 395 used on
        // the help screen.
        Archive.Group root = Ui.group(0, 0, Ui.W, Ui.H, Ui.box(0, 0, Ui.W, Ui.H, Ui.BACKGROUND),
                Ui.box(0, 395, Ui.W, 32, Ui.PANEL));

        // The panel (v13): GameLevel grows it by 29 in the one-key dialog (10), so its border and
        // face are drawn for the taller size and clipped; in two-button dialogs the bottom border
        // is the mode-3 frame of v18, which the code adds only there.
        Archive.Group panel = Ui.group(20, 80, 280, 230);
        // The inner boxes are 259 tall, which is 230 + 29, the taller size. At the normal 230 the
        // clip cuts off the outer border's bottom rows 257–258, and bottomEdge supplies that
        // border instead.
        panel.clip = true;
        // Layers are drawn in this order: outer edge, face inset by 2 px, header band y 2 to 36 in
        // a fixed colour, and a 1-px line at y 36 under the header.
        panel.add(Ui.box(0, 0, 280, 259, Ui.EDGE), Ui.box(2, 2, 276, 255, Ui.PANEL), Ui.box(2, 2, 276, 34, 0x2E5486),
                Ui.box(2, 36, 276, 1, Ui.EDGE));
        // The group is the last 2 px of the 230-px panel, y 228 to 230, which is where the clipped
        // border would otherwise be missing.
        Archive.Group bottomEdge = Ui.group(0, 228, 280, 2);
        // Title (v5), text set by GameLevel.
        Archive.Label title = Ui.label(0, 4, 280, 30, ui.title, null, 1);
        // Body (v6) in its scroll box (v4), centred while it fits.
        Archive.Label body = Ui.paragraph(0, 0, 236, ui.normal, null, 1);
        Archive.Box2 bodyBox = new Archive.Box2();
        // The scroll box spans y 42 to 168 of the panel: below the header line at 36 and above the
        // separator at 173.
        bodyBox.at(10, 42, 260, 126);
        bodyBox.vertical = true;
        bodyBox.centerItems = true;
        Archive.Group bodyLayout = Ui.group(0, 0, 240, 126, body);
        bodyLayout.clip = true;
        bodyBox.layout = bodyLayout;
        bodyBox.prev = Ui.arrow(244, 0, ui.arrowUp);
        // The arrows at x 244 leave 16 px at the right of the 260-wide box. The down arrow at y
        // 110 is 126 − 16, so it ends on the box's bottom edge.
        bodyBox.next = Ui.arrow(244, 110, ui.arrowDown);
        bodyBox.add(bodyLayout, bodyBox.prev, bodyBox.next);
        // The body is the box's only item, and its centerItems flag is set above.
        bodyBox.item(body);
        // A line over the buttons (v20, mode-3 frame: two-button dialogs only).
        Archive.Group separator = Ui.group(10, 173, 260, 1);

        // The two buttons (v16 left -> leftCommand, v15 right -> rightCommand), each a face group
        // (mode-2 frame: border and shaded face) holding its label. GameLevel widens the right
        // button's hit box leftwards by its width and the left one's rightwards, so each is a
        // quarter of the row, in its corner, and the two hit boxes meet without overlapping.
        Archive.Label leftLabel = Ui.label(0, 0, 64, 40, ui.normal, null, 1);
        Archive.Label rightLabel = Ui.label(0, 0, 64, 40, ui.normal, null, 1);
        Archive.Group leftFace = Ui.group(0, 0, 64, 40, leftLabel);
        Archive.Group rightFace = Ui.group(0, 0, 64, 40, rightLabel);
        Archive.Group leftButton = Ui.group(0, 0, 64, 40, leftFace);
        // The right button starts at x 196 = 260 − 64, so both 64-px buttons sit flush in their
        // corners of the row.
        Archive.Group rightButton = Ui.group(196, 0, 64, 40, rightFace);
        // The row covers x 10, y 180, 260 by 40, which is the same rectangle given to the hidden
        // choice list, so the two lie exactly over each other.
        Archive.Group buttons = Ui.group(10, 180, 260, 40, leftButton, rightButton);

        // The hidden choice list (v1): item 0 carries leftCommand, item 1 rightCommand.
        Archive.Button lower = carrier(0);
        Archive.Button upper = carrier(196);
        Archive.Menu choice = new Archive.Menu();
        choice.at(10, 180, 260, 40);
        choice.vertical = false;
        choice.flags = 1;
        // A selected value of −1 means the list starts with no item chosen.
        choice.selected = -1;
        Archive.Group choiceLayout = Ui.group(0, 0, 260, 40, lower, upper);
        choice.layout = choiceLayout;
        // The prev and next slots get fresh carriers at x 0, distinct objects from lower. None of
        // the three can be touched.
        choice.prev = carrier(0);
        choice.next = carrier(0);
        // Here the layout is child 0 and the arrows are children 1 and 2, which is the reverse of
        // the option rows, where the layout is child 2.
        choice.add(choiceLayout, choice.prev, choice.next);
        choice.item(lower, upper);

        // These go on top of the four boxes added earlier. The choice list is last, over the
        // buttons it shares its rectangle with.
        panel.add(bottomEdge, title, bodyBox, separator, buttons, choice);
        root.add(panel);
        // The right pane carries fixed text 9 with command 4. The left pane carries fixed text 6
        // with command 1, the same as the help screen's panes.
        Archive.Button right = ui.pane(true, ui.fixedText(9), 4);
        Archive.Button left = ui.pane(false, ui.fixedText(6), 1);
        root.add(right, left);

        // This builder leaves indices 9–12, 23, 26, 29–30 and 33–35 empty. Only 0–8, 13–22, 24–25,
        // 27–28, 31–32 and 36–41 are filled.
        o.set(0, root);
        o.set(1, choice);
        o.set(2, right);
        o.set(3, left);
        o.set(4, bodyBox);
        o.set(5, title);
        o.set(6, body);
        o.set(7, lower);
        o.set(8, upper);
        // Indices 13 to 22 hold the layers named in the comments above, each under its v number:
        // panel, buttons row, right and left buttons, faces, bottom edge, separator and labels.
        o.set(13, panel);
        o.set(14, buttons);
        o.set(15, rightButton);
        o.set(16, leftButton);
        o.set(17, leftFace);
        o.set(18, bottomEdge);
        o.set(19, rightFace);
        o.set(20, separator);
        o.set(21, leftLabel);
        o.set(22, rightLabel);
        // Fixed texts 2 and 1 are stored at 24 and 25, next to the dialog pairs.
        o.set(24, ui.fixedText(2));
        o.set(25, ui.fixedText(1));
        // Each dialog occupies a title index followed by a body index: 27/28 quit, 31/32 saved
        // game, 36/37 high scores, 38/39 tutorials, 40/41 name entry.
        o.set(27, quitTitle);
        o.set(28, quitBody);
        o.set(31, savedTitle);
        o.set(32, savedBody);
        o.set(36, scoresTitle);
        o.set(37, scoresBody);
        o.set(38, tutorialsTitle);
        o.set(39, tutorialsBody);
        o.set(40, nameTitle);
        o.set(41, nameBody);
    }

    /** An invisible, inert gem (kind 3) that only carries a command for the hidden list. */
    static Archive.Button carrier(int x) {
        // The 64 by 40 rectangle matches a button face, and y 0 with x taken from the caller puts
        // it over the visible button at that x.
        Archive.Button b = new Archive.Button();
        b.at(x, 0, 64, 40);
        b.depth = 3;
        // Making it untouchable keeps this carrier out of touch handling, which leaves the visible
        // button under it as the part the player sees.
        b.touchable = false;
        return b;
    }
}
