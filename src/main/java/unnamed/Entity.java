/*
 * Base for objects that join or leave the world clock's children; the attribute and move hooks do
 * nothing unless overridden.
 */
package unnamed;

public class Entity {
    public final void detach() {
        GameBoard.context.world.clock.removeChild(this);
    }

    public final void start() {
        GameBoard.context.world.clock.addChild(this);
    }

    public void onAttribute(int id, boolean apply, AnimatedNode animatedNode) {
    }

    public void onMove(int position, int delta) {
    }
}
