package unnamed;

/**
 * Phases 0 and 4 are the resting phases, chosen by whether the list node is visible. Phases 1 to 3
 * carry the fade between them.
 */
public final class GameplayState extends ResultScreen {

    public int phase;
    public boolean selectState1;
    public boolean selectState2;
    public ItemList boardPanel;
    public CStringBuffer leftPanel;
    public CStringBuffer rightPanel;
    public CStringBuffer slotLayers[];
    public LayoutNode slotItems[];
    public int selectedIndex2;

    /**
     * Handles the vertical list's arrows in phase 4. i is 1 or 2 for a press or drag and 0 for a
     * release. Returns true when the point lies on a usable arrow.
     */
    private boolean trySwap(int i, short x, short y)
    {
        ItemList itemlist = (ItemList)sceneStack.getValue(4);
        // Each press or drag clears both latches, so only the arrow under the latest point stays
        // armed.
        if(i != 0)
        {
            selectState2 = false;
            selectState1 = false;
        }
        if(itemlist != null)
            itemlist = (ItemList)itemlist.resolveTarget();
		boolean flag;
		if(itemlist != null) {
			SelectableGem selectablegem = itemlist.nextArrow;
			SelectableGem selectablegem1 = itemlist.prevArrow;
			selectablegem.setPressed(false);
			selectablegem1.setPressed(false);
			// A visible but disabled next arrow takes the hit, and the previous arrow is not tried.
			if(hitTestBounds(selectablegem, x, y, 0, 0, 0, 0) && selectablegem != null && selectablegem.visible) {
				if(selectablegem.enabled) {
					flag = true;
					switch(i) {
						case 1:
						case 2:
							selectablegem.setPressed(true);
							selectablegem1.setPressed(false);
							selectState1 = true;
							break;
						case 0:
							// A release fires only if the last press or drag armed this same
							// arrow.
							if(selectState1)
							{
								GameBoard.context.world.handleKey(2, false);
								GameBoard.context.world.handleKey(2, true);
							}
							break;
					}
				} else {
					flag = false;
				}
			} else if(hitTestBounds(selectablegem1, x, y, 0, 0, 0, 0) && selectablegem1 != null && selectablegem1.visible && selectablegem1.enabled) {
				flag = true;
				switch(i) {
					case 1:
					case 2:
						selectablegem.setPressed(false);
						selectablegem1.setPressed(true);
						selectState2 = true;
						break;
					case 0:
						if(selectState2)
						{
							GameBoard.context.world.handleKey(1, false);
							GameBoard.context.world.handleKey(1, true);
						}
						break;
				}
			} else {
				flag = false;
			}
		} else {
			flag = false;
		}
        // A release always ends the gesture, whether or not it hit.
        if(i == 0)
        {
            selectState2 = false;
            selectState1 = false;
        }
        return flag;
    }

    private void handleRelease(short x, short y)
    {
        // In phase 0, a tap inside the board panel but outside child 5 starts leaving the list.
        // The touch still reaches the base class.
        if(phase == 0)
        {
            ItemList itemlist = (ItemList)sceneStack.getValue(4);
            GroupNode groupnode = (GroupNode)sceneStack.getValue(5);
            if(hitTestBounds(itemlist, x, y, 0, 0, 0, 0) && !hitTestBounds(groupnode, x, y, 0, 0, 0, 0))
            {
                GameBoard.context.world.setFocus(GameBoard.context.world);
                animator.startRound();
                phase = 1;
            }
        }
        super.onTouchUp(x, y);
    }

    @Override
    public boolean activateItem(LayoutNode layoutnode, int i)
    {
        if(i == 0)
        {
            Overlay overlay = ((GameScreen2)GameBoard.context.world).getOverlay();
            short word = ((SelectableGem)layoutnode).command;
            // Gem type 4 in phase 0 and gem type 1 in phase 4 start the transition. Other types in
            // phase 4 are ignored.
            if(phase == 0 && word == 4)
            {
                GameBoard.context.world.setFocus(GameBoard.context.world);
                animator.startRound();
                phase = 1;
            } else
            if(phase == 4)
            {
                if(word == 1)
                {
                    GameBoard.context.world.setFocus(GameBoard.context.world);
                    overlay.setPhase(1, -1);
                    beginFade(true);
                    phase = 2;
                }
            } else
			if(phase == 0 || phase == 4)
			{
				// Reached only in phase 0, with a gem type other than 4.
				return super.activateItem(layoutnode, i);
			}
        }
        return false;
    }

    @Override
    public void dispose()
    {
        for(int i = 0; i < slotLayers.length; i++)
            slotLayers[i] = null;
        for(int j = 0; j < slotItems.length; j++)
            slotItems[j] = null;
        boardPanel = null;
        leftPanel = null;
        rightPanel = null;
        super.dispose();
    }

    @Override
    public void onMove(int time, int elapsed)
    {
        Overlay overlay = ((GameScreen2)GameBoard.context.world).getOverlay();
        switch(phase)
        {
        default:
            break;

        case 1:
            // Phase 1 waits 500 elapsed units before fading out.
            if(animator.elapsed >= 500)
            {
                overlay.setPhase(1, -1);
                beginFade(true);
                phase = 2;
            }
            break;

        case 2:
            // Once the fade-out completes, the views swap. A visible list opens the selected slot;
            // otherwise the slot closes and the list returns.
            if(overlay.state == 1)
            {
                overlay.setPhase(0, -1);
                beginFade(false);
                boolean flag = currentNode.visible;
                CStringBuffer one, cstringbuffer1;
                if(flag)
                {
                    selectedIndex2 = ((SelectionList)currentNode).selectedIndex;
                    cstringbuffer1 = new CStringBuffer(slotLayers[selectedIndex2]);
                    one = new CStringBuffer();
                    if(slotItems[selectedIndex2] instanceof Page)
                    {
                        boardPanel.setVisible(true);
                        // Page slots are shown inside the board panel. Any other slot is an item
                        // list and takes focus itself.
                        boardPanel.items[0] = slotItems[selectedIndex2];
                        boardPanel.layoutItems();
                        GameBoard.context.world.setFocus(boardPanel);
                    } else
                    {
                        ((ItemList)slotItems[selectedIndex2]).layoutItems();
                        GameBoard.context.world.setFocus(slotItems[selectedIndex2]);
                    }
                } else
                {
                    one = new CStringBuffer(rightPanel);
                    cstringbuffer1 = new CStringBuffer(leftPanel);
                    ((SelectionList)currentNode).select(0, false, false, true);
                    boardPanel.setVisible(false);
                    GameBoard.context.world.setFocus(currentNode);
                }
                setSlotAction(5, one);
                currentNode.setVisible(!flag);
                animator.setVisible(!flag);
                leftPane.setEnabled(!flag);
                // On the way back, selectedIndex2 still holds the slot opened before, so that same
                // slot is hidden.
                slotItems[selectedIndex2].setVisible(flag);
                ((Page)rootActor.getChild(1)).setText(cstringbuffer1);
                phase = 3;
            }
            break;

        case 3:
            // After the fade-in, the resting phase follows the list's visibility.
            if(overlay.state == 1)
                if(currentNode.visible)
                    phase = 0;
                else
                    phase = 4;
            break;
        }
        super.onMove(time, elapsed);
    }

    @Override
    public boolean handleEvent(LayoutNode layoutnode, int i, int j)
    {
        boolean flag;
        // j packs the touch position as two 14-bit coordinates
        if(i == -118)
        {
            GameBoard.getTouch();
            GameBoard.getTouch();
            // For example, j = (100 << 18) | (50 << 4) gives x 100 and y 50. The low four bits are
            // not read.
            handleRelease((short)(j >> 18 & 0x3fff), (short)(j >> 4 & 0x3fff));
            GameBoard.getTouch();
            GameBoard.getTouch();
            flag = true;
        } else
        {
            if(i == -117)
            {
                RenderState2 renderstate = cursorState;
                GameBoard.getTouch();
                GameBoard.getTouch();
                renderstate.originX = (short)(j >> 18 & 0x3fff);
                renderstate.originY = (short)(j >> 4 & 0x3fff);
                if(phase == 4)
                {
                    GameBoard.getTouch();
                    GameBoard.getTouch();
                    // In phase 4 a press goes to the arrows and their result is returned.
                    // Otherwise the event falls through to the base handler.
                    return trySwap(1, (short)(j >> 18 & 0x3fff), (short)(j >> 4 & 0x3fff));
                }
            }
            if(i == -116)
            {
                GameBoard.getTouch();
                GameBoard.getTouch();
                onTouchMove((short)(j >> 18 & 0x3fff), (short)(j >> 4 & 0x3fff));
                flag = true;
            } else
                flag = super.handleEvent(layoutnode, i, j);
        }
        return flag;
    }

    @Override
    public void onTouchMove(short x, short y)
    {
        // In phase 4 a drag over an arrow is consumed there; otherwise the cursor moves as usual.
        if(phase != 4 || !trySwap(2, x, y))
            super.onTouchMove(x, y);
    }

    @Override
    public void buildScene()
    {
        super.buildScene();
        leftPanel = (CStringBuffer)sceneStack.getValue(6);
        rightPanel = (CStringBuffer)sceneStack.getValue(7);
        boardPanel = (ItemList)sceneStack.getValue(4);
        boardPanel.layoutItems();
        // Slot texts come from children 8 to 14 and slot items from children 15 to 21, matching
        // the seven entries allocated in the constructor.
        for(int i = 0; i < 7; i++)
        {
            slotLayers[i] = (CStringBuffer)sceneStack.getValue(i + 8);
            slotItems[i] = (LayoutNode)sceneStack.getValue(i + 15);
        }

        sceneStack.getValue(22);
        sceneStack.getValue(5);
        if(currentNode.visible){
            phase = 0;
        }
        else{
            phase = 4;
        }
    }

    @Override
    public ItemList getHorizontalList()
    {
        return null;
    }

    @Override
    public ItemList getVerticalList()
    {
        // Only the open slot page exposes the board panel as back box.
        return phase != 4 ? null : boardPanel;
    }

    public GameplayState(byte byte0, boolean flag)
    {
        super(byte0, flag);
        phase = 0;
        slotLayers = new CStringBuffer[7];
        slotItems = new LayoutNode[7];
        ignoresTouch = true;
        for(int i = 0; i < slotLayers.length; i++)
            slotLayers[i] = null;

        for(int j = 0; j < slotItems.length; j++)
            slotItems[j] = null;

    }
}
