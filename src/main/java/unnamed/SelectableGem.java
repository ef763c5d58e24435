/*
 * A pressable item that keeps enabled, highlighted and pressed flags and reports each change
 * through dispatchEvent: -127 for the highlight, -126 for enabled, and -125 for pressed with 1, 0,
 * 3 for a cancel, or 2 for a repeat tick. Touch and key events reach it through acceptsEvent. With
 * autoRepeat, a press registers the gem on the world clock, and onMove sends repeat ticks until
 * the release removes it again. resolveTarget hands callers the linked target only while the gem
 * is enabled.
 */
package unnamed;

public final class SelectableGem extends GroupNode
{
    public boolean pressed;
    public boolean highlighted;
    public boolean enabled;
    public boolean autoRepeat;
    public byte state;
    public short command;
    public LayoutNode target;
    public int repeatTimer;

    private void setPressedState(boolean flag)
    {
        pressed = flag;
        if(autoRepeat)
        {
            if(flag)
            {
                // Starting at -350 delays the first tick until more than 500 of elapsed time has
                // passed. Later ticks come each time another 150 is passed.
                repeatTimer = -350;
                start();
            } else
            {
                // Removing the gem from the clock stops the onMove calls, so no ticks follow a
                // release.
                GameBoard.context.world.clock.removeChild(this);
            }
        }
    }

    @Override
    public void readFrom(ObjectDecoder objectdecoder)
    {
        // Fields are read in stream order: target, enabled byte, state byte, command, autoRepeat
        // byte.
        super.readFrom(objectdecoder);
        target = (LayoutNode)objectdecoder.readValue((byte)67, true, false);
        enabled = objectdecoder.reader.readByte() != 0;
        state = objectdecoder.reader.readByte();
        command = objectdecoder.readShort();
        autoRepeat = objectdecoder.reader.readByte() != 0;
    }

    /**
     * Does nothing on a disabled gem. Event -124 is sent only while highlighting with flag1 set,
     * and it carries flag2 as 1 or 0.
     */
    public void setHighlight(boolean flag, boolean flag1, boolean flag2)
    {
        if(enabled)
        {
            if(flag != highlighted)
            {
                highlighted = flag;
                dispatchEvent(this, -127, flag ? 1 : 0);
            }
            if(flag && flag1)
                dispatchEvent(this, -124, flag2 ? 1 : 0);
        }
    }

    public void setEnabled(boolean flag)
    {
        if(flag != enabled)
        {
            // The cancel and the unhighlight run before enabled is cleared, because setHighlight
            // does nothing once the gem is disabled.
            if(!flag)
            {
                if(pressed)
                {
                    setPressedState(false);
                    dispatchEvent(this, -125, 3);
                }
                setHighlight(false, false, true);
            }
            enabled = flag;
            dispatchEvent(this, -126, enabled ? 1 : 0);
            // If the focus lies inside this gem, it moves onto the gem itself.
            if(!enabled && isAncestorOf(GameBoard.context.world.focusNode))
                GameBoard.context.world.setFocus(this);
        }
    }

    public void setPressed(boolean flag)
    {
        if(!enabled)
            return;
        if(flag != pressed)
        {
            setPressedState(flag);
            dispatchEvent(this, -125, flag ? 1 : 0);
        }
    }

    @Override
    public boolean acceptsEvent(LayoutNode source, int type, int value)
    {
        boolean flag = true;
        // For events -121 to -119 with value 5, -121 releases and the other two press. A disabled
        // gem cannot be pressed, so it passes the key on to its parents (the scene's soft key).
        if(enabled && type >= -121 && type <= -119 && value == 5)
        {
            setPressed(type != -121);
            return flag;
        }
        switch(type)
        {
        default:
            flag = super.acceptsEvent(source, type, value);
            break;

        // A release un-presses only a gem that is enabled and highlighted.
        case -118: 
            if(enabled && highlighted)
                setPressed(false);
            break;

        case -117: 
        // A press or a drag both highlights the gem (sending -124 with 1) and presses it.
        case -116: 
            if(enabled)
            {
                setHighlight(true, true, flag);
                setPressed(flag);
            }
            break;

        // These two events cancel a press with code 3 without checking enabled.
        case -115: 
        case -114: 
            if(pressed)
            {
                setPressedState(false);
                dispatchEvent(this, -125, 3);
            }
            break;
        }
        return flag;
    }

    @Override
    public void onMove(int position, int delta)
    {
        repeatTimer += delta;
        if(repeatTimer > 150)
        {
            dispatchEvent(this, -125, 2);
            repeatTimer = 0;
        }
    }

    @Override
    public LayoutNode resolveTarget()
    {
        // A disabled gem, or one with no target, resolves to itself.
        return !enabled || target == null ? this : target;
    }

    public SelectableGem()
    {
        // -1 stays in place until readFrom reads the real state.
        state = -1;
        ignoresTouch = false;
    }
}
