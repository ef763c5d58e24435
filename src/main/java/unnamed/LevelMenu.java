/*
 * Lets the player enter a name by moving a highlight along a row of single-character items and
 * tapping it. initViews seeds the text from the world's playerName, fills up to 99 item slots from
 * a character-set string and selects a starting item. Key releases, arrow taps, swipes and held
 * arrows move the selection, and scrollToSelection keeps it centred. Tapping the highlighted item
 * appends its character or, for items 0 to 2, runs an action. Each edit goes through
 * onTextChanged, which updates the soft keys, the panels shown for non-empty text, the layout and
 * playerName.
 */
package unnamed;

/**
 * Text entry screen that builds a string by picking characters from a
 * scrolling list.
 */
public final class LevelMenu extends SceneController {
    public Page panelA;
    public GridLayoutPanel panelB, panelC;
    /**
     * dragX is the x where the current drag step started. A drag steps the list once for each 20
     * units of movement from it.
     */
    public int titleIndex, charSet, maxNameLength, dragX;
    public boolean selecting;
    /**
     * holdPrevious and holdNext mark a held arrow, and holdRepeating tells onMove that the initial
     * 500 delay has passed. handleRelease clears all three.
     */
    public boolean holdRepeating;
    public int holdTime;
    public boolean holdPrevious;
    public boolean holdNext;
    /**
     * Set by a deletion and cleared at the start of each onMove, so command 1 deletes nothing more
     * during the same move.
     */
    public boolean deletedThisMove;
    /**
     * Copy of playerName taken in initViews and used as the field's starting text.
     */
    public CStringBuffer initialName;
    public SelectionList charList;
    public MultiTapTextField nameField;
    /**
     * charSet picks the character set in initViews, maxNameLength becomes the field's maxLength,
     * and titleIndex is the sceneStack index of the title text. dragX stays -1 until a drag
     * starts.
     */
    public LevelMenu(byte sceneVariant, int charSet, int maxNameLength, int titleIndex) {
        super(sceneVariant);
        this.charSet = charSet;
        this.titleIndex = titleIndex;
        this.maxNameLength = maxNameLength;
        this.dragX = -1;
        this.initialName = new CStringBuffer();
        super.animateEntry = false;
        this.chooseAtOnce = false;
    }
    private void updatePanels(MultiTapTextField field) {
        final CStringBuffer text = field.content.text;
        if (this.panelC != null) {
            // The panels are null until initViews creates them and again after dispose.
            // onTextChanged calls this from initViews before they exist.
            this.panelC.setVisible(text.bytes[0] != 0);
            this.panelB.setVisible(text.bytes[0] != 0);
            this.panelA.setVisible(text.bytes[0] != 0);
        }
    }
    private void handleRelease(short x, short y) {
        touch: {
            // Each break touch skips the character append below and goes straight to the cleanup
            // that releases the arrows.
            if (hitTestBounds(this.charList.prevArrow, x, y, 0, 0, 0, 0)) {
                pressPrevious();
            }
            else if (hitTestBounds(this.charList.nextArrow, x, y, 0, 0, 0, 0)) {
                pressNext();
            }
            else if (hitTestBounds(this.charList.getItem(this.charList.selectedIndex).getChild(2).parent, x, y, 0, 0, 0, 0)) {
                final MultiTapTextField multiTapTextField = (MultiTapTextField)this.currentNode;
                // Items 0 and 1 are actions in every set, and item 2 inserts a space only in
                // selecting sets. Item 2 in other sets, and every other item, falls through to
                // append its own character.
                switch (this.charList.selectedIndex) {
                    case 1: {
                        final CStringBuffer text = new CStringBuffer(this.nameField.content.text);
                        if (text.bytes[0] != 0) {
                            final CStringBuffer append = new CStringBuffer(text);
                            append.shiftLeft(GameBoard.stringLength(append.bytes) - 1, 1);
                            this.nameField.content.setText(append);
                            this.nameField.resetInput();
                            this.onTextChanged((MultiTapTextField)this.currentNode);
                            // Marks the move so that command 1 in the same onMove does not delete
                            // a second character.
                            this.deletedThisMove = true;
                        }
                        break touch;
                    }
                    case 0: {
                        // Sends key 5 as a press and then a release. handleKeyPress in this class
                        // acts only on the release.
                        GameBoard.context.world.handleKey(5, false);
                        GameBoard.context.world.handleKey(5, true);
                        break touch;
                    }
                    case 2: {
                        if (this.selecting) {
                            final CStringBuffer text2 = new CStringBuffer(multiTapTextField.content.text);
                            // The space is appended only while the text is shorter than maxLength,
                            // which initViews sets from maxNameLength.
                            if (GameBoard.stringLength(text2.bytes) < multiTapTextField.maxLength) {
                                final CStringBuffer append2 = new CStringBuffer(text2);
                                append2.append(GameBoard.toByteString(" ").bytes);
                                multiTapTextField.content.setText(append2);
                                multiTapTextField.resetInput();
                                this.onTextChanged(multiTapTextField);
                            }
                            break touch;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Reached for ordinary items and for item 2 in sets that are not selecting.
                final CStringBuffer text3 = new CStringBuffer(multiTapTextField.content.text);
                if (GameBoard.stringLength(text3.bytes) < multiTapTextField.maxLength) {
                    final CStringBuffer append3 = new CStringBuffer(text3);
                    // Child 1 of each item is the Page whose text initViews set to one character.
                    append3.append(((Page)this.charList.getItem(this.charList.selectedIndex).getChild(1)).text.bytes);
                    multiTapTextField.content.setText(append3);
                    multiTapTextField.resetInput();
                    this.onTextChanged(multiTapTextField);
                }
            }
            else if (hitTestBounds(this.panelC, x, y, 0, 0, 0, 0) && this.panelC.visible && this.charSet == 0) {
                handleCommand(13);
            }
        }
        // Runs after every release, whichever branch ran, so no arrow stays pressed and onMove
        // stops auto-repeating.
        this.charList.prevArrow.setPressed(false);
        this.charList.nextArrow.setPressed(false);
        this.holdNext = false;
        this.holdPrevious = false;
        this.holdRepeating = false;
        super.onTouchUp(x, y);
    }
    private void handlePress(short x, final short y) {
        // The press point becomes the reference for drag stepping in handleEvent.
        this.dragX = x;
        super.onTouchStart(x, y);
    }
    private static void pressNext() {
        // Sends a press and then a release of key 4. The release makes handleKeyPress move
        // forward.
        GameBoard.context.world.handleKey(4, false);
        GameBoard.context.world.handleKey(4, true);
    }
    private static void pressPrevious() {
        GameBoard.context.world.handleKey(3, false);
        GameBoard.context.world.handleKey(3, true);
    }
    private void scrollToSelection() {
        final GroupNode groupNode = (GroupNode)sceneStack.getValue(8);
        final LayoutNode item2 = this.charList.getItem(this.charList.selectedIndex);
        // Centres the item horizontally in group 8. With item left 200, width 40 and group width
        // 240, the scroll x is 200 + 20 - 120 = 100.
        groupNode.setScroll((short)(item2.left + item2.width / 2 - groupNode.width / 2), item2.top);
    }
    @Override
    public final boolean handleKeyPress(final int n, final boolean released) {
        // Only releases move the selection, kept within 0 to count - 1, and the marker (child 2)
        // moves from the old item to the new one. Every key still reaches super.
        if (released) {
            if (n == 3) {
                if (this.charList.selectedIndex > 0) {
                    this.charList.select(this.charList.selectedIndex - 1, false, false, true);
                    this.scrollToSelection();
                    this.charList.getItem(this.charList.selectedIndex + 1).getChild(2).setVisible(false);
                    this.charList.getItem(this.charList.selectedIndex).getChild(2).setVisible(true);
                }
            }
            else if (n == 4 && this.charList.selectedIndex < this.charList.count - 1) {
                this.charList.select(this.charList.selectedIndex + 1, false, false, true);
                this.scrollToSelection();
                this.charList.getItem(this.charList.selectedIndex - 1).getChild(2).setVisible(false);
                this.charList.getItem(this.charList.selectedIndex).getChild(2).setVisible(true);
            }
        }
        return super.handleKeyPress(n, released);
    }
    @Override
    public final boolean onTextChanged(final MultiTapTextField multiTapTextField) {
        final Page content = multiTapTextField.content;
        final CStringBuffer text = content.text;
        // Empty text makes leftPane cancel (-97) and disables the right pane; non-empty text makes
        // them delete (1) and OK (-96).
        if (text.bytes[0] == 0) {
            this.setSlotActionFlag(6, (CStringBuffer)sceneStack.getValue(120), -97);
            final CStringBuffer sb = (CStringBuffer)sceneStack.getValue(115);
            this.setSlotActionFlag(5, sb, 0);
        }
        else {
            final CStringBuffer sb2 = (CStringBuffer)sceneStack.getValue(121);
            this.leftPane.setEnabled(true);
            this.setSlotActionFlag(6, sb2, 1);
            this.setSlotActionFlag(5, (CStringBuffer)sceneStack.getValue(119), -96);
        }
        this.updatePanels(multiTapTextField);
        // The text's pixel width is passed to the animator so the slots are laid out around the
        // current name.
        final int measureText = content.textLayout.measureText(text, 0, GameBoard.stringLength(text.bytes), false);
        this.animator.layoutSlots(this.currentNode, null, measureText, -1, true);
        ((GameScreen2)GameBoard.context.world).playerName.copyFrom(((MultiTapTextField)this.currentNode).content.text);
        return false;
    }
    @Override
    public final void dispose() {
        // panelC and panelB come from wrapActor in initViews, so they are unlinked here. The null
        // check covers a scene disposed before initViews ran.
        if (this.panelC != null) {
            this.panelC.unlink();
            this.panelC = null;
            this.panelB.unlink();
            this.panelB = null;
        }
        super.dispose();
    }
    @Override
    public final void onMove(final int time, final int elapsed) {
        // deletedThisMove limits deletion to once per onMove.
        this.deletedThisMove = false;
        // holdTime grows on every call, held or not. With elapsed 50 and holdTime starting at 0,
        // the 11th call (550) starts repeating, and after that every third call (150) steps.
        this.holdTime += elapsed;
        if (this.holdPrevious || this.holdNext) {
            // After holdTime passes 500, the selection repeats each time it passes 100. holdPrevious
            // steps back and holdNext steps forward.
            if (!this.holdRepeating && this.holdTime > 500) {
                this.holdRepeating = true;
                this.holdTime = 0;
            }
            else if (this.holdRepeating && this.holdTime > 100) {
                this.holdTime = 0;
                if (this.holdPrevious && this.charList.selectedIndex != 0) {
                    // The marker is hidden before select and shown after it, so it follows the new
                    // index.
                    this.charList.getItem(this.charList.selectedIndex).getChild(2).setVisible(false);
                    this.charList.select(this.charList.selectedIndex - 1, false, false, true);
                    this.charList.getItem(this.charList.selectedIndex).getChild(2).setVisible(true);
                    this.scrollToSelection();
                }
                else if (this.holdNext && this.charList.selectedIndex < this.charList.count - 1) {
                    this.charList.getItem(this.charList.selectedIndex).getChild(2).setVisible(false);
                    this.charList.select(this.charList.selectedIndex + 1, false, false, true);
                    this.charList.getItem(this.charList.selectedIndex).getChild(2).setVisible(true);
                    this.scrollToSelection();
                }
            }
        }
        super.onMove(time, elapsed);
    }
    @Override
    public final boolean handleCommand(final int n) {
        if (n != 1) {
            return super.handleCommand(n);
        }
        // Returns true even when nothing was deleted, so command 1 never reaches super.
        if (!this.deletedThisMove) {
            final CStringBuffer text = new CStringBuffer(this.nameField.content.text);
            if (text.bytes[0] != 0) {
                final CStringBuffer append = new CStringBuffer(text);
                append.shiftLeft(GameBoard.stringLength(append.bytes) - 1, 1);
                this.nameField.content.setText(append);
                this.nameField.resetInput();
                this.onTextChanged((MultiTapTextField)this.currentNode);
                this.deletedThisMove = true;
            }
        }
        return true;
    }
    @Override
    public final boolean handleEvent(final LayoutNode node, final int type, final int param) {
        // the event argument packs x in bits 18-31 and y in bits 4-17
        if (type == -116) {
            // Type -116 is handled as a drag, -118 as a release and -117 as a press. Every event
            // still goes to super afterwards.
            GameBoard.getTouch();
            final short x = (short)(param >> 18 & 0x3fff);
            GameBoard.getTouch();
            // A horizontal drag of more than 20 from dragX steps one item and resets the
            // reference, so a long drag steps repeatedly. Rightward drags send key 3, which
            // selects the previous item.
            final int dx = x - this.dragX;
            // With dragX 100 and x 125, dx is 25, so key 3 is sent and dragX becomes 125.
            if ((dx < 0 ? -dx : dx) > 20) {
                if (dx > 0) {
                    pressPrevious();
                }
                else {
                    pressNext();
                }
                this.dragX = x;
            }
        }
        if (type == -118) {
            GameBoard.getTouch();
            // x and y are unpacked from the same bit fields as the drag's x.
            this.handleRelease((short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
        }
        if (type == -117) {
            GameBoard.getTouch();
            this.handlePress((short)(param >> 18 & 0x3fff), (short)(param >> 4 & 0x3fff));
        }
        return super.handleEvent(node, type, param);
    }
    @Override
    public final void initViews() {
        super.initViews();
        // The name is seeded from playerName, and the field and title are set up before any panel
        // exists.
        this.initialName.copyFrom(((GameScreen2)GameBoard.context.world).playerName);
        final GroupNode groupNode = (GroupNode)sceneStack.getValue(7);
        final ItemList list = (ItemList)sceneStack.getValue(5);
        final Page page = (Page)sceneStack.getValue(6);
        page.setText(new CStringBuffer((CStringBuffer)sceneStack.getValue(this.titleIndex)));
        // Centres currentNode vertically in the space below the title page. With group height 320,
        // title height 40 at top 10 and node height 60, the offset is 110 and y is 160.
        final int offset = (groupNode.height - page.height - this.currentNode.height) / 2;
        this.currentNode.setPosition(this.currentNode.left, (short)(offset + (page.height + page.top)));
        list.layoutItems();
        this.ensureAnimator();
        // maxLength caps both appends in handleRelease.
        this.nameField.maxLength = (short) this.maxNameLength;
        this.nameField.content.setText(new CStringBuffer(this.initialName));
        this.nameField.resetInput();
        // Runs before panelC exists, which updatePanels tolerates.
        this.onTextChanged((MultiTapTextField)this.currentNode);
        int charSetIndex = 0;
        this.selecting = false;
        // charSet picks the sceneStack string whose characters fill the list. Sets 0, 4 and 7 are
        // selecting sets, where item 2 inserts a space. Other values leave the index at 0.
        switch (this.charSet) {
            case 0: {
                this.selecting = true;
                charSetIndex = 109;
                break;
            }
            case 1: {
                charSetIndex = 111;
                break;
            }
            case 2:
            case 3: {
                charSetIndex = 114;
                break;
            }
            case 7: {
                this.selecting = true;
                charSetIndex = 109;
                break;
            }
            case 4: {
                this.selecting = true;
                charSetIndex = 110;
                break;
            }
            case 5: {
                charSetIndex = 112;
                break;
            }
            case 6: {
                charSetIndex = 113;
                break;
            }
        }
        // The panels are created after the first onTextChanged, so updatePanels is called again to
        // match their visibility to the starting text.
        this.panelC = wrapActor((GroupNode)sceneStack.getValue(124), false);
        this.panelB = wrapActor((GroupNode)sceneStack.getValue(125), true);
        final CStringBuffer label = (CStringBuffer)sceneStack.getValue(123);
        (this.panelA = (Page)sceneStack.getValue(126)).setText(label);
        this.updatePanels(this.nameField);
        final CStringBuffer chars = (CStringBuffer)sceneStack.getValue(charSetIndex);
        final int charCount = GameBoard.stringLength(chars.bytes);
        this.charList.count = charCount;
        // The 99 item slots sit at sceneStack 9 to 107. The first charCount get one character each
        // from the set, and the rest are hidden and disabled so they cannot be chosen.
        for (int i = 0; i < 99; ++i) {
            final SelectableGem selectableGem = (SelectableGem)sceneStack.getValue(i + 9);
            if (i < charCount) {
                final Page itemPage = (Page)selectableGem.getChild(1);
                final CStringBuffer text = new CStringBuffer();
                CStringBuffer character;
                if (i >= GameBoard.stringLength(chars.bytes)) {
                    character = new CStringBuffer();
                }
                else {
                    final int remaining = GameBoard.stringLength(chars.bytes) - i;
                    int length;
                    if (1 > remaining) {
                        length = remaining;
                    }
                    else {
                        length = 1;
                    }
                    // length is 1 here because i is below charCount, so each item gets a new
                    // one-byte string taken from position i.
                    character = new CStringBuffer(chars, i, length);
                }
                text.copyFrom(character);
                itemPage.setText(text);
            }
            else {
                selectableGem.setVisible(false);
                selectableGem.setEnabled(false);
            }
        }
        this.charList.layoutItems();
        // Selecting sets start on item 3, past the three action items. Other sets start on item 2,
        // which there appends its own character.
        int first = this.selecting ? 3 : 2;
        this.charList.select(first, false, false, true);
        this.charList.getItem(first).getChild(2).setVisible(true);
        this.scrollToSelection();
    }
    /**
     * This scene has no horizontal or vertical list.
     */
    @Override
    public final ItemList getHorizontalList() {
        return null;
    }
    @Override
    public final ItemList getVerticalList() {
        return null;
    }
    @Override
    public final void buildScene() {
        super.buildScene();
        // charList and nameField, used by initViews and the input handlers, come from sceneStack 4
        // and 1.
        this.charList = (SelectionList)sceneStack.getValue(4);
        this.nameField = (MultiTapTextField)sceneStack.getValue(1);
    }
}
