/*
 * Results menu that shows the current level's score, cascade total, lines cleared and longest run
 * under a title, and offers a high-score action when the score qualifies. buildScene takes the
 * header and four value pages from sceneStack, and initViews then fills them, so buildScene must
 * run first. dispose drops the page references before the base class disposes.
 */
package unnamed;

public final class MenuScreen extends SceneController
{
    // Instance fields

    public Page header;
    public Page[] values;

    // Constructors

    public MenuScreen(byte screenId)
    {
        super(screenId);
        // buildScene fills only slots 0 to 3. Slot 4 stays null, so code must not dereference it.
        values = new Page[5];
    }

    // Overridden methods

    @Override
    public final void dispose()
    {
        header = null;

        for(int i = 0; i < values.length; i++)
        {
            values[i] = null;
        }

        super.dispose();
    }

    @Override
    public final boolean handleCommand(int message)
    {
        return super.handleCommand(message);
    }

    @Override
    public final void initViews()
    {
        super.initViews();
        GameScreen2 world = (GameScreen2)GameBoard.context.world;
        GameBoard board = world.currentLevel;
        values[0].setText(new CStringBuffer(board.score));
        values[1].setText(new CStringBuffer(board.cascadeTotal));
        values[2].setText(new CStringBuffer(board.linesCleared));
        values[3].setText(new CStringBuffer(board.longestRun));
        CStringBuffer title = (CStringBuffer)((GameScreen2)GameBoard.context.world).getSprite((byte)25, true).getValue(9);
        header.setText(title);
        CStringBuffer prompt = new CStringBuffer();
        int actionFlag;
        boolean enabled;

        if(board.gameMode != 3)
        {
            // highScores keeps five entries per game mode, and the last of a mode's five is the
            // score to reach. For example, mode 2 compares against index 9; debug mode never
            // qualifies.
            if(!world.currentLevel.debugMode
                && world.currentLevel.score >= world.highScores[(world.currentLevel.gameMode - 1) * 5 + 4])
            {
                prompt.copyFrom((CStringBuffer)((GameScreen2)GameBoard.context.world).getSprite((byte)11, true).getValue(10));
                rightPane.state = 126;
                actionFlag = 91;
                enabled = true;
            }
            else
            {
                rightPane.state = 2;
                actionFlag = 0;
                enabled = false;
            }
        }
        else
        {
            // Mode 3 never offers the action and leaves rightPane.state unchanged.
            actionFlag = 0;
            enabled = false;
        }

        this.leftPane.setEnabled(enabled);
        // Slot 5 gets the empty prompt and flag 0 unless the score qualified.
        this.setSlotActionFlag(5, prompt, actionFlag);
    }

    @Override
    public final void buildScene()
    {
        super.buildScene();
        // Children are taken in the order getValue hands them out: the header first, then four
        // values.
        this.header = (Page)sceneStack.getValue(-1);
        int i = 0;

        while(i < 4)
        {
            values[i] = (Page)sceneStack.getValue(-1);
            i++;
        }
    }


}
