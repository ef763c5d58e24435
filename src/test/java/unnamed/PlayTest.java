/*
 * Plays whole games through a Host as a user would, placing known boards with arrange and reading
 * game state back through read, which runs a supplier inside host.onLoop and returns its result.
 * The board is 8x8, stored row by row, so a cell's index is row * 8 + col. The static helpers
 * makesRun, swapMakesRun, hasMove and hasRun search it independently of the game and serve as its
 * reference. Each test first reaches the main menu, then starts mode 1 or the timed mode 2, with
 * tutorials off unless the test needs them; @After stops the Host when one was made.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

/** Playing a game in both modes, from a new board to game over, through the app's real input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class PlayTest {
    /**
     * One valid swap, (4,2) down with (5,2), completes a run of four in row 5; column 0 then drops
     * into a run of three (a cascade). With the refill seed 1 the board settles as CASCADE_AFTER.
     */
    static final String CASCADE = "0123456012345601234560123456012305101234110123450012345601234560";
    /**
     * 64 digits, one per cell, row by row; tests reuse it to check that a board comes back
     * unchanged after a pause or a wrong swap.
     */
    static final String CASCADE_AFTER = "5165456021235601323460126345012304561234150023452012345631234560";
    /** One valid swap, (0,2) down with (1,2), clears row 0; with the refill seed 2 no move is left. */
    static final String LAST_MOVE = "2246135013202461246135023502461346135024502461356135024602461350";

    private Host host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private static GameScreen2 world() {
        return (GameScreen2) GameBoard.context.world;
    }

    private static GameBoard board() {
        return world().currentLevel;
    }

    /**
     * The value is copied out through a one-element array; the cast is unchecked, so a wrong T
     * fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T read(Supplier<T> value) {
        Object[] out = new Object[1];
        host.onLoop(() -> out[0] = value.get());
        return (T) out[0];
    }

    private int scene() {
        return read(() -> ((SceneController) world().currentScreen).sceneType);
    }

    private static String gems() {
        StringBuilder text = new StringBuilder();
        // Empty cells (negative values) show as '.', so a board still falling never equals the
        // digit strings.
        for (int gem : board().gems) {
            text.append(gem < 0 ? "." : String.valueOf(gem));
        }
        return text.toString();
    }

    /** First start: English, the splash, then the main menu. */
    private void toMainMenu() {
        host = new Host();
        host.toMainMenu();
        assertEquals(17, scene());
    }

    /** Chooses Play (mode 1) or Timed (mode 2) on the main menu; without the tutorial unless asked. */
    private void newGame(int mode, boolean tutorial) {
        // Both tutorial flags are cleared before the choice, so the game starts on a normal board.
        if (!tutorial) {
            host.onLoop(() -> world().tutorials[0] = world().tutorials[1] = false);
        }
        // Timed is row 1 of the main menu, one down from Play.
        if (mode == 2) {
            host.press("down");
        }
        host.press("select");
        host.waitMs(tutorial ? 1500 : 3500);
        assertEquals(15, scene());
    }

    /** Lays out the board and seeds its refill. */
    private void arrange(String cells, int seed) {
        host.onLoop(() -> {
            GameBoard board = board();
            // Each digit minus '0' is a gem kind; syncGems follows the raw writes, and the seed
            // fixes the refill, e.g. seed 1 after the CASCADE swap gives CASCADE_AFTER.
            for (int i = 0; i < 64; i++) {
                board.gems[i] = cells.charAt(i) - '0';
            }
            board.syncGems();
            board.random.seed = seed;
        });
    }

    private void cursorTo(int row, int col) {
        // The cursor is read once and then tracked locally, one cell per press, e.g. from (3,3) to
        // (4,2) it presses down once and left once.
        int[] at = read(() -> {
            CursorSprite cursor = ((PlayScreen) world().currentScreen).cursor;
            return new int[]{cursor.cursorRow, cursor.cursorCol};
        });
        for (; at[0] > row; at[0]--) host.press("up");
        for (; at[0] < row; at[0]++) host.press("down");
        for (; at[1] > col; at[1]--) host.press("left");
        for (; at[1] < col; at[1]++) host.press("right");
    }

    /** Selects the gem at (row, col) and swaps it in the direction given, by keys. */
    private void swap(int row, int col, String direction) {
        cursorTo(row, col);
        host.press("select");
        host.press(direction);
    }

    /**
     * Reads the world directly, so callers pass it to read rather than calling it off the loop.
     */
    private static int[] cursor() {
        CursorSprite cursor = ((PlayScreen) world().currentScreen).cursor;
        return new int[]{cursor.cursorRow, cursor.cursorCol};
    }

    /** Every swap of neighbours that makes a run of three, as index pairs. */
    static boolean makesRun(int[] g, int i) {
        // Counts the gems equal to cell i's kind in unbroken lines through it, n across and m
        // down, each starting at 1 for the cell itself; three or more either way is a run.
        int r = i / 8, c = i % 8, t = g[i], n = 1, m = 1;
        for (int k = c - 1; k >= 0 && g[r * 8 + k] == t; k--) n++;
        for (int k = c + 1; k < 8 && g[r * 8 + k] == t; k++) n++;
        for (int k = r - 1; k >= 0 && g[k * 8 + c] == t; k--) m++;
        for (int k = r + 1; k < 8 && g[k * 8 + c] == t; k++) m++;
        return n >= 3 || m >= 3;
    }

    static boolean swapMakesRun(int[] g, int a, int b) {
        // Works on a copy so g stays unchanged; only the two moved cells can begin a new run.
        int[] s = g.clone();
        s[a] = g[b];
        s[b] = g[a];
        return makesRun(s, a) || makesRun(s, b);
    }

    static boolean hasMove(int[] g) {
        for (int i = 0; i < 64; i++) {
            // Each cell is paired with its right neighbour (not in column 7) and the one below
            // (not in row 7); left and up pairs are the same swaps seen from the other cell.
            if ((i % 8 < 7 && swapMakesRun(g, i, i + 1)) || (i < 56 && swapMakesRun(g, i, i + 8))) {
                return true;
            }
        }
        return false;
    }

    static boolean hasRun(int[] g) {
        for (int i = 0; i < 64; i++) {
            if (makesRun(g, i)) {
                return true;
            }
        }
        return false;
    }

    // Job 1
    @Test
    public void newGameInEitherModeDealsAFullBoardWithAMoveAndNoRun() {
        toMainMenu();
        for (int mode = 1; mode <= 2; mode++) {
            newGame(mode, false);
            int[] gems = read(() -> board().gems.clone());
            assertEquals(mode, (int) read(() -> board().gameMode));
            // Phase 2 is the board waiting for a move, the phase the swap tests return to.
            assertEquals(2, (int) read(() -> board().phase));
            for (int gem : gems) {
                assertTrue(gem >= 0 && gem <= 6);
            }
            assertFalse(hasRun(gems));
            assertTrue(hasMove(gems));
            // The HUD clock ran its 400 ms when the board showed.
            assertTrue(read(() -> ((PlayScreen) world().currentScreen).barTimer <= 0));
            if (mode == 1) {
                // Menu, then Main menu (the pause menu's fourth row), back to the main menu.
                host.press("softright");
                host.waitMs(1000);
                assertEquals(19, scene());
                host.press("down");
                host.press("down");
                host.press("down");
                host.press("select");
                host.waitMs(1500);
                assertEquals(17, scene());
            }
        }
    }

    // Job 2
    @Test
    public void cursorMovesByKeysAndTrackballAndSwapsByKeysAndTaps() {
        toMainMenu();
        newGame(1, false);
        // A new board puts the cursor at (3,3); right then down gives (4,4), and trackball rolls
        // of -1 bring it back.
        assertArrayEquals(new int[]{3, 3}, read(PlayTest::cursor));
        host.press("right");
        host.press("down");
        assertArrayEquals(new int[]{4, 4}, read(PlayTest::cursor));
        host.ball(-1, 0);
        host.ball(0, -1);
        assertArrayEquals(new int[]{3, 3}, read(PlayTest::cursor));

        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(4000);
        assertEquals(CASCADE_AFTER, read(PlayTest::gems));

        // Taps: the gem at (4,2), then its neighbour below.
        arrange(CASCADE, 1);
        // Cells are 36 pixels from (16, 102), so the centre of column 2, row 4 is (106, 264); the
        // first tap selects (phase 3) and the tap on the cell below swaps.
        host.tap(16 + 2 * 36 + 18, 102 + 4 * 36 + 18);
        assertEquals(3, (int) read(() -> board().phase));
        host.tap(16 + 2 * 36 + 18, 102 + 5 * 36 + 18);
        host.waitMs(4000);
        assertEquals(CASCADE_AFTER, read(PlayTest::gems));
    }

    private static int scoreLabelsShown() {
        int shown = 0;
        for (Page label : board().view.labelPages) {
            shown += label.visible ? 1 : 0;
        }
        return shown;
    }

    // Job 3
    @Test
    public void aRunClearsScoresDropsRefillsAndCascadesAndAWrongSwapGoesBack() {
        toMainMenu();
        newGame(1, false);
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        // Each run shows its points for a while.
        host.waitMs(600);
        assertTrue(read(() -> scoreLabelsShown() > 0));
        host.waitMs(3400);
        assertEquals(0, (int) read(PlayTest::scoreLabelsShown));
        // The run of four scores computeScore(4, chain 1) = 20, the cascade's run of three
        // computeScore(3, chain 2) = 20.
        assertEquals(40, (int) read(() -> board().score));
        assertEquals(1, (int) read(() -> board().cascadeTotal));
        assertEquals(2, (int) read(() -> board().linesCleared));
        assertEquals(4, (int) read(() -> board().longestRun));
        assertEquals(CASCADE_AFTER, read(PlayTest::gems));
        assertEquals(2, (int) read(() -> board().phase));

        // (7,6) with (7,7) makes no run: the gems swap and go back.
        swap(7, 6, "right");
        host.waitMs(400);
        assertEquals(1, (int) read(() -> board().phase));
        host.waitMs(1500);
        assertEquals(CASCADE_AFTER, read(PlayTest::gems));
        assertEquals(40, (int) read(() -> board().score));
        assertEquals(2, (int) read(() -> board().phase));
    }

    // Job 4
    @Test
    public void timedGaugeRunsDownIsToppedUpByMatchesAndLevelsUpWhenFull() {
        toMainMenu();
        newGame(2, false);
        // The gauge is world().stats.value; six seconds idle must lower it.
        int start = read(() -> world().stats.value);
        host.waitMs(6000);
        int later = read(() -> world().stats.value);
        assertTrue(later < start);

        // A match adds chain * 3: 3 for the run, 6 for the cascade.
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(4000);
        // More than later + 5 is asked, below the 9 the match adds, since the gauge keeps running
        // down through the 4000 ms.
        assertTrue(read(() -> world().stats.value) > later + 5);

        // A full gauge levels up: a new board, and the time runs again at level 2.
        host.onLoop(() -> world().stats.value = 117);
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(12000);
        assertEquals(2, (int) read(() -> board().level));
        assertEquals(2, (int) read(() -> board().phase));
        assertTrue(hasMove(read(() -> board().gems.clone())));
        int level2 = read(() -> world().stats.value);
        host.waitMs(4000);
        assertTrue(read(() -> world().stats.value) < level2);
    }

    // Job 5
    @Test
    public void hintShowsAfterIdling() {
        toMainMenu();
        newGame(1, false);
        host.waitMs(10000);
        // No hint after 10 s idle; by 15.5 s the board has chosen a cell and the view marks that
        // same cell.
        assertEquals(-1, (int) read(() -> board().view.hintCell));
        host.waitMs(5500);
        int hint = read(() -> board().hintIndex);
        assertNotEquals(-1, hint);
        assertEquals(hint, (int) read(() -> board().view.hintCell));
        assertTrue(read(() -> board().view.hintMarker.visible));
    }

    private String[] gameOverValues() {
        return read(() -> {
            MenuScreen screen = (MenuScreen) world().currentScreen;
            String[] values = new String[4];
            for (int i = 0; i < 4; i++) {
                CStringBuffer text = screen.values[i].text;
                // Each value is read up to the length stringLength gives and turned into a Java
                // string.
                values[i] = GameBoard.toJavaString(text, 0, GameBoard.stringLength(text.bytes));
            }
            return values;
        });
    }

    // Job 6
    @Test
    public void gameEndsInModeOneWithNoMoveLeftAndInModeTwoWhenTimeRunsOut() {
        toMainMenu();
        newGame(1, false);
        // With LAST_MOVE and seed 2 the swap leaves no move, so mode 1 reaches game over (25)
        // within 10 s.
        arrange(LAST_MOVE, 2);
        swap(0, 2, "down");
        host.waitMs(10000);
        assertEquals(25, scene());
        // Score, cascades, lines, longest run.
        assertArrayEquals(new String[]{"10", "0", "1", "3"}, gameOverValues());

        host.press("select");
        host.waitMs(1500);
        assertEquals(17, scene());
        newGame(2, false);
        // The gauge at 1 runs out: the game scene stays at 15 with gameOver set before the
        // game-over screen follows.
        host.onLoop(() -> world().stats.value = 1);
        host.waitMs(6000);
        assertEquals(15, scene());
        assertTrue(read(() -> board().gameOver));
        host.waitMs(8000);
        assertEquals(25, scene());
        assertArrayEquals(new String[]{"0", "0", "0", "0"}, gameOverValues());
    }

    // Job 7
    @Test
    public void firstGameShowsTheTutorialAndSkipGivesANormalBoard() {
        toMainMenu();
        newGame(1, true);
        assertTrue(read(() -> board().isTutorial));
        assertTrue(read(() -> ((PlayScreen) world().currentScreen).playLayer.visible));
        // The tutorial moves on by itself: after 5 s its stageIndex is higher.
        int stage = read(() -> ((PlayScreen) world().currentScreen).stageIndex);
        host.waitMs(5000);
        assertTrue(read(() -> ((PlayScreen) world().currentScreen).stageIndex) > stage);

        // The left soft key skips: tutorial 0 is cleared, playLayer is detached and the board has
        // a move.
        host.press("softleft");
        host.waitMs(3000);
        assertFalse(read(() -> board().isTutorial));
        assertFalse(read(() -> world().tutorials[0]));
        assertEquals(null, read(() -> ((PlayScreen) world().currentScreen).playLayer.parent));
        assertTrue(hasMove(read(() -> board().gems.clone())));
        // The keypad selects gems after the skip.
        host.press("select");
        assertEquals(3, (int) read(() -> board().phase));
    }

    // Job 8
    @Test
    public void menuKeyOrLosingFocusPausesAndResumeBringsBackTheSameBoard() {
        toMainMenu();
        newGame(1, false);
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(4000);

        // The right soft key pauses (19) and Back resumes with board and score kept.
        host.press("softright");
        host.waitMs(1000);
        assertEquals(19, scene());
        host.press("back");
        host.waitMs(1500);
        assertEquals(15, scene());
        assertEquals(CASCADE_AFTER, read(PlayTest::gems));
        assertEquals(40, (int) read(() -> board().score));

        // Losing and regaining focus also brings the pause menu; select there resumes in phase 2.
        host.focus(false);
        host.focus(true);
        host.waitMs(1000);
        assertEquals(19, scene());
        host.press("select");
        host.waitMs(1500);
        assertEquals(15, scene());
        assertEquals(CASCADE_AFTER, read(PlayTest::gems));
        assertEquals(2, (int) read(() -> board().phase));
    }

    private DataSource sound(int id) {
        String name = read(() -> {
            // The sound id indexes world().cells; the file name up to its first '.' is the raw
            // resource name host.sound looks up.
            CStringBuffer file = world().cells[id].state.fileName;
            return GameBoard.toJavaString(file, 0, GameBoard.stringLength(file.bytes));
        });
        return host.sound(name.substring(0, name.indexOf('.')));
    }

    // Job 9
    @Test
    public void soundsAndVibrationPlayOnlyWhileTheirOptionIsOn() {
        toMainMenu();
        newGame(1, false);
        // The title music (sound 1, at the end of the splash) holds the other sounds back for 39 s.
        host.waitMs(39000);
        // The tests clear this list and check it later, so the host keeps adding to it as sounds
        // are asked for.
        List<DataSource> sounds = host.recordSounds();
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(4000);
        // A first run of four plays 7, the cascade 8.
        assertTrue(sounds.contains(sound(7)));
        assertTrue(sounds.contains(sound(8)));

        // A sound whose file cannot be played is skipped, and the next one still plays.
        ShadowMediaPlayer.addException(sound(7), new IOException("damaged"));
        sounds.clear();
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(4000);
        assertTrue(sounds.contains(sound(8)));

        // With effects off the whole swap asks for no sound.
        host.onLoop(() -> world().effectsOn = false);
        sounds.clear();
        arrange(CASCADE, 1);
        swap(4, 2, "down");
        host.waitMs(4000);
        assertTrue(sounds.isEmpty());

        // The last shuffle vibrates for 500 ms with vibration on; with it off, sound 21 plays.
        host.onLoop(() -> world().effectsOn = true);
        Vibrator vibrator = read(() -> GameBoard.getVibrationHolder().vibration.vibrator);
        arrange(LAST_MOVE, 2);
        swap(0, 2, "down");
        host.waitMs(10000);
        assertEquals(25, scene());
        // Vibration on: the last shuffle asks for 500 ms and sound 21 is not asked for.
        assertEquals(500, Shadows.shadowOf(vibrator).getMilliseconds());
        assertFalse(sounds.contains(sound(21)));

        host.press("select");
        host.waitMs(1500);
        host.onLoop(() -> world().vibrateOn = false);
        // Clears what the shadow recorded, so the 0 ms check covers only the second game.
        Shadows.shadowOf(vibrator).reset();
        newGame(1, false);
        arrange(LAST_MOVE, 2);
        swap(0, 2, "down");
        host.waitMs(10000);
        assertEquals(25, scene());
        assertEquals(0, Shadows.shadowOf(vibrator).getMilliseconds());
        assertTrue(sounds.contains(sound(21)));
    }

    // The board's rules: scoring, the move check and its hint, tap-to-cell mapping, counting.
    @Test
    public void boardRules() {
        toMainMenu();
        newGame(1, false);
        host.onLoop(() -> {
            GameBoard board = board();
            assertEquals(10, board.computeScore(3, 1));
            assertEquals(20, board.computeScore(4, 1));
            assertEquals(20, board.computeScore(3, 2));
            // computeScore reads the board's level, so it is set before each case and put back to
            // 1 after.
            board.level = 4;
            assertEquals(125, board.computeScore(5, 3));
            board.level = 12;
            assertEquals(999, board.computeScore(8, 12));
            board.level = 1;

            // The move check agrees with a plain search, and its hint is a gem of a move, on
            // boards with no move ((a * row + b * col) % 7) with one to three gems changed:
            // about half of them then have one move or a few, of every shape.
            LcgRandom random = new LcgRandom();
            for (int n = 0; n < 600; n++) {
                // a and b each run from 1 to 6; neighbours in a row differ by b and in a column by
                // a, never 0 mod 7, e.g. a = 1, b = 2 makes row 0 read 0 2 4 6 1 3 5 0.
                int a = n % 6 + 1, b = n / 6 % 6 + 1;
                for (int i = 0; i < 64; i++) {
                    board.gems[i] = (a * (i / 8) + b * (i % 8)) % 7;
                }
                // n % 3 + 1 cells, one to three, get random kinds from nextRandom(0, 63) and
                // nextRandom(0, 6); boards that then hold a run are skipped.
                for (int k = 0; k <= n % 3; k++) {
                    board.gems[random.nextRandom((short) 0, (short) 63)] = random.nextRandom((short) 0, (short) 6);
                }
                if (hasRun(board.gems)) {
                    continue;
                }
                // Copied before hasMove runs, so the reference search sees the board as it was.
                int[] g = board.gems.clone();
                boolean move = board.hasMove();
                assertEquals(hasMove(g), move);
                if (move) {
                    int h = board.hintIndex;
                    // The hint must be one cell of some valid swap, with each neighbour tried only
                    // where it lies on the board.
                    assertTrue((h % 8 > 0 && swapMakesRun(g, h, h - 1)) || (h % 8 < 7 && swapMakesRun(g, h, h + 1))
                            || (h > 7 && swapMakesRun(g, h, h - 8)) || (h < 56 && swapMakesRun(g, h, h + 8)));
                } else {
                    assertEquals(-1, board.hintIndex);
                }
            }

            // Taps map to {col, row}; just outside the board they snap onto its edge.
            assertArrayEquals(new short[]{0, 0}, board.selectCellAt((short) 16, (short) 102));
            assertArrayEquals(new short[]{7, 7}, board.selectCellAt((short) 303, (short) 389));
            assertArrayEquals(new short[]{2, 4}, board.selectCellAt((short) 106, (short) 264));
            assertArrayEquals(new short[]{0, 0}, board.selectCellAt((short) 3, (short) 85));
            assertArrayEquals(new short[]{7, 7}, board.selectCellAt((short) 319, (short) 410));
            assertArrayEquals(new short[]{-1, -1}, board.selectCellAt((short) 160, (short) 80));
            assertArrayEquals(new short[]{-1, -1}, board.selectCellAt((short) 160, (short) 411));

            for (int i = 0; i < 64; i++) {
                // The board is refilled with LAST_MOVE, replacing the random boards above, before
                // the count.
                board.gems[i] = LAST_MOVE.charAt(i) - '0';
            }
            assertEquals(11, board.countPieces(2, 1));
        });
    }
}
