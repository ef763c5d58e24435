/*
 * Extends ResultScreen to react to gem selections and to preselect a list entry when views are
 * built. handleEvent lets the superclass try each event first, and only when that declines does it
 * map a SelectableGem's command to a kind code. It then pulls three text buffers for that kind out
 * of sceneStack and routes them to slot actions 5 and 6 and to the Page at sceneStack index 4.
 * initViews selects the list entry matching the world's variant, whose codes are the same kind
 * values, and sets the left pane's command from firstStart.
 */
package unnamed;

/**
 * The language picker. firstStart chooses which of two preview texts each gem uses, and which
 * command the left pane gets.
 */
public final class ActionHandler extends ResultScreen {
    /**
     * Read at event time rather than cached, so a later assignment changes which preview text the
     * next selection uses and, through initViews, the left pane's command.
     */
    public boolean firstStart;

    /**
     * type and finishOnEnd go unchanged to ResultScreen; only firstStart is kept here.
     */
    public ActionHandler(byte type, boolean finishOnEnd, boolean firstStart) {
        super(type, finishOnEnd);
        this.firstStart = firstStart;
    }

    @Override
    public final boolean handleEvent(LayoutNode source, int type, int value) {
        CStringBuffer previewText;
        CStringBuffer menuText;
        CStringBuffer feedbackText;
        // When the superclass reports the event handled, none of the gem logic below runs and its
        // result is returned as is.
        boolean handled = super.handleEvent(source, type, value);
        if (!handled) {
            switch (type) {
                case -128:
                    // Only event -128 with value 1 from a SelectableGem is handled. The gem's
                    // command maps to a kind code, and unknown ids fall back to kind 1.
                    if (source instanceof SelectableGem && value == 1) {
                        int gemKind;
                        switch (((SelectableGem)source).command) {
                            case 118:
                                gemKind = 11;
                                break;
                            case 119:
                                gemKind = 12;
                                break;
                            case 120:
                                gemKind = 14;
                                break;
                            case 122:
                                gemKind = 9;
                                break;
                            case 123:
                                gemKind = 19;
                                break;
                            default:
                                gemKind = 1;
                                break;
                        }

                        // Index 4 is cast to Page before the kind is known, so that slot must hold
                        // a Page for every selection; its text is replaced with the feedback
                        // buffer below.
                        Page menuPage = (Page)this.sceneStack.getValue(4);

                        // Each kind reads its own block of sceneStack objects: the menu text, a
                        // feedback text, and one of two preview texts chosen by firstStart. Kind 1
                        // uses the same objects as kind 11 through the default branch.
                        switch (gemKind) {
                            case 9:
                                menuText = (CStringBuffer)this.sceneStack.getValue(37);
                                feedbackText = (CStringBuffer)this.sceneStack.getValue(40);
                                if (!this.firstStart) previewText = (CStringBuffer)this.sceneStack.getValue(39);
                                else previewText = (CStringBuffer)this.sceneStack.getValue(38);
                                break;
                            case 11:
                                menuText = (CStringBuffer)this.sceneStack.getValue(21);
                                feedbackText = (CStringBuffer)this.sceneStack.getValue(24);
                                if (!this.firstStart) previewText = (CStringBuffer)this.sceneStack.getValue(23);
                                else previewText = (CStringBuffer)this.sceneStack.getValue(22);
                                break;
                            case 12:
                                menuText = (CStringBuffer)this.sceneStack.getValue(25);
                                feedbackText = (CStringBuffer)this.sceneStack.getValue(26);
                                if (!this.firstStart) previewText = (CStringBuffer)this.sceneStack.getValue(28);
                                else previewText = (CStringBuffer)this.sceneStack.getValue(27);
                                break;
                            case 14:
                                menuText = (CStringBuffer)this.sceneStack.getValue(29);
                                feedbackText = (CStringBuffer)this.sceneStack.getValue(32);
                                if (!this.firstStart) previewText = (CStringBuffer)this.sceneStack.getValue(31);
                                else previewText = (CStringBuffer)this.sceneStack.getValue(30);
                                break;
                            case 19:
                                menuText = (CStringBuffer)this.sceneStack.getValue(33);
                                feedbackText = (CStringBuffer)this.sceneStack.getValue(36);
                                if (!this.firstStart) previewText = (CStringBuffer)this.sceneStack.getValue(35);
                                else previewText = (CStringBuffer)this.sceneStack.getValue(34);
                                break;
                            default:
                                menuText = (CStringBuffer)this.sceneStack.getValue(21);
                                feedbackText = (CStringBuffer)this.sceneStack.getValue(24);
                                if (!this.firstStart) previewText = (CStringBuffer)this.sceneStack.getValue(23);
                                else previewText = (CStringBuffer)this.sceneStack.getValue(22);
                        }

                        // Slot 5 gets the menu text and slot 6 the preview text. Example: command
                        // 122 gives kind 9, so with firstStart false slot 5 gets object 37, slot 6
                        // gets object 39 and the page gets object 40.
                        this.setSlotAction(5, menuText);
                        this.setSlotAction(6, previewText);
                        menuPage.setText(feedbackText);
                        // Only this branch marks the event handled, so an -128 from another source
                        // or with a value other than 1 returns false.
                        handled = true;
                    }
                    break;
            }

        }
        return handled;
    }

    @Override
    public final void initViews() {
        // The superclass setup runs before currentNode is cast to SelectionList and leftPane is
        // written.
        super.initViews();
        // The world must be a GameScreen2 here, or the cast throws ClassCastException.
        short characterElement = ((GameScreen2)GameBoard.context.world).variant;
        int characterIndex;
        // Maps the variant to a list position: 14 gives 1, 19 gives 2, 12 gives 3 and 9 gives 4,
        // while 1, 11 and any unknown value give 0.
        switch (characterElement) {
            case 1:
                characterIndex = 0;
                break;
            case 9:
                characterIndex = 4;
                break;
            case 11:
                characterIndex = 0;
                break;
            case 12:
                characterIndex = 3;
                break;
            case 14:
                characterIndex = 1;
                break;
            case 19:
                characterIndex = 2;
                break;
            default:
                characterIndex = 0;
        }

        ((SelectionList)this.currentNode).select(characterIndex, true, false, true);
        // The left pane, whose label is the preview text, gets command 6 (quit) on the first start
        // and 1 (back) otherwise.
        if (this.firstStart) {
            this.leftPane.command = 6;
        } else {
            this.leftPane.command = 1;
        }
    }
}
