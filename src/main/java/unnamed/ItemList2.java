/*
 * Holds a Vector that starts empty and grows by 32 slots at a time.
 */
package unnamed;

import java.util.Vector;

public final class ItemList2
{
    // Instance fields

    public Vector items;

    // Constructors

    public ItemList2()
    {
        this(0, 32);
    }

    private ItemList2(int capacity, int growth)
    {
        items = new Vector<>(capacity, growth);
    }

}
