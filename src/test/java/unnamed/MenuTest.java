/*
 * Drives the app's scenes other than the board through a Host, pressing named keys, rolling the
 * trackball and tapping screen points, then reads the live scene objects to check what is on show.
 * Every test starts the app itself through start or toMainMenu, and the @After method stops that
 * Host. Scenes are told apart by sceneType: 17 is the main menu, 21 the second menu, 20 a dialog,
 * 18 the options, and the other numbers are paired with their rows in the tests. The ready helper
 * waits for a scene to settle before anything is read. A media info provider set in start records,
 * in the shared played list, every sound source the game opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The scenes that are not the board: splash, menus, language, options, help, about, dialogs and
 * quit, each worked through the keys and the screen as a user works them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class MenuTest {
    /**
     * Made by start; since each test calls start, directly or through toMainMenu, stop can rely on
     * it being set.
     */
    private Host host;
    /** Every sound the game asked the device to play, in order. */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs after every test, so the next test's start builds its own Host.
     */
    @After
    public void stop() {
        host.stop();
    }

    // ---- the jobs ----

    @Test
    public void splashShowsTwoScreensThenTheTitleWithItsSoundThenTheMainMenu() {
        // On a first start the language picker shows; select takes its top row, English, and the
        // splash follows.
        start();
        host.press("select");
        // The && makes the cast happen only once current() is a TimedBattleState; state 1 is the
        // splash's first screen.
        until(() -> current() instanceof TimedBattleState && ((TimedBattleState) current()).state == 1, 2000);
        TimedBattleState splash = (TimedBattleState) current();
        assertEquals(26, splash.sceneType);
        // Keys and taps during the first screen only hold it up for a frame each.
        host.press("down");
        host.tap(100, 100);
        host.press("select");
        // until counts only from the moment state 1 was seen, after the three inputs; adding 160
        // gives the total that is checked, e.g. until returning 2950 makes first 3110, inside 3000
        // to 3200.
        int first = 160 + until(() -> splash.state == 2, 4000);
        assertTrue("first screen " + first, first >= 3000 && first <= 3200);
        host.tap(160, 200);
        // The second screen has a tighter window, 3000 to 3100, with 40 added to the measured
        // wait, and the same splash object now reports sceneType 27.
        int second = 40 + until(() -> splash.state == 3, 4000);
        assertTrue("second screen " + second, second >= 3000 && second <= 3100);
        assertEquals(27, splash.sceneType);
        // By the end of the second screen tone_10 has been asked for but the theme has not; the
        // theme must come with the title.
        assertTrue(played.contains(sound("tone_10")));
        assertFalse(played.contains(sound("theme")));
        // Measured from state 3 until the main menu is current, which must take 2600 to 2700 ms.
        int title = until(() -> current().sceneType == 17, 4000);
        assertTrue("title " + title, title >= 2600 && title <= 2700);
        assertTrue(played.contains(sound("theme")));
        assertEquals(17, ready().sceneType);
    }

    @Test
    public void menusMoveTheBarByKeysTrackballAndTapsAndEachRowOpensItsScene() {
        toMainMenu();
        SceneController menu = current();
        SelectionList rows = (SelectionList) menu.currentNode;
        // Four rows: Play at 0, Timed at 1, high scores at 2 and More at 3, as the taps and
        // presses below rely on.
        assertEquals(4, rows.count);
        // assertBarOn checks the selected index and also that the animator's bar sits at that
        // row's label.
        assertBarOn(menu, 0);
        host.press("down");
        assertBarOn(menu, 1);
        // A trackball roll of one step moves the bar exactly like an up or down key.
        host.ball(0, 1);
        assertBarOn(menu, 2);
        host.press("up");
        assertBarOn(menu, 1);
        host.ball(0, -1);
        assertBarOn(menu, 0);
        // toast waits for the toast thread, so the hint is read only once it has been shown.
        assertEquals("Press menu for more options", toast());

        // The menu key opens the second menu and goes back; Back (the Exit key) asks to quit.
        host.press("menu");
        assertEquals(21, ready().sceneType);
        host.press("menu");
        assertEquals(17, ready().sceneType);
        // Back on the main menu opens the quit dialog (20), and Back on that dialog closes it
        // again.
        host.press("back");
        assertEquals(20, ready().sceneType);
        host.press("back");
        assertEquals(17, ready().sceneType);

        // A tap on "More" selects it and opens the second menu, whose Back key goes to the main menu.
        host.tap(160, 180 + 3 * 39 + 20);
        assertEquals(21, ready().sceneType);
        host.press("back");
        assertEquals(17, ready().sceneType);

        // Each row of the second menu opens its scene, by keys or by a tap; Back returns.
        String[] second = {"Options", "Help", "About", "Language", "Quit"};
        // Labels and scene types line up by index: Options 18, Help 16, About 13, Language 31,
        // Quit 20.
        int[] scenes = {18, 16, 13, 31, 20};
        host.press("menu");
        for (int i = 0; i < scenes.length; i++) {
            SceneController more = ready();
            assertEquals(21, more.sceneType);
            assertEquals(second[i], label(((SelectionList) more.currentNode).getItem(i)));
            // Even rows are reached by pressing down i times and then select; odd rows by a tap in
            // the row's middle, as the second menu's rows start at y 100. The presses only reach
            // row i if the bar is back at the top after each Back.
            if (i % 2 == 0) {
                for (int k = 0; k < i; k++) {
                    host.press("down");
                }
                assertBarOn(more, i);
                host.press("select");
            } else {
                host.tap(160, 100 + i * 39 + 20);
            }
            assertEquals(scenes[i], ready().sceneType);
            host.press("back");
        }
        assertEquals(21, ready().sceneType);
        host.press("back");

        // The main menu's rows: high scores, then a new game.
        assertEquals(17, ready().sceneType);
        // Two downs reach row 2, the high score tables (23).
        host.press("down");
        host.press("down");
        host.press("select");
        assertEquals(23, ready().sceneType);
        host.press("back");
        assertEquals(17, ready().sceneType);
        // After returning from the tables the bar is on row 0 again, so select starts a game (15).
        host.press("select");
        assertEquals(15, ready().sceneType);
    }

    @Test
    public void languagePickerAtFirstStartAndFromTheMenuChangesEveryText() {
        // No key is pressed, so the language picker (31) stays on show.
        start();
        ActionHandler picker = (ActionHandler) ready();
        assertEquals(31, picker.sceneType);
        // At first start the picker's left soft key reads Exit; opened from the menu it reads
        // Back, Zurück below.
        assertEquals("Exit", text(picker.leftPaneLabel.text));
        host.press("down");
        // The focused row speaks its own language.
        assertEquals("Sprache wählen", text(((Page) picker.sceneStack.getValue(4)).text));
        assertEquals("Beenden", text(picker.leftPaneLabel.text));
        host.press("select");
        // 9500 ms is longer than the three splash windows of the first test added up, at most 3200
        // + 3100 + 2700 = 9000.
        host.waitMs(9500);
        SceneController menu = ready();
        assertEquals(17, menu.sceneType);
        // Choosing German sets the world's variant to 14; choosing French below sets 12.
        assertEquals(14, ((GameScreen2) GameBoard.context.world).variant);
        assertEquals("Spielen", label(((SelectionList) menu.currentNode).getItem(0)));
        assertEquals("Wählen", text(menu.rightPaneLabel.text));
        assertEquals("Beenden", text(menu.leftPaneLabel.text));
        assertEquals("Menütaste: weitere optionen", toast());

        // From the second menu: Language, then Français by a tap; back in the second menu.
        host.press("menu");
        ready();
        // Language is row 3 of the second menu: 100 + 3 * 39 + 20 = 237.
        host.tap(160, 100 + 3 * 39 + 20);
        picker = (ActionHandler) ready();
        assertEquals("Zurück", text(picker.leftPaneLabel.text));
        // The picker's rows start at y 130, so this tap lands on its row 3, Français; opened from
        // the menu, the choice returns to the second menu, not the main menu.
        host.tap(160, 130 + 3 * 39 + 20);
        SceneController more = ready();
        assertEquals(21, more.sceneType);
        assertEquals(12, ((GameScreen2) GameBoard.context.world).variant);
        assertEquals("Aide", label(((SelectionList) more.currentNode).getItem(1)));
        assertEquals("Retour", text(more.leftPaneLabel.text));
        host.press("back");
        // The main menu reached by Back is in French as well.
        assertEquals("Jouer", label(((SelectionList) ready().currentNode).getItem(0)));
    }

    @Test
    public void optionsSwitchSoundAndVibrationAtOnceAndResetTheTutorials() {
        toMainMenu();
        GameScreen2 world = (GameScreen2) GameBoard.context.world;
        openSecondMenuRow(0);
        SceneController options = ready();
        assertEquals(18, options.sceneType);
        // option takes child 1 of an options row, the value list beside its label; index 0 means
        // on and 1 off, as the effectsOn and vibrateOn checks show.
        SelectionList sound = option(options, 0), vibration = option(options, 1);
        assertEquals(0, sound.selectedIndex);

        // Sound off by the right key: nothing plays; on again by a tap on its arrow: a sound plays.
        played.clear();
        host.press("right");
        assertEquals(1, sound.selectedIndex);
        assertFalse(world.effectsOn);
        assertFalse(player().isPlaying());
        assertTrue(played.isEmpty());
        // On the sound row at y 149, a tap at x 204 steps the two-value list from 1 back to 0 and
        // a tap at x 260 steps it from 0 to 1.
        host.tap(204, 149);
        assertEquals(0, sound.selectedIndex);
        assertTrue(world.effectsOn);
        // Turning sound on asks for exactly one sound, tone_1, and leaves the player playing.
        assertEquals(Collections.singletonList(sound("tone_1")), played);
        assertTrue(player().isPlaying());

        // Sound off by a tap: the next menu choice, by a tap on the Select soft key, runs the bar
        // whose sound is silent; with sound on it plays.
        host.tap(260, 149);
        assertFalse(world.effectsOn);
        host.press("back");
        assertEquals(21, ready().sceneType);
        played.clear();
        // (40, 410) is the Select soft key; with effects off, reopening Options this way asks for
        // no sound, and once left has turned them on the same tap asks for tone_0.
        host.tap(40, 410);
        assertEquals(18, ready().sceneType);
        assertTrue(played.isEmpty());
        host.press("left");
        assertTrue(world.effectsOn);
        host.press("back");
        assertEquals(21, ready().sceneType);
        played.clear();
        host.tap(40, 410);
        options = ready();
        assertEquals(18, options.sceneType);
        assertEquals(Collections.singletonList(sound("tone_0")), played);

        // Vibration: off by the left key cancels, on by a tap vibrates for 500 ms.
        vibration = option(options, 1);
        host.press("down");
        host.press("left");
        assertEquals(1, vibration.selectedIndex);
        assertFalse(world.vibrateOn);
        Vibrator vibrator = GameBoard.getVibrationHolder().vibration.vibrator;
        // Switching vibration off must cancel the vibrator; the tap at x 260 on the row at y 188
        // turns it on and asks for 500 ms.
        assertTrue(shadowOf(vibrator).isCancelled());
        host.tap(260, 188);
        assertTrue(world.vibrateOn);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // Reset tutorials: # opens the message, its key turns both tutorials back on.
        host.onLoop(() -> {
            world.setTutorial(0, false);
            world.setTutorial(1, false);
        });
        host.press("pound");
        GameLevel message = (GameLevel) ready();
        // The reset message is a dialog-type scene whose title sits at sceneStack entry 5.
        assertEquals("Tutorials", text(((Page) message.sceneStack.getValue(5)).text));
        assertEquals("Back", text(message.leftPaneLabel.text));
        host.press("back");
        assertEquals(18, ready().sceneType);
        assertTrue(world.tutorials[0] && world.tutorials[1]);
        // A tap on the hint opens it too.
        host.tap(160, 300);
        assertEquals(20, ready().sceneType);
    }

    @Test
    public void helpOpensEachOfItsSevenTopicsWhichScrollAndBackReturns() {
        toMainMenu();
        openSecondMenuRow(1);
        // Help is a GameplayState whose currentNode lists its seven topics.
        GameplayState help = (GameplayState) ready();
        SelectionList topics = (SelectionList) help.currentNode;
        assertEquals(7, topics.count);
        for (int i = 0; i < 7; i++) {
            String title = label(topics.getItem(i));
            // Even topics are chosen by keys and odd ones by a tap; the help rows start at y 58,
            // 39 pixels each.
            if (i % 2 == 0) {
                for (int k = 0; k < i; k++) {
                    host.press("down");
                }
                host.press("select");
            } else {
                host.tap(160, 58 + i * 39 + 20);
            }
            // 1500 ms lets the topic open; phase 4 is an open topic and phase 0 the list.
            host.waitMs(1500);
            assertEquals(4, help.phase);
            // rootActor child 1 carries the title: the topic's name while it is open, Help once
            // the list is back.
            assertEquals(title, text(((Page) help.rootActor.getChild(1)).text));
            assertTrue(help.topicPages[i].visible);
            assertEquals(help.topicPages[i], help.topicBox.items[0]);
            // Topic 5 is the long one that scrolls.
            if (i == 5) {
                // The long topic scrolls down and up by keys and by its arrows.
                GroupNode page = help.topicBox.layout;
                int top = page.scrollY;
                assertFalse(help.topicBox.prevArrow.enabled);
                host.press("down");
                // One down press scrolls by one step; the step is measured here, not assumed.
                int line = page.scrollY - top;
                assertTrue(line > 0);
                assertTrue(help.topicBox.prevArrow.enabled);
                // The arrows sit at x 294: the lower one at y 48 + 318 + 8 = 374 scrolls one more
                // step, the upper one at 62 scrolls back, so down, tap, up, tap ends at top again.
                host.tap(294, 48 + 318 + 8);
                assertEquals(top + 2 * line, page.scrollY);
                host.press("up");
                host.tap(294, 48 + 6 + 8);
                assertEquals(top, page.scrollY);
            }
            host.press("back");
            host.waitMs(1500);
            assertEquals(0, help.phase);
            assertTrue(topics.visible);
            assertEquals("Help", text(((Page) help.rootActor.getChild(1)).text));
        }
        host.press("back");
        assertEquals(21, ready().sceneType);
    }

    @Test
    public void aboutShowsItsTextAndTheVersion() {
        toMainMenu();
        openSecondMenuRow(2);
        // About keeps its text at sceneStack entry 4; the text fits its box, which the list test
        // checks by finding no arrows.
        SceneController about = ready();
        assertEquals(13, about.sceneType);
        String page = text(((Page) about.sceneStack.getValue(4)).text);
        assertTrue(page, page.startsWith("GEMS\n\nSWAP TWO NEIGHBOURING GEMS"));
        assertTrue(page, page.contains("VERSION 5.49.38"));
        assertTrue(page, page.endsWith("THANK YOU FOR PLAYING!"));
        host.press("back");
        assertEquals(21, ready().sceneType);
    }

    @Test
    public void dialogsShowTitleTextAndTwoButtonsThatWorkByKeyAndByTap() {
        toMainMenu();
        // Quit: No by a tap, then No by the Back key.
        openSecondMenuRow(4);
        // Quit is row 4 of the second menu; in its dialog No sits at (60, 280) and Yes at (258,
        // 280).
        assertDialog("Quit", "Do you really want to leave the game?", "No", "Yes", "OK");
        host.tap(60, 280);
        assertEquals(21, ready().sceneType);
        // Four downs and select open Quit again, this time by keys.
        for (int i = 0; i < 4; i++) {
            host.press("down");
        }
        host.press("select");
        assertDialog("Quit", "Do you really want to leave the game?", "No", "Yes", "OK");
        host.press("back");
        assertEquals(21, ready().sceneType);
        host.press("back");

        // Reset scores, from the high score tables with #: No by a tap.
        ready();
        host.press("down");
        host.press("down");
        host.press("select");
        assertEquals(23, ready().sceneType);
        // # on the high score tables opens the dialog that resets the scores.
        host.press("pound");
        // (Its wording follows command 88, the scores' own issue: only its own text is checked.)
        assertDialog("High scores", null, "No", "Yes", "OK");
        host.tap(60, 280);
        assertEquals(23, ready().sceneType);
        host.press("back");

        // A game left through the pause menu: playing again asks to continue it; OK continues.
        ready();
        host.press("select");
        ready();
        host.waitMs(3000);
        // In this first game the left soft key is the one PlayTest uses to skip the tutorial; Back
        // then opens the pause menu (19), whose fourth row returns to the main menu.
        host.press("softleft");
        host.waitMs(3000);
        host.press("back");
        assertEquals(19, ready().sceneType);
        for (int i = 0; i < 3; i++) {
            host.press("down");
        }
        host.press("select");
        assertEquals(17, ready().sceneType);
        // Play with a saved game asks first; the left soft key gives OK and the game (15)
        // continues.
        host.press("select");
        assertDialog("Saved game", "You have a game in progress.", "No", "Yes", "OK");
        host.press("softleft");
        assertEquals(15, ready().sceneType);
        // Continuing (85) keeps the saved game; a new game (84) would have dropped it.
        boolean[] kept = new boolean[1];
        host.onLoop(() -> {
            // Save file 1 counts as kept when it opens as valid and its first byte is 0; it is
            // flushed after the read.
            FileDataBuffer save = new FileDataBuffer(GameBoard.getDataFilePath((byte) 1), (byte) 0);
            kept[0] = save.valid && save.readByte() == 0;
            save.flush();
        });
        assertTrue(kept[0]);

        // The game ends with a high score (arranged); leaving the game-over screen by its Menu key
        // asks about the name first, and Yes by a tap goes to the name entry.
        host.onLoop(() -> {
            GameScreen2 world = (GameScreen2) GameBoard.context.world;
            // The score is set high enough to rank, then command 102 sent to the game scene brings
            // the game-over screen (25).
            world.currentLevel.score = 100000;
            ((SceneController) world.currentScreen).handleCommand(102);
        });
        assertEquals(25, ready().sceneType);
        host.press("back");
        assertDialog("High score!", "Your score is one of the best.", "No", "Yes", "OK");
        // The tap at x 258 is Yes, which opens the name entry (24).
        host.tap(258, 280);
        assertEquals(24, ready().sceneType);
    }

    @Test
    public void quitAsksThenFinishesTheActivityAfterTheGoodbyeSound() {
        toMainMenu();
        openSecondMenuRow(4);
        assertEquals(20, ready().sceneType);
        played.clear();
        // The left soft key answers the quit dialog with Yes: tone_12 alone is asked for and
        // plays.
        host.press("softleft");
        assertEquals(Collections.singletonList(sound("tone_12")), played);
        assertTrue(player().isPlaying());
        // The activity must still be running at 1800 ms and be finishing by 2100 ms.
        host.waitMs(1800);
        assertFalse(host.activity.isFinishing());
        host.waitMs(300);
        assertTrue(host.activity.isFinishing());
    }

    // ---- the rules of the lists and scroll boxes ----

    @Test
    public void listsWrapOnlyWhenMarkedTheirArrowsFollowTheEndsAndTapsFindTheirRow() {
        toMainMenu();
        // Taken as a ResultScreen for findItemIndex.
        ResultScreen menu = (ResultScreen) current();
        SelectionList rows = (SelectionList) menu.currentNode;
        // A menu does not wrap: up at the top and down at the bottom stay; its arrows follow.
        host.press("up");
        assertEquals(0, rows.selectedIndex);
        assertFalse(rows.prevArrow.enabled);
        assertTrue(rows.nextArrow.enabled);
        // Four downs from row 0 stop at row 3, the last of four rows, with no wrap.
        for (int i = 0; i < 4; i++) {
            host.press("down");
        }
        assertEquals(3, rows.selectedIndex);
        assertTrue(rows.prevArrow.enabled);
        assertFalse(rows.nextArrow.enabled);
        // Taps find the row under them, 39 pixels each, and nothing outside the rows.
        int top = rows.getScreenY();
        // Rows are 39 tall from top: top + 38 is still row 0, top + 39 row 1, top + 155 row 3; top
        // - 1, top + 156 and a point left of the list all give -1.
        assertEquals(-1, menu.findItemIndex((short) 160, (short) (top - 1)));
        assertEquals(0, menu.findItemIndex((short) 160, (short) top));
        assertEquals(0, menu.findItemIndex((short) 160, (short) (top + 38)));
        assertEquals(1, menu.findItemIndex((short) 160, (short) (top + 39)));
        assertEquals(3, menu.findItemIndex((short) 160, (short) (top + 4 * 39 - 1)));
        assertEquals(-1, menu.findItemIndex((short) 160, (short) (top + 4 * 39)));
        assertEquals(-1, menu.findItemIndex((short) (rows.getScreenX() - 1), (short) top));

        // An option list wraps both ways, and its arrows stay enabled.
        host.press("menu");
        ready();
        host.press("select");
        SelectionList sound = option(ready(), 0);
        assertEquals(0, sound.selectedIndex);
        // Left from 0 wraps to 1 and right from 1 wraps back to 0, so both arrows stay enabled.
        host.press("left");
        assertEquals(1, sound.selectedIndex);
        host.press("right");
        assertEquals(0, sound.selectedIndex);
        assertTrue(sound.nextArrow.enabled && sound.prevArrow.enabled);
        host.press("back");

        // A scroll box: the arrows show when the text does not fit, each enabled while there is
        // more on its side; a text that fits shows none.
        ready();
        // From the bar at row 0, two downs and select open About; its text fits, so neither arrow
        // is visible.
        host.press("down");
        host.press("down");
        host.press("select");
        ItemList aboutBox = (ItemList) ready().currentNode;
        assertFalse(aboutBox.nextArrow.visible || aboutBox.prevArrow.visible);
        host.press("back");
        ready();
        // One down opens Help; five more downs pick topic 5, the long one.
        host.press("down");
        host.press("select");
        GameplayState help = (GameplayState) ready();
        for (int i = 0; i < 5; i++) {
            host.press("down");
        }
        host.press("select");
        host.waitMs(1500);
        ItemList box = help.topicBox;
        assertTrue(box.nextArrow.visible && box.prevArrow.visible);
        assertFalse(box.prevArrow.enabled);
        assertTrue(box.nextArrow.enabled);
        // After twenty presses the next arrow is off, so the end is reached, and a further down
        // leaves scrollY unchanged.
        for (int i = 0; i < 20; i++) {
            host.press("down");
        }
        assertTrue(box.prevArrow.enabled);
        assertFalse(box.nextArrow.enabled);
        int end = box.layout.scrollY;
        host.press("down");
        assertEquals(end, box.layout.scrollY);
    }

    // ---- helpers ----

    /** Starts the app; the device plays every sound and this test hears each one asked for. */
    private void start() {
        host = new Host();
        // Robolectric asks this provider about each source a media player is given, so every sound
        // requested is recorded; each one reports 200 ms long and ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        // A static field, zeroed so a value left by an earlier test does not carry over.
        GameBoard.lastToastTime = 0;
        // 300 ms lets the first scene come up before any input.
        host.waitMs(300);
    }

    /** First start: English, the splash, then the main menu. */
    private void toMainMenu() {
        start();
        host.press("select");
        // 9500 ms spans the splash screens and the title, as in the language test.
        host.waitMs(9500);
        assertEquals(17, ready().sceneType);
    }

    /** From the main menu: the menu key, then a row of the second menu by keys. */
    private void openSecondMenuRow(int row) {
        host.press("menu");
        assertEquals(21, ready().sceneType);
        for (int i = 0; i < row; i++) {
            host.press("down");
        }
        host.press("select");
    }

    /** Lets the clock run until the condition holds, and returns how long that took. */
    private int until(java.util.function.BooleanSupplier done, int maxMs) {
        // Checks before each frame, so a condition already true gives 0; the result is a multiple
        // of Host.FRAME no greater than maxMs, and past that the test fails naming the host's
        // current scene.
        for (int t = 0; t <= maxMs; t += Host.FRAME) {
            if (done.getAsBoolean()) {
                return t;
            }
            host.waitMs(Host.FRAME);
        }
        throw new AssertionError("still waiting after " + maxMs + " ms: " + host.scene());
    }

    private SceneController current() {
        return (SceneController) GameBoard.context.world.currentScreen;
    }

    /** Waits until a scene is on show, built and done with its entry, and returns it. */
    private SceneController ready() {
        // At most 5000 ms; the scene must have its actor tree, no entry running, no exit pending
        // or running and no command waiting.
        for (int t = 0; t < 5000; t += Host.FRAME) {
            SceneController scene = current();
            if (scene != null && scene.rootActor != null && !scene.entryRunning && !scene.pendingExit
                    && !scene.exiting && scene.pendingCommand == 0) {
                return scene;
            }
            host.waitMs(Host.FRAME);
        }
        throw new AssertionError("no scene is ready: " + host.scene());
    }

    private void assertBarOn(SceneController menu, int row) {
        SelectionList rows = (SelectionList) menu.currentNode;
        assertEquals(row, rows.selectedIndex);
        // Child 0 of the row is its label; the second value of the animator's leftRect must equal
        // the label's screen y.
        Page label = (Page) rows.getItem(row).getChild(0);
        assertEquals(label.getScreenY(), menu.animator.leftRect[1]);
    }

    private void assertDialog(String title, String body, String no, String yes, String ok) {
        GameLevel dialog = (GameLevel) ready();
        assertEquals(20, dialog.sceneType);
        // In a dialog, sceneStack entries 5 and 6 hold the title and body, 21 and 22 the No and
        // Yes labels.
        assertEquals(title, text(((Page) dialog.sceneStack.getValue(5)).text));
        String shown = text(((Page) dialog.sceneStack.getValue(6)).text);
        if (body == null) {
            body = text((CStringBuffer) dialog.sceneStack.getValue(dialog.bodyTextIndex));
        }
        // The body shown only has to be non-empty and begin with the expected text.
        assertTrue(shown, !shown.isEmpty() && shown.startsWith(body));
        assertEquals(no, text(((Page) dialog.sceneStack.getValue(21)).text));
        assertEquals(yes, text(((Page) dialog.sceneStack.getValue(22)).text));
        assertEquals(ok, text(dialog.rightPaneLabel.text));
        assertTrue(dialog.rightPaneLabel.visible);
    }

    private static SelectionList option(SceneController options, int row) {
        // Child 0 of an options row is its label, child 1 its value list.
        return (SelectionList) ((SelectionList) options.currentNode).getItem(row).getChild(1);
    }

    private static String label(SelectableGem row) {
        return text(((Page) row.getChild(0)).text);
    }

    private static String text(CStringBuffer text) {
        return ArchiveTest.text(text);
    }

    private DataSource sound(String name) {
        // An unknown name gives id 0 and fails at once; otherwise the android.resource URI from
        // package and id is built, the form the recorded sources are compared in.
        int id = host.activity.getResources().getIdentifier(name, "raw", host.activity.getPackageName());
        assertTrue(name, id != 0);
        return DataSource.toDataSource("android.resource://" + host.activity.getPackageName() + "/" + id);
    }

    private android.media.MediaPlayer player() {
        // The player under the world's music, used to see whether a sound is still playing.
        return ((GameScreen2) GameBoard.context.world).music.player.player;
    }

    /** The text of the latest toast, once the menu's toast thread has shown it. */
    private String toast() {
        // Polls for up to 200 frames, since the toast is shown from the menu's own thread.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            host.waitMs(Host.FRAME);
        }
        CharSequence text = ShadowToast.getTextOfLatestToast();
        assertNotNull("no toast", text);
        return text.toString();
    }
}
