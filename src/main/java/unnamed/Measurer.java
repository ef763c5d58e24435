/*
 * Declares one abstract int measure of a byte against font frame data.
 */
package unnamed;

public abstract class Measurer
{
    public abstract int measureLine(FrameData font, byte ch, boolean first, boolean last, boolean tightEnd);
}
