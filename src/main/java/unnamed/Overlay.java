/*
 * Plain scene transition: every call to setPhase leaves state at 1, so a scene waiting for state 1
 * continues at once.
 */
package unnamed;

/**
 * The scene transition shared by all scenes. Scenes wait for state 1 (transition finished); this
 * plain version finishes every phase at once and shows nothing.
 */
public final class Overlay {
    public int state = 1;
    public LayoutNode watcherNode = new GroupNode();
    public LayoutNode busy = new GroupNode();

    /** Entry (0, -1), exit (1, -1); the second value is the follow-on phase, -1 for none. */
    public final void setPhase(int phase, int next) {
        // Both arguments are ignored.
        state = 1;
    }
}
