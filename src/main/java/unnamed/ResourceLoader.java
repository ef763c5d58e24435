package unnamed;

public final class ResourceLoader 
{
	public boolean loaded;
	public boolean failed;

	/**
	 * Several keys share one action: 7 and 13 map to 5, and 9, 10 and 14 map to 6. The trackball
	 * scale starts at 1.
	 */
	public ResourceLoader()
	{
		/* map keys */

		GameBoard.context.world.setKeyMap(7, 5);
		GameBoard.context.world.setKeyMap(13, 5);
		GameBoard.context.world.setKeyMap(9, 6);
		GameBoard.context.world.setKeyMap(10, 6);
		GameBoard.context.world.setKeyMap(14, 6);

		GameBoard.context.world.setKeyMap(33, 1);
		GameBoard.context.world.setKeyMap(34, 2);
		GameBoard.context.world.setKeyMap(36, 4);
		GameBoard.context.world.setKeyMap(35, 3);
		GameBoard.context.world.setKeyMap(37, 5);

		GameBoard.setTrackballScale(1.0f);
	}

}
