package unnamed;

public final class FrameAnimator extends Sprite
{
    // Instance fields

    public FrameData frames;
    public int frameIndex;
    public int[] frameBuffer;

    // Constructors

    public FrameAnimator()
    {
        frameBuffer = new int[1];
    }

    // Methods

    public final void setFrame(int index)
    {
        FrameData frames = this.frames;

        if(frames != null)
        {
            // frames holds eight shorts per frame, with width at offset 6 and height at 7. The
            // index wraps, so 24 shorts and index 5 give frame 2.
            int frame = index % (frames.frames.length >> 3);
            this.frameIndex = frame;
            short frameWidth = frames.frames[(frame << 3) + 6];
            short frameHeight = frames.frames[(frame << 3) + 7];
            // flipY keeps the current width and flipX keeps the current height instead of the
            // frame's.
            setSize(flipY ? this.width : frameWidth, flipX ? height : frameHeight);
        }
    }

    // Overridden methods

    @Override
    public final void onAttribute(int attribute, boolean direction, AnimatedNode attrSet)
    {
        if(attribute == 7)
        {
            if(direction)
            {
                int[] buffer = frameBuffer;

                for(int i = 0; i < 1; i++)
                {
                    // When flipState is nonzero, values[4] is added, matching
                    // AnimatedNode.getValue.
                    buffer[i] = attrSet.values[i];

                    if(attrSet.flipState != 0)
                    {
                        buffer[i] += attrSet.values[i + 4];
                    }
                }

                setFrame(buffer[0]);
            }
            else
            {
                // Writing back stores the current frame in values[4].
                int[] current = { frameIndex };

                for(int i = 0; i < 1; i++)
                {
                    attrSet.values[i + 4] = current[i];
                }
            }
        }
        else
        {
            super.onAttribute(attribute, direction, attrSet);
        }
    }

    @Override
    public final void readFrom(ObjectDecoder decoder)
    {
        this.image = null;
        super.readFrom(decoder);
        this.frames = (FrameData)decoder.readValue((byte)37, true, false);
        this.frameIndex = decoder.reader.readInt();
        this.setFrame(frameIndex);
    }

    @Override
    public final void draw(TiledRenderer tr)
    {
        if(frames != null)
        {
            frames.draw(frameIndex, tr, left, top, width, height, alpha, flipY, flipX);
        }
    }


}
