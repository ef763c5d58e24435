/*
 * Shared state reached through GameBoard.context: world, input, player, loaders, timer and other
 * services.
 */
package unnamed;

import java.util.Vector;

public final class GameContext {
    /**
     * Starts empty and grows in steps of 32.
     */
    public Vector pendingLoads = new Vector(0, 32);
    public GameScreen world;
    public int randomSeed;
    public EventQueue input;
    public AnimationSet player;
    public ResourceLoader resourceLoader;
    public FrameTimer frameTimer;
    public DataHolder vibrationHolder;
    public SoundManager touch;
}
