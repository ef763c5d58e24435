/*
 * Checks that settings, both high score tables and a game in progress are written to app.bin,
 * n.bin and t.bin and read back when a new Host starts on the same files folder. Each test drives
 * the app through key presses, taps and waits, and reads live state on the game loop with onLoop.
 * It decodes files through content(), which checks the leading CRC-32 before returning the rest.
 * restart() stands for a relaunch, and game() snapshots the board before and after so a continued
 * game can be compared value by value. Every test assigns host first, because the @After stop
 * calls it unconditionally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Settings, high scores and games in progress persist across restarts of the app: app.bin, n.bin
 * and t.bin in the app's files folder, each a CRC-32 of its content first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class SaveTest {
    /**
     * The running app; replaced by each restart() and stopped after every test.
     */
    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** Stops the app (the scene on show saves on the quit event) and starts it again. */
    private void restart() {
        host.stop();
        // The new Host starts on the files the stopped one left behind, because the files folder
        // lasts for the whole test.
        host = new Host();
    }

    /** The first start: English in the language picker, then the splash up to the main menu. */
    private void startToMainMenu() {
        host = new Host();
        host.toMainMenu();
        // 17 is the scene type the other helpers also expect for the main menu.
        assertEquals(17, sceneType());
    }

    private static GameScreen2 world() {
        return (GameScreen2) GameBoard.context.world;
    }

    private static int sceneType() {
        return ((SceneController) GameBoard.context.world.currentScreen).sceneType;
    }

    private static File file(String name) {
        // The files live in the Robolectric application's files folder; the first test relies on
        // it starting without any of the three files.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(file(name).toPath());
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        // The checksum covers everything after the 4-byte stored value and never the value itself:
        // for a 100-byte file, bytes 4 to 99. The file must hold at least 4 bytes.
        crc.update(data, 4, data.length - 4);
        // Only the low 32 bits are kept, so the result can be negative and still equal the int
        // that getInt reads.
        return (int) crc.getValue();
    }

    /** The file's content after its checksum, which must match. */
    private static DataInputStream content(String name) throws IOException {
        byte[] data = bytes(name);
        // ByteBuffer reads big-endian by default, the same order DataInputStream uses for
        // everything after it.
        assertEquals(name + " checksum", crc(data), ByteBuffer.wrap(data).getInt());
        // The stream starts past the checksum, so available() counts content bytes only: a
        // 100-byte n.bin reports 96.
        return new DataInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
    }

    /** Starts mode 1 from the main menu on a new board, its tutorial skipped. */
    private void newGameInMode1() {
        host.press("select");
        host.waitMs(1500);
        // Skipping the tutorial here is what later shows up as tutorials[0] being false.
        host.press("softleft");
        host.waitMs(3000);
        // 15 is the play scene that the other game helpers wait for as well.
        assertEquals(15, sceneType());
    }

    /** Drags a gem onto a neighbour so that a run of three forms, and lets the board settle. */
    private void playAMove() {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the move back.
        int[][] move = new int[1][];
        host.onLoop(() -> {
            GameBoard board = world().currentLevel;
            // Cells are tried in row-major order, each paired with its right neighbour (a + 1) and
            // the cell below (a + 8), and the scan stops at the first swap that makes a run.
            for (int a = 0; a < 64 && move[0] == null; a++) {
                for (int b : new int[]{a + 1, a + 8}) {
                    // b < 64 drops the cell below on the last row, and a % 8 != 7 drops the wrap
                    // from column 7 to the next row; for example, a = 7, b = 8 is skipped.
                    if (b < 64 && (b != a + 1 || a % 8 != 7)) {
                        // The trial swap is made on a copy, so the live board is never changed
                        // while it is read on the loop.
                        int[] gems = new int[64];
                        for (int i = 0; i < 64; i++) {
                            gems[i] = board.gems[i];
                        }
                        gems[a] = board.gems[b];
                        gems[b] = board.gems[a];
                        // Both a and b are tested, because the swap can complete a run at either
                        // end.
                        if (move[0] == null && (runAt(gems, a) || runAt(gems, b))) {
                            move[0] = new int[]{a, b};
                        }
                    }
                }
            }
        });
        assertNotNull("no move on the board", move[0]);
        int a = move[0][0], b = move[0][1];
        // Cells are 36 px apart starting at (34, 120); for example, cell 10 (row 1, column 2) is
        // dragged from (106, 156).
        host.drag(34 + 36 * (a % 8), 120 + 36 * (a / 8), 34 + 36 * (b % 8), 120 + 36 * (b / 8));
        // Gives time for the swap, the clearing and the refill to settle before the state is read.
        host.waitMs(3000);
    }

    /** Whether the gem at cell i is in a run of three or more, across or down. */
    private static boolean runAt(int[] gems, int i) {
        // across and down both start at 1 for the gem itself, then count equal gems outward until
        // a different one or the edge.
        int row = i / 8, col = i % 8, across = 1, down = 1;
        for (int c = col - 1; c >= 0 && gems[row * 8 + c] == gems[i]; c--) across++;
        for (int c = col + 1; c < 8 && gems[row * 8 + c] == gems[i]; c++) across++;
        for (int r = row - 1; r >= 0 && gems[r * 8 + col] == gems[i]; r--) down++;
        for (int r = row + 1; r < 8 && gems[r * 8 + col] == gems[i]; r++) down++;
        // A negative cell value never counts as a run.
        return gems[i] >= 0 && (across >= 3 || down >= 3);
    }

    /** What a saved game holds: the gems, the board's counts and selection, and the gauge. */
    private int[] game() {
        int[][] state = new int[1][];
        host.onLoop(() -> {
            GameBoard board = world().currentLevel;
            Throttle gauge = world().stats;
            // The first 14 values are board counts and gauge fields, with the score at index 0;
            // the 64 gems follow at indices 14 to 77, which the last game test slices.
            int[] values = {board.score, board.level, board.chainCount, board.cascadeTotal, board.linesCleared,
                board.longestRun, board.hintIndex, board.selected[0], board.selected[1],
                gauge.phase, gauge.mode, gauge.timeLimit, gauge.tickCount, gauge.value};
            // copyOf pads the array with 64 zeros, which the loop below overwrites with the gems.
            state[0] = Arrays.copyOf(values, values.length + 64);
            for (int i = 0; i < 64; i++) {
                state[0][values.length + i] = board.gems[i];
            }
        });
        return state[0];
    }

    /** From the main menu: Play, and the saved-game dialog's Yes button (continue). */
    private void continueMode1() {
        host.press("select");
        host.waitMs(1500);
        // Scene 20 is the saved-game dialog; when no saved game is readable, Play goes straight to
        // scene 15, as the last test checks.
        assertEquals(20, sceneType());
        host.tap(258, 280);
        host.waitMs(1500);
        assertEquals(15, sceneType());
    }

    /** The main menu's third row: the scoreboard. */
    private void openScoreboard() {
        host.press("down");
        host.press("down");
        host.press("select");
        host.waitMs(1500);
        // 23 is the scoreboard scene.
        assertEquals(23, sceneType());
    }

    @Test
    public void firstStartMakesTheFilesWithDefaultsAndTheNextStartReadsThem() throws Exception {
        for (String name : new String[]{"app.bin", "n.bin", "t.bin"}) {
            // No file exists before the first Host, so any file found afterwards was written by
            // the start alone.
            assertFalse(name, file(name).exists());
        }
        // Constructing the Host, before any input, writes all three files with their defaults.
        host = new Host();
        DataInputStream app = content("app.bin");
        // This is the int the last test replaces with another device's id; on a first start it
        // holds -1.
        assertEquals(-1, app.readInt());
        assertEquals(2, app.readByte());
        // Sound effects, vibration, the two tutorials on; variant 1, which asks for a language.
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1}, new byte[]{app.readByte(), app.readByte(), app.readByte(), app.readByte(), app.readByte()});
        String[] names = {"ORION", "VEGA", "LYRA", "NOVA", "RIGEL", "ATLAS", "CYGNUS", "DRACO", "SIRIUS", "ALTAIR"};
        int[] scores = {10000, 5500, 3000, 1500, 500};
        // Each entry is an int score, a short length, then that many ISO-8859-1 bytes; entries 0
        // to 4 are mode 1's table and 5 to 9 are mode 2's, both with the same default scores.
        for (int i = 0; i < 10; i++) {
            assertEquals(scores[i % 5], app.readInt());
            byte[] name = new byte[app.readShort()];
            app.readFully(name);
            assertEquals(names[i], new String(name, "ISO-8859-1"));
        }
        assertEquals(1, app.readByte());
        assertEquals(-1, app.readByte());
        // Nothing may follow the last byte.
        assertEquals(0, app.available());
        for (String name : new String[]{"n.bin", "t.bin"}) {
            DataInputStream game = content(name);
            // Both game files carry the same 96 content bytes even when no game is saved.
            assertEquals(96, game.available());
            // No game to resume.
            assertEquals(1, game.readByte());
        }
        // 31 is the language picker, shown because no language has been chosen yet.
        assertEquals(31, sceneType());
        host.toMainMenu();
        restart();
        // The language chosen was read back: the splash opens, not the language picker.
        assertEquals(26, sceneType());
        // 26 is the splash, and variant 11 is the English that toMainMenu chose before the
        // restart.
        assertEquals(11, world().variant);
    }

    @Test
    public void optionsLanguageAndTutorialTogglesSurviveARestart() {
        host = new Host();
        host.waitMs(300);
        // The picker's second row: German.
        host.press("down");
        host.press("select");
        // The long wait carries the app through the splash to the main menu.
        host.waitMs(9500);
        // The second menu's first row opens the options: sound effects and vibration switched off.
        host.press("menu");
        host.waitMs(1000);
        host.press("select");
        host.waitMs(1000);
        assertEquals(18, sceneType());
        // On the options screen, right toggles the current row (sound effects); down then right
        // toggles vibration.
        host.press("right");
        host.waitMs(300);
        host.press("down");
        host.press("right");
        host.waitMs(600);
        // Two presses of back lead through the second menu to the main menu, where newGameInMode1
        // starts.
        host.press("back");
        host.waitMs(1000);
        host.press("back");
        host.waitMs(1000);
        // Mode 1's tutorial, skipped, is not shown again.
        newGameInMode1();
        restart();
        assertEquals(26, sceneType());
        host.onLoop(() -> {
            GameScreen2 world = world();
            // Variant 14 is German, as the last test also shows.
            assertEquals(14, world.variant);
            assertFalse(world.effectsOn);
            assertFalse(world.vibrateOn);
            assertFalse(world.tutorials[0]);
            // Only mode 1's tutorial was skipped, so mode 2's stays on.
            assertTrue(world.tutorials[1]);
        });
    }

    @Test
    public void highScoresSurviveARestart() {
        startToMainMenu();
        // A score of 7000 entered as VESTA in mode 2's table, as the name entry leaves it.
        host.onLoop(() -> {
            GameScreen2 world = world();
            // Slots 5 to 9 are mode 2's table: 9 takes 8, 8 takes 7 and 7 takes 6, which drops
            // ALTAIR and frees slot 6 for 7000, just below ATLAS's 10000.
            for (int slot = 9; slot > 6; slot--) {
                world.highScores[slot] = world.highScores[slot - 1];
                world.highScoreNames[slot].copyFrom(world.highScoreNames[slot - 1]);
            }
            world.highScores[6] = 7000;
            world.highScoreNames[6].copyFrom(GameBoard.toByteString("VESTA"));
            world.scoresAreDefault = false;
            // needsSave is what makes the closing scoreboard write app.bin; without it, the
            // restart would bring back the defaults.
            world.needsSave = true;
        });
        // The name entry then shows the scoreboard, which saves when it closes.
        openScoreboard();
        host.press("back");
        host.waitMs(1500);
        assertEquals(17, sceneType());
        restart();
        // Waits through the splash, which a restart shows before the main menu.
        host.waitMs(9500);
        openScoreboard();
        host.onLoop(() -> {
            GameScreen2 world = world();
            assertArrayEquals(new int[]{10000, 5500, 3000, 1500, 500, 10000, 7000, 5500, 3000, 1500}, world.highScores);
            String[] names = new String[10];
            for (int i = 0; i < 10; i++) {
                names[i] = ArchiveTest.text(world.highScoreNames[i]);
            }
            assertArrayEquals(new String[]{"ORION", "VEGA", "LYRA", "NOVA", "RIGEL", "ATLAS", "VESTA", "CYGNUS", "DRACO", "SIRIUS"}, names);
            assertFalse(world.scoresAreDefault);
        });
    }

    @Test
    public void aGameLeftThroughThePauseMenuIsContinuedAfterARestart() throws Exception {
        startToMainMenu();
        newGameInMode1();
        playAMove();
        int[] played = game();
        // A positive score shows that the move really cleared gems, so the saved board differs
        // from a new one.
        assertTrue(played[0] > 0);
        // The pause menu's last row: the main menu.
        host.press("softright");
        host.waitMs(1500);
        assertEquals(19, sceneType());
        host.press("down");
        host.press("down");
        host.press("down");
        host.press("select");
        host.waitMs(1500);
        assertEquals(17, sceneType());
        restart();
        host.waitMs(9500);
        continueMode1();
        // Every count, the gauge and all 64 gems must come back unchanged.
        assertArrayEquals(played, game());
    }

    @Test
    public void aGameLeftByQuittingIsContinuedAndANewGameDropsIt() throws Exception {
        startToMainMenu();
        newGameInMode1();
        playAMove();
        int[] played = game();
        // No pause menu this time: stopping the app alone saves the game through the quit event.
        restart();
        host.waitMs(9500);
        continueMode1();
        assertArrayEquals(played, game());
        // Leave again, and choose No (a new game) in the dialog.
        host.press("softright");
        host.waitMs(1500);
        host.press("down");
        host.press("down");
        host.press("down");
        host.press("select");
        host.waitMs(1500);
        host.press("select");
        host.waitMs(1500);
        assertEquals(20, sceneType());
        // The dialog's left button is No, which starts a new game.
        host.tap(62, 280);
        host.waitMs(1500);
        assertEquals(15, sceneType());
        // The file holds only "no game to resume", and the board is a new one.
        DataInputStream saved = content("n.bin");
        assertEquals(1, saved.readByte());
        // After the leading flag, nothing is left: n.bin now carries 1 content byte instead of 96.
        assertEquals(0, saved.available());
        int[] fresh = game();
        assertEquals(0, fresh[0]);
        // The gems, indices 14 to 77 of the snapshot, must differ from those of the dropped game.
        assertFalse(Arrays.equals(Arrays.copyOfRange(played, 14, 78), Arrays.copyOfRange(fresh, 14, 78)));
    }

    @Test
    public void aDamagedFileOrOneFromAnotherDeviceIsNotRead() throws Exception {
        host = new Host();
        host.waitMs(300);
        host.press("down");
        host.press("select");
        // German is chosen and the app reaches the menu; the stop below writes app.bin with it.
        host.waitMs(9500);
        host.stop();
        byte[] good = bytes("app.bin");
        // A changed byte (sound effects off) under the old checksum: defaults, and the language
        // picker again.
        byte[] damaged = good.clone();
        // Index 9 is the first flag: 4 checksum bytes, the 4-byte int, one byte, then sound
        // effects.
        damaged[9] = 0;
        Files.write(file("app.bin").toPath(), damaged);
        host = new Host();
        // The whole file is rejected, not just the changed byte: the picker returns, and sound
        // effects read as their default of on.
        assertEquals(31, sceneType());
        assertTrue(world().effectsOn);
        host.stop();
        // Another device's id (7) under a right checksum: defaults too.
        byte[] foreign = good.clone();
        ByteBuffer.wrap(foreign).putInt(4, 7);
        // The checksum is recomputed over the changed bytes, so only the device id can cause the
        // file to be rejected.
        ByteBuffer.wrap(foreign).putInt(0, crc(foreign));
        Files.write(file("app.bin").toPath(), foreign);
        host = new Host();
        assertEquals(31, sceneType());
        host.stop();
        // The file as written is read (German, variant 14). A saved game whose checksum does not
        // match is not offered: Play starts a new game.
        Files.write(file("app.bin").toPath(), good);
        byte[] game = bytes("n.bin");
        // Index 4 is the first content byte after the checksum, the flag that tells whether there
        // is a game to resume; the stored checksum no longer matches it.
        game[4] = 0;
        Files.write(file("n.bin").toPath(), game);
        host = new Host();
        assertEquals(26, sceneType());
        assertEquals(14, world().variant);
        host.waitMs(9500);
        host.press("select");
        host.waitMs(1500);
        // Play skips the saved-game dialog (20) and lands straight on the play scene.
        assertEquals(15, sceneType());
    }
}
