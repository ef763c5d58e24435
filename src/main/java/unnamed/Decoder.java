package unnamed;

public abstract class Decoder {
    /**
     * Subclasses fill buffer up to length.
     */
    public abstract int read(byte[] buffer, int length);
}
