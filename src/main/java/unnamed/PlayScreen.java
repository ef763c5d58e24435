/*
 * Runs the play screen of an 8 by 8 gem board whose cells are indexed row * 8 + column. It turns
 * touches and keys into cursor moves and swaps, shows timed popup messages, plays board effects
 * and drives a scripted demo when the level is a tutorial. Shared state lives in
 * GameBoard.context.world cast to GameScreen2, chiefly its currentLevel board and its stats
 * Throttle, which the methods below read and change throughout. onMove, called each frame, reads
 * the cursor's lastDirection and moveState to perform swaps, finishes effects, offers hints and
 * counts down the popup before starting any effect that dispatchAction queued as pendingEffect.
 * buildScene creates the cursor, panels and effect tracks, and initViews uses that cursor, so it
 * has to come after; pushCommand and dispose undo that setup when the screen leaves.
 */
package unnamed;

public final class PlayScreen extends SceneController {

    public GridLayoutPanel overlaySprite;
    public Page messagePanel;
    public boolean backPending;
    /**
     * Milliseconds gathered within the current demo stage. It is reset to 0 when a stage starts,
     * and stages 17, 22 and 23 spend it in fixed slices, so their effect follows elapsed time
     * rather than frame count.
     */
    public int stepTime;
    public Page levelLabel;
    public GridLayoutPanel counterSprite;
    public GridLayoutPanel fieldSprite;
    public GroupNode boardLayer;
    public GridLayoutPanel leftSprite;
    /**
     * Milliseconds the popup stays up. showMessage sets it, and onMove counts it down and then
     * hides the popup and runs pendingEffect when it reaches 0.
     */
    public int messageTimeLeft;
    /**
     * Demo steps begun so far; runDemo ends the demo once this passes demoStepLimit.
     */
    public int demoStepCount;
    public GridLayoutPanel headerSprite;
    public GridLayoutPanel infoSprite;
    public GridLayoutPanel labelSprite;
    public GroupNode overlayLayer;
    public ChildGroup progressBar;
    /**
     * Set by action 16. While it is set, key presses and moves are refused. onMove clears it only
     * on a frame where fadeBar is stopped, sending command 102 first in modes 1 and 2.
     */
    public boolean restartPending;
    public GroupNode scoreLayer;
    public int messageX;
    public GridLayoutPanel pauseSprite;
    /**
     * Milliseconds left for progressBar to play after onResume sets it to 400; onMove then runs
     * the bar to its end and pauses it.
     */
    public int barTimer;
    /**
     * Once set, the FPS meter in onMove stops updating, and nothing in this class clears it again.
     */
    public boolean lowFpsReached;
    public Page popupPanel;
    public boolean bonusUnlocked;
    public int messageY;
    public Page scoreLabel;
    public GridLayoutPanel bottomSprite;
    /**
     * True once the current demo stage has done its work or shown its text; runDemo then waits
     * until stepTimeLeft drops below 0 before picking the next stage.
     */
    public boolean stepLocked;
    public CursorSprite cursor;
    public int stepTimeLeft;
    /**
     * Milliseconds since the last hint or action 15; a hint is tried once it reaches 15000.
     */
    public int hintTimer;
    public GridLayoutPanel topSprite;
    /**
     * Reset by any key release and by every accepted handleExtra move; the idle shimmer in onMove
     * needs at least 3000 ms of it.
     */
    public int idleTime;
    /**
     * Set when the demo has run out of steps; runDemo does nothing on later calls.
     */
    public boolean finished;
    public GridLayoutPanel iconSprite;
    /**
     * Counts demo stages that showed a text; the banner prints it.
     */
    public int tipNumber;
    public ChildGroup fadeBar;
    /**
     * holdTime counts milliseconds while holdArmed is set, which a fresh press of key 17 does.
     * Past 3000 ms, onMove starts code entry and sets comboValid, and any mismatched key in the
     * sequence clears it.
     */
    public int holdTime;
    public boolean comboValid;
    public GroupNode playLayer;
    public GridLayoutPanel statusSprite;
    public Page bannerPanel;
    public int lowFpsTime;
    public GridLayoutPanel gridSprite;
    public GridLayoutPanel rightSprite;
    public boolean holdArmed;
    public GridLayoutPanel backSprite;
    /**
     * Counts up to 60000 ms between idle shimmers. While the player has been idle for less than
     * 3000 ms it is held at 60000, so the shimmer starts on the first frame that qualifies.
     */
    public int shimmerTimer;
    public boolean skipFrame;
    public GridLayoutPanel boxSprite;
    /**
     * Demo schedule indexed by stageIndex. Column 0 is the stage length in milliseconds, and
     * column 1 is the index of its text in bundle 10, or -1 for none.
     */
    public int[][] stepTable;
    /**
     * The six key codes of the code sequence, in order. initViews fills it, and handleKeyPress
     * compares keySequence[codeIndex] with each press.
     */
    public int[] keySequence;
    /**
     * Board origin on screen. Together with boardTop it stays -1 until buildScene sets 16 and 102,
     * the same corner it gives playLayer.
     */
    public int boardLeft;
    public int boardTop;
    /**
     * Effect to start when the popup expires. onMove handles 3 and 5, and -1 means none.
     */
    public int pendingEffect;
    /**
     * Copied from the board's isTutorial when the screen is constructed. It blocks most keys and
     * all handleExtra moves, and it makes onMove call runDemo instead of running hints and
     * shimmer.
     */
    public boolean demoMode;
    /**
     * Current demo stage, a row of stepTable. It starts at -1 so that the first increment in
     * runDemo gives stage 0.
     */
    public int stageIndex;
    /**
     * Position in keySequence during code entry, or -1 when no entry is running. handleExtra
     * refuses moves while it is not -1.
     */
    public int codeIndex;
    /**
     * Presses of key 15 still needed during code entry before the bonus unlocks.
     */
    public int bonusPressesLeft;
    public int lowestFps;
    /**
     * Sliding window of per-frame rates for the FPS meter. It only gains entries when the bonus
     * unlocks, with ten values of 32767. After that, onMove keeps its size at ten by dropping the
     * oldest value for each new one.
     */
    public IntList fpsHistory;
    public int demoStepLimit;

    /**
     * Sets field defaults and the demo schedule. The mode argument goes to the base class, while
     * demoMode and demoStepLimit come from the board that GameBoard.context.world holds at
     * construction time.
     */
    public PlayScreen(byte gameMode) {
        super(gameMode);
        stepTable = new int[36][2];
        keySequence = new int[6];
        boardLeft = -1;
        boardTop = -1;
        pendingEffect = -1;
        demoMode = ((GameScreen2) GameBoard.context.world).currentLevel.isTutorial;
        stageIndex = -1;
        codeIndex = -1;
        bonusPressesLeft = 3;
        lowestFps = 32767;
        fpsHistory = new IntList();
        ignoresTouch = false;

        // Rows 0 to 24 and 33 to 35 are filled. A duration of 0, as in rows 9, 12 and 19, ends on
        // the next runDemo call whose delta is above 0, because stepTimeLeft then drops below 0.
        stepTable[0][0] = 4000;
        stepTable[0][1] = 24;
        stepTable[1][0] = 4000;
        stepTable[1][1] = 5;
        stepTable[2][0] = 2000;
        stepTable[2][1] = 6;

        stepTable[3][0] = 0;
        stepTable[3][1] = -1;
        stepTable[4][0] = 2000;
        stepTable[4][1] = -1;
        stepTable[5][0] = 750;
        stepTable[5][1] = -1;
        stepTable[6][0] = 750;
        stepTable[6][1] = -1;
        stepTable[7][0] = 750;
        stepTable[7][1] = -1;
        stepTable[8][0] = 3000;
        stepTable[8][1] = 7;
        stepTable[9][0] = 0;
        stepTable[9][1] = -1;
        stepTable[10][0] = 1500;
        stepTable[10][1] = -1;
        stepTable[11][0] = 3000;
        stepTable[11][1] = 8;
        stepTable[12][0] = 0;
        stepTable[12][1] = -1;
        stepTable[13][0] = 1000;
        stepTable[13][1] = -1;
        stepTable[14][0] = 2000;
        stepTable[14][1] = -1;
        stepTable[15][0] = 3500;
        stepTable[15][1] = 11;
        stepTable[16][0] = 3000;
        stepTable[16][1] = 12;
        stepTable[17][0] = 4500;
        stepTable[17][1] = -1;
        stepTable[18][0] = 3000;
        stepTable[18][1] = 13;
        stepTable[19][0] = 0;
        stepTable[19][1] = -1;
        stepTable[20][0] = 3000;
        stepTable[20][1] = 14;
        stepTable[21][0] = 3000;
        stepTable[21][1] = 9;
        stepTable[22][0] = 2000;
        stepTable[22][1] = -1;
        stepTable[23][0] = 3000;
        stepTable[23][1] = -1;
        stepTable[24][0] = 3000;
        stepTable[24][1] = 10;

        stepTable[33][0] = 1500;
        stepTable[33][1] = -1;
        stepTable[34][0] = 1000;
        stepTable[34][1] = -1;
        stepTable[35][0] = 1000;
        stepTable[35][1] = -1;

        // demoStepLimit stays 0 unless the mode is 1 or 2.
        switch (((GameScreen2) GameBoard.context.world).currentLevel.gameMode) {
            case 1:
                demoStepLimit = 18;
                break;
            case 2:
                demoStepLimit = 26;
                break;
        }
    }

    /**
     * Puts the text in the popup panel, centres the panel on (messageX, messageY) and starts the
     * fade with a fresh lifetime. The fade is stopped and reset to position 0 before the change,
     * so a message shown while another is fading starts over.
     */
    private void showMessage(CStringBuffer text) {
        this.fadeBar.position = 0;
        this.fadeBar.paused = true;
        this.popupPanel.setText(text);

        LayoutNode panel = this.popupPanel;
        // Centres the message panel on (messageX, messageY), which is (160, 247). A panel 100 wide
        // gets left 110.
        short x = (short) messageX;
        short y = (short) messageY;
        panel.invalidate();
        panel.left = (short) (x - panel.width / 2);
        panel.top = (short) (y - panel.height / 2);
        panel.onLayout();
        panel.invalidate();
        fadeBar.paused = false;
        // onMove subtracts each frame's elapsed time from this value, so at 40 ms per frame the
        // message lasts 54 frames.
        this.messageTimeLeft = 2160;
        this.popupPanel.setVisible(true);
    }

    /**
     * Treats a touch release as a swipe from the cursor cell. The axis with the larger distance
     * wins and the sign gives the direction: a release two rows up and one column right (dr -2, dc
     * 1) calls handleExtra(1). Equal distances such as dr 1 and dc -1 choose the column axis and
     * give handleExtra(3). Nothing happens outside phase 3 or on the cursor cell itself.
     */
    private void handleRelease(short x, short y) {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;
        // In the tutorial any tap sends command 99 instead of moving.
        if (board == null || cursor == null || board.isTutorial) {
            if (board != null && board.isTutorial) {
                handleCommand(99);
                return;
            }
            super.onTouchUp(x, y);
            return;
        }
        // selectCellAt returns column, then row. A row of -1 means the point is outside the board,
        // and the event goes to the base screen.
        short[] cell = GameBoard.copyVec2(board.selectCellAt(x, y));
        short row = cell[1];
        short col = cell[0];
        if (row == -1) {
            super.onTouchUp(x, y);
            return;
        }
        int dr = row - cursor.cursorRow;
        int dc = col - cursor.cursorCol;

        if (board.phase != 3) {
            return;
        }
        if (dr == 0 && dc == 0) {
            return;
        }
        int absDr = dr < 0 ? -dr : dr;
        int absDc = dc < 0 ? -dc : dc;
        if (absDr > absDc) {
            this.handleExtra(dr < 0 ? 1 : 2);
            return;
        }
        this.handleExtra(dc < 0 ? 3 : 4);
    }

    /**
     * Handles a press with two checks of board.phase in a row. In phase 3 a press on a neighbour
     * of the cursor asks for a swap with the codes handleRelease uses: left 3, right 4, above 1,
     * below 2. Any other press deselects and sets phase 2, which lets the second block run in the
     * same call and select the pressed cell, so one press moves the selection.
     */
    private void handlePress(short x, short y) {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;
        if (board == null || cursor == null || board.isTutorial) {
            super.onTouchStart(x, y);
            return;
        }
        short[] cell = GameBoard.copyVec2(board.selectCellAt(x, y));
        short row = cell[1];
        short col = cell[0];
        if (row == -1) {
            super.onTouchStart(x, y);
            return;
        }

        if (board.phase == 3) {
            // Pressing a cell next to the cursor swaps toward it. Any other cell drops the
            // selection, and pressing the selected cell again leaves nothing selected.
            if (cursor.cursorRow == row && cursor.cursorCol == col + 1) {
                this.handleExtra(3);
            } else if (cursor.cursorRow == row && cursor.cursorCol == col - 1) {
                this.handleExtra(4);
            } else if (cursor.cursorCol == col && cursor.cursorRow == row + 1) {
                this.handleExtra(1);
            } else if (cursor.cursorCol == col && cursor.cursorRow == row - 1) {
                this.handleExtra(2);
            } else {
                board.selectCell(cursor.cursorRow, cursor.cursorCol);
                board.phase = 2;
                cursor.setVisible(false);
                if (row == cursor.cursorRow && col == cursor.cursorCol) {
                    return;
                }
            }
        }

        // With nothing selected, pressing a cell that holds a piece selects that cell.
        if (board.phase == 2) {
            int value = board.getGem((int) row, (int) col);
            if (value != -1) {
                // The cursor is moved onto the cell first and then shown with variant 3, the same
                // variant runDemo uses for a selected cell.
                CursorSprite moved = this.cursor;
                moved.cursorRow = row;
                moved.cursorCol = col;
                moved.updateCursorPosition();
                this.cursor.setSpriteVariant(3);
                this.cursor.setVisible(true);
                board.selectCell((int) row, (int) col);
                board.phase = 3;
            }
        }
    }

    /**
     * Writes the board's level as decimal text into levelLabel. dispatchAction case 6 and
     * initViews call it.
     */
    private void showLevel() {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        CStringBuffer text = new CStringBuffer();
        int level = game.currentLevel.level;
        text.copyFrom(new CStringBuffer(level));
        levelLabel.setText(text);
    }

    /**
     * Handles numbered game events. action picks the event, and press gates most of the visible
     * work: sounds, messages and cursor changes. For example, onMove calls dispatchAction(5,
     * soundOn, 5): action 5 plays sound 29 and, when press holds and the checks pass, shows text
     * 38; effect 5 then starts once that popup expires.
     */
    public final void dispatchAction(int action, boolean press, int nextEffect) {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;

        // A nextEffect of -1 keeps the current pendingEffect. Any other value replaces it and takes
        // effect when the message fade ends.
        if (nextEffect != -1) {
            this.pendingEffect = nextEffect;
        }
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Actions 0 to 5 use sounds 24 to 29. The sound is skipped while the screen is
                // exiting or in demo mode, and press is passed on to playSound.
                if (!pendingExit && !demoMode) {
                    game.playSound(action + 24, press);
                }
                // fall through to show the matching message
            case 7:
            case 8:
            case 9:
                if (!demoMode && press) {
                    // The text is entry action + 33 of bundle 14, so actions 0 to 5 and 7 to 9 use
                    // entries 33 to 38 and 40 to 42. Entry 39 is the level template case 6 uses.
                    CStringBuffer text = (CStringBuffer) game.getSprite((byte) 14, true).getValue(action + 33);
                    if (action == 9) {
                        game.playSound(16, press);
                    } else if (action == 7) {
                        game.playSound(17, press);
                    }
                    // Messages appear only when frameWatcher.state is exactly 1.
                    if (frameWatcher.state == 1) {
                        this.showMessage(text);
                    }
                }
                break;
            case 6:
                if (press) {
                    // Action 19 runs first, which hides the cursor and disables its input while
                    // the level-up message is shown.
                    this.dispatchAction(19, press, -1);
                    ObjectDecoder bundle = game.getSprite((byte) 14, true);
                    CStringBuffer template = (CStringBuffer) bundle.getValue(39);
                    CStringBuffer text = new CStringBuffer(template);
                    // The search stops at the first byte 56 within stringLength bytes. The
                    // template has to hold that byte and one more after it, since both are
                    // overwritten.
                    int length = GameBoard.stringLength(template.bytes);
                    // the '8' placeholder in the template receives the two-digit level
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            index = -1;
                            break;
                        }
                        if (template.bytes[index] == 56) {
                            break;
                        }
                        ++index;
                    }
                    // 48 is the ASCII code of '0', so level 7 writes '0' and '7', and level 23
                    // writes '2' and '3'. Only levels 0 to 99 fit the two digits.
                    text.bytes[index] = (byte) (board.level / 10 + 48);
                    text.bytes[index + 1] = (byte) (board.level % 10 + 48);
                    // The message needs transition state 1 and a board past phase 0, but the level
                    // label is updated either way.
                    if (frameWatcher.state == 1 && board.phase != 0) {
                        this.showMessage(text);
                    }
                    this.showLevel();
                }
                break;
            case 15:
                // Restarts the 15 s hint countdown and refreshes the score label only when press
                // is true.
                this.hintTimer = 0;
                this.showScore(press);
                break;
            case 16:
                // Only raises the flag. onMove acts on it once no popup is fading, and key input
                // is refused until then.
                this.restartPending = true;
                break;
            case 18:
            case 19:
                if (press) {
                    // 18 enables cursor input and 19 disables it. Both hide the cursor sprite and
                    // place it again at its cell.
                    this.cursor.setInputEnabled(action == 18);
                    this.cursor.setVisible(false);
                    this.cursor.updateCursorPosition();
                }
                break;
            case 21:
                // Action 21 disables input whatever press is, and also clears inputEnabled
                // directly after the call.
                this.cursor.setInputEnabled(false);
                this.cursor.updateCursorPosition();
                this.cursor.inputEnabled = false;
                break;
        }
    }

    /**
     * Handles a key event in order: the demo and restart filters, the key 17 hold timer, code
     * entry, the base handler, then debug shortcuts on release. For code entry, hold key 17 past
     * 3000 ms, then press 19, 21, 20, 19, 25, 24. If all six match, debugMode turns on. Each of
     * those presses also reaches the base handler.
     */
    @Override
    public final boolean handleKeyPress(int keyCode, boolean released) {
        // This filter comes first, so in demo mode key 17 never arms the hold timer and code entry
        // cannot start.
        if (this.demoMode && keyCode != 5 && keyCode != 14 && keyCode != 6 && keyCode != 8) {
            return false;
        }

        if (this.restartPending) {
            return false;
        }

        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;

        // A fresh press of keyCode 17 arms the hold timer in onMove. Its release
        // disarms it.
        if (keyCode == 17 && !board.debugMode && board.gameMode != 3) {
            this.holdTime = 0;
            this.holdArmed = !released;
        }

        // codeIndex != -1 means code entry is running. onMove starts it when keyCode 17 has been
        // held for over 3000 ms. A key release never counts as input here.
        if (this.codeIndex != -1 && !released) {
            // keyCode 15 does not advance the code. It counts down bonusPressesLeft from 3, so the
            // third press unlocks the bonus, and only once.
            if (keyCode == 15 && !this.bonusUnlocked) {
                this.bonusPressesLeft--;
                if (this.bonusPressesLeft == 0) {
                    this.bonusUnlocked = true;
                    int i;
                    // Fills the FPS window with ten values of 32767, so the meter in onMove has a
                    // full window to average at once. Cells 48 to 63, the bottom two rows, are set
                    // to piece 3.
                    for (i = 10; i > 0; --i) {
                        this.fpsHistory.add(32767);
                    }
                    for (i = 16; i > 0; --i) {
                        board.setGem(64 - i, 3);
                    }
                }
            } else {
                // A mismatch does not stop entry: all six keys are still taken, and only the
                // result is rejected.
                if (this.keySequence[this.codeIndex] != keyCode) {
                    this.comboValid = false;
                }
                ++this.codeIndex;
                if (this.codeIndex == 6) {
                    this.codeIndex = -1;
                    if (this.comboValid) {
                        // The same combo toggles useFixedGem only after the bonus is unlocked.
                        // Otherwise it only turns on debugMode.
                        if (this.bonusUnlocked) {
                            board.useFixedGem = !board.useFixedGem;
                        }
                        board.debugMode = true;
                        ((GameScreen2) GameBoard.context.world).playSound(0, true);
                    }
                    this.comboValid = false;
                    // Phase 2 and cursor input return whether or not the combo matched. This
                    // undoes the phase 1 and action 19 that onMove set when entry began.
                    board.phase = 2;
                    this.dispatchAction(18, true, -1);
                }
            }
        }

        // The base handler sees every key that got past the filters, including those used for code
        // entry.
        super.handleKeyPress(keyCode, released);

        // Only key releases reach these shortcuts. Without debugMode only keys 5, 22 and 24
        // pass. Every listed case, including those that break, returns true; any other key returns
        // false.
        if (released) {
            // idleTime restarts on any release that reaches this point, even one that returns
            // false on the next line.
            this.idleTime = 0;
            if (!board.debugMode && keyCode != 5 && keyCode != 22 && keyCode != 24) {
                return false;
            }
            switch (keyCode) {
                case 5:
                case 22:
                    return true;
                case 15:
                    // Adds level * 100, e.g. 500 at level 5. In mode 2 the stats gauge is also
                    // adjusted with level * 2, here 10.
                    board.addScore(board.level * 100);
                    if (board.gameMode == 2) {
                        ((GameScreen2) GameBoard.context.world).stats.adjust(board.level * 100, true, board.level * 2);
                        return true;
                    }
                    break;
                case 16:
                    board.useFixedGem = !board.useFixedGem;
                    return true;
                case 17:
                    // endTurn is skipped while phase is 1 or boardType is 2 or 3. The break still
                    // ends in return true.
                    if (board.phase != 1 && board.boardType != 2 && board.boardType != 3) {
                        board.endTurn();
                        return true;
                    }
                    break;
                case 18:
                    if (board != null && board.gameMode != 1) {
                        Throttle throttle = ((GameScreen2) GameBoard.context.world).stats;
                        // Divides tickInterval by 7 when switching to fast and multiplies by 7
                        // when switching back, so 70 becomes 10 and then 70 again. Integer
                        // division drops any remainder.
                        throttle.tickInterval = throttle.fast ? throttle.tickInterval * 7 : throttle.tickInterval / 7;
                        throttle.fast = !throttle.fast;
                        return true;
                    }
                    break;
                case 20:
                    // A hint is shown only when the board is full and hintIndex is not -1.
                    if (board != null && board.isFull() && board.hintIndex != -1) {
                        board.view.showHint(board.hintIndex);
                        return true;
                    }
                    break;
                case 26:
                    if (this.cursor != null && this.cursor.inputEnabled) {
                        // Clears the cell under the cursor by writing -1 at row * 8 + column; row
                        // 2, column 5 is cell 21.
                        board.setGem(this.cursor.cursorRow * 8 + this.cursor.cursorCol, -1);
                        return true;
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Tears down what buildScene and initViews set up. It unlinks the sprite panels, releases the
     * board and cursor, locks the stats gauge and drops its layout nodes, removes progressBar from
     * the world clock and fadeBar from the event queue, and resets key map 8 to 0. Each panel is
     * unlinked only if present and is then set to null.
     */
    @Override
    public final void dispose() {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        if (this.headerSprite != null) {
            this.headerSprite.unlink();
            this.headerSprite = null;
        }
        if (this.boxSprite != null) {
            this.boxSprite.unlink();
            this.boxSprite = null;
        }
        if (this.statusSprite != null) {
            this.statusSprite.unlink();
            this.statusSprite = null;
        }
        if (this.bottomSprite != null) {
            this.bottomSprite.unlink();
            this.bottomSprite = null;
        }
        if (this.counterSprite != null) {
            this.counterSprite.unlink();
            this.counterSprite = null;
            // labelSprite is created together with counterSprite in buildScene, so it is released
            // under the same check.
            this.labelSprite.unlink();
            this.labelSprite = null;
        }
        if (this.gridSprite != null) {
            this.gridSprite.unlink();
            this.gridSprite = null;
            this.overlaySprite.unlink();
            this.overlaySprite = null;
            this.leftSprite.unlink();
            this.leftSprite = null;
            this.rightSprite.unlink();
            this.rightSprite = null;
            this.topSprite.unlink();
            this.topSprite = null;
            this.backSprite.unlink();
            this.backSprite = null;
            this.infoSprite.unlink();
            this.infoSprite = null;
        }
        if (this.iconSprite != null) {
            this.iconSprite.unlink();
            this.iconSprite = null;
        }
        game.currentLevel.release();
        // Locking the gauge and clearing its LayoutNode fields drops the links to the bundle 15
        // nodes that buildScene gave it.
        game.stats.locked = true;
        if (this.cursor != null) {
            this.cursor.release();
            this.cursor = null;
        }
        this.boardLayer = null;
        game.stats.fill = null;
        game.stats.gauge = null;
        game.stats.statusIndicator = null;
        game.stats.startCap = null;
        game.stats.endCap = null;
        game.stats.topLabel = null;
        game.stats.centerIndicator = null;
        if (this.progressBar != null) {
            GameBoard.context.world.clock.removeChild(this.progressBar);
            this.progressBar = null;
        }
        if (this.fadeBar != null) {
            // The fade is stopped before it is removed, and the popup panel is detached from its
            // parent.
            this.fadeBar.position = 0;
            this.fadeBar.paused = true;
            game.removeEvent(this.fadeBar, true);
            this.popupPanel.setVisible(false);
            this.popupPanel.setParent(null);
            this.popupPanel = null;
            this.fadeBar = null;
        }
        if (this.fieldSprite != null) {
            this.fieldSprite.unlink();
            this.fieldSprite = null;
        }
        if (this.pauseSprite != null) {
            this.pauseSprite.unlink();
            this.pauseSprite = null;
        }
        // Undoes the setKeyMap(8, 6) that initViews makes outside demo mode.
        GameBoard.context.world.setKeyMap(8, 0);
        super.dispose();
    }

    /**
     * Per-frame update, given the frame's elapsed milliseconds. It runs in order: the FPS meter
     * after the bonus unlock, the key 17 hold timer, effect completion in phase 1, hints and
     * shimmer or runDemo, any cursor swap, the progressBar timeout, and the popup countdown that
     * starts pendingEffect. The board part is skipped while restartPending is set, and the base
     * onMove runs last on every path.
     */
    @Override
    public final void onMove(int time, int elapsed) {
        // Until the scene has a root actor there is nothing to update.
        if (rootActor == null) {
            super.onMove(time, elapsed);
            return;
        }

        if (this.bonusUnlocked && !this.lowFpsReached) {
            CStringBuffer text = new CStringBuffer(GameBoard.toByteString("FPS: "));
            // A frame with elapsed 0 adds nothing, but the average is still computed. 1000 /
            // elapsed turns a frame time into a rate: 40 ms gives 25.
            if (elapsed > 0) {
                this.fpsHistory.add(1000 / elapsed);
                IntList history = this.fpsHistory;
                // After the new value is added, the oldest value at index 0 is removed by shifting
                // each entry down one place, so the window keeps ten values.
                if (history.size > 0) {
                    --history.size;
                    int i = 0;
                    while (i < history.size) {
                        history.data[i] = history.data[i + 1];
                        ++i;
                    }
                }
            }
            int avg = 0;
            int i = this.fpsHistory.size - 1;
            while (i >= 0) {
                avg += this.fpsHistory.data[i];
                --i;
            }
            // The size is ten here, so ten values summing to 180 give avg 18.
            avg /= this.fpsHistory.size;
            // The meter gives up only after the average stays at 5 or below for more than 2000 ms
            // of frames in a row; a single frame above 5 resets lowFpsTime.
            if (avg <= 5) {
                this.lowFpsTime += elapsed;
                if (this.lowFpsTime > 2000) {
                    this.lowFpsReached = true;
                }
            } else {
                this.lowFpsTime = 0;
            }
            if (this.lowFpsReached) {
                text.copyFrom(GameBoard.toByteString("FPS TOO LOW"));
                leftPaneLabel.setText(new CStringBuffer(text));
                rightPaneLabel.setText(new CStringBuffer(text));
            } else {
                text.append(new CStringBuffer(avg).bytes);
                rightPaneLabel.setText(new CStringBuffer(text));
                // lowestFps starts at 32767, so the first computed average always becomes the
                // lowest.
                if (avg < this.lowestFps) {
                    text.copyFrom(GameBoard.toByteString("LOWEST: "));
                    this.lowestFps = avg;
                    text.append(new CStringBuffer(avg).bytes);
                    leftPaneLabel.setText(new CStringBuffer(text));
                }
            }
        }

        if (this.holdArmed) {
            this.holdTime += elapsed;
            // Crossing 3000 ms starts code entry once, since holdArmed is cleared and a longer
            // hold does not start it again. The board is put in phase 1 and the cursor is hidden
            // and disabled by action 19.
            if (this.holdTime > 3000) {
                this.holdArmed = false;
                this.codeIndex = 0;
                this.comboValid = true;
                ((GameScreen2) GameBoard.context.world).currentLevel.phase = 1;
                this.dispatchAction(19, true, -1);
            }
        }

        this.idleTime += elapsed;
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;
        int difficulty = board.gameMode;

        if (!this.restartPending) {
            GameScreen2 scene = (GameScreen2) GameBoard.context.world;
            Throttle fx = scene.stats;
            PlayScreen screen = (PlayScreen) scene.currentScreen;

            if (board.phase == 1) {
                // idleElapsed accumulates until stage 0 becomes 1 at 1500 ms. Stage 1 then fires
                // at 3000 ms: action 5 shows its message with pendingEffect 5, the counter resets,
                // and stage 2 stops the count. Nothing here returns the stage to 0.
                if (board.idleStage != 2) {
                    board.idleElapsed += elapsed;
                    if (board.idleElapsed >= 1500 && board.idleStage == 0) {
                        board.idleStage = 1;
                    } else if (board.idleElapsed >= 3000 && board.idleStage == 1) {
                        screen.dispatchAction(5, board.soundOn, 5);
                        board.idleElapsed = 0;
                        board.idleStage = 2;
                    }
                }

                ParticleManager sprite = board.view;
                // An effect has finished once the view's position reaches effectEnd. currentEffect
                // then picks the follow-up, and stopEffect runs first for every id.
                if (sprite.position >= sprite.effectEnd) {
                    int timerId = board.view.currentEffect;
                    board.view.stopEffect(timerId);
                    if (timerId != 12 && timerId != 11) {
                        if (timerId == 9) {
                            board.processCascade(true);
                        } else if (timerId == 10) {
                            board.view.stopEffect(9);
                            board.processCascade(false);
                        } else if (timerId == 4) {
                            // Effect 4 ends with speed set back to 1, action 0 if the score is
                            // still 0, cursor input turned on by action 18, phase 2, and the stats
                            // gauge unlocked in mode 2 outside the tutorial.
                            board.view.stopEffect(9);
                            board.view.setSpeed(1);
                            if (board.score == 0) {
                                screen.dispatchAction(0, board.soundOn, -1);
                            }
                            screen.dispatchAction(18, board.soundOn, -1);
                            board.phase = 2;
                            board.onTick();
                            if (board.gameMode == 2 && !board.isTutorial) {
                                fx.locked = false;
                            }
                        } else if (timerId == 7) {
                            board.clearBoard();
                            board.phase = 5;
                        } else if (timerId == 5 || timerId == 3) {
                            if (timerId == 3) {
                                board.paused = false;
                                board.onNoMoves();
                            } else if (board.gameOver) {
                                board.clearBoard();
                                screen.dispatchAction(16, board.soundOn, -1);
                            } else {
                                board.startNewGame();
                            }
                        }
                    } else {
                        // Ids 11 and 12 end a swap. If the two selected indices differ, the swap
                        // is undone and cascadeCount is set to 1; otherwise the board returns to
                        // phase 2. The selection is cleared in both cases.
                        if (board.selected[0] != board.selected[1]) {
                            board.undoSwap();
                            board.cascadeCount = 1;
                        } else {
                            board.phase = 2;
                        }
                        board.selected[0] = -1;
                        board.selected[1] = -1;
                    }
                }
            } else if (fx.phase != 0 && board.soundOn && !board.isTutorial) {
                board.endTurn();
            }

            if (!this.demoMode) {
                game.stats.advance(elapsed);
                // Hints and shimmer only count while the board is in a phase other than 0 and 1.
                if (board.phase != 1 && board.phase != 0) {
                    if (board.gameMode != 3 && !game.quickPlay) {
                        this.hintTimer += elapsed;
                        // A hint is offered after 15 s without a move, outside mode 3 and only
                        // when the transition state is 1.
                        if (this.hintTimer >= 15000) {
                            if (frameWatcher.state == 1 && board.hintIndex != -1) {
                                board.view.showHint(board.hintIndex);
                            }
                            this.hintTimer = 0;
                        }
                    }

                    this.shimmerTimer += elapsed;
                    // After 60000 ms a shimmer starts if the player has been idle for 3000 ms.
                    // Otherwise shimmerTimer is pinned at 60000, so the check passes again on the
                    // next frame.
                    if (this.shimmerTimer >= 60000) {
                        if (this.idleTime >= 3000) {
                            ParticleManager sprite = board.view;
                            if (sprite.shimmerRunning) {
                                sprite.stopShimmer();
                            }
                            // cells start one after another along the diagonals
                            int rowDelay = 0;
                            int delay = 0;
                            int row = 0;
                            while (row < 8) {
                                delay = rowDelay;
                                for (int column = 0; column < 8; ++column) {
                                    int bIdx = row * 8 + column;
                                    if (sprite.particles[bIdx].startEffect(0, null, sprite.targetFrames)) {
                                        RenderState cell = sprite.particles[bIdx];
                                        if (delay < cell.frameLimit) {
                                            cell.frameLimit = delay;
                                        }
                                        sprite.particles[bIdx].attach(sprite.primarySet);
                                    }
                                    // Cell (r, c) gets delay 25 * (r + c), so cell 0 starts at 0
                                    // and cell 63 at 350. frameLimit is only ever lowered, so an
                                    // earlier pending start is kept.
                                    delay += 25;
                                }
                                row++;
                                rowDelay += 25;
                            }
                            // delay ends at 375, 25 past the last cell's start, so shimmerTimeLeft
                            // is 375 + 250 - 25 = 600, which is 250 ms after cell 63 starts.
                            sprite.shimmerTimeLeft = delay + 250 - 25;
                            sprite.shimmerRunning = true;
                            sprite.primarySet.paused = false;
                            sprite.paused = false;
                            this.shimmerTimer = 0;
                        } else {
                            this.shimmerTimer = 60000;
                        }
                    }
                }
            } else {
                this.runDemo(elapsed);
            }

            // Acts on the cursor's lastDirection once moveState is 2. In phase 3, the cursor cell
            // and a neighbour become the selected pair and swapSelected is tried: -3 pairs with
            // the right cell (+1), 3 with the left (-1), -1 with the one below (+8), 1 with the
            // one above (-8). A board edge or an empty neighbour (-1) gives no swap, and the
            // selection is cleared. For example, column 7 with -3 stays unswapped.
            int dir = this.cursor.lastDirection;
            if (dir != 0 && this.cursor.moveState == 2) {
                int row = this.cursor.cursorRow;
                int col = this.cursor.cursorCol;
                boolean swapped = false;
                if (board.phase == 3) {
                    board.selected[0] = row * 8 + col;
                    if (dir == -3) {
                        if (col < 7) {
                            board.selected[1] = board.selected[0] + 1;
                            swapped = board.gems[board.selected[1]] != -1 ? board.swapSelected() : false;
                        }
                    } else if (dir == 3) {
                        if (col > 0) {
                            board.selected[1] = board.selected[0] - 1;
                            swapped = board.gems[board.selected[1]] != -1 ? board.swapSelected() : false;
                        }
                    } else if (dir == -1) {
                        if (row < 7) {
                            board.selected[1] = board.selected[0] + 8;
                            swapped = board.gems[board.selected[1]] != -1 ? board.swapSelected() : false;
                        }
                    } else if (dir == 1) {
                        if (row > 0) {
                            board.selected[1] = board.selected[0] - 8;
                            swapped = board.gems[board.selected[1]] != -1 ? board.swapSelected() : false;
                        }
                    }
                    if (!swapped) {
                        board.selected[0] = -1;
                        board.selected[1] = -1;
                    }
                }

                // After a swap the cursor follows the moved piece, so -3 from column 4 leaves it
                // on column 5. The cursor sprite restarts at position 500 after a swap and 700
                // otherwise. Setting lastDirection 0 and moveState 1 means the move is applied
                // once.
                CursorSprite cur = this.cursor;
                int delay = 400;
                if (swapped) {
                    if (cur.lastDirection == 3) {
                        --cur.cursorCol;
                    } else if (cur.lastDirection == -3) {
                        ++cur.cursorCol;
                    } else if (cur.lastDirection == -1) {
                        ++cur.cursorRow;
                    } else if (cur.lastDirection == 1) {
                        --cur.cursorRow;
                    }
                    delay = 200;
                    cur.movingToTarget = !cur.movingToTarget;
                }
                cur.sprite.setRate(-65536);
                cur.sprite.position = delay + 300;
                cur.sprite.paused = false;
                cur.lastDirection = 0;
                cur.moveState = 1;
            }
        }

        // progressBar plays for barTimer ms after onResume. Then onMove(0, 32767) advances it in
        // one large step, and it is parked paused at position 0.
        if (!this.progressBar.isStopped()) {
            this.barTimer -= elapsed;
            if (this.barTimer <= 0) {
                this.progressBar.onMove(0, 32767);
                this.progressBar.position = 0;
                this.progressBar.paused = true;
            }
        }

        if (!this.fadeBar.isStopped()) {
            // A frame of 400 ms or more counts as only 100 ms, so one long frame cannot end the
            // message at once. A single 1500 ms frame takes just 100 off 2160.
            if (elapsed < 400) {
                this.messageTimeLeft -= elapsed;
            } else {
                this.messageTimeLeft -= 100;
            }
            if (this.messageTimeLeft <= 0) {
                this.messageTimeLeft = 0;
                this.fadeBar.position = 0;
                this.fadeBar.paused = true;
                this.popupPanel.setVisible(false);

                // pendingEffect was stored by the third argument of dispatchAction. It runs only
                // here, when the message timer expires, and is cleared afterwards.
                int effect = this.pendingEffect;
                // Effect 3 starts the cells row by row, each row 235 ms after the one before: row
                // 0 at 235 and row 7 at 1880. effectEnd is raised to at least 1880 + 625 = 2505. A
                // hidden SlotPanel is added on overlayLayer and driven by effectA and effectC.
                // Outside mode 3 the board scores 10 per piece that countPieces(3, 1) counts, e.g.
                // 40 for four.
                if (effect == 3) {
                    board.playSound(22, board.soundOn);
                    board.view.reset();
                    board.view.stopEffect(10);

                    ParticleManager sprite = board.view;
                    ObjectDecoder bundle = ((GameScreen2) GameBoard.context.world).getSprite((byte) 14, true);
                    short[] cellColor = (short[]) bundle.getValue(44);
                    short[] cellAccent = (short[]) bundle.getValue(45);
                    sprite.effectA = (AnimatedNode) bundle.getValue(46);
                    sprite.effectC = (AnimatedNode) bundle.getValue(47);

                    int idx = 0, row = 0;
                    // row holds a start time, not a row number: it grows by 235 at each index
                    // divisible by 8, before that row's cells are started.
                    for (idx = 0; idx < 64; ++idx) {
                        if (idx % 8 == 0) {
                            row += 235;
                        }
                        if (sprite.particles[idx].startEffect(3, cellColor, cellAccent)) {
                            RenderState cell = sprite.particles[idx];
                            if (row < cell.frameLimit) {
                                cell.frameLimit = row;
                            }
                            sprite.particles[idx].attach(sprite.primarySet);
                        }
                    }
                    row += 625;
                    if (row > sprite.effectEnd) {
                        sprite.effectEnd = row;
                    }

                    GameScreen2 lobby = (GameScreen2) GameBoard.context.world;
                    PlayScreen screen = (PlayScreen) lobby.currentScreen;
                    int bannerMode = lobby.currentLevel.gameMode;
                    sprite.renderer = new SlotPanel(bannerMode);
                    sprite.renderer.setParent(screen.overlayLayer);
                    LayoutNode layout = sprite.renderer;
                    layout.parent.bringToFront(layout);
                    layout.invalidate();
                    sprite.renderer.setVisible(false);
                    sprite.effectA.attach(sprite.renderer, 1);
                    sprite.effectC.attach(sprite.renderer, 5);
                    sprite.primarySet.addEntry(sprite.effectA, 0, 32767);
                    sprite.primarySet.addEntry(sprite.effectC, 0, 32767);
                    sprite.primarySet.paused = false;
                    sprite.paused = false;

                    sprite.currentEffect = 3;
                    if (board.gameMode != 3) {
                        board.addScore(board.countPieces(3, 1) * 10);
                    }

                    // Phase 1 lets the completion branch above handle id 3 when this effect ends.
                    // Action 19 keeps the cursor hidden and disabled until then.
                    board.phase = 1;
                    ((PlayScreen) ((GameScreen2) GameBoard.context.world).currentScreen).dispatchAction(19, board.soundOn, -1);
                    board.phase = 1;
                } else if (effect == 5) {
                    // Effect 5 gives each cell that starts it a random start between 0 and 400 ms
                    // and raises effectEnd to at least 2199. The device vibrates for 500 ms when
                    // vibrateOn is set; otherwise sound 21 plays. Its end is handled by the id 5
                    // branch above.
                    ParticleManager sprite = board.view;
                    sprite.reset();
                    sprite.position = 0;
                    sprite.paused = true;

                    for (int i = 0; i < 8; ++i) {
                        for (int j = 0; j < 8; ++j) {
                            int idx = i * 8 + j;
                            if (sprite.particles[idx].startEffect(5, sprite.sequence, sprite.offsetsY)) {
                                RenderState cell = sprite.particles[idx];
                                short delay = GameBoard.randomRange((short) 0, (short) 400);
                                if (delay < cell.frameLimit) {
                                    cell.frameLimit = delay;
                                }
                                sprite.particles[idx].attach(sprite.primarySet);
                            }
                        }
                    }

                    if (2199 > sprite.effectEnd) {
                        sprite.effectEnd = 2199;
                    }
                    sprite.primarySet.paused = false;
                    sprite.paused = false;
                    sprite.currentEffect = 5;

                    if (((GameScreen2) GameBoard.context.world).vibrateOn) {
                        ((GameScreen2) GameBoard.context.world).vibrateFor(500, board.soundOn);
                    } else {
                        board.playSound(21, board.soundOn);
                    }
                    board.phase = 1;
                }
                // Cleared for every value, so an id other than 3 or 5 is dropped without any
                // effect.
                this.pendingEffect = -1;
            }
        } else if (this.restartPending) {
            // Modes other than 1 and 2 only clear the flag.
            switch (difficulty) {
                case 1:
                case 2:
                    handleCommand(102);
                    break;
            }
            this.restartPending = false;
        }
        super.onMove(time, elapsed);
    }

    @Override
    public final boolean handleCommand(int command) {
        // Command -134 is ignored in the tutorial. If backPending is set, it consumes the flag
        // once; otherwise the piece under the cursor is selected again.
        if (command == -134) {
            if (((GameScreen2) GameBoard.context.world).currentLevel.isTutorial) {
                return false;
            }
            if (this.backPending) {
                this.backPending = false;
            } else if (this.cursor.inputEnabled) {
                this.cursor.setVisible(true);
                ((GameScreen2) GameBoard.context.world).currentLevel.selectCell(this.cursor.cursorRow, this.cursor.cursorCol);
                this.cursor.setSpriteVariant(((GameScreen2) GameBoard.context.world).currentLevel.phase);
            }
            return true;
        }
        return super.handleCommand(command);
    }

    /**
     * Plays the scripted walkthrough in demo mode; onMove calls it each frame with the elapsed
     * time. When stepTimeLeft drops below 0 the next stage is picked, its duration is loaded and
     * any text is shown with a numbered banner. The switch at the end then performs the stage's
     * action. Mode 1 walks stages 0, 1, 8 to 14, 21, 22 and on; mode 2 walks 0, 1, 8 to 19, 33,
     * 34, 35, 20, 22 and on.
     */
    public final void runDemo(int delta) {
        // skipFrame swallows exactly one call.
        if (skipFrame) {
            skipFrame = false;
            return;
        }

        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;

        if (board.isFinished() || board.phase == 0) {
            return;
        }

        stepTimeLeft -= delta;

        // A locked stage whose time is not yet up does nothing. An unlocked stage goes on to the
        // switch below on every frame.
        if (stepLocked && stepTimeLeft >= 0) {
            return;
        }

        if (finished || ((GameScreen2) GameBoard.context.world).quickPlay) {
            return;
        }

        // The stats gauge advances here only on frames that get past the checks above.
        game.stats.advance(delta);

        // A new demo step begins only once stepTimeLeft has run out. Some stages jump ahead
        // depending on board.gameMode, so modes 1 and 2 walk different sequences through stepTable.
        if (stepTimeLeft < 0) {
            // Stage 1 jumps straight to 8 and puts the cursor at row 6, column 2 for the stages
            // that follow.
            if (stageIndex == 1) {
                stageIndex = 8;
                CursorSprite moved = cursor;
                moved.cursorRow = 6;
                moved.cursorCol = 2;
                moved.updateCursorPosition();
            } else if (stageIndex == 14 && board.gameMode == 1) {
                stageIndex = 21;
            } else if (stageIndex == 19 && board.gameMode == 2) {
                stageIndex = 33;
            } else if (stageIndex == 20 && board.gameMode == 2) {
                stageIndex = 22;
            } else if (stageIndex == 35 && board.gameMode == 2) {
                stageIndex = 20;
            } else {
                stageIndex++;
            }
            // demoStepCount counts every step taken. Passing demoStepLimit (18 in mode 1, 26 in
            // mode 2, and 0 in any other mode) ends the demo, locks it and marks the mode as not
            // cleared.
            demoStepCount++;
            if (demoStepCount > demoStepLimit) {
                if (finished) {
                    return;
                }

                stepLocked = true;
                CStringBuffer message = new CStringBuffer();
                CStringBuffer texts = (CStringBuffer) ((GameScreen2) GameBoard.context.world).getSprite((byte) 10, true).getValue(20);
                message.copyFrom(texts);
                this.setSlotAction(5, message);
                rightPane.setEnabled(true);
                finished = true;
                game.setTutorial(board.gameMode - 1, false);
                return;
            }

            // A stage starts unlocked with stepTime 0. One that shows a text locks straight away,
            // so its switch case below runs on this frame only and the stage then waits out its
            // duration.
            stepTimeLeft = stepTable[stageIndex][0];
            stepLocked = false;
            stepTime = 0;

            if (stepTable[stageIndex][1] != -1) {
                tipNumber++;
                ObjectDecoder texts = ((GameScreen2) GameBoard.context.world).getSprite((byte) 10, true);
                CStringBuffer message = new CStringBuffer();
                messagePanel.setText((CStringBuffer) texts.getValue(stepTable[stageIndex][1]));
                messagePanel.setPosition(messagePanel.left, (short) ((messagePanel.parent.height - messagePanel.height) / 2));
                stepLocked = true;
                // The banner reads text 21, then tipNumber, text 22, baseScore and a closing
                // parenthesis.
                message.copyFrom((CStringBuffer) texts.getValue(21));
                message.append(new CStringBuffer(tipNumber).bytes);
                message.append(((CStringBuffer) texts.getValue(22)).bytes);

                CStringBuffer num = new CStringBuffer();
                // Mode 1 gives 7 - 1 = 6. Mode 2 gives 10 - 5 = 5 when tutorial 1 is off and 10 -
                // 1 = 9 when it is on. Other modes give -5 or -1 by the same test.
                int baseScore;
                if (board.gameMode == 1) {
                    baseScore = 7;
                } else if (board.gameMode == 2) {
                    baseScore = 10;
                } else {
                    baseScore = 0;
                }
                if (board.gameMode != 1 && !game.isTutorialOn(1)) {
                    baseScore -= 5;
                } else {
                    baseScore--;
                }

                byte[] bytes = new byte[16];
                int len = GameBoard.formatInt(bytes, baseScore);
                num.setBytes(bytes, len, 16 - len);

                message.append(num.bytes);
                CStringBuffer term = new CStringBuffer();
                term.copyFrom(GameBoard.toByteString(")"));
                message.append(term.bytes);
                bannerPanel.setText(message);
            }

            // playLayer, which holds the banner and message panels, is raised above its siblings
            // at each new stage, even one without text.
            LayoutNode layer = this.playLayer;
            layer.parent.bringToFront(layer);
            layer.invalidate();
        }

        switch (stageIndex) {
            case 4:
                cursor.setInputEnabled(true);
                stepLocked = true;
                break;
            case 5:
            case 6:
            case 7:
                cursor.moveCursor(board.phase, 3);
                stepLocked = true;
                break;
            case 13:
                game.stats.locked = false;
                cursor.moveCursor(board.phase, 1);
                game.stats.locked = true;
                stepLocked = true;
                break;
            case 17:
                stepTime += delta;
                game.stats.locked = false;
                // Stage 17 advances the gauge by 32767 once per 45 ms of stage time and carries
                // the remainder, so 100 ms gives two advances and keeps 10. It locks once the
                // gauge phase leaves 0.
                while (stepTime >= 45) {
                    stepTime -= 45;
                    game.stats.advance(32767);
                }
                if (game.stats.phase != 0) {
                    stepLocked = true;
                }
                game.stats.locked = true;
                break;
            case 23:
                stepTime += delta;
                game.stats.locked = false;
                // Stage 23 adds 30 points per 150 ms, so its full 3000 ms would add 600 unless the
                // gauge phase locks it earlier. Mode 2 also feeds the gauge.
                while (stepTime >= 150) {
                    stepTime -= 150;
                    board.addScore(30);
                    if (board.gameMode == 2) {
                        game.stats.adjust(30, true, 2);
                    }
                }
                if (game.stats.phase != 0) {
                    stepLocked = true;
                }
                game.stats.locked = true;
                break;
            case 22:
                stepTime += delta;
                game.stats.locked = false;
                // Stage 22 never locks itself. It adds 20 points per 400 ms for its whole 2000 ms,
                // five times, for 100 points.
                while (stepTime >= 400) {
                    stepTime -= 400;
                    board.addScore(20);
                    if (board.gameMode == 2) {
                        game.stats.adjust(20, true, 3);
                    }
                }
                game.stats.locked = true;
                break;
            case 33:
            case 10:
                // Stages 10 and 33 select the cell under the cursor and show the selection
                // variant, as a press in handlePress would.
                board.selectCell(cursor.cursorRow, cursor.cursorCol);
                cursor.setSpriteVariant(3);
                cursor.setVisible(true);
                stepLocked = true;
                break;
            case 14:
                if (board.gameMode == 2) {
                    game.stats.locked = false;
                    game.stats.adjust(10, true, 2);
                    game.stats.locked = true;
                }
                stepLocked = true;
                break;
            case 35:
                // Stage 35 resets a gauge that has left phase 0 back to phase 0 with value 1 and
                // shows its fill and caps; in mode 2 it then adds 10.
                if (game.stats.phase != 0) {
                    Throttle throttle = game.stats;
                    throttle.phase = 0;
                    throttle.locked = false;
                    throttle.value = 1;
                    throttle.fill.setVisible(true);
                    throttle.endCap.setVisible(true);
                    throttle.startCap.setVisible(true);
                }
                if (board.gameMode == 2) {
                    game.stats.locked = false;
                    game.stats.adjust(10, true, 1);
                    game.stats.locked = true;
                }
                stepLocked = true;
                break;
            case 34:
                game.stats.locked = false;
                // Stage 34 sends move code -1 with the gauge unlocked around the call. Stage 13
                // does the same with code 1, and stages 5 to 7 use code 3 without unlocking.
                cursor.moveCursor(board.phase, -1);
                game.stats.locked = true;
                stepLocked = true;
                break;
        }
    }

    /**
     * Turns touch events -118 (release) and -117 (press) into board coordinates, and then passes
     * every event on to the base handler as well. param packs x in bits 18 to 31 and y in bits 4
     * to 17, 14 bits each, so x 160 and y 247 arrive as 160 << 18 | 247 << 4.
     */
    @Override
    public final boolean handleEvent(LayoutNode target, int eventType, int param) {
        if (eventType == -118) {
            GameBoard.getTouch();
            this.handleRelease((short) (param >> 18 & 16383), (short) (param >> 4 & 16383));
        }
        if (eventType == -117) {
            GameBoard.getTouch();
            this.handlePress((short) (param >> 18 & 16383), (short) (param >> 4 & 16383));
        }
        return super.handleEvent(target, eventType, param);
    }

    /**
     * Once buildScene has created the board layer, any default event sets quickPlay and hides and
     * disables the cursor through action 19. quickPlay in turn stops hints and the demo, and it
     * makes onResume skip the progressBar run.
     */
    @Override
    public final boolean handleDefault(LayoutNode target, int eventType, int param) {
        if (this.boardLayer != null) {
            ((GameScreen2) GameBoard.context.world).quickPlay = true;
            this.dispatchAction(19, true, -1);
        }
        return super.handleDefault(target, eventType, param);
    }

    /**
     * Prepares the screen for leaving. The cursor, popup and play layer are hidden and the fade is
     * stopped. Outside demo mode the cursor cell is stored in board.cursorCell for buildScene to
     * restore. A phase 8 board is moved to phase 1, effects stop, and the level is saved before
     * the base class takes the command.
     */
    @Override
    public final void pushCommand(int id) {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;
        this.dispatchAction(19, true, -1);
        this.popupPanel.setVisible(false);
        this.fadeBar.position = 0;
        this.fadeBar.paused = true;
        this.playLayer.setVisible(false);
        if (!this.demoMode) {
            board.cursorCell = this.cursor.cursorRow * 8 + this.cursor.cursorCol;
        }
        board.busy = true;
        if (board.phase == 8) {
            board.phase = 1;
        }
        // The board is released in dispose, once the exit animation has ended: the scene still
        // ticks until then.
        board.view.stopAll();
        this.counterSprite.parent.parent.setVisible(false);
        game.saveLevel();
        super.pushCommand(id);
    }

    public final void setBoardVisible(boolean visible) {
        // Hiding is allowed whenever the layer exists. Showing also needs the board out of state 0
        // and the transition in state 1.
        if (this.boardLayer != null && (((GameScreen2) GameBoard.context.world).currentLevel.phase != 0 || !visible) && (frameWatcher.state == 1 || !visible)) {
            this.boardLayer.setVisible(visible);
        }
    }

    /**
     * With false the label is left as it is; dispatchAction passes its press flag here.
     */
    public final void showScore(boolean show) {
        CStringBuffer text = new CStringBuffer();
        GameBoard board = ((GameScreen2) GameBoard.context.world).currentLevel;
        if (show) {
            // Shows board.score.
            text.copyFrom(new CStringBuffer(board.score));
            scoreLabel.setText(text);
        }
    }

    /**
     * Turns a direction key or code into a cursor move. Keys 19, 25, 21 and 23 map to 1, 2, 3 and
     * 4, and codes 1 to 4 from handleRelease and handlePress pass the first switch unchanged; any
     * other value returns false. Moves are refused in demo mode, while a restart is pending and
     * during code entry. Every accepted move resets idleTime.
     */
    @Override
    public final boolean handleExtra(int keyCode) {
        if (this.demoMode) {
            return false;
        }

        if (this.restartPending) {
            return false;
        }
        if (this.codeIndex != -1) {
            return false;
        }

        this.idleTime = 0;
        GameBoard board = ((GameScreen2) GameBoard.context.world).currentLevel;
        int direction = keyCode;
        switch (keyCode) {
            case 25:
                direction = 2;
                break;
            case 19:
                direction = 1;
                break;
            case 21:
                direction = 3;
                break;
            case 23:
                direction = 4;
                break;
        }

        int delta = 0;
        switch (direction) {
            case 1:
            case 3:
                delta = 1;
                break;
            case 2:
            case 4:
                delta = 1 - direction;
                this.cursor.setVisible(true);
                break;
            default:
                return false;
        }

        // After the switch above, directions 1 and 3 are passed on unchanged, 2 becomes -1 and 4
        // becomes -3. The cursor therefore receives ±1 for a row step and ±3 for a column step,
        // which are the codes onMove reads back from cursor.lastDirection.
        int move = delta <= 0 ? delta : direction;
        this.cursor.moveCursor(board.phase, move);
        this.cursor.setVisible(true);
        return true;
    }

    /**
     * Sets up the board after buildScene has run. It loads the code sequence, builds the view's
     * six animation groups, and either seeds a new game in phase 0 or restores a saved one when
     * isRestart is set, before syncing gems and calling the base setup. It then shows level and
     * score and sets game.loaded. Demo mode wires the panes to commands 99 and 100; otherwise key
     * map 8 is set to 6.
     */
    @Override
    public final void initViews() {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        game.deferredTime = 0;
        ((GameScreen2) GameBoard.context.world).quickPlay = false;
        this.keySequence[0] = 19;
        this.keySequence[1] = 21;
        this.keySequence[2] = 20;
        this.keySequence[3] = 19;
        this.keySequence[4] = 25;
        this.keySequence[5] = 24;
        this.cursor.setInputEnabled(false);

        GameBoard board = game.currentLevel;
        Throttle throttle = ((GameScreen2) GameBoard.context.world).stats;
        ParticleManager sprite = board.view;

        GameScreen2 scene = (GameScreen2) GameBoard.context.world;
        // Each group is added to the view as a child and left paused at position 0. primarySet is
        // created with 130, labelSet with 42 and the other three with 64.
        scene.queueEvent(sprite, true);
        sprite.position = 0;
        sprite.paused = true;
        sprite.pool = new RangeList(64);
        sprite.addChild(sprite.pool);
        sprite.pool.position = 0;
        sprite.pool.paused = true;
        sprite.thirdSet = new RangeList(64);
        sprite.addChild(sprite.thirdSet);
        sprite.thirdSet.position = 0;
        sprite.thirdSet.paused = true;
        sprite.secondSet = new RangeList(64);
        sprite.addChild(sprite.secondSet);
        sprite.secondSet.position = 0;
        sprite.secondSet.paused = true;
        sprite.emitterLayer = new ChildGroup();
        sprite.addChild(sprite.emitterLayer);
        sprite.emitterLayer.addChild(sprite.effectB);
        sprite.emitterLayer.addChild(sprite.effectD);
        sprite.emitterLayer.position = 0;
        sprite.emitterLayer.paused = true;
        sprite.labelSet = new RangeList(42);
        sprite.addChild(sprite.labelSet);
        sprite.labelSet.position = 0;
        sprite.labelSet.paused = true;
        sprite.primarySet = new RangeList(130);
        sprite.addChild(sprite.primarySet);
        sprite.primarySet.position = 0;
        sprite.primarySet.paused = true;

        if (board.phase == 0) {
            // The tutorial always uses seed 12345, so its board comes out the same on each run;
            // other games get a random seed from 0 to 32767.
            short seed = board.isTutorial ? 12345 : GameBoard.randomRange((short) 0, (short) 32767);
            board.random.seed = seed;
            throttle.locked = false;
            throttle.setMode(board.gameMode, 1);
            throttle.locked = true;
            // All 64 cells start empty (-1) for a new game.
            for (int i = 0; i < 64; ++i) {
                board.gems[i] = -1;
            }
        }

        if (board.isRestart) {
            GameScreen2 scene2 = (GameScreen2) GameBoard.context.world;
            // The save file is read in a fixed layout. First come eight single bytes: gameOver,
            // debugMode, gameMode, hintIndex, level, longestRun and both selected indices. Then 64
            // cell bytes, then four ints: chainCount, cascadeTotal, linesCleared and score. Last
            // come the gauge's phase and mode as bytes, and timeLimit, tickCount and value as
            // shorts.
            FileDataBuffer buffer = new FileDataBuffer(GameBoard.getDataFilePath((byte) board.gameMode), (byte) 0);
            board.gameOver = buffer.readByte() == 1;
            board.debugMode = buffer.readByte() == 1;
            board.gameMode = buffer.readByte();
            board.hintIndex = buffer.readByte();
            board.level = buffer.readByte();
            board.longestRun = buffer.readByte();
            board.selected[0] = buffer.readByte();
            board.selected[1] = buffer.readByte();
            for (int i = 0; i < 64; ++i) {
                board.gems[i] = buffer.readByte();
            }

            board.chainCount = buffer.readInt();
            board.cascadeTotal = buffer.readInt();
            board.linesCleared = buffer.readInt();
            board.score = buffer.readInt();

            // setMode runs before the gauge fields are read, so the restored values are assigned
            // after it.
            scene2.stats.setMode(board.gameMode, board.level);
            Throttle throttle2 = scene2.stats;
            throttle2.phase = buffer.readByte();
            throttle2.mode = buffer.readByte();
            throttle2.timeLimit = buffer.readShort();
            throttle2.tickCount = buffer.readShort();
            throttle2.value = buffer.readShort();

            scene2.stats.locked = false;
            scene2.stats.adjust(0, true, 0);
            scene2.stats.locked = true;

            buffer.flush();

            // A restored board with no matches is refilled. With a score above 0 a level-up is
            // marked as pending.
            boolean hasActions = board.hasMove();
            if (!hasActions) {
                if (board.score > 0) {
                    board.levelUpPending = true;
                }
                board.onNoMoves();
            }
        }

        throttle.refresh();
        board.syncGems();

        super.initViews();

        // Slot 5 gets text 19 of bundle 10 with command 99, the same command a tutorial tap sends
        // from handleRelease. Slot 6 gets text 16 with command 100.
        if (this.demoMode) {
            ObjectDecoder bundle = ((GameScreen2) GameBoard.context.world).getSprite((byte) 10, true);
            this.setSlotAction(5, (CStringBuffer) bundle.getValue(19));
            rightPane.setEnabled(true);
            rightPane.command = 99;
            this.setSlotAction(6, (CStringBuffer) bundle.getValue(16));
            this.leftPane.command = 100;
            game.stats.locked = true;
        }

        this.showLevel();
        this.showScore(true);
        game.loaded = true;
        if (!this.demoMode) {
            GameBoard.context.world.setKeyMap(8, 6);
        }
    }

    /**
     * Builds the board view and the screen's panels. For each of the 64 cells it creates a gem
     * sprite with frame and position tracks, plus a separate layer sprite, on a 36-pixel grid. It
     * also makes 21 floating labels, the fall and drop tracks for every drop distance, the play
     * layer, the cursor, the progress and fade animations and the gauge's nodes, and then restacks
     * the cursor, popup and overlay layers.
     */
    @Override
    public final void buildScene() {
        super.buildScene();

        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        GameBoard board = game.currentLevel;
        // board.view is replaced only when soundOn is set; otherwise the existing view is reused
        // and filled again.
        if (board.soundOn) {
            board.view = new ParticleManager();
        }

        ParticleManager sprite = board.view;
        ObjectDecoder bundle = ((GameScreen2) GameBoard.context.world).getSprite((byte) 15, true);
        sprite.cellSize = 36;
        sprite.dropHeight = 14;
        sprite.labelOriginY = 102;
        sprite.labelOriginX = 0;

        GroupNode sheet = (GroupNode) bundle.getValue(0);
        GroupNode frame = (GroupNode) bundle.getValue(4);
        short[] frameOffsets = (short[]) bundle.getValue(22);
        for (int i = 0; i < 8; ++i) {
            sprite.gemFrames[i] = (short[]) bundle.getValue(i + 14);
        }

        ObjectDecoder bundle2 = ((GameScreen2) GameBoard.context.world).getSprite((byte) 14, true);
        TextLayout text = (TextLayout) bundle2.getValue(3);
        short[] positions = (short[]) bundle2.getValue(27);

        // posX and posY walk the grid row by row. Index 10 is posX 2, posY 1, and its layer sprite
        // sits at (36 * 2 + 2, 36 * 1 + 2) = (74, 38).
        int posX = 0;
        int posY = 0;
        for (int idx = 0; idx < 64; ++idx) {
            sprite.particles[idx] = new RenderState(posX, posY);

            RenderState cell = sprite.particles[idx];
            int cellW = sprite.cellSize;

            ObjectDecoder bundleCells = ((GameScreen2) GameBoard.context.world).getSprite((byte) 14, true);
            FrameData cellTile = (FrameData) bundleCells.getValue(7);
            cell.gemSprite = new FrameAnimator();
            FrameAnimator cellSprite = cell.gemSprite;
            cellSprite.frames = cellTile;
            cellSprite.setFrame(cellSprite.frameIndex);
            cell.gemSprite.setFrame(0);
            cell.gemSprite.setParent(frame);
            // The gem sprite is placed from cell.x and cell.y with offsets 2 and 3, while the
            // layer sprite below uses posX and posY with offset 2 on both axes.
            cell.gemSprite.setPosition((short) (cell.x * cellW + 2), (short) (cellW * cell.y + 3));

            cell.frameTrack = new Resampler();
            cell.frameTrack.attach(cell.gemSprite, 7);
            cell.positionTrack = new Resampler();
            cell.positionTrack.attach(cell.gemSprite, 1);

            sprite.gemLayers[idx] = new FrameAnimator();
            sprite.gemLayers[idx].setParent(frame);
            sprite.gemLayers[idx].setVisible(false);
            sprite.gemLayers[idx].setPosition((short) (sprite.cellSize * posX + 2), (short) (sprite.cellSize * posY + 2));

            sprite.gemSlots[idx] = new Resampler();
            sprite.gemSlots[idx].streamData = positions;
            sprite.gemSlots[idx].attach(sprite.gemLayers[idx], 7);

            posX++;
            if (posX == 8) {
                posX = 0;
                posY++;
            }
        }

        // The 21 label pages are made up front, each 68 by 35, hidden and parented to the current
        // screen's root actor, with a relative motion track over frameOffsets.
        for (int i = 0; i < 21; ++i) {
            sprite.labelPages[i] = new Page();
            sprite.labelPages[i].setTextLayout(text);
            sprite.labelPages[i].setSize((short) 68, (short) 35);
            // A label 68 wide at column * 36 is centred on its cell (16 + 36 * column + 18), so its
            // text is centred in it.
            sprite.labelPages[i].align = 1;
            int lines = 1;
            if (sprite.labelPages[i].verticalAlign != lines) {
                sprite.labelPages[i].verticalAlign = lines;
                sprite.labelPages[i].invalidate();
            }
            sprite.labelPages[i].setParent(((SceneController) ((GameScreen2) GameBoard.context.world).currentScreen).rootActor);
            sprite.labelPages[i].setVisible(false);

            sprite.labelMotions[i] = new Resampler();
            sprite.labelMotions[i].attach(sprite.labelPages[i], 1);
            sprite.labelMotions[i].streamData = frameOffsets;
            sprite.labelMotions[i].setAbsolute(false);
        }

        for (int i = 0; i < 8; ++i) {
            sprite.swapTracks[i] = (short[]) bundle2.getValue(i + 19);
        }

        int[] offsets = new int[2];

        // Here row is a drop distance of 1 to 8 cells. col is that distance in pixels (36 per
        // cell), stack adds dropHeight 14 to it, and limit is the fall time at 150 ms per cell.
        for (int row = 1; row <= 8; ++row) {
            int col = sprite.cellSize * row;
            int stack = col + sprite.dropHeight;
            int limit = row * 150;

            // Each fall track eases from -d to 0. Its keys sit at 0, 20, 50, 70, 80 and 100
            // percent of limit and hold -d, 0.9d, 0.7d, 0.5d, 0.3d and 0. Row 2 (d 72, limit 300)
            // gives 0:-72, 60:-64, 150:-50, 210:-36, 240:-21, 300:0, with integer division
            // truncating toward zero.
            sprite.fallTracks[row - 1] = GameBoard.createTrack((short) 6, (byte) 2, (byte) 0, (byte) 2);
            offsets[0] = 0;
            offsets[1] = -col;
            GameBoard.setKey(0, 0, offsets, sprite.fallTracks[row - 1]);
            short start = (short) (limit * 20 / 100);
            offsets[1] = -col * 9 / 10;
            GameBoard.setKey(1, start, offsets, sprite.fallTracks[row - 1]);
            start = (short) (limit * 50 / 100);
            offsets[1] = -col * 7 / 10;
            GameBoard.setKey(2, start, offsets, sprite.fallTracks[row - 1]);
            start = (short) (limit * 70 / 100);
            offsets[1] = -col * 5 / 10;
            GameBoard.setKey(3, start, offsets, sprite.fallTracks[row - 1]);
            start = (short) (limit * 80 / 100);
            offsets[1] = -col * 3 / 10;
            GameBoard.setKey(4, start, offsets, sprite.fallTracks[row - 1]);
            offsets[1] = 0;
            GameBoard.setKey(5, (short) limit, offsets, sprite.fallTracks[row - 1]);

            // Each drop track moves from -d to -stack by 200 ms and holds there until count + 200,
            // where count = 68 * (cycle + 1). It then runs the fall profile over stack. Row 1,
            // cycle 0 gives 0:-36, 200:-50, 268:-50, 298:-45, 343:-35, 373:-25, 388:-15, 418:0.
            // The largest time, at row 8, cycle 7, is 544 + 200 + 1200 = 1944, inside the short
            // range.
            for (int cycle = 0; cycle < 8; ++cycle) {
                int count = (cycle + 1) * 68;
                sprite.dropTracks[row - 1][cycle] = GameBoard.createTrack((short) 8, (byte) 2, (byte) 0, (byte) 2);
                offsets[0] = 0;
                offsets[1] = -col;
                GameBoard.setKey(0, 0, offsets, sprite.dropTracks[row - 1][cycle]);
                offsets[0] = 0;
                offsets[1] = -stack;
                GameBoard.setKey(1, 200, offsets, sprite.dropTracks[row - 1][cycle]);
                offsets[0] = 0;
                offsets[1] = -stack;
                GameBoard.setKey(2, (short) (count + 200), offsets, sprite.dropTracks[row - 1][cycle]);
                start = (short) (limit * 20 / 100);
                offsets[1] = -stack * 9 / 10;
                GameBoard.setKey(3, (short) (count + 200 + start), offsets, sprite.dropTracks[row - 1][cycle]);
                start = (short) (limit * 50 / 100);
                offsets[1] = -stack * 7 / 10;
                GameBoard.setKey(4, (short) (count + 200 + start), offsets, sprite.dropTracks[row - 1][cycle]);
                start = (short) (limit * 70 / 100);
                offsets[1] = -stack * 5 / 10;
                GameBoard.setKey(5, (short) (count + 200 + start), offsets, sprite.dropTracks[row - 1][cycle]);
                start = (short) (limit * 80 / 100);
                offsets[1] = -stack * 3 / 10;
                GameBoard.setKey(6, (short) (count + 200 + start), offsets, sprite.dropTracks[row - 1][cycle]);
                offsets[0] = 0;
                offsets[1] = 0;
                GameBoard.setKey(7, (short) (count + 200 + limit), offsets, sprite.dropTracks[row - 1][cycle]);
            }
        }

        sprite.offsetsX = (short[]) bundle2.getValue(14);
        sprite.targetFrames = (short[]) bundle2.getValue(29);
        bundle2.getValue(30);
        sprite.sequence = (short[]) bundle2.getValue(42);
        sprite.offsetsY = (short[]) bundle2.getValue(43);
        sprite.sourceFrames = (short[]) bundle2.getValue(15);
        sprite.effectB = (Resampler) bundle2.getValue(16);
        sprite.effectD = (Resampler) bundle2.getValue(17);
        sprite.hintMarker = (Sprite) bundle2.getValue(18);
        sprite.hintMarker.setParent(sheet);

        int itemW = game.currentLevel.cellSize;
        int itemH = game.currentLevel.speed;
        ObjectDecoder boardBundle = game.getSprite((byte) 14, true);
        ObjectDecoder popupBundle = game.getSprite((byte) 10, true);
        this.playLayer = (GroupNode) popupBundle.getValue(0);
        // playLayer covers the board area: origin 16, 102, like boardLeft and boardTop, and 288 =
        // 8 * 36 wide. The HUD, grid background and panels are placed inside it.
        this.playLayer.setBounds((short) 16, (short) 102, (short) 288, (short) 180);
        this.playLayer.setParent(this.rootActor);
        GroupNode hud = (GroupNode) popupBundle.getValue(1);
        hud.setBounds((short) 0, (short) 0, (short) 288, (short) 180);
        this.fieldSprite = new GridLayoutPanel(hud, null, 2, false);
        GroupNode gridBg = (GroupNode) popupBundle.getValue(2);
        gridBg.setBounds((short) 4, (short) 4, (short) 280, (short) 172);
        this.pauseSprite = new GridLayoutPanel(gridBg, null, 3);
        this.bannerPanel = (Page) popupBundle.getValue(25);
        this.bannerPanel.setBounds((short) 3, (short) 4, (short) 274, (short) 29);
        GroupNode msgBg = (GroupNode) popupBundle.getValue(4);
        msgBg.setBounds((short) 3, (short) 29, (short) 274, (short) 145);
        this.messagePanel = (Page) popupBundle.getValue(3);
        this.messagePanel.setBounds((short) 0, (short) 29, (short) 274, (short) 145);
        this.playLayer.setVisible(false);

        this.scoreLayer = (GroupNode) sceneStack.getValue(4);
        this.boardLayer = (GroupNode) sceneStack.getValue(1);
        GroupNode cursorBg = (GroupNode) boardBundle.getValue(0);
        FrameData cursorTile = (FrameData) boardBundle.getValue(1);
        this.scoreLabel = (Page) sceneStack.getValue(5);
        this.overlayLayer = (GroupNode) sceneStack.getValue(6);

        short[] margin = GameBoard.copyRect(cursorBg.getBounds());
        margin[3] = (short) (itemW - itemH + 6);
        margin[2] = (short) (itemW - itemH + 6);
        cursorBg.setBoundsArray(margin);

        this.boardLeft = 16;
        this.boardTop = 102;
        // The board layer takes the score layer's height and sits at the board origin; the score
        // layer goes to 0, 0.
        this.boardLayer.setSize(this.boardLayer.width, this.scoreLayer.height);
        this.boardLayer.setPosition((short) this.boardLeft, (short) this.boardTop);
        this.scoreLayer.setPosition((short) 0, (short) 0);

        this.cursor = new CursorSprite(cursorBg, cursorTile, this.boardLayer.getScreenX() - 1, this.boardLayer.getScreenY(), itemW, itemH);
        // cursorCell was stored by pushCommand when the screen was last left. The value -1 leaves
        // the cursor where its constructor put it.
        int handIndex = game.currentLevel.cursorCell;
        if (handIndex != -1) {
            // indexToPos gives row then column for the cursor.
            short[] handPos = GameBoard.copyVec2(GameBoard.indexToPos(handIndex));
            CursorSprite cur = this.cursor;
            cur.cursorRow = handPos[0];
            cur.cursorCol = handPos[1];
            cur.updateCursorPosition();
        }

        cursorBg.setParent(this.boardLayer.parent);
        // The board stays hidden until onResume calls setBoardVisible(true), which also needs a
        // phase other than 0 and transition state 1.
        this.setBoardVisible(false);

        this.counterSprite = new GridLayoutPanel((GroupNode) sceneStack.getValue(23), null, 2);
        this.progressBar = (ChildGroup) sceneStack.getValue(26);
        this.messageX = 160;
        this.messageY = 247;
        this.iconSprite = new GridLayoutPanel((GroupNode) sceneStack.getValue(25), null, 3);
        this.levelLabel = (Page) sceneStack.getValue(27);
        this.labelSprite = new GridLayoutPanel((GroupNode) sceneStack.getValue(24), null, 3);
        // progressBar is started and then parked paused at 0; onResume lets it play for 400 ms.
        this.progressBar.start();
        this.progressBar.position = 0;
        this.progressBar.paused = true;

        Throttle audio = game.stats;
        ObjectDecoder soundBundle = ((GameScreen2) GameBoard.context.world).getSprite((byte) 15, true);
        // The stats gauge holds these nodes while the screen lives, and dispose clears them. The
        // centre indicator, status indicator and gauge are shown only when detailed is set.
        audio.fill = (LayoutNode) soundBundle.getValue(7);
        audio.gauge = (LayoutNode) soundBundle.getValue(8);
        audio.statusIndicator = (LayoutNode) soundBundle.getValue(11);
        audio.startCap = (LayoutNode) soundBundle.getValue(13);
        audio.endCap = (LayoutNode) soundBundle.getValue(12);
        audio.topLabel = (LayoutNode) soundBundle.getValue(9);
        audio.centerIndicator = (LayoutNode) soundBundle.getValue(10);
        audio.centerIndicator.setVisible(audio.detailed);
        audio.statusIndicator.setVisible(audio.detailed);
        audio.gauge.setVisible(audio.detailed);

        this.popupPanel = (Page) boardBundle.getValue(32);
        // fadeBar drives the popup. It is registered here with queueEvent and removed with
        // removeEvent in dispose, and it stays paused until showMessage starts it.
        this.fadeBar = (ChildGroup) boardBundle.getValue(40);
        AnimatedNode fadeMotion = (Resampler) boardBundle.getValue(41);
        fadeMotion.setAbsolute(true);
        fadeMotion.setAbsolute(false);
        this.popupPanel.setParent(this.rootActor);
        game.queueEvent(this.fadeBar, true);
        this.fadeBar.position = 0;
        this.fadeBar.paused = true;

        // re-link the cursor layer right before the overlay layer among its siblings
        LayoutNode cursorLayer = this.cursor.parent;
        GroupNode newParent = this.overlayLayer;
        GroupNode oldParent = cursorLayer.parent;
        // Children form a singly linked list through sibling. The cursor layer is unlinked,
        // pointed at overlayLayer, and hooked after overlayLayer's previous sibling, or made
        // firstChild when there is none. This needs overlayLayer to share that parent. The move is
        // skipped when the parent has a single child or the layer is overlayLayer itself.
        if (oldParent.lastChild != oldParent.firstChild && cursorLayer != newParent) {
            oldParent.removeChild(cursorLayer);
            LayoutNode prevLayer = oldParent.getPreviousSibling(newParent);
            cursorLayer.sibling = newParent;
            if (prevLayer != null) {
                prevLayer.sibling = cursorLayer;
            } else {
                oldParent.firstChild = cursorLayer;
            }
        }
        cursorLayer.invalidate();

        // The popup panel is raised before the overlay layer, so the overlay ends up on top.
        LayoutNode popupLayer = this.popupPanel;
        popupLayer.parent.bringToFront(popupLayer);
        popupLayer.invalidate();

        LayoutNode overlayLayer = this.overlayLayer;
        overlayLayer.parent.bringToFront(overlayLayer);
        overlayLayer.invalidate();
    }

    /**
     * Outside demo mode and mode 3, pausing sets quickPlay. Unless the world is in a transition,
     * progressBar is run to its end and paused, and in those same modes the view's effects stop
     * and command 18 is sent.
     */
    @Override
    public final void pause() {
        GameBoard board = ((GameScreen2) GameBoard.context.world).currentLevel;
        boolean tutorial = board.gameMode == 3;
        if (!this.demoMode && !tutorial) {
            ((GameScreen2) GameBoard.context.world).quickPlay = true;
        }
        if (!GameBoard.context.world.isTransitioning()) {
            this.progressBar.onMove(0, 32767);
            this.progressBar.position = 0;
            this.progressBar.paused = true;
            if (!tutorial && !this.demoMode) {
                board.view.stopAll();
                this.handleCommand(18);
            }
        }
    }

    /**
     * There is no list navigation here: both list getters return null.
     */
    @Override
    public final ItemList getHorizontalList() {
        return null;
    }

    @Override
    public final ItemList getVerticalList() {
        return null;
    }

    /**
     * Saves the level, unloads the music player and releases sprite bundle 30 before the base
     * class flushes.
     */
    @Override
    public final void flushPending() {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        game.saveLevel();
        game.music.player.load(null);
        game.releaseSprite((byte) 30);
        super.flushPending();
    }

    /**
     * Unless quickPlay is set, progressBar plays for 400 ms, counted down in onMove, and the
     * counter group that pushCommand hid is shown again. With quickPlay the bar is run to its end
     * at once instead. The board then ticks once and is shown if setBoardVisible's conditions
     * hold.
     */
    @Override
    public final void onResume() {
        GameScreen2 game = (GameScreen2) GameBoard.context.world;
        if (!game.quickPlay) {
            this.progressBar.paused = false;
            this.barTimer = 400;
            this.counterSprite.parent.parent.setVisible(true);
        } else {
            this.progressBar.onMove(0, 32767);
            this.progressBar.position = 0;
            this.progressBar.paused = true;
        }
        super.onResume();
        game.currentLevel.onTick();
        this.setBoardVisible(true);
    }
}
