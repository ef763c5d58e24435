package unnamed;

public final class DataHolder {
    public VibrationSettings store = new VibrationSettings();
}
