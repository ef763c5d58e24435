/*
 * Exercises the high score flow after a game ends: name entry by multi-tap keys (scene 24) or the
 * touch keyboard (scene 22), the confirm dialog (scene 20), the two five-row tables on the
 * scoreboard (scene 23) and their reset. gameOver starts a fresh Host, chooses English, starts a
 * game in mode 1 or 2, sets the score on the loop and fires action 16 to reach the game-over
 * screen (scene 25). Tests then act only through keys and taps, reading state back with host.read
 * or onLoop on the game loop. waitScene polls until a scene has finished entering, so input never
 * lands mid-transition. highScores holds mode 1's table in slots 0 to 4 and mode 2's in slots 5 to
 * 9.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * High scores (issue 7): name entry by keypad (scene 24) and by the touch keyboard (scene 22),
 * leaving without a name, the two tables (scene 23) and their reset. Each test ends a game with a
 * score on the loop (the board's own "game over" action) and goes on from the game-over screen
 * through keys and taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class ScoreTest {
    // Screen points: the soft keys, the name field and its Submit button (scene 24), the dialog
    // buttons, the selected key of the keyboard strip, and the scoreboard's tab arrows.
    static final int[] ENTER_NAME = {40, 411}, BACK_PANE = {290, 411}, FIELD = {160, 168}, SUBMIT = {160, 240},
            NO = {62, 280}, YES = {257, 280}, KEY = {160, 244}, TAB_LEFT = {58, 67}, TAB_RIGHT = {262, 67};
    /**
     * The default table contents; mode 2's names follow mode 1's, and both use the same five
     * scores.
     */
    static final String[] DEFAULT_NAMES = {"ORION", "VEGA", "LYRA", "NOVA", "RIGEL", "ATLAS", "CYGNUS", "DRACO",
        "SIRIUS", "ALTAIR"};
    static final int[] DEFAULT_SCORES = {10000, 5500, 3000, 1500, 500, 10000, 5500, 3000, 1500, 500};

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** Job 1: multi-tap letters, the blinking cursor and delete; OK puts the score in its place. */
    @Test
    public void keypadNameGoesIntoItsPlace() {
        gameOver(1, 2000);
        tap(ENTER_NAME);
        waitScene(24);
        // The second press of 2 turns a into b, which stays pending until the 1000 ms wait commits
        // it.
        keys("2", "2");       // b, still pending
        host.waitMs(1000);    // committed
        keys("6", "6", "6");  // o
        // Pressing a different key commits the pending o at once, so g starts as a new pending
        // character.
        keys("4", "4", "4");  // g, at once after o
        keys("clear");        // the pending g goes
        keys("3");            // d
        host.waitMs(1000);
        assertEquals("bod", name(1));
        boolean[] caret = new boolean[3];
        // Samples the caret three times, 800 ms apart; each sample must differ from the one
        // before, which shows the caret blinking.
        for (int i = 0; i < 3; i++) {
            caret[i] = host.read(() -> field(1).caret.visible);
            host.waitMs(800);
        }
        assertNotEquals(caret[0], caret[1]);
        assertNotEquals(caret[1], caret[2]);
        keys("softleft");
        waitScene(23);
        // 2000 lies between 3000 and 1500, so it takes rank 3 of mode 1's table, NOVA moves to
        // rank 4 and RIGEL drops; mode 2's table is untouched.
        assertTable(new String[]{"ORION", "VEGA", "LYRA", "bod", "NOVA"}, new int[]{10000, 5500, 3000, 2000, 1500}, 0);
        assertTable(new String[]{"ATLAS", "CYGNUS", "DRACO", "SIRIUS", "ALTAIR"}, new int[]{10000, 5500, 3000, 1500, 500}, 5);
    }

    /** Job 2: the keyboard's strip moves by keys and drags, taps type and delete, cancel and OK. */
    @Test
    public void touchKeyboardTypesAndBringsTheNameBack() {
        gameOver(1, 2000);
        tap(ENTER_NAME);
        waitScene(24);
        tap(FIELD);
        waitScene(22);
        // Back on the keyboard cancels it and returns nothing to the field.
        keys("back");         // cancel: nothing typed, nothing taken
        waitScene(24);
        assertEquals("", name(1));
        tap(FIELD);
        waitScene(22);
        // Key indices run with the letters: A is 3, C is 5, D is 6 and E is 7, and index 1 is the
        // delete key.
        assertEquals(3, selectedKey());   // A
        keys("right", "right");
        assertEquals(5, selectedKey());   // C
        // An 80 px drag to the left moves the selection two keys on, from C to E.
        host.drag(200, KEY[1], 120, KEY[1]);
        assertEquals(7, selectedKey());   // E
        tap(KEY);
        keys("left");
        tap(KEY);
        assertEquals("ED", name(1));
        // Five steps left from D (6) reach the delete key (1).
        keys("left", "left", "left", "left", "left");
        assertEquals(1, selectedKey());   // the delete key
        tap(KEY);
        assertEquals("E", name(1));
        keys("softleft");     // OK
        waitScene(24);
        assertEquals("E", name(1));
        tap(SUBMIT);
        waitScene(23);
        assertTable(new String[]{"ORION", "VEGA", "LYRA", "E", "NOVA"}, new int[]{10000, 5500, 3000, 2000, 1500}, 0);
    }

    /** Job 3: Back on the game-over screen and on an empty name asks first. */
    @Test
    public void leavingWithoutANameAsksFirst() {
        gameOver(1, 2000);
        // Back on the game-over screen opens the dialog instead of leaving.
        keys("back");
        waitScene(20);        // 126: enter your name?
        tap(YES);
        waitScene(24);
        keys("2");
        // With text in the field, back deletes; only with an empty field does it ask.
        keys("back");         // erases the a
        assertEquals("", name(1));
        keys("back");
        waitScene(20);        // 127
        tap(YES);
        waitScene(24);
        keys("back");
        waitScene(20);
        // No leaves without a name: back to the main menu, with both tables unchanged.
        tap(NO);
        waitScene(17);
        assertTable(DEFAULT_NAMES, DEFAULT_SCORES, 0);
    }

    /** Job 4: the new entry's table opens, marked and scrolled into view; left/right and taps. */
    @Test
    public void scoreboardShowsTheNewEntryAndSwitchesTables() {
        // In mode 2, 600 beats only ALTAIR's 500, so the entry goes to the last row of mode 2's
        // table, slot 9.
        gameOver(2, 600);
        // Released past the screen's left edge: the key acts as on any release after a press.
        host.drag(ENTER_NAME[0], ENTER_NAME[1], -10, ENTER_NAME[1]);
        waitScene(24);
        keys("2", "softleft");
        waitScene(23);
        assertTable(new String[]{"ATLAS", "CYGNUS", "DRACO", "SIRIUS", "a"}, new int[]{10000, 5500, 3000, 1500, 600}, 5);
        assertEquals(1, shownTable());
        assertEquals("a", host.read(() -> label(4)));
        // The list in slot 4 of the scene stack must be scrolled by 39 so that row 4 is in view.
        assertEquals(39, (int) host.read(() -> (int) ((GroupNode) scene().sceneStack.getValue(4)).scrollY));
        assertTrue(marked(4));
        keys("left");
        assertEquals(0, shownTable());
        assertEquals("RIGEL", host.read(() -> label(4)));
        // The mark belongs only to the new entry's table, so mode 1's row 4 is drawn plainly.
        assertFalse(marked(4));
        tap(TAB_RIGHT);
        assertEquals(1, shownTable());
        assertEquals("a", host.read(() -> label(4)));
        tap(TAB_LEFT);
        assertEquals(0, shownTable());
        keys("right");
        assertEquals(1, shownTable());
    }

    /** Job 5: # asks (92); No keeps the tables, Yes (88) brings back the defaults. */
    @Test
    public void resetBringsBackTheDefaultTables() {
        gameOver(1, 2000);
        tap(ENTER_NAME);
        waitScene(24);
        keys("2", "softleft");
        waitScene(23);
        // pound on the scoreboard asks before resetting.
        keys("pound");
        waitScene(20);
        tap(NO);
        waitScene(23);
        assertTable(new String[]{"ORION", "VEGA", "LYRA", "a", "NOVA"}, new int[]{10000, 5500, 3000, 2000, 1500}, 0);
        keys("pound");
        waitScene(20);
        tap(YES);
        waitScene(23);
        assertTable(DEFAULT_NAMES, DEFAULT_SCORES, 0);
        assertEquals("NOVA", host.read(() -> label(3)));
        // After the reset, no row keeps the new entry's style.
        assertFalse(marked(3));
    }

    /** Job 6: a score under the table offers no name; Continue leads to the menu. */
    @Test
    public void scoreOffTheTableGoesStraightToTheMenu() {
        // 499 is one below the lowest default score, so no table has room for it.
        gameOver(1, 499);
        assertFalse(host.read(() -> scene().rightPane.enabled || scene().leftPane.enabled));
        keys("back");         // no pane takes it
        // Back is ignored, so the game-over screen (25) stays.
        assertEquals(25, sceneType());
        keys("select");
        waitScene(17);
        assertTable(DEFAULT_NAMES, DEFAULT_SCORES, 0);
    }

    /** Multi-tap: a key cycles its characters and wraps, another key or the timeout commits. */
    @Test
    public void multiTapRules() {
        gameOver(1, 2000);
        tap(ENTER_NAME);
        waitScene(24);
        // Four presses of 2 step through a, b and c to the digit, and a fifth press wraps back to
        // a.
        keys("2", "2", "2", "2");
        assertEquals("2", name(1));          // a, b, c, 2
        keys("2");
        assertEquals("a", name(1));          // wraps
        keys("3");
        assertEquals("ad", name(1));         // the a is committed by the other key
        // 900 ms is past the commit timeout, so the next 3 starts a new character instead of
        // cycling the d.
        host.waitMs(900);
        keys("3");
        assertEquals("add", name(1));        // after the timeout the same key starts a new one
        keys("0", "0");
        assertEquals("add00", name(1));      // a key of one character commits at once
        keys("1", "1", "pound");
        assertEquals("add001 ", name(1));    // @, 1; # is the space
        keys("star", "4");
        assertEquals("add001 G", name(1));   // * turns capitals on
        keys("clear");
        assertEquals("add001 ", name(1));    // delete takes the pending character
        // Only five of the six zeros fit: 7 characters plus 5 reach the limit of 12.
        keys("0", "0", "0", "0", "0", "0");
        assertEquals("add001 00000", name(1));  // 12 at most
        keys("5", "back");
        // With the field full, 5 adds nothing, and back removes the last 0, leaving 11 characters.
        assertEquals("add001 0000", name(1));
    }

    /** The score takes the first place it ties or beats; the rest move down and the last drops. */
    @Test
    public void insertionOrder() {
        gameOver(1, 2000);
        tap(ENTER_NAME);
        waitScene(24);
        int[] last = new int[5];
        // Runs on the loop so that lastRank is read right after each insertion, before anything
        // else changes it.
        host.onLoop(() -> {
            GameScreen2 screen = (GameScreen2) GameBoard.context.world;
            insert(1, 500, "TIE5");       // ties the last: above it, RIGEL drops
            last[0] = screen.lastRank;
            insert(1, 10000, "TIE1");     // ties the first: above it
            last[1] = screen.lastRank;
            insert(1, 499, "LOW");        // under the table: nothing moves
            last[2] = screen.lastRank;
            insert(2, 3001, "T3");        // mode 2's table; the place is counted in it
            last[3] = screen.lastRank;
            insert(2, 20000, "T1");
            last[4] = screen.lastRank;
        });
        // Traced: 500 ties NOVA-row's last score and takes rank 4, pushing RIGEL out; 10000 ties
        // ORION and takes rank 0, pushing TIE5 out; 499 fits nowhere (-1); 3001 lands at rank 2 of
        // mode 2's own table; 20000 lands at rank 0.
        assertArrayEquals(new int[]{4, 0, -1, 2, 0}, last);
        assertTable(new String[]{"TIE1", "ORION", "VEGA", "LYRA", "NOVA"}, new int[]{10000, 10000, 5500, 3000, 1500}, 0);
        assertTable(new String[]{"T1", "ATLAS", "CYGNUS", "T3", "DRACO"}, new int[]{20000, 10000, 5500, 3001, 3000}, 5);
    }

    // ---- helpers ----

    /** Runs command 13 of the name entry (scene 24) for a score of a mode and a name. */
    private void insert(int mode, int score, String name) {
        // Sets the board's mode and score and the field text directly, then runs command 13,
        // bypassing keys and scene changes.
        GameBoard level = ((GameScreen2) GameBoard.context.world).currentLevel;
        level.gameMode = mode;
        level.score = score;
        field(1).content.setText(new CStringBuffer(name));
        scene().handleCommand(13);
    }

    /** Starts the app, starts a game of the mode from the main menu, and ends it with a score. */
    private void gameOver(int mode, int score) {
        // Each call makes a new Host, so a test may call this only once; @After stops just the
        // last one.
        host = new Host();
        host.waitMs(300);
        keys("select");       // English
        waitScene(17);
        if (mode == 2) {
            // down moves to the main menu's second row, which starts mode 2.
            keys("down");
        }
        keys("select");
        waitScene(15);
        host.onLoop(() -> {
            ((GameScreen2) GameBoard.context.world).currentLevel.score = score;
            ((PlayScreen) GameBoard.context.world.currentScreen).dispatchAction(16, true, -1);
        });
        waitScene(25);
    }

    private void keys(String... names) {
        for (String name : names) {
            host.press(name);
        }
    }

    private void tap(int[] point) {
        host.tap(point[0], point[1]);
    }

    private static SceneController scene() {
        return (SceneController) GameBoard.context.world.currentScreen;
    }

    private int sceneType() {
        return host.read(() -> (int) scene().sceneType);
    }

    /** Waits until the scene of this type is on show and has finished coming in. */
    private void waitScene(int type) {
        // Up to 100 polls 100 ms apart, 10 s of loop time, before failing with the scene that is
        // actually showing.
        for (int t = 0; t < 10000; t += 100) {
            // The scene must match the type, be built, and be neither entering nor already
            // leaving.
            if (host.read(() -> scene() != null && scene().sceneType == type && scene().rootActor != null
                    && !scene().entryRunning && !scene().pendingExit)) {
                return;
            }
            host.waitMs(100);
        }
        throw new AssertionError("scene " + type + " did not show; " + host.scene());
    }

    private static MultiTapTextField field(int value) {
        // Slot 1 of the scene stack is the name field on both entry scenes.
        return (MultiTapTextField) scene().sceneStack.getValue(value);
    }

    private String name(int value) {
        return host.read(() -> text(field(value).content.text));
    }

    private int selectedKey() {
        return host.read(() -> ((LevelMenu) scene()).charList.selectedIndex);
    }

    private int shownTable() {
        return host.read(() -> ((SelectionList) scene().currentNode).selectedIndex);
    }

    /** The name shown on a row of the scoreboard. */
    private static String label(int row) {
        return text(((ScoreboardState) scene()).scoreLabels[row].text);
    }

    /** Whether a row of the shown table has the new entry's style (slot 8 value 3). */
    private boolean marked(int row) {
        return host.read(() -> {
            // Compared by identity: a row counts as marked only if its text uses the very style
            // object from slot 8, value 3.
            Object style = ((GameScreen2) GameBoard.context.world).getSprite((byte) 8, true).getValue(3);
            GroupNode line = (GroupNode) ((ItemList) scene().sceneStack.getValue(5)).getItem(row);
            return ((Page) line.getChild(1)).textLayout == style;
        });
    }

    private void assertTable(String[] names, int[] scores, int start) {
        String[] shownNames = new String[names.length];
        int[] shownScores = new int[scores.length];
        host.onLoop(() -> {
            GameScreen2 screen = (GameScreen2) GameBoard.context.world;
            for (int i = 0; i < names.length; i++) {
                shownNames[i] = text(screen.highScoreNames[start + i]);
                shownScores[i] = screen.highScores[start + i];
            }
        });
        assertArrayEquals(names, shownNames);
        assertArrayEquals(scores, shownScores);
    }

    private static String text(CStringBuffer buffer) {
        // stringLength gives how many bytes precede the end of the text; they are decoded with the
        // platform's default charset.
        return new String(buffer.bytes, 0, GameBoard.stringLength(buffer.bytes));
    }
}
