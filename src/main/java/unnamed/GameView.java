/*
 * Turns key, touch, trackball and window-focus events on a surface view into coded entries for the
 * game's input queue. Key events go to a shared key handler. Touch and focus events are enqueued
 * with short coordinates. Trackball motion is scaled and summed into fractional remainders, then
 * released as one step event for each whole unit. The scale is read under a separate lock object.
 */
package unnamed;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class GameView extends SurfaceView {
    public float remainderX = 0.0f;
    public float remainderY = 0.0f;
    public float scale = 1.0f;
    public Object lock = new Object();

    public GameView(Context context) {
        super(context);
        // Uses the shared counter as this view's id and then increments it, so each new view gets
        // the next id.
        setId(GameBoard.defaultDelay++);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The key character map is loaded only once and then shared by later views.
        if (GameBoard.keyCharMap == null) {
            GameBoard.keyCharMap = KeyCharacterMap.load(0);
        }
    }

    public final float getScale() {
        float current;
        synchronized (this.lock) {
            current = this.scale;
        }
        return current;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Code 2 marks a key press and code 3 below marks a release; the repeat count and meta
        // state are passed on unchanged.
        return GameBoard.handleKey(2, keyCode, keyEvent.getRepeatCount(), keyEvent.getMetaState());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return GameBoard.handleKey(3, keyCode, keyEvent.getRepeatCount(), keyEvent.getMetaState());
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Float coordinates are truncated to short before they are queued.
        short x = (short) motionEvent.getX();
        short y = (short) motionEvent.getY();
        switch (action) {
            // Down (0) and pointer-down (5) enqueue 12, up, cancel and pointer-up (1, 3, 6)
            // enqueue 13, and move (2) enqueues 11 without the touch call.
            case 0:
            case 5:
                GameBoard.getTouch();
                GameBoard.getInput().enqueue(12, x, y, (short) 0);
                break;
            case 1:
            case 3:
            case 6:
                GameBoard.getTouch();
                GameBoard.getInput().enqueue(13, x, y, (short) 0);
                break;
            case 2:
                GameBoard.getInput().enqueue(11, x, y, (short) 0);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {
        EventQueue input = GameBoard.getInput();
        if (motionEvent != null && input != null) {
            switch (motionEvent.getAction()) {
                case 0:
                    input.post(4, 37);
                    break;
                case 1:
                    input.post(5, 37);
                    break;
                case 2:
                    // Scaled motion accumulates, and each loop posts one step per whole unit while
                    // keeping the fraction; for example, a remainder of 0.4 plus 1.9 gives 2.3,
                    // which posts code 36 twice and leaves 0.3.
                    this.remainderX += motionEvent.getX() * getScale();
                    this.remainderY += motionEvent.getY() * getScale();
                    while (this.remainderX <= -1.0f) {
                        input.post(14, 35);
                        this.remainderX += 1.0f;
                    }
                    while (this.remainderX >= 1.0f) {
                        input.post(14, 36);
                        this.remainderX -= 1.0f;
                    }
                    while (this.remainderY <= -1.0f) {
                        input.post(14, 33);
                        this.remainderY += 1.0f;
                    }
                    while (this.remainderY >= 1.0f) {
                        input.post(14, 34);
                        this.remainderY -= 1.0f;
                    }
                    // Pauses 4 ms after each move event and ignores an interruption.
                    try {
                        Thread.sleep(4);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus while the loop runs queues 9 and then 7; losing focus queues 6 and then
        // 8, but only when the loop mode is zero or less.
        if (GameBoard.activity.loopStarted && hasFocus) {
            GameBoard.getInput().enqueue(9, (short) 0, (short) 0, (short) 0);
            GameBoard.getInput().enqueue(7, (short) 0, (short) 0, (short) 0);
        } else if (GameBoard.activity.loopMode <= 0 && GameBoard.activity.loopStarted && !hasFocus) {
            GameBoard.getInput().enqueue(6, (short) 0, (short) 0, (short) 0);
            GameBoard.getInput().enqueue(8, (short) 0, (short) 0, (short) 0);
        }
    }
}
