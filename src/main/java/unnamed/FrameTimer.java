/*
 * Captures uptime in milliseconds at creation; the mark starts there and the last time starts at
 * -1.
 */
package unnamed;

import android.os.SystemClock;

public final class FrameTimer {
    public long startTime = SystemClock.uptimeMillis();
    public long lastTime = -1;
    public long markTime = this.startTime;
}
