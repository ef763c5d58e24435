/*
 * A horizontal gauge whose value rises and drains, with its behaviour chosen by mode. setMode
 * resets the counters and picks maxValue and the drain rate from the difficulty. advance drains
 * one unit whenever enough time has built up, and adjust changes the value by mode-specific rules.
 * These call refresh, which works out the phase, clamps the value, sizes the bar up to 189 pixels
 * and tints the parts. The LayoutNode fields must be set before setMode, and fill,
 * centerIndicator, endCap and startCap must be ToneState nodes for the tinting.
 */
package unnamed;

final public class Throttle
{
    public boolean fast;
    public LayoutNode gauge;
    public LayoutNode centerIndicator;
    public LayoutNode fill;
    public LayoutNode endCap;
    public LayoutNode statusIndicator;
    public LayoutNode startCap;
    public short[] tickTable;
    public int divisor;
    public int mode;
    public int value;
    public int phase;
    public int overflow;
    public LayoutNode topLabel;
    public int initialValue;
    public int maxValue;
    public int timeLimit;
    // Stops the gauge: set when it runs full or empty, and by the board and the scene while they
    // animate; setMode clears it.
    public boolean locked;
    // Shows the extra gauge parts PlayScreen hides in buildScene; nothing sets it, so they stay hidden.
    public boolean detailed;
    public int tickInterval;
    public int tickProgress;
    public int tickCount;
    public int elapsedTime;

    public Throttle()
    {
        // tickTable maps the shown value, in bands of 6, to the tint frame that applyTicks uses;
        // mode stays -1 until setMode.
        this.tickTable = new short[6];
        this.mode = -1;
        this.phase = 0;
        this.tickTable[0] = 5;
        this.tickTable[1] = 6;
        this.tickTable[2] = 7;
        this.tickTable[3] = 8;
        this.tickTable[4] = 4;
        this.tickTable[5] = 2;
    }

    private void applyTicks(int frame)
    {
        // The tint for a frame is the short[] at value frame + 36 of sprite 9, so frame 7 reads
        // value 43.
        short[] offsets = (short[])((GameScreen2)GameBoard.context.world).getSprite((byte)9, true).getValue(frame + 36);
        ((ToneState)fill).setRgb(offsets);
        ((ToneState)centerIndicator).setRgb(offsets);
        ((ToneState)endCap).setRgb(offsets);
        ((ToneState)startCap).setRgb(offsets);
    }

    public final void refresh()
    {
        // Phase is 1 when value reaches maxValue, or when value is positive (or mode is 1) and
        // tickCount has reached it. Otherwise phase is 0 in that positive-or-mode-1 case, and for
        // the rest it is 3 once tickCount has reached maxValue, else 2.
        if(value >= maxValue)
            phase = 1;
        else if(value > 0 || mode == 1)
        {
            if(tickCount >= maxValue)
                phase = 1;
            else
                phase = 0;
        }
        else if(tickCount >= maxValue)
            phase = 3;
        else
            phase = 2;

        // A locked gauge only redraws in phase 0, and any other phase locks it unless mode is 3.
        if(!locked || phase == 0)
        {
            int shown = value;
            if(value < 0)
                shown = 0;
            else if(value > maxValue * 2)
                value = maxValue * 2;

            if(phase != 0 && mode != 3)
                locked = true;

            if(shown > maxValue)
                shown = maxValue;

            // Bar width scales the capped value to 189 pixels: a value of 60 out of 120 gives 94,
            // so the end cap moves to x 96.
            int barWidth = shown * 189 / maxValue;
            endCap.setPosition((short)(barWidth + 1 + 1), (short)2);
            fill.setSize((short)barWidth, (short)11);
            statusIndicator.setSize((short)barWidth, (short)9);
            if(mode == 2 || mode == 3 && !locked)
            {
                int tick = 0;
                // Integer division sends shown values 0 to 8 to entry 0 and 33 to 35 to entry 5; a
                // value of 20 gives entry 2, which is frame 7. From 36 up, frame 0 is used.
                if(shown < 36)
                    tick = tickTable[(shown - 3) / 6];
                applyTicks(tick);
            }
        }
    }

    public final void advance(int delta)
    {
        // Mode 1 and locked throttles never drain. At most one unit is drained per call,
        // whatever the size of delta.
        if(mode != 1 && !locked)
        {
            tickProgress += delta;
            elapsedTime += delta;
            if(tickProgress >= tickInterval)
            {
                // Leftover time carries into the next call instead of being discarded.
                tickProgress -= tickInterval;
                --value;
                if(mode == 3)
                    ++tickCount;

                refresh();
            }
        }
    }

    public final void setMode(int newMode, int difficulty)
    {
        mode = newMode;
        phase = 0;
        elapsedTime = 0;
        locked = false;
        tickCount = -1;
        divisor = 5;
        // Mode 2 starts half full and drains over the time limit: difficulty 1 gives 155000 / 60 =
        // 2583 per unit. Other modes start empty with tickInterval 0, so when unlocked and not in
        // mode 1 they drain one unit on each advance call with a non-negative delta.
        if(newMode == 2)
        {
            maxValue = 120;
            initialValue = maxValue >> 1;
            value = initialValue;
            switch(difficulty)
            {
            case 1:
                timeLimit = 155000;
                break;
            case 2:
                timeLimit = 75000;
                break;
            case 3:
                timeLimit = 60000;
                break;
            case 4:
                timeLimit = 50000;
                break;
            case 5:
                timeLimit = 40000;
                break;
            default:
                timeLimit = 30000;
            }
            tickInterval = timeLimit / initialValue;
        }
        else
        {
            value = 0;
            initialValue = -1;
            tickInterval = 0;
            switch(difficulty)
            {
            case 1:
                maxValue = 100;
                break;
            case 2:
                maxValue = 300;
                break;
            case 3:
                maxValue = 700;
                break;
            case 4:
                maxValue = 1300;
                break;
            case 5:
                maxValue = 1900;
                break;
            case 6:
                maxValue = 2500;
                break;
            default:
                maxValue = 3100;
            }
            startCap.setPosition((short)1, (short)2);
            fill.setPosition((short)2, (short)1);
        }

        // locked was just cleared, so gauge and centerIndicator always end up hidden here.
        gauge.setVisible(locked);
        centerIndicator.setVisible(locked);
        fill.setVisible(true);
        endCap.setVisible(true);
        startCap.setVisible(true);
        refresh();
        if(mode == 1)
            applyTicks(0);

        fast = false;
        tickProgress = 0;
    }

    public final void adjust(int amount, boolean increase, int bonus)
    {
        if(mode == 3)
        {
            // Mode 3 caps initialValue at maxValue and banks the excess in overflow, which later
            // decreases use up first. With max 100, initialValue 90, divisor 5 and an increase of
            // 75, delta 15 becomes 10 with overflow 5. A later decrease of 40 gives delta -8 and
            // overflow -3, so delta becomes -3 and overflow 0.
            int delta = amount / divisor * (increase ?1 : -1);
            if(initialValue + delta > maxValue)
            {
                overflow += initialValue + delta - maxValue;
                delta = maxValue - initialValue;
            }
            else if(overflow > 0 && delta < 0)
            {
                overflow = delta + overflow;
                if(overflow < 0)
                {
                    delta = overflow;
                    overflow = 0;
                }
                else
                    delta = 0;
            }
            initialValue += delta;
            value += delta;
            tickCount = delta + tickCount;
        }
        else if(mode == 1)
        {
            value += amount / divisor;
        }
        else
        {
            if(locked && mode == 2)
                return;
            // These modes ignore the size and sign of amount: any non-zero amount adds three times
            // bonus.
            if(amount != 0)
                value += bonus * 3;
        }
        refresh();
    }
}
