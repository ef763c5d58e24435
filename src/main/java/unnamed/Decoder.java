package unnamed;

public abstract class Decoder {
    /**
     * Subclasses fill buffer up to length. By default onSignal ignores the signal.
     */
    public abstract int read(byte[] buffer, int length);

    public void onSignal(short signal) {}
}
