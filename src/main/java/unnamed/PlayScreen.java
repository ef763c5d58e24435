package unnamed;

public final class PlayScreen extends Screen {

    public FramedPanel overlaySprite;
    public Label messagePanel;
    public boolean backPending;
    public int stepTime;
    public Label titlePanel;
    public FramedPanel counterSprite;
    public FramedPanel fieldSprite;
    public Group boardLayer;
    public FramedPanel leftSprite;
    public int timeRemaining;
    public int failCount;
    public FramedPanel headerSprite;
    public FramedPanel infoSprite;
    public FramedPanel labelSprite;
    public Group overlayLayer;
    public Animation progressBar;
    public boolean restartPending;
    public Group scoreLayer;
    public int spawnX;
    public FramedPanel pauseSprite;
    public int barTimer;
    public boolean lowFpsReached;
    public Label menuPanel;
    public boolean bonusUnlocked;
    public int spawnY;
    public Label infoPanel;
    public FramedPanel bottomSprite;
    public boolean stepLocked;
    public Cursor cursor;
    public int dropTimer;
    public int hintTimer;
    public FramedPanel topSprite;
    public int idleTime;
    public boolean finished;
    public FramedPanel iconSprite;
    public int moveCount;
    public Animation fadeBar;
    public int pressTimer;
    public boolean comboValid;
    public Group playLayer;
    public FramedPanel statusSprite;
    public Label bannerPanel;
    public int fpsAccum;
    public FramedPanel gridSprite;
    public FramedPanel rightSprite;
    public boolean repeatArmed;
    public FramedPanel backSprite;
    public int gameTimer;
    public boolean skipFrame;
    public FramedPanel boxSprite;
    public int[][] stepTable;
    public int[] keySequence;
    public int selectedItem;
    public int pendingAction;
    public int pendingMode;
    public boolean demoMode;
    public int stageIndex;
    public int codeIndex;
    public int livesLeft;
    public int bestFps;
    public IntList fpsHistory;
    public int failLimit;

    public PlayScreen(byte gameMode) {
        super(gameMode);
        stepTable = new int[36][2];
        keySequence = new int[6];
        selectedItem = -1;
        pendingAction = -1;
        pendingMode = -1;
        demoMode = ((PuzzleApp) Game.host.app).game.autoPlay;
        stageIndex = -1;
        codeIndex = -1;
        // Three presses of key 15 during code entry unlock the bonus.
        livesLeft = 3;
        bestFps = 32767;
        fpsHistory = new IntList();
        closable = false;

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

        // failLimit stays 0 unless the mode is 1 or 2.
        switch (((PuzzleApp) Game.host.app).game.mode) {
            case 1:
                failLimit = 18;
                break;
            case 2:
                failLimit = 26;
                break;
        }
    }

    private void showMessage(Text text) {
        Animation fade = this.fadeBar;
        fade.time = 0;
        fade.paused = true;
        this.menuPanel.setText(text);

        Component panel = this.menuPanel;
        // Centres the message panel on the spawn point (160, 247). A panel 100 wide gets left 110.
        short x = (short) spawnX;
        short y = (short) spawnY;
        panel.invalidate();
        panel.left = (short) (x - panel.width / 2);
        panel.top = (short) (y - panel.height / 2);
        panel.updateBounds();
        panel.invalidate();
        fadeBar.paused = false;
        // The message stays up for 2160 ms of frame time, counted down in onMove.
        this.timeRemaining = 2160;
        this.menuPanel.setVisible(true);
    }

    private void onPointerPressed(short x, short y) {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;
        // In auto play any tap sends command 99 instead of moving.
        if (board == null || cursor == null || board.autoPlay) {
            if (board != null && board.autoPlay) {
                handleCommand(99);
                return;
            }
            super.pointerPressed(x, y);
            return;
        }
        int cellIndex = board.cellAt(x, y);
        // splitCell returns column, then row. A row of -1 means the point is outside the board,
        // and the event goes to the base screen.
        short[] cell = Game.splitCell(cellIndex);
        short row = cell[1];
        short col = cell[0];
        if (row == -1) {
            super.pointerPressed(x, y);
            return;
        }
        int dr = row - cursor.row;
        int dc = col - cursor.column;

        // Taps only act while a piece is selected (state 3). A tap on the cursor's own cell does
        // nothing.
        if (board.state != 3) {
            return;
        }
        if (dr == 0 && dc == 0) {
            return;
        }
        int absDr = dr < 0 ? -dr : dr;
        int absDc = dc < 0 ? -dc : dc;
        // The larger axis wins, and a tie goes to the horizontal move. With the cursor at (3,3), a
        // tap on (1,4) gives dr -2 and dc 1, which is direction 1.
        if (absDr > absDc) {
            this.onDirectionKey(dr < 0 ? 1 : 2);
            return;
        }
        this.onDirectionKey(dc < 0 ? 3 : 4);
    }

    private void onPointerDragged(short x, short y) {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;
        if (board == null || cursor == null || board.autoPlay) {
            super.pointerDragged(x, y);
            return;
        }
        int cellIndex = board.cellAt(x, y);
        short[] cell = Game.splitCell(cellIndex);
        short row = cell[1];
        short col = cell[0];
        if (row == -1) {
            super.pointerDragged(x, y);
            return;
        }

        if (board.state == 3) {
            // Dragging onto a cell next to the cursor swaps toward it. Any other cell drops the
            // selection, and dragging back onto the selected cell leaves nothing selected.
            if (cursor.row == row && cursor.column == col + 1) {
                this.onDirectionKey(3);
            } else if (cursor.row == row && cursor.column == col - 1) {
                this.onDirectionKey(4);
            } else if (cursor.column == col && cursor.row == row + 1) {
                this.onDirectionKey(1);
            } else if (cursor.column == col && cursor.row == row - 1) {
                this.onDirectionKey(2);
            } else {
                board.toggleSelection(cursor.row, cursor.column);
                board.state = 2;
                cursor.setVisible(false);
                if (row == cursor.row && col == cursor.column) {
                    return;
                }
            }
        }

        // With nothing selected, dragging over a cell that holds a piece selects that cell.
        if (board.state == 2) {
            int value = board.pieceAt((int) row, (int) col);
            if (value != -1) {
                Cursor moved = this.cursor;
                moved.row = row;
                moved.column = col;
                moved.updatePosition();
                this.cursor.setState(3);
                this.cursor.setVisible(true);
                board.toggleSelection((int) row, (int) col);
                board.state = 3;
            }
        }
    }

    private void showScore() {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        Text text = new Text();
        int level = game.game.level;
        text.append(new Text(level));
        // Shows the board level.
        titlePanel.setText(text);
    }

    public final void dispatchAction(int action, boolean press, int arg) {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;

        // An arg of -1 keeps the current pendingMode. Any other value replaces it and takes effect
        // when the message fade ends.
        if (arg != -1) {
            this.pendingMode = arg;
        }
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Actions 0 to 5 play sound action + 24 and then fall through to show message
                // action + 33.
                if (!silent && !demoMode) {
                    game.playSound(action + 24, press);
                }
                // fall through to show the matching message
            case 7:
            case 8:
            case 9:
                if (!demoMode && press) {
                    Text text = (Text) game.loadPack((byte) 14, true).get(action + 33);
                    if (action == 9) {
                        game.playSound(16, press);
                    } else if (action == 7) {
                        game.playSound(17, press);
                    }
                    // Messages appear only when options.guide is exactly 1.
                    if (!(options.guide != 1)) {
                        this.showMessage(text);
                    }
                }
                break;
            case 6:
                if (press) {
                    this.dispatchAction(19, press, -1);
                    ResourcePack bundle = game.loadPack((byte) 14, true);
                    Text template = (Text) bundle.get(39);
                    Text text = new Text(template);
                    int length = Game.length(template.bytes);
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
                    // Writes the level as two ASCII digits, for example 7 becomes "07".
                    text.bytes[index] = (byte) (board.level / 10 + 48);
                    text.bytes[index + 1] = (byte) (board.level % 10 + 48);
                    if (!(options.guide != 1) && board.state != 0) {
                        this.showMessage(text);
                    }
                    this.showScore();
                }
                break;
            case 15:
                this.hintTimer = 0;
                this.showHighScore(press);
                break;
            case 16:
                this.restartPending = true;
                break;
            case 18:
            case 19:
                if (press) {
                    // Action 18 enables the cursor and 19 disables it. In both cases it is hidden
                    // and repositioned.
                    this.cursor.setEnabled(action == 18);
                    this.cursor.setVisible(false);
                    this.cursor.updatePosition();
                }
                break;
            case 21:
                this.cursor.setEnabled(false);
                this.cursor.updatePosition();
                this.cursor.active = false;
                break;
        }
    }

    @Override
    public final boolean handleKeyPress(int keyCode, boolean repeat) {
        // In demo mode only keys 5, 14, 6 and 8 are handled. Everything else is reported as not
        // consumed.
        if (this.demoMode && keyCode != 5 && keyCode != 14 && keyCode != 6 && keyCode != 8) {
            return false;
        }

        if (this.restartPending) {
            return false;
        }

        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;

        // A fresh press of keyCode 17 arms the hold timer in onMove. A repeat of the same key
        // disarms it.
        if (keyCode == 17 && !board.debugMode && board.mode != 3) {
            this.pressTimer = 0;
            this.repeatArmed = !repeat;
        }

        // codeIndex != -1 means code entry is running. onMove starts it when keyCode 17 has been
        // held for over 3000 ms. A repeated key event never counts as input here.
        if (this.codeIndex != -1 && !repeat) {
            // keyCode 15 does not advance the code. It counts down livesLeft from 3, so the third
            // press unlocks the bonus, and only once.
            if (keyCode == 15 && !this.bonusUnlocked) {
                this.livesLeft--;
                if (this.livesLeft == 0) {
                    this.bonusUnlocked = true;
                    int i;
                    // Ten entries of 32767 fill the FPS history before the first real sample. The
                    // first averages therefore start high.
                    for (i = 10; i > 0; --i) {
                        this.fpsHistory.add(32767);
                    }
                    // i runs from 16 down to 1, so cells 48 through 63 (the bottom two rows) are
                    // set to piece 3.
                    for (i = 16; i > 0; --i) {
                        board.setPiece(64 - i, 3);
                    }
                }
            } else {
                // A wrong key does not stop entry early. All six keys are always consumed, and
                // comboValid only reports whether every one matched.
                if (this.keySequence[this.codeIndex] != keyCode) {
                    this.comboValid = false;
                }
                ++this.codeIndex;
                if (this.codeIndex == 6) {
                    this.codeIndex = -1;
                    if (this.comboValid) {
                        // The same combo toggles revealAll only after the bonus is unlocked.
                        // Otherwise it only turns on debugMode.
                        if (this.bonusUnlocked) {
                            board.revealAll = !board.revealAll;
                        }
                        board.debugMode = true;
                        ((PuzzleApp) Game.host.app).playSound(0, true);
                    }
                    // Whether the combo matched or not, entry ends by returning the board to state
                    // 2 and re-enabling the cursor.
                    this.comboValid = false;
                    board.state = 2;
                    this.dispatchAction(18, true, -1);
                }
            }
        }

        super.handleKeyPress(keyCode, repeat);

        // Only repeated key events reach these shortcuts. Without debugMode only keys 5, 22 and 24
        // pass. Every listed case, including those that break, returns true; any other key returns
        // false.
        if (repeat) {
            this.idleTime = 0;
            if (!board.debugMode && keyCode != 5 && keyCode != 22 && keyCode != 24) {
                return false;
            }
            switch (keyCode) {
                case 5:
                case 22:
                    return true;
                case 15:
                    board.addScore(board.level * 100);
                    if (board.mode == 2) {
                        ((PuzzleApp) Game.host.app).gauge.addTime(board.level * 100, true, board.level * 2);
                        return true;
                    }
                    break;
                case 16:
                    board.revealAll = !board.revealAll;
                    return true;
                case 17:
                    if (board.state != 1 && board.substate != 2 && board.substate != 3) {
                        board.finish();
                        return true;
                    }
                    break;
                case 18:
                    if (board != null && board.mode != 1) {
                        TimeGauge throttle = ((PuzzleApp) Game.host.app).gauge;
                        // The fast flag records which way the last change went. Slowing divides
                        // the speed by 7 and speeding up multiplies it by 7, for example 70 to 10
                        // and back to 70. The integer division drops remainders, so 20 becomes 2
                        // and then 14.
                        throttle.speed = throttle.fast ? throttle.speed * 7 : throttle.speed / 7;
                        throttle.fast = !throttle.fast;
                        return true;
                    }
                    break;
                case 20:
                    if (board != null && board.canHint() && board.hintCell != -1) {
                        board.view.showHint(board.hintCell);
                        return true;
                    }
                    break;
                case 26:
                    if (this.cursor != null && this.cursor.active) {
                        // Empties the cell under the cursor, using the same row * 8 + column
                        // numbering as the board.
                        board.setPiece(this.cursor.row * 8 + this.cursor.column, -1);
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

    @Override
    public final void destroy() {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        if (this.headerSprite != null) {
            this.headerSprite.dispose();
            this.headerSprite = null;
        }
        if (this.boxSprite != null) {
            this.boxSprite.dispose();
            this.boxSprite = null;
        }
        if (this.statusSprite != null) {
            this.statusSprite.dispose();
            this.statusSprite = null;
        }
        if (this.bottomSprite != null) {
            this.bottomSprite.dispose();
            this.bottomSprite = null;
        }
        if (this.counterSprite != null) {
            this.counterSprite.dispose();
            this.counterSprite = null;
            // labelSprite is created together with counterSprite in build, so one check covers
            // both.
            this.labelSprite.dispose();
            this.labelSprite = null;
        }
        if (this.gridSprite != null) {
            this.gridSprite.dispose();
            this.gridSprite = null;
            this.overlaySprite.dispose();
            this.overlaySprite = null;
            this.leftSprite.dispose();
            this.leftSprite = null;
            this.rightSprite.dispose();
            this.rightSprite = null;
            this.topSprite.dispose();
            this.topSprite = null;
            this.backSprite.dispose();
            this.backSprite = null;
            this.infoSprite.dispose();
            this.infoSprite = null;
        }
        if (this.iconSprite != null) {
            this.iconSprite.dispose();
            this.iconSprite = null;
        }
        game.game.clear();
        game.gauge.paused = true;
        if (this.cursor != null) {
            this.cursor.dispose();
            this.cursor = null;
        }
        this.boardLayer = null;
        // These gauge parts come from a resource pack in build and are assigned again on the next
        // build.
        game.gauge.dial = null;
        game.gauge.frame = null;
        game.gauge.icon = null;
        game.gauge.label = null;
        game.gauge.needle = null;
        game.gauge.background = null;
        game.gauge.warning = null;
        if (this.progressBar != null) {
            Game.host.app.animator.remove(this.progressBar);
            this.progressBar = null;
        }
        if (this.fadeBar != null) {
            // The fade is stopped before it is removed, and the menu panel is detached from its
            // parent.
            this.fadeBar.time = 0;
            this.fadeBar.paused = true;
            game.removeAnimation(this.fadeBar, true);
            this.menuPanel.setVisible(false);
            this.menuPanel.setParent((Group) null);
            this.menuPanel = null;
            this.fadeBar = null;
        }
        if (this.fieldSprite != null) {
            this.fieldSprite.dispose();
            this.fieldSprite = null;
        }
        if (this.pauseSprite != null) {
            this.pauseSprite.dispose();
            this.pauseSprite = null;
        }
        // The same option is set to 6 in start outside the demo.
        Game.host.app.setOption(8, 0);
        super.destroy();
    }

    @Override
    public final void onMove(int time, int elapsed) {
        if (root == null) {
            super.onMove(time, elapsed);
            return;
        }

        if (this.bonusUnlocked && !this.lowFpsReached) {
            Text template = Game.text("FPS: ");
            Text text = new Text(template);
            if (elapsed > 0) {
                // Each frame adds one sample, 1000 / elapsed, for example 40 ms gives 25. The
                // oldest sample is then shifted out, so the history stays at the ten entries
                // seeded when the bonus was unlocked. That also keeps the divisor below from being
                // zero. A frame with elapsed 0 adds no sample.
                this.fpsHistory.add(1000 / elapsed);
                IntList history = this.fpsHistory;
                if (history.size > 0) {
                    if (history.size > 0) {
                        --history.size;
                    }
                    int i = 0;
                    while (i < history.size) {
                        history.values[i] = history.values[i + 1];
                        ++i;
                    }
                }
            }
            int avg = 0;
            int i = this.fpsHistory.size - 1;
            while (i >= 0) {
                avg += this.fpsHistory.values[i];
                --i;
            }
            avg /= this.fpsHistory.size;
            // Only an average of 5 or less that lasts for more than 2000 ms of accumulated time
            // sets lowFpsReached. Any better average resets the accumulator. Once the flag is set
            // it never clears, and this whole block stops running.
            if (avg <= 5) {
                this.fpsAccum += elapsed;
                if (this.fpsAccum > 2000) {
                    this.lowFpsReached = true;
                }
            } else {
                this.fpsAccum = 0;
            }
            if (this.lowFpsReached) {
                text.append(Game.text("FPS TOO LOW"));
                lowestFpsLabel.setText(new Text(text));
                fpsLabel.setText(new Text(text));
            } else {
                text.appendBytes(new Text(avg).bytes);
                fpsLabel.setText(new Text(text));
                // bestFps starts at 32767, so the first computed average always becomes the
                // lowest.
                if (avg < this.bestFps) {
                    text.append(Game.text("LOWEST: "));
                    this.bestFps = avg;
                    text.appendBytes(new Text(avg).bytes);
                    lowestFpsLabel.setText(new Text(text));
                }
            }
        }

        // The hold counts only frames where the key stayed armed. After 3000 ms code entry starts
        // at index 0, with the board in state 1 and the cursor disabled.
        if (this.repeatArmed) {
            this.pressTimer += elapsed;
            if (this.pressTimer > 3000) {
                this.repeatArmed = false;
                this.codeIndex = 0;
                this.comboValid = true;
                ((PuzzleApp) Game.host.app).game.state = 1;
                this.dispatchAction(19, true, -1);
            }
        }

        this.idleTime += elapsed;
        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;
        int difficulty = board.mode;

        if (!this.restartPending) {
            PuzzleApp scene = (PuzzleApp) Game.host.app;
            TimeGauge fx = scene.gauge;
            PlayScreen screen = (PlayScreen) scene.screen;

            // State 1 is the animation phase. The idle stage steps to 1 after 1500 ms and fires
            // action 5 after 3000 ms, then stops counting at stage 2.
            if (board.state == 1) {
                if (board.idleStage != 2) {
                    board.stateTime += elapsed;
                    if (board.stateTime >= 1500 && board.idleStage == 0) {
                        board.idleStage = 1;
                    } else if (board.stateTime >= 3000 && board.idleStage == 1) {
                        screen.dispatchAction(5, board.active, 5);
                        board.stateTime = 0;
                        board.idleStage = 2;
                    }
                }

                BoardView sprite = board.view;
                if (sprite.time >= sprite.duration) {
                    int timerId = board.view.effect;
                    board.view.endEffect(timerId);
                    // Effects 11 and 12 end a swap. Different cells are exchanged; a swap onto
                    // itself just returns to state 2. The swap pair is cleared either way.
                    if (timerId != 12 && timerId != 11) {
                        if (timerId == 9) {
                            board.finishClear(true);
                        } else if (timerId == 10) {
                            board.view.endEffect(9);
                            board.finishClear(false);
                        } else if (timerId == 4) {
                            board.view.endEffect(9);
                            board.view.showEffect(1);
                            if (board.chain == 0) {
                                screen.dispatchAction(0, board.active, -1);
                            }
                            screen.dispatchAction(18, board.active, -1);
                            board.state = 2;
                            board.begin();
                            if (board.mode == 2 && !board.autoPlay) {
                                fx.paused = false;
                            }
                        } else if (timerId == 7) {
                            board.settle();
                            board.state = 5;
                        } else if (timerId == 5 || timerId == 3) {
                            if (timerId == 3) {
                                board.dropping = false;
                                board.refill();
                            } else if (board.ended) {
                                board.settle();
                                screen.dispatchAction(16, board.active, -1);
                            } else {
                                board.checkMatches();
                            }
                        }
                    } else {
                        if (board.swap[0] != board.swap[1]) {
                            board.applySwap();
                            board.swapPhase = 1;
                        } else {
                            board.state = 2;
                        }
                        board.swap[0] = -1;
                        board.swap[1] = -1;
                    }
                }
            } else if (fx.phase != 0 && board.active && !board.autoPlay) {
                board.finish();
            }

            if (!this.demoMode) {
                game.gauge.update(elapsed);
                if (board.state != 1 && board.state != 0) {
                    if (board.mode != 3 && !game.paused) {
                        this.hintTimer += elapsed;
                        // A hint is offered after 15 s without a move, outside mode 3 and only
                        // when guide is 1.
                        if (this.hintTimer >= 15000) {
                            if (!(options.guide != 1) && board.hintCell != -1) {
                                board.view.showHint(board.hintCell);
                            }
                            this.hintTimer = 0;
                        }
                    }

                    this.gameTimer += elapsed;
                    if (this.gameTimer >= 60000) {
                        if (this.idleTime >= 3000) {
                            BoardView sprite = board.view;
                            if (sprite.shimmering) {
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
                                    if (sprite.cells[bIdx].startEffect(0, null, sprite.shimmerFrames)) {
                                        Cell cell = sprite.cells[bIdx];
                                        // Delays are only ever lowered. A cell that was already
                                        // queued keeps its earlier start.
                                        if (delay < cell.delay) {
                                            cell.delay = delay;
                                        }
                                        sprite.cells[bIdx].attachTo(sprite.cellAnims);
                                    }
                                    delay += 25;
                                }
                                row++;
                                rowDelay += 25;
                            }
                            // Each cell starts 25 ms after its left neighbour and after the cell
                            // above it, so its delay is (row + column) * 25. Cell (2,3) starts at
                            // 125 ms. The loop ends with delay 375, which gives shimmerEnd 375 +
                            // 250 - 25 = 600.
                            sprite.shimmerEnd = delay + 250 - 25;
                            sprite.shimmering = true;
                            sprite.cellAnims.paused = false;
                            sprite.paused = false;
                            this.gameTimer = 0;
                        } else {
                            // While the player is active the timer is held at 60000, so the
                            // shimmer fires as soon as idleTime reaches 3000.
                            this.gameTimer = 60000;
                        }
                    }
                }
            } else {
                this.runDemo(elapsed);
            }

            int dir = this.cursor.direction;
            if (dir != 0 && this.cursor.phase == 2) {
                int row = this.cursor.row;
                int col = this.cursor.column;
                boolean swapped = false;
                if (board.state == 3) {
                    // Cells are numbered row * 8 + column. A direction of -3 swaps with the cell
                    // to the right (+1), 3 with the left (-1), -1 with the cell below (+8) and 1
                    // with the cell above (-8).
                    board.swap[0] = row * 8 + col;
                    if (dir == -3) {
                        // Each bound check stops a swap from wrapping into the next row or leaving
                        // the 64 cells. A neighbour holding -1 is empty and never swaps.
                        if (col < 7) {
                            board.swap[1] = board.swap[0] + 1;
                            swapped = board.cells[board.swap[1]] != -1 ? board.trySwap() : false;
                        }
                    } else if (dir == 3) {
                        if (col > 0) {
                            board.swap[1] = board.swap[0] - 1;
                            swapped = board.cells[board.swap[1]] != -1 ? board.trySwap() : false;
                        }
                    } else if (dir == -1) {
                        if (row < 7) {
                            board.swap[1] = board.swap[0] + 8;
                            swapped = board.cells[board.swap[1]] != -1 ? board.trySwap() : false;
                        }
                    } else if (dir == 1) {
                        if (row > 0) {
                            board.swap[1] = board.swap[0] - 8;
                            swapped = board.cells[board.swap[1]] != -1 ? board.trySwap() : false;
                        }
                    }
                    // A swap that was refused or out of range must not leave a half-filled swap
                    // pair behind. The idle-effect handler reads the pair when the animation ends.
                    if (!swapped) {
                        board.swap[0] = -1;
                        board.swap[1] = -1;
                    }
                }

                Cursor cur = this.cursor;
                int delay = 400;
                // After a swap the cursor follows the piece it moved. The flash then runs 200 +
                // 300 = 500 ms instead of 400 + 300 = 700 ms.
                if (swapped) {
                    if (cur.direction == 3) {
                        --cur.column;
                    } else if (cur.direction == -3) {
                        ++cur.column;
                    } else if (cur.direction == -1) {
                        ++cur.row;
                    } else if (cur.direction == 1) {
                        --cur.row;
                    }
                    delay = 200;
                    cur.flipped = !cur.flipped;
                }
                cur.flash.setColor(-65536);
                cur.flash.time = delay + 300;
                cur.flash.paused = false;
                cur.direction = 0;
                cur.phase = 1;
            }
        }

        // The progress bar runs for barTimer ms (400 after resume) and then stops at its start.
        if (!this.progressBar.isStopped()) {
            this.barTimer -= elapsed;
            if (this.barTimer <= 0) {
                this.progressBar.setRange(0, 32767);
                this.progressBar.time = 0;
                this.progressBar.paused = true;
            }
        }

        if (!this.fadeBar.isStopped()) {
            // A frame of 400 ms or more takes off only 100 ms. A single stall therefore cannot end
            // the 2160 ms message at once; a 1000 ms hitch subtracts 100.
            if (elapsed < 400) {
                this.timeRemaining -= elapsed;
            } else {
                this.timeRemaining -= 100;
            }
            int timer = this.timeRemaining;
            if (timer <= 0) {
                this.timeRemaining = 0;
                this.fadeBar.time = 0;
                this.fadeBar.paused = true;
                this.menuPanel.setVisible(false);

                // pendingMode was stored by the third argument of dispatchAction. It runs only
                // here, when the message timer expires, and is cleared afterwards.
                int effect = this.pendingMode;
                if (effect == 3) {
                    board.playSound(22, board.active);
                    board.view.clearEffects();
                    board.view.endEffect(10);

                    BoardView sprite = board.view;
                    ResourcePack bundle = ((PuzzleApp) Game.host.app).loadPack((byte) 14, true);
                    short[] cellColor = (short[]) bundle.get(44);
                    short[] cellAccent = (short[]) bundle.get(45);
                    sprite.frontTrack = (Motion) bundle.get(46);
                    sprite.backTrack = (Motion) bundle.get(47);

                    // row grows by 235 before each new board row, so board row r (counted from 0)
                    // starts at (r + 1) * 235 ms. The last row starts at 1880 ms.
                    int idx = 0, row = 0;
                    for (idx = 0; idx < 64; ++idx) {
                        if (idx % 8 == 0) {
                            row += 235;
                        }
                        if (sprite.cells[idx].startEffect(3, cellColor, cellAccent)) {
                            Cell cell = sprite.cells[idx];
                            if (row < cell.delay) {
                                cell.delay = row;
                            }
                            sprite.cells[idx].attachTo(sprite.cellAnims);
                        }
                    }
                    // The effect lasts at least 1880 + 625 = 2505 ms. A longer duration that is
                    // already set is kept.
                    row += 625;
                    if (row > sprite.duration) {
                        sprite.duration = row;
                    }

                    PuzzleApp lobby = (PuzzleApp) Game.host.app;
                    PlayScreen screen = (PlayScreen) lobby.screen;
                    int bannerMode = lobby.game.mode;
                    sprite.banner = new Banner(bannerMode);
                    sprite.banner.setParent(screen.overlayLayer);
                    Component layout = sprite.banner;
                    layout.parent.addChild(layout);
                    layout.invalidate();
                    sprite.banner.setVisible(false);
                    sprite.frontTrack.bind(sprite.banner, 1);
                    sprite.backTrack.bind(sprite.banner, 5);
                    sprite.cellAnims.play(sprite.frontTrack, 0, 32767);
                    sprite.cellAnims.play(sprite.backTrack, 0, 32767);
                    sprite.cellAnims.paused = false;
                    sprite.paused = false;

                    sprite.effect = 3;
                    if (board.mode != 3) {
                        // Every piece of type 3 still on the board is worth 10 points, except in
                        // mode 3.
                        board.addScore(board.countPieces(3, 1) * 10);
                    }

                    board.state = 1;
                    ((PlayScreen) ((PuzzleApp) Game.host.app).screen).dispatchAction(19, board.active, -1);
                    board.state = 1;
                } else if (effect == 5) {
                    BoardView sprite = board.view;
                    sprite.clearEffects();
                    sprite.time = 0;
                    sprite.paused = true;

                    for (int i = 0; i < 8; ++i) {
                        for (int j = 0; j < 8; ++j) {
                            int idx = i * 8 + j;
                            if (sprite.cells[idx].startEffect(5, sprite.scatterFrames, sprite.scatterOffsets)) {
                                Cell cell = sprite.cells[idx];
                                // Scatter cells start at random times between 0 and 400 ms. The
                                // whole effect lasts at least 2199 ms.
                                short delay = Game.randomRange((short) 0, (short) 400);
                                if (delay < cell.delay) {
                                    cell.delay = delay;
                                }
                                sprite.cells[idx].attachTo(sprite.cellAnims);
                            }
                        }
                    }

                    if (2199 > sprite.duration) {
                        sprite.duration = 2199;
                    }
                    sprite.cellAnims.paused = false;
                    sprite.paused = false;
                    sprite.effect = 5;

                    if (((PuzzleApp) Game.host.app).vibrationOn) {
                        ((PuzzleApp) Game.host.app).vibrate(500, board.active);
                    } else {
                        board.playSound(21, board.active);
                    }
                    board.state = 1;
                }
                this.pendingMode = -1;
            }
        } else if (this.restartPending) {
            // A pending restart is handled only once no message is fading. Only modes 1 and 2 send
            // command 102, but the flag is cleared in every mode.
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
    public final boolean handleCommand(int keyCode) {
        // Command -134 is ignored in auto play. If backPending is set, it consumes the flag once;
        // otherwise the piece under the cursor is selected again.
        if (keyCode == -134) {
            if (((PuzzleApp) Game.host.app).game.autoPlay) {
                return false;
            }
            if (this.backPending) {
                this.backPending = false;
            } else if (this.cursor.active) {
                this.cursor.setVisible(true);
                ((PuzzleApp) Game.host.app).game.toggleSelection(this.cursor.row, this.cursor.column);
                this.cursor.setState(((PuzzleApp) Game.host.app).game.state);
            }
            return true;
        }
        return super.handleCommand(keyCode);
    }

    public final void runDemo(int delta) {
        // skipFrame drops exactly one demo frame and then clears itself.
        if (skipFrame) {
            skipFrame = false;
            return;
        }

        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;

        if (board.isBusy() || board.state == 0) {
            return;
        }

        dropTimer -= delta;

        // While a step is locked, the demo waits until both the lock is cleared and the timer has
        // run out.
        if (stepLocked && dropTimer >= 0) {
            return;
        }

        if (finished || ((PuzzleApp) Game.host.app).paused) {
            return;
        }

        game.gauge.update(delta);

        // A new demo step begins only once dropTimer has run out. Some stages jump ahead depending
        // on board.mode, so modes 1 and 2 walk different sequences through stepTable.
        if (dropTimer < 0) {
            if (stageIndex == 1) {
                stageIndex = 8;
                Cursor moved = cursor;
                moved.row = 6;
                moved.column = 2;
                moved.updatePosition();
            } else if (stageIndex == 14 && board.mode == 1) {
                stageIndex = 21;
            } else if (stageIndex == 19 && board.mode == 2) {
                stageIndex = 33;
            } else if (stageIndex == 20 && board.mode == 2) {
                stageIndex = 22;
            } else if (stageIndex == 35 && board.mode == 2) {
                stageIndex = 20;
            } else {
                stageIndex++;
            }
            // failCount counts every step taken. Passing failLimit (18 in mode 1, 26 in mode 2,
            // and 0 in any other mode) ends the demo, locks it and marks the mode as not cleared.
            failCount++;
            if (failCount > failLimit) {
                if (finished) {
                    return;
                }

                stepLocked = true;
                Text message = new Text();
                Text texts = (Text) ((PuzzleApp) Game.host.app).loadPack((byte) 10, true).get(20);
                message.append(texts);
                this.setSoftLabel(5, message);
                leftKey.setEnabled(true);
                finished = true;
                game.setCleared(board.mode - 1, false);
                return;
            }

            // Column 0 of a stepTable row is how long the step lasts in ms. Column 1 is the index
            // of the text to show, or -1 for none. A step with text also locks until the player
            // dismisses it.
            dropTimer = stepTable[stageIndex][0];
            stepLocked = false;
            stepTime = 0;

            if (stepTable[stageIndex][1] != -1) {
                moveCount++;
                ResourcePack texts = ((PuzzleApp) Game.host.app).loadPack((byte) 10, true);
                Text message = new Text();
                Text effects = (Text) texts.get(stepTable[stageIndex][1]);
                messagePanel.setText(effects);
                messagePanel.setPosition(messagePanel.left, (short) ((messagePanel.parent.height - messagePanel.height) / 2));
                stepLocked = true;
                message.append((Text) texts.get(21));
                message.appendBytes(new Text(moveCount).bytes);
                message.appendBytes(((Text) texts.get(22)).bytes);

                Text num = new Text();
                // Mode 1 always shows 7 - 1 = 6. Mode 2 shows 10 - 5 = 5 until mode 1 has been
                // cleared, and 9 after that.
                int baseScore;
                if (board.mode == 1) {
                    baseScore = 7;
                } else if (board.mode == 2) {
                    baseScore = 10;
                } else {
                    baseScore = 0;
                }
                if (board.mode != 1 && !game.isCleared(1)) {
                    baseScore -= 5;
                } else {
                    baseScore--;
                }

                byte[] bytes = new byte[16];
                int len = Game.formatNumber(bytes, baseScore);
                num.appendRange(bytes, len, 16 - len);

                message.appendBytes(num.bytes);
                Text term = new Text();
                term.append(Game.text(")"));
                message.appendBytes(term.bytes);
                bannerPanel.setText(message);
            }

            Component layer = this.playLayer;
            layer.parent.bringToFront(layer);
            layer.invalidate();
        }

        switch (stageIndex) {
            case 4:
                cursor.setEnabled(true);
                stepLocked = true;
                break;
            case 5:
            case 6:
            case 7:
                cursor.move(board.state, 3);
                stepLocked = true;
                break;
            case 13:
                game.gauge.paused = false;
                cursor.move(board.state, 1);
                game.gauge.paused = true;
                stepLocked = true;
                break;
            case 17:
                stepTime += delta;
                game.gauge.paused = false;
                // Leftover time carries over into the next frame, so the gauge ticks once per full
                // 45 ms whatever the frame rate. Stages 23 and 22 work the same way, with 150 ms
                // and 400 ms.
                while (stepTime >= 45) {
                    stepTime -= 45;
                    game.gauge.update(32767);
                }
                // The step locks only once the gauge has run into a non-zero phase.
                if (game.gauge.phase != 0) {
                    stepLocked = true;
                }
                game.gauge.paused = true;
                break;
            case 23:
                stepTime += delta;
                game.gauge.paused = false;
                while (stepTime >= 150) {
                    stepTime -= 150;
                    board.addScore(30);
                    if (board.mode == 2) {
                        game.gauge.addTime(30, true, 2);
                    }
                }
                if (game.gauge.phase != 0) {
                    stepLocked = true;
                }
                game.gauge.paused = true;
                break;
            case 22:
                stepTime += delta;
                game.gauge.paused = false;
                while (stepTime >= 400) {
                    stepTime -= 400;
                    board.addScore(20);
                    if (board.mode == 2) {
                        game.gauge.addTime(20, true, 3);
                    }
                }
                game.gauge.paused = true;
                break;
            case 33:
            case 10:
                board.toggleSelection(cursor.row, cursor.column);
                cursor.setState(3);
                cursor.setVisible(true);
                stepLocked = true;
                break;
            case 14:
                if (board.mode == 2) {
                    game.gauge.paused = false;
                    game.gauge.addTime(10, true, 2);
                    game.gauge.paused = true;
                }
                stepLocked = true;
                break;
            case 35:
                // Puts the gauge back into its running state if an earlier stage drove it to a
                // non-zero phase.
                if (game.gauge.phase != 0) {
                    TimeGauge throttle = game.gauge;
                    throttle.phase = 0;
                    throttle.paused = false;
                    throttle.step = 1;
                    throttle.dial.setVisible(true);
                    throttle.needle.setVisible(true);
                    throttle.label.setVisible(true);
                }
                if (board.mode == 2) {
                    game.gauge.paused = false;
                    game.gauge.addTime(10, true, 1);
                    game.gauge.paused = true;
                }
                stepLocked = true;
                break;
            case 34:
                game.gauge.paused = false;
                cursor.move(board.state, -1);
                game.gauge.paused = true;
                stepLocked = true;
                break;
        }
    }

    @Override
    public final boolean onEvent(Component target, int eventType, int param) {
        if (eventType == -118) {
            Game.nextRandom();
            Game.nextRandom();
            // Pointer events pack both coordinates into one int: x in bits 18 to 31 and y in bits
            // 4 to 17, 14 bits each. For example, param = (100 << 18) | (50 << 4) decodes to x 100
            // and y 50.
            this.onPointerPressed((short) (param >> 18 & 16383), (short) (param >> 4 & 16383));
        }
        if (eventType == -117) {
            Game.nextRandom();
            Game.nextRandom();
            // Uses the same packing as the press event, so each coordinate is limited to 0..16383.
            this.onPointerDragged((short) (param >> 18 & 16383), (short) (param >> 4 & 16383));
        }
        return super.onEvent(target, eventType, param);
    }

    @Override
    public final boolean onCancel(Component target, int eventType, int param) {
        if (this.boardLayer != null) {
            ((PuzzleApp) Game.host.app).paused = true;
            this.dispatchAction(19, true, -1);
        }
        return super.onCancel(target, eventType, param);
    }

    @Override
    public final void onExit(int id) {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;
        this.dispatchAction(19, true, -1);
        this.menuPanel.setVisible(false);
        this.fadeBar.time = 0;
        this.fadeBar.paused = true;
        this.playLayer.setVisible(false);
        if (!this.demoMode) {
            // The cursor cell is saved so that build can put the cursor back on the next visit.
            // The demo does not save it.
            board.cursorCell = this.cursor.row * 8 + this.cursor.column;
        }
        board.suspended = true;
        // State 8 is stored as 1.
        if (board.state == 8) {
            board.state = 1;
        }
        board.view.stop();
        if (board.view != null) {
            board.view.release();
        }
        this.counterSprite.frame.parent.setVisible(false);
        // Saves after the board has been suspended and state 8 mapped.
        game.save();
        super.onExit(id);
    }

    public final void setBoardVisible(boolean visible) {
        // Hiding is allowed whenever the layer exists. Showing also needs the board out of state 0
        // and guide equal to 1.
        if (this.boardLayer != null && (((PuzzleApp) Game.host.app).game.state != 0 || !visible) && (!(options.guide != 1) || !visible)) {
            this.boardLayer.setVisible(visible);
        }
    }

    public final void showHighScore(boolean show) {
        Text text = new Text();
        Game board = ((PuzzleApp) Game.host.app).game;
        if (show) {
            // Shows board.chain, not a score.
            text.append(new Text(board.chain));
            infoPanel.setText(text);
        }
    }

    @Override
    public final boolean onDirectionKey(int keyCode) {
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
        Game board = ((PuzzleApp) Game.host.app).game;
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

        // delta only carries the sign. For direction 4 it is (4 - 1) * -1 = -3, and for direction
        // 2 it is -1.
        int delta = 0;
        switch (direction) {
            case 1:
            case 3:
                delta = 1;
                break;
            case 2:
            case 4:
                delta = direction - 1;
                delta *= -1;
                this.cursor.setVisible(true);
                break;
            default:
                return false;
        }

        // After the switch above, directions 1 and 3 are passed on unchanged, 2 becomes -1 and 4
        // becomes -3. The cursor therefore receives ±1 for a row step and ±3 for a column step,
        // which are the codes onMove reads back from cursor.direction.
        int move = delta <= 0 ? delta : direction;
        this.cursor.move(board.state, move);
        this.cursor.setVisible(true);
        return true;
    }

    @Override
    public final void start() {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        game.tickCount = 0;
        ((PuzzleApp) Game.host.app).paused = false;
        // This is the six-key sequence the code-entry step compares against, one key per position.
        this.keySequence[0] = 19;
        this.keySequence[1] = 21;
        this.keySequence[2] = 20;
        this.keySequence[3] = 19;
        this.keySequence[4] = 25;
        this.keySequence[5] = 24;
        this.cursor.setEnabled(false);

        Game board = game.game;
        TimeGauge throttle = ((PuzzleApp) Game.host.app).gauge;
        BoardView sprite = board.view;

        PuzzleApp scene = (PuzzleApp) Game.host.app;
        scene.addAnimation(sprite, true);
        sprite.time = 0;
        sprite.paused = true;
        sprite.fallAnims = new AnimationList(64);
        sprite.add(sprite.fallAnims);
        sprite.fallAnims.time = 0;
        sprite.fallAnims.paused = true;
        sprite.swapAnims = new AnimationList(64);
        sprite.add(sprite.swapAnims);
        sprite.swapAnims.time = 0;
        sprite.swapAnims.paused = true;
        sprite.clearAnims = new AnimationList(64);
        sprite.add(sprite.clearAnims);
        sprite.clearAnims.time = 0;
        sprite.clearAnims.paused = true;
        sprite.hintAnim = new Animation();
        sprite.add(sprite.hintAnim);
        sprite.hintAnim.add(sprite.hintTrack);
        sprite.hintAnim.add(sprite.hintMarker);
        sprite.hintAnim.time = 0;
        sprite.hintAnim.paused = true;
        // List capacities follow the board: 64 for per-cell lists, 130 for cell effects and 42 for
        // score labels.
        sprite.scoreAnims = new AnimationList(42);
        sprite.add(sprite.scoreAnims);
        sprite.scoreAnims.time = 0;
        sprite.scoreAnims.paused = true;
        sprite.cellAnims = new AnimationList(130);
        sprite.add(sprite.cellAnims);
        sprite.cellAnims.time = 0;
        sprite.cellAnims.paused = true;

        if (board.state == 0) {
            // The demo board always starts from seed 12345, so its layout can be reproduced. A
            // normal game draws a random seed.
            short seed = board.autoPlay ? 12345 : Game.randomRange((short) 0, (short) 32767);
            board.random.seed = seed;
            throttle.paused = false;
            throttle.setup(board.mode, 1);
            throttle.paused = true;
            for (int i = 0; i < 64; ++i) {
                board.cells[i] = -1;
            }
        }

        if (board.restoring) {
            PuzzleApp scene2 = (PuzzleApp) Game.host.app;
            // Fields are read strictly in sequence. The order of these reads is the layout of the
            // save data, byte for byte.
            SaveReader buffer = new SaveReader(Game.loadSave((byte) board.mode), (byte) 0);
            board.ended = buffer.readByte() == 1;
            board.debugMode = buffer.readByte() == 1;
            board.mode = buffer.readByte();
            board.hintCell = buffer.readByte();
            board.level = buffer.readByte();
            board.bonus = buffer.readByte();
            board.swap[0] = buffer.readByte();
            board.swap[1] = buffer.readByte();
            for (int i = 0; i < 64; ++i) {
                board.cells[i] = buffer.readByte();
            }

            board.score = buffer.readInt();
            board.highScore = buffer.readInt();
            board.playTime = buffer.readInt();
            board.chain = buffer.readInt();

            // setup runs before the gauge fields are read, so the restored values are assigned
            // after it.
            scene2.gauge.setup(board.mode, board.level);
            TimeGauge throttle2 = scene2.gauge;
            throttle2.phase = buffer.readByte();
            throttle2.level = buffer.readByte();
            throttle2.remaining = buffer.readShort();
            throttle2.elapsed = buffer.readShort();
            throttle2.step = buffer.readShort();

            scene2.gauge.paused = false;
            // Adding zero time with the gauge briefly unpaused updates the gauge from the restored
            // values without changing the time.
            scene2.gauge.addTime(0, true, 0);
            scene2.gauge.paused = true;

            buffer.close();

            // A restored board with no matches is refilled. A chain that was in progress is marked
            // as pending so that it continues.
            boolean hasActions = board.hasMatches();
            if (!hasActions) {
                if (board.chain > 0) {
                    board.chainPending = true;
                }
                board.refill();
            }
        }

        throttle.refresh();
        board.prepare();

        super.start();

        if (this.demoMode) {
            ResourcePack bundle = ((PuzzleApp) Game.host.app).loadPack((byte) 10, true);
            this.setSoftLabel(5, (Text) bundle.get(19));
            leftKey.setEnabled(true);
            leftKey.setEnabled(true);
            leftKey.command = 99;
            this.setSoftLabel(6, (Text) bundle.get(16));
            leftKey.command = 99;
            this.rightKey.command = 100;
            game.gauge.paused = true;
        }

        this.showScore();
        this.showHighScore(true);
        game.ready = true;
        if (!this.demoMode) {
            Game.host.app.setOption(8, 6);
        }
    }

    @Override
    public final void build() {
        super.build();

        PuzzleApp game = (PuzzleApp) Game.host.app;
        Game board = game.game;
        if (board.active) {
            board.view = new BoardView();
        }

        BoardView sprite = board.view;
        ResourcePack bundle = ((PuzzleApp) Game.host.app).loadPack((byte) 15, true);
        sprite.cellSize = 36;
        sprite.dropHeight = 14;
        sprite.originY = 102;
        sprite.originX = 0;

        Group sheet = (Group) bundle.get(0);
        Group frame = (Group) bundle.get(4);
        short[] frameOffsets = (short[]) bundle.get(22);
        for (int i = 0; i < 8; ++i) {
            sprite.dropFrames[i] = (short[]) bundle.get(i + 14);
        }

        ResourcePack bundle2 = ((PuzzleApp) Game.host.app).loadPack((byte) 14, true);
        Font text = (Font) bundle2.get(3);
        short[] positions = (short[]) bundle2.get(27);

        int posX = 0;
        int posY = 0;
        for (int idx = 0; idx < 64; ++idx) {
            sprite.cells[idx] = new Cell(posX, posY);

            Cell cell = sprite.cells[idx];
            int cellW = sprite.cellSize;

            ResourcePack bundleCells = ((PuzzleApp) Game.host.app).loadPack((byte) 14, true);
            TileSet cellTile = (TileSet) bundleCells.get(7);
            cell.sprite = new Sprite();
            Sprite cellSprite = cell.sprite;
            cellSprite.tiles = cellTile;
            cellSprite.setFrame(cellSprite.frameIndex);
            cell.sprite.setFrame(0);
            cell.sprite.setParent(frame);
            cell.sprite.setPosition((short) (cell.column * cellW + 2), (short) (cellW * cell.row + 3));

            cell.mainMotion = new KeyframeMotion();
            cell.mainMotion.bind(cell.sprite, 7);
            cell.altMotion = new KeyframeMotion();
            cell.altMotion.bind(cell.sprite, 1);

            sprite.cellSprites[idx] = new Sprite();
            sprite.cellSprites[idx].setParent(frame);
            sprite.cellSprites[idx].setVisible(false);
            sprite.cellSprites[idx].setPosition((short) (sprite.cellSize * posX + 2), (short) (sprite.cellSize * posY + 2));

            sprite.cellTracks[idx] = new KeyframeMotion();
            sprite.cellTracks[idx].frames = positions;
            sprite.cellTracks[idx].bind(sprite.cellSprites[idx], 7);

            posX++;
            if (posX == 8) {
                posX = 0;
                posY++;
            }
        }

        for (int i = 0; i < 21; ++i) {
            sprite.scoreLabels[i] = new Label();
            sprite.scoreLabels[i].setFont(text);
            sprite.scoreLabels[i].setSize((short) 68, (short) 35);
            int lines = 1;
            if (sprite.scoreLabels[i].lineMode != lines) {
                sprite.scoreLabels[i].lineMode = lines;
                sprite.scoreLabels[i].invalidate();
            }
            sprite.scoreLabels[i].setParent(((Screen) ((PuzzleApp) Game.host.app).screen).root);
            sprite.scoreLabels[i].setVisible(false);

            sprite.scoreTracks[i] = new KeyframeMotion();
            sprite.scoreTracks[i].bind(sprite.scoreLabels[i], 1);
            sprite.scoreTracks[i].frames = frameOffsets;
            sprite.scoreTracks[i].setLooping(false);
        }

        for (int i = 0; i < 8; ++i) {
            sprite.comboFrames[i] = (short[]) bundle2.get(i + 19);
        }

        int[] offsets = new int[2];

        for (int row = 1; row <= 8; ++row) {
            int col = sprite.cellSize * row;
            int stack = col + sprite.dropHeight;
            int limit = row * 150;

            // Each fall path has six keys. The start distance is one cell pitch per row, and the
            // duration is 150 ms per row. The offset shrinks to 90, 70, 50 and 30 percent at 20,
            // 50, 70 and 80 percent of the time. For row 2 that gives times 0, 60, 150, 210, 240,
            // 300 and offsets -72, -64, -50, -36, -21, 0; the division truncates toward zero.
            sprite.fallPaths[row - 1] = Game.createPath((short) 6, (byte) 2, (byte) 0, (byte) 2);
            offsets[0] = 0;
            offsets[1] = -col;
            Game.setKey(0, 0, offsets, sprite.fallPaths[row - 1]);
            short start = (short) (limit * 20 / 100);
            offsets[1] = -col * 9 / 10;
            Game.setKey(1, start, offsets, sprite.fallPaths[row - 1]);
            start = (short) (limit * 50 / 100);
            offsets[1] = -col * 7 / 10;
            Game.setKey(2, start, offsets, sprite.fallPaths[row - 1]);
            start = (short) (limit * 70 / 100);
            offsets[1] = -col * 5 / 10;
            Game.setKey(3, start, offsets, sprite.fallPaths[row - 1]);
            start = (short) (limit * 80 / 100);
            offsets[1] = -col * 3 / 10;
            Game.setKey(4, start, offsets, sprite.fallPaths[row - 1]);
            offsets[1] = 0;
            Game.setKey(5, (short) limit, offsets, sprite.fallPaths[row - 1]);

            // Drop paths first lift by dropHeight, wait (cycle + 1) * 68 ms, then fall along the
            // same curve. For row 1, cycle 0 that gives keys at 0, 200, 268, 298, 343, 373, 388,
            // 418 ms with offsets -36, -50, -50, -45, -35, -25, -15, 0. The longest path is row 8,
            // cycle 7, ending at 544 + 200 + 1200 = 1944 ms, which still fits the short cast.
            for (int cycle = 0; cycle < 8; ++cycle) {
                int count = (cycle + 1) * 68;
                sprite.dropPaths[row - 1][cycle] = Game.createPath((short) 8, (byte) 2, (byte) 0, (byte) 2);
                offsets[0] = 0;
                offsets[1] = -col;
                Game.setKey(0, 0, offsets, sprite.dropPaths[row - 1][cycle]);
                offsets[0] = 0;
                offsets[1] = -stack;
                Game.setKey(1, 200, offsets, sprite.dropPaths[row - 1][cycle]);
                offsets[0] = 0;
                offsets[1] = -stack;
                Game.setKey(2, (short) (count + 200), offsets, sprite.dropPaths[row - 1][cycle]);
                start = (short) (limit * 20 / 100);
                offsets[1] = -stack * 9 / 10;
                Game.setKey(3, (short) (count + 200 + start), offsets, sprite.dropPaths[row - 1][cycle]);
                start = (short) (limit * 50 / 100);
                offsets[1] = -stack * 7 / 10;
                Game.setKey(4, (short) (count + 200 + start), offsets, sprite.dropPaths[row - 1][cycle]);
                start = (short) (limit * 70 / 100);
                offsets[1] = -stack * 5 / 10;
                Game.setKey(5, (short) (count + 200 + start), offsets, sprite.dropPaths[row - 1][cycle]);
                start = (short) (limit * 80 / 100);
                offsets[1] = -stack * 3 / 10;
                Game.setKey(6, (short) (count + 200 + start), offsets, sprite.dropPaths[row - 1][cycle]);
                offsets[0] = 0;
                offsets[1] = 0;
                Game.setKey(7, (short) (count + 200 + limit), offsets, sprite.dropPaths[row - 1][cycle]);
            }
        }

        sprite.popFrames = (short[]) bundle2.get(14);
        sprite.shimmerFrames = (short[]) bundle2.get(29);
        bundle2.get(30);
        sprite.scatterFrames = (short[]) bundle2.get(42);
        sprite.scatterOffsets = (short[]) bundle2.get(43);
        sprite.sparkFrames = (short[]) bundle2.get(15);
        sprite.hintTrack = (KeyframeMotion) bundle2.get(16);
        sprite.hintMarker = (KeyframeMotion) bundle2.get(17);
        sprite.particles = (ParticleSystem) bundle2.get(18);
        sprite.particles.setParent(sheet);

        int itemW = game.game.cellPitch;
        int itemH = game.game.cursorSize;
        ResourcePack boardBundle = game.loadPack((byte) 14, true);
        ResourcePack popupBundle = game.loadPack((byte) 10, true);
        this.playLayer = (Group) popupBundle.get(0);
        this.playLayer.setBounds((short) 16, (short) 102, (short) 288, (short) 180);
        this.playLayer.setParent(this.root);
        Group hud = (Group) popupBundle.get(1);
        hud.setBounds((short) 0, (short) 0, (short) 288, (short) 180);
        this.fieldSprite = new FramedPanel(hud, null, 2, false);
        Group gridBg = (Group) popupBundle.get(2);
        gridBg.setBounds((short) 4, (short) 4, (short) 280, (short) 172);
        this.pauseSprite = new FramedPanel(gridBg, null, 3);
        this.bannerPanel = (Label) popupBundle.get(25);
        this.bannerPanel.setBounds((short) 3, (short) 4, (short) 274, (short) 29);
        Group msgBg = (Group) popupBundle.get(4);
        msgBg.setBounds((short) 3, (short) 29, (short) 274, (short) 145);
        this.messagePanel = (Label) popupBundle.get(3);
        this.messagePanel.setBounds((short) 0, (short) 29, (short) 274, (short) 145);
        this.playLayer.setVisible(false);

        this.scoreLayer = (Group) resources.get(4);
        this.boardLayer = (Group) resources.get(1);
        Group cursorBg = (Group) boardBundle.get(0);
        TileSet cursorTile = (TileSet) boardBundle.get(1);
        this.infoPanel = (Label) resources.get(5);
        this.overlayLayer = (Group) resources.get(6);

        // The padding is copied before it is changed, and only the right and bottom entries grow,
        // by itemW - itemH + 6.
        short[] margin = Game.copyOf(cursorBg.getPadding());
        margin[3] = (short) (itemW - itemH + 6);
        margin[2] = (short) (itemW - itemH + 6);
        cursorBg.setPadding(margin);

        this.selectedItem = 16;
        this.pendingAction = 102;
        this.boardLayer.setSize(this.boardLayer.width, this.scoreLayer.height);
        this.boardLayer.setPosition((short) this.selectedItem, (short) this.pendingAction);
        this.scoreLayer.setPosition((short) 0, (short) 0);

        this.cursor = new Cursor(cursorBg, cursorTile, this.boardLayer.screenX() - 1, this.boardLayer.screenY() + 0, itemW, itemH);
        int handIndex = game.game.cursorCell;
        if (handIndex != -1) {
            // splitCell returns column then row. Reversing it gives row then column for the
            // cursor.
            short[] handPos = Game.reversed(Game.splitCell(handIndex));
            Cursor cur = this.cursor;
            cur.row = handPos[0];
            cur.column = handPos[1];
            cur.updatePosition();
        }

        cursorBg.setParent(this.boardLayer.parent);
        this.setBoardVisible(false);

        this.counterSprite = new FramedPanel((Group) resources.get(23), null, 2);
        this.progressBar = (Animation) resources.get(26);
        this.spawnX = 160;
        this.spawnY = 247;
        this.iconSprite = new FramedPanel((Group) resources.get(25), null, 3);
        this.titlePanel = (Label) resources.get(27);
        this.labelSprite = new FramedPanel((Group) resources.get(24), null, 3);
        this.progressBar.reset();
        this.progressBar.time = 0;
        this.progressBar.paused = true;

        TimeGauge audio = game.gauge;
        ResourcePack soundBundle = ((PuzzleApp) Game.host.app).loadPack((byte) 15, true);
        audio.dial = (Component) soundBundle.get(7);
        audio.frame = (Component) soundBundle.get(8);
        audio.icon = (Component) soundBundle.get(11);
        audio.label = (Component) soundBundle.get(13);
        audio.needle = (Component) soundBundle.get(12);
        audio.background = (Component) soundBundle.get(9);
        audio.warning = (Component) soundBundle.get(10);
        audio.warning.setVisible(audio.detailed);
        audio.icon.setVisible(audio.detailed);
        audio.frame.setVisible(audio.detailed);

        this.menuPanel = (Label) boardBundle.get(32);
        this.fadeBar = (Animation) boardBundle.get(40);
        Motion fadeMotion = (KeyframeMotion) boardBundle.get(41);
        fadeMotion.setLooping(true);
        fadeMotion.setLooping(false);
        this.menuPanel.setParent(this.topLayer);
        game.addAnimation(this.fadeBar, true);
        this.fadeBar.time = 0;
        this.fadeBar.paused = true;

        // re-link the cursor layer right before the overlay layer among its siblings
        Component cursorLayer = this.cursor.layer;
        Group newParent = this.overlayLayer;
        Group oldParent = cursorLayer.parent;
        // The cursor layer is moved only when its parent has more than one child. If overlayLayer
        // is the first child, the cursor layer becomes the new first child.
        if (oldParent.lastChild != oldParent.firstChild && cursorLayer != newParent) {
            oldParent.removeChild(cursorLayer);
            Component prevLayer = oldParent.findPrevious(newParent);
            cursorLayer.next = newParent;
            if (prevLayer != null) {
                prevLayer.next = cursorLayer;
            } else {
                oldParent.firstChild = cursorLayer;
            }
        }
        cursorLayer.invalidate();

        // The menu panel is raised before the overlay layer, so the overlay ends up on top.
        Component menuLayer = this.menuPanel;
        menuLayer.parent.bringToFront(menuLayer);
        menuLayer.invalidate();

        Component overlayLayer = this.overlayLayer;
        overlayLayer.parent.bringToFront(overlayLayer);
        overlayLayer.invalidate();
    }

    @Override
    public final void pause() {
        Game board = ((PuzzleApp) Game.host.app).game;
        boolean tutorial = board.mode == 3;
        // The app pauses only in a normal game. Demo and mode 3 keep running.
        if (!this.demoMode && !tutorial) {
            ((PuzzleApp) Game.host.app).paused = true;
        }
        if (!((PuzzleApp) Game.host.app).isClosing()) {
            this.progressBar.setRange(0, 32767);
            this.progressBar.time = 0;
            this.progressBar.paused = true;
            if (board == null || !tutorial && !this.demoMode) {
                board.view.stop();
                this.handleCommand(18);
            }
        }
    }

    @Override
    public final Menu leftMenu() {
        return null;
    }

    @Override
    public final Menu rightMenu() {
        return null;
    }

    @Override
    public final void close() {
        // Saves before leaving for screen 30.
        PuzzleApp game = (PuzzleApp) Game.host.app;
        game.save();
        game.display.canvas.setListener(null);
        game.showScreen((byte) 30);
        super.close();
    }

    @Override
    public final void resume() {
        PuzzleApp game = (PuzzleApp) Game.host.app;
        if (!game.paused) {
            this.progressBar.paused = false;
            // The progress bar is given 400 ms before onMove stops it.
            this.barTimer = 400;
            this.counterSprite.frame.parent.setVisible(true);
        }
        this.progressBar.setRange(0, 32767);
        this.progressBar.time = 0;
        this.progressBar.paused = true;
        super.resume();
        game.game.begin();
        this.setBoardVisible(true);
    }
}
