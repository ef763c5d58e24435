package unnamed;

public class Entity {
    public final void detach() {
        GameBoard.gameState.scene.entities.remove(this);
    }

    public void onAttribute(int id, boolean apply, AnimatedNode animatedNode) {
    }

    public void onMove(int x, int y) {
    }
}
