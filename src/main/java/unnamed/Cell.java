/*
 * Holds one StateHolder, which each new Cell creates for itself.
 */
package unnamed;

public final class Cell 
{
	public StateHolder state;

	public Cell()
	{
		state = new StateHolder();
	}
}
