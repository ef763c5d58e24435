package unnamed;

/**
 * Abstract line measurement; subclasses decide how the three flags affect it.
 */
public abstract class Measurer
{
    public abstract int measureLine(FrameData frame, byte buffer, boolean underline, boolean trailingSpace, boolean selectionBg);
}
