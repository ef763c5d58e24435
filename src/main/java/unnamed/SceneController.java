/*
 * A full-screen UI scene that waits for its scene data to load, builds an actor tree from that
 * data, slides two side panes in and out through a shared viewport, and turns key, touch and UI
 * events into numeric commands. onMove drives the lifecycle: while rootActor is null it polls
 * sceneStack, then calls buildScene, initViews and onShow, and after that it advances the entry,
 * exit, choice and quit timers. handleCommand handles some commands in place and hands the rest to
 * pushCommand. pushCommand stores the command in pendingCommand and then either disposes at once
 * or starts an exit through requestExit and beginFade, after which onMove disposes the scene and
 * passes the command to the screen's onCommand. The flags fading, entryRunning, pendingExit,
 * exiting and pendingCommand are shared by these methods, so the order in which they are set and
 * cleared matters.
 */
package unnamed;

public class SceneController extends ScreenNode {
    /**
     * Drag-tracking state: onTouchStart sets its origin, and onTouchMove reads and updates it to
     * turn finger movement into list steps.
     */
    public RenderState2 cursorState;
    public SelectableGem leftPane;
    /**
     * Decoded data for this scene, filled by loadSceneInfo. buildScene reads its first four values
     * in sequence, and other methods read fixed numbered values that depend on sceneType.
     */
    public ObjectDecoder sceneStack;
    /**
     * onMove waits for this overlay's state to reach 1, with the fade also finished, before it
     * completes an entry or an exit; initViews and requestExit set its phase.
     */
    public Overlay frameWatcher;
    /**
     * Root of the built actor tree. It stays null until buildScene runs, and onMove treats null as
     * meaning the scene data is still loading.
     */
    public GroupNode rootActor;
    public GridLayoutPanel resultScene;
    /**
     * When true, command 4 plays the animator's round and waits 500 ms before running the selected
     * item's command.
     */
    public boolean animateChoice;
    /**
     * When set, handleDefault with param 0 detaches this scene and forwards the event to nextNode
     * instead of loading scene data.
     */
    public boolean passThrough;
    /**
     * Set by requestExit and cleared by onMove once the exit fade and the frame watcher are both
     * done.
     */
    public boolean pendingExit;
    /**
     * Scene identifier used as the sprite key in getSprite and releaseSprite. handleDefault flips
     * a value below -1 to positive.
     */
    public byte sceneType;
    public Page rightPaneLabel;
    /**
     * Created lazily by ensureAnimator. It lays out the highlight slots, and its elapsed time is
     * what the choice exit waits on.
     */
    public SlotPanel animator;
    public GridLayoutPanel rightPanel;
    public Page leftPaneLabel;
    public SelectableGem rightPane;
    public boolean animateEntry;
    /**
     * Curve-driven animation of the left pane; the viewport plays it together with rightScroll.
     */
    public Resampler leftScroll;
    public boolean entryRunning;
    /**
     * Group that plays both pane curves. beginFade sets its rate and position and unpauses it, and
     * onMove and dispose snap it to its end and pause it.
     */
    public ChildGroup viewport;
    public GridLayoutPanel prevScene;
    public GridLayoutPanel overlay;
    /**
     * -1 means no name field has been chosen. Touches in scene 24 set it to 1, and initViews uses
     * it to restore the saved player name.
     */
    public int nameFieldIndex;
    /**
     * 0 means no command is waiting. Otherwise it holds the command that goes to the screen's
     * onCommand once the exit finishes.
     */
    public int pendingCommand;
    /**
     * Set by command 6. From then on onMove counts quitTimer up and finishes the activity.
     */
    public boolean quitting;
    /**
     * True while a 200 ms fade is running. Entry and exit completion in onMove both wait for it to
     * clear.
     */
    public boolean fading;
    /**
     * Milliseconds of frame time accumulated since quitting began. Command 6 may start it at 0 or
     * at 2000.
     */
    public int quitTimer;
    /**
     * Milliseconds accumulated by tick since beginFade reset it.
     */
    public int fadeTimer;
    /**
     * Set when command 4 starts the choice animation. onMove issues command 4 again after 500 ms
     * of animator time and then clears it.
     */
    public boolean exiting;
    public Resampler rightScroll;
    /**
     * The node that holds focus. List commands cast it to SelectionList, the touch helpers cast it
     * to ItemList, and scene 24 replaces it with resultScene.
     */
    public LayoutNode currentNode;
    /**
     * When true, command 4 runs the selected item's command straight away, skipping the choice
     * animation.
     */
    public boolean chooseAtOnce;

    /**
     * Builds a scene whose panes animate in on entry.
     */
    public SceneController(byte type) {
        this(type, true);
    }

    /**
     * The scene sets its type, starts with no pending command and no name field, and attaches
     * itself to the screen's root group. The world must therefore be a GameScreen2 when the scene
     * is constructed.
     */
    public SceneController(byte type, boolean animateEntry) {
        this.pendingCommand = 0;
        this.animateEntry = animateEntry;
        this.nameFieldIndex = -1;
        this.sceneType = type;
        this.cursorState = new RenderState2();
        setParent(((GameScreen2) GameBoard.context.world).getRootGroup());
        // A scene covers the screen, so touches reach the nodes inside it.
        setBoundsArray(GameBoard.renderer.screenBounds);
        this.ignoresTouch = false;
    }

    /**
     * Returns the widest text width among the list's items, or 0 for an empty list. Child 0 of
     * each item must be a Page. For example, item widths of 40, 72 and 55 give 72.
     */
    public final int measureWidth(SelectionList list) {
        int maxWidth = 0;
        for (int i = 0; i < list.count; i++) {
            SelectableGem item = list.getItem(i);
            Page page = (Page) item.getChild(0);
            int width = page.textLayout.measureText(page.text, 0, GameBoard.stringLength(page.text.bytes), true);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    /**
     * A MultiTapTextField actor is first resized to its content's width and laid out again, so the
     * panel wraps the field at the width of its text.
     */
    public final GridLayoutPanel wrapActor(GroupNode actor, boolean always) {
        if (actor instanceof MultiTapTextField) {
            LayoutNode content = ((MultiTapTextField) actor).content;
            actor.invalidate();
            actor.width = content.width;
            actor.onLayout();
            actor.invalidate();
        }
        // The panel's third argument is 3 when always is true and 2 otherwise; the fourth is
        // always false.
        return new GridLayoutPanel(actor, null, always ? 3 : 2, false);
    }

    /**
     * Both labels are assigned in initViews, so this may only be called after that point.
     */
    public final void setSlotAction(int slot, CStringBuffer text) {
        // Slot 6 is the left pane's label and every other slot is the right pane's.
        if (slot == 6) {
            this.leftPaneLabel.setText(text);
        } else {
            this.rightPaneLabel.setText(text);
        }
    }

    /**
     * A type of 0 gives the pane an empty label and disables it. Any other type copies the text,
     * enables the pane and stores type as its command. Slot 5 selects the right pane and slot 6
     * the left.
     */
    public final void setSlotActionFlag(int slot, CStringBuffer text, int type) {
        CStringBuffer v = new CStringBuffer();
        boolean enabled = type != 0;
        if (enabled) {
            v.copyFrom(text);
        }
        setSlotAction(slot, v);
        if (slot == 5) {
            this.rightPane.setEnabled(enabled);
            // The command goes through a byte cast, so only the low 8 bits of type survive,
            // sign-extended. For example, 200 becomes -56.
            this.rightPane.command = (short) (byte) type;
            return;
        }
        this.leftPane.setEnabled(enabled);
        this.leftPane.command = (short) (byte) type;
    }

    /**
     * Restyles a gem for its enabled and focused state using text styles from sprite 8: value 2 is
     * normal, value 3 is focused and value 4 is disabled. The kind is the gem's depth and decides
     * which of the effects below apply.
     */
    public final void applyButtonState(SelectableGem gem, boolean enabled, boolean focused, int kind) {
        ObjectDecoder styles = ((GameScreen2) GameBoard.context.world).getSprite((byte) 8, true);
        TextLayout normalLayout = (TextLayout) styles.getValue(2);
        // Gems of kinds 5, 6, 13 and 14 stay visible and switch to the disabled style when
        // disabled. Every other kind is simply shown or hidden.
        if (kind != 6 && kind != 5 && kind != 13 && kind != 14) {
            gem.setVisible(enabled);
        } else {
            TextLayout disabledLayout = (TextLayout) styles.getValue(4);
            ((Page) gem.getChild(0)).setTextLayout(enabled ? normalLayout : disabledLayout);
            if (kind == 13) {
                SelectionList list = (SelectionList) gem.getChild(1);
                // A kind-13 list's arrows follow the enabled state only when bit value 2 of its
                // mode flags is set.
                if ((list.modeFlags & 2) != 0) {
                    list.nextArrow.setEnabled(enabled);
                    list.prevArrow.setEnabled(enabled);
                }
            }
        }
        // The effects below apply only while the gem is enabled, so a disabled gem keeps whatever
        // focus visuals it last had.
        if (enabled) {
            TextLayout focusedLayout = (TextLayout) styles.getValue(3);
            if ((kind == 1 || kind == 5 || kind == 0 || kind == 8 || kind == 6 || kind == 13 || kind == 14 || kind == 15 || kind == 10) && isHighlightable()) {
                ((Page) gem.getChild(0)).setTextLayout(focused ? focusedLayout : normalLayout);
            }
            // A kind-9 gem shows frame 1 and its target while focused, and frame 0 with a hidden
            // target otherwise. A target that is a SelectionList is reset to item 0 each time
            // focus arrives.
            if (kind == 9) {
                FrameAnimator animation = (FrameAnimator) gem.getChild(0);
                if (focused) {
                    animation.setFrame(1);
                    if (gem.target instanceof SelectionList) {
                        ((SelectionList) gem.target).select(0, false, false, true);
                    }
                } else {
                    animation.setFrame(0);
                }
                gem.target.setVisible(focused);
            }
            // For kind 0, child 1 is a highlight animation. It is shown only while focused, and
            // only in scenes where isHighlightable is true.
            if (kind == 0 && isHighlightable()) {
                ((FrameAnimator) gem.getChild(1)).setVisible(focused);
            }
            if (kind == 7) {
                gem.target.setVisible(focused);
            }
            // When a kind-6 or kind-13 gem takes focus, the slot animator is created if it does
            // not exist yet and is fitted around the gem's label, using the label's full measured
            // width.
            if ((kind == 6 || kind == 13) && focused) {
                ensureAnimator();
                Page page = (Page) gem.getChild(0);
                TextLayout layout = page.textLayout;
                CStringBuffer text = page.text;
                int width = layout.measureText(text, 0, GameBoard.stringLength(text.bytes), true);
                int listWidth;
                boolean centered;
                SelectableGem arrow;
                // In scene 18, a gem of depth 13 places the slot over its list: the widest item
                // plus 64, anchored on the previous arrow and not centered. Elsewhere the slot is
                // centered on the text.
                if (this.sceneType == 18) {
                    if (gem.depth == 13) {
                        SelectionList list = (SelectionList) gem.getChild(1);
                        listWidth = measureWidth(list) + 64;
                        arrow = list.prevArrow;
                        centered = false;
                    } else {
                        listWidth = -1;
                        centered = false;
                        arrow = null;
                    }
                } else {
                    listWidth = -1;
                    centered = true;
                    arrow = null;
                }
                this.animator.layoutSlots(page, arrow, width, listWidth, centered);
            }
        }
    }

    /**
     * Keys 5 and 13 press or release the right pane, and keys 6 and 14 the left pane. released set
     * to true releases the button and false presses it. Any other key returns false.
     */
    public boolean handleKeyPress(int key, boolean released) {
        switch (key) {
            case 5:
            case 13:
                if (this.rightPane != null && this.rightPane.enabled) {
                    this.rightPane.setPressed(!released);
                    return true;
                }
                break;
            case 6:
            case 14:
                if (this.leftPane != null && this.leftPane.enabled) {
                    this.leftPane.setPressed(!released);
                    return true;
                }
                // Only key 6, and not key 14, falls back to the right pane when the left pane is
                // missing or disabled.
                if (key == 6 && this.rightPane != null && this.rightPane.enabled) {
                    this.rightPane.setPressed(!released);
                    return true;
                }
                break;
            default:
                return false;
        }
        // Reached through break, so keys 5, 6, 13 and 14 report handled even when no pane took
        // them.
        return true;
    }

    /**
     * param 0 treats the node as an activated SelectableGem and runs its command. Every other
     * param is left unhandled and returns false.
     */
    public boolean activateItem(LayoutNode node, int param) {
        boolean handled;
        if (param == 0) {
            handleCommand(((SelectableGem) node).command);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * The node's own height pads the top and bottom and its own width pads the left and right. For
     * a 20x10 node at (100, 50) whose bounds match its size, hits are therefore accepted from x 80
     * to 140 and from y 40 to 70.
     */
    public final boolean hitTest(LayoutNode node, short x, short y) {
        return hitTestBounds(node, x, y, node.height, node.height, node.width, node.width);
    }

    /**
     * The rectangle starts at the node's screen position, minus the left and top margins, and
     * takes its size from bounds entries 2 and 3 plus the margins. A null node never hits.
     */
    public final boolean hitTestBounds(LayoutNode node, short x, short y, int extraTop, int extraBottom, int extraLeft, int extraRight) {
        if (node != null) {
            short[] boundsPair = GameBoard.copyRect(node.getBounds());
            // All coordinates are cast to short before the test, so sums beyond the short range
            // wrap around.
            if (GameBoard.inRect((short) (node.getScreenX() - extraLeft), (short) (node.getScreenY() - extraTop), (short) (boundsPair[2] + extraLeft + extraRight), (short) (boundsPair[3] + extraTop + extraBottom), x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns false. In every scene other than 24 and 22 it does nothing.
     */
    public boolean onTextChanged(MultiTapTextField field) {
        if (this.sceneType == 24) {
            // For scene 24, an empty name (first byte 0) disables the right pane and sets the left
            // label from text 4. A non-empty name enables the right pane and restores its label.
            if (field.content.text.bytes[0] == 0) {
                CStringBuffer prompt = (CStringBuffer) this.sceneStack.getValue(4);
                this.rightPane.setEnabled(false);
                setSlotAction(6, new CStringBuffer(prompt));
                setSlotAction(5, new CStringBuffer());
            } else {
                this.rightPane.setEnabled(true);
                setSlotAction(5, new CStringBuffer((CStringBuffer) this.sceneStack.getValue(5)));
            }
            this.animator.layoutSlots(this.currentNode, null, -1, -1, true);
        } else if (this.sceneType == 22) {
            // In scene 22 only name-field gems of depth 8, 18 and 19 are handled. The left label
            // shows text 11 of sprite 11 once the field has text and text 6 while it is empty.
            GroupNode owner = field.parent;
            if (owner instanceof SelectableGem) {
                SelectableGem gem = (SelectableGem) owner;
                if (gem.depth == 8 || gem.depth == 18 || gem.depth == 19) {
                    Page n = field.content;
                    CStringBuffer text = n.text;
                    boolean hasText = text.bytes[0] != 0;
                    if (this.leftPaneLabel != null) {
                        ObjectDecoder texts = ((GameScreen2) GameBoard.context.world).getSprite((byte) 11, true);
                        if (hasText) {
                            setSlotAction(6, new CStringBuffer((CStringBuffer) texts.getValue(11)));
                        } else {
                            setSlotAction(6, new CStringBuffer((CStringBuffer) texts.getValue(6)));
                        }
                    }
                    // The slot width is the text's measured width, capped at the field's width.
                    // For example, text 150 wide in a field 120 wide gives 120.
                    int width = n.textLayout.measureText(text, 0, GameBoard.stringLength(text.bytes), false);
                    if (width > field.width) {
                        width = (int) field.width;
                    }
                    this.animator.layoutSlots(field, null, width, -1, true);
                }
            }
        }
        return false;
    }

    /**
     * Can run more than once, through event -109 or -122 and through pushCommand or onMove. Once
     * rootActor is null, a repeat call skips the tree teardown.
     */
    public void dispose() {
        GameScreen2 screen = (GameScreen2) GameBoard.context.world;
        // Focus returns to the screen and touch input stops before anything is detached.
        GameBoard.context.world.setFocus(screen);
        SoundManager touch = GameBoard.getTouch();
        touch.touchEnabled = false;
        touch.processAll((byte) 0);
        // Takes this scene back out of the screen's event queue, where loadSceneInfo placed it.
        screen.removeEvent(this, false);
        // prevScene and overlay are created only in scene 24's initViews, so only that scene
        // detaches them.
        if (this.sceneType == 24) {
            if (this.prevScene != null) {
                this.prevScene.detach();
                this.prevScene = null;
            }
            if (this.overlay != null) {
                this.overlay.detach();
                this.overlay = null;
            }
        }
        // The panels are detached before the root actor leaves the tree. The viewport is emptied,
        // snapped to its end, rewound and paused before it is removed from the clock group.
        if (this.rootActor != null) {
            if (this.resultScene != null) {
                this.resultScene.detach();
                this.resultScene = null;
            }
            if (this.rightPanel != null) {
                this.rightPanel.detach();
                this.rightPanel = null;
            }
            this.rootActor.setParent(null);
            this.rootActor = null;
            if (this.animator != null) {
                this.animator.recycle();
                this.animator = null;
            }
            if (this.viewport != null) {
                this.viewport.removeChild(this.rightScroll);
                this.rightScroll = null;
                this.viewport.removeChild(this.leftScroll);
                this.leftScroll = null;
                this.viewport.onMove(0, 32767);
                this.viewport.position = 0;
                this.viewport.paused = true;
                GameBoard.context.world.clock.removeChild(this.viewport);
                this.viewport = null;
            }
        }
        // handleDefault sets sameNext when this scene's type equals the current screen's. In that
        // case the scene data is kept loaded for reuse and the flag is consumed. Otherwise the
        // data is released.
        if (screen.sameNext) {
            screen.sameNext = false;
        } else {
            screen.releaseSprite(this.sceneType);
        }
        // Dropping these references stops later handlers from reaching detached nodes through
        // them.
        this.currentNode = null;
        this.rightPane = null;
        this.leftPane = null;
        this.rightPaneLabel = null;
        this.leftPaneLabel = null;
        this.frameWatcher = null;
    }

    /**
     * Called each frame with the elapsed milliseconds. The scene is not built until the decoder
     * finishes. The quit, entry and exit checks all run only after rootActor exists.
     */
    @Override
    public void onMove(int time, int elapsed) {
        if (this.rootActor == null) {
            if (this.sceneStack.isDone()) {
                buildScene();
                initViews();
                onShow();
            }
        } else {
            // The choice animation finishes once the animator has run for 500 ms. At that point
            // command 4 is issued again while exiting is still true, so it takes its immediate
            // branch and runs the selected item's command.
            if (this.exiting && this.animator.elapsed >= 500) {
                handleCommand(4);
                this.exiting = false;
            }
            if (this.quitting) {
                this.quitTimer += elapsed;
                // The app finishes after 2000 ms of accumulated frame time; command 6 sets quitting
                // and the starting value of quitTimer.
                if (this.quitTimer >= 2000) {
                    GameScreen2 screen = (GameScreen2) GameBoard.context.world;
                    // Music is unloaded before the activity finishes.
                    if (screen.music != null) {
                        screen.music.player.load(null);
                    }
                    GameScreen world = GameBoard.context.world;
                    if (!world.closeNotified) {
                        LayoutNode screenNode = world.currentScreen;
                        if (screenNode != null) {
                            screenNode.dispatchEvent(screenNode, -109, -1);
                        }
                        world.closeNotified = true;
                    }
                    GameBoard.activity.finish();
                    return;
                }
            }
            // While the entry plays, tick advances the fade. When the watcher reaches state 1 and
            // the fade has ended, the viewport is snapped to its end, rewound and paused, and
            // exitIfDone decides what happens next.
            if (this.entryRunning) {
                if (this.frameWatcher.state == 1 && !this.fading) {
                    this.viewport.onMove(0, 32767);
                    this.viewport.position = 0;
                    this.viewport.paused = true;
                    this.entryRunning = false;
                    exitIfDone();
                } else {
                    tick(elapsed);
                }
            }
            // The exit follows the same completion test as the entry. Once the exit is done, the
            // stored command is delivered.
            if (this.pendingExit) {
                if (this.frameWatcher.state == 1 && !this.fading) {
                    this.viewport.onMove(0, 32767);
                    this.viewport.position = 0;
                    this.viewport.paused = true;
                    this.pendingExit = false;
                    // pendingCommand is read and cleared before dispose runs. The saved value goes
                    // to the screen only after the scene is torn down.
                    int savedCmd = this.pendingCommand;
                    this.pendingCommand = 0;
                    dispose();
                    ((GameScreen2) GameBoard.context.world).onCommand(savedCmd);
                } else {
                    tick(elapsed);
                }
            }
        }
    }

    /**
     * Returns true for every command listed here and false for any other. The long run of commands
     * is not handled by this scene; each of them is routed through pushCommand to the screen after
     * the exit.
     */
    public boolean handleCommand(int cmd) {
        GameScreen2 screen = (GameScreen2) GameBoard.context.world;
        boolean result;
        switch (cmd) {
            case -136:
            case -126:
            case -125:
            case -124:
            case -123:
            case -122:
            case -121:
            case -120:
            case -106:
            case -105:
            case -104:
            case -103:
            case -102:
            case -101:
            case -100:
            case -99:
            case -98:
            case -97:
            case -96:
            case -95:
            case -87:
            case -78:
            case -4:
            case 1:
            case 2:
            case 10:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21:
            case 25:
            case 30:
            case 77:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 102:
            case 103:
            case 104:
            case 111:
            case 112:
            case 114:
            case 118:
            case 119:
            case 120:
            case 122:
            case 123:
            case 126:
            case 127:
                // Only the first pushed command starts an exit. See pushCommand for what happens
                // to later ones.
                pushCommand(cmd);
                result = true;
                break;
            case 4:
                // Without animateChoice, with an exit already running, or with chooseAtOnce, the
                // selected item's own command runs at once. Otherwise the exit animation starts
                // and onMove re-enters here after 500 ms with exiting set, which takes this
                // branch. currentNode must be a SelectionList here.
                if (!this.animateChoice || this.exiting || this.chooseAtOnce) {
                    SelectionList list = (SelectionList) this.currentNode;
                    handleCommand(list.getItem(list.selectedIndex).command);
                } else {
                    this.animator.startRound();
                    GameBoard.context.world.setFocus(screen);
                    SoundManager touch = GameBoard.getTouch();
                    touch.touchEnabled = false;
                    touch.processAll((byte) 0);
                    this.exiting = true;
                    this.chooseAtOnce = false;
                }
                result = true;
                break;
            case 5: {
                // Sends the selected item's inner list a -119 event and then a -121 event, both
                // with param 4.
                SelectionList list = (SelectionList) this.currentNode;
                SelectionList itemList = (SelectionList) list.getItem(list.selectedIndex).getChild(1);
                itemList.dispatchEvent(itemList, -119, 4);
                itemList.dispatchEvent(itemList, -121, 4);
                result = true;
                break;
            }
            case 6: {
                GameBoard.context.world.setFocus(screen);
                SoundManager touch = GameBoard.getTouch();
                touch.touchEnabled = false;
                touch.processAll((byte) 0);
                // With effects on, the music stops and sound 20 plays during a full 2000 ms wait.
                // With effects off, the timer starts at 2000, so the next onMove finishes the
                // activity.
                if (screen.effectsOn) {
                    screen.stopMusic();
                    screen.playSound(20, true);
                    this.quitTimer = 0;
                } else {
                    this.quitTimer = 2000;
                }
                this.quitting = true;
                result = true;
                break;
            }
            case 11:
                // Effects are turned on when option 0 is selected in the first item's option list.
                // Turning them on plays sound 0, and turning them off stops the music.
                screen.effectsOn = ((SelectionList) ((SelectionList) this.currentNode).getItem(0).getChild(1)).selectedIndex == 0;
                if (screen.effectsOn) {
                    screen.playSound(0, true);
                    result = true;
                    break;
                }
                screen.stopMusic();
                result = true;
                break;
            case 12:
                // Vibration follows option 0 of the second item's option list. Turning it on gives
                // a 500 ms test vibration, and turning it off cancels the vibrator.
                screen.vibrateOn = ((SelectionList) ((SelectionList) this.currentNode).getItem(1).getChild(1)).selectedIndex == 0;
                if (screen.vibrateOn) {
                    screen.vibrateFor(500, true);
                    result = true;
                    break;
                }
                GameBoard.getVibrationHolder().vibration.vibrator.cancel();
                result = true;
                break;
            case 13: {
                // Enters the current level's score into the high-score table for its game mode,
                // using the name typed in text field value 1. Afterwards it marks the game for
                // saving and pushes command 86.
                GameBoard level = screen.currentLevel;
                CStringBuffer name = ((MultiTapTextField) this.sceneStack.getValue(1)).content.text;
                int score = level.score;
                int mode = level.gameMode;
                CStringBuffer held = new CStringBuffer();
                CStringBuffer current = new CStringBuffer();
                current.copyFrom(name);
                // insert the score into this mode's five-entry table, moving lower entries down
                int start = (mode - 1) * 5;
                boolean shifting = false;
                int insertedAt = -1;
                for (int slot = start; slot < start + 5; slot++) {
                    // The comparison uses >=, so a new score ranks above an equal older score.
                    // Once shifting starts, each later slot takes the displaced entry whatever its
                    // value. For example, mode-2 slots 5 to 9 hold 900, 700, 500, 300 and 100, and
                    // a score of 600 lands in slot 7. The 500 and 300 then move down one slot and
                    // the 100 drops out.
                    if (score >= screen.highScores[slot] || shifting) {
                        int previous = screen.highScores[slot];
                        held.copyFrom(screen.highScoreNames[slot]);
                        screen.highScores[slot] = score;
                        screen.highScoreNames[slot].copyFrom(current);
                        current.copyFrom(held);
                        screen.scoresAreDefault = false;
                        if (insertedAt == -1) {
                            score = previous;
                            insertedAt = slot;
                            shifting = true;
                        } else {
                            score = previous;
                            shifting = true;
                        }
                    }
                }
                // In mode 2 the rank becomes table-relative by subtracting 5, so the example above
                // gives 2. Other modes keep the absolute slot. insertedAt stays -1 when the score
                // is below all five entries.
                screen.lastRank = level.gameMode == 2 ? insertedAt - 5 : insertedAt;
                screen.needsSave = true;
                handleCommand(86);
                result = true;
                break;
            }
            case 17:
                // Marks the game for saving and then pushes command 1.
                screen.needsSave = true;
                handleCommand(1);
                result = true;
                break;
            case 88:
                // The tables go back to their defaults and are saved only when case 13 cleared
                // scoresAreDefault, meaning a score was actually entered.
                if (!screen.scoresAreDefault) {
                    screen.resetDefaults();
                    screen.needsSave = true;
                    screen.saveGame();
                }
                handleCommand(1);
                result = true;
                break;
            case 98:
                // Sets tutorial flags 0 and 1 to true before saving.
                for (int i = 0; i < 2; i++) {
                    screen.setTutorial(i, true);
                }
                screen.needsSave = true;
                handleCommand(1);
                result = true;
                break;
            case 99: {
                // Restarts the current game. This scene must be a PlayScreen, because it is cast
                // to one. The layers are repositioned and the run counters are zeroed whatever
                // state the level is in.
                PlayScreen play = (PlayScreen) this;
                play.rightPane.setEnabled(false);
                GameScreen2 current = (GameScreen2) GameBoard.context.world;
                GameBoard level = current.currentLevel;
                current.setTutorial(level.gameMode - 1, false);
                play.boardLayer.setSize(play.boardLayer.width, play.scoreLayer.height);
                play.boardLayer.setPosition((short) play.boardLeft, (short) play.boardTop);
                play.scoreLayer.setPosition((short) 0, (short) 0);
                level.cascadeTotal = 0;
                level.linesCleared = 0;
                level.longestRun = 0;
                // A fresh game is started only when the level is not finished and its phase is not
                // 0.
                if (!level.isFinished() && level.phase != 0) {
                    level.view.stopAll();
                    level.view.stopEffect(10);
                    play.demoMode = false;
                    // The new game is seeded from a random value between 0 and 32767.
                    level.random.seed = GameBoard.randomRange((short) 0, (short) 32767);
                    play.playLayer.setParent(null);
                    // Stats are unlocked only around setMode and locked again straight after.
                    current.stats.locked = false;
                    current.stats.setMode(level.gameMode, 1);
                    current.stats.locked = true;
                    level.score = 0;
                    play.showScore(true);
                    play.cursor.setInputEnabled(false);
                    CursorSprite cursor = play.cursor;
                    cursor.cursorRow = 4;
                    cursor.cursorCol = 3;
                    cursor.updateCursorPosition();
                    level.isTutorial = false;
                    level.boardType = -1;
                    level.startNewGame();
                    ObjectDecoder texts = ((GameScreen2) GameBoard.context.world).getSprite((byte) 10, true);
                    // The right pane gets command -134 with label 18 of sprite 10, and the left
                    // pane gets command 18 with label 17.
                    play.rightPane.command = -134;
                    play.setSlotAction(5, (CStringBuffer) texts.getValue(18));
                    play.leftPane.command = 18;
                    play.setSlotAction(6, (CStringBuffer) texts.getValue(17));
                    play.rightPane.setEnabled(true);
                }
                // The key map is set to (8, 6) whether or not a new game was started.
                GameBoard.context.world.setKeyMap(8, 6);
                result = true;
                break;
            }
            case 100:
                // Command 100 simply runs command 2.
                handleCommand(2);
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * First, a focus, press, activate or close event (-128, -127, -126, -125, -122) on a gem that
     * is not a list restyles that gem. Then the event type picks the handler and the return value.
     */
    @Override
    public boolean handleEvent(LayoutNode node, int type, int param) {
        if ((type == -127 || type == -126 || type == -128 || type == -125 || type == -122) && !(node instanceof SelectionList) && node instanceof SelectableGem) {
            SelectableGem gem = (SelectableGem) node;
            boolean focused = gem.highlighted;
            boolean enabled = gem.enabled;
            boolean selected = gem.pressed;
            byte kind = gem.depth;
            // The gem's depth serves as its visual kind.
            switch (kind) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 16:
                case 18:
                case 19:
                case 22:
                    applyButtonState(gem, enabled, focused, kind);
                    break;
                case 2:
                    ((Page) gem.getChild(0)).setVisible(enabled);
                    break;
                case 4: {
                    // Frame 0 is the normal look, frame 1 the pressed look and frame 2 the
                    // disabled look.
                    FrameAnimator animation = (FrameAnimator) gem.getChild(0);
                    if (enabled) {
                        animation.setFrame(selected ? 1 : 0);
                        break;
                    }
                    animation.setFrame(2);
                    break;
                }
                case 5:
                case 13: {
                    // For kinds 5 and 13, child 1 is an option list whose child 2 holds the items.
                    // Each item is restyled with the gem's enabled and focused state but its own
                    // kind.
                    GroupNode items = (GroupNode) ((SelectionList) gem.getChild(1)).getChild(2);
                    applyButtonState(gem, enabled, focused, gem.depth);
                    // The items are counted again by walking the sibling chain on each pass, and
                    // the loop stops once the index reaches that count.
                    for (int index = 0; ; index++) {
                        short count = 0;
                        for (LayoutNode child = items.firstChild; child != null; child = child.sibling) {
                            count++;
                        }
                        if (index >= count) {
                            break;
                        }
                        SelectableGem item = (SelectableGem) items.getChild(index);
                        applyButtonState(item, enabled, focused, item.depth);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        boolean result;
        switch (type) {
            case -128:
                result = false;
                break;
            case -127:
                result = false;
                break;
            case -126:
                result = false;
                break;
            case -125:
                result = activateItem(node, param);
                break;
            case -122:
                // param 0 reports the event as handled. Saving and disposal happen only when the
                // event targets this scene itself.
                if (param == 0) {
                    if (node == this) {
                        flushPending();
                        dispose();
                    }
                    result = true;
                    break;
                }
                result = false;
                break;
            case -121:
                result = handleKeyPress(param, true);
                break;
            case -120:
                result = handleKeyPress(param, false);
                break;
            case -119:
                result = handleExtra(param);
                break;
            // the parameter packs the first coordinate in bits 18..31 and the second in bits 4..17
            case -118:
                GameBoard.getTouch();
                onTouchUp((short) (param >> 18 & 0x3fff), (short) (param >> 4 & 0x3fff));
                result = true;
                break;
            case -117:
                GameBoard.getTouch();
                onTouchStart((short) (param >> 18 & 0x3fff), (short) (param >> 4 & 0x3fff));
                result = true;
                break;
            case -116:
                GameBoard.getTouch();
                onTouchMove((short) (param >> 18 & 0x3fff), (short) (param >> 4 & 0x3fff));
                result = true;
                break;
            case -111:
                result = handleDefault(node, type, param);
                break;
            case -109:
                // A close request saves pending data, tears the scene down and returns false.
                flushPending();
                dispose();
                result = false;
                break;
            case -104:
                result = onTextChanged((MultiTapTextField) node);
                break;
            case -68: {
                GameScreen world = GameBoard.context.world;
                // The current screen is told to close (-109) only once, guarded by closeNotified,
                // before the app finishes.
                if (!world.closeNotified) {
                    LayoutNode screenNode = world.currentScreen;
                    if (screenNode != null) {
                        screenNode.dispatchEvent(screenNode, -109, -1);
                    }
                    world.closeNotified = true;
                }
                GameBoard.activity.finish();
                result = false;
                break;
            }
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * The fade ends after 200 ms of accumulated time. For example, frames of 60 ms end it on the
     * fourth call, at 240 ms.
     */
    public final void tick(int time) {
        if (this.fading) {
            this.fadeTimer += time;
            if (this.fadeTimer >= 200) {
                this.fading = false;
            }
        }
    }

    public final void beginFade(boolean exit) {
        // An exit always runs the viewport with the opposite rate, starting from position 200. An
        // entry starts from 200 only when animateEntry is false; otherwise it keeps its current
        // position.
        if (exit) {
            this.viewport.setRate(-65536);
            this.viewport.position = 200;
        } else {
            this.viewport.setRate(65536);
            if (!this.animateEntry) {
                this.viewport.position = 200;
            }
        }
        // Resetting fadeTimer, unpausing the viewport and setting fading together start the fade;
        // tick then counts it down.
        this.fadeTimer = 0;
        this.viewport.paused = false;
        this.fading = true;
    }

    /**
     * Always returns true. Unless param is -2, it first records whether this scene repeats the
     * current screen's type, which dispose uses to keep or release the scene data.
     */
    public boolean handleDefault(LayoutNode node, int type, int param) {
        if (param != -2) {
            // The current screen, if there is one, must be a SceneController because of the cast.
            SceneController current = (SceneController) ((GameScreen2) GameBoard.context.world).currentScreen;
            if (current != null) {
                ((GameScreen2) GameBoard.context.world).sameNext = this.sceneType == current.sceneType;
            }
        }
        // param 24, or a type below -1, closes the top layer and blocks input instead of loading.
        // Any other case either passes the event through or loads the scene data.
        if (param != 24 && this.sceneType >= -1) {
            if (this.passThrough && param == 0) {
                setParent(null);
                this.nextNode.dispatchEvent(node, type, param);
            } else {
                loadSceneInfo();
            }
        } else {
            dismissTop();
            GameBoard.context.world.setFocus((GameScreen2) GameBoard.context.world);
            SoundManager touch = GameBoard.getTouch();
            touch.touchEnabled = false;
            touch.processAll((byte) 0);
            // A negative type is made positive here, so -18 becomes 18, and a later call loads the
            // scene normally.
            if (this.sceneType < -1) {
                this.sceneType = (byte) -this.sceneType;
            }
        }
        return true;
    }

    /**
     * The first command blocks input and starts the exit. Later calls made while the exit is
     * pending only overwrite pendingCommand, so the last command pushed is the one delivered.
     */
    public void pushCommand(int cmd) {
        if (this.pendingCommand == 0) {
            GameBoard.context.world.setFocus((GameScreen2) GameBoard.context.world);
            SoundManager touch = GameBoard.getTouch();
            touch.touchEnabled = false;
            touch.processAll((byte) 0);
            this.pendingCommand = cmd;
            // A scene that was never built has nothing to animate, so it is closed and the command
            // is delivered at once.
            if (this.rootActor == null) {
                dismissTop();
                GameBoard.context.world.setFocus((GameScreen2) GameBoard.context.world);
                touch.touchEnabled = false;
                touch.processAll((byte) 0);
                int savedCmd = this.pendingCommand;
                this.pendingCommand = 0;
                dispose();
                ((GameScreen2) GameBoard.context.world).onCommand(savedCmd);
                return;
            }
            requestExit();
        }
        this.pendingCommand = cmd;
    }

    /**
     * Hook for -119 events. It returns false here, meaning unhandled.
     */
    public boolean handleExtra(int arg) {
        return false;
    }

    /**
     * Turns a drag into single list steps. Each axis gets a direction code: 0 for a lower
     * coordinate than the origin, 1 for a higher one and 2 for no change.
     */
    public void onTouchMove(short x, short y) {
        int stepY;
        int stepX;
        RenderState2 state = this.cursorState;
        if (state.originY > y) {
            stepY = 0;
        } else if (state.originY < y) {
            stepY = 1;
        } else {
            stepY = 2;
        }
        if (state.originX > x) {
            stepX = 0;
        } else if (state.originX < x) {
            stepX = 1;
        } else {
            stepX = 2;
        }
        // When the direction changes, the origin moves to the turning point, so distance is
        // measured from where the reversal happened.
        if (stepY != state.stepY) {
            state.originY = y;
        }
        if (stepX != state.stepX) {
            state.originX = x;
        }
        state.stepY = stepY;
        state.stepX = stepX;
        int dy = y - state.originY;
        // A vertical step fires after 12 units and a horizontal step after 50. Each firing moves
        // the origin up, so steady motion gives one step per threshold. For example, originY 100
        // dragged to 125 fires once and the origin becomes 125.
        state.steppedY = (dy < 0 ? -dy : dy) >= 12 && state.stepY != 2;
        int dx = x - state.originX;
        state.steppedX = (dx < 0 ? -dx : dx) >= 50 && state.stepX != 2;
        if (state.steppedY) {
            state.originY = y;
        }
        if (state.steppedX) {
            state.originX = x;
        }
        ItemList horizontal = getHorizontalList();
        ItemList vertical = getVerticalList();
        // Vertical steps drive a vertical list and horizontal steps drive a horizontal one.
        // Direction code 0 presses the next arrow and anything else the previous arrow.
        if (horizontal != null && state.steppedX) {
            horizontal.dispatchEvent(state.stepX == 0 ? horizontal.nextArrow : horizontal.prevArrow, -125, 1);
        }
        if (vertical != null && state.steppedY) {
            vertical.dispatchEvent(state.stepY == 0 ? vertical.nextArrow : vertical.prevArrow, -125, 1);
        }
    }

    /**
     * In scene 24, a tap on node value 11 enters the score through command 13. In scenes 13, 23
     * and 24, taps on a list's arrows become key presses.
     */
    public void onTouchUp(short x, short y) {
        if (this.sceneType == 24 && hitTestBounds((GroupNode) this.sceneStack.getValue(11), x, y, 0, 0, 0, 0)) {
            handleCommand(13);
        }
        // The list used is value 1 in scene 13, value 7 in scene 24 and value 5 in scene 23.
        if (this.sceneType == 13 || this.sceneType == 23 || this.sceneType == 24) {
            ItemList list;
            if (this.sceneType == 13) {
                list = (ItemList) this.sceneStack.getValue(1);
            } else if (this.sceneType == 24) {
                list = (ItemList) this.sceneStack.getValue(7);
            } else {
                list = (ItemList) this.sceneStack.getValue(5);
            }
            SelectableGem nextButton = list.nextArrow;
            SelectableGem prevButton = list.prevArrow;
            // An enabled arrow is fed to the screen as a press followed by a release, key 2 for
            // the next arrow and key 1 for the previous one. The next arrow takes precedence when
            // both hit.
            if (hitTestBounds(nextButton, x, y, 0, 0, 0, 0)) {
                if (nextButton.enabled) {
                    ((GameScreen2) GameBoard.context.world).handleKey(2, false);
                    ((GameScreen2) GameBoard.context.world).handleKey(2, true);
                }
            } else if (hitTestBounds(prevButton, x, y, 0, 0, 0, 0)) {
                if (prevButton.enabled) {
                    ((GameScreen2) GameBoard.context.world).handleKey(1, false);
                    ((GameScreen2) GameBoard.context.world).handleKey(1, true);
                }
            } else if (this.sceneType == 24 && hitTestBounds(this.currentNode, x, y, 0, 0, 0, 0)) {
                this.nameFieldIndex = 1;
                CStringBuffer src = ((MultiTapTextField) this.sceneStack.getValue(this.nameFieldIndex)).content.text;
                ((GameScreen2) GameBoard.context.world).playerName.copyFrom(src);
                handleCommand(-105);
            }
        }
    }

    /**
     * Runs once, after buildScene. It caches the pane labels, applies scene-specific setup, and
     * starts the entry fade.
     */
    public void initViews() {
        // setSlotAction relies on these being the right and left panes' labels.
        this.rightPaneLabel = (Page) this.rightPane.getChild(0);
        this.leftPaneLabel = (Page) this.leftPane.getChild(0);
        GameScreen2 screen = (GameScreen2) GameBoard.context.world;
        // Scene 13 replaces the text of field value 4 with value 5, the field's own text, a dotted
        // number built from three values, and value 6. The result is upper-cased and the list is
        // laid out again.
        if (this.sceneType == 13) {
            Page field = (Page) this.sceneStack.getValue(4);
            CStringBuffer message = new CStringBuffer();
            message.append(((CStringBuffer) this.sceneStack.getValue(5)).bytes);
            message.append(field.text.bytes);
            CStringBuffer dot = GameBoard.toByteString(".");
            CStringBuffer separator = new CStringBuffer(dot);
            CStringBuffer number = new CStringBuffer((byte) 5);
            number.append(separator.bytes);
            number.append(new CStringBuffer((byte) 49).bytes);
            number.append(separator.bytes);
            number.append(new CStringBuffer((short) 38).bytes);
            message.append(new CStringBuffer(number).bytes);
            message.append(((CStringBuffer) this.sceneStack.getValue(6)).bytes);
            GameBoard.toUpperCase(message);
            field.setText(message);
            ((ItemList) this.currentNode).layoutItems();
        } else if (this.sceneType == 17) {
            // Scene 17 releases the current level and clears it.
            if (screen.currentLevel != null) {
                screen.currentLevel.release();
            }
            screen.currentLevel = null;
        }
        if (this.animateEntry) {
            this.entryRunning = true;
            // Scene 15 sets the watcher's entry phase argument to 4 in game mode 3 and to 2
            // otherwise; every other scene passes 0 and -1.
            if (this.sceneType == 15) {
                int flag = ((GameScreen2) GameBoard.context.world).currentLevel.gameMode == 3 ? 4 : 2;
                this.frameWatcher.setPhase(flag, 0);
            } else {
                this.frameWatcher.setPhase(0, -1);
            }
            beginFade(false);
        } else {
            // Without animateEntry, no entry is running, so exitIfDone runs immediately after the
            // fade starts.
            beginFade(false);
            exitIfDone();
        }
        // Scene 24 plays sound 19, wraps its nodes in panels, restores any accepted player name,
        // sets the caption, and then moves focus to resultScene with touch enabled.
        if (this.sceneType == 24) {
            ((GameScreen2) GameBoard.context.world).playSound(19, true);
            ensureAnimator();
            this.resultScene = wrapActor((GroupNode) this.sceneStack.getValue(8), false);
            this.rightPanel = wrapActor((GroupNode) this.sceneStack.getValue(1), true);
            // A pending player name is restored only once, because nameAccepted is cleared
            // afterwards.
            if (((GameScreen2) GameBoard.context.world).nameAccepted && this.nameFieldIndex != -1) {
                MultiTapTextField nameField = (MultiTapTextField) this.sceneStack.getValue(this.nameFieldIndex);
                Page content = nameField.content;
                CStringBuffer playerName = ((GameScreen2) GameBoard.context.world).playerName;
                content.setText(new CStringBuffer(playerName));
                nameField.resetInput();
                ((GameScreen2) GameBoard.context.world).nameAccepted = false;
                onTextChanged(nameField);
            }
            this.prevScene = wrapActor((GroupNode) this.sceneStack.getValue(11), false);
            this.overlay = wrapActor((GroupNode) this.sceneStack.getValue(12), true);
            Page caption = (Page) this.sceneStack.getValue(13);
            CStringBuffer captionText = (CStringBuffer) this.sceneStack.getValue(14);
            caption.setText(new CStringBuffer(captionText));
            // At this point currentNode must still be the text field read in buildScene. It is
            // replaced by resultScene only afterwards.
            onTextChanged((MultiTapTextField) this.currentNode);
            GameBoard.context.world.setFocus(this.resultScene);
            GameBoard.getTouch().touchEnabled = true;
            this.currentNode = this.resultScene;
        }
    }

    /**
     * Records the drag origin for every touch. Arrow and name-field handling happens only while a
     * node has focus, and only in scenes 13, 23 and 24.
     */
    public void onTouchStart(short x, short y) {
        RenderState2 state = this.cursorState;
        // Records the drag origin that onTouchMove measures from.
        state.originX = x;
        state.originY = y;
        if (this.currentNode != null) {
            ((GameScreen2) GameBoard.context.world).getSprite((byte) 9, true).getValue(14);
            if (this.sceneType == 13 || this.sceneType == 23 || this.sceneType == 24) {
                ItemList list;
                if (this.sceneType == 13) {
                    list = (ItemList) this.sceneStack.getValue(1);
                } else if (this.sceneType == 24) {
                    list = (ItemList) this.sceneStack.getValue(7);
                } else {
                    list = (ItemList) this.sceneStack.getValue(5);
                }
                SelectableGem nextButton = list.nextArrow;
                SelectableGem prevButton = list.prevArrow;
                // Touching an arrow shows it pressed only if it is enabled. The key itself is sent
                // on touch-up.
                if (hitTestBounds(nextButton, x, y, 0, 0, 0, 0)) {
                    nextButton.setPressed(nextButton.enabled);
                } else if (hitTestBounds(prevButton, x, y, 0, 0, 0, 0)) {
                    prevButton.setPressed(prevButton.enabled);
                } else if (this.sceneType == 24 && hitTestBounds(this.currentNode, x, y, 0, 0, 0, 0)) {
                    this.nameFieldIndex = 1;
                    CStringBuffer src = ((MultiTapTextField) this.sceneStack.getValue(this.nameFieldIndex)).content.text;
                    ((GameScreen2) GameBoard.context.world).playerName.copyFrom(src);
                    handleCommand(-105);
                }
            }
        }
    }

    /**
     * Writes pending data before the scene closes. needsSave saves both the level and the game but
     * is not cleared here, while needsSaveNames saves the game and is cleared.
     */
    public void flushPending() {
        GameScreen2 screen = (GameScreen2) GameBoard.context.world;
        if (screen.needsSave) {
            screen.saveLevel();
            screen.saveGame();
        }
        if (screen.needsSaveNames) {
            screen.saveGame();
            screen.needsSaveNames = false;
        }
    }

    /**
     * Scene 15 sets the watcher's exit phase argument to 5 in game mode 3 and to 3 otherwise;
     * every other scene passes -1.
     */
    public final void requestExit() {
        this.pendingExit = true;
        // When an exit is requested while the entry animation is still running, only the flag is
        // set here. Once the entry finishes, onMove's entryRunning branch calls exitIfDone, which
        // sees pendingExit and calls back in with entryRunning false, and only then does the exit
        // fade start.
        if (!this.entryRunning) {
            GameScreen2 screen = (GameScreen2) GameBoard.context.world;
            if (this.sceneType == 15) {
                int flag = screen.currentLevel.gameMode == 3 ? 5 : 3;
                this.frameWatcher.setPhase(1, flag);
            } else {
                this.frameWatcher.setPhase(1, -1);
            }
            beginFade(true);
        }
    }

    /**
     * Creates the slot panel once, under rootActor, and brings it in front of its siblings.
     * rootActor must already exist.
     */
    public final void ensureAnimator() {
        if (this.animator == null) {
            this.animator = new SlotPanel(-1);
            this.animator.setParent(this.rootActor);
            LayoutNode root = this.animator;
            GroupNode rootParent = root.parent;
            rootParent.bringToFront(root);
            root.invalidate();
        }
    }

    /**
     * Scenes 17, 19 and 21 skip the focus restyling and the kind-0 highlight.
     */
    public final boolean isHighlightable() {
        return this.sceneType != 17 && this.sceneType != 19 && this.sceneType != 21;
    }

    /**
     * Closes the layer above, blocks input and reads the scene's root, focus node and panes. It
     * then builds the pane animations and attaches the tree.
     */
    public void buildScene() {
        dismissTop();
        GameBoard.context.world.setFocus((GameScreen2) GameBoard.context.world);
        SoundManager touch = GameBoard.getTouch();
        touch.touchEnabled = false;
        touch.processAll((byte) 0);
        // The four getValue(-1) reads depend on nextValueIndex starting at 0. They must stay in
        // this order: root actor, current node, right pane, left pane.
        this.sceneStack.nextValueIndex = 0;
        this.rootActor = (GroupNode) this.sceneStack.getValue(-1);
        this.currentNode = (LayoutNode) this.sceneStack.getValue(-1);
        this.rightPane = (SelectableGem) this.sceneStack.getValue(-1);
        this.leftPane = (SelectableGem) this.sceneStack.getValue(-1);
        // Values 12 and 13 of sprite 9 are the curves for the right and left panes. Each curve is
        // attached to its pane with argument 1 and in relative mode.
        ObjectDecoder curves = ((GameScreen2) GameBoard.context.world).getSprite((byte) 9, true);
        short[] rightCurve = (short[]) curves.getValue(12);
        short[] leftCurve = (short[]) curves.getValue(13);
        this.rightScroll = new Resampler();
        this.rightScroll.attach(this.rightPane, 1);
        this.rightScroll.streamData = rightCurve;
        this.rightScroll.setAbsolute(false);
        this.leftScroll = new Resampler();
        this.leftScroll.attach(this.leftPane, 1);
        this.leftScroll.streamData = leftCurve;
        this.leftScroll.setAbsolute(false);
        // The viewport starts paused at position 0, so the panes stay still until beginFade.
        this.viewport = new ChildGroup();
        this.viewport.start();
        this.viewport.position = 0;
        this.viewport.paused = true;
        this.viewport.addChild(this.rightScroll);
        this.viewport.addChild(this.leftScroll);
        // The screen's overlay node is placed under rootActor, in front of the other children.
        this.frameWatcher = ((GameScreen2) GameBoard.context.world).getOverlay();
        LayoutNode n = this.frameWatcher.watcherNode;
        n.setParent(this.rootActor);
        n.parent.bringToFront(n);
        n.invalidate();
        // rootActor is attached to this scene only after all of its children are in place.
        this.rootActor.setParent(this);
    }

    /**
     * Hook called by exitIfDone once the scene has focus and touch input. It is empty here.
     */
    public void onResume() {
    }

    /**
     * Scene-level pause hook; empty by default. PlayScreen overrides it to open the pause menu.
     */
    public void pause() {
    }

    /**
     * Returns the current list when it is horizontal, or null in scene 24 or without a current
     * node. currentNode must be an ItemList.
     */
    public ItemList getHorizontalList() {
        ItemList box;
        if (this.sceneType == 24) {
            box = null;
        } else {
            if (this.currentNode != null) {
                box = (ItemList) this.currentNode;
            } else {
                box = null;
            }
            if (box != null && box.vertical) {
                box = null;
            }
        }
        return box;
    }

    /**
     * The vertical counterpart of getHorizontalList.
     */
    public ItemList getVerticalList() {
        ItemList box;
        if (this.sceneType == 24) {
            box = null;
        } else {
            if (this.currentNode != null) {
                box = (ItemList) this.currentNode;
            } else {
                box = null;
            }
            if (box != null && !box.vertical) {
                box = null;
            }
        }
        return box;
    }

    /**
     * Looks up this scene's data by its type and queues the scene with the screen. onMove then
     * waits for the data to finish loading before it builds the scene.
     */
    public void loadSceneInfo() {
        this.sceneStack = ((GameScreen2) GameBoard.context.world).getSprite(this.sceneType, true);
        ((GameScreen2) GameBoard.context.world).queueEvent(this, false);
    }

    /**
     * Hook called once by onMove, after buildScene and initViews. It is empty here.
     */
    public void onShow() {
    }

    public void exitIfDone() {
        // If an exit was requested during the entry animation it starts now; otherwise the scene
        // takes focus, touch input resumes and the scene resumes.
        if (this.pendingExit) {
            requestExit();
        } else {
            GameBoard.context.world.setFocus(this.currentNode);
            GameBoard.getTouch().touchEnabled = true;
            onResume();
        }
    }
}
