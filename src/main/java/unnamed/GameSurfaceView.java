/*
 * Connects the Android surface callbacks to the game. The first time its own surface is created
 * while the activity is not running, it builds a new GameContext, a renderer clipped to 320 by
 * 427, and the main screen, then starts the activity's thread. Later size changes are queued as
 * input event 10 while the game runs.
 */
package unnamed;

import android.content.Context;
import android.view.SurfaceHolder;

public final class GameSurfaceView extends GameView implements android.view.SurfaceHolder.Callback {
    public final SurfaceHolder holder;

    public GameSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {
        // Comparing against the stored holder skips callbacks that belong to any other surface.
        if (GameBoard.activity.running && holder == changed) {
            GameBoard.getInput().enqueue(10, (short)0, (short)0, (short)0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (holder == surfaceHolder && !GameBoard.activity.running) {
            GameBoard.context = new GameContext();

            CanvasRenderer canvasRenderer = new CanvasRenderer(new int[]{320, 427, 24});
            GameBoard.renderer = canvasRenderer;
            canvasRenderer.setClipBounds((short)0, (short)0, (short)320, (short)427);
            GameBoard.gameScreen = new GameScreen2();
            GameBoard.activity.thread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
