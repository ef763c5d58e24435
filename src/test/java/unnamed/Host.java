/*
 * Runs the game Activity under Robolectric and gives tests a frame-by-frame handle on it. The
 * constructor builds the Activity, swaps in a surface holder whose canvas draws into bitmaps and
 * replays the surface callbacks that start the loop. Time moves only in waitMs, which advances the
 * main looper clock in 20 ms frames and then waits in settle until the loop has run twice. Input
 * goes through the view's own handlers, and onLoop and read run code on the loop thread by hooking
 * an Entity into the world clock. stop destroys the Activity, which ends the loop.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric: creates the Activity, plays its surface (the holder's
 * callbacks and a Bitmap-backed canvas), moves the clock in 20 ms frames and feeds input through
 * the real view. Each step waits until the game loop has run on what the step did.
 */
public final class Host {
    public static final int WIDTH = 320, HEIGHT = 427, FRAME = 20;

    /** Hands out a canvas on a back bitmap; a posted frame is copied to the screen bitmap. */
    public static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Two bitmaps of the game's 320 by 427 size: the game draws into back, and only finished
         * frames reach screen.
         */
        final Bitmap back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            return new Canvas(back);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The copy runs under the screen lock, as does the copy in screen(), so a test never
            // reads a half-copied frame.
            synchronized (screen) {
                new Canvas(screen).drawBitmap(back, 0, 0, null);
            }
        }
    }

    /**
     * Replacing getHolder makes every SurfaceView hand out its own Holder, which the constructor
     * later casts to.
     */
    @Implements(SurfaceView.class)
    public static class HolderShadow extends ShadowSurfaceView {
        final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    public final ActivityController<FlAndroidEntryPoint> controller;
    public final FlAndroidEntryPoint activity;
    public final GameSurfaceView view;
    public final Holder holder;
    private String lastToast;
    private volatile Throwable loopError;

    public Host() {
        // The device plays every sound: each raw resource is known as a 200 ms sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // setup takes the Activity through creation, start and resume; the loop is still not
        // running at that point.
        controller = Robolectric.buildActivity(FlAndroidEntryPoint.class).setup();
        activity = controller.get();
        // The loop's sleep only spends real time (the clock is the host's), so it is kept short.
        GameBoard.defaultDelay = 1;
        view = activity.surfaceView;
        holder = (Holder) view.holder;
        // An error on the loop thread is kept so settle can fail the waiting test instead of
        // waiting until its deadline.
        activity.thread.setUncaughtExceptionHandler((thread, error) -> {
            loopError = error;
            error.printStackTrace();
        });
        // The surface callbacks and window focus are replayed by hand; surfaceCreated is where the
        // loop starts.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 1, WIDTH, HEIGHT);
        view.onWindowFocusChanged(true);
        settle();
    }

    /** Waits until the loop has completed two frames begun after the last action. */
    public void settle() {
        // One deadline of 60 s of real time covers both the wait for the loop to start and the
        // wait for its frames.
        long until = System.currentTimeMillis() + 60000;
        while (!activity.running && System.currentTimeMillis() < until) {
            sleep();
        }
        // Two frames rather than one: the frame in progress when start is read may have begun
        // before the action, while the second surely begins after it.
        long start = activity.frames;
        // If the loop stops, the wait ends at once without error unless an error was recorded.
        while (activity.running && activity.frames < start + 2) {
            if (loopError != null) {
                throw new IllegalStateException("the game loop stopped", loopError);
            }
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("the game loop does not run");
            }
            sleep();
        }
        // Runs what the loop posted to the main thread, such as toasts, before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs an action on the game loop's thread between two frames, and waits for it. */
    public void onLoop(Runnable action) {
        // Single-element arrays carry the failure and the done flag out of the anonymous Entity.
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        // The clock calls onMove only while the world ticks, which needs time to pass, so waiting
        // is done with waitMs rather than plain sleeping.
        GameBoard.context.world.clock.addChild(new Entity() {
            @Override
            public void onMove(int position, int delta) {
                // Removing itself first makes the action run once even if it throws or takes
                // longer than a frame.
                GameBoard.context.world.clock.removeChild(this);
                try {
                    action.run();
                } catch (Throwable error) {
                    // Caught so the loop thread keeps running; the error is raised in the caller
                    // as an AssertionError instead.
                    failure[0] = error;
                }
                done[0] = true;
            }
        });
        while (!done[0]) {
            waitMs(FRAME);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Reads a value on the loop's thread between two frames. */
    public <T> T read(java.util.function.Supplier<T> value) {
        // The value travels back through a one-element array filled on the loop thread.
        Object[] result = new Object[1];
        onLoop(() -> result[0] = value.get());
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** First start: English in the language picker, then the splash up to the main menu. */
    public void toMainMenu() {
        // 300 ms for the language picker to appear, select for English, then 9.5 s for the splash
        // to reach the main menu.
        waitMs(300);
        press("select");
        waitMs(9500);
    }

    /** Moves the clock on in 20 ms frames. */
    public void waitMs(int ms) {
        // Whole frames only: waitMs(30) runs two frames, 40 ms. waitMs(0) runs none and does not
        // settle.
        for (int t = 0; t < ms; t += FRAME) {
            // Advancing the looper also moves SystemClock, which the loop reads as uptimeMillis,
            // so each frame gives the world a 20 ms tick.
            ShadowLooper.idleMainLooper(FRAME, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /**
     * Maps script key names to Android key codes; a single digit counts up from KEYCODE_0, and any
     * other name throws.
     */
    public static int keyCode(String name) {
        switch (name) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "select": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "softleft": return KeyEvent.KEYCODE_SOFT_LEFT;
            case "softright": return KeyEvent.KEYCODE_SOFT_RIGHT;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "clear": return KeyEvent.KEYCODE_DEL;
            case "star": return KeyEvent.KEYCODE_STAR;
            case "pound": return KeyEvent.KEYCODE_POUND;
            default:
                if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                    return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
                }
                throw new IllegalArgumentException("unknown key " + name);
        }
    }

    /**
     * Events go straight to the view's handler, stamped with the current clock, and settle waits
     * for the loop to take them.
     */
    public void keyDown(String name) {
        int code = keyCode(name);
        view.onKeyDown(code, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 0));
        settle();
    }

    public void keyUp(String name) {
        int code = keyCode(name);
        view.onKeyUp(code, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** A key press: down, one frame, up, one frame. */
    public void press(String name) {
        // A frame after each half keeps the down and the up in separate loop passes.
        keyDown(name);
        waitMs(FRAME);
        keyUp(name);
        waitMs(FRAME);
    }

    /**
     * The key stays down for ms of clock time, the way startEntry holds 0 for over 3 s.
     */
    public void hold(String name, int ms) {
        keyDown(name);
        waitMs(ms);
        keyUp(name);
        waitMs(FRAME);
    }

    /**
     * Each touch event is settled before the next, so each one reaches the loop on its own.
     */
    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        settle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        waitMs(FRAME);
        touch(MotionEvent.ACTION_UP, x, y);
        waitMs(FRAME);
    }

    /** Drags from one point to another in frames of 10 pixels. */
    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // One step per 10 pixels along the longer axis, at least one. Example: 0,0 to 35,10 gives
        // 3 steps, moving through 11,3 and 23,6 to 35,10.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 10);
        for (int i = 1; i <= steps; i++) {
            waitMs(FRAME);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        waitMs(FRAME);
    }

    /** A trackball roll of dx, dy steps, or a click with dx = dy = 0. */
    public void ball(float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // A zero roll is a click: down, a frame, then up.
        if (dx == 0 && dy == 0) {
            trackball(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            settle();
            waitMs(FRAME);
            trackball(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        } else {
            trackball(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0));
        }
        settle();
        waitMs(FRAME);
    }

    /** Delivers a trackball event and, as the framework does, recycles it afterwards. */
    private void trackball(MotionEvent event) {
        // Recycling after delivery returns the event to the pool; the view must not keep it.
        view.onTrackballEvent(event);
        event.recycle();
    }

    /**
     * Window focus is what the view turns into the game's focus events; an extra frame lets the
     * world react.
     */
    public void focus(boolean on) {
        view.onWindowFocusChanged(on);
        settle();
        waitMs(FRAME);
    }

    public Bitmap screen() {
        // The copy is taken under the same lock the post uses.
        synchronized (holder.screen) {
            return holder.screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /**
     * Writes the current screen bitmap to the file as PNG.
     */
    public void shot(String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The scene on show: its type and class, or what the loop is waiting for. */
    public String scene() {
        // Describes the state for failure messages: the current scene, any archive objects still
        // loading and any new toast.
        GameScreen world = GameBoard.context.world;
        ScreenNode current = world.currentScreen;
        String text = current == null ? "no scene" : current instanceof SceneController
                ? "scene " + ((SceneController) current).sceneType + " (" + current.getClass().getSimpleName() + ")"
                : current.getClass().getSimpleName();
        if (!GameBoard.context.pendingLoads.isEmpty()) {
            text += ", loading " + GameBoard.context.pendingLoads.size() + " archive object(s)";
        }
        // A toast is reported only when its text differs from the last one reported, so each toast
        // shows once across calls.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(lastToast)) {
            lastToast = toast.toString();
            text += ", toast \"" + lastToast + "\"";
        }
        return text;
    }

    /** Runs one step of a script; see the README for the words. */
    public void step(String step) throws Exception {
        // Words are separated by whitespace; the first names the action, and points are written as
        // x,y.
        String[] w = step.trim().split("\\s+");
        switch (w[0]) {
            case "wait": waitMs(Integer.parseInt(w[1])); break;
            case "hold": hold(w[1], Integer.parseInt(w[2])); break;
            case "keydown": keyDown(w[1]); break;
            case "keyup": keyUp(w[1]); break;
            case "tap": { String[] p = w[1].split(","); tap(Integer.parseInt(p[0]), Integer.parseInt(p[1])); break; }
            case "drag": {
                String[] a = w[1].split(","), b = w[2].split(",");
                drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(b[0]), Integer.parseInt(b[1]));
                break;
            }
            case "ball": {
                switch (w[1]) {
                    // Direction words give a one-step roll; any other word gives a click.
                    case "up": ball(0, -1); break;
                    case "down": ball(0, 1); break;
                    case "left": ball(-1, 0); break;
                    case "right": ball(1, 0); break;
                    default: ball(0, 0); break;
                }
                break;
            }
            // Only "off" removes focus; any other word gives it.
            case "focus": focus(!w[1].equals("off")); break;
            case "shot": shot(w[1]); break;
            // Any other first word is a key name, so a bare key name is a press.
            default: press(w[0]); break;
        }
    }

    /**
     * Destroying the Activity stops and joins the loop, which then sends the world its quit event.
     */
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** From now on, every sound the game loads is added to the list the call returns. */
    public java.util.List<org.robolectric.shadows.util.DataSource> recordSounds() {
        // The provider can run on whichever thread loads the sound, so the list is a concurrent
        // one the test can read meanwhile.
        java.util.List<org.robolectric.shadows.util.DataSource> sounds = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        return sounds;
    }

    /** The sound of the raw resource NAME, as the game loads it. */
    public org.robolectric.shadows.util.DataSource sound(String name) {
        // getIdentifier returns 0 for an unknown name, so the resulting source will not match any
        // sound the game loads.
        int id = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
        return org.robolectric.shadows.util.DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + id);
    }
}
