package unnamed;

final public class GameLevel extends SceneController
{

    public CStringBuffer leftState;
    public CStringBuffer rightState;
    public int sourceFlagIndex;
    public int holdIndex;
    public int currentLevel;
    public int initialLevel;
    public int rightLevel;
    public int sourceIndex;
    public int leftFrameIndex;
    public int rightFrameIndex;
    public int minIndex;
    public int maxIndex;
    public boolean autoMode;
    public int targetLevel;
    public GridLayoutPanel rightGuide;
    public GridLayoutPanel bottomGuide;
    public GridLayoutPanel topGuide;
    public GridLayoutPanel leftGuide;

    public GameLevel(byte type, int sourceIndex, int sourceFlagIndex, int leftFrameIndex, int initialLevel, int rightFrameIndex, int rightLevel, boolean autoMode, int currentLevel, int targetLevel, int holdIndex)
    {
        this(type, sourceIndex, sourceFlagIndex, leftFrameIndex, initialLevel, rightFrameIndex, rightLevel, autoMode, currentLevel, targetLevel, holdIndex, false);
    }

    private GameLevel(byte type, int sourceIndex, int sourceFlagIndex, int leftFrameIndex, int initialLevel, int rightFrameIndex, int rightLevel, boolean autoMode, int currentLevel, int targetLevel, int holdIndex, boolean flag)
    {
        this(type, sourceIndex, sourceFlagIndex, leftFrameIndex, initialLevel, rightFrameIndex, rightLevel, autoMode, currentLevel, targetLevel, holdIndex, flag, true);
    }

    public GameLevel(byte type, int sourceIndex, int sourceFlagIndex, int leftFrameIndex, int initialLevel, int rightFrameIndex, int rightLevel, boolean autoMode, int currentLevel, int targetLevel, int holdIndex, boolean flag, boolean handler)
    {
        super(type, handler);
        this.sourceIndex = sourceIndex;
        this.sourceFlagIndex = sourceFlagIndex;
        this.leftFrameIndex = leftFrameIndex;
        this.initialLevel = initialLevel;
        this.rightFrameIndex = rightFrameIndex;
        this.rightLevel = rightLevel;
        this.autoMode = autoMode;
        this.currentLevel = currentLevel;
        this.targetLevel = targetLevel;
        this.holdIndex = holdIndex;
        // maxIndex and minIndex are scene child indices used for the max and min labels.
        this.maxIndex = 25;
        this.minIndex = 24;
        this.leftState = new CStringBuffer();
        this.rightState = new CStringBuffer();
        this.chooseAtOnce = true;
        this.ignoresTouch = false;
    }

    private void handleRelease(short x, short y)
    {
        // A tap on the upper area picks targetLevel and a tap on the lower area picks
        // currentLevel. Other taps go to the default touch handling.
        GroupNode upper = (GroupNode)sceneStack.getValue(15);
        GroupNode lower = (GroupNode)sceneStack.getValue(16);
        int upperMarginTop = upper.height;
        int upperMarginBottom = upper.height;
        int upperMarginRight = 0;
        int upperMarginLeft = upper.width;
        if(hitTestBounds(upper, x, y, upperMarginTop, upperMarginBottom, upperMarginLeft, upperMarginRight))
        {
            handleCommand(targetLevel);
        }
        else
        {
            int lowerMarginTop = lower.height;
            int lowerMarginBottom = lower.height;
            int lowerMarginRight = lower.width;
            byte lowerMarginLeft = 0;
            if(hitTestBounds(lower, x, y, lowerMarginTop, lowerMarginBottom, lowerMarginLeft, lowerMarginRight))
                handleCommand(currentLevel);
            else
                super.onTouchUp(x, y);
        }
    }

    /**
     * Presses on either area are ignored. Other presses go to the default handling.
     */
    private void handlePress(short x, short y)
    {
        GroupNode upper = (GroupNode)sceneStack.getValue(15);
        GroupNode lower = (GroupNode)sceneStack.getValue(16);
        int upperMarginTop = upper.height;
        int upperMarginBottom = upper.height;
        int upperMarginRight = 0;
        int upperMarginLeft = upper.width;
        if(!hitTestBounds(upper, x, y, upperMarginTop, upperMarginBottom, upperMarginLeft, upperMarginRight))
        {
            int lowerMarginTop = lower.height;
            int lowerMarginBottom = lower.height;
            byte lowerMarginLeft = 0;
            int lowerMarginRight = lower.width;
            if(!hitTestBounds(lower, x, y, lowerMarginTop, lowerMarginBottom, lowerMarginLeft, lowerMarginRight))
                super.onTouchStart(x, y);
        }
    }

    public final void dispose()
    {
        // The right and left guides are created together, so one null check covers both. The same
        // holds for top and bottom.
        if(rightGuide != null)
        {
            rightGuide.unlink();
            rightGuide = null;
            leftGuide.unlink();
            leftGuide = null;
        }

        if(topGuide != null)
        {
            topGuide.unlink();
            topGuide = null;
            bottomGuide.unlink();
            bottomGuide = null;
        }

        super.dispose();
    }

    public final boolean handleEvent(LayoutNode target, int event, int data)
    {
        if(event == -118)
        {
            GameBoard.getTouch();
            GameBoard.getTouch();
            // The coordinates are packed as 14 bits each: x in bits 18..31 and y in bits 4..17.
            // (100 << 18) | (50 << 4) gives 100, 50.
            handleRelease((short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
        }

        if(event == -117)
        {
            GameBoard.getTouch();
            GameBoard.getTouch();
            handlePress((short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
        }

        // Tap events are still passed up after being handled here.
        return super.handleEvent(target, event, data);
    }

    public final void initViews()
    {
        super.initViews();
        SelectionList list = (SelectionList)currentNode;
        list.select(holdIndex, false, false, true);
        GroupNode buttonGroup = (GroupNode)sceneStack.getValue(14);
        GroupNode panel = (GroupNode)sceneStack.getValue(13);
        ItemList items = (ItemList)sceneStack.getValue(4);
        Page titlePage = (Page)sceneStack.getValue(5);
        CStringBuffer title;
        if(GameBoard.stringLength(leftState.bytes) > 0)
        {
            title = new CStringBuffer();
            title.appendBuffer(leftState);
            GameBoard.toUpperCase(title);
            titlePage.setText(title);
        }
        else
        {
            title = (CStringBuffer)sceneStack.getValue(sourceIndex);
            titlePage.setText(new CStringBuffer(title));
        }

        // Without a title, the list area moves up by 29 and grows by 29 to fill the title row, and
        // the controls below shift down by 29.
        boolean hasTitle = title.bytes[0] != 0;
        short titleHeight = titlePage.height;
        if(!hasTitle)
        {
            items.setPosition(items.left, (short)(items.top - 29));
            items.setSize(items.width, (short)(items.height + 29));
            items.nextArrow.parent.setPosition(items.nextArrow.parent.left, (short)(items.nextArrow.parent.top + 29));
            list.setPosition(list.left, (short)(list.top + 29));
            buttonGroup.setPosition(buttonGroup.left, (short)(buttonGroup.top + 29));
            panel.setSize(panel.width, (short)(panel.height + 29));
        }

        Page subtitlePage = (Page)sceneStack.getValue(6);
        CStringBuffer subtitle;
        if(GameBoard.stringLength(rightState.bytes) > 0)
        {
            subtitle = new CStringBuffer();
            subtitle.appendBuffer(rightState);
            GameBoard.toUpperCase(subtitle);
            subtitlePage.setText(subtitle);
        }
        else
        {
            subtitle = new CStringBuffer();
            subtitle.append(((CStringBuffer)sceneStack.getValue(sourceFlagIndex)).bytes);
            subtitlePage.setText(subtitle);
        }

        // Outside auto mode, both gems show initialLevel.
        if(!autoMode)
        {
            currentLevel = initialLevel;
            targetLevel = initialLevel;
        }

        SelectableGem currentGem = (SelectableGem)sceneStack.getValue(7);
        // The cast through byte keeps only the low 8 bits, sign-extended, so 200 becomes -56.
        currentGem.command = (short)(byte)currentLevel;
        currentGem.setEnabled(false);
        SelectableGem targetGem = (SelectableGem)sceneStack.getValue(8);
        targetGem.command = (short)(byte)targetLevel;
        targetGem.setEnabled(false);
        int limit = 230;
        if(!hasTitle)
            limit = titleHeight + limit;

        // The panel grows to fit the subtitle only when the subtitle fits within the limit. The
        // limit is 230, or 230 plus the title height when there is no title.
        if(subtitlePage.height > panel.height && limit >= subtitlePage.height)
        {
            panel.setSize(panel.width, (short)limit);
            if(autoMode)
                list.setPosition(list.left, (short)(items.height - list.height));

            buttonGroup.setPosition(buttonGroup.left, (short)(items.height - buttonGroup.height - 10));
        }

        if(autoMode)
        {
            Page maxPage = (Page)sceneStack.getValue(22);
            maxPage.setText(new CStringBuffer((CStringBuffer)sceneStack.getValue(maxIndex)));
            Page minPage = (Page)sceneStack.getValue(21);
            minPage.setText(new CStringBuffer((CStringBuffer)sceneStack.getValue(minIndex)));
            topGuide = wrapActor((GroupNode)sceneStack.getValue(19), false);
            bottomGuide = wrapActor((GroupNode)sceneStack.getValue(20), true);
            rightGuide = wrapActor((GroupNode)sceneStack.getValue(17), false);
            leftGuide = wrapActor((GroupNode)sceneStack.getValue(18), true);
            items.layoutItems();
            list.setVisible(false);
        }
        else
        {
            panel.setSize(panel.width, (short)(panel.height + 29));
            items.layoutItems();
            // autoMode is false here, so the list ends hidden in both branches.
            list.setVisible(autoMode);
        }

    }

    public final void loadSceneInfo()
    {
        super.loadSceneInfo();
    }

    public final void onShow()
    {
        ObjectDecoder labels = ((GameScreen2)GameBoard.context.world).getSprite((byte)11, true);
        setSlotActionFlag(5, (CStringBuffer)labels.getValue(leftFrameIndex), initialLevel);
        // The guides exist only in auto mode, so the left pane is hidden only then.
        if(rightGuide != null)
            leftPane.setVisible(false);

        setSlotActionFlag(6, (CStringBuffer)labels.getValue(rightFrameIndex), rightLevel);
    }
}
