/*
 * Holds one vibration settings object, created together with the holder.
 */
package unnamed;

public final class DataHolder {
    public VibrationSettings vibration = new VibrationSettings();
}
