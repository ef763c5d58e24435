/*
 * Boots the app under Robolectric with native graphics and the Host holder shadow, lets it run for
 * 100 ms, then checks that frames were drawn, that the world clock moved by exactly the waited
 * time, and that the first scene's object finished loading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app starts as the start command starts it: the loop ticks and the first scene is asked for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class StartTest {
    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void loopTicksAndFirstSceneIsRequested() {
        host = new Host();
        long frames = host.activity.frames;
        long position = GameBoard.context.world.clock.position;
        host.waitMs(100);
        assertTrue(host.activity.frames > frames);
        assertEquals(position + 100, GameBoard.context.world.clock.position);
        // A first start opens the language picker, whose archive object is loaded.
        SceneController scene = (SceneController) GameBoard.context.world.currentScreen;
        assertEquals(31, scene.sceneType);
        assertTrue(scene.sceneStack.isDone());
    }
}
