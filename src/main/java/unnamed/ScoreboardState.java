/*
 * Shows two five-row high-score tables and lets the player switch between them; list index 0 picks
 * table 1 and any other index picks table 2. handleEvent unpacks touch presses and releases. The
 * press sets the pendingCommit or arrow latches, and the release acts on them and clears the arrow
 * latches. refreshLabels fills labels 0 to 4 with names, cutting them to fit, and labels 5 to 9
 * with scores. When the world holds a last rank and the scores are not the defaults, it restyles
 * that ranked row. initViews picks the tab that matches the current level's mode and scrolls the
 * list when the rank is far enough down.
 */
package unnamed;

public final class ScoreboardState extends SceneController {

    public Page scoreLabels[];
    /**
     * Set by handlePress and read by handleRelease. An arrow key is sent only when the press and
     * the release both land on the same arrow.
     */
    public boolean prevArrowHeld;
    public boolean nextArrowHeld;
    public boolean pendingCommit;
    /**
     * Handles a touch release. A tap armed on child 6 sends key 15 pressed, then released; only
     * the release pushes command 92. Otherwise, releasing on the arrow held since the press
     * taps key 3 or 4. Both arrows and both latches are always cleared.
     */
    private void handleRelease(short x, short y)
    {
        super.onTouchUp(x, y);
        LayoutNode layoutnode = (Page)sceneStack.getValue(6);
        ItemList itemlist = (SelectionList)currentNode;
        if(hitTestBounds(layoutnode, x, y, 0, 0, 0, -(layoutnode.width / 4)) && pendingCommit)
        {
            pendingCommit = false;
            handleKeyPress(15, false);
            handleKeyPress(15, true);
        } 
        else if(prevArrowHeld && hitTest(itemlist.prevArrow, x, y))
        {
            // Arrow keys go to the world, pressed then released. Key 15 goes through this class's
            // own handleKeyPress instead.
            GameBoard.context.world.handleKey(3, false);
            GameBoard.context.world.handleKey(3, true);
        }
        else
        if(nextArrowHeld && hitTest(itemlist.nextArrow, x, y))
        {
            GameBoard.context.world.handleKey(4, false);
            GameBoard.context.world.handleKey(4, true);
        }
        itemlist.nextArrow.setPressed(false);
        itemlist.prevArrow.setPressed(false);
        prevArrowHeld = false;
        nextArrowHeld = false;
    }

    /**
     * Handles a touch press. Inside child 6, narrowed by a quarter of its width, this arms
     * the tap; elsewhere it highlights the arrow under the point.
     */
    private void handlePress(short x, short y)
    {
		LayoutNode layoutnode = (Page)sceneStack.getValue(6);
        if(hitTestBounds(layoutnode, x, y, 0, 0, 0, -(layoutnode.width / 4)))
        {
            pendingCommit = true;
        } else
        {
            ItemList itemlist = (SelectionList)currentNode;
            if(hitTest(itemlist.prevArrow, x, y))
            {
                prevArrowHeld = true;
                itemlist.prevArrow.setPressed(true);
            } else
            if(hitTest(itemlist.nextArrow, x, y))
            {
                nextArrowHeld = true;
                itemlist.nextArrow.setPressed(true);
            }
        }
        super.onTouchStart(x, y);
    }

    private void refreshLabels()
    {
        GameScreen2 world = (GameScreen2)GameBoard.context.world;
        int table;
        // For example, selectedIndex 0 gives table 1, which reads entries 0 to 4, and index 1
        // gives table 2, which reads entries 5 to 9.
        if(((SelectionList)currentNode).selectedIndex == 0)
            table = 1;
        else
            table = 2;
        GameBoard board = world.currentLevel;
        int rank = world.lastRank;

		CStringBuffer name;
		int length;
		int width;
        for(int j = 0; j < 5; j++)
        {
            name = new CStringBuffer();
            // Table 2 and row 3 read entry (2 - 1) * 5 + 3 = 8.
            name.copyFrom(world.highScoreNames[(table - 1) * 5 + j]);
            int maxWidth = scoreLabels[j].width;
            TextLayout layout = scoreLabels[j].textLayout;
			width = GameBoard.stringLength(name.bytes);
			// names wider than the label lose trailing blanks and get cut down behind a dot
			if(layout.measureText(name, 0, width, true) > maxWidth)
			{
				// Each pass drops the last byte while it is a blank and stops when the name is
				// empty.
				for(length = GameBoard.stringLength(name.bytes); length > 0 && name.bytes[length - 1] == ' '; length--)
				{
					name.shiftLeft(length - 1, 1);
				}
				// A name made only of blanks ends up empty and is shown as one blank.
				if(name.bytes[0] == 0)
				{
					name.append(GameBoard.toByteString(" ").bytes);
				}
				else
				{
					// A dot is added, then the byte just before the dot is removed until the text
					// is narrower than maxWidth. For example, "ABCDEFG." shrinks to "ABCDE." and
					// so on. Blanks left in front of the dot are removed afterwards.
					name.append(GameBoard.toByteString(".").bytes);
					width = layout.measureText(name, 0, GameBoard.stringLength(name.bytes), true);
					while(width >= maxWidth)
					{
						name.shiftLeft(GameBoard.stringLength(name.bytes) - 2, 1);
						width = layout.measureText(name, 0, GameBoard.stringLength(name.bytes), true);
					}
					while(name.bytes[GameBoard.stringLength(name.bytes) - 2] == ' ')
					{
						name.shiftLeft(GameBoard.stringLength(name.bytes) - 2, 1);
					}
				}
			}
            scoreLabels[j].setText(name);
            // Score labels 5 to 9 hold the numbers for the same rows as name labels 0 to 4.
            scoreLabels[j + 5].setText(new CStringBuffer(world.highScores[(table - 1) * 5 + j]));
        }

        if(rank != -1 && board != null && !world.scoresAreDefault)
        {
            // Layout 3 marks a rank in the table of the mode being played, and layout 2 marks a
            // rank in the other table.
            boolean sameMode = table == board.gameMode;
            ObjectDecoder decoder = ((GameScreen2)GameBoard.context.world).getSprite((byte)8, true);
            TextLayout rankLayout;
            if(sameMode)
                rankLayout = (TextLayout)decoder.getValue(3);
            else
			{
				rankLayout = (TextLayout)decoder.getValue(2);
			}
            // The ranked row is the item at that index in child 5, and its first three children
            // are restyled.
            GroupNode groupnode = (GroupNode)((ItemList)sceneStack.getValue(5)).getItem(rank);
            for(int i1 = 0; i1 < 3; i1++)
                ((Page)groupnode.getChild(i1)).setTextLayout(rankLayout);

        }
	}

    @Override
    public boolean handleKeyPress(int key, boolean released)
    {
        boolean handled;
        // Only a released key 15 is taken here; it becomes command 92.
        if(!released || key != 15)
            handled = super.handleKeyPress(key, released);
        else
        {
            pushCommand(92);
            handled = true;
        }
        return handled;
    }

    @Override
    public void dispose()
    {
        if(scoreLabels != null)
        {
            for(int i = 0; i < 10; i++)
                scoreLabels[i] = null;
            scoreLabels = null;
        }
        super.dispose();
    }

    @Override
    public boolean handleEvent(LayoutNode node, int type, int param)
    {
        if(type == -127 && param == 1)
            refreshLabels();
        // param packs the touch position as two 14-bit coordinates
        if(type == -118)
        {
            GameBoard.getTouch();
            handleRelease((short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
        }
        if(type == -117)
        {
            GameBoard.getTouch();
            handlePress((short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
        }
        return super.handleEvent(node, type, param);
    }

    @Override
    public void pushCommand(int i)
    {
        // The test comes down to command 2. That command clears lastRank, which turns off the rank
        // styling and the scroll.
        if(((GameScreen2)GameBoard.context.world).lastRank != -1 && i != 92 && i == 2)
            ((GameScreen2)GameBoard.context.world).lastRank = -1;
        super.pushCommand(i);
    }

    @Override
    public void initViews()
    {
        super.initViews();
        SelectionList selectionlist = (SelectionList)currentNode;
        selectionlist.select(0, true, false, true);
        GameScreen2 gamescreen = (GameScreen2)GameBoard.context.world;
        GameBoard gameboard = gamescreen.currentLevel;
        // Without a level, or in mode 1, table 1 stays selected and its labels are filled now. Any
        // other mode selects table 2 instead.
        if(gameboard == null || gameboard.gameMode == 1)
            refreshLabels();
        else
            selectionlist.select(1, true, false, true);
        SelectableGem selectablegem = selectionlist.getItem(selectionlist.selectedIndex);
        // i is the rank counted from 1, and 0 means no rank.
        int i = gamescreen.lastRank + 1;
        if(i > 0 && !gamescreen.scoresAreDefault)
        {
            int row = i - 4;
            if(row >= 0)
            {
                GroupNode groupnode = (GroupNode)sceneStack.getValue(4);
                // For every i of 4 or more, row comes out as 1. For example, i 5 gives 1 + 0 and i
                // 4 gives 0 + 1, so the group scrolls by 39.
                if(i + 2 < 5)
                    row += 2;
                else
                    row += 5 - i;
                groupnode.scrollBy((short)0, (short)(row * 39));
                // After scrolling, the target list's arrows are refreshed to match the new
                // position.
                ItemList itemlist = (ItemList)selectablegem.resolveTarget();
                itemlist.updateArrowVisibility();
                itemlist.updateArrows();
            }
        }
    }

    @Override
    public void buildScene()
    {
        // Labels come from children 7 to 16 and are in place before super.buildScene runs.
        scoreLabels = new Page[10];
        for(int i = 0; i < 10; i++)
            scoreLabels[i] = (Page)sceneStack.getValue(i + 7);

        super.buildScene();
    }

    public ScoreboardState(byte byte0)
    {
        super(byte0);
        ignoresTouch = false;
    }
}
