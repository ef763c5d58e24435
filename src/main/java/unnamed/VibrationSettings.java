/*
 * Looks up the Android vibrator system service through the game activity on construction;
 * vibrationEnabled starts false.
 */
package unnamed;

import android.os.Vibrator;

public final class VibrationSettings
{
    // Instance fields

    public boolean vibrationEnabled;
    public Vibrator vibrator;

    // Constructors

    public VibrationSettings()
    {
        vibrator = (Vibrator)GameBoard.activity.getSystemService("vibrator");
    }

}
