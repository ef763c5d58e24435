package unnamed;

import android.os.SystemClock;

import java.io.File;

/**
 * Main screen. It owns the settings, the high score table and the sprite cache, and it dispatches
 * the commands that push each scene.
 */
public final class GameScreen2 extends GameScreen
{
	/**
	 * Sound cells indexed by sound id. loadSounds fills 0-4, 6-10, 12 and 19-29 and leaves the
	 * rest null.
	 */
	public Cell[] cells;
	public boolean[] tutorials;
	public int[] highScores;
	public CStringBuffer[] highScoreNames;

	/**
	 * Sprite cache indexed by sprite id 0-31. getSprite fills a slot and releaseSprite clears it.
	 */
	public ObjectDecoder[] cachedSprites;
	public boolean effectsOn;
	public boolean vibrateOn;
	public boolean askLanguage;
	public boolean savesFound;
	public Throttle stats;
	public int mode;
	public AudioHolder music;
	public int lastRank;
	public boolean scoresAreDefault;
	public boolean nameAccepted;
	public ChunkLoader spriteFactory;
	public short variant;
	public CStringBuffer playerName;
	public boolean needsSave;
	public GameBoard currentLevel;
	public boolean started;
	public int lastTime;
	public Overlay overlay;
	public ChildGroup gameTimeGroup;
	public ChildGroup realTimeGroup;
	public boolean locked;
	/**
	 * Set while sound 1 plays. It blocks all sounds until 39000 ticks pass or stopMusic runs.
	 */
	public boolean busy;
	public boolean needsSaveNames;
	/**
	 * Time banked by frames of 400 ms or more and paid back, at most 50 per frame, by faster ones.
	 */
	public int deferredTime;
	public boolean sameNext;
	public boolean quickPlay;

	public GameScreen2()
	{
		// The names are created before resetDefaults fills them and before the settings file is
		// read into them.
		this.highScoreNames = new CStringBuffer[10];

		/* reserve 10 high score names */

		for (int i = 0; i < 10; i++)
			highScoreNames[i] = new CStringBuffer();

		this.cells = new Cell[30];
		this.tutorials = new boolean[2];
		this.highScores = new int[10];
		this.cachedSprites = new ObjectDecoder[32];
		this.effectsOn = true;
		this.vibrateOn = true;
		this.savesFound = true;
		mode = -1;
		lastRank = -1;
		scoresAreDefault = true;

		/* load UI datafile */

		spriteFactory = new ChunkLoader(GameBoard.toByteString("ui"));

		variant = 1;

		playerName = new CStringBuffer();

		for (int i = 0; i < 2; i++)
			tutorials[i] = true;

		gameTimeGroup = new ChildGroup();
		realTimeGroup = new ChildGroup();

		this.initialize();
		// Defaults go in first, so they stay, and get written out, whenever the settings file is
		// missing or unreadable.
		this.resetDefaults();
		boolean fileExists = true;

		// Save files 0 (settings), 1 and 2 (one per game mode) must all exist. If any is missing,
		// all three are rewritten with defaults and nothing is read.
		for (int i = 0; i < 3; i++)
		{
			/* get save file name */

			CStringBuffer savePath = GameBoard.getDataFilePath((byte)i);
			String pathStr = GameBoard.toJavaString(savePath, 0, GameBoard.stringLength(savePath.bytes));

			/* check if this one exists */

			File saveFile = new File(pathStr);

			if (!saveFile.exists())
			{
				fileExists = false;

				break;
			}
		}

		if (!fileExists)
		{
			/* create default settings file */

			this.createDefaultSave();
			savesFound = false;
		}
		GameBoard.context.randomSeed = (int)SystemClock.uptimeMillis();
		VibrationSettings vib = GameBoard.getVibrationHolder().vibration;

		// Vibration is forced back on at every start; vibrateOn decides whether it is used.
		vib.vibrationEnabled = true;

		// Reads back the layout saveGame writes, field for field. Any change to one must be
		// mirrored in the other.
		if (this.savesFound)
		{
			FileDataBuffer inStream = new FileDataBuffer(GameBoard.getDataFilePath((byte)0), (byte)0);
			boolean readsSucceeded = false;

			if (inStream.valid)
			{
				/* read in device ID */

				/* if the ID is NULL */

				boolean validDevice;

				// A device ID of "NULL" is stored as -1. A file written under a different ID is
				// rejected and replaced with defaults.
				if (GameBoard.getConfigValue(GameBoard.toByteString("DeviceID")).contentEquals(GameBoard.toByteString("NULL")))
					validDevice = inStream.readInt() == -1;
				else
				{
					/* if it's a valid ID, make sure data can be read from this file */

					validDevice = (inStream.readInt() == GameBoard.getConfigValue(GameBoard.toByteString("DeviceID")).parseInt());
				}

				// Only format version 2 is read. Any other version falls through to
				// createDefaultSave.
				if (validDevice)
				{
					/* read in and compare file version number */

					boolean compatible = inStream.readByte() == 2;

					/* check compatibility */

					if (compatible)
					{
						/* read in sound toggle */

						this.effectsOn = (inStream.readByte() == 1);

						/* vibration toggle */

						this.vibrateOn = (inStream.readByte() == 1);

						for (int i = 0; i < 2; i++)
							this.tutorials[i] = inStream.readByte() == 1;

						// An unrecognised variant is ignored and the default of 1 stays;
						// clampVariant later turns it into 11, with askLanguage set.
						short newVariant = (short)inStream.readByte();

						switch (newVariant)
						{
							case 9:
							case 11:
							case 12:
							case 14:
							case 19:
							case 26:
							case 28:
							case 29:
							case 30:
							case 31:
							case 4137:
							case 8233:
							{
								this.variant = newVariant;
								needsSave = true;
							}
						}
						CStringBuffer name;
						int length;

						for (int i = 0; i < 10; i++)
						{
							/* read in score */

							this.highScores[i] = inStream.readInt();

							/* read in name */

							name = highScoreNames[i];

							/* read characters */

							length = inStream.readShort();

							// One extra byte holds the terminator, which saveGame does not store.
							// A length of 0 gives just the terminator.
							byte[] nameBuffer = new byte[length + 1];

							if (length != 0)
							{
								System.arraycopy(inStream.buffer, inStream.position, nameBuffer, 0, length);
								inStream.position += length;
							}

							/* write NULL terminator to make this a C string */

							nameBuffer[length] = (byte)'\0';

							name.copyFrom(new CStringBuffer(nameBuffer));
						}

						/* read in scoresAreDefault */

						scoresAreDefault = inStream.readByte() == 1;

						/* read in last mode */

						mode = inStream.readByte();

						readsSucceeded = true;
					}
				}
			}

			/* flush streams */

			inStream.flush();

			// Also reached when the file could not be opened, so a bad file is overwritten rather
			// than read again on every start.
			if (!readsSucceeded)
				this.createDefaultSave();
		}
		// Must run before clampVariant, which replaces 1 and 2 with 11.
		if (variant == 2 || variant == 1)
			askLanguage = true;

		this.clampVariant();
		music = GameBoard.getPlayer().slots[0];

		this.loadSounds();

		// 20 opens the ActionHandler scene. 19 opens the TimedBattleState scene and marks started.
		if (askLanguage)
			this.onCommand(20);
		else
			this.onCommand(19);

		this.stats = new Throttle();
	}

	/**
	 * Builds sprite id with its first numLinks link ids as children. Each child is fetched through
	 * getSprite, so a shared child is cached once. Unused link slots are passed as -1 and never
	 * read, and numLinks must not exceed 6.
	 */
	private ObjectDecoder buildSprite(int id, boolean immediate, int numLinks, byte link1, byte link2, byte link3, byte link4, byte link5, byte link6)
	{
		ObjectDecoder sprite;
		byte[] ids = new byte[]{link1, link2, link3, link4, link5, link6};
		sprite = spriteFactory.newReader(id);

		/* set number of child frames */

		sprite.childCount = numLinks;

		/* create child array with the specified size */

		sprite.children = new ObjectDecoder[sprite.childCount];

		/* recurse */

		for (int i = 0; i < numLinks; i++)
		{
			/* pull child sprite */

			ObjectDecoder child = this.getSprite(ids[i], immediate);

			/* attach */

			sprite.children[i] = child;
		}
		return sprite;
	}

	/**
	 * Sprites 1-4 are built from variant-specific frames (see getSpriteId), so they are dropped
	 * even when the variant does not change.
	 */
	private void setVariant(short newVariant)
	{
		this.releaseSprite((byte)2);
		this.releaseSprite((byte)4);
		this.releaseSprite((byte)3);
		this.releaseSprite((byte)1);

		// Only a real change drops sprites 28 and 29 and rebinds the cells taken from them.
		if (variant != newVariant)
		{
			switch (newVariant)
			{
				case 9:
				case 11:
				case 12:
				case 14:
				case 19:
				case 26:
				case 28:
				case 29:
				case 30:
				case 31:
				case 4137:
				case 8233:
				{
					variant = newVariant;
					needsSave = true;
				}
			}
			this.releaseSprite((byte)29);
			this.releaseSprite((byte)28);
			loadSounds();
		}
		// Once started, this returns through command 1. Before that, the TimedBattleState scene is
		// reopened.
		if (started)
			this.onCommand(1);
		else
			this.onCommand(19);
	}

	/**
	 * Maps a variant-dependent sprite id to its frame id. Within a variant, ids 1, 2, 4 and 28
	 * each get their own frame, and any other id gets the middle one. With variant 11, id 4 gives
	 * 40 and id 3 gives 39. Any variant other than 9, 11, 12, 14 and 19 gives -1.
	 */
	private static byte getSpriteId(byte spriteId)
	{
		int framesId = -1;
		GameScreen2 parent = (GameScreen2)GameBoard.context.world;

		switch (parent.variant)
		{
		case 9:
			framesId = (spriteId == 1) ? 32 : ((spriteId == 2) ? 33 : ((spriteId == 4) ? 35 : ((spriteId == 28) ? 36 : 34)));

			break;

		case 11:
			framesId = (spriteId == 1) ? 37 : ((spriteId == 2) ? 38 : ((spriteId == 4) ? 40 : ((spriteId == 28) ? 41 : 39)));

			break;

		case 12:
			framesId = (spriteId == 1) ? 42 : ((spriteId == 2) ? 43 : ((spriteId == 4) ? 45 : ((spriteId == 28) ? 46 : 44)));

			break;

		case 14:
			framesId = (spriteId == 1) ? 47 : ((spriteId == 2) ? 48 : ((spriteId == 4) ? 50 : ((spriteId == 28) ? 51 : 49)));

			break;

		case 19:
			framesId = (spriteId == 1) ? 52 : ((spriteId == 2) ? 53 : ((spriteId == 4) ? 55 : ((spriteId == 28) ? 56 : 54)));

			break;
		}
		return (byte)framesId;
	}

	/**
	 * Turns the startup variants 1 and 2 into 11. Any listed variant is kept as is but flagged, so
	 * the settings get rewritten.
	 */
	private void clampVariant()
	{
		if (variant == 2 || variant == 1)
		{
			variant = 11;
			needsSave = true;
		}
		else
		{
			switch (variant)
			{
			case 9:
			case 11:
			case 12:
			case 14:
			case 19:
			case 26:
			case 28:
			case 29:
			case 30:
			case 31:
			case 4137:
			case 8233:
				needsSave = true;
			}
		}
	}

	/**
	 * Must follow any release of sprite 29 or 30, since the cells hold objects taken from them.
	 */
	private void loadSounds()
	{
		ObjectDecoder sprite = this.getSprite((byte)30, false);
		cells[1] = (Cell)sprite.getValue(0);
		sprite = this.getSprite((byte)29, false);
		cells[0] = (Cell)sprite.getValue(1);
		cells[2] = (Cell)sprite.getValue(0);
		cells[3] = (Cell)sprite.getValue(9);
		cells[4] = (Cell)sprite.getValue(8);
		cells[6] = (Cell)sprite.getValue(1);
		cells[7] = (Cell)sprite.getValue(2);
		cells[8] = (Cell)sprite.getValue(3);
		cells[9] = (Cell)sprite.getValue(4);
		cells[10] = (Cell)sprite.getValue(5);
		cells[12] = (Cell)sprite.getValue(6);
		cells[19] = (Cell)sprite.getValue(11);
		cells[20] = (Cell)sprite.getValue(12);
		cells[24] = (Cell)sprite.getValue(15);
		cells[25] = (Cell)sprite.getValue(16);
		cells[26] = (Cell)sprite.getValue(17);
		cells[27] = (Cell)sprite.getValue(18);
		cells[28] = (Cell)sprite.getValue(7);
		cells[29] = (Cell)sprite.getValue(19);
		cells[22] = (Cell)sprite.getValue(13);
		cells[21] = (Cell)sprite.getValue(14);
		cells[23] = (Cell)sprite.getValue(10);
	}

	/**
	 * Relies on popScreen eventually clearing currentScreen; until then this does not
	 * return.
	 */
	private void closeAllScreens()
	{
		/* keep transitioning until no screen is active */

		while (currentScreen != null)
			GameBoard.popScreen(24);
	}

	/**
	 * Writes the settings, forced through needsSave, then a fresh 96-byte game file for each mode
	 * in the layout saveLevel uses.
	 */
	private void createDefaultSave()
	{
		needsSave = true;
		this.saveGame();

		/* write default contents to both game save files */

		FileDataBuffer mode2File = new FileDataBuffer(GameBoard.getDataFilePath((byte)2), (byte)1);
		FileDataBuffer mode1File = new FileDataBuffer(GameBoard.getDataFilePath((byte)1), (byte)1);

		// onCommand 80/83 reads a first byte of 1 as "no game to resume".
		mode2File.scratch[0] = 1;
		mode2File.read(mode2File.scratch, 1);
		mode1File.scratch[0] = 1;
		mode1File.read(mode1File.scratch, 1);

		// The 71 zeros cover the seven remaining header bytes and the 64 gems, so 1 + 71 = 72
		// bytes come before the four ints.
		for (int i = 0; i < 71; i++)
		{
			mode2File.scratch[0] = 0;
			mode2File.read(mode2File.scratch, 1);
			mode1File.scratch[0] = 0;
			mode1File.read(mode1File.scratch, 1);
		}

		for (int i = 0; i < 4; i++)
		{
			mode2File.writeInt(0);

			mode1File.writeInt(0);
		}

		mode2File.scratch[0] = 0;
		mode2File.read(mode2File.scratch, 1);

		// Stats block: phase 0, mode 2, then time limit, tick count and value, all 0.
		mode2File.scratch[0] = 2;
		mode2File.read(mode2File.scratch, 1);

		mode2File.writeShort((short)0);

		mode2File.writeShort((short)0);

		mode2File.writeShort((short)0);

		mode1File.scratch[0] = 0;
		mode1File.read(mode1File.scratch, 1);

		mode1File.scratch[0] = 2;
		mode1File.read(mode1File.scratch, 1);

		mode1File.writeShort((short)0);

		mode1File.writeShort((short)0);

		mode1File.writeShort((short)0);

		/* write all values to disk */

		mode2File.flush();
		mode1File.flush();
	}

	/**
	 * Returns the cached sprite for spriteId and builds it on first use. Every id from 0 to 31 has
	 * a recipe.
	 */
	public final ObjectDecoder getSprite(byte spriteId, boolean immediate)
	{
		boolean notLoaded = false;
		ObjectDecoder sprite = cachedSprites[spriteId];

		if (sprite == null)
		{
			switch (spriteId)
			{
				case 0:
				case 5:
				case 6:
				case 7:
				case 8:
				{
					sprite = spriteFactory.newReader(spriteId);

					break;
				}

				case 1:
				case 28:
				{
					sprite = spriteFactory.newReader(GameScreen2.getSpriteId(spriteId));

					break;
				}

				case 2:
				case 3:
				case 4:
				{
					sprite = this.buildSprite(GameScreen2.getSpriteId(spriteId), immediate, 1, (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 9:
				{
					sprite = this.buildSprite(spriteId, immediate, 5, (byte)7, (byte)8, (byte)0, (byte)5, (byte)6, (byte)-1);

					break;
				}

				case 11:
				{
					sprite = this.buildSprite(spriteId, immediate, 2, (byte)9, (byte)2, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 26:
				case 27:
				{
					sprite = this.buildSprite(spriteId, immediate, 2, (byte)9, (byte)5, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 10:
				{
					sprite = this.buildSprite(spriteId, immediate, 2, (byte)8, (byte)3, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 12:
				case 13:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				{
					sprite = this.buildSprite(spriteId, immediate, 2, (byte)9, (byte)11, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 14:
				{
					sprite = this.buildSprite(spriteId, immediate, 2, (byte)9, (byte)3, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 29:
				{
					sprite = this.buildSprite(28, immediate, 1, (byte)28, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 30:
				{
					sprite = spriteFactory.newReader(30);

					break;
				}

				case 16:
				{
					sprite = this.buildSprite(spriteId, immediate, 3, (byte)9, (byte)11, (byte)4, (byte)-1, (byte)-1, (byte)-1);

					break;
				}

				case 15:
				{
					sprite = this.buildSprite(spriteId, immediate, 4, (byte)9, (byte)14, (byte)10, (byte)3, (byte)-1, (byte)-1);

					break;
				}

				case 31:
				{
					sprite = this.buildSprite(spriteId, immediate, 4, (byte)9, (byte)6, (byte)5, (byte)2, (byte)-1, (byte)-1);

					break;
				}
			}
		}
		// States 0 and 6 mean not loaded. With immediate set, the load is queued on
		// GameBoard.context.pendingLoads; otherwise it runs right away.
		notLoaded = (sprite.state == 6 || sprite.state == 0);

		if (notLoaded && !sprite.isDone())
		{
			if (immediate)
			{
				/* schedule the sprite to load */

				sprite.state = 1;
				GameBoard.context.pendingLoads.addElement(sprite);
			}
			else
			{
				sprite.state = 1;
				sprite.load();
			}
		}
		// Every fetch rewinds the read index, so callers always start from value 0.
		sprite.nextValueIndex = 0;
		cachedSprites[spriteId] = sprite;
		return sprite;
	}

	/**
	 * Cancels a queued load or drops the loaded values. The cache slot is always cleared, so the
	 * next getSprite rebuilds the sprite.
	 */
	public final void releaseSprite(byte spriteId)
	{
		ObjectDecoder sprite = cachedSprites[spriteId];

		/* if the current controller exists */

		if (sprite != null)
		{
			/* if the loader has finished loading or is in the process of loading */

			if (sprite.isDone() || (sprite.state != 6 && sprite.state != 0))
			{
				// A state other than 0 or 6 means the sprite is still queued, so it is taken off
				// GameBoard.context.pendingLoads instead of having its values wiped.
				boolean notQueued = (sprite.state == 6 || sprite.state == 0);

				if (!notQueued)
				{
					/* remove the child object from the queue */

					GameBoard.context.pendingLoads.removeElement(sprite);

					/* reset the loader state */

					sprite.state = 0;
				}
				else
				{
					/* wipe the loaded objects */

					sprite.values = null;

					sprite.state = 0;
				}
			}
		}
		cachedSprites[spriteId] = null;
	}

	public final void queueEvent(Entity entity, boolean gameTime)
	{
		if (gameTime)
			gameTimeGroup.addChild(entity);
		else
			realTimeGroup.addChild(entity);
	}

	/**
	 * Plays the sound soundId. Returns true only when enabled, with effects on, no lock active and
	 * an existing cell.
	 */
	public final boolean playSound(int soundId, boolean enabled)
	{
		/* see if we've waited long enough */

		if (busy && (GameBoard.context.world.clock.position - lastTime) >= 39000)
			busy = false;

		if (enabled && (effectsOn && !busy))
		{
			Cell cell = cells[soundId];

			if (cell != null)
			{
				// Sound 1 locks further sounds until the timeout above passes or stopMusic runs.
				if (soundId == 1)
				{
					busy = true;

					lastTime = GameBoard.context.world.clock.position;
				}

				music.player.load(cell);
				music.player.start();
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches a menu command. Commands that build a scene push it at the end; the others change
	 * state or continue the current transition.
	 */
	public final void onCommand(int id)
	{
		SceneController scene = null;
		GameBoard.context.world.setFocus(this);

		switch (id)
		{

		case -126:
		{
			this.setVariant((short)29);
			break;
		}

		case -125:
		{
			this.setVariant((short)8233);
			break;
		}

		case -124:
		{
			this.setVariant((short)4137);
			break;
		}

		case -123:
		{
			this.setVariant((short)31);
			break;
		}

		case -122:
		{
			this.setVariant((short)30);
			break;
		}

		case -121:
		{
			this.setVariant((short)28);
			break;
		}

		case -120:
		{
			this.setVariant((short)26);
			break;
		}

		case 80:
		case 83:
		{
			// 83 reads game file 1 and 80 reads game file 2, the same files saveLevel writes for
			// modes 1 and 2.
			int gameFile = (id == 83) ? 1 : 2;

			/* read in the state of the game mode */

			FileDataBuffer dataReader = new FileDataBuffer(GameBoard.getDataFilePath((byte)gameFile), (byte)0);
			// A first byte of 0 opens the GameLevel prompt offering id+1 and id+2. A first byte of
			// 1, or an unreadable file, goes straight to id+1.
			boolean canResume = dataReader.valid && dataReader.readByte() == 0;

			/* close the reader */

			dataReader.flush();

			if (canResume)
				scene = new GameLevel((byte)20, 31, 32, 9, 4, 6, 1, true, (id + 1), (id + 2), 1, false, true);
			else
				this.onCommand(id + 1);
			break;
		}
		case 81:
		case 84:
		case 82:
		case 85:
		{
			boolean restart = false;
			int mode = 1;

			// 82 and 85 start without touching the file. 81 and 84 first set its first byte to 1
			// so it is no longer offered for resume. 81/82 use mode 2 and 84/85 use mode 1.
			restart = (id == 82 || id == 85);
			mode = (id == 82 || id == 81) ? 2 : 1;

			if (!restart)
			{
				FileDataBuffer outStream = new FileDataBuffer(GameBoard.getDataFilePath((byte)mode), (byte)1);

				if (outStream.valid)
				{
					outStream.scratch[0] = 1;
					outStream.read(outStream.scratch, 1);
				}
				outStream.flush();
			}
			// The previous scene must be gone before the new board is built.
			this.closeAllScreens();
			this.releaseSprite((byte)11);
			this.mode = mode;
			needsSave = true;
			currentLevel = null;
			/* construct game board */

			currentLevel = new GameBoard(mode, true, restart);

			/* transition to game UI */

			scene = new PlayScreen((byte)15);
			break;
		}
		case -79:
		{
			GameBoard.popScreen(id);
			break;
		}

		case 19:
		{
			started = true;

			scene = new TimedBattleState((byte)26);

			break;
		}

		case 126:
		case 127:
		{
			scene = new GameLevel((byte)20, 40, 41, 9, 4, 6, 1, true, 2, (id == 127) ? 1 : 91, 1, false, true);

			break;
		}

		case 91:
		{
			scene = new SceneController((byte)24);

			break;
		}
		// Falls through into case 1 after saving.
		case 17:
		{
			/* save settings, then continue as for 1 */

			this.saveGame();
		}
		case 1:
		case 94:
		{
			GameBoard.popScreen(0);

			break;
		}

		case -87:
		case 2:
		{
			this.releaseSprite((byte)14);
			this.releaseSprite((byte)10);
			this.releaseSprite((byte)3);

			this.closeAllScreens();

			scene = new ResultScreen((byte)17, true);

			break;
		}

		case 10:
		{
			scene = new GameLevel((byte)20, 38, 39, 4, 0, 6, 98, false, 0, 0, 0);

			break;
		}

		case 16:
		{
			scene = new GameplayState((byte)16, true);

			break;
		}

		case 20:
		{
			boolean firstStart;

			// Before the first start, pending scenes are flushed and the variant is normalised.
			// After it, only sprite 11 is released.
			if (!started)
			{
				this.closeAllScreens();
				this.clampVariant();
				firstStart = true;
			}
			else
			{
				this.releaseSprite((byte)11);
				firstStart = false;
			}
			scene = new ActionHandler((byte)31, true, firstStart);
			break;
		}

		case -105:
		{
			scene = new LevelMenu((byte)22, 0, 12, 122);
			break;
		}

		case 14:
		{
			scene = new EditorScreen((byte)18);

			break;
		}

		case -136:
		{
			scene = new ResultScreen((byte)21, true);

			break;
		}

		case 18:
		{
			this.releaseSprite((byte)14);
			this.releaseSprite((byte)10);
			this.releaseSprite((byte)3);

			this.closeAllScreens();

			scene = new ResultScreen((byte)19, true);

			break;
		}

		case 90:
		{
			this.closeAllScreens();

			// currentLevel must be set here. Boards whose game is over go to MenuScreen.
			if (!currentLevel.gameOver)
			{
				this.releaseSprite((byte)11);

				scene = new PlayScreen((byte)15);
			}
			else
				scene = new MenuScreen((byte)25);
			break;
		}

		case 118:
		{
			this.setVariant((short)11);

			break;
		}

		case 119:
		{
			this.setVariant((short)12);

			break;
		}

		case 120:
		{
			this.setVariant((short)14);

			break;
		}

		case 122:
		{
			this.setVariant((short)9);

			break;
		}

		case 123:
		{
			this.setVariant((short)19);

			break;
		}

		case -97:
		case -96:
		{
			GameBoard.popScreen(0);

			nameAccepted = (id == -96);

			break;
		}

		case 15:
		{
			scene = new SceneController((byte)13);

			break;
		}

		case 92:
		{
			scene = new GameLevel((byte)20, 36, 37, 9, 4, 6, 1, true, 1, 88, 0, false, true);

			break;
		}

		case 102:
		{
			this.closeAllScreens();

			this.releaseSprite((byte)14);
			this.releaseSprite((byte)10);
			this.releaseSprite((byte)3);

			scene = new MenuScreen((byte)25);

			break;
		}

		case 86:
		{
			scene = new ScoreboardState((byte)23);

			break;
		}

		case 21:
		{
			scene = new GameLevel((byte)20, 27, 28, 9, 4, 6, 1, true, 1, 6, 1, false, true);

			break;
		}
		}
		if (scene != null)
		{
			/* get the current scene */

			SceneController lastScene = (SceneController)(((GameScreen2)GameBoard.context.world).currentScreen);

			// With no current scene, sameNext keeps its previous value.
			if (lastScene != null)
			{
				/* determine whether or not this one is the same as the last one */

				sameNext = (lastScene.sceneType == scene.sceneType);
			}
			GameBoard.showScreen((byte)2, scene, -2);
		}
	}

	/**
	 * realTimeGroup always gets the raw elapsed time. gameTimeGroup gets it capped, with the time
	 * held back by a slow frame paid out in deferredTime.
	 */
	@Override
	public final void onMove(int time, int elapsed)
	{
		realTimeGroup.onMove(time, elapsed);

		if (elapsed < 400)
		{
			int leftover = 0;

			// Pays back at most 50 per move: with 120 banked, elapsed gets +50 and 70 remain.
			if (deferredTime > 50)
			{
				deferredTime -= (leftover = 50);
			}
			else
			{
				leftover = deferredTime;
				deferredTime = 0;
			}
			gameTimeGroup.onMove(time, (leftover + elapsed));
		}
		else
		{
			if (currentLevel != null)
			{
				// Banks only in phase 1, where elapsed = 500 adds (500 - 200) / 2 = 150.
				// gameTimeGroup then gets elapsed fixed at 200.
				if (currentLevel.phase == 1)
					this.deferredTime += ((elapsed - 200) >> 1);
			}
			gameTimeGroup.onMove(time, 200);
		}
	}

	public final void vibrateFor(int millis, boolean enabled)
	{
		// Sound is stopped even when vibration is off or enabled is false.
		this.stopMusic();

		if (vibrateOn && enabled)
		{
			VibrationSettings vib = GameBoard.getVibrationHolder().vibration;

			if (vib.vibrationEnabled)
			{
				vib.vibrator.vibrate(millis);
				SystemClock.uptimeMillis();
			}
		}
	}

	public final void removeEvent(Entity entity, boolean gameTime)
	{
		if (gameTime)
			gameTimeGroup.removeChild(entity);
		else
			realTimeGroup.removeChild(entity);
	}

	/**
	 * Setting any index other than 0 also sets index 0 to the same value.
	 */
	public final void setTutorial(int index, boolean on)
	{
		tutorials[index] = on;

		if (index != 0)
			tutorials[0] = on;
	}

	/**
	 * index is 1-based here, unlike in setTutorial, and locked forces false.
	 */
	public final boolean isTutorialOn(int index)
	{
		return tutorials[index - 1] && !locked;
	}

	@Override
	public final boolean handleEvent(LayoutNode target, int type, int param)
	{
		// -68 unloads the sound, notifies the current scene with -109 at most once (guarded by
		// closeNotified), then finishes.
		if (type == -68)
		{
			if (music != null)
				music.player.load(null);
			GameScreen current = GameBoard.context.world;

			if (!current.closeNotified)
			{
				LayoutNode screen = current.currentScreen;

				if (screen != null)
					screen.dispatchEvent(screen, -109, -1);
				current.closeNotified = true;
			}
			GameBoard.activity.finish();
		}
		return super.handleEvent(target, type, param);
	}

	/**
	 * Writes the board to the game file for its mode; tutorial boards and mode 3 are never saved.
	 * The layout is 8 header bytes, 64 gems, 4 ints, 2 stat bytes and 3 shorts, 96 bytes in all,
	 * matching createDefaultSave.
	 */
	public final void saveLevel()
	{
		GameBoard board = currentLevel;

		if (board != null)
		{
			if (!currentLevel.isTutorial && currentLevel.gameMode != 3)
			{
				if (board.view != null)
				{
					// currentEffect 3 clears the board before it is written.
					if (board.view.currentEffect == 3)
						board.clearBoard();
				}
				GameScreen2 world = (GameScreen2)GameBoard.context.world;
				FileDataBuffer outStream = new FileDataBuffer(GameBoard.getDataFilePath((byte)board.gameMode), (byte)1);

				// onCommand 80/83 reads this back, and a 0 there offers a resume.
				outStream.scratch[0] = (byte)(board.gameOver ? 1 : 0);
				outStream.read(outStream.scratch, 1);

				/* board data */

				outStream.scratch[0] = (byte)(board.debugMode ? 1 : 0);
				outStream.read(outStream.scratch, 1);
				outStream.scratch[0] = (byte)board.gameMode;
				outStream.read(outStream.scratch, 1);
				outStream.scratch[0] = (byte)board.hintIndex;
				outStream.read(outStream.scratch, 1);
				// The byte and short casts keep only the low bits, so a level of 300 is stored as
				// 44.
				outStream.scratch[0] = (byte)board.level;
				outStream.read(outStream.scratch, 1);
				outStream.scratch[0] = (byte)board.longestRun;
				outStream.read(outStream.scratch, 1);
				outStream.scratch[0] = (byte)board.selected[0];
				outStream.read(outStream.scratch, 1);
				outStream.scratch[0] = (byte)board.selected[1];
				outStream.read(outStream.scratch, 1);

				/* board data */

				for (int i = 0; i < 64; i++)
				{
					outStream.scratch[0] = (byte)board.gems[i];
					outStream.read(outStream.scratch, 1);
				}

				/* serialize */

				outStream.writeInt(board.chainCount);
				outStream.writeInt(board.cascadeTotal);
				outStream.writeInt(board.linesCleared);
				outStream.writeInt(board.score);

				/* stats data */

				Throttle stats = world.stats;

				outStream.scratch[0] = (byte)stats.phase;
				outStream.read(outStream.scratch, 1);
				outStream.scratch[0] = (byte)stats.mode;
				outStream.read(outStream.scratch, 1);
				outStream.writeShort((short)stats.timeLimit);
				outStream.writeShort((short)stats.tickCount);
				outStream.writeShort((short)stats.value);

				/* finish writing data to disk */

				outStream.flush();
			}
		}
	}

	/**
	 * Writes only when needsSave is set and clears it afterwards. The layout is device int,
	 * version 2, effects, vibrate, two tutorial flags, variant, ten score/name pairs,
	 * scoresAreDefault, then mode.
	 */
	public final void saveGame()
	{
		if (needsSave)
		{
			FileDataBuffer outStream = new FileDataBuffer(GameBoard.getDataFilePath((byte)0), (byte)1);
			// True when the ID is "NULL", which is stored as -1.
			boolean nullDevice = GameBoard.getConfigValue(GameBoard.toByteString("DeviceID")).contentEquals(GameBoard.toByteString("NULL"));

			if (nullDevice)
				outStream.writeInt(-1);
			else
				outStream.writeInt(GameBoard.getConfigValue(GameBoard.toByteString("DeviceID")).parseInt());
			outStream.scratch[0] = 2;
			outStream.read(outStream.scratch, 1);

			/* write sound toggle */

			outStream.scratch[0] = (byte)(this.effectsOn ? 1 : 0);
			outStream.read(outStream.scratch, 1);

			/* write vibrate toggle */

			outStream.scratch[0] = (byte)(this.vibrateOn ? 1 : 0);
			outStream.read(outStream.scratch, 1);

			/* write the two tutorial flags to disk */

			for (int i = 0; i < 2; i++)
			{
				outStream.scratch[0] = (byte)(this.tutorials[i] ? 1 : 0);
				outStream.read(outStream.scratch, 1);
			}

			/* write variant to disk */

			outStream.scratch[0] = (byte)variant;
			outStream.read(outStream.scratch, 1);

			/* write out all high scores */

			for (int i = 0; i < 10; i++)
			{
				/* write high score */

				outStream.writeInt(highScores[i]);

				/* name */

				CStringBuffer name = highScoreNames[i];
				// Only the bytes before the terminator are stored; the reader appends it again.
				int length = GameBoard.stringLength(name.bytes);

				/* write out size */

				outStream.writeShort((short)length);

				/* if the string length is not zero */

				if (length != 0)
				{
					/* write out to disk */

					outStream.read(name.bytes, length);
				}

			}

			/* write scoresAreDefault to disk */

			outStream.scratch[0] = (byte)(scoresAreDefault ? 1 : 0);
			outStream.read(outStream.scratch, 1);

			/* write last mode to disk */

			outStream.scratch[0] = (byte)mode;
			outStream.read(outStream.scratch, 1);

			/* we don't need to save again */

			outStream.flush();
			needsSave = false;
		}
	}

	/**
	 * Entries 0-4 and 5-9 each hold the same descending five scores.
	 */
	public final void resetDefaults()
	{
		/* prefill high score tables with default names and scores */

		highScoreNames[0].copyFrom(GameBoard.toByteString("ORION"));
		highScoreNames[1].copyFrom(GameBoard.toByteString("VEGA"));
		highScoreNames[2].copyFrom(GameBoard.toByteString("LYRA"));
		highScoreNames[3].copyFrom(GameBoard.toByteString("NOVA"));
		highScoreNames[4].copyFrom(GameBoard.toByteString("RIGEL"));
		highScoreNames[5].copyFrom(GameBoard.toByteString("ATLAS"));
		highScoreNames[6].copyFrom(GameBoard.toByteString("CYGNUS"));
		highScoreNames[7].copyFrom(GameBoard.toByteString("DRACO"));
		highScoreNames[8].copyFrom(GameBoard.toByteString("SIRIUS"));
		highScoreNames[9].copyFrom(GameBoard.toByteString("ALTAIR"));

		highScores[0] = 10000;
		highScores[1] = 5500;
		highScores[2] = 3000;
		highScores[3] = 1500;
		highScores[4] = 500;
		highScores[5] = 10000;
		highScores[6] = 5500;
		highScores[7] = 3000;
		highScores[8] = 1500;
		highScores[9] = 500;
		scoresAreDefault = true;
	}

	/**
	 * Also releases the button-1 lock. A player in state 0 is left alone.
	 */
	public final void stopMusic()
	{
		busy = false;
		MusicPlayer musicPlayer = music.player;

		if (musicPlayer.state != 0)
		{
			musicPlayer.player.pause();

			musicPlayer.player.seekTo(0);

			musicPlayer.state = 1;
		}
	}

	/**
	 * Created on first request and reused afterwards.
	 */
	public final Overlay getOverlay()
	{
		if (overlay == null)
			overlay = new Overlay();
		return overlay;
	}

	/**
	 * Scenes attach here; the world itself is the root, so LayoutNode.isAttached holds for them.
	 */
	public final GroupNode getRootGroup()
	{
		return this;
	}

	/**
	 * Hooks the world clock into the frame tick: onMove passes realTimeGroup the raw time, which
	 * then also advances the clock and every animation started on it.
	 */
	private void initialize()
	{
		realTimeGroup.addChild(clock);
	}
}
