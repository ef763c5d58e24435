package unnamed;

/**
 * Phases 0 and 4 are the resting phases, chosen by whether the list node is visible. Phases 1 to 3
 * carry the fade between them.
 */
public final class GameplayState extends ResultScreen {

    public int phase;
    public boolean nextArmed;
    public boolean prevArmed;
    public ItemList topicBox;
    public CStringBuffer listTitle;
    public CStringBuffer listPaneText;
    public CStringBuffer topicTitles[];
    public LayoutNode topicPages[];
    public int openTopic;

    /**
     * Handles the vertical list's arrows in phase 4. action is 1 or 2 for a press or drag and 0
     * for a release. Returns true when the point lies on a usable arrow.
     */
    private boolean touchArrows(int action, short x, short y)
    {
        ItemList list = (ItemList)sceneStack.getValue(4);
        // Each press or drag clears both latches, so only the arrow under the latest point stays
        // armed.
        if(action != 0)
        {
            prevArmed = false;
            nextArmed = false;
        }
        if(list != null)
            list = (ItemList)list.resolveTarget();
		boolean flag;
		if(list != null) {
			SelectableGem nextArrow = list.nextArrow;
			SelectableGem prevArrow = list.prevArrow;
			nextArrow.setPressed(false);
			prevArrow.setPressed(false);
			// A visible but disabled next arrow takes the hit, and the previous arrow is not tried.
			if(hitTestBounds(nextArrow, x, y, 0, 0, 0, 0) && nextArrow != null && nextArrow.visible) {
				if(nextArrow.enabled) {
					flag = true;
					switch(action) {
						case 1:
						case 2:
							nextArrow.setPressed(true);
							prevArrow.setPressed(false);
							nextArmed = true;
							break;
						case 0:
							// A release fires only if the last press or drag armed this same
							// arrow.
							if(nextArmed)
							{
								GameBoard.context.world.handleKey(2, false);
								GameBoard.context.world.handleKey(2, true);
							}
							break;
					}
				} else {
					flag = false;
				}
			} else if(hitTestBounds(prevArrow, x, y, 0, 0, 0, 0) && prevArrow != null && prevArrow.visible && prevArrow.enabled) {
				flag = true;
				switch(action) {
					case 1:
					case 2:
						nextArrow.setPressed(false);
						prevArrow.setPressed(true);
						prevArmed = true;
						break;
					case 0:
						if(prevArmed)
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
        if(action == 0)
        {
            prevArmed = false;
            nextArmed = false;
        }
        return flag;
    }

    private void handleRelease(short x, short y)
    {
        // In phase 0, a tap inside the topic box but outside child 5 starts leaving the list.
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
    public boolean activateItem(LayoutNode node, int param)
    {
        if(param == 0)
        {
            Overlay overlay = ((GameScreen2)GameBoard.context.world).getOverlay();
            short command = ((SelectableGem)node).command;
            // Command 4 in phase 0 and command 1 in phase 4 start the transition. Other commands in
            // phase 4 are ignored.
            if(phase == 0 && command == 4)
            {
                GameBoard.context.world.setFocus(GameBoard.context.world);
                animator.startRound();
                phase = 1;
            } else
            if(phase == 4)
            {
                if(command == 1)
                {
                    GameBoard.context.world.setFocus(GameBoard.context.world);
                    overlay.setPhase(1, -1);
                    beginFade(true);
                    phase = 2;
                }
            } else
			if(phase == 0 || phase == 4)
			{
				// Reached only in phase 0, with a command other than 4.
				return super.activateItem(node, param);
			}
        }
        return false;
    }

    @Override
    public void dispose()
    {
        for(int i = 0; i < topicTitles.length; i++)
            topicTitles[i] = null;
        for(int j = 0; j < topicPages.length; j++)
            topicPages[j] = null;
        topicBox = null;
        listTitle = null;
        listPaneText = null;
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
            // Once the fade-out completes, the views swap. A visible list opens the selected topic;
            // otherwise the topic closes and the list returns.
            if(overlay.state == 1)
            {
                overlay.setPhase(0, -1);
                beginFade(false);
                boolean listShown = currentNode.visible;
                CStringBuffer paneText, titleText;
                if(listShown)
                {
                    openTopic = ((SelectionList)currentNode).selectedIndex;
                    titleText = new CStringBuffer(topicTitles[openTopic]);
                    paneText = new CStringBuffer();
                    if(topicPages[openTopic] instanceof Page)
                    {
                        topicBox.setVisible(true);
                        // Page topics are shown inside the topic box. Any other topic is an item
                        // list and takes focus itself.
                        topicBox.items[0] = topicPages[openTopic];
                        topicBox.layoutItems();
                        GameBoard.context.world.setFocus(topicBox);
                    } else
                    {
                        ((ItemList)topicPages[openTopic]).layoutItems();
                        GameBoard.context.world.setFocus(topicPages[openTopic]);
                    }
                } else
                {
                    paneText = new CStringBuffer(listPaneText);
                    titleText = new CStringBuffer(listTitle);
                    ((SelectionList)currentNode).select(0, false, false, true);
                    topicBox.setVisible(false);
                    GameBoard.context.world.setFocus(currentNode);
                }
                setSlotAction(5, paneText);
                currentNode.setVisible(!listShown);
                animator.setVisible(!listShown);
                leftPane.setEnabled(!listShown);
                // On the way back, openTopic still holds the topic opened before, so that same
                // topic is hidden.
                topicPages[openTopic].setVisible(listShown);
                ((Page)rootActor.getChild(1)).setText(titleText);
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
    public boolean handleEvent(LayoutNode node, int type, int param)
    {
        boolean flag;
        // param packs the touch position as two 14-bit coordinates
        if(type == -118)
        {
            GameBoard.getTouch();
            // For example, param = (100 << 18) | (50 << 4) gives x 100 and y 50. The low four bits
            // are not read.
            handleRelease((short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
            GameBoard.getTouch();
            flag = true;
        } else
        {
            if(type == -117)
            {
                RenderState2 renderstate = cursorState;
                GameBoard.getTouch();
                renderstate.originX = (short)(param >> 18 & 0x3fff);
                renderstate.originY = (short)(param >> 4 & 0x3fff);
                if(phase == 4)
                {
                    GameBoard.getTouch();
                    // In phase 4 a press goes to the arrows and their result is returned.
                    // Otherwise the event falls through to the base handler.
                    return touchArrows(1, (short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
                }
            }
            if(type == -116)
            {
                GameBoard.getTouch();
                onTouchMove((short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
                flag = true;
            } else
                flag = super.handleEvent(node, type, param);
        }
        return flag;
    }

    @Override
    public void onTouchMove(short x, short y)
    {
        // In phase 4 a drag over an arrow is consumed there; otherwise the cursor moves as usual.
        if(phase != 4 || !touchArrows(2, x, y))
            super.onTouchMove(x, y);
    }

    @Override
    public void buildScene()
    {
        super.buildScene();
        listTitle = (CStringBuffer)sceneStack.getValue(6);
        listPaneText = (CStringBuffer)sceneStack.getValue(7);
        topicBox = (ItemList)sceneStack.getValue(4);
        topicBox.layoutItems();
        // Topic titles come from children 8 to 14 and topic pages from children 15 to 21, matching
        // the seven entries allocated in the constructor.
        for(int i = 0; i < 7; i++)
        {
            topicTitles[i] = (CStringBuffer)sceneStack.getValue(i + 8);
            topicPages[i] = (LayoutNode)sceneStack.getValue(i + 15);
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
        // Only an open topic exposes the topic box as the vertical list.
        return phase != 4 ? null : topicBox;
    }

    public GameplayState(byte type, boolean finishOnEnd)
    {
        super(type, finishOnEnd);
        phase = 0;
        topicTitles = new CStringBuffer[7];
        topicPages = new LayoutNode[7];
        ignoresTouch = true;
    }
}
