/*
 * Horizontal list of SelectableGem items that keeps one highlighted selection and moves it by
 * keys, scrolling and touch. modeFlags holds three switches: bit 1 skips disabled items, bit 2
 * wraps at the ends, and bit 4 moves focus on a touch selection. moveSelection finds the next
 * index and, when animating, hands it to select. select unhighlights the previous item, scrolls,
 * highlights, updates the arrows and records lastSelected. readFrom restores the flags and an
 * initial selection, and resolveTarget forwards focus to the selected item.
 */
package unnamed;

public final class SelectionList extends ItemList
{
    // Instance fields

    public int selectedIndex;
    public int lastSelected;
    public byte modeFlags;

    // Constructors

    public SelectionList()
    {
        selectedIndex = -1;
        lastSelected = -1;
        modeFlags = 1;
        super.vertical = false;
    }

    // Overridden methods

    @Override
    public final void moveSelection(int delta, boolean animate)
    {
        int start = this.selectedIndex;
        int count = this.count;
        boolean wrapAround = (modeFlags & 2) != 0;
        boolean skipDisabled = (modeFlags & 1) != 0;
        int index = start;

        // With skipDisabled clear a single step is taken; otherwise steps repeat until an enabled
        // item is reached.
        do
        {
            int next = index + delta;

            // Stepping below 0 goes to the last item, and stepping to count or beyond goes to the
            // first. With wrap-around, the loop also stops after a full circle back to start.
            if(next < 0)
                index = count - 1;
            else
                index = next;

            if(index >= count)
                index = 0;

            if(wrapAround)
            {
                if(index == start)
                    break;
            }
            else if(index != next)
            {
                // Without wrap-around the selection stays at the edge
                index = next - delta;

                // If that edge item is disabled and skipping is on, the selection stays where it
                // was. For example, with count 5, selectedIndex 4 and delta 1, next is 5, it wraps
                // to 0, differs from next, and falls back to 4.
                if(skipDisabled && !((SelectableGem)items[index]).enabled)
                    index = this.selectedIndex;

                break;
            }
        }
        while(skipDisabled && !((SelectableGem)items[index]).enabled);

        if(animate)
        {
            // Restoring lastSelected makes select unhighlight the item that is actually
            // highlighted; without animate only selectedIndex changes, and no highlight is
            // touched.
            if(lastSelected != this.selectedIndex)
                selectedIndex = lastSelected;

            select(index, true, true, false);
        }
        else
        {
            selectedIndex = index;
        }
    }

    public final void select(int index, boolean focus, boolean animate, boolean force)
    {
        int previous = selectedIndex;
        selectedIndex = index;

        // The previous item is unhighlighted only if it is a valid index that differs from the new
        // one.
        if(previous >= 0 && previous != index && previous < count)
        {
            ((SelectableGem)items[previous]).setHighlight(false, false, true);
        }

        SelectableGem item = (SelectableGem)items[index];
        layout.scrollIntoView(item, false);
        item.setHighlight(true, animate, force);
        this.updateArrows();

        if(focus)
        {
            GameBoard.context.world.setFocus(item);
        }

        this.lastSelected = this.selectedIndex;
    }

    @Override
    public final void readFrom(ObjectDecoder decoder)
    {
        super.readFrom(decoder);
        int index = decoder.reader.readInt();
        // After the base fields come the initial index and then the mode flags; a negative index
        // leaves nothing selected.
        modeFlags = decoder.reader.readByte();

        if(index >= 0)
        {
            select(index, false, false, true);
        }
    }

    @Override
    public final boolean selectByKey(int type, int keyCode)
    {
        boolean skipDisabled = (modeFlags & 1) != 0;

        for(int i = 0; i < count; i++)
        {
            SelectableGem item = (SelectableGem)items[i];

            // The first item whose state equals keyCode wins, and disabled items match only when
            // skipping is off. The item is pressed for any type except -121, the release event
            // that GameScreen sends.
            if((item.enabled || !skipDisabled) && keyCode == item.state)
            {
                this.select(i, true, true, true);
                item.setPressed(type != -121);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean acceptsEvent(LayoutNode layoutNode, int event, int value)
    {
        // Event -124 selects the item that contains the node, focusing it only with bit 4, and
        // reports -105; setting i to count ends the search. The event always goes on to the base
        // class.
        if(-124 == event)
        {
            for(int i = 0; i < count; i++)
            {
                if(getItem(i).isAncestorOf(layoutNode))
                {
                    select(i, (modeFlags & 4) != 0, false, true);
                    dispatchEvent(this, -105, value);
                    i = count;
                }
            }
        }

        return super.acceptsEvent(layoutNode, event, value);
    }

    public final SelectableGem getItem(int index)
    {
        return (SelectableGem)super.getItem(index);
    }

    @Override
    public final void updateArrows()
    {
        if(nextArrow != null)
        {
            if((modeFlags & 2) == 0)
            {
                int current = selectedIndex;
                int last = count - 1;
                int firstEnabled = -1;
                int lastEnabled = -1;

                // The scan walks in from both ends at once. Since -1 | x is -1 for any x, the loop
                // breaks only once both an enabled first item and an enabled last item are found.
                for(int i = 0; i < count; i++)
                {
                    if(firstEnabled == -1 && ((SelectableGem)items[i]).enabled)
                        firstEnabled = i;

                    if(lastEnabled == -1 && ((SelectableGem)items[last - i]).enabled)
                        lastEnabled = last - i;

                    if((firstEnabled | lastEnabled) != -1)
                        break;
                }

                // For example, with items 1 to 3 enabled, selection 3 disables the next arrow and
                // selection 1 disables the previous arrow.
                nextArrow.setEnabled(current < lastEnabled);
                prevArrow.setEnabled(current > firstEnabled);
                return;
            }

            // With wrap-around both arrows stay enabled.
            nextArrow.setEnabled(true);
            prevArrow.setEnabled(true);
        }
    }

    @Override
    public final void scroll(int delta)
    {
        moveSelection(delta, true);
    }

    @Override
    public final LayoutNode resolveTarget()
    {
        // With no selection, focus stays on the list itself.
        return selectedIndex == -1 ? this : getItem(selectedIndex).resolveTarget();
    }


}
