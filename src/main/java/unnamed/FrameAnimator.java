/*
 * A sprite that shows one frame of a FrameData table and sizes itself to that frame. setFrame
 * wraps the index into the frame count and takes the width and height from the frame's record.
 * readFrom loads the table and the starting index. onAttribute lets an AnimatedNode drive or
 * capture the frame through attribute 7.
 */
package unnamed;

public final class FrameAnimator extends Sprite
{
    // Instance fields

    public FrameData frames;
    public int frameIndex;

    // Methods

    public final void setFrame(int index)
    {
        FrameData frames = this.frames;

        if(frames != null)
        {
            // Each frame takes eight shorts, with the width at slot 6 and the height at slot 7.
            // For example, 40 shorts hold 5 frames, so index 7 becomes frame 2 and its width is
            // read from slot 22.
            int frame = index % (frames.frames.length >> 3);
            this.frameIndex = frame;
            short frameWidth = frames.frames[(frame << 3) + 6];
            short frameHeight = frames.frames[(frame << 3) + 7];
            // tileX keeps the current width and tileY keeps the current height instead of the
            // frame's.
            setSize(tileX ? this.width : frameWidth, tileY ? height : frameHeight);
        }
    }

    // Overridden methods

    @Override
    public final void onAttribute(int attribute, boolean apply, AnimatedNode animatedNode)
    {
        if(attribute == 7)
        {
            if(apply)
            {
                // getValue adds values[4] when the node is relative.
                setFrame(animatedNode.getValue());
            }
            else
            {
                // Capturing stores the current frame as the node's base for relative values.
                animatedNode.values[4] = frameIndex;
            }
        }
        else
        {
            super.onAttribute(attribute, apply, animatedNode);
        }
    }

    @Override
    public final void readFrom(ObjectDecoder decoder)
    {
        // image is cleared before the base class reads its fields.
        this.image = null;
        super.readFrom(decoder);
        this.frames = (FrameData)decoder.readValue((byte)37, true, false);
        this.frameIndex = decoder.reader.readInt();
        // setFrame re-applies the size for the loaded frame; with no frames it leaves frameIndex
        // as it was read.
        this.setFrame(frameIndex);
    }

    @Override
    public final void draw(TiledRenderer tr)
    {
        if(frames != null)
        {
            frames.draw(frameIndex, tr, left, top, width, height, alpha, tileX, tileY);
        }
    }


}
