/*
 * Runs the game on its own thread against a world, input queue, frame timer and renderer kept in
 * GameBoard. onCreate creates the loop thread and the surface view, but starts neither. Each pass
 * of run drains queued input into the world, feeds pending archive decoders, ticks the world by
 * the milliseconds elapsed since the last pass and redraws when asked to. onDestroy stops and
 * joins the loop before sending the world its last event, so the world is never touched by two
 * threads at once.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.util.Vector;

/**
 * The Activity: shows the game's surface view, and its thread runs the game loop once the surface
 * is created (GameSurfaceView.surfaceCreated builds the context and starts it).
 */
public final class FlAndroidEntryPoint extends Activity implements Runnable {
    /**
     * Volatile because onDestroy clears it on the UI thread while run polls it on the loop thread;
     * a Host polls it to know the loop is up.
     */
    public volatile boolean running;
    public Thread thread;
    public boolean loopStarted;
    public int loopMode;
    public boolean inputEnabled;
    public GameSurfaceView surfaceView;
    /** Frames completed by the loop, for whoever waits on it. */
    public volatile long frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameBoard.activity = this;
        // Only created here; per the class comment it is started once the surface exists, so run
        // never sees a missing context.
        thread = new Thread(this);
        surfaceView = new GameSurfaceView(this);
        setContentView(surfaceView);
        surfaceView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // The loop stops first; the world then gets the quit event (-68) on this thread, which
        // lets the current scene save once.
        if (running) {
            // Setting running to false ends run after its current pass; join then waits for that
            // pass to return.
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            // Read only after join, so the loop thread can no longer be dispatching to the world.
            GameScreen world = GameBoard.context.world;
            world.dispatchEvent(world, -68, -1);
        }
        super.onDestroy();
    }

    @Override
    public void run() {
        // Captured once: the world, queue and timer stay the same objects for the whole life of
        // the loop.
        GameScreen world = GameBoard.context.world;
        EventQueue input = GameBoard.getInput();
        FrameTimer timer = GameBoard.getFrameTimer();
        loopStarted = true;
        inputEnabled = true;
        running = true;
        // Seeding lastTime here makes the first pass see an elapsed time near zero rather than the
        // whole uptime.
        timer.lastTime = SystemClock.uptimeMillis();
        while (running) {
            long now = SystemClock.uptimeMillis();
            // The queue is a ring of 8 events guarded by input.lock; one event is taken per lock
            // hold and handled with the lock released, so the producing thread is not held up
            // while the world reacts.
            while (true) {
                long event;
                synchronized (input.lock) {
                    if (input.count <= 0) {
                        break;
                    }
                    event = input.events[input.offset];
                    input.offset = (input.offset + 1) % 8;
                    input.count--;
                }
                // Each long packs four 16-bit fields: type in bits 48 to 63, then x, y, and key in
                // the lowest 16 bits; the short casts keep the sign of x, y and key.
                handleEvent(world, (int) (event >> 48), (short) (event >> 32), (short) (event >> 16), (short) event);
            }
            // Decoders run in order; one that is not done after its load() blocks the rest until a
            // later pass, and only a finished decoder is removed.
            Vector loads = GameBoard.context.pendingLoads;
            while (!loads.isEmpty()) {
                ObjectDecoder decoder = (ObjectDecoder) loads.elementAt(0);
                decoder.load();
                if (!decoder.isDone()) {
                    break;
                }
                loads.removeElementAt(0);
            }
            int elapsed = (int) (now - timer.lastTime);
            // With no time passed (several passes inside one clock step) or a stopped world, no
            // tick happens. Example: lastTime 1000, now 1020 gives onMove(1020, 20).
            if (elapsed > 0 && world.running) {
                world.onMove((int) now, elapsed);
            }
            // Updated even when no tick ran, so time spent stopped is not passed to onMove on the
            // next running pass.
            timer.lastTime = now;
            if (world.needsRedraw) {
                draw(world);
            }
            // Counted after the redraw, so a waiter that sees the count rise knows the whole pass,
            // input included, has run.
            frames++;
            try {
                Thread.sleep(GameBoard.defaultDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Turns one queued event into world or touch calls; x and y are packed once into data for the
     * touch dispatches.
     */
    private void handleEvent(GameScreen world, int type, short x, short y, short key) {
        SoundManager touch = GameBoard.getTouch();
        int data = GameBoard.pack(x, y, (byte) 0);
        switch (type) {
            case 2:
            case 3:
                // Types 2 and 3 share the key handler and differ only in the flag, true for 3.
                world.handleKey(key, type == 3);
                break;
            case 4:
            case 5:
                // Types 4 and 5 always report key 37, whatever key the event carried.
                world.handleKey(37, type == 5);
                break;
            case 14:
                // Type 14 sends the key with false and then true within the same pass.
                world.handleKey(key, false);
                world.handleKey(key, true);
                break;
            case 12:
                if (touch.touchEnabled) {
                    // The node under the point is kept in nodes[0] so types 11 and 13 dispatch to
                    // the same node; 13 clears it afterwards.
                    touch.nodes[0] = world.findAt(x, y);
                    touch.dispatch(touch.nodes[0], (byte) -117, data, (byte) 0);
                }
                break;
            case 11:
                touch.dispatch(touch.nodes[0], (byte) -116, data, (byte) 0);
                break;
            case 13:
                touch.dispatch(touch.nodes[0], (byte) -118, data, (byte) 0);
                touch.nodes[0] = null;
                break;
            case 6:
            case 8:
                // Focus lost: the scene pauses (a game opens its pause menu), then
                // GameScreen.stopRunning stops the ticking and releases the held key.
                if (world.running && world.currentScreen instanceof SceneController) {
                    ((SceneController) world.currentScreen).pause();
                }
                // Runs for types 6 and 8 even when the world is not running or the scene is no
                // SceneController.
                world.stopRunning();
                break;
            case 7:
            case 9:
                world.startRunning();
                break;
            case 10:
                // Type 10 only marks a redraw; the drawing itself happens later in the same pass.
                world.needsRedraw = true;
                break;
            default:
                break;
        }
    }

    private void draw(GameScreen world) {
        SurfaceHolder holder = surfaceView.holder;
        Canvas canvas = holder.lockCanvas();
        // With no canvas, needsRedraw stays set, so the next pass tries to draw again.
        if (canvas == null) {
            return;
        }
        CanvasRenderer renderer = (CanvasRenderer) GameBoard.renderer;
        renderer.canvas = canvas;
        renderer.originX = 0;
        renderer.originY = 0;
        // The clip covers the whole 320 by 427 area, the same size the Host surface uses.
        renderer.setClipBounds((short) 0, (short) 0, (short) 320, (short) 427);
        canvas.drawColor(0xff000000);
        // Cleared before world.draw, so a redraw requested while drawing survives into the next
        // pass.
        world.needsRedraw = false;
        world.draw(renderer);
        holder.unlockCanvasAndPost(canvas);
    }
}
