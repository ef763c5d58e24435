/*
 * Sets up a screen of rows, each holding a label page and an option list. initViews halves
 * trackball speed and preselects the first two option lists from the world's effectsOn and
 * vibrateOn flags. It then centers every option row's arrows around the wider of those two lists
 * and passes the selected row's label and option widths to the animator; dispose restores
 * trackball speed. A touch that starts and ends inside the page at sceneStack index 4 is replayed
 * as key 15, whose release pushes command 10, and other touches go to ResultScreen.
 */
package unnamed;

public final class EditorScreen extends ResultScreen 
{
    /**
     * Set by a press inside the sceneStack page at index 4, and cleared only when a release inside
     * that page turns it into key 15.
     */
    public boolean pendingCommit;
    
    public EditorScreen(byte type)
    {
        super(type, true);
        this.ignoresTouch = false;
    }

    @Override
    public final void initViews()
    {
        GameBoard.getResourceLoader();
        // The trackball moves at half speed while this screen is open; dispose restores 1.0.
        GameBoard.setTrackballScale(0.5f);
        this.ensureAnimator();

        SelectionList list;
        list = ((SelectionList)this.currentNode);    
        // Selects the outer list's first row; the row measured for the animator at the end of this
        // method is whichever row is selected at that point.
        list.select(0, false, false, true);

        int i;
        int optionWidth = 0;

        Page page;
        GameScreen2 world = (GameScreen2) GameBoard.context.world;
        
        // Option index 0 stands for on and 1 for off, so effectsOn true selects the first entry of
        // the first row's list.
        i = world.effectsOn ? 0 : 1;
        
        list = (SelectionList)list.getItem(0).getChild(1);
        // optionWidth ends as the larger width of the two lists, at least 0.
        optionWidth = this.measureWidth(list);
        if(optionWidth <= 0)
        {
            optionWidth = 0;
        }
        list.select(i, false, false, true);

        
        i = world.vibrateOn ? 0 : 1;
        list = (SelectionList)((SelectionList)this.currentNode).getItem(1).getChild(1);
        int secondWidth = this.measureWidth(list);
        if(secondWidth > optionWidth)
        {
            optionWidth = secondWidth;
        }
        list.select(i, false, false, true);

        list = ((SelectionList)this.currentNode);
        
        // center the arrows of every option field around the widest option
        for(i = 0; i < list.count; ++i)
        {
            GroupNode field = list.getItem(i);

            // Only rows of depth 13 are option rows with a SelectionList as child 1; other rows
            // keep their arrow positions.
            if(field.depth != 13) continue;
            
            SelectionList listGem = (SelectionList)(field.getChild(1));
                        
            // With optionWidth = 40: left arrow at (114-40)/2-32 = 5, right arrow at 5+40+33 = 78,
            // scroll -(114-40-64)/2 = -5.
            int minWidth = 114;
            int offsetX = ((minWidth - optionWidth) / 2) - 31 - 1;
            
            listGem.prevArrow.setPosition((short)offsetX, listGem.prevArrow.top);
            listGem.nextArrow.setPosition((short)(offsetX + optionWidth + 31 + 2), listGem.nextArrow.top);
        
            listGem.setScroll((short)-((minWidth - optionWidth - 64) / 2), (short)0);
        }

        GroupNode activeField = ((SelectionList)this.currentNode).getItem(((SelectionList)this.currentNode).selectedIndex);
        page = (Page)activeField.getChild(0);
        TextLayout textLayout = page.textLayout;
                
        int textWidth = textLayout.measureText(page.text, 0, GameBoard.stringLength(page.text.bytes), true);

        // optionWidth is reused here for the selected row alone, padded by the same 64 that is
        // taken out of the scroll above.
        optionWidth = this.measureWidth((SelectionList) activeField.getChild(1)) + 64;
        
        SelectableGem prevArrow = ((SelectionList)(activeField.getChild(1))).prevArrow;
        
        this.animator.layoutSlots(page, prevArrow, textWidth, optionWidth, false);
        
        super.initViews();
    }

    @Override
    public final boolean handleKeyPress(int glyphIndex, boolean released)
    {
        boolean result = false;
        
        // Only the release of key 15 is handled here; its press and every other key go to
        // ResultScreen.
        if(released && glyphIndex == 15)
        {
            super.pushCommand(10);
            result = true;
        }
        else
        {
            result = super.handleKeyPress(glyphIndex, released);
        }
        
        return result;
    }

    @Override
    public final void dispose()
    {
        GameBoard.getResourceLoader();
        GameBoard.setTrackballScale(1.0f);
        super.dispose();
    }
    
    private void handleRelease(short aX, short aY)
    {
        // A release inside the page after an armed press is replayed as a press and a release of
        // key 15, which handleKeyPress turns into command 10.
        if(super.hitTestBounds((Page)this.sceneStack.getValue(4), aX, aY, 0, 0, 0, 0) && this.pendingCommit)
        {
            this.pendingCommit = false;
            
            handleKeyPress(15, false);
            handleKeyPress(15, true);
        }
        else
        {
            super.onTouchUp(aX, aY); 
        }
        
    }
    
    private void handlePress(short aX, short aY)
    {
        // Presses inside the page are not passed to the superclass; they only arm pendingCommit.
        if(super.hitTestBounds((Page)this.sceneStack.getValue(4), aX, aY, 0, 0, 0, 0))
        {
            this.pendingCommit = true;
        }
        else
        {
            super.onTouchStart(aX, aY);
        }
    }
    
    // the coordinates are packed as x in bits 18..31 and y in bits 4..17
    @Override
    public final boolean handleEvent(LayoutNode source, int eventType, int encodedCoords)
    {
        if(eventType == -118)
        {
            GameBoard.getTouch();
            
            // Each field is 14 bits wide, so (100 << 18) | (50 << 4) decodes to aX 100 and aY 50.
            short aX = (short) ((encodedCoords) >> 18 & 0x3FFF);
            short aY = (short) ((encodedCoords) >> 4 & 0x3FFF);
            
            this.handleRelease(aX, aY);
        }
        
        if(eventType == -117)
        {
            GameBoard.getTouch();
            
            short aX = (short) ((encodedCoords) >> 0x12 & 0x3FFF);
            short aY = (short) ((encodedCoords) >> 4 & 0x3FFF);
            
            this.handlePress(aX, aY);
        }
        
        // Both touch events still reach ResultScreen after the local handling above.
        return super.handleEvent(source, eventType, encodedCoords);
    }
 
    @Override
    public final boolean handleCommand(int command)
    {
        if(command == 4)
        {
            SelectionList list = (SelectionList)this.currentNode;
            // chooseAtOnce stays set while the selected item is an option field.
            this.chooseAtOnce = list.getItem(list.selectedIndex).depth == 13;
        }
        
        return super.handleCommand(command);
    }
    
}
