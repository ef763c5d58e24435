/*
 * Drives the code-entry feature of the board through real key presses on a Host. Each test starts
 * from a fresh game: first start, Play, then Skip, ending on the PlayScreen. Entry begins with a
 * long 0 hold, after which codeIndex counts entered keys and the board sits in phase 1; on the
 * sixth key codeIndex goes back to -1 and phase to 2. Values are read through Host.read, so they
 * come from the loop thread between frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The board's key code: holding 0 for over 3 s starts code entry, six keys follow, a right code
 * turns on debug mode (its shortcuts work and its score stays out of the high-score table), and
 * # pressed three times during entry unlocks the frame-rate readout and the bottom rows bonus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class DebugCodeTest {
    /** The code the board compares against: keys 2, 4, 3, 2, 8, 7. */
    static final String[] CODE = {"2", "4", "3", "2", "8", "7"};

    private Host host;

    @Before
    public void startGame() {
        // The waits cover the transitions; pressing earlier would land on the wrong scene.
        host = new Host();
        // First start: English, the splash, Play on the main menu, Skip on the tutorial.
        host.toMainMenu();
        host.press("select");
        host.waitMs(1500);
        host.press("softleft");
        host.waitMs(2000);
        // The scene description is the failure message, so a wrong screen shows where the start
        // stopped.
        assertTrue(host.scene(), screen() instanceof PlayScreen);
    }

    @After
    public void stop() {
        host.stop();
    }

    private static ScreenNode screen() {
        return GameBoard.context.world.currentScreen;
    }

    private static PlayScreen play() {
        return (PlayScreen) screen();
    }

    /**
     * The board is the current level of the world, which the game creates as a GameScreen2.
     */
    private static GameBoard board() {
        return ((GameScreen2) GameBoard.context.world).currentLevel;
    }

    private static String text(Page page) {
        return new String(page.text.bytes, 0, GameBoard.stringLength(page.text.bytes));
    }

    private void startEntry() {
        // 3200 ms is just over the 3 s the board needs; a shorter hold starts no entry.
        host.hold("0", 3200);
        assertEquals(0, (int) host.read(() -> play().codeIndex));
    }

    @Test
    public void rightCodeTurnsOnDebugModeWhoseGameEndsWithoutNameEntry() {
        startEntry();
        for (String key : CODE) {
            host.press(key);
        }
        assertTrue(host.read(() -> board().debugMode));
        // Phase 2 once entry ends, the same as after a wrong code.
        assertEquals(2, (int) host.read(() -> board().phase));
        // The # shortcut adds level * 100 to the score; five reach the table's lowest (500) and
        // complete level 1.
        host.press("pound");
        assertEquals(100, (int) host.read(() -> board().score));
        for (int i = 0; i < 4; i++) {
            host.press("pound");
        }
        host.waitMs(7000);
        // Five shortcuts add 500 on level 1, which completes it; the 7 s wait covers the level
        // change.
        assertEquals(2, (int) host.read(() -> board().level));
        int score = host.read(() -> board().score);
        assertTrue(score >= 500);
        // The 0 shortcut finishes the turn: the game ends and its score offers no name entry.
        host.press("0");
        host.waitMs(7000);
        // The game over screen is a MenuScreen whose right pane stays disabled with an empty
        // label, which is how no name entry shows here.
        assertTrue(host.scene(), screen() instanceof MenuScreen);
        assertFalse(host.read(() -> ((SceneController) screen()).rightPane.enabled));
        assertEquals("", host.read(() -> text(((SceneController) screen()).rightPaneLabel)));
    }

    @Test
    public void poundThreeTimesShowsTheFrameRateAndSetsTheBottomRows() {
        startEntry();
        host.press("pound");
        host.press("pound");
        assertFalse(host.read(() -> play().bonusUnlocked));
        host.press("pound");
        int[] gems = host.read(() -> board().gems.clone());
        // Cells 48 to 63, sixteen cells, all become gem 3.
        for (int i = 48; i < 64; i++) {
            assertEquals("cell " + i, 3, gems[i]);
        }
        // The host's clock moves 20 ms a frame: 1000 / 20 = 50 frames a second, once the ten
        // seeded samples have gone.
        host.waitMs(400);
        assertEquals("FPS: 50", host.read(() -> text(play().rightPaneLabel)));
        assertEquals("LOWEST: 50", host.read(() -> text(play().leftPaneLabel)));
    }

    @Test
    public void wrongKeyStillConsumesAllSixAndLeavesTheGameAsItWas() {
        int[] gems = host.read(() -> board().gems.clone());
        startEntry();
        // A wrong first key, then the code's first keys: entry runs on to the sixth key.
        host.press("1");
        for (int i = 0; i < 4; i++) {
            host.press(CODE[i]);
        }
        // Five keys entered so far: the wrong 1 and four of the code's keys.
        assertEquals(5, (int) host.read(() -> play().codeIndex));
        // The board stays in phase 1 for the whole entry, whatever keys are entered.
        assertEquals(1, (int) host.read(() -> board().phase));
        host.press(CODE[4]);
        // The sixth key ends entry even though the code was wrong.
        assertEquals(-1, (int) host.read(() -> play().codeIndex));
        assertEquals(2, (int) host.read(() -> board().phase));
        // Board input returns to the cursor once entry ends.
        assertTrue(host.read(() -> play().cursor.inputEnabled));
        // The code's last key now starts nothing, and # is no shortcut.
        host.press(CODE[5]);
        host.press("pound");
        assertFalse(host.read(() -> board().debugMode));
        assertEquals(0, (int) host.read(() -> board().score));
        assertArrayEquals(gems, host.read(() -> board().gems.clone()));
    }

    @Test
    public void bonusUnlocksOnlyOnce() {
        startEntry();
        for (int i = 0; i < 3; i++) {
            host.press("pound");
        }
        // Cleared on the loop thread between frames, so later presses can show whether the bonus
        // comes back.
        host.onLoop(() -> board().setGem(63, 0));
        // After the bonus # is one of the six keys, here three wrong ones.
        for (int i = 0; i < 3; i++) {
            host.press("pound");
        }
        // The three presses after the bonus count as code keys, moving codeIndex from 0 to 3.
        assertEquals(3, (int) host.read(() -> play().codeIndex));
        // Cell 63 stays 0: the bonus does not refill it a second time.
        assertEquals(0, (int) host.read(() -> board().gems[63]));
        // Ten entries means the readout still holds only its seeded samples.
        assertEquals(10, (int) host.read(() -> play().fpsHistory.size));
        for (int i = 3; i < 6; i++) {
            host.press(CODE[i]);
        }
        // Six keys in all, three of them wrong, so entry ends without debug mode.
        assertEquals(-1, (int) host.read(() -> play().codeIndex));
        assertFalse(host.read(() -> board().debugMode));
    }
}
