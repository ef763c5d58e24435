package unnamed;

public abstract class AnimatedNode extends Entity
{
    // Instance fields

    public int[] values;
    public Entity parent;
    public int delay;
    public byte phase;
    public byte tick;
    public byte flipState;

    // Constructors

    public AnimatedNode()
    {
        // Twelve slots. getValue reads slot 0 and adds slot 4 when flipState is nonzero.
        this.values = new int[12];
    }

    // Methods

    public final void attach(Entity owner, int duration)
    {
        this.parent = owner;
        this.delay = duration;
        tick = 0;
        phase = 0;
    }

    public void restoreState(ObjectDecoder decoder)
    {
        this.parent = (Entity)decoder.readValue((byte)0, true, false);
        this.delay = decoder.reader.readInt();
        setFlipped(decoder.reader.readByte() != 0);
    }

    public final void setFlipped(boolean flip)
    {
        // A flip state of 0 stands for a flipped node
        if(flip != (flipState == 0))
        {
            flipState = flip ? (byte)0 : (byte)1;
            tick = 0;
        }
    }

    public final int getValue()
    {
        if(flipState != 0)
        {
            return values[4] + values[0];
        }

        return values[0];
    }

    @Override
    public abstract void onMove(int timeDelta, int frameDelta);


}
