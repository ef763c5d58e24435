/*
 * Root screen node that makes itself the context's world, takes the renderer's screen bounds and
 * routes key input to the focused node. handleKey treats keys 11 and 12 as volume steps. Other
 * keys are mapped through keyMap, one held key is tracked in pressedKey, and press events -120 and
 * -119 and release event -121 go to focusNode. setFocus moves focus to the target resolved from
 * the new node and passes the depth difference between the new and old chains to toggleAncestors.
 * stopRunning and startRunning toggle running and invalidate; stopping also releases the held key,
 * and starting flushes pending touches.
 */
package unnamed;

import android.os.SystemClock;

public abstract class GameScreen extends GroupNode
{
    // Instance fields

    public long[] timestamps;
    public short[] keyMap;
    public boolean running;
    public boolean closeNotified;
    public boolean needsRedraw;
    public boolean loaded;
    public int pressedKey;
    public boolean repeatKeys;
    public ScreenNode currentScreen;
    public int idleTimer;
    public LayoutNode focusNode;
    public ChildGroup clock;
    public byte transition;

    // Constructors

    public GameScreen()
    {
        // keyMap is indexed by raw key code, so the default branch of handleKey accepts only codes
        // 0 to 37; an entry of 0 means the code is used unmapped.
        this.keyMap = new short[38];
        this.running = true;
        this.needsRedraw = true;
        this.pressedKey = 0;
        this.repeatKeys = true;
        this.transition = 0;
        this.clock = new ChildGroup();
        GameBoard.context.world = this;
        focusNode = this;
        short[] bounds = GameBoard.renderer.screenBounds;
        this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        GameBoard.getResourceLoader();
        // timestamps[0] keeps the start time; timestamps[1] starts equal to it and is refreshed by
        // every key that reaches the default branch of handleKey.
        this.timestamps = new long[3];
        this.timestamps[0] = SystemClock.uptimeMillis();
        this.timestamps[1] = this.timestamps[0];
    }

    // Methods

    public final void setKeyMap(int key, int keyCode)
    {
        // Remapping clears pressedKey without sending a release, so a key held at that moment is
        // forgotten.
        this.pressedKey = 0;
        this.keyMap[key] = (short)keyCode;
    }

    @Override
    public final LayoutNode findAt(short x, short y)
    {
        return super.findAt(x, y);
    }

    public final void handleKey(int keyCode, boolean released)
    {
        switch(keyCode)
        {
            case 0: 
                break;
            case 11: 
                if(!released)
                {
                    AnimationSet player = GameBoard.context.player;
                    // Keys 11 and 12 step volume by 51, clamped to 0..255, on the press. For
                    // example, 230 + 51 = 281 becomes 255.
                    short level = (short)(player.volume + 51);

                    if(level > 255)
                        level = 255;

                    player.volume = level < 0 ? 0 : level;
                }

                break;
            case 12: 
                if(!released)
                {
                    AnimationSet player = GameBoard.context.player;
                    // Stepping down clamps at 0. For example, 30 - 51 = -21 becomes 0.
                    short level = (short)(player.volume - 51);

                    if(level > 255)
                        level = 255;

                    player.volume = level < 0 ? 0 : level;
                }

                break;
            default: 
            {
                timestamps[1] = SystemClock.uptimeMillis();
                int mappedKey;

                if(keyMap[keyCode] != 0)
                    mappedKey = keyMap[keyCode];
                else
                    mappedKey = keyCode;

                int heldKey = pressedKey;
                LayoutNode previousFocus = focusNode;

                // With released true, the held key is cleared and sent as -121. For any other key,
                // the held one is released first when repeatKeys is set; key 0 does nothing.
                if(released)
                {
                    if(heldKey == keyCode)
                    {
                        pressedKey = 0;
                        focusNode.dispatchEvent(focusNode, -121, mappedKey);
                        break;
                    }

                    // Releasing a key other than the held one releases the held key instead when
                    // repeatKeys is set; a recursive call with heldKey 0 lands in case 0 and does
                    // nothing.
                    if(repeatKeys)
                        this.handleKey(heldKey, true);

                    break;
                }

                // A press while another key is held first releases that key. With repeatKeys
                // clear, the new key is then pressed because pressedKey is now 0; with repeatKeys
                // set, the new press is dropped.
                if(heldKey != 0)
                {
                    this.handleKey(heldKey, true);

                    if(!repeatKeys)
                        this.handleKey(keyCode, false);

                    break;
                }

                pressedKey = keyCode;
                // idleTimer is pushed to the maximum on each accepted press.
                idleTimer = Integer.MAX_VALUE;
                focusNode.dispatchEvent(focusNode, -120, mappedKey);

                // Only confirm the press if the focus did not move while handling it
                if(focusNode == previousFocus)
                    focusNode.dispatchEvent(focusNode, -119, mappedKey);

                break;
            }
        }
    }

    public final void setFocus(LayoutNode newFocus)
    {
        LayoutNode target = newFocus.resolveTarget();
        LayoutNode previous = focusNode;
        focusNode = target;
        int newDepth = 0;
        LayoutNode node = target;

        // Depth counts the node itself, so a node whose parent is the root counts 2; previous must
        // not be null.
        do
        {
            newDepth = newDepth + 1;
            node = node.parent;
        }
        while(node != null);

        int oldDepth = 0;
        node = previous;

        do
        {
            oldDepth = oldDepth + 1;
            node = node.parent;
        }
        while(node != null);

        GameBoard.toggleAncestors(previous, target, newDepth - oldDepth);
    }

    public final void stopRunning()
    {
        if(running)
        {
            running = false;
            this.invalidate();
            // Releasing the held key here sends -121 to the focus; with no key held, pressedKey is
            // 0 and the call does nothing.
            this.handleKey(pressedKey, true);
        }
    }

    public final void startRunning()
    {
        if(!running)
        {
            running = true;
            this.invalidate();
            SoundManager touch = GameBoard.getTouch();

            // The one-off flush runs only if touch input was on, and it is then restored.
            if(touch.touchEnabled)
            {
                touch.touchEnabled = false;
                touch.processAll((byte)0);
                touch.touchEnabled = true;
            }
        }
    }


    public final boolean isTransitioning()
    {
        return transition != 0;
    }


}
