package unnamed;

import java.util.Vector;

public final class GameContext {
    /**
     * Starts empty and grows 32 elements at a time.
     */
    public Vector events = new Vector(0, 32);
    public GameScreen world;
    public int turnCount;
    public EventQueue input;
    public AnimationSet player;
    public ResourceLoader resourceLoader;
    public FrameTimer stage;
    public DataHolder menu;
    public SoundManager softKeys;
}
