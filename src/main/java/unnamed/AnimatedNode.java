/*
 * Abstract base for an entity that drives one numbered attribute of a target entity from an array
 * of integer values. attach and restoreState bind the target and attribute number; restoreState
 * reads the target, then an int attribute, then a mode byte. getValue gives slot 0, plus slot 4
 * for relative nodes. Subclasses supply onMove.
 */
package unnamed;

public abstract class AnimatedNode extends Entity
{
    // Instance fields

    public int[] values;
    public Entity target;
    public int attribute;
    public byte phase;
    public byte tick;
    public byte relative;

    // Constructors

    public AnimatedNode()
    {
        // Twelve slots. getValue reads slot 0 and adds slot 4 when relative is nonzero.
        this.values = new int[12];
    }

    // Methods

    public final void attach(Entity target, int attribute)
    {
        this.target = target;
        this.attribute = attribute;
        // Rebinding restarts the node from tick 0 and phase 0, whatever it was bound to before.
        tick = 0;
        phase = 0;
    }

    public void restoreState(ObjectDecoder decoder)
    {
        this.target = (Entity)decoder.readValue((byte)0, true, false);
        this.attribute = decoder.reader.readInt();
        setAbsolute(decoder.reader.readByte() != 0);
    }

    public final void setAbsolute(boolean absolute)
    {
        // relative is 0 for an absolute node
        if(absolute != (relative == 0))
        {
            relative = absolute ? (byte)0 : (byte)1;
            // Only a real mode change resets tick; passing the current mode leaves tick as it is.
            tick = 0;
        }
    }

    public final int getValue()
    {
        if(relative != 0)
        {
            return values[4] + values[0];
        }

        return values[0];
    }

    @Override
    public abstract void onMove(int position, int delta);


}
