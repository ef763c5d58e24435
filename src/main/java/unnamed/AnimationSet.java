/*
 * Registers itself as the context's player on construction, with one audio slot.
 */
package unnamed;

public final class AnimationSet {
    public AudioHolder[] slots = null;
    public short volume = 255;

    public AnimationSet() {
        GameBoard.context.player = this;
        this.slots = new AudioHolder[] { new AudioHolder() };
    }
}
