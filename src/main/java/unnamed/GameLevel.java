/*
 * Shows a dialog scene with a title, a body text and either one or two buttons. The constructors
 * record text indices and command codes. initViews runs after the base setup and fills the title
 * and body from the override buffers or from sceneStack. It also reshapes the layout when the
 * title is empty or the body is tall, gives the two carriers their commands, and in two-button
 * mode wraps four frame nodes. handleEvent unpacks touch coordinates and sends presses and
 * releases to hit tests on the button nodes at sceneStack 15 and 16, where a release issues
 * rightCommand or leftCommand. onShow labels slots 5 and 6, and dispose unlinks the frames
 * initViews made.
 */
package unnamed;

final public class GameLevel extends SceneController
{

    public CStringBuffer titleOverride;
    public CStringBuffer bodyOverride;
    public int bodyTextIndex;
    public int initialChoice;
    public int leftCommand;
    public int rightPaneCommand;
    public int leftPaneCommand;
    public int titleTextIndex;
    public int rightPaneTextIndex;
    public int leftPaneTextIndex;
    public int leftLabelTextIndex;
    public int rightLabelTextIndex;
    public boolean twoButtons;
    public int rightCommand;
    public GridLayoutPanel leftFaceFrame;
    public GridLayoutPanel separatorFrame;
    public GridLayoutPanel rightFaceFrame;
    public GridLayoutPanel bottomEdgeFrame;

    /**
     * Scenes built through this constructor always get animateEntry true, because the private
     * constructor below fills it in before calling the full one.
     */
    public GameLevel(byte type, int titleTextIndex, int bodyTextIndex, int rightPaneTextIndex, int rightPaneCommand, int leftPaneTextIndex, int leftPaneCommand, boolean twoButtons, int leftCommand, int rightCommand, int initialChoice)
    {
        this(type, titleTextIndex, bodyTextIndex, rightPaneTextIndex, rightPaneCommand, leftPaneTextIndex, leftPaneCommand, twoButtons, leftCommand, rightCommand, initialChoice, false);
    }

    private GameLevel(byte type, int titleTextIndex, int bodyTextIndex, int rightPaneTextIndex, int rightPaneCommand, int leftPaneTextIndex, int leftPaneCommand, boolean twoButtons, int leftCommand, int rightCommand, int initialChoice, boolean flag)
    {
        this(type, titleTextIndex, bodyTextIndex, rightPaneTextIndex, rightPaneCommand, leftPaneTextIndex, leftPaneCommand, twoButtons, leftCommand, rightCommand, initialChoice, flag, true);
    }

    public GameLevel(byte type, int titleTextIndex, int bodyTextIndex, int rightPaneTextIndex, int rightPaneCommand, int leftPaneTextIndex, int leftPaneCommand, boolean twoButtons, int leftCommand, int rightCommand, int initialChoice, boolean flag, boolean animateEntry)
    {
        super(type, animateEntry);
        this.titleTextIndex = titleTextIndex;
        this.bodyTextIndex = bodyTextIndex;
        this.rightPaneTextIndex = rightPaneTextIndex;
        this.rightPaneCommand = rightPaneCommand;
        this.leftPaneTextIndex = leftPaneTextIndex;
        this.leftPaneCommand = leftPaneCommand;
        this.twoButtons = twoButtons;
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
        this.initialChoice = initialChoice;
        // The right and left button labels take their texts from scene children 25 and 24.
        this.rightLabelTextIndex = 25;
        this.leftLabelTextIndex = 24;
        // Both overrides start empty, so initViews uses the scene texts at titleTextIndex and
        // bodyTextIndex until a caller writes into these buffers.
        this.titleOverride = new CStringBuffer();
        this.bodyOverride = new CStringBuffer();
        this.chooseAtOnce = true;
        this.ignoresTouch = false;
    }

    private void handleRelease(short x, short y)
    {
        // A tap on the right button picks rightCommand and a tap on the left button picks
        // leftCommand. Other taps go to the default touch handling.
        GroupNode rightButton = (GroupNode)sceneStack.getValue(15);
        GroupNode leftButton = (GroupNode)sceneStack.getValue(16);
        // The right button is tested with its height as top and bottom margins, its width as left
        // margin and zero right margin; the left button below moves the width to the right margin.
        // A tap counted for the right button is never tested against the left one.
        int rightMarginTop = rightButton.height;
        int rightMarginBottom = rightButton.height;
        int rightMarginRight = 0;
        int rightMarginLeft = rightButton.width;
        if(hitTestBounds(rightButton, x, y, rightMarginTop, rightMarginBottom, rightMarginLeft, rightMarginRight))
        {
            handleCommand(rightCommand);
        }
        else
        {
            int leftMarginTop = leftButton.height;
            int leftMarginBottom = leftButton.height;
            int leftMarginRight = leftButton.width;
            byte leftMarginLeft = 0;
            if(hitTestBounds(leftButton, x, y, leftMarginTop, leftMarginBottom, leftMarginLeft, leftMarginRight))
                handleCommand(leftCommand);
            else
                super.onTouchUp(x, y);
        }
    }

    /**
     * Presses on either area are ignored. Other presses go to the default handling.
     */
    private void handlePress(short x, short y)
    {
        GroupNode rightButton = (GroupNode)sceneStack.getValue(15);
        GroupNode leftButton = (GroupNode)sceneStack.getValue(16);
        int rightMarginTop = rightButton.height;
        int rightMarginBottom = rightButton.height;
        int rightMarginRight = 0;
        int rightMarginLeft = rightButton.width;
        // Uses the same regions as handleRelease, so a press on either button is swallowed here
        // and only the matching release acts on it.
        if(!hitTestBounds(rightButton, x, y, rightMarginTop, rightMarginBottom, rightMarginLeft, rightMarginRight))
        {
            int leftMarginTop = leftButton.height;
            int leftMarginBottom = leftButton.height;
            byte leftMarginLeft = 0;
            int leftMarginRight = leftButton.width;
            if(!hitTestBounds(leftButton, x, y, leftMarginTop, leftMarginBottom, leftMarginLeft, leftMarginRight))
                super.onTouchStart(x, y);
        }
    }

    public final void dispose()
    {
        // The left face and bottom edge frames are created together, so one null check covers
        // both. The same holds for the right face and separator frames.
        if(leftFaceFrame != null)
        {
            leftFaceFrame.unlink();
            leftFaceFrame = null;
            bottomEdgeFrame.unlink();
            bottomEdgeFrame = null;
        }

        if(rightFaceFrame != null)
        {
            rightFaceFrame.unlink();
            rightFaceFrame = null;
            separatorFrame.unlink();
            separatorFrame = null;
        }

        // The frames are nulled before super.dispose, so a repeated dispose skips the unlink
        // calls, and onShow then treats the scene as having one button.
        super.dispose();
    }

    public final boolean handleEvent(LayoutNode target, int event, int data)
    {
        // The touch point is packed into data, with x in bits 18 to 31 and y in bits 4 to 17, 14
        // bits each. For data = (100 << 18) | (50 << 4), x is 100 and y is 50. Event -118 goes to
        // the release handler and -117 to the press handler.
        if(event == -118)
        {
            GameBoard.getTouch();
            handleRelease((short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
        }

        if(event == -117)
        {
            GameBoard.getTouch();
            handlePress((short)(data >> 18 & 16383), (short)(data >> 4 & 16383));
        }

        // Handled touches still reach super.handleEvent, and its result is what this method
        // returns, so the base scene also sees every press and release.
        return super.handleEvent(target, event, data);
    }

    public final void initViews()
    {
        super.initViews();
        SelectionList list = (SelectionList)currentNode;
        // currentNode must already be a SelectionList after super.initViews, or this cast fails.
        list.select(initialChoice, false, false, true);
        GroupNode buttonGroup = (GroupNode)sceneStack.getValue(14);
        GroupNode panel = (GroupNode)sceneStack.getValue(13);
        ItemList items = (ItemList)sceneStack.getValue(4);
        Page titlePage = (Page)sceneStack.getValue(5);
        CStringBuffer title;
        // A non-empty override wins and is shown upper-cased; the scene text is shown as a plain
        // copy with its case kept.
        if(GameBoard.stringLength(titleOverride.bytes) > 0)
        {
            title = new CStringBuffer();
            title.copyFrom(titleOverride);
            GameBoard.toUpperCase(title);
            titlePage.setText(title);
        }
        else
        {
            title = (CStringBuffer)sceneStack.getValue(titleTextIndex);
            titlePage.setText(new CStringBuffer(title));
        }

        // hasTitle looks only at the first byte of whichever title was chosen, so an empty scene
        // text counts as no title.
        boolean hasTitle = title.bytes[0] != 0;
        short titleHeight = titlePage.height;
        // Without a title the 29-pixel title band is given back. items moves up 29 and grows 29,
        // the arrow's parent, the list and the button group move down 29, and the panel grows 29.
        // For items at top 60 with height 100, this gives top 31 and height 129.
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
        if(GameBoard.stringLength(bodyOverride.bytes) > 0)
        {
            subtitle = new CStringBuffer();
            subtitle.copyFrom(bodyOverride);
            GameBoard.toUpperCase(subtitle);
            subtitlePage.setText(subtitle);
        }
        else
        {
            subtitle = new CStringBuffer();
            subtitle.append(((CStringBuffer)sceneStack.getValue(bodyTextIndex)).bytes);
            subtitlePage.setText(subtitle);
        }

        // With one button, both carriers take rightPaneCommand.
        if(!twoButtons)
        {
            leftCommand = rightPaneCommand;
            rightCommand = rightPaneCommand;
        }

        SelectableGem leftCarrier = (SelectableGem)sceneStack.getValue(7);
        // The (byte) cast keeps only the low 8 bits with their sign, so a command of 200 is stored
        // as -56. Both carriers start disabled.
        leftCarrier.command = (short)(byte)leftCommand;
        leftCarrier.setEnabled(false);
        SelectableGem rightCarrier = (SelectableGem)sceneStack.getValue(8);
        rightCarrier.command = (short)(byte)rightCommand;
        rightCarrier.setEnabled(false);
        // The panel may grow to 230 pixels, or to 230 plus the measured title height when the
        // title band was removed.
        int limit = 230;
        if(!hasTitle)
            limit = titleHeight + limit;

        // The panel grows only when the body text is taller than the panel but still fits within
        // limit. With panel height 150, body height 200 and limit 230, the panel becomes 230 high;
        // with body height 260 nothing changes. The button group's top then becomes items.height
        // minus its height minus 10, and with two buttons the list is pinned to the bottom of
        // items.
        if(subtitlePage.height > panel.height && limit >= subtitlePage.height)
        {
            panel.setSize(panel.width, (short)limit);
            if(twoButtons)
                list.setPosition(list.left, (short)(items.height - list.height));

            buttonGroup.setPosition(buttonGroup.left, (short)(items.height - buttonGroup.height - 10));
        }

        if(twoButtons)
        {
            // The button labels are copies of the scene texts at the fixed indices set in the
            // constructor. The four frames are wrapped only here, in the pairs that dispose and
            // onShow rely on, and the list is laid out and then hidden.
            Page rightLabel = (Page)sceneStack.getValue(22);
            rightLabel.setText(new CStringBuffer((CStringBuffer)sceneStack.getValue(rightLabelTextIndex)));
            Page leftLabel = (Page)sceneStack.getValue(21);
            leftLabel.setText(new CStringBuffer((CStringBuffer)sceneStack.getValue(leftLabelTextIndex)));
            rightFaceFrame = wrapActor((GroupNode)sceneStack.getValue(19), false);
            separatorFrame = wrapActor((GroupNode)sceneStack.getValue(20), true);
            leftFaceFrame = wrapActor((GroupNode)sceneStack.getValue(17), false);
            bottomEdgeFrame = wrapActor((GroupNode)sceneStack.getValue(18), true);
            items.layoutItems();
            list.setVisible(false);
        }
        else
        {
            // With one button the panel grows another 29 pixels, on top of any growth applied
            // earlier.
            panel.setSize(panel.width, (short)(panel.height + 29));
            items.layoutItems();
            // twoButtons is false here, so the list ends hidden in both branches.
            list.setVisible(twoButtons);
        }

    }

    public final void loadSceneInfo()
    {
        super.loadSceneInfo();
    }

    public final void onShow()
    {
        ObjectDecoder labels = ((GameScreen2)GameBoard.context.world).getSprite((byte)11, true);
        // The pane texts are looked up in sprite 11 of the world screen, not in sceneStack, so
        // rightPaneTextIndex and leftPaneTextIndex index that decoder's values. Slot 5 gets the
        // right pane and slot 6 the left.
        setSlotActionFlag(5, (CStringBuffer)labels.getValue(rightPaneTextIndex), rightPaneCommand);
        // The frames exist only with two buttons, so the left pane is hidden only then.
        if(leftFaceFrame != null)
            leftPane.setVisible(false);

        setSlotActionFlag(6, (CStringBuffer)labels.getValue(leftPaneTextIndex), leftPaneCommand);
    }
}
