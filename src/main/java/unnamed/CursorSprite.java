/*
 * Draws an animated cursor frame over an 8 by 8 board, and slides a sprite toward a neighbouring
 * cell when a move starts. moveCursor either shifts cursorRow and cursorCol with wrap-around or,
 * for phase 3, checks that the neighbour exists, keys moveTrack toward a target and unpauses the
 * sprite. onMove pulses the frame's corner cells and, while a move is active, advances the sprite
 * and the panel. When the sprite reaches its end point, onMove parks it, switches touch back on
 * and sets moveState back to 2. inputEnabled is cleared when a move starts and is set again only
 * by the return branch of onMove or by setInputEnabled.
 */
package unnamed;

public final class CursorSprite extends GridLayoutPanel
{
    // Instance fields

    public int originX;
    public int originY;
    public int cursorRow;
    public int cursorCol;
    public int cellSize;
    public int frameDelay;
    public boolean animatingUp;
    public int moveState;
    public int lastDirection;
    public int offsetX;
    public int offsetY;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int tickCounter;
    public boolean movingToTarget;
    public ChildGroup sprite;
    public short[] moveTrack;
    public boolean inputEnabled;
    public int frame;

    // Constructors

    public CursorSprite(GroupNode parent, FrameData layout, int originX,
        int originY, int cellSize, int tileW)
    {
        super(parent, layout, 5);
        this.originX = originX;
        this.originY = originY;
        // The cursor starts on row 3, column 3 of the 0..7 grid.
        cursorRow = 3;
        cursorCol = 3;
        this.cellSize = cellSize;
        frameDelay = 100;
        animatingUp = true;
        moveState = 2;
        lastDirection = 0;
        // The sprite travels between these bounds. For example, cellSize 40 and tileW 10 give minX
        // and minY 36, and maxX and maxY 76.
        minX = cellSize - tileW + 6;
        maxX = cellSize * 2 - tileW + 6;
        minY = cellSize - tileW + 6;
        maxY = cellSize * 2 - tileW + 6;
        keepGap = false;
        drawCenter = false;
        // Cells 0, 2, 6 and 8 get the base indices 4, 12, 20 and 28, which onMove offsets by
        // frame; cells 1, 3, 5 and 7 stay fixed.
        this.cellIndices[0] = 4;
        this.cellIndices[1] = 0;
        this.cellIndices[2] = 12;
        this.cellIndices[3] = 3;
        this.cellIndices[5] = 1;
        this.cellIndices[6] = 20;
        this.cellIndices[7] = 2;
        this.cellIndices[8] = 28;
        // Values 48 and 49 of sprite set 14 give the sliding group and its track; the group starts
        // rewound and paused.
        ObjectDecoder decoder = ((GameScreen2)GameBoard.context.world).getSprite((byte)14, true);
        this.sprite = (ChildGroup)decoder.getValue(48);
        this.sprite.position = 0;
        this.sprite.paused = true;
        moveTrack = (short[])decoder.getValue(49);
        // Key 0 of the track is pinned at (minX, minY) at time 0, the start point that key 1, set
        // in moveCursor, moves away from.
        GameBoard.setKey(0, 0, new int[]
        {
            minX, minY
        }, moveTrack);
        ((GameScreen2)GameBoard.context.world).queueEvent(this, true);
        updateLayout();
    }

    // Methods

    public final void setSpriteVariant(int variant)
    {
        ObjectDecoder decoder = ((GameScreen2)GameBoard.context.world).getSprite((byte)14, true);
        FrameData frames;

        // Variant 3 selects frame set 2 and halves the pulse delay to 50; any other variant uses
        // frame set 1 with a delay of 100.
        if(variant == 3)
        {
            this.frameDelay = 50;
            frames = (FrameData)decoder.getValue(2);
        }
        else
        {
            this.frameDelay = 100;
            frames = (FrameData)decoder.getValue(1);
        }

        layoutMetrics = frames;
        invalidate();
    }

    public final void moveCursor(int phase, int direction)
    {
        if(!inputEnabled)
            return;

        // phase 1 and 2 move the cursor, and phase 3 starts a move towards a neighbour. Direction 1
        // and -1 change the row, 3 and -3 change the column.
        switch(phase)
        {
            case 1: 
            case 2: 
                switch(direction)
                {
                    default: 
                        break;
                    case 1: 
                        this.cursorRow = cursorRow - 1;

                        // Wraps within 0..7, so row 0 stepping with direction 1 becomes 7.
                        if(cursorRow == -1)
                        {
                            this.cursorRow = 7;
                        }

                        break;
                    case -1: 
                        this.cursorRow = cursorRow + 1;

                        if(cursorRow == 8)
                        {
                            this.cursorRow = 0;
                        }

                        break;
                    case 3: 
                        this.cursorCol = cursorCol - 1;

                        if(cursorCol == -1)
                        {
                            this.cursorCol = 7;
                        }

                        break;
                    case -3: 
                        this.cursorCol = cursorCol + 1;

                        if(cursorCol == 8)
                        {
                            this.cursorCol = 0;
                        }

                        break;
                }

                updateCursorPosition();
                break;
            case 3: 
                GameBoard gameBoard = ((GameScreen2)GameBoard.context.world).currentLevel;

                // A move starts only if the neighbour in that direction is on the board and getGem
                // does not return -1 for it. For example, direction 3 at column 0, or direction -1
                // at row 7, does nothing.
                if((direction != 3 || cursorCol != 0 && gameBoard.getGem(cursorRow, cursorCol - 1) != -1)
                    && (direction != -3 || cursorCol != 7 && gameBoard.getGem(cursorRow, cursorCol + 1) != -1)
                    && (direction != 1 || cursorRow != 0 && gameBoard.getGem(cursorRow - 1, cursorCol) != -1)
                    && (direction != -1 || cursorRow != 7 && gameBoard.getGem(cursorRow + 1, cursorCol) != -1))
                {
                    movingToTarget = false;
                    int[] target = new int[2];

                    // Directions 3 and 1 also make the cursor follow the sprite while it moves
                    switch(direction)
                    {
                        // Cases 3 and 1 set movingToTarget and then fall through, so horizontal
                        // moves get the target (maxX, minY) and vertical moves get (minX, maxY).
                        case 3: 
                            movingToTarget = true;
                        case -3: 
                            target[0] = maxX;
                            target[1] = minY;
                            break;
                        case 1: 
                            movingToTarget = true;
                        case -1: 
                            target[0] = minX;
                            target[1] = maxY;
                            break;
                        default: 
                            break;
                    }

                    // Key 1 at 300 on moveTrack is the target; the sprite is then unpaused and
                    // further moveCursor calls are ignored.
                    GameBoard.setKey(1, 300, target, moveTrack);
                    sprite.setRate(65536);
                    sprite.paused = false;
                    inputEnabled = false;
                    this.lastDirection = direction;
                    // moveState 0 makes onMove test for arrival at maxX or maxY.
                    this.moveState = 0;
                    SoundManager touch = GameBoard.getTouch();
                    // Touches are flushed once with touch input off; onMove switches it back on
                    // when the sprite parks.
                    touch.touchEnabled = false;
                    touch.processAll((byte)0);
                }

                break;
        }
    }

    public final void release()
    {
        // The cursor is unregistered before sprite and moveTrack are nulled, because onMove uses
        // both.
        super.unlink();
        ((GameScreen2)GameBoard.context.world).removeEvent(this, true);
        this.sprite.position = 0;
        this.sprite.paused = true;
        this.sprite = null;
        moveTrack = null;
    }

    @Override
    public final void onMove(int position, int delta)
    {
        // Elapsed time builds up in tickCounter; once it reaches frameDelay the frame steps and
        // the counter restarts from 0, dropping any excess.
        this.tickCounter = tickCounter + delta;

        if(this.tickCounter >= this.frameDelay)
        {
            // frame bounces between 0 and 7: after 7 it goes to 6 on the way down, and after 0 it
            // goes to 1 on the way up, so the run is 0..7, 6..0, 1..7.
            if(this.animatingUp)
            {
                this.frame = this.frame + 1;

                if(this.frame >= 8)
                {
                    this.frame = 6;
                    this.animatingUp = false;
                }
            }
            else
            {
                this.frame = this.frame - 1;

                if(this.frame < 0)
                {
                    this.frame = 1;
                    this.animatingUp = true;
                }
            }

            // For example, frame 3 gives cells 7, 15, 23 and 31.
            this.cellIndices[0] = this.frame + 4;
            this.cellIndices[2] = this.frame + 12;
            this.cellIndices[6] = this.frame + 20;
            this.cellIndices[8] = this.frame + 28;
            this.invalidate();
            this.tickCounter = 0;
        }

        // The sprite and the panel are advanced only while a move is active; moveState 2 means
        // idle.
        if(this.moveState != 2)
        {
            this.sprite.onMove(position, delta);
            super.onMove(position, delta);
            // After super.onMove, width and height are compared against the sprite bounds as the
            // current coordinates.
            short currentX = this.width;
            short currentY = this.height;

            if(this.movingToTarget)
            {
                // While following, the cursor is shifted by the sprite's distance from its start,
                // in the opposite direction. For example, minX 36 and width 50 give offsetX -14.
                this.offsetX = this.minX - currentX;
                this.offsetY = this.minY - currentY;
                this.updateCursorPosition();
            }

            if(this.moveState == 0)
            {
                // The outward move ends as soon as either coordinate reaches its maximum; the
                // sprite is rewound and paused and touch input is restored, but inputEnabled stays
                // false.
                if(currentX == this.maxX || currentY == this.maxY)
                {
                    this.sprite.position = 0;
                    this.sprite.paused = true;
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.moveState = 2;
                    GameBoard.getTouch().touchEnabled = true;
                }
            }
            else if(currentX == this.minX && currentY == this.minY)
            {
                // Any other moveState ends only when both coordinates are back at the minimum;
                // this branch also restores variant 2, re-enables input and hides the panel.
                this.sprite.position = 0;
                this.sprite.paused = true;
                this.offsetX = 0;
                this.offsetY = 0;
                this.moveState = 2;
                GameBoard.getTouch().touchEnabled = true;
                this.setSpriteVariant(2);
                this.inputEnabled = true;
                this.setVisible(false);
            }
        }
    }

    public final void setInputEnabled(boolean enabled)
    {
        // In quick play a request to enable is ignored, while disabling always applies and hides
        // the parent.
        if(!((GameScreen2)GameBoard.context.world).quickPlay || !enabled)
        {
            this.parent.setVisible(enabled);
            this.inputEnabled = enabled;
        }
    }

    public final void updateCursorPosition()
    {
        // offsetX and offsetY are nonzero only while the cursor follows a sprite move, and each
        // sum is truncated to a short.
        LayoutNode layoutNode = this.parent;
        // Columns map to x and rows to y. For example, originX 10, column 3 and cellSize 40 give
        // x 130.
        short[] position = GameBoard.makeVec2((short)(originX + cursorCol * cellSize + offsetX),
            (short)(originY + cursorRow * cellSize + offsetY));
        layoutNode.setPosition(position[0], position[1]);
    }

}
