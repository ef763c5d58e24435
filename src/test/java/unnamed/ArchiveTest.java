/*
 * Opens the real UI archive through a Host and checks it against the classes the game reads from
 * it. One test walks first start to the main menu and checks its first row label. Another fetches
 * every listed archive slot under several variants and checks that each value exists and has the
 * listed class. A third builds tracks by hand and checks their key blending. Anything touching the
 * world runs inside Host.onLoop, on the loop's own thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The UI archive: the first screens open from it, and every object holds what its readers cast to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class ArchiveTest {
    /** Slot: value indices (a range a-b) and the class each value is read as. */
    static final String[] TYPES = {
        "6: 0-2 ImageResource, 3 ChildGroup, 4-7 short[], 8-11 Resampler, 12-15 Sprite",
        "8: 2-4 TextLayout",
        "9: 12-13 short[], 21-25 short[], 36 short[], 38 short[], 40-44 short[]",
        "10: 0-2 GroupNode, 3 Page, 4 GroupNode, 5-14 CStringBuffer, 16-22 CStringBuffer, 24 CStringBuffer, 25 Page",
        "11: 4 CStringBuffer, 6 CStringBuffer, 9-11 CStringBuffer, 24 CStringBuffer",
        "13: 0 GroupNode, 1 ItemList, 2-3 SelectableGem, 4 Page, 5-6 CStringBuffer",
        "14: 0 GroupNode, 1-2 FrameData, 3 TextLayout, 7-13 FrameData, 14-15 short[], 16-17 Resampler, 18 Sprite, "
                + "19-27 short[], 29 short[], 32 Page, 33-39 CStringBuffer, 40 ChildGroup, 41 Resampler, 42-45 short[], "
                + "46-47 Resampler, 48 ChildGroup, 49 short[]",
        "15: 0-1 GroupNode, 2-3 SelectableGem, 4 GroupNode, 5 Page, 6 GroupNode, 7 ToneState, 8 LayoutNode, 10 ToneState, "
                + "11 LayoutNode, 12-13 ToneState, 14-22 short[], 23-25 GroupNode, 26 ChildGroup, 27 Page",
        "16: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem, 4 ItemList, 6-14 CStringBuffer, 15-21 LayoutNode",
        "17: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem",
        "18: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem, 4 Page",
        "19: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem",
        "20: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem, 4 ItemList, 5-6 Page, 7-8 SelectableGem, 13-20 GroupNode, "
                + "21-22 Page, 24-25 CStringBuffer, 27-28 CStringBuffer, 31-32 CStringBuffer, 36-41 CStringBuffer",
        "21: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem",
        "22: 0 GroupNode, 1 MultiTapTextField, 2-3 SelectableGem, 4 SelectionList, 5 ItemList, 6 Page, 7-8 GroupNode, "
                + "9-107 SelectableGem, 109 CStringBuffer, 119-123 CStringBuffer, 124-125 GroupNode, 126 Page",
        "23: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem, 4 GroupNode, 5 ItemList, 6-16 Page",
        "24: 0 GroupNode, 1 MultiTapTextField, 2-3 SelectableGem, 4-5 CStringBuffer, 7 ItemList, 8 GroupNode, "
                + "11-12 GroupNode, 13 Page, 14 CStringBuffer",
        "25: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem, 4-8 Page, 9 CStringBuffer",
        "26: 0-1 GroupNode",
        "27: 0 GroupNode, 2-3 ChildGroup",
        "29: 0-19 Cell",
        "30: 0 Cell",
        "31: 0 GroupNode, 1 SelectionList, 2-3 SelectableGem, 4 Page, 21-40 CStringBuffer",
    };

    /**
     * Created by each test and stopped after it, which destroys the Activity and ends its loop.
     */
    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void firstStartReachesTheMainMenu() {
        host = new Host();
        host.toMainMenu();
        // Scene type 17 is the one the first start ends on.
        SceneController menu = (SceneController) GameBoard.context.world.currentScreen;
        assertEquals(17, menu.sceneType);
        SelectionList rows = (SelectionList) menu.currentNode;
        assertTrue(rows.visible);
        // The first row's first child is the label Page; its bytes are read up to the terminator
        // by the text helper.
        assertEquals("Play", text(((Page) rows.getItem(0).getChild(0)).text));
    }

    @Test
    public void everyObjectHoldsWhatItsReadersCastTo() {
        host = new Host();
        // Lets the loop start and settle before slots are fetched on its thread.
        host.waitMs(300);
        host.onLoop(() -> {
            GameScreen2 world = (GameScreen2) GameBoard.context.world;
            // Each variant starts with slots 0 to 31 released before the listed slots are fetched
            // again with getSprite.
            for (short variant : new short[]{11, 12, 14, 9, 19}) {
                world.variant = variant;
                for (int slot = 0; slot < 32; slot++) {
                    world.releaseSprite((byte) slot);
                }
                for (String line : TYPES) {
                    // A line reads "slot: entries"; each entry is an index or range a-b followed
                    // by one class name.
                    String[] parts = line.split(": ");
                    ObjectDecoder object = world.getSprite(Byte.parseByte(parts[0]), false);
                    for (String entry : parts[1].split(", ")) {
                        // A single index splits into one element, so the first and last index of
                        // the range are both that index.
                        String[] range = entry.split(" ")[0].split("-");
                        String type = entry.split(" ")[1];
                        for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[range.length - 1]); i++) {
                            Object value = object.getValue(i);
                            String where = "variant " + variant + " slot " + parts[0] + " value " + i;
                            assertNotNull(where, value);
                            // short[] is checked with instanceof, since Class.forName cannot find
                            // it under the package prefix the type helper adds.
                            assertTrue(where + " is " + value.getClass().getSimpleName(), type.equals("short[]")
                                    ? value instanceof short[] : type(type).isInstance(value));
                        }
                    }
                }
            }
        });
    }

    /** A track's blend: at half time, linear gives the middle, 5 and 6 weigh the next key by the time squared. */
    @Test
    public void tracksBlendTheirKeys() {
        host = new Host();
        host.onLoop(() -> {
            for (int[] blend : new int[][]{{1, 50}, {5, 25}, {6, 25}}) {
                Resampler track = new Resampler();
                // Each case differs only in element 5, the blend; the expected values 50 and 25
                // are half of 100, and 100 times 0.5 squared.
                track.streamData = new short[]{2, 1, 2, 0, 0, (short) blend[0], 0, -1, 0, 100, 0, 100};
                track.target = new Entity();
                // Called on the loop thread with position 50, half of the 0 to 100 time span.
                track.onMove(50, 0);
                assertEquals("blend " + blend[0], blend[1], track.values[0]);
            }
        });
    }

    /**
     * Class names in TYPES are simple names in the game's package; an unknown one fails the test.
     */
    private static Class<?> type(String name) {
        try {
            return Class.forName("unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Converts a buffer to a Java string up to its terminator, as the game measures it.
     */
    static String text(CStringBuffer text) {
        return GameBoard.toJavaString(text, 0, GameBoard.stringLength(text.bytes));
    }
}
