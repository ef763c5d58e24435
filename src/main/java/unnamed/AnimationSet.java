package unnamed;

public final class AnimationSet {
    public AudioHolder[] slots = null;
    public short volume = 255;

    /**
     * Registers itself as the global player when built, and holds exactly one AudioHolder slot.
     */
    public AnimationSet() {
        new StateHolder();
        GameBoard.context.player = this;
        AudioHolder[] holders = new AudioHolder[1];

        for(int i = 0; i < 1; ++i) {
            holders[i] = new AudioHolder();
        }

        this.slots = holders;
    }
}
