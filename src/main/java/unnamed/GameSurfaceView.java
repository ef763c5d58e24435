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
    public void surfaceChanged(SurfaceHolder sh, int i, int j, int k) {
        // Resize notices go out as command 10 only once the game loop runs, and only for this
        // view's own surface.
        if (GameBoard.activity.running && holder == sh) {
            GameBoard.getInput().enqueue(10, (short)0, (short)0, (short)0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // Setup runs only for this view's surface and only before the loop starts. A surface
        // created again later keeps the existing state.
        if (holder == surfaceholder && !GameBoard.activity.running) {
            Thread.currentThread();
            FlAndroidEntryPoint flandroidentrypoint = GameBoard.activity;
            GameBoard.context =  new GameContext();

            int ai[] = new int[3];
            ai[0] = 320;
            ai[1] = 427;
            ai[2] = 24;
            CanvasRenderer canvasrenderer = new CanvasRenderer(ai);
            GameBoard.renderer = null;
            GameBoard.renderer = canvasrenderer;
            ((CanvasRenderer)GameBoard.renderer).setOrigin((short)0, (short)0, (short)320, (short)427);
            LayoutNode world = GameBoard.context.world;
            if (world != null)
            {
                world.invalidate();
            }
            GameBoard.gameScreen = new GameScreen2();
            // A thread can be started only once, so this call must stay behind the running check.
            flandroidentrypoint.thread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

    }
}
