/*
 * Runnable that prepares an Android Looper on its own thread, publishes a ToastHandler bound to
 * that looper as the screen's uiHandler, then runs the message loop until the looper quits.
 */
package unnamed;

import android.os.Looper;

public final class LooperThread implements Runnable
{
    // Constructors

    public LooperThread(ResultScreen screen)
    {
        this.owner = screen;
    }

    // Overridden methods

    @Override
    public final void run()
    {
        Looper.prepare();
        owner.uiHandler = new ToastHandler(this);
        Looper.loop();
    }

    // Instance fields

    public final ResultScreen owner;
}
