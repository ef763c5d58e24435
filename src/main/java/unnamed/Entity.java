package unnamed;

public class Entity {
    public final void detach() {
        GameBoard.context.world.pointer.removeChild(this);
    }

    public final void start() {
        GameBoard.context.world.pointer.addChild(this);
    }

    public void onAttribute(int id, boolean apply, AnimatedNode animatedNode) {
    }

    public void onMove(int x, int y) {
    }
}
