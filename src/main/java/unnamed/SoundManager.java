/*
 * Sends events to the one tracked node and to every node in list, with a scope code choosing the
 * targets.
 */
package unnamed;

public final class SoundManager {
    public boolean enabled = true;
    public boolean touchEnabled;
    public ItemList2 list = new ItemList2();
    public short[] slots = new short[2];
    public LayoutNode[] nodes = new LayoutNode[1];

    /**
     * Sends event -114 for each slot, packed with the slot index; scopes 0 and 2 also clear the
     * slot.
     */
    public final void processAll(byte scope) {
        for(int i = 0; i < this.nodes.length; ++i) {
            this.dispatch(this.nodes[i], (byte)-114, GameBoard.pack((short)-1, (short)-1, (byte)i), scope);
            if(scope == 0 || scope == 2) {
                this.nodes[i] = null;
            }
        }

    }

    /**
     * Scope 0 reaches both the node and list; 2 only the node, skipped if null or disabled; 1 only
     * list, which gets node as the source.
     */
    public final void dispatch(LayoutNode node, byte event, int value, byte scope) {
        if((scope == 0 || scope == 2) && node != null && this.enabled) {
            node.dispatchEvent(node, event, value);
        }

        if(scope == 0 || scope == 1) {
            for(int i = 0; i < this.list.items.size(); ++i) {
                ((LayoutNode)this.list.items.elementAt(i)).dispatchEvent(node, event, value);
            }
        }

    }
}
