package unnamed;

public final class MenuScreen extends SceneController
{
    // Instance fields

    public Page header;
    public Page[] buttons;

    // Constructors

    public MenuScreen(byte screenId)
    {
        super(screenId);
        // buildScene fills only slots 0 to 3. Slot 4 stays null, so code must not dereference it.
        buttons = new Page[5];

        for(int i = 0; i < buttons.length; i++)
        {
            buttons[i] = null;
        }

    }

    // Overridden methods

    @Override
    public final void dispose()
    {
        header = null;

        for(int i = 0; i < buttons.length; i++)
        {
            buttons[i] = null;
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
        GameScreen2 playScreen = (GameScreen2)GameBoard.context.world;
        GameBoard gameBoard = playScreen.currentLevel;
        buttons[0].setText(new CStringBuffer(gameBoard.score));
        buttons[1].setText(new CStringBuffer(gameBoard.cascadeTotal));
        buttons[2].setText(new CStringBuffer(gameBoard.linesCleared));
        buttons[3].setText(new CStringBuffer(gameBoard.longestRun));
        CStringBuffer title = (CStringBuffer)((GameScreen2)GameBoard.context.world).getSprite((byte)25, true).getValue(9);
        header.setText(title);
        CStringBuffer prompt = new CStringBuffer();
        int actionFlag;
        boolean enabled;

        if(gameBoard.gameMode != 3)
        {
            if(!playScreen.currentLevel.locked
                && playScreen.currentLevel.score >= playScreen.highScores[(playScreen.currentLevel.gameMode - 1) * 5 + 4])
            {
                prompt.appendBuffer((CStringBuffer)((GameScreen2)GameBoard.context.world).getSprite((byte)11, true).getValue(10));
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
            // Mode 3 never offers the action and leaves rightPane's state unchanged.
            actionFlag = 0;
            enabled = false;
        }

        this.leftPane.setEnabled(enabled);
        this.setSlotActionFlag(5, prompt, actionFlag);
    }

    @Override
    public final void buildScene()
    {
        super.buildScene();
        // Children are taken in the order getValue hands them out: the header first, then four
        // buttons.
        this.header = (Page)sceneStack.getValue(-1);
        int i = 0;

        while(i < 4)
        {
            buttons[i] = (Page)sceneStack.getValue(-1);
            i++;
        }
    }


}
