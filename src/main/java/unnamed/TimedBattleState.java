package unnamed;

/**
 * States: 0 waits for the scene to load, 1 and 2 each last 3000 ms, 3 moves on once its timer
 * passes 2600, and 4 issues its commands on every tick.
 */
public final class TimedBattleState extends SceneController {
    public byte state = 0;
    public ChildGroup dropClock;
    public boolean skipNextTick;
    public int stateTimer;
    public boolean inputReceived;
    public ChildGroup titleClock;

    public TimedBattleState(byte sceneType) {
        super(sceneType);
        ((GameScreen2)GameBoard.context.world).getSprite((byte)27, true);
    }

    /**
     * Leaving any state but 0 hides and detaches the current root. States 1 and 4 keep the old
     * root, which is re-attached to this scene and shown.
     */
    private void setState(byte newState) {
        GameScreen2 gameScreen2 = (GameScreen2)GameBoard.context.world;
        if(this.state != 0 && this.rootActor != null) {
            this.rootActor.setVisible(false);
            this.rootActor.setParent(null);
        }

        switch(newState) {
        case 2:
            this.rootActor = (GroupNode)this.sceneStack.getValue(1);
            break;
        case 3:
            // Releases sprite 26 and reloads root, dropClock and titleClock from the sprite 27
            // stack, so sceneType is switched to match.
            gameScreen2.releaseSprite((byte)26);
            this.rootActor = null;
            this.sceneType = 27;
            this.sceneStack = gameScreen2.getSprite((byte)27, false);
            this.rootActor = (GroupNode)this.sceneStack.getValue(0);
            this.dropClock = (ChildGroup)this.sceneStack.getValue(2);
            this.titleClock = (ChildGroup)this.sceneStack.getValue(3);
            this.dropClock.start();
            this.titleClock.start();
            this.titleClock.paused = false;
            gameScreen2.playSound(23, true);
            break;
        case 4:
            if(this.titleClock != null) {
                // Rewinds and pauses the title clock, if one exists.
                this.titleClock.position = 0;
                this.titleClock.paused = true;
            }
            break;
        default:
            break;
        }

        this.rootActor.setParent(this);
        this.rootActor.setVisible(true);
        this.state = newState;
    }

    @Override
    public final boolean handleKeyPress(int key, boolean released) {
        // Presses are never consumed. Any release except key 6 sets inputReceived; key 6 is
        // consumed without setting it.
        return released?(key != 6?(this.inputReceived = true):true):false;
    }

    @Override
    public final void dispose() {
        // Each clock is unregistered and its field nulled, so a repeated call skips it. The
        // drop clock's children are removed first.
        if(this.titleClock != null) {
            GameBoard.context.world.clock.removeChild(this.titleClock);
            this.titleClock = null;
        }

        if(this.dropClock != null) {
            this.dropClock.removeAllChildren();
            GameBoard.context.world.clock.removeChild(this.dropClock);
            this.dropClock = null;
        }

        if(this.titleClock != null) {
            this.titleClock.removeAllChildren();
            GameBoard.context.world.clock.removeChild(this.titleClock);
            this.titleClock = null;
        }

        super.dispose();
    }

    @Override
    public final void onMove(int time, int elapsed) {
        // The first tick after the stack loads runs buildScene and enters state 1.
        if(this.sceneStack != null && this.sceneStack.isDone() && this.state == 0) {
            this.buildScene();
            this.setState((byte)1);
        } else {
            switch(this.state) {
            case 1:
                // Input drops this tick's time without resetting the timer, so key releases delay
                // the 3000 ms advance.
                if(this.inputReceived) {
                    this.inputReceived = false;
                    break;
                }

                // skipNextTick, set by buildScene, discards the first delta after it.
                if(!this.skipNextTick) {
                    this.stateTimer += elapsed;
                } else {
                    this.skipNextTick = false;
                }

                if(this.stateTimer >= 3000) {
                    this.setState((byte)2);
                    this.stateTimer = 0;
                }
                break;
            case 2:
                this.stateTimer += elapsed;
                if(this.stateTimer >= 3000) {
                    this.setState((byte)3);
                    this.stateTimer = 0;
                }
                break;
            case 3:
                // The timer is not reset on entering state 4, and state 4 repeats its commands on
                // every tick after that.
                if(this.stateTimer > 2600) {
                    this.setState((byte)4);
                    break;
                }

                this.stateTimer += elapsed;
                if(this.stateTimer >= 1600 && this.titleClock == null) {
                    this.titleClock = (ChildGroup)this.sceneStack.getValue(3);
                    this.titleClock.start();
                }
                break;
            case 4:
                GameScreen2 gameScreen2 = (GameScreen2)GameBoard.context.world;
                gameScreen2.playSound(1, true);
                gameScreen2.setKeyMap(14, 6);
                gameScreen2.onCommand(-87);
                break;
            default:
                break;
            }
        }

    }

    @Override
    public final void onTouchUp(short x, short y) {
        ((GameScreen2)GameBoard.context.world).handleKey(5, false);
        ((GameScreen2)GameBoard.context.world).handleKey(5, true);
    }

    @Override
    public final void buildScene() {
        if(this.sceneStack != null && this.sceneStack.isDone()) {
            this.rootActor = (GroupNode)this.sceneStack.getValue(0);
            this.dismissTop();
            this.rootActor.setParent(this);
            // Also queues this controller with the world.
            ((GameScreen2)GameBoard.context.world).queueEvent(this, false);
            this.skipNextTick = true;
        }

    }

    @Override
    public final ItemList getHorizontalList() {
        return null;
    }

    @Override
    public final ItemList getVerticalList() {
        return null;
    }
}
