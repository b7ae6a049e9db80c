/*
 * Runs a menu-and-puzzle game on an lcdui canvas. Each frame, the run loop calls update to act on
 * the last key, steps the camera animation, then repaints through paintContent. Each scene is a
 * row of table: a title text, left and right soft-key texts, then list entries, where values above
 * 100 pick an item image at value - 101. setScene resets the cursor and list state from that row.
 * Puzzle levels load object meshes and a slot sequence; canPlace, tryPlace and undo grow or shrink
 * placedOrder and usedMask, which are passed to renderScene. loadMainAssets must run first, as the
 * constructor does, and loadLevel must run before any scene from 15 up is shown.
 */
package DaVinci;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run loops forever, so it needs a thread of its own. keyPressed and keyReleased write keyAction
 * and keyState from key events while run reads them.
 */
final class GameCanvas extends BaseCanvas3D implements Runnable
{
	private MainMIDlet midlet;
	/**
	 * Action code from the last key press (see mapKey). run clears it after each update, so a
	 * press acts on one frame only.
	 */
	private int keyAction;
	/**
	 * Bitmask of the key held now: 1 fire, 2 left, 4 right, 8 up, 16 down, 32 key 1, 64 key 7.
	 * keyPressed replaces it rather than adding bits, so only one key counts as held.
	 */
	private int keyState;
	private int frameCount;
	private long lastFpsTime;
	/**
	 * paintContent draws nothing while this is false; loadLevel clears it for the whole load.
	 */
	boolean running = true;
	boolean paused = false;
	/**
	 * hidePending and resumePending are set by pause and resume and consumed by the next run
	 * frame, which stops or restarts music there.
	 */
	boolean resumePending = false;
	boolean hidePending = false;
	/**
	 * Set when no language is stored yet, so the title leads to language choice (scene 12) instead
	 * of scene 13.
	 */
	boolean firstRun = false;

	/**
	 * One row per scene, indexed by scene number: [0] title text, [1] left soft-key text, [2]
	 * right soft-key text, each -1 for none. Entries from [3] are list items: text indices or,
	 * above 100, item images at value - 101. Several cells are rewritten at run time: settings
	 * labels by setMode and setSoundEnabled, level titles by loadLevel and level icons by
	 * setScene.
	 */
	int[][] table =
	{
		{-1, -1, -1, 46},
		{-1, -1, -1, 47},
		{19, 5, 6, 0, 1, 2, 3, 4},
		{2, 5, 7, 14, 16},
		{3, 5, 7, 39},
		{4, 5, 7, 37},
		{20, 5, 7, 21, 22},
		{17, 5, 7, 18, 14, 3, 13},
		{16, 5, 7, 101, 102, 103, 104, 105, 106},
		{1, 5, 7, 107, 108, 109, 110, 111},
		{10, 5, 7, 11},
		{0, 5, 7, 8, 9},
		{-1, -1, -1, 101, 102, 103, 104, 105, 106},
		{2, -1, -1, 14, 18},
		{50, 7, -1},
		{50, 7, 23},
		{50, 5, 23, 28, 26, 27},
		{24, 6, 23},
		{24, 5, 23, 31, 30, 29},
		{38, 6, 35},
		{30, 7, 23},
		{30, 7, 23, 25, 27},
		{28, 7, 32},
		{33, 7, -1},
		{34, 7, -1},
		{40, 5, -1, 41},
	};

	private int scroll = 0;
	private int selectedIndex = -1;
	/**
	 * Count of objects in the loaded level; placeAll may lower it to the number actually placed.
	 */
	private int objectCount = -2;
	private int placedCount = 0;
	/**
	 * One bit per placed item index, so item indices must stay below 32.
	 */
	private int usedMask = 0;
	private int level = 0;
	/**
	 * placedOrder lists placed items in placing order, with -1 for free places. slots is the
	 * level's required sequence: item index, plus 100 for a flagged slot, and a negative value
	 * ending it early. order is the browsing order for the unplaced-item picker.
	 */
	private int[] placedOrder;
	private int[] slots;
	private int[] order;
	/**
	 * True when a level was opened from level select (scene 9): all items are placed at once,
	 * order is not shuffled, and completion neither advances nor saves the level.
	 */
	private boolean shuffleMode = false;

	private Image titleImage;
	private Image tileImage;
	private Image boardImage;
	private Image headerImage;
	private Image footerImage;
	private Image wideFooterImage;
	private Image overlayImage;
	private Image previewImage;
	private Image itemImages[] = new Image[12];
	private Image borderImages[] = new Image[6];
	private int borderFrame = 0;
	private byte sounds[][] = new byte[6][];
	private int soundIndex;
	/**
	 * Read from anim[0]; the z-axis values in anim are scaled by it.
	 */
	private int speed = 400;
	private String[][] texts;
	/**
	 * Tuning ints from main.tmr: [0] speed, then three axes of seven ints. Axis k uses 7k+1
	 * current, 7k+2 target, 7k+3 and 7k+4 the clamp range, 7k+5 move step, 7k+6 approach speed and
	 * 7k+7 reset value. Entries 22 to 31 hold the margins, level count, language count and six
	 * image ids.
	 */
	private int[] anim;
	private int languageCount;
	private int levelMax;
	private int marginX = 5, marginY = 5;
	/**
	 * currentScene is -1 and returnScene -2 until the first setScene.
	 */
	private int currentScene = -1;
	private int returnScene = -2;
	/**
	 * Selected entry of a list, or the first visible line in a scrollable text scene.
	 */
	private int cursor = 0;
	private int itemCount = 0;
	/**
	 * Slide-in offset for menu entries. setScene sets 100 below scene 15, drawScene subtracts 20
	 * per frame, and soft-key labels show only once it reaches 0.
	 */
	private int animOffset = 0;
	private int scrollMax = 0;
	private int visibleRows = 0;
	private int cooldown = 0;
	/**
	 * Time after which update acts as if fire was pressed; 0 means none.
	 */
	private long timeoutAt = 0;
	private boolean scrollable = false;

	/**
	 * While paused, any key only resumes and is not passed on. Otherwise the mapped action is
	 * stored, and for moves, fire and keys 1 and 7 so is the held-key bit; other keys leave
	 * keyState as it was.
	 */
	public final void keyPressed(int keyCode)
	{
		if (paused)
		{
			resume();
			return;
		}
		keyAction = mapKey(keyCode);
		switch (keyAction)
		{
			case -1:
				keyState = 8;
				break;
			case -2:
				keyState = 16;
				break;
			case -3:
				keyState = 2;
				break;
			case -4:
				keyState = 4;
				break;
			case -5:
				keyState = 1;
				break;
			case KEY_NUM1:
				keyState = 32;
				break;
			case KEY_NUM7:
				keyState = 64;
				break;
		}
	}

	public final void keyReleased(int keyCode)
	{
		keyState = 0;
	}

	/**
	 * Folds key codes into one set: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key,
	 * -7 right soft key. Keys 0, 1, 3, 7 and 9 come back as their own codes. Other codes go
	 * through getGameAction and are returned unchanged if that gives no direction.
	 */
	public final int mapKey(int key)
	{
		if (key == -6)
		{
			return -6;
		}
		if (key == -7)
		{
			return -7;
		}
		switch (key)
		{
			// Star and pound reach the same actions as the soft keys.
			case KEY_POUND:
				return -7;
			case KEY_STAR:
				return -6;
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM3:
			case KEY_NUM7:
			case KEY_NUM9:
				return key;
			case KEY_NUM2:
				return -1;
			case KEY_NUM4:
				return -3;
			case KEY_NUM5:
				return -5;
			case KEY_NUM6:
				return -4;
			case KEY_NUM8:
				return -2;
		}
		switch (getGameAction(key))
		{
			case FIRE:
				return -5;
			case UP:
				return -1;
			case LEFT:
				return -3;
			case RIGHT:
				return -4;
			case DOWN:
				return -2;
		}
		return key;
	}

	public final void showNotify()
	{
	}

	public final void hideNotify()
	{
		pause();
	}

	/**
	 * Called from hideNotify. Music is stopped by the run loop through hidePending, not here;
	 * clearing resumePending cancels a restart not yet done.
	 */
	public final void pause()
	{
		hidePending = true;
		paused = true;
		resumePending = false;
		keyState = 0;
	}

	/**
	 * resumePending makes the run loop restart music on its next frame.
	 */
	public final void resume()
	{
		paused = false;
		resumePending = true;
		keyState = 0;
	}

	/**
	 * Reads main.tmr in a fixed order that must match the file: tuning ints, the strings of each
	 * language, the tile, twelve item images, six border frames, the title, header, footer and
	 * wide footer images, six tunes, then the font. It then applies stored settings and opens the
	 * title scene.
	 */
	public final void loadMainAssets()
	{
		dataReader.openResource("/main.tmr");
		anim = dataReader.readInts();

		speed = anim[0];

		// Scales the z axis (current, target, range, step and reset) by speed; its approach speed,
		// anim[20], is left as read.
		anim[15] *= speed;
		anim[16] *= speed;
		anim[17] *= speed;
		anim[18] *= speed;
		anim[19] *= speed;
		anim[21] *= speed;

		marginX = anim[22];
		marginY = anim[23];
		levelMax = anim[24];
		languageCount = anim[25];

		// Scenes 8 and 12 get the same six image entries, taken from anim[26] to anim[31].
		for (int i = 0; i < 6; i++)
		{
			table[8][3 + i] = anim[26 + i];
			table[12][3 + i] = anim[26 + i];
		}

		texts = new String[languageCount][];

		for (int i = 0; i < languageCount; i++)
		{
			texts[i] = dataReader.readStrings();
			// Entry 37 of each language gets GameStorage.version and entry 57 appended, so both
			// entries must exist in every language table.
			texts[i][37] = texts[i][37].concat(GameStorage.version).concat(texts[i][57]);
		}

		byte data[] = dataReader.readBytes();
		tileImage = Image.createImage(data, 0, data.length);

		for (int i = 0; i < itemImages.length; i++)
		{
			data = dataReader.readBytes();
			itemImages[i] = Image.createImage(data, 0, data.length);
		}

		for (int i = 0; i < borderImages.length; i++)
		{
			data = dataReader.readBytes();
			borderImages[i] = Image.createImage(data, 0, data.length);
		}

		data = dataReader.readBytes();
		titleImage = Image.createImage(data, 0, data.length);
		data = dataReader.readBytes();
		headerImage = Image.createImage(data, 0, data.length);
		data = dataReader.readBytes();
		footerImage = Image.createImage(data, 0, data.length);
		data = dataReader.readBytes();
		wideFooterImage = Image.createImage(data, 0, data.length);

		for (int i = 0; i < 6; i++)
		{
			sounds[i] = dataReader.readBytes();
		}

		loadFont();
		dataReader.closeReader();

		System.gc();
		setMode(GameStorage.musicVolume);
		setSoundEnabled(GameStorage.soundEnabled);

		// A negative stored language means none has been chosen yet.
		if (GameStorage.language < 0)
		{
			firstRun = true;
		}
		setScene(1);
	}

	// Resets each axis' current and target value to its reset value.
	final void syncState()
	{
		anim[1] = anim[7];
		anim[8] = anim[14];
		anim[15] = anim[21];
		anim[2] = anim[1];
		anim[9] = anim[8];
		anim[16] = anim[15];
	}

	/**
	 * Loads data<levelIndex>.tmr and the obj<levelIndex> scene and resets puzzle state; levelIndex
	 * is clamped to levelMax - 1. The int block holds [0] the object count n, [1] the init3D
	 * argument, [2] and [3] camera ids, then four mesh ids per object, then n slot values. For n =
	 * 3 the meshes use entries 4 to 15 and the slots use 16 to 18.
	 */
	final void loadLevel(int levelIndex)
	{
		running = false;

		if (levelIndex >= levelMax)
		{
			levelIndex = levelMax - 1;
		}

		syncState();

		// Undoes what tryPlace sets on completion: scene 15's left label goes back to 7, and scene
		// 16's advance entry (43 or 58) goes back to 26.
		table[15][1] = 7;

		for (int i = 0; i < table[16].length; i++)
		{
			if (table[16][i] == 43 || table[16][i] == 58)
			{
				table[16][i] = 26;
			}
		}
		// Scenes 14 to 16 take the level's name text, 50 + level, as their title.
		table[14][0] = 50 + levelIndex;
		table[15][0] = 50 + levelIndex;
		table[16][0] = 50 + levelIndex;
		previewImage = null;

		// Frees the previous level's 3D data before the new one is read.
		releaseResources();
		dataReader.openResource("/data" + levelIndex + ".tmr");
		int[] levelData = dataReader.readInts();

		byte boardData[] = dataReader.readBytes();
		boardImage = Image.createImage(boardData, 0, boardData.length);
		byte overlayData[] = dataReader.readBytes();
		overlayImage = Image.createImage(overlayData, 0, overlayData.length);
		dataReader.closeReader();

		System.gc();
		placedCount = 0;
		usedMask = 0;
		objectCount = levelData[0];

		init3D(levelData[1]);

		loadScene("obj" + levelIndex);
		bindCameras(levelData[2], levelData[3]);

		for (int i = 0; i < objectCount; i++)
		{
			bindMeshes(levelData[4 + i * 4 + 0], levelData[4 + i * 4 + 1], levelData[4 + i * 4 + 2], levelData[4 + i * 4 + 3]);
		}
		slots = new int[objectCount];

		for (int i = 0; i < objectCount; i++)
		{
			slots[i] = levelData[4 + objectCount * 4 + i];
		}
		placedOrder = new int[objectCount];

		for (int i = 0; i < objectCount; i++)
		{
			placedOrder[i] = -1;
		}
		// order must exist before shuffleOrder fills it. previewImage is built next because
		// setScene(17 or 19) draws into it through findSlot.
		order = new int[objectCount];
		shuffleOrder();
		// previewImage is square, one pixel smaller than the wide footer is high, and is drawn
		// centered inside it.
		previewImage = Image.createImage(wideFooterImage.getHeight() - 1, wideFooterImage.getHeight() - 1);
		setBackgroundImage(boardImage);

		System.gc();
		running = true;
	}

	public GameCanvas(MainMIDlet midlet)
	{
		super();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		this.midlet = midlet;
		loadMainAssets();
	}

	/**
	 * An out-of-range stored language is replaced by defaultLang, and by 0 if that is out of range
	 * too; the corrected value is kept in GameStorage.language.
	 */
	final String getText(int index)
	{
		if (GameStorage.language < 0 || GameStorage.language >= languageCount)
		{
			GameStorage.language = (byte) GameStorage.defaultLang;
		}

		if (GameStorage.language < 0 || GameStorage.language >= languageCount)
		{
			GameStorage.language = 0;
		}
		return texts[GameStorage.language][index];
	}

	/**
	 * Plays only when music volume is above 0. The track index advances by 1 plus randomInt(5),
	 * modulo 6; from 4 with a step of 3 it becomes 1.
	 */
	final void playNextSound()
	{
		if (GameStorage.musicVolume > 0)
		{
			soundIndex += dataReader.randomInt(5) + 1;
			soundIndex %= 6;
			playMidi(sounds[soundIndex]);
		}
	}

	/**
	 * Stores mode modulo 4 as the music volume, so repeated increments cycle 0, 1, 2, 3, 0. Volume
	 * 0 stops music; otherwise a track starts unless no scene is set yet or scene 13 is showing.
	 */
	final void setMode(byte mode)
	{
		byte value = (byte) (mode % 4);
		GameStorage.musicVolume = value;

		if (value > 0)
		{
			if (currentScene != 13 && currentScene >= 0)
			{
				playNextSound();
			}
		}
		else
		{
			playMidi(null);
		}

		// Every table cell holding one of the four volume labels is set to the label for the new
		// value: 0 gives 15, 1 gives 14, 2 gives 44, 3 gives 45.
		for (int i = 0; i < table.length; i++)
		{
			for (int j = 0; j < table[i].length; j++)
			{
				if (table[i][j] == 14 || table[i][j] == 15 || table[i][j] == 44 || table[i][j] == 45)
				{
					table[i][j] = value == 0 ? 15 : value == 1 ? 14 : value == 2 ? 44 : 45;
				}
			}
		}
		GameStorage.syncSettings(true);
	}

	/**
	 * Stores the flag, rewrites table cells holding 43 or 44 to 43 when on and 44 when off, then
	 * saves settings.
	 */
	final void setSoundEnabled(boolean enabled)
	{
		GameStorage.soundEnabled = enabled;

		for (int i = 0; i < table.length; i++)
		{
			for (int j = 0; j < table[i].length; j++)
			{
				if (table[i][j] == 43 || table[i][j] == 44)
				{
					table[i][j] = GameStorage.soundEnabled ? 43 : 44;
				}
			}
		}
		GameStorage.syncSettings(true);
	}

	/**
	 * Enters a scene: records the previous one in returnScene, resets cursor, slide-in, scroll and
	 * timeout, and sets itemCount from the row length. The first switch adapts the new scene. The
	 * second places the cursor on the entry that leads back to the scene just left, such as entry
	 * 3 of the main menu after leaving scene 4.
	 */
	final void setScene(int scene)
	{
		// returnScene keeps the scene that was current before this one.
		returnScene = currentScene;
		currentScene = scene;
		cursor = 0;

		if (currentScene >= 15)
		{
			animOffset = 0;
		}
		else
		{
			animOffset = 100;
		}
		scrollable = false;
		timeoutAt = 0L;
		itemCount = table[currentScene].length - 3;

		syncState();

		switch (currentScene)
		{
			case 0:
				animOffset = 0;
				break;
			case 1:
				// The title screen moves on by itself after 5 seconds; update turns the timeout
				// into a fire press.
				timeoutAt = dataReader.now() + 5000L;
				animOffset = 0;
				break;
			case 4:
			case 5:
			case 10:
				// For text scenes, scrollMax is the number of wrapped lines of the row's text.
				scrollMax = wrapText(getText(table[currentScene][3]), canvasWidth - 2);
				scrollable = true;
				break;
			// Swaps this menu entry between text 12 and text 13 depending on shuffleMode.
			case 7:
				if (shuffleMode)
				{
					for (int j = 0; j < table[currentScene].length; j++)
					{
						if (table[currentScene][j] == 13)
						{
							table[currentScene][j] = 12;
						}
					}
				}
				else
				{
					for (int j = 0; j < table[currentScene].length; j++)
					{
						if (table[currentScene][j] == 12)
						{
							table[currentScene][j] = 13;
						}
					}
				}
				scroll = 0;
				break;
			case 8:
			// Counts image entries up to the first negative one, at most six.
			case 12:
				for (itemCount = 0; itemCount < 6 && table[currentScene][3 + itemCount] >= 0;)
				{
					itemCount++;
				}
				break;
			case 9:
				for (int j = 0; j < levelMax; j++)
				{
					// Levels below completedLevels show their image (107 + j); locked ones show 112.
					table[currentScene][3 + j] = j < GameStorage.completedLevels ? 107 + j : 112;
				}
				break;
			case 15:
				syncState();
				break;
			// The item picker lists only unplaced items, and selects and previews the first.
			case 17:
			case 19:
				itemCount = objectCount - placedCount;
				selectedIndex = findSlot(cursor);
				break;
			case 22:
				scroll = 0;
				break;
		}

		switch (returnScene)
		{
			case 1:
			case 8:
			case 9:
			case 12:
				cursor = 1;
				break;
			case 3:
			case 10:
				if (currentScene == 8)
				{
					cursor = Math.max(0, GameStorage.language);
				}
				else if (currentScene == 10)
				{
					cursor = 0;
				}
				else
				{
					cursor = 2;
				}
				break;
			case 4:
				if (currentScene == 2)
				{
					cursor = 3;
				}
				break;
			case 5:
				cursor = 4;
				break;
		}

		// The first-run language list starts on the default language, overriding the cursor set
		// above.
		if (currentScene == 12)
		{
			cursor = GameStorage.defaultLang;
		}

		// Scene 0 is painted at once so it shows before the level load its callers run next.
		if (currentScene == 0)
		{
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Black screen with one centred text and a left soft-key text; any key resumes.
	 */
	final void drawPauseScreen(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		drawLabel(getText(55), 12, canvasWidth >> 1, canvasHeight >> 1, -1, -1, graphics);
		drawLabel(getText(5), 17, marginX, canvasHeight - marginY, -1, -1, graphics);
	}

	/**
	 * Fills the screen with the tile, rounding the count up: a 176-pixel width with 32-pixel tiles
	 * takes (176 + 31) / 32 = 6 columns. Only bit 0x400 of each offset shifts the grid, and the
	 * shown caller passes 0.
	 */
	final void drawTiles(int offsetX, int offsetY, Graphics graphics)
	{
		int tileW = tileImage.getWidth();
		int tileH = tileImage.getHeight();
		int startX = offsetX & 0x400;
		int startY = offsetY & 0x400;

		for (int row = 0; row < (canvasHeight + tileH - 1) / tileH; row++)
		{
			for (int col = 0; col < (canvasWidth + tileW - 1) / tileW; col++)
			{
				graphics.drawImage(tileImage, startX + col * tileW, startY + row * tileH, 0);
			}
		}
	}

	/**
	 * Advances one of six border frames per call. The top-right corner uses the mirrored frame, so
	 * frame 0 on the left pairs with frame 5 on the right.
	 */
	final void drawBanner(Graphics graphics)
	{
		borderFrame = borderFrame + 1;

		if (borderFrame >= borderImages.length)
		{
			borderFrame = 0;
		}
		int bannerW = borderImages[borderFrame].getWidth();
		int bannerH = borderImages[borderFrame].getHeight();
		graphics.drawImage(borderImages[borderFrame], 0, 0, 0);
		graphics.drawImage(borderImages[borderImages.length - 1 - borderFrame], canvasWidth - bannerW, 0, 0);
		graphics.drawImage(borderImages[borderFrame], (canvasWidth - bannerW) >> 1, canvasHeight - bannerH - 1, 0);
	}

	/**
	 * In the picker scenes 17 to 19 the footer is the wide one, with previewImage centred on it;
	 * elsewhere it is the plain footer. The header is always drawn centred at the top.
	 */
	final void drawHeader(Graphics graphics)
	{
		if (currentScene == 17 || currentScene == 18 || currentScene == 19)
		{
			int footW = wideFooterImage.getWidth();
			int footH = wideFooterImage.getHeight();
			graphics.drawImage(wideFooterImage, (canvasWidth - footW) >> 1, canvasHeight - footH, 0);
			graphics.drawImage(previewImage, (canvasWidth - previewImage.getWidth()) >> 1, canvasHeight - previewImage.getHeight(), 0);
			anim[2]++;
		}
		else
		{
			int footW = footerImage.getWidth();
			int footH = footerImage.getHeight();
			graphics.drawImage(footerImage, (canvasWidth - footW) >> 1, canvasHeight - footH, 0);
		}
		int headW = headerImage.getWidth();
		graphics.drawImage(headerImage, (canvasWidth - headW) >> 1, 0, 0);
	}

	/**
	 * Draws the scene row's title, soft-key labels and body. freeHeight starts at the canvas
	 * height and loses one text row plus margin for each label band used. The body takes one of
	 * three layouts: wrapped scrolling text, a right-aligned boxed list for scenes from 15 up, or
	 * a centred menu list.
	 */
	final void drawScene(Graphics graphics)
	{
		int freeHeight = canvasHeight;
		int listMode = 0;

		if (currentScene >= 15)
		{
			drawHeader(graphics);
		}
		else
		{
			drawTiles(0, 0, graphics);
		}

		// Menu scenes get blank bands behind the title and the bottom labels, plus the animated
		// corner borders.
		if (table[currentScene][0] >= 0)
		{
			if (currentScene < 15)
			{
				drawLabel(" ", 44, canvasWidth >> 1, marginY, 9198084, 15115830, graphics);
				drawLabel(" ", 44, canvasWidth >> 1, canvasHeight - marginY - lineHeight, 9198084, 15115830, graphics);
				drawBanner(graphics);
			}
			drawLabel(getText(table[currentScene][0]), 44, canvasWidth >> 1, marginY, -1, -1, graphics);
			freeHeight -= lineHeight + marginY;
		}

		if (table[currentScene][1] >= 0)
		{
			if (animOffset <= 0)
			{
				drawLabel(getText(table[currentScene][1]), 17, marginX, canvasHeight - marginY, -1, -1, graphics);
			}
			freeHeight -= lineHeight + marginY;
		}

		if (table[currentScene][2] >= 0)
		{
			if (animOffset <= 0)
			{
				drawLabel(getText(table[currentScene][2]), 18, canvasWidth - marginX, canvasHeight - marginY, -1, -1, graphics);
			}

			// Left and right labels share one band, so its height is subtracted only once.
			if (table[currentScene][1] < 0)
			{
				freeHeight -= lineHeight + marginY;
			}
		}

		if (scrollable)
		{
			// Rows that fit, minus one: with freeHeight 160, lineHeight 12 and marginY 5, 160 / 17
			// - 1 = 8.
			visibleRows = freeHeight / (lineHeight + marginY) - 1;
			int startY;

			// With 12 wrapped lines and 8 rows, the cursor can take 12 - 8 + 1 = 5 start lines.
			// Shorter text is centred instead: 5 lines give ((8 - 5 + 2) * 17) >> 1 = 42.
			if (scrollMax > visibleRows)
			{
				itemCount = scrollMax - visibleRows + 1;
				startY = lineHeight + marginY + ((lineHeight + marginY) >> 1);
			}
			else
			{
				startY = ((visibleRows - scrollMax + 2) * (lineHeight + marginY)) >> 1;
			}

			for (int j = 0; j < visibleRows; j++)
			{
				if (table[currentScene][3] >= 0 && j + cursor < scrollMax)
				{
					// The slide offset here is animOffset squared over 10, so 100 pushes text 1000
					// pixels right.
					drawWrappedLine(getText(table[currentScene][3]), j + cursor, 12, (canvasWidth >> 1) + (animOffset * animOffset) / 10, startY + j * (lineHeight + marginY), graphics);
				}
			}

			if (cursor > 0)
			{
				drawCaretUp((canvasWidth >> 1) - lineHeight, canvasHeight - lineHeight - 2, lineHeight, lineHeight, 9198084, 15115830, graphics);
			}

			if (cursor < itemCount - 1)
			{
				drawCaretDown((canvasWidth >> 1) + lineHeight, canvasHeight - lineHeight - 2, lineHeight, lineHeight, 9198084, 15115830, graphics);
			}
		}
		else if (currentScene >= 15)
		{
			// The list sits just above the footer, with a filled box wide enough for the widest
			// entry.
			int listY = canvasHeight - footerImage.getHeight() - itemCount * (lineHeight + marginY);
			int maxWidth = 0;

			for (int j = 0; j < itemCount; j++)
			{
				if (table[currentScene][3 + j] >= 0)
				{
					maxWidth = Math.max(measureText(getText(table[currentScene][3 + j]), -1, -1), maxWidth);
				}
			}

			if (maxWidth > 0)
			{
				graphics.setColor(9198084);
				graphics.fillRect(canvasWidth - maxWidth - marginX * 3, listY - marginY, maxWidth + marginX * 3, itemCount * (lineHeight + marginY) + marginY);
			}

			for (int j = 0; j < itemCount; j++)
			{
				if (table[currentScene][3 + j] >= 0)
				{
					drawLabel(getText(table[currentScene][3 + j]), (cursor == j ? 32 : 0) | 2 | 8, canvasWidth - marginX, listY, -1, cursor == j ? 15115830 : -1, graphics);
				}
				listY += lineHeight + marginY;
			}
		}
		else
		{
			// The menu list is centred vertically in the free height; the level list (scene 9)
			// uses the first level image's height per entry.
			int listY;

			if (currentScene == 9)
			{
				listY = freeHeight - itemCount * (itemImages[table[currentScene][3] - 101].getHeight() + marginY);
			}
			else
			{
				listY = freeHeight - itemCount * (lineHeight + marginY);
			}
			int textY;

			// When the list does not fit, only the selected entry is shown
			if ((textY = listY >> 1) < 0)
			{
				listMode = 1;
				// Single-entry mode centers on the first entry's image height (a text entry's line height)
				// plus two text rows.
				textY = (table[currentScene][3] > 100 ? itemImages[table[currentScene][3] - 101].getHeight() : lineHeight) + marginY + ((lineHeight + marginY) * 2) >> 1;
			}

			// In single-entry mode the loop runs once, for the cursor entry, with four margins of
			// spacing.
			for (int j = listMode != 0 ? cursor : 0; j < (listMode != 0 ? cursor + 1 : itemCount); j++)
			{
				// textY advances before drawing, so the first entry sits one row below the
				// computed start.
				textY += lineHeight + marginY * (listMode != 0 ? 4 : 1);
				int item;

				if ((item = table[currentScene][3 + j]) > 100)
				{
					if (currentScene == 9)
					{
						graphics.setColor(15115830);

						if (animOffset <= 0 && cursor == j)
						{
							graphics.drawRect(((canvasWidth - itemImages[item - 101].getWidth()) >> 1) - 2, textY - 2, itemImages[item - 101].getWidth() + 3, itemImages[item - 101].getHeight() + 3);
						}
					}
					else
					{
						drawLabel(" ", (cursor == j ? 32 : 0) | 4 | 8, canvasWidth >> 1, textY, cursor == j ? 9198084 : -1, cursor == j ? 15115830 : -1, graphics);
					}
					// Entries slide in from the right by animOffset * textY / 100, so lower
					// entries start farther out.
					graphics.drawImage(itemImages[item - 101], (canvasWidth >> 1) + (animOffset * textY) / 100, textY, Graphics.HCENTER | Graphics.TOP);

					// Images taller than a text row push the following entries down by the extra
					// height.
					if (itemImages[item - 101].getHeight() > lineHeight)
					{
						textY += itemImages[item - 101].getHeight() - lineHeight;
					}

					// In single-entry mode the level list adds the level name, text 50 + index,
					// under the image.
					if (listMode != 0 && currentScene == 9)
					{
						textY += lineHeight * 2;
						drawLabel(getText(50 + j), 12, canvasWidth >> 1, textY, -1, -1, graphics);
					}
				}
				else if (table[currentScene][3 + j] >= 0)
				{
					drawLabel(getText(table[currentScene][3 + j]), (cursor == j ? 32 : 0) | 4 | 8, (canvasWidth >> 1) + (animOffset * textY) / 100, textY, cursor == j ? 9198084 : -1, cursor == j ? 15115830 : -1, graphics);
				}
			}

			if (listMode != 0 && cursor > 0)
			{
				drawCaretUp((canvasWidth >> 1) - lineHeight, canvasHeight - lineHeight - 2, lineHeight, lineHeight, 9198084, 15115830, graphics);
			}

			if (listMode != 0 && cursor < itemCount - 1)
			{
				drawCaretDown((canvasWidth >> 1) + lineHeight, canvasHeight - lineHeight - 2, lineHeight, lineHeight, 9198084, 15115830, graphics);
			}
		}
		// Drives the slide-in; paintContent clamps the result at 0 on the next frame.
		animOffset -= 20;
	}

	final void drawOverlay(Graphics graphics)
	{
		int overlayW = overlayImage.getWidth();
		int overlayH = overlayImage.getHeight();
		graphics.drawImage(overlayImage, (canvasWidth - overlayW) >> 1, (canvasHeight - overlayH) >> 1, 0);
	}

	/**
	 * Draws nothing during level loading and the pause screen while paused; otherwise it draws the
	 * current scene. Puzzle scenes first render the 3D view from the three axis positions. Scenes
	 * 20 and 21 pass only the selected item's bit, and scene 22 passes a growing scroll value.
	 */
	public final void paintContent(Graphics graphics)
	{
		if (!running)
		{
			return;
		}

		if (paused)
		{
			drawPauseScreen(graphics);
			return;
		}

		if (animOffset < 0)
		{
			animOffset = 0;
		}

		switch (currentScene)
		{
			case 0:
			case 1:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(titleImage, (canvasWidth - titleImage.getWidth()) >> 1, (canvasHeight - titleImage.getHeight()) >> 1, 0);

				if (table[currentScene][3] >= 0)
				{
					drawLabel(getText(table[currentScene][3]), 12, canvasWidth >> 1, (canvasHeight / 3), -1, -1, graphics);
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				drawScene(graphics);
				break;
			case 14:
				drawScene(graphics);
				drawOverlay(graphics);
				break;
			case 15:
			case 16:
			case 23:
			case 24:
			case 25:
				renderScene(graphics, anim[1], anim[8], anim[15], usedMask, -1, -1);
				drawScene(graphics);
				break;
			case 17:
			case 18:
			case 19:
				renderScene(graphics, anim[1], anim[8], anim[15], usedMask, -1, -1);
				drawScene(graphics);
				break;
			case 20:
			case 21:
				renderScene(graphics, anim[1], anim[8], anim[15], 1 << selectedIndex, selectedIndex, -1);
				drawScene(graphics);
				break;
			case 22:
				renderScene(graphics, anim[1], anim[8], anim[15], usedMask, -1, scroll);
				drawScene(graphics);
				// The scroll value grows by 100 each painted frame; setScene(22) resets it.
				scroll += 100;
				break;
		}
	}

	// Moves each axis' current value towards its target by the axis speed.
	public final void animateAxes()
	{
		for (int axis = 0; axis < 3; axis++)
		{
			int base = 7 * axis;

			// Steps toward the target and snaps once within one step: current 0, target 250 and
			// speed 100 give 100, then 200, then 250.
			if (anim[base + 1] < anim[base + 2] - anim[base + 6])
			{
				anim[base + 1] += anim[base + 6];
			}
			else if (anim[base + 1] > anim[base + 2] + anim[base + 6])
			{
				anim[base + 1] -= anim[base + 6];
			}
			else
			{
				anim[base + 1] = anim[base + 2];
			}
		}
	}

	/**
	 * Moves each axis target by the sign times its step, clamped to its range, but only once the
	 * axis has reached its previous target, so a held key cannot queue moves. The x and y targets
	 * move against the given sign, and z moves with it.
	 */
	public final void moveItems(int dx, int dy, int dz)
	{
		if (anim[2] == anim[1])
		{
			anim[2] -= dx * anim[5];
			anim[2] = anim[2] < anim[3] ? anim[3] : anim[2] > anim[4] ? anim[4] : anim[2];
		}

		if (anim[9] == anim[8])
		{
			anim[9] -= dy * anim[12];
			anim[9] = anim[9] < anim[10] ? anim[10] : anim[9] > anim[11] ? anim[11] : anim[9];
		}

		if (anim[16] == anim[15])
		{
			anim[16] += dz * anim[19];
			anim[16] = anim[16] < anim[17] ? anim[17] : anim[16] > anim[18] ? anim[18] : anim[16];
		}
	}

	/**
	 * Past the last level, returns to the main menu. Otherwise it shows the loading scene, loads
	 * the level, places everything in shuffle mode and changes the tune.
	 */
	final void nextLevel()
	{
		if (level >= levelMax)
		{
			setScene(2);
			return;
		}
		placedCount = 0;
		setScene(0);
		loadLevel(level);

		if (shuffleMode)
		{
			placeAll();
		}
		playNextSound();
	}

	/**
	 * Fills order with 0 to n-1. Outside shuffle mode it swaps random pairs, keeping positions 0
	 * and 1 fixed on the first two levels and position 0 on later ones. Afterwards the first
	 * movable position is swapped once more if it still holds its own index.
	 */
	final void shuffleOrder()
	{
		for (int j = 0; j < objectCount; j++)
		{
			order[j] = j;
		}

		if (shuffleMode)
		{
			return;
		}

		for (int j = 0; j < objectCount; j++)
		{
			int from;
			int to;

			if (level < 2)
			{
				from = 2 + dataReader.randomInt(objectCount - 2);
				to = 2 + dataReader.randomInt(objectCount - 2);
			}
			else
			{
				from = 1 + dataReader.randomInt(objectCount - 1);
				to = 1 + dataReader.randomInt(objectCount - 1);
			}
			int tmp = order[to];
			order[to] = order[from];
			order[from] = tmp;
		}

		if (level < 2 && order[2] % 100 == 2)
		{
			int swap = 3 + dataReader.randomInt(objectCount - 3);
			int tmp = order[swap];
			order[swap] = order[2];
			order[2] = tmp;
			return;
		}

		if (level >= 2 && order[1] % 100 == 1)
		{
			int swap = 2 + dataReader.randomInt(objectCount - 2);
			int tmp = order[swap];
			order[swap] = order[1];
			order[1] = tmp;
		}
	}

	/**
	 * Tries each slot's item in slot order, each attempt going through tryPlace and its scene
	 * changes. objectCount is then cut to placedCount, and the scene ends on 15.
	 */
	public final void placeAll()
	{
		for (int j = 0; j < objectCount; j++)
		{
			selectedIndex = slots[j] % 100;

			if (selectedIndex >= 0)
			{
				tryPlace(selectedIndex);
			}
		}
		objectCount = placedCount;
		setScene(15);
	}

	/**
	 * Maps the ordinal among still unplaced items (in shuffled order) to an item, drawing that
	 * item into previewImage as a side effect. Past the end it returns the ordinal unchanged and
	 * draws nothing selected.
	 */
	public final int findSlot(int ordinal)
	{
		int count = 0;

		for (int k = 0; k < objectCount; k++)
		{
			int slot = order[k];

			// The picker skips placed items; ordinal counts only the free ones, in order.
			if ((usedMask & 1 << slot) == 0)
			{
				if (count == ordinal)
				{
					renderScene(previewImage.getGraphics(), anim[7], anim[14], anim[21] - anim[19], 1 << slot, slot, -1);
					return slot;
				}
				count++;
			}
		}
		renderScene(previewImage.getGraphics(), anim[7], anim[14], anim[21], -1, -1, -1);
		return ordinal;
	}

	/**
	 * Places item when canPlace allows it. On success in normal mode, a finished level updates the
	 * scene 15 and 16 labels, advances level, stores it as savedLevel, raises completedLevels if
	 * needed, and shows scene 25. Otherwise success opens the picker (17). On failure, scene 24
	 * shows text 56 before the first placement and text 34 after it.
	 */
	public final boolean tryPlace(int item)
	{
		if (canPlace(item))
		{
			if (isComplete() && !shuffleMode)
			{
				table[15][1] = 6;

				for (int j = 0; j < table[16].length; j++)
				{
					if (table[16][j] == 26)
					{
						// On the last level, the advance entry shows text 58 instead of 43.
						table[16][j] = level >= levelMax - 1 ? 58 : 43;
					}
				}
				level++;
				// savedLevel is the level to continue from; completedLevels, the highest unlocked, only
				// ever grows and only then is saved.
				GameStorage.savedLevel = (byte) level;

				if (GameStorage.completedLevels < level)
				{
					GameStorage.completedLevels = (byte) level;
					GameStorage.syncSettings(true);
				}
				setScene(25);
				return true;
			}
			setScene(17);
			return true;
		}

		if (placedCount == 0)
		{
			table[24][0] = 56;
		}
		else
		{
			table[24][0] = 34;
		}
		setScene(24);
		return false;
	}

	// An item fits if the last placed item is one of its neighbours in the slot sequence.
	public final boolean canPlace(int item)
	{
		boolean ok = false;
		int pos = 0;
		int found = 0;

		// pos is the first slot holding item, ignoring the +100 flag; found keeps that slot's raw
		// value.
		for (; pos < objectCount && (found = slots[pos]) % 100 != item; pos++)
		{
		}

		if (pos >= objectCount)
		{
			return false;
		}

		// After the first placement, the last placed item must match one of three neighbours. prev
		// is the slot just before; a flagged prev is dropped when the slot before it is unplaced.
		// prev2 is two before; it counts only when this slot is flagged and the slot three before
		// is placed or absent. next is the slot after, used when it is flagged and already placed.
		if (placedCount > 0)
		{
			int prev = pos > 0 ? slots[pos - 1] : -2;
			int prev2 = pos > 1 ? slots[pos - 2] : -2;
			int prevPrev = pos > 2 ? slots[pos - 3] % 100 : -2;
			int next = pos < objectCount - 1 && slots[pos + 1] >= 100 && (usedMask & 1 << slots[pos + 1] % 100) != 0 ? slots[pos + 1] % 100 : -2;

			if (prev > 100 && prev2 >= 0 && (usedMask & 1 << prev2 % 100) == 0)
			{
				prev = -2;
			}

			if (found < 100 || prevPrev >= 0 && (usedMask & 1 << prevPrev) == 0)
			{
				prev2 = -2;
			}
			int prevMod = prev % 100;
			int prev2Mod = prev2 % 100;
			int last;

			// With slots {0, 1, 2} and 0 placed, item 1 has prev 0, the last placed, so it fits.
			// Item 2 has prev 1, which is not last, and no usable prev2 or next, so it is refused.
			if ((last = placedOrder[placedCount - 1]) == prevMod)
			{
				ok = true;
			}
			else if (last == prev2Mod)
			{
				ok = true;
			}
			else if (last == next)
			{
				// A matching next puts item before the last placed entry in placedOrder instead of
				// after it.
				usedMask |= 1 << item;
				int tmp = placedOrder[placedCount - 1];
				placedOrder[placedCount - 1] = item;
				placedOrder[placedCount++] = tmp;
				return true;
			}
		}
		else if (pos == 0 || (pos == 1 && slots[pos] == 101))
		{
			// The first placement must be slot 0's item, or slot 1's when slot 1 holds 101.
			ok = true;
		}

		if (ok)
		{
			usedMask |= 1 << item;
			placedOrder[placedCount++] = item;
			return true;
		}
		return false;
	}

	/**
	 * Removes the last placed item and frees its bit; with nothing placed, it only returns to
	 * scene 15.
	 */
	public final void undo()
	{
		if (placedCount > 0)
		{
			placedCount--;
			int last = placedOrder[placedCount];
			placedOrder[placedCount] = -1;
			usedMask &= ~(1 << last);
		}
		setScene(15);
	}

	/**
	 * When complete, shows the finish scene 22; otherwise scene 23.
	 */
	public final boolean skip()
	{
		if (isComplete())
		{
			setScene(22);
			return true;
		}
		setScene(23);
		return false;
	}

	/**
	 * Complete when every object is placed or the next slot in sequence is negative, which ends a
	 * level early.
	 */
	public final boolean isComplete()
	{
		if (placedCount == objectCount || slots[placedCount] < 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Acts on keyAction for the current scene. View scenes 15, 20 and 22 turn directions and keys
	 * 1 and 7 into camera moves, repeated while a key is held. Note scenes 14, 23, 24 and 25 close
	 * on any key. All other scenes are menus handled in the default branch.
	 */
	public final void update()
	{
		switch (currentScene)
		{
			// Scene 0 is the loading screen; it leads to the view when nothing is left to place,
			// else to the item picker.
			case 0:
				if (isComplete())
				{
					setScene(15);
					return;
				}
				setScene(19);
				return;
			case 14:
			case 23:
				if (keyAction != 0)
				{
					setScene(15);
					return;
				}
				break;
			case 15:
			case 20:
			case 22:
				switch (keyAction)
				{
					case -7:
						if (currentScene == 22)
						{
							setScene(15);
						}
						else if (currentScene == 20)
						{
							setScene(21);
						}
						else
						{
							setScene(16);
						}
						break;
					case -6:
						if (currentScene == 15)
						{
							if (isComplete() && !shuffleMode)
							{
								setScene(7);
							}
							else if (shuffleMode && objectCount == placedCount)
							{
								setScene(7);
							}
							else
							{
								setScene(17);
							}
						}
						else if (currentScene == 20)
						{
							setScene(17);
						}
						else
						{
							setScene(15);
						}
						break;
					case -5:
						if (currentScene == 20)
						{
							tryPlace(selectedIndex);
						}
						else if (currentScene == 15)
						{
							skip();
						}
						break;
					case -4:
						moveItems(1, 0, 0);
						break;
					case -3:
						moveItems(-1, 0, 0);
						break;
					case -2:
						moveItems(0, -1, 0);
						break;
					case -1:
						moveItems(0, 1, 0);
						break;
					// No new press this frame: keep moving along the held key's direction.
					case 0:
						if ((keyState & 2) != 0)
						{
							moveItems(-1, 0, 0);
						}

						if ((keyState & 4) != 0)
						{
							moveItems(1, 0, 0);
						}

						if ((keyState & 8) != 0)
						{
							moveItems(0, 1, 0);
						}

						if ((keyState & 16) != 0)
						{
							moveItems(0, -1, 0);
						}

						if ((keyState & 32) != 0)
						{
							moveItems(0, 0, -1);
						}

						if ((keyState & 64) != 0)
						{
							moveItems(0, 0, 1);
						}
						break;
					case KEY_NUM1:
						moveItems(0, 0, -1);
						break;
					case KEY_NUM7:
						moveItems(0, 0, 1);
						break;
				}
				return;
			case 24:
				if (keyAction != 0)
				{
					setScene(17);
					return;
				}
				break;
			case 25:
				if (keyAction != 0)
				{
					setScene(15);
					return;
				}
				break;
			default:
				// The default branch covers menus, text scenes and the pickers 17 to 19.
				if (timeoutAt > 0 && dataReader.now() > timeoutAt)
				{
					timeoutAt = 0L;
					keyAction = -5;
				}

				// In the pickers, fire places the selected item.
				if (keyAction == -5)
				{
					if (currentScene == 17 || currentScene == 19)
					{
						tryPlace(selectedIndex);
					}
					else if (animOffset <= 0)
					{
						// In menus fire is handled as the left soft key once the menu has slid in;
						// before that it only ends the slide-in.
						keyAction = -6;
					}
				}

				if (keyAction == -5 && animOffset > 0)
				{
					animOffset = 0;
					keyAction = 0;
				}

				if (cooldown > 0)
				{
					cooldown--;
				}

				// In scrollable text, a held up or left key scrolls up and a held down or right
				// key scrolls down, once per frame.
				if (keyAction == 0 && scrollable && cooldown == 0)
				{
					if ((keyState & 2) != 0 || (keyState & 8) != 0)
					{
						keyAction = -1;
					}
					else if ((keyState & 4) != 0 || (keyState & 16) != 0)
					{
						keyAction = -2;
					}
				}

				if (keyAction == -1 || keyAction == -3)
				{
					// Lists wrap from the first entry to the last; scrollable text stops at the
					// top.
					cursor = cursor <= 0 ? (scrollable ? cursor : itemCount - 1) : cursor - 1;

					if (cursor < 0)
					{
						cursor = 0;
					}

					if (currentScene == 17 || currentScene == 19)
					{
						selectedIndex = findSlot(cursor);
					}
				}
				else if (keyAction == -2 || keyAction == -4)
				{
					// Lists wrap from the last entry to the first; scrollable text stops at its
					// last start line.
					cursor = cursor >= itemCount - 1 ? (scrollable ? cursor : 0) : cursor + 1;

					if (cursor >= itemCount)
					{
						cursor = itemCount - 1;
					}

					if (cursor < 0)
					{
						cursor = 0;
					}

					if (currentScene == 17 || currentScene == 19)
					{
						selectedIndex = findSlot(cursor);
					}
				}
				else if (keyAction == -6)
				{
					switch (currentScene)
					{
						case 1:
							// First run goes to language choice and later runs go to scene 13;
							// firstRun is cleared either way.
							if (firstRun)
							{
								setScene(12);
							}
							else
							{
								setScene(13);
							}
							firstRun = false;
							break;
						case 2:
							switch (cursor)
							{
								case 0:
									setScene(11);
									break;
								case 1:
									setScene(9);
									break;
								case 2:
									setScene(3);
									break;
								case 3:
									setScene(4);
									break;
								case 4:
									setScene(5);
									break;
							}
							break;
						case 3:
							switch (cursor)
							{
								case 0:
									setMode(++GameStorage.musicVolume);
									break;
								case 1:
									setScene(8);
									break;
							}
							break;
						case 4:
							setScene(returnScene);
							break;
						case 5:
							setScene(2);
							break;
						case 6:
							switch (cursor)
							{
								case 0:
									playMidi(null);
									midlet.quitApp();
									break;
								case 1:
									setScene(2);
									break;
							}
							break;
						case 7:
							switch (cursor)
							{
								case 0:
									if (isComplete() && !shuffleMode)
									{
										setScene(15);
									}
									else if (shuffleMode && objectCount == placedCount)
									{
										setScene(15);
									}
									else
									{
										setScene(17);
									}
									break;
								case 1:
									setMode(++GameStorage.musicVolume);
									break;
								case 2:
									setScene(4);
									break;
								case 3:
									playNextSound();

									if (shuffleMode)
									{
										setScene(9);
									}
									else
									{
										setScene(2);
									}
									break;
							}
							break;
						case 8:
						case 12:
							GameStorage.language = (byte) cursor;
							GameStorage.syncSettings(true);

							if (currentScene == 12)
							{
								setScene(13);
							}
							else
							{
								setScene(3);
							}
							break;
						case 9:
							// Selecting a locked level does nothing.
							if (cursor >= GameStorage.completedLevels)
							{
								break;
							}
							shuffleMode = true;
							level = cursor;
							placedCount = 0;
							setScene(0);
							loadLevel(level);
							placeAll();
							playNextSound();
							break;
						case 10:
							setScene(2);
							break;
						case 11:
							switch (cursor)
							{
								case 0:
									level = 0;
									break;
								case 1:
									level = GameStorage.savedLevel;
									break;
							}

							// A negative saved level starts from level 0.
							if (level < 0)
							{
								level = 0;
							}
							shuffleMode = false;
							placedCount = 0;
							setScene(0);
							loadLevel(level);
							playNextSound();
							break;
						case 13:
							switch (cursor)
							{
								case 0:
									setMode(++GameStorage.musicVolume);
									break;
								case 1:
									playNextSound();
									setScene(2);
									break;
							}
							break;
						case 16:
							switch (cursor)
							{
								case 0:
									skip();
									break;
								case 1:
									if (isComplete() && !shuffleMode)
									{
										nextLevel();
									}
									else
									{
										undo();
									}
									break;
								case 2:
									setScene(14);
									break;
							}
							break;
						case 17:
							setScene(7);
							break;
						case 18:
							switch (cursor)
							{
								case 0:
									setScene(15);
									break;
								case 1:
									setScene(20);
									break;
								case 2:
									setScene(7);
									break;
							}
							break;
						case 19:
							setScene(7);
							break;
						case 21:
							switch (cursor)
							{
								case 0:
									tryPlace(selectedIndex);
									break;
								case 1:
									setScene(14);
									break;
							}
							break;
					}
				}
				else if (keyAction == -7)
				{
					switch (currentScene)
					{
						case 1:
						case 3:
						case 5:
						case 6:
						case 9:
						case 11:
							setScene(2);
							return;
						case 2:
							setScene(6);
							return;
						case 4:
							setScene(returnScene);
							return;
						case 7:
							if (isComplete() && !shuffleMode)
							{
								setScene(15);
							}
							else if (shuffleMode && objectCount == placedCount)
							{
								setScene(15);
							}
							else
							{
								setScene(17);
							}
							return;
						case 8:
						case 10:
						case 12:
							setScene(3);
							return;
						case 15:
							setScene(16);
							return;
						case 16:
							setScene(15);
							return;
						case 17:
							setScene(18);
							return;
						case 18:
							setScene(17);
							return;
						case 19:
							tryPlace(selectedIndex);
							return;
						case 21:
							setScene(20);
							break;
					}
				}
				break;
		}
	}

	/**
	 * Frame loop: calls throttleFrame, runs update while not paused, then steps camera animation
	 * in 100 ms units of frameDelta. It then handles pending music changes and repaints.
	 * frameCount and lastFpsTime keep a count of frames in each 2-second window.
	 */
	public final void run()
	{
		lastFpsTime = System.currentTimeMillis();

		while (true)
		{
			// Any exception only restarts the frame loop.
			try
			{
				while (true)
				{
					dataReader.throttleFrame(0L);

					if (!paused)
					{
						update();
						keyAction = 0;

						if (currentScene == 15 || currentScene == 22 || currentScene == 20 || currentScene == 17 || currentScene == 18)
						{
							// Elapsed time is consumed in 100 ms steps, so slow frames catch up
							// with several steps and the remainder carries over.
							while (dataReader.frameDelta >= 100L)
							{
								animateAxes();
								dataReader.frameDelta -= 100L;
							}
						}
					}

					if (hidePending)
					{
						playMidi(null);
						hidePending = false;
					}

					if (resumePending)
					{
						playNextSound();
						resumePending = false;
					}
					repaint();
					serviceRepaints();

					if (System.currentTimeMillis() - lastFpsTime > 2000L)
					{
						lastFpsTime = System.currentTimeMillis();
						frameCount = 0;
					}
					frameCount++;
					dataReader.throttleFrame(100L);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
}
