package unnamed;

import android.content.Context;
import android.view.SurfaceHolder;

import ca.jamdat.flight.bejeweled_qvga_na.FlAndroidEntryPoint;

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
        if (GameBoard.entryPoint.running && holder == sh) {
            GameBoard.getInput().dispatchCommand(10, (short)0, (short)0, (short)0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // Setup runs only for this view's surface and only before the loop starts. A surface
        // created again later keeps the existing state.
        if (holder == surfaceholder && !GameBoard.entryPoint.running) {
            Thread.currentThread();
            FlAndroidEntryPoint flandroidentrypoint = GameBoard.entryPoint;
            GameBoard.gameState =  new GameContext();

            int ai[] = new int[3];
            ai[0] = 320;
            ai[1] = 427;
            ai[2] = 24;
            CanvasRenderer canvasrenderer = new CanvasRenderer(ai);
            GameBoard.assets = null;
            GameBoard.assets = canvasrenderer;
            ((CanvasRenderer)GameBoard.assets).setViewport((short)0, (short)0, (short)320, (short)427);
            LayoutNode world = GameBoard.gameState.world;
            if (world != null)
            {
                world.invalidate();
            }
            GameBoard.mainScreen = new GameScreen();
            // A thread can be started only once, so this call must stay behind the running check.
            flandroidentrypoint.thread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

    }
}
