/*
 * Runs the whole game on one thread. The constructor starts run, which loops until exiting is set.
 * Each pass of run does one of four things: it sets up a screen queued in nextScreen through
 * enterScreen, it waits while paused, it runs one menu or overlay frame, or it runs one frame of
 * the game screen (screen 7). The pass then repaints through paint and drawScreen, which copy the
 * off-screen buffer and draw the moving parts on top. Key callbacks only record keyCode and
 * gameAction, and the loop reads them later. All game state lives in static fields: the tile grid
 * with its flag grid, the towns, the trucks, cash and history. Settings and high scores persist in
 * the TT_S record store. A resumable game persists in TT_Da, which holds only the tiles that
 * differ from the level's own map.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas callbacks (keyPressed, keyReleased, hideNotify, showNotify) run on the platform's
 * event thread and only write flags. The game thread reads those flags on its next pass, so every
 * real state change happens on the game thread.
 */
final class GameCanvas extends Canvas implements Runnable
{
	//======================================================================
	// STATIC FIELDS
	//======================================================================

	// Build tool that was active when the build palette was opened;
	// restored when the palette is left with "back".
	private static byte lastBuilding = 0;

	// Label drawn at the bottom-left corner of the screen.
	private static StringBuffer bottomLeftText = null;

	// Label drawn at the bottom-right corner of the screen.
	private static StringBuffer bottomRightText = null;

	// Sound player.
	private static SoundPlayer sound  = null;

	// MIDlet that owns this canvas; destroyed when the game thread ends.
	private static TruckTycoon midlet = null;

	/**
	 * Besides running the loop, this Thread object is the monitor that run waits on while paused
	 * and that showNotify notifies to wake it.
	 */
	public static Thread gameThread = null;  // Main game loop thread
	private static Font boldFont      = null;     // Bold system font
	private static Font plainFont      = null;     // Plain system font
	private static Random random          = null;  // PRNG used by randomBelow()
	private static Image backBuffer    = null;     // Off-screen buffer composited to the display
	private static Graphics backGraphics = null;     // Graphics of backBuffer
	public static StringBuffer[] menuLines = null;  // Current screen's text lines, one per row
	private static DataLoader dataLoader = null;  // Resource loader instance
	private static Image tileSheet     = null;     // Map tile sheet
	private static Image vehicleSheet  = null;     // Vehicle, cargo and title bar sprites
	private static Image spriteSheet   = null;     // Build palette strip and icon sprites
	/**
	 * The values 1 and 2 are the two ground variants: buildMiniMap turns each 1 into 1 or 2 at
	 * random, and canPlace treats both as free ground. drawMap, saveGame and the placement tests
	 * mask with 0x7f so the tracing mark does not change the tile id.
	 */
	public static byte[][] tileMap;  // Tile id per map cell, [row][col] (bit 0x80 = visited mark of road tracing)
	/**
	 * The upper nibble holds road links: 0x10 up, 0x20 right, 0x40 down and 0x80 left (stored as
	 * negative bytes when the 0x80 bit is set). The low values are building types: 2 to 9, and 11
	 * for a depot tile. setTile ORs links in and derives the road tile id from them.
	 */
	public static byte[][] tileFlags; // Building type or road connection bits per map cell
	private static byte townCount;
	public static Town[] towns;             // All towns in the current level
	private static Truck[] trucks;  // All trucks owned by the player
	/**
	 * Symmetric town-by-town table. The link pass of updateRoadRoute fills it from each depot;
	 * handleInput clears it before tracing again. Route stops may only be added between linked
	 * towns, and level 2's win test reads it.
	 */
	private static boolean townLinked[][]    = null;  // Towns connected by road
	private static boolean paused          = false;
	private static boolean started         = false;
	public static boolean exiting         = false;
	public static boolean soundEnabled        = true;
	public static boolean tutorialSeen     = false;
	private static int imageAnchor       = Graphics.TOP | Graphics.LEFT;
	private static int textAnchor        = Graphics.TOP | Graphics.HCENTER;
	/**
	 * After keyPressed runs, -4 means back and -1 means confirm ('#' and '*' are folded into
	 * these). Any other value is the raw key code, which the name entry screen reads for digits.
	 */
	private static int keyCode        = 0;
	private static int gameAction       = 0;
	private static int screenWidth        = 0;
	private static int screenHeight       = 0;
	/**
	 * Screens 1 to 13 are entered through nextScreen and enterScreen, which redraw the whole back
	 * buffer. Overlays 15 to 24 and the game screen 7 are set directly, together with needsRedraw
	 * = false, so that run draws the map and the panel into the back buffer on its next pass.
	 */
	public static byte screenState     = 0;      // Index of the currently active screen
	private static byte nextScreen      = 0;      // Screen to set up on the next loop pass (0 = none)
	private static byte pendingScreen   = 0;      // Screen to switch to after the current popup or timed screen
	private static byte menuSelection   = 0;      // Highlighted entry in the current menu
	private static byte menuItemCount   = 4;
	/**
	 * Taken once at the start of every loop pass. Timers, effects and the delivery report compare
	 * against it, so values stamped within a pass all agree.
	 */
	public static long now        = 0L;
	private static long lastInputTime  = 0L;
	private static long screenShownTime = 0L;      // Time the current screen was set up
	private static long autoAdvanceDelay = 0L;      // Auto-advance delay (ms, 0 = none)
	private static long lastRepaintTime = 0L;
	public static int mapColumns         = 0;
	public static int mapRows            = 0;
	public static byte gameMode         = 0;      // Index of the active level (0..8)
	public static byte difficulty       = 0;
	/**
	 * Both offsets are zero or negative pixel shifts of the map. A tile's screen position is col *
	 * 16 + mapOffsetX and row * 16 + mapOffsetY, and drawMap translates by them.
	 */
	public static int mapOffsetX       = 0;
	public static int mapOffsetY       = 0;
	private static int viewRows          = 0;      // Map tiles visible vertically
	private static int viewCols          = 0;      // Map tiles visible horizontally
	public static int score              = 0;
	private static boolean lowCash             = false;
	private static int drawY               = 0;
	private static int menuY               = 0;
	private static int scrollTimer         = 0;
	private static int scrollIndex         = 0;      // Route stop shown by the scrolling line of the truck menu
	private static boolean blinkOn            = false;  // Toggled each frame; drives selection-arrow blink
	private static int cursorOffset        = 0;      // Horizontal pan offset of the build palette strip
	private static int cursorX             = 0;      // Cursor x position within the build palette strip
	private static int cursorRow           = 0;
	private static int cursorCol           = 0;
	private static byte selectedBuilding   = 0;      // Build tool index active for map placement
	private static StringBuffer[] buildingNames   = null;  // Display names per build tool
	private static StringBuffer[] buildingInfo    = null;  // Description per build tool
	/**
	 * Indexed by build tool. addEffect subtracts cost / 50 from cash, and the heads-up display
	 * shows cash * 50, so the shown price matches the shown balance. Example: a depot at 1000
	 * lowers cash by 20, which shows as $1000 less. A zero entry means the tool costs nothing and
	 * the palette shows no price.
	 */
	private static final int[] buildCosts = new int[] {
        0,
        0,
        0,
        0,
        50,
        1000,
        100,
        0,
        1500,
        1000,
        800,
        1000,
        2000,
        4000,
        4000,
    };
	private static int prevRow;
	private static int prevCol;
	private static boolean roadMode          = false;
	private static int scrollStep         = 0;      // Manual text scroll step (px) for scrollable menu lines
	private static int autoScroll         = 0;      // Automatic text scroll step (px), 1 once the text overflows
	private static int textScroll         = 0;      // Current text scroll offset (px)
	private static byte townSel           = 0;      // Town highlighted when adding a route stop
	private static boolean needsRedraw       = false;
	/**
	 * The palette keeps it between 6 and 11 and shows 12 - turnSpeed, so 8 shows as 4. A turn
	 * lasts turnSpeed * 12000 ms (96 s at 8), and a truck step waits 8 * turnSpeed ms per unit of
	 * weight.
	 */
	private static byte turnSpeed         = 0x8;    // Game speed setting; scales truck steps and turn length
	private static byte truckCount        = 0;
	private static byte activeTruck       = 0;      // Currently viewed truck
	private static boolean resumeGame        = false;
	private static boolean loadStoredGame    = false;
	private static boolean placementOk       = true;
	// Floating cost numbers shown over the map after build actions.
	private static long[] effectTimes  = new long[0x14];
	private static int[] effectValues  = new int[0x14];
	private static int[] effectX       = new int[0x14];
	private static int[] effectY       = new int[0x14];
	private static boolean[] effectActive  = new boolean[0x14];
	private static boolean effectFlip      = false;  // Alternates effect Y so consecutive ones don't collide
	/**
	 * Fifty slots indexed by turn, with the index capped at 49. Income and expenses are booked
	 * into slot turn + 1, so they belong to the turn that is running, while slot turn holds the
	 * cash recorded when that turn began.
	 */
	private static int[]  cashHistory  = new int[0x32];  // Per-turn cash values (balance graph)
	private static int[]  expenseHistory = new int[0x32];  // Per-turn expenses
	public static boolean routeMode         = false;
	public static byte routeTown         = 0;      // Town whose depot road tracing starts from
	public static byte routeDestination  = -1;     // Town searched for when road tracing in search mode
	public static byte cargoChoice       = 0;      // Cargo selected in the cargo selection screen
	/**
	 * Internal money unit. The display multiplies it by 50, so 500 is shown as $25000. Bankruptcy
	 * is checked at cash < -20.
	 */
	public static long cash             = 500L;
	private static long lastAlertTime      = 0L;
	private static byte currentTurn        = 0;
	private static byte maxTurns           = 0;      // Turn limit of the active level
	private static int actionCount       = 0;      // Player actions so far (drives final score)
	private static int toolFootprint     = 0x1;    // Footprint of the current build tool
	/**
	 * Example: finishing level 2 sets 1 << 3, which is 0x8. The level menu counts these bits to
	 * unlock levels 3 to 7.
	 */
	private static short unlockFlags      = 0;      // Bit (level + 1) set when that level was completed
	private static long lastTurnTime       = 0L;
	private static StringBuffer[] savedNames = null;  // High score names
	/**
	 * Default high score table, used while TT_S has no record yet. Five ranks, highest first.
	 */
	private static int[] savedScores = new int[]{
        0x2711,
        0x2288,
        0x15e0,
        0xe60,
        0x898,
    };
	private static char inputChar        = 0;      // High-score name entry: character currently being edited
	private static byte inputPos         = 0;      // High-score name entry: current cursor position
	private static byte inputCharIndex   = 0;      // High-score name entry: index within the current key's letters
	private static String nameText       = null;
	/**
	 * Also decides whether main menu entry 0 is shown and where the menu selection starts.
	 */
	private static boolean noSave           = false;  // True when no resumable save record (TT_Da) exists
	private static boolean clipMode         = false;
	private static String titleText      = null;   // Level title line
	/**
	 * Single-use flag: loadMenu reads it once and then clears it.
	 */
	private static boolean pendingMessage   = false;  // Next loadMenu() reads lines with width 80
	private static int lineHeight         = 7;      // Default line height (recomputed in the constructor)
	private static StringBuffer[] strings       = null;   // Common UI strings
	private static Image miniMap          = null;


	//======================================================================
	// CONSTRUCTOR AND LOOP
	//======================================================================

	public GameCanvas(TruckTycoon tycoon)
	{
		exiting = false;
		midlet = tycoon;
		// The height is fixed at 160 here. sizeChanged later replaces both sizes with the real
		// ones and queues the splash again.
		setupBuffers(getWidth(), 160);
		setFullScreenMode(true);
		// The first loop pass shows the splash logo. From there the pendingScreen values chain the
		// screens 6 → 1 → 2 → 3 on timers.
		nextScreen = 6;
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// One extra pixel of leading is added below, so text rows do not touch.
		lineHeight = boldFont.getHeight();
		lineHeight++;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		dataLoader = new DataLoader();
		started = false;
		savedNames = new StringBuffer[5];
		try
		{
			RecordStore recordstore;
			RecordEnumeration recordenumeration;
			// Record layout: a short with unlockFlags, two booleans for sound and tutorial, then
			// five pairs of UTF name and int score. saveSettings writes the same order, and the
			// two must change together.
			if((recordenumeration = (recordstore = RecordStore.openRecordStore("TT_S", true)).enumerateRecords(null, null, false)).hasNextElement())
			{
				DataInputStream datainputstream;
				unlockFlags = (datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(recordenumeration.nextRecordId())))).readShort();
				soundEnabled = datainputstream.readBoolean();
				tutorialSeen = datainputstream.readBoolean();
				for(int i = 0; i < 5; i++)
				{
					savedNames[i] = new StringBuffer(datainputstream.readUTF());
					savedScores[i] = datainputstream.readInt();
				}
				datainputstream.close();
			} else
			{
				// On first run the default high score names come from text resource 0x1d.
				// savedScores keeps its built-in values.
				TextLoader textloader;
				(textloader = new TextLoader()).load(0x1d);
				savedNames = textloader.readLines();
			}
			recordenumeration.destroy();
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }  // ignore: corrupt/missing settings are non-fatal
		try
		{
			// With create set to false, openRecordStore throws when TT_Da does not exist. Reaching
			// the catch therefore means there is no game to continue.
			RecordStore.openRecordStore("TT_Da", false).closeRecordStore();
		}
		catch(Exception exception1) { noSave = true; }  // exception means NO save exists
		sound = new MidiSoundPlayer();
		sound.init();
		// Must come after boldFont is created, because loadMenu measures a character with it. The
		// lines are kept in strings as the shared UI text before menuLines is reused.
		loadMenu(0x22);
		strings = menuLines;
		// The thread starts last because run reads every field set above.
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected final void sizeChanged(int w, int h)
	{
		setupBuffers(w, h);
		nextScreen = 6;
	}

	/**
	 * Tiles are 16 px square. Each view count is rounded up, so a partly visible tile at the edge
	 * is still drawn. Example: a width of 130 gives 8 whole tiles plus 2 px, so viewCols is 9.
	 */
	private final void setupBuffers(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		viewCols = screenWidth / 16;
		viewRows = screenHeight / 16;
		if(viewRows * 16 < screenHeight)
			viewRows++;
		if(viewCols * 16 < screenWidth)
			viewCols++;
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
	}

	private static final void setBottomRight(String s)
	{
		if(s != null)
			bottomRightText = new StringBuffer(s);
	}

	private static final void setBottomLeft(String s)
	{
		if(s != null)
			bottomLeftText = new StringBuffer(s);
	}

	// Read a text resource (textId) and store its lines in menuLines.
	private static final void loadMenu(int textId)
	{
		menuLines = null;
		TextLoader textloader;
		(textloader = new TextLoader()).load(textId);
		textloader.lineWidth = boldFont.charWidth('B');
		if(pendingMessage)
			menuLines = textloader.readLines(0x50);
		else
			menuLines = textloader.readLines();
		menuItemCount = (byte)menuLines.length;
		pendingMessage = false;
		scrollStep = 0;
		textScroll = 0;
		autoScroll = 0;
	}

	// Bring the game to the foreground (called for resume).
	public final void refresh()
	{
		Display.getDisplay(midlet).setCurrent(this);
		if(midlet.exitRequested)
			return;
		if(paused)
			midlet.exitRequested = true;
		repaint();
		serviceRepaints();
	}

	// Pause: a running game is left for the main menu and sound stops.
	protected final void hideNotify()
	{
		paused = true;
		// Leaving the game screen is queued like the back key: main menu, with resumeGame set
		// so the game resumes without reloading.
		if(screenState == 7)
		{
			nextScreen = 3;
			resumeGame = true;
			started = false;
		}
		sound.stop();
		// The game thread waits in run once it is off the game screen, until showNotify wakes it.
	}

	// Resume after being hidden.
	protected final void showNotify()
	{
		if(!exiting)
			paused = false;
		try
		{
			synchronized(gameThread)
			{
				gameThread.notify();
			}
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	// Maps key codes to game actions; soft keys stay as raw key codes.
	protected final void keyPressed(int keycode)
	{
		// keyCode keeps the raw code, digit keys included, for screens that read digits.
		// gameAction receives the Canvas game action (UP, LEFT, RIGHT, DOWN, FIRE). Both stay set
		// until keyReleased, and the loop repeats them at its own rate while the key is held.
		keyCode = keycode;
		switch(keyCode)
		{
		case -4: // back
		case -1: // confirm
			return;

		case KEY_POUND: // '#' acts as back
			keyCode = -4;
			return;

		case KEY_STAR: // '*' acts as confirm
			keyCode = -1;
			return;

		case KEY_NUM2: // '2' up
			gameAction = UP;
			return;

		case KEY_NUM4: // '4' left
			gameAction = LEFT;
			return;

		case KEY_NUM5: // '5' fire
			gameAction = FIRE;
			return;

		case KEY_NUM6: // '6' right
			gameAction = RIGHT;
			return;

		case KEY_NUM8: // '8' down
			gameAction = DOWN;
			return;

		default:
			gameAction = getGameAction(keycode);
			return;
		}
	}

	// Clear the pressed key.
	protected final void keyReleased(int keycode)
	{
		keyCode = 0;
		gameAction = 0;
	}

	//======================================================================
	// RENDERING
	//======================================================================

	private static final void drawTile(Graphics g, int tile, int x, int y)
	{
		if(clipMode)
			g.clipRect(x, y, 16, 16);
		else
			g.setClip(x, y, 16, 16);
		g.drawImage(spriteSheet, x - (tile % 8) * 16, y - (tile / 8) * 16, imageAnchor);
	}

	/**
	 * Draws one 32x24 frame of vehicleSheet. Frames sit in a column at x 32 from y 64, one every
	 * 24 px. Example: kind 2 is read from source y 112.
	 */
	private static final void drawVehicle(Graphics g, int kindIndex, int x, int y)
	{
		if(clipMode)
			g.clipRect(x, y, 32, 24);
		else
			g.setClip(x, y, 32, 24);
		g.drawImage(vehicleSheet, x - 32, y - 64 - kindIndex * 24, imageAnchor);
	}

	// Draws the 16x16 cell at (srcX, srcY) of the vehicle sheet at (x, y).
	private static final void drawVehicleCell(Graphics g, int x, int y, int srcX, int srcY)
	{
		if(clipMode)
			g.clipRect(x, y, 16, 16);
		else
			g.setClip(x, y, 16, 16);
		g.drawImage(vehicleSheet, x - srcX, y - srcY, imageAnchor);
	}

	/**
	 * Only copies the prepared back buffer and draws the dynamic parts. All map and panel drawing
	 * into the buffer happens on the game thread before needsRedraw turns true.
	 */
	protected final void paint(Graphics graphics)
	{
		if(boldFont != null)
			graphics.setFont(boldFont);
		// Before a screen is set up, a black page shows strings 1 and 2.
		if(!started)
		{
			graphics.setColor(0, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(255, 255, 255);
			graphics.drawString(strings[1].toString(), screenWidth / 2, screenHeight / 2 - 10, textAnchor);
			graphics.drawString(strings[2].toString(), screenWidth / 2, screenHeight / 2 + 5, textAnchor);
			return;
		}
		// While the buffer is stale, the previous frame stays on screen with strings[1] drawn over
		// it. The build palette (0xf) is the one screen where nothing is added.
		if(!needsRedraw)
		{
			if(screenState != 0xf)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawString(strings[1].toString(), screenWidth / 2, screenHeight / 2, textAnchor);
				return;
			}
		} else
		{
			drawScreen(graphics);
			graphics.setClip(0, screenHeight - 15, screenWidth, 15);
			graphics.setFont(boldFont);
			graphics.setColor(255, 255, 255);
			try
			{
				graphics.drawString(bottomLeftText.toString(), 0, screenHeight - 15, imageAnchor);
			}
			catch(Exception exception) { }  // ignore: bottomLeftText may be null
			try
			{
				graphics.drawString(bottomRightText.toString(), screenWidth, screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
			}
			catch(Exception exception1) { } // ignore: bottomRightText may be null
			// Toggled once per painted frame, that is about every 64 ms, so the blinking arrows
			// and cursors flash at that rate.
			blinkOn = !blinkOn;
		}
	}

	// Draws a framed box.
	// style 0 = raised panel, 1 = dark inset, 2 = dark inset with scanlines,
	// 3 = title bar built from sprites, 4 = outline with scanlines.
	private static final void drawButton(Graphics graphics, int x, int y, int width, int height, int style)
	{
		int k;
		int l;
		graphics.setClip(x, y, width + 3, height + 3);
		if(style == 0 || style == 3)
		{
			graphics.setColor(0, 0, 0);
			graphics.drawLine(x + width + 2, y + 1, x + width + 2, y + height + 1);
			graphics.drawLine(x + 1, y + height + 2, x + width + 2, y + height + 2);
		}
		// Title bar: 8-pixel middle pieces are taken from x 4 of the sprite row at y 144 of
		// vehicleSheet, and 4-pixel end caps from x 0 and x 12.
		if(style == 3)
		{
			graphics.drawLine(x, y + height + 1, x + width + 2, y + height + 1);
			x++;
			y++;
			for(k = x + 4; k < x + width - 8; k += 8) // middle segments
			{
				graphics.setClip(k, y, 8, 16);
				graphics.drawImage(vehicleSheet, k - 4, y - 144, imageAnchor);
			}

			graphics.setClip(x, y, 4, 16);
			graphics.drawImage(vehicleSheet, x, y - 144, imageAnchor); // end caps
			graphics.setClip(x + width - 4, y, 4, 16);
			graphics.drawImage(vehicleSheet, (x + width - 4) - 12, y - 144, imageAnchor);
		} else
		if(style == 4)
		{
			graphics.drawRect(x, y, width, height);
		} else
		{
			if(style != 0)
				graphics.setColor(0, 0, 0);
			else
				graphics.setColor(109, 118, 143);
			graphics.fillRect(x, y, width, height);
			if(style != 0)
				graphics.setColor(49, 49, 49);
			else
				graphics.setColor(255, 255, 255);
			graphics.drawLine(x, y, x, y + height);
			graphics.drawLine(x, y, x + width, y);
			if(style != 0)
				graphics.setColor(208, 208, 208);
			else
				graphics.setColor(205, 202, 202);
			graphics.drawLine(x + width, y + (style != 0 ? 1 : 0), x + width, y + height);
			graphics.drawLine(x + (style != 0 ? 1 : 0), y + height, x + width, y + height);
		}
		if(style != 2 && style != 4)
			return;
		graphics.setColor(49, 49, 49);
		if(style == 4)
			graphics.setColor(125, 125, 125);
		// Styles 2 and 4 add a line every second pixel inside the box.
		l = y + 1;
		while(l < y + height)
		{
			graphics.drawLine(x + 1, l, (x + width) - 2, l);
			l += 2;
		}
	}

	/**
	 * Sets the level's turn limit, starting cash and difficulty from gameMode, then builds the
	 * towns from two data resources. It ends by reloading resource set 1, which later select calls
	 * expect.
	 */
	private static final void loadLevel()
	{
		towns = null;
		DataLoader.load(4);
		switch(gameMode)
		{
		case 0:
			maxTurns = 0x19;
			cash = 500L;
			difficulty = 0;
			break;

		case 1:
			maxTurns = 0x32;
			cash = 500L;
			difficulty = 1;
			break;

		case 2:
			maxTurns = 0x14;
			cash = 300L;
			difficulty = 2;
			break;

		case 3:
			maxTurns = 0x14;
			cash = 500L;
			difficulty = 3;
			break;

		case 4:
			maxTurns = 0x19;
			cash = 200L;
			difficulty = 3;
			break;

		case 5:
			maxTurns = 0x14;
			cash = 500L;
			difficulty = 0;
			break;

		case 6:
			maxTurns = 0x19;
			cash = 500L;
			difficulty = 1;
			break;

		case 7:
			maxTurns = 0x14;
			cash = 300L;
			difficulty = 2;
			break;

		case 8:
			maxTurns = 0x7f;
			cash = 500L;
			difficulty = 4;
			break;

		default:
			break;
		}
		// The town id list is entry difficulty * 4 + 3 of resource set 4. Level 8 uses entry 0x23
		// instead. Each byte of that entry is a town id.
		DataLoader.select(gameMode != 8 ? (difficulty * 4) + 3 : 0x23);
		byte townIds[];
		townCount = (byte)(townIds = DataLoader.data).length;
		DataLoader.release();
		DataLoader.load(5);
		towns = new Town[townCount];
		townLinked = new boolean[townCount][townCount];
		// Town id t has its name at entry 2t and its geometry at entry 2t + 1. Example: id 3 uses
		// entries 6 and 7. The six geometry bytes are the label tile x and y, then the left, top,
		// right and bottom bounds in tiles, each read unsigned (0 to 255).
		for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
		{
			towns[townIndex] = new Town();
			DataLoader.select(townIds[townIndex] * 2);
			towns[townIndex].name = new String(DataLoader.data);
			DataLoader.release();
			DataLoader.select((townIds[townIndex] * 2) + 1);
			towns[townIndex].pixelX = (DataLoader.data[0] & 0xff) * 16;
			towns[townIndex].pixelY = (DataLoader.data[1] & 0xff) * 16;
			towns[townIndex].left = (short)(DataLoader.data[2] & 0xff);
			towns[townIndex].top = (short)(DataLoader.data[3] & 0xff);
			towns[townIndex].right = (short)(DataLoader.data[4] & 0xff);
			towns[townIndex].bottom = (short)(DataLoader.data[5] & 0xff);
			towns[townIndex].passengers = 0x32;
			DataLoader.release();
		}

		DataLoader.load(1);
	}

	/**
	 * Reads TT_Da in exactly the order saveGame writes it. A field added to one must be added to
	 * the other at the same place.
	 */
	private static final void loadGame()
	{
		try
		{
			RecordStore recordstore;
			RecordEnumeration recordenumeration;
			if((recordenumeration = (recordstore = RecordStore.openRecordStore("TT_Da", true)).enumerateRecords(null, null, false)).hasNextElement())
			{
				DataInputStream datainputstream;
				gameMode = (datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(recordenumeration.nextRecordId())))).readByte();
				// Level data and the unmodified map come first; the saved tile changes are then
				// written over the map.
				loadLevel();
				loadMap();
				byte changedRow;
				// The tile changes are (row, col, tile) byte triples, ended by a row byte of -1.
				// Row and column are read back unsigned.
				while((changedRow = datainputstream.readByte()) != -1)
				{
					tileMap[changedRow & 0xff][datainputstream.readByte() & 0xff] = datainputstream.readByte();
				}
				// Both must run after the tile changes, because they derive tileFlags and the town
				// counts from the final tiles.
				buildMiniMap(); // Rebuild the mini map
				computeTownStats(); // Recount buildings per town
				// The record stores the time already spent in the running turn, so the turn timer
				// continues rather than restarting.
				lastTurnTime = System.currentTimeMillis() - datainputstream.readLong();
				// Towns are read from the highest index down, the same order saveGame uses.
				for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
				{
					Town town;
					(town = towns[townIndex]).wealth = datainputstream.readLong();
					town.chemicals = datainputstream.readShort();
					town.food = datainputstream.readShort();
					town.foodDelivered = datainputstream.readShort();
					town.fuel = datainputstream.readShort();
					town.lumber = datainputstream.readShort();
					town.passengers = datainputstream.readShort();
					town.metal = datainputstream.readShort();
					town.fuelDelivered = datainputstream.readShort();
					town.chemicalsDelivered = datainputstream.readShort();
					town.passengersDelivered = datainputstream.readShort();
				}

				truckCount = datainputstream.readByte();
				trucks = new Truck[truckCount];
				for(int truckIndex = 0; truckIndex < truckCount; truckIndex++)
				{
					Truck truck;
					(truck = new Truck()).state = datainputstream.readByte();
					truck.active = true;
					truck.mode = datainputstream.readByte();
					truck.speed = datainputstream.readByte();
					truck.row = datainputstream.readInt();
					truck.col = datainputstream.readInt();
					// Only tile positions are stored, so a truck caught between tiles resumes on
					// its tile.
					truck.pixelX = truck.col * 16;
					truck.pixelY = truck.row * 16;
					truck.distance = datainputstream.readInt();
					truck.dir = datainputstream.readByte();
					truck.destRow = datainputstream.readInt();
					truck.destCol = datainputstream.readInt();
					truck.destIndex = datainputstream.readByte();
					truck.fromIndex = datainputstream.readByte();
					truck.routeIndex = datainputstream.readByte();
					truck.loadA = datainputstream.readByte();
					truck.loadB = datainputstream.readByte();
					truck.cargoA = datainputstream.readByte();
					truck.cargoB = datainputstream.readByte();
					truck.nextCargoA = datainputstream.readByte();
					truck.nextCargoB = datainputstream.readByte();
					truck.targetMode = datainputstream.readByte();
					truck.loadCount = datainputstream.readByte();
					truck.unloadCount = datainputstream.readByte();
					truck.hopCount = datainputstream.readByte();
					truck.tripCount = datainputstream.readByte();
					truck.waitTurns = datainputstream.readByte();
					truck.totalDistance = datainputstream.readByte();
					byte routeLength = datainputstream.readByte();
					truck.route = new byte[routeLength];
					for(int stop = 0; stop < routeLength; stop++)
						truck.route[stop] = datainputstream.readByte();

					truck.pendingUnload = datainputstream.readBoolean();
					truck.pendingMove = datainputstream.readBoolean();
					trucks[truckIndex] = truck;
				}

				cash = datainputstream.readLong();
				currentTurn = datainputstream.readByte();
				actionCount = datainputstream.readInt();
				for(int turn = 0; turn < 50; turn++)
				{
					cashHistory[turn] = datainputstream.readInt();
					expenseHistory[turn] = datainputstream.readInt();
				}

				mapOffsetX = datainputstream.readInt();
				mapOffsetY = datainputstream.readInt();
				selectedBuilding = datainputstream.readByte();
				cursorRow = datainputstream.readInt();
				cursorCol = datainputstream.readInt();
				datainputstream.close();
			} else
			{
				// No record means nothing to continue, so a fresh game of the current gameMode
				// starts instead.
				newGame();
			}
			recordenumeration.destroy();
			recordstore.closeRecordStore();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	private static final void deleteRecord(String recordName)
	{
		try
		{
			RecordStore.deleteRecordStore(recordName);
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Writes the current session to TT_Da. Tile changes, timing, towns, trucks, money, history and
	 * view are written in the order loadGame reads them.
	 */
	private static final void saveGame()
	{
		// Occasionally drop the record so it is created anew below
		if(randomBelow(10) == 1)
			deleteRecord("TT_Da");
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			dataoutputstream.writeByte(gameMode);
			DataLoader.load(6 + difficulty);
			DataLoader.select(0);
			// Only tiles that differ from the level's original map are stored
			for(int row = 0; row < mapRows; row++)
			{
				for(int col = 0; col < mapColumns; col++)
				{
					byte current = (byte)(tileMap[row][col] & 0x7f);
					// Skips the two header bytes (rows and columns) that loadMap reads first.
					byte original = DataLoader.data[(row * mapColumns + col) + 2];
					// A tile 2 on ground that was originally tile 0, 1 or 2 is not stored, because
					// buildMiniMap makes ground 1 or 2 at random anyway. Masking with 0x7f keeps
					// the road tracing mark from counting as a change.
					if(current != original && (current != 2 || original >= 3))
					{
						dataoutputstream.writeByte(row);
						dataoutputstream.writeByte(col);
						dataoutputstream.writeByte(current);
					}
				}

			}

			DataLoader.release();
			dataoutputstream.writeByte(-1);
			// Stores the time spent in the running turn rather than a clock value.
			dataoutputstream.writeLong(now - lastTurnTime);
			for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
			{
				Town town = towns[townIndex];
				dataoutputstream.writeLong(town.wealth);
				dataoutputstream.writeShort(town.chemicals);
				dataoutputstream.writeShort(town.food);
				dataoutputstream.writeShort(town.foodDelivered);
				dataoutputstream.writeShort(town.fuel);
				dataoutputstream.writeShort(town.lumber);
				dataoutputstream.writeShort(town.passengers);
				dataoutputstream.writeShort(town.metal);
				dataoutputstream.writeShort(town.fuelDelivered);
				dataoutputstream.writeShort(town.chemicalsDelivered);
				dataoutputstream.writeShort(town.passengersDelivered);
			}

			dataoutputstream.writeByte(truckCount);
			for(int truckIndex = 0; truckIndex < truckCount; truckIndex++)
			{
				Truck truck = trucks[truckIndex];
				dataoutputstream.writeByte(truck.state);
				dataoutputstream.writeByte(truck.mode);
				dataoutputstream.writeByte(truck.speed);
				dataoutputstream.writeInt(truck.row);
				dataoutputstream.writeInt(truck.col);
				dataoutputstream.writeInt(truck.distance);
				dataoutputstream.writeByte(truck.dir);
				dataoutputstream.writeInt(truck.destRow);
				dataoutputstream.writeInt(truck.destCol);
				dataoutputstream.writeByte(truck.destIndex);
				dataoutputstream.writeByte(truck.fromIndex);
				dataoutputstream.writeByte(truck.routeIndex);
				dataoutputstream.writeByte(truck.loadA);
				dataoutputstream.writeByte(truck.loadB);
				dataoutputstream.writeByte(truck.cargoA);
				dataoutputstream.writeByte(truck.cargoB);
				dataoutputstream.writeByte(truck.nextCargoA);
				dataoutputstream.writeByte(truck.nextCargoB);
				dataoutputstream.writeByte(truck.targetMode);
				dataoutputstream.writeByte(truck.loadCount);
				dataoutputstream.writeByte(truck.unloadCount);
				dataoutputstream.writeByte(truck.hopCount);
				dataoutputstream.writeByte(truck.tripCount);
				dataoutputstream.writeByte(truck.waitTurns);
				dataoutputstream.writeByte(truck.totalDistance);
				dataoutputstream.writeByte(truck.route.length);
				for(int stop = 0; stop < truck.route.length; stop++)
					dataoutputstream.writeByte(truck.route[stop]);

				dataoutputstream.writeBoolean(truck.pendingUnload);
				dataoutputstream.writeBoolean(truck.pendingMove);
			}

			dataoutputstream.writeLong(cash);
			dataoutputstream.writeByte(currentTurn);
			dataoutputstream.writeInt(actionCount);
			for(int turn = 0; turn < 50; turn++)
			{
				dataoutputstream.writeInt(cashHistory[turn]);
				dataoutputstream.writeInt(expenseHistory[turn]);
			}

			dataoutputstream.writeInt(mapOffsetX);
			dataoutputstream.writeInt(mapOffsetY);
			dataoutputstream.writeByte(selectedBuilding);
			dataoutputstream.writeInt(cursorRow);
			dataoutputstream.writeInt(cursorCol);
			RecordStore recordstore;
			RecordEnumeration recordenumeration;
			// The store holds a single record: it is overwritten when one exists and added
			// otherwise.
			if((recordenumeration = (recordstore = RecordStore.openRecordStore("TT_Da", true)).enumerateRecords(null, null, false)).hasNextElement())
			{
				recordstore.setRecord(recordenumeration.nextRecordId(), bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			} else
			{
				recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			}
			recordenumeration.destroy();
			recordstore.closeRecordStore();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

    /**
    * Amount of the given cargo type carried by a truck.<br>
    * Cargo 5 is taken from the first load slot of mode 0 trucks.<br>
    * Otherwise both cargo slots are checked.
    */
	private static final byte truckSupply(int truckIndex, int cargoId)
	{
		byte cargoAmount = 0;
		Truck truck = trucks[truckIndex];
		if(cargoId == 5 && truck.mode == 0)
			cargoAmount = truck.loadA;
		else
		{
			if(truck.cargoA == cargoId && truck.loadA != 0)
				cargoAmount = truck.loadA;
			if(truck.cargoB == cargoId && truck.loadB != 0)
				cargoAmount += truck.loadB;
		}
		return cargoAmount;
	}

	//======================================================================
    // MAIN GAME LOOP
    //======================================================================
	public final void run()
	{
		// Each pass reads the clock, then handles exactly one of: a queued screen, a paused wait,
		// a menu or overlay frame, or a game frame. It ends with a repaint if more than 64 ms have
		// passed since the last one.
		while(!exiting)
		{
			now = System.currentTimeMillis();
			if(nextScreen != 0)
			{
				enterScreen();
				// enterScreen drops and decodes images, so memory is reclaimed right after it.
				System.gc();
			} else
			if(paused && screenState != 7)
			{
				// Hidden: the loop stops here, once the game screen has left for the main menu
				// that hideNotify queued, until showNotify wakes it.
				synchronized(gameThread)
				{
					try
					{
						// paused is checked again under the lock, so a showNotify that already ran
						// does not leave the thread waiting.
						if(paused)
							gameThread.wait();
					}
					catch(InterruptedException exception) { }
				}
			} else
			if(screenState != 7)
			{
				// Timed screens advance on their own once the delay has passed. The splash chain
				// uses 2000, 2000 and 3000 ms, and a delay of 1 skips a screen whose image failed
				// to load.
				if(autoAdvanceDelay > 0L && now - screenShownTime > autoAdvanceDelay)
				{
					nextScreen = pendingScreen;
					pendingScreen = 0;
					started = false;
				}
				// Reached when an overlay was just set. The map is drawn as a backdrop and the
				// overlay's fixed panels go on top. needsRedraw is then set so this happens once
				// per change.
				if(!needsRedraw)
				{
					drawMap(backGraphics);
					switch(screenState)
					{
					case 15: // build palette
					{
						setBottomRight(strings[0].toString());
						setBottomLeft(" ");
						if(selectedBuilding == 0)
						{
							cursorX = 0;
							cursorOffset = 0;
						}
						menuSelection = selectedBuilding;
						TextLoader textloader = new TextLoader();
						// The tool description is wrapped to fit the 40-pixel-wide readLines limit
						// for the description window. drawScreen draws those lines inside the
						// panel.
						textloader.setSource(new StringBuffer(buildingInfo[selectedBuilding].toString()).append('\r').append('\n').toString().getBytes());
						textloader.lineWidth = boldFont.charWidth('B');
						menuLines = textloader.readLines(0x28);
						// Example: a 176-pixel screen puts the 114x98 panel at x 31, and 4 px
						// above vertical centre.
						int panelX = (screenWidth - 114) / 2;
						int panelY = ((screenHeight - 98) / 2) - 4;
						backGraphics.setClip(panelX, panelY, 114, 98);
						drawButton(backGraphics, panelX, panelY, 114, 98, 0);
						backGraphics.setColor(0, 0, 0);
						backGraphics.fillRect(panelX + 40, panelY + 23, 69, 53); // black window
						backGraphics.setColor(255, 255, 255);
						backGraphics.drawRect(panelX + 40, panelY + 23, 69, 53); // white border around displayed building
						backGraphics.drawLine(panelX + 0, panelY + 20, panelX + 114, panelY + 20); // title underline
						drawButton(backGraphics, panelX + 22, panelY + 3, 87, 15, 2); // title box
						drawButton(backGraphics, panelX + 4, panelY + 79, 106, 15, 1); // info box
						drawTile(backGraphics, selectedBuilding, (screenWidth - 114) / 2 + 2, ((screenHeight - 98) / 2) - 2);
						// Example: a width of 176 gives a strip of 136 px, which holds 8 icons
						// (128 px), and stripX (6 + 8) / 2 = 7.
						int stripWidth = screenWidth - 16 - 24;
						int stripX = (6 + stripWidth - (stripWidth / 16) * 16) / 2;
						backGraphics.setClip(stripX, (screenHeight - 32) + 10, (stripWidth / 16) * 16, 16);
						// The sprite sheet's first row holds 8 icons in 128 px. The next rows are
						// drawn 128 and 256 px further right and shifted up by 16 and 32 px, so
						// sheet rows 2 and 3 continue the same on-screen strip. cursorOffset pans
						// all three together.
						backGraphics.drawImage(spriteSheet, stripX + cursorOffset, (screenHeight - 32) + 10, imageAnchor);
						int secondRowX;
						if((secondRowX = cursorOffset + 128) > stripX - 128 && secondRowX < stripX + stripWidth)
							backGraphics.drawImage(spriteSheet, stripX + secondRowX, (screenHeight - 48) + 10, imageAnchor);
						int thirdRowX;
						if((thirdRowX = secondRowX + 128) > stripX - 128 && thirdRowX < stripX + stripWidth)
							backGraphics.drawImage(spriteSheet, stripX + thirdRowX, (screenHeight - 64) + 10, imageAnchor);
						int firstTile = -1;
						int tileCount = -1;
						backGraphics.setColor(255, 255, 255);
						backGraphics.setClip(0, 0, screenWidth, screenHeight);
						backGraphics.setFont(boldFont);
						backGraphics.drawString(buildingNames[selectedBuilding].toString(), (screenWidth / 2) + 8, ((screenHeight - 110) / 2) + 7, textAnchor);
						// Free tools show no price line.
						if(buildCosts[selectedBuilding] != 0)
							backGraphics.drawString(new StringBuffer(strings[17].toString()).append(buildCosts[selectedBuilding]).toString(), screenWidth / 2, panelY + 80, textAnchor); // building cost
						backGraphics.setColor(0xffff00);
						backGraphics.setColor(0);
						backGraphics.setClip(cursorX + stripX, (screenHeight - 32) + 2, 17, 28);
						backGraphics.drawRect(cursorX + stripX, (screenHeight - 32) + 4, 16, 24);
						backGraphics.setColor(255, 0, 0);
						backGraphics.fillRect(cursorX + stripX, (screenHeight - 32) + 4, 16, 4);
						int centerX = screenWidth / 2;
						drawButton(backGraphics, centerX - 48, 0, 96, lineHeight + 6, 0);
						backGraphics.setFont(plainFont);
						backGraphics.setColor(0xfffff);
						drawButton(backGraphics, (centerX - 48) + 2, 2, 92, lineHeight + 2, 1);
						// Shows the turn number and the balance scaled by 50, the same heads-up
						// line the game screen draws.
						backGraphics.drawString((new StringBuffer(strings[16].toString())).append(currentTurn).append(" $").append(cash * 50L).toString(), (centerX - 48) + 10, 4, imageAnchor);
						int iconX = ((screenWidth - 114) / 2) + 4;
						int iconY = (screenHeight / 2) - 16;
						backGraphics.setFont(boldFont);
						switch(selectedBuilding)
						{
						case 3: // speed setting
							backGraphics.setClip(iconX, iconY, 32, 32);
							backGraphics.setColor(255, 255, 255);
							backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
							backGraphics.drawString(String.valueOf(0xc - turnSpeed), (screenWidth - 114) / 2 + 24, (screenHeight / 2) - 16, textAnchor);
							backGraphics.setFont(boldFont);
							break;

						case 5:
							firstTile = 53;
							tileCount = 4;
							break;

						case 6:
							firstTile = 22;
							tileCount = 4;
							break;

						case 7:
							drawVehicle(backGraphics, 3, iconX, iconY + 4);
							break;

						case 8:
							firstTile = 57;
							tileCount = 4;
							break;

						case 9:
							firstTile = 61;
							tileCount = 2;
							break;

						case 10:
							firstTile = 43;
							tileCount = 2;
							break;

						case 11:
							firstTile = 45;
							tileCount = 2;
							break;

						case 12:
							firstTile = 47;
							tileCount = 2;
							break;

						case 13:
							firstTile = 49;
							tileCount = 4;
							break;

						case 14:
							firstTile = 39;
							tileCount = 4;
							break;

						default:
							break;
						}
						// Preview parts form a 2x2 grid: part 0 top-left, 1 top-right, 2
						// bottom-left, 3 bottom-right. 2x1 tools draw only the top row. Tile ids
						// count from 1, as in drawMap. Example: depot part 0 is tile 53, sheet
						// index 52, row 6 column 4, read from (64, 96).
						for(int part = 0; part < tileCount; part++)
						{
							int tile = firstTile + part;
							int partX = ((screenWidth - 114) / 2) + 4 + (part != 0 && part != 2 ? 16 : 0);
							int partY = (screenHeight / 2) + (part > 1 ? 0 : -16);
							backGraphics.setClip(partX, partY, 16, 16);
							tile--;
							int sheetRow = tile / 8;
							int sheetX = (tile - sheetRow * 8) * 16;
							backGraphics.drawImage(tileSheet, partX - sheetX, partY - sheetRow * 16, imageAnchor);
						}

						backGraphics.setColor(255, 0, 0);
						int barX = centerX - 48 + 3;
						// The red bar shrinks as turns pass. Example: turn 10 of 25 leaves 90 - 36
						// = 54 px.
						backGraphics.setClip(barX, 16, 90 - (currentTurn * 90) / maxTurns, 1);
						backGraphics.drawRect(barX, 16, 90 - (currentTurn * 90) / maxTurns, 1);
						backGraphics.setColor(255, 255, 255);
						break;
					}

					case 16:
					case 17:
					{
						setBottomRight(strings[0].toString());
						if(screenState == 17)
							setBottomLeft(strings[5].toString());
						else
							setBottomLeft(" ");
						// Maps with 100 columns or more are shown at half size, one pixel per 2x2
						// tiles. The mini map image is square with side mapColumns / scale.
						int scale = mapColumns >= 100 ? 2 : 1;
						int mapX = (screenWidth - mapColumns / scale) / 2;
						drawMap(backGraphics);
						drawButton(backGraphics, mapX - 6, 0, (mapColumns / scale) + 12, (mapColumns / scale) + 40, 0);
						drawButton(backGraphics, mapX, 2, mapColumns / scale, 14, 2);
						if(screenState == 17)
							drawButton(backGraphics, mapX, (mapColumns / scale) + 24, mapColumns / scale, 14, 1);
						backGraphics.setClip(0, 0, screenWidth, screenHeight);
						backGraphics.drawImage(miniMap, mapX, 24, imageAnchor);
						menuSelection = 0;
						break;
					}

					case 23:
						// The broken-down truck screen sets its own labels and message, then
						// shares the popup box code below.
						setBottomRight(strings[6].toString());
						setBottomLeft(strings[38].toString());
						menuItemCount = 5;
						pendingMessage = true;
						loadMenu(0x1c);
						// fall through

					case 18:
					{
						if(screenState == 0x12)
						{
							setBottomRight(" ");
							setBottomLeft(" ");
						}
						// Clearing the timestamp hides the delivery report behind the popup.
						lastAlertTime = 0L;
						menuSelection = 0;
						int fullHeight;
						// Box height is one line height per item plus one for the title, capped at
						// screen height - 16. Example: a line height of 14 with 4 items gives 70.
						int boxHeight = (fullHeight = lineHeight + (menuItemCount * lineHeight)) < screenHeight - 16 ? fullHeight : screenHeight - 16;
						int boxX = (screenWidth - 114) / 2;
						int boxY = (screenHeight - boxHeight) / 2;
						drawButton(backGraphics, boxX, boxY, 114, boxHeight, 0);
						drawButton(backGraphics, boxX + 4, boxY + 4, 106, 15, 2);
						break;
					}

					case 19:
						setBottomRight(strings[0].toString());
						setBottomLeft(strings[21].toString());
						menuSelection = 0;
						break;

					case 20:
						setBottomRight(strings[0].toString());
						setBottomLeft(strings[23].toString());
						menuSelection = 0;
						break;

					case 21:
						setBottomRight(strings[0].toString());
						setBottomLeft(strings[23].toString());
						menuSelection = 0;
						break;

					case 22:
						setBottomRight(strings[0].toString());
						setBottomLeft(strings[23].toString());
						menuSelection = 0;
						break;

					case 24: // statistics
					{
						setBottomRight(strings[0].toString());
						setBottomLeft(" ");
						int boxX = (screenWidth - 114) / 2;
						int boxY = (screenHeight - 134) / 2;
						drawButton(backGraphics, boxX, boxY, 114, 134, 0);
						drawButton(backGraphics, boxX + 4, boxY + 4, 106, 15, 2);
						drawButton(backGraphics, boxX + 4, boxY + 24, 106, 107, 1);
						switch(menuSelection)
						{
						case 0:
							loadMenu(0x18);
							menuLines[50].append(truckCount);
							menuLines[51].append(actionCount);
							menuItemCount = 3;
							break;

						case 1:
						{
							int baseY = (boxY + 134) - 10;
							backGraphics.setColor(125, 125, 125);
							backGraphics.drawLine(boxX + 8, (boxY + 134) - 10, boxX + 8, (boxY + 134) - 90);
							backGraphics.drawLine(boxX + 8, baseY, boxX + 100, baseY);
							backGraphics.drawLine(boxX + 8, baseY - 40, boxX + 100, baseY - 40);
							// Each turn advances 2 px, and the graph covers at most turns 1 to 49.
							for(int turn = 1; turn <= (currentTurn < 49 ? currentTurn : 49); turn++)
							{
								int x = (boxX + 6) + turn * 2;
								backGraphics.setColor(0, 255, 0);
								backGraphics.drawLine(x, baseY - cashHistory[turn - 1] / 16, x + 2, baseY - cashHistory[turn] / 16);
								backGraphics.setColor(255, 0, 0);
								backGraphics.drawLine(x, (baseY - 40) - expenseHistory[turn - 1] / 16, x + 2, (baseY - 40) - expenseHistory[turn] / 16);
							}

							break;
						}

						default:
							break;
						}
						backGraphics.setColor(255, 255, 255);
						backGraphics.setClip(0, 0, screenWidth, screenHeight);
						int top = (screenHeight - 134) / 2;
						int left = (screenWidth - 114) / 2;
						if(menuLines[menuSelection] != null)
							backGraphics.drawString(menuLines[menuSelection].toString(), (screenWidth - boldFont.stringWidth(menuLines[menuSelection].toString())) / 2, top + 6, imageAnchor);
						backGraphics.setColor(255, 0, 0);
						backGraphics.drawString("<", left + 8, top + 6, imageAnchor);
						backGraphics.drawString(">", (left + 114) - 13, top + 6, imageAnchor);
						backGraphics.setColor(255, 255, 255);
						switch(menuSelection)
						{
						case 0:
							backGraphics.setFont(plainFont);
							if(menuLines[5 + gameMode * 5] != null)
								backGraphics.drawString(menuLines[5 + gameMode * 5].toString(), screenWidth / 2, top + 28, textAnchor);
							if(menuLines[6 + gameMode * 5] != null)
								backGraphics.drawString(menuLines[6 + gameMode * 5].toString(), screenWidth / 2, top + 40, textAnchor);
							if(menuLines[7 + gameMode * 5] != null)
								backGraphics.drawString(menuLines[7 + gameMode * 5].toString(), screenWidth / 2, top + 52, textAnchor);
							if(menuLines[8 + gameMode * 5] != null)
								backGraphics.drawString(menuLines[8 + gameMode * 5].toString(), screenWidth / 2, top + 64, textAnchor);
							if(menuLines[9 + gameMode * 5] != null)
								backGraphics.drawString(menuLines[9 + gameMode * 5].toString(), screenWidth / 2, top + 76, textAnchor);
							break;

						case 1:
							backGraphics.setColor(125, 125, 125);
							backGraphics.drawString(strings[40].toString(), (left + 114) - boldFont.stringWidth(strings[40].toString()) - 20, top + 90, imageAnchor);
							backGraphics.drawString(strings[41].toString(), (left + 114) - boldFont.stringWidth(strings[41].toString()) - 20, top + 40, imageAnchor);
							break;

						case 2:
							backGraphics.setFont(plainFont);
							backGraphics.drawString(menuLines[50].toString(), screenWidth / 2, top + 28, textAnchor);
							backGraphics.drawString(menuLines[51].toString(), screenWidth / 2, top + 40, textAnchor);
							break;

						default:
							break;
						}
						break;
					}

					default:
						break;
					}
					needsRedraw = true;
				} else
				if((keyCode != 0 || gameAction != 0) && now - lastInputTime > 320L)
				{
					// Menu input is handled at most once every 320 ms. If the screen changed,
					// lastRepaintTime is moved back 74 ms so the next check repaints at once.
					updateState();
					lastInputTime = now;
					if(!needsRedraw || !started)
						lastRepaintTime = (now - 64L) - 10L;
				}
			} else
			{
				// On the game screen, cursor input is taken every 80 ms, faster than the 320 ms
				// menu rate.
				if(needsRedraw && (keyCode != 0 || gameAction != 0) && now - lastInputTime > 80L)
				{
					lastInputTime = now;
					handleInput();
				}
				if(screenState == 7)
				{
					// Runs once after returning to the map, so the soft key labels are set only
					// when the screen is rebuilt.
					if(!needsRedraw)
					{
						setBottomRight(strings[15].toString());
						setBottomLeft(strings[14].toString());
						needsRedraw = true;
					}
					Truck truck = null;
					// Trucks stand still while a road is being laid.
					if(!roadMode)
					{
						if(truckCount > 0)
						{
							for(int truckIndex = 0; truckIndex < truckCount; truckIndex++)
							{
								if((truck = trucks[truckIndex]) != null)
								{
									// A truck steps after 8 * turnSpeed ms times its weight, which
									// is its speed value plus one for each trailer. Example:
									// turnSpeed 8, speed 3, one trailer: weight 4, so 256 ms
									// between steps. A lower speed value therefore means a faster
									// truck.
									int stepTime = 8 * turnSpeed;
									int weightA = truck.speed + (truck.cargoA > -1 ? 1 : 0);
									int weightB = truck.cargoB > -1 ? 1 : 0;
									if(System.currentTimeMillis() - truck.lastMoveTime > stepTime * (weightA + weightB))
									{
										switch(truck.state)
										{
										case 2: // driving
											// The first driving tick after a stop applies the
											// changes bought in the truck menus, charges for them
											// and loads cargo. The truck moves on a later tick.
											if(truck.pendingMove)
											{
												truck.pendingMove = false;
												int upgradeCost = 0;
												// Price and speed value per vehicle type: 0 is 1200
												// and 3, 1 is 1500 and 7, 2 is 1500 and 3, 3 is 2500
												// and 1. A new truck starts with mode -1, so its
												// first departure always charges for type 0. The
												// cost effect is placed at the map cursor.
												if(truck.targetMode != truck.mode)
												{
													truck.mode = truck.targetMode;
													switch(truck.mode)
													{
													case 0:
														upgradeCost = 1200;
														truck.speed = 3;
														break;

													case 1:
														upgradeCost = 1500;
														truck.speed = 7;
														break;

													case 2:
														upgradeCost = 1500;
														truck.speed = 3;
														break;

													case 3:
														upgradeCost = 2500;
														truck.speed = 1;
														break;

													default:
														break;
													}
													addEffect(cursorRow, cursorCol, upgradeCost);
												}
												// Each trailer whose cargo changes costs 500.
												int cargoChanges = 0;
												if(truck.nextCargoA != -1 && truck.nextCargoA != truck.cargoA)
													cargoChanges++;
												if(truck.nextCargoB != -1 && truck.nextCargoB != truck.cargoB)
													cargoChanges++;
												truck.cargoA = truck.nextCargoA;
												truck.cargoB = truck.nextCargoB;
												// A lone second trailer moves into the first slot,
												// so slot A is always filled first.
												if(truck.cargoA == -1 && truck.cargoB != -1)
												{
													truck.cargoA = truck.cargoB;
													truck.cargoB = -1;
												}
												if(cargoChanges != 0)
													addEffect(cursorRow + 1, cursorCol, cargoChanges * 500);
												// Loads from the town whose bounds contain the
												// truck's tile.
												byte townIndex = townAt(truck.row, truck.col);
												switch(truck.cargoA)
												{
												case 0:
													truck.loadA = (byte)(towns[townIndex].food > 0 ? 1 : 0);
													towns[townIndex].food -= truck.loadA;
													break;

												case 1:
													// Load limits per trip are food 1, lumber 6, fuel 1,
													// metal 10 and chemicals 12, capped by the town's
													// stock. Example: a town with 4 lumber loads all 4
													// and is left with 0.
													truck.loadA = (byte)(towns[townIndex].lumber > 5 ? 6 : towns[townIndex].lumber);
													towns[townIndex].lumber -= truck.loadA;
													break;

												case 2:
													truck.loadA = (byte)(towns[townIndex].fuel > 0 ? 1 : 0);
													towns[townIndex].fuel -= truck.loadA;
													break;

												case 3:
													truck.loadA = (byte)(towns[townIndex].metal > 9 ? 10 : towns[townIndex].metal);
													towns[townIndex].metal -= truck.loadA;
													break;

												case 4:
													truck.loadA = (byte)(towns[townIndex].chemicals > 11 ? 12 : towns[townIndex].chemicals);
													towns[townIndex].chemicals -= truck.loadA;
													break;

												default:
													// Passengers only fill the first slot of a type 0
													// truck, up to 10, when slot A carries no cargo.
													if(truck.mode == 0)
													{
														truck.loadA = (byte)(towns[townIndex].passengers > 9 ? 10 : towns[townIndex].passengers);
														towns[townIndex].passengers -= truck.loadA;
													}
													break;
												}
												switch(truck.cargoB)
												{
												case 0:
													truck.loadB = (byte)(towns[townIndex].food > 0 ? 1 : 0);
													towns[townIndex].food -= truck.loadB;
													break;

												case 1:
													truck.loadB = (byte)(towns[townIndex].lumber > 5 ? 6 : towns[townIndex].lumber);
													towns[townIndex].lumber -= truck.loadB;
													break;

												case 2:
													truck.loadB = (byte)(towns[townIndex].fuel > 0 ? 1 : 0);
													towns[townIndex].fuel -= truck.loadB;
													break;

												case 3:
													truck.loadB = (byte)(towns[townIndex].metal > 9 ? 10 : towns[townIndex].metal);
													towns[townIndex].metal -= truck.loadB;
													break;

												case 4:
													truck.loadB = (byte)(towns[townIndex].chemicals > 11 ? 12 : towns[townIndex].chemicals);
													towns[townIndex].chemicals -= truck.loadB;
													break;

												default:
													break;
												}
												break;
											}
											// Random breakdown
											if(truck.pixelX % 16 == 0 && truck.pixelY % 16 == 0 && randomBelow(100) < 3 && randomBelow(truck.speed * 20) == 0)
											{
												// Only checked when the truck sits exactly on a
												// tile. randomBelow(100) < 3 holds for 8 of 256
												// bytes. randomBelow(speed * 20) == 0 then holds for
												// 13 of 256 at speed 1 but only 2 of 256 at speed 7.
												// Once set to state 4, the truck matches neither the
												// driving nor the stop case, so it stays put until
												// repaired on screen 23. The popup names its current
												// route stop.
												truck.state = 4;
												screenState = 0x12;
												needsRedraw = false;
												menuItemCount = 4;
												loadMenu(2);
												menuLines[2].append(towns[truck.route[truck.routeIndex]].name);
												pendingScreen = 7;
												truck.state = 4;
												break;
											}
											// Moves the truck along its road.
											truck.step();
											break;

										case 3: // arrived at a stop
											if(truck.pendingUnload)
											{
												truck.pendingUnload = false;
												truck.pendingMove = true;
												// Trims each report line back to its first character
												// before the new figures are appended.
												for(int line = 50; line < 59; line++)
												{
													int length;
													if((length = strings[line].length()) > 1)
														strings[line].delete(1, length);
												}

												strings[50].append(towns[townAt(truck.row, truck.col)].name);
												byte supply0 = truckSupply(truckIndex, 0);
												towns[townAt(truck.row, truck.col)].foodDelivered += supply0;
												// Income per unit: food 20, lumber 2, fuel 10, metal
												// 1, chemicals 2, passengers 1. The report lines
												// show each amount times 50.
												int income0 = supply0 * 20;
												int total0 = income0;
												strings[51].append(income0 * 50);
												byte supply1 = truckSupply(truckIndex, 1);
												towns[townAt(truck.row, truck.col)].lumberDelivered += supply1;
												int income1 = supply1 * 2;
												int total1 = total0 + income1;
												strings[52].append(income1 * 50);
												byte supply2 = truckSupply(truckIndex, 2);
												towns[townAt(truck.row, truck.col)].fuelDelivered += supply2;
												int income2 = supply2 * 10;
												int total2 = total1 + income2;
												strings[53].append(income2 * 50);
												byte supply3 = truckSupply(truckIndex, 3);
												int total3 = total2 + supply3;
												strings[54].append(supply3 * 50);
												byte supply4 = truckSupply(truckIndex, 4);
												towns[townAt(truck.row, truck.col)].chemicalsDelivered += supply4;
												int income4 = supply4 * 2;
												int total4 = total3 + income4;
												strings[55].append(income4 * 50);
												byte supply5 = truckSupply(truckIndex, 5);
												towns[townAt(truck.row, truck.col)].passengersDelivered += supply5;
												int total5 = total4 + supply5;
												strings[56].append(supply5 * 50);
												// units is 1 plus one per trailer, and it scales the
												// running cost below.
												int units = 1;
												if(truck.cargoA > -1)
													units++;
												if(truck.cargoB > -1)
													units++;
												truck.loadA = 0;
												truck.loadB = 0;
												// Example: a trip of 30 tiles with two trailers
												// gives units 3, so 90 / 50 + 1 = 2. The +1 means
												// every delivery costs at least 1.
												int runningCost = ((truck.distance * units) / 50) + 1;
												strings[57].append(runningCost * 50);
												int profit = total5 - runningCost;
												strings[58].append(profit * 50);
												cash += profit;
												// Profit is booked into the slot of the running turn
												// (turn + 1, capped at 49), the same slot addEffect
												// uses for expenses.
												cashHistory[currentTurn < 49 ? currentTurn + 1 : 49] += profit;
												menuItemCount = 7;
												lastAlertTime = now;
												break;
											}
											// Leaving a stop: the next route entry that differs
											// from the current town becomes the destination.
											// Example: route [2, 2, 5] at index 0 skips index 1
											// and heads for 5.
											if(truck.route.length > 0)
											{
												if(truck.routeIndex >= truck.route.length)
													truck.routeIndex = (byte)(truck.route.length - 1);
												byte fromTown;
												byte toTown = fromTown = truck.route[truck.routeIndex];
												int skipped = 0;
												for(; fromTown == toTown && skipped < truck.route.length - 1; toTown = truck.route[truck.routeIndex])
												{
													skipped++;
													truck.routeIndex++;
													if(truck.routeIndex == truck.route.length)
														truck.routeIndex = 0;
												}

												// If every stop is the same town, the truck stays at
												// its depot.
												if(toTown == fromTown)
													break;
												int startRow = towns[fromTown].depotRow;
												int startCol = towns[fromTown].depotCol;
												if(skipped < truck.route.length)
												{
													truck.destRow = towns[toTown].depotRow;
													truck.destCol = towns[toTown].depotCol;
													truck.row = startRow;
													truck.col = startCol;
													truck.pixelX = startCol * 16;
													truck.pixelY = startRow * 16;
													truck.destIndex = toTown;
													truck.fromIndex = fromTown;
													truck.state = 2;
													// The trip length is the Manhattan distance between
													// the two depots, and it sets the running cost at
													// the next unload.
													truck.distance = Math.abs(towns[toTown].depotRow - towns[fromTown].depotRow) + Math.abs(towns[toTown].depotCol - towns[fromTown].depotCol);
													break;
												}
												truck.state = 1;
											}
											break;

										default:
											break;
										}
										// Stamped whenever the interval ran out, even when nothing
										// happened, so each truck keeps its own pace.
										truck.lastMoveTime = System.currentTimeMillis();
									}
								}
							}

						}
						// Example: turnSpeed 8 ends a turn every 96 s. Each town is refreshed
						// once, and the new turn's slot records the cash.
						if(System.currentTimeMillis() - lastTurnTime > turnSpeed * 12000)
						{
							for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
								towns[townIndex].refresh();

							currentTurn++;
							cashHistory[currentTurn < 49 ? currentTurn : 49] = (int)cash;
							lastTurnTime = System.currentTimeMillis();
						}
						int result = 0; // 1 = won, 2 = bankrupt, 3 = out of turns
						// Result checks run in order: bankruptcy, then the level goal, which can
						// replace it with a win, then the turn limit. Running out of turns
						// replaces both.
						if(cash < -20L)
							result = 2;
						if(currentTurn < maxTurns)
						{
							switch(gameMode)
							{
							case 0:
								if(towns[0].fuelDelivered > 19 && towns[0].chemicalsDelivered > 19)
									result = 1;
								break;

							case 1:
								if(towns[0].wealth >= 50000L && towns[0].chemicalsDelivered > 10 && towns[1].chemicalsDelivered > 10 && towns[2].chemicalsDelivered > 10 && towns[3].chemicalsDelivered > 10 && towns[4].chemicalsDelivered > 10)
									result = 1;
								break;

							case 2:
								if(townLinked[0][1] && townLinked[0][1] && townLinked[0][2] && townLinked[0][3] && townLinked[1][2] && townLinked[0][3] && townLinked[2][3] && towns[0].mills > 0 && towns[1].mills > 0 && towns[2].mills > 0 && towns[3].mills > 0)
									result = 1;
								break;

							case 3:
								if(cash > 1000L)
									result = 1;
								break;

							case 4:
								if(truckCount > 24)
									result = 1;
								break;

							case 5:
								if(actionCount > 100 && towns[0].fuelDelivered > 9 && towns[1].fuelDelivered > 9 && towns[0].lumberDelivered > 9 && towns[1].lumberDelivered > 9)
									result = 1;
								break;

							case 6:
								if(towns[0].mills > 0 && towns[1].mills > 0 && towns[2].mills > 0 && towns[3].mills > 0 && towns[4].mills > 0 && towns[0].towers > 0 && towns[1].towers > 0 && towns[2].towers > 0 && towns[3].towers > 0 && towns[4].towers > 0 && towns[0].stations > 4 && towns[1].stations > 4 && towns[2].stations > 4 && towns[3].stations > 4 && towns[4].stations > 4)
									result = 1;
								break;

							case 7:
								// Wins only when at least one of towns 0..3 is above the limit for
								// each of lumber, fuel and passengers delivered.
								if(towns[0].lumberDelivered <= 49 && towns[1].lumberDelivered <= 49 && towns[2].lumberDelivered <= 49 && towns[3].lumberDelivered <= 49
										|| towns[0].fuelDelivered <= 9 && towns[1].fuelDelivered <= 9 && towns[2].fuelDelivered <= 9 && towns[3].fuelDelivered <= 9
										|| towns[0].passengersDelivered <= 49 && towns[1].passengersDelivered <= 49 && towns[2].passengersDelivered <= 49 && towns[3].passengersDelivered <= 49)
									break;
								result = 1;
								break;

							default:
								break;
							}
						} else
						{
							result = 3;
						}
						// Ends the session: a popup shows the result and then leads to the main
						// menu, or to name entry after a win.
						if(result != 0)
						{
							screenState = 0x12;
							needsRedraw = false;
							menuItemCount = 4;
							pendingScreen = 3;
							// The finished game's save is deleted, and noSave is set to match.
							deleteRecord("TT_Da");
							noSave = true;
							pendingMessage = true;
							switch(result)
							{
							case 1:
								menuItemCount = 4;
								loadMenu(3);
								// Example: finishing level 2 sets bit 3, which the level menu
								// counts for unlocking.
								unlockFlags |= 1 << (gameMode + 1);
								sound.play(1);
								pendingScreen = 11;
								break;

							case 2:
								menuItemCount = 4;
								loadMenu(4);
								sound.play(2);
								break;

							case 3:
								menuItemCount = 5;
								loadMenu(5);
								sound.play(2);
								break;

							default:
								break;
							}
						}
					}
				} else
				{
					// After handleInput has switched to an overlay, this makes the next check
					// repaint at once.
					lastRepaintTime = (now - 64L) - 10L;
				}
			}
			// About 15 frames a second. serviceRepaints returns only after paint has run, so the
			// buffer is not changed while it is being copied.
			if(now - lastRepaintTime > 64L)
			{
				repaint();
				serviceRepaints();
				lastRepaintTime = now;
			}
			Thread.yield();
		}
		// Drops the large images and grids, releases the sound player and then destroys the
		// midlet.
		miniMap = null;
		boldFont = null;
		random = null;
		tileMap = null;
		tileFlags = null;
		backBuffer = null;
		backGraphics = null;
		tileSheet = null;
		vehicleSheet = null;
		menuLines = null;
		sound.release();
		midlet.destroyApp(true);
	}

	/**
	 * Copies the back buffer and draws the parts that change from frame to frame on top, such as
	 * cursors, trucks, effects and blinking arrows.
	 */
	private static final void drawScreen(Graphics gfx)
	{
		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.drawImage(backBuffer, 0, 0, imageAnchor);
		gfx.setColor(0xffffff);
		gfx.setFont(boldFont);
		switch(screenState)
		{
		case 3:
			// The pointer icon sits beside the selected entry. Entries are 14 px apart, matching
			// the text rows drawn in enterScreen.
			gfx.setClip(16, menuSelection * 14 + 34, 16, 16);
			gfx.drawImage(vehicleSheet, -32, (menuSelection * 14 + 34) - 48, imageAnchor);
			return;

		case 5:
		{
			gfx.drawString(strings[39].toString(), screenWidth / 2, 8, textAnchor);
			gfx.setColor(255, 255, 255);
			drawMenuLines(gfx, 16, 34, screenWidth - 32, screenHeight - 64);
			break;
		}

		case 7:
		{
			drawMap(gfx); // draw game map
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(255, 255, 255);
			for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
			{
				Town town;
				// A town name is drawn only when its label is at least partly on screen.
				if((town = towns[townIndex]).pixelX + boldFont.stringWidth(town.name) > -mapOffsetX && town.pixelX < -mapOffsetX + screenWidth && town.pixelY > -mapOffsetY && town.pixelY < -mapOffsetY + screenHeight)
					gfx.drawString(town.name, town.pixelX + mapOffsetX, town.pixelY + mapOffsetY, imageAnchor);
			}

			// Trucks with their trailers
			for(int truckIndex = 0; truckIndex < truckCount; truckIndex++)
			{
				Truck truck = trucks[truckIndex];
				gfx.setColor(255, 255, 255);
				int frameX = 0;
				// Frame column by heading: up 0, left 16, down 32, right 48. Frame row is mode *
				// 16, and the unset mode -1 uses row 0.
				int frameY = (truck.mode < 0 ? 0 : truck.mode) * 16;
				switch(truck.dir)
				{
				case -128:
					frameX = 16;
					break;

				case 16:
					frameX = 0;
					break;

				case 32:
					frameX = 48;
					break;

				case 64:
					frameX = 32;
					break;

				default:
					break;
				}
				drawVehicleCell(gfx, truck.pixelX + mapOffsetX, truck.pixelY + mapOffsetY, frameX, frameY);
				if(truck.cargoA > -1)
				{
					// Trailer cells come from the row at cargo * 16 + 64. Horizontal headings use
					// column 16 and vertical ones column 0.
					int cargoTileOffsetA = truck.cargoA * 16 + 64;
					switch(truck.secondDir)
					{
					case -128:
					case 32:
						frameX = 16;
						break;

					case 16:
					case 64:
						frameX = 0;
						break;

					default:
						break;
					}
					drawVehicleCell(gfx, truck.cargoX + mapOffsetX, truck.cargoY + mapOffsetY, frameX, cargoTileOffsetA);
					if(truck.cargoB > -1)
					{
						int cargoTileOffsetB = truck.cargoB * 16 + 64;
						switch(truck.trailerDir)
						{
						case -128:
						case 32:
							frameX = 16;
							break;

						case 16:
						case 64:
							frameX = 0;
							break;

						default:
							break;
						}
						drawVehicleCell(gfx, truck.trailerX + mapOffsetX, truck.trailerY + mapOffsetY, frameX, cargoTileOffsetB);
					}
				}
			}

			int cursorScreenX = cursorCol * 16 + mapOffsetX;
			int cursorScreenY = cursorRow * 16 + mapOffsetY;
			// Cursor frame size follows toolFootprint: 2 gives 32×16, 4 gives 32×32, and any other
			// value 16×16.
			drawButton(gfx, cursorScreenX, cursorScreenY, (toolFootprint == 2 || toolFootprint == 4) ? 32 : 16, (toolFootprint != 4) ? 16 : 32, 4);
			drawTile(gfx, selectedBuilding, cursorScreenX, cursorScreenY);
			// With the road tool, the cursor is green while a road is being laid and red
			// otherwise.
			if(selectedBuilding != 6)
				gfx.setColor(255, 255, 255);
			else
			if(roadMode)
				gfx.setColor(0, 255, 0);
			else
				gfx.setColor(255, 0, 0);
			gfx.setClip(cursorScreenX, cursorScreenY, ((toolFootprint != 2 && toolFootprint != 4) ? 1 : 2) * 16 + 1, ((toolFootprint != 4) ? 1 : 2) * 16 + 1);
			gfx.drawRect(cursorScreenX, cursorScreenY, ((toolFootprint != 2 && toolFootprint != 4) ? 1 : 2) * 16, ((toolFootprint != 4) ? 1 : 2) * 16);
			// A red cross marks a spot where the current tool cannot be placed.
			if(!placementOk && !roadMode)
			{
				gfx.setColor(255, 0, 0);
				gfx.drawLine(cursorScreenX, cursorScreenY, cursorScreenX + 16, cursorScreenY + 16);
				gfx.drawLine(cursorScreenX, cursorScreenY + 16, cursorScreenX + 16, cursorScreenY);
			}
			gfx.setFont(plainFont);
			// Each effect shows for 2000 ms. Clearing effectActive here is what frees the slot for
			// addEffect, which only happens while the game screen is drawn.
			for(int slot = 0; slot < 20; slot++)
				if(now - effectTimes[slot] < 2000L)
				{
					gfx.setColor(0xffff00);
					gfx.setClip(effectX[slot] + mapOffsetX, effectY[slot] + mapOffsetY, boldFont.stringWidth(String.valueOf(effectValues[slot])), lineHeight);
					gfx.drawString(String.valueOf(effectValues[slot]), effectX[slot] + mapOffsetX, effectY[slot] + mapOffsetY, imageAnchor);
				} else
				{
					effectActive[slot] = false;
				}

			int centerX = screenWidth / 2;
			drawButton(gfx, centerX - 48, 0, 96, lineHeight + 6, 0);
			drawButton(gfx, (centerX - 48) + 2, 2, 92, lineHeight + 2, 1);
			gfx.drawString((new StringBuffer(strings[16].toString())).append(currentTurn).append(" $").append(cash * 50L).toString(), (centerX - 48) + 10, 4, imageAnchor);
			int barX = centerX - 48 + 3;
			gfx.setColor(255, 0, 0);
			gfx.setClip(barX, 16, 90 - (currentTurn * 90) / maxTurns, 1);
			gfx.drawRect(barX, 16, 90 - (currentTurn * 90) / maxTurns, 1);
			gfx.setColor(255, 255, 255);
			// Delivery report
			if(now - lastAlertTime < 3000L)
			{
				drawY = 32;
				drawTile(gfx, 12, 2, drawY);
				drawY += 16;
				drawTile(gfx, 10, 2, drawY);
				drawY += 16;
				drawTile(gfx, 11, 2, drawY);
				drawY += 16;
				drawTile(gfx, 9, 2, drawY);
				drawY += 16;
				drawTile(gfx, 5, 2, drawY);
				drawY += 16;
				drawTile(gfx, 15, 2, drawY);
				gfx.setFont(plainFont);
				drawY = 30;
				menuY = 0;
				gfx.setClip(screenWidth - 35, 18, 35, 9);
				gfx.drawImage(spriteSheet, (screenWidth - 35) - 61, -14, imageAnchor);
				gfx.setClip(screenWidth - 35, 38, 35, 9);
				gfx.drawImage(spriteSheet, (screenWidth - 35) - 61, -3, imageAnchor);
				gfx.setClip(0, 18, 60, 160);
				gfx.drawString(strings[50].toString(), 2, 20, imageAnchor);
				gfx.setColor(255, 255, 255);
				for(int line = 1; line < menuItemCount; line++)
				{
					menuY = (line - 1) * 16 + 16 + 18;
					gfx.drawString(strings[50 + line].toString(), 20, menuY, imageAnchor);
				}

				gfx.setClip(screenWidth - 35, 18, 35, 48);
				gfx.drawString(strings[57].toString(), screenWidth - 35, 26, imageAnchor);
				gfx.drawString(strings[58].toString(), screenWidth - 35, 46, imageAnchor);
				return;
			}
			break;
		}

		case 10:
		{
			// titleText and the description come from enterScreen. The level number shown counts
			// from 1.
			gfx.drawString(titleText, screenWidth / 2, 12, textAnchor);
			gfx.setColor(255, 255, 255);
			String levelLabel = (new StringBuffer(strings[4].toString())).append(" ").append(menuSelection + 1).toString();
			gfx.drawString(levelLabel, (screenWidth - boldFont.stringWidth(levelLabel)) / 2, screenHeight - 40, imageAnchor);
			if(blinkOn)
			{
				gfx.setColor(255, 0, 0);
				gfx.drawString("<", 14, screenHeight - 40, imageAnchor);
				gfx.drawString(">", screenWidth - 21, screenHeight - 40, imageAnchor);
			}
			gfx.setColor(200, 200, 200);
			drawMenuLines(gfx, 16, 38, screenWidth - 32, screenHeight - 84);
			return;
		}

		case 11:
		{
			gfx.setColor(255, 255, 255);
			int fullHeight;
			int boxHeight = (fullHeight = 16 + menuItemCount * lineHeight) < screenHeight - 16 ? fullHeight : screenHeight - 16;
			int titleWidth = boldFont.stringWidth(menuLines[0].toString());
			gfx.setColor(255, 255, 255);
			if(menuLines[0] != null)
				gfx.drawString(menuLines[0].toString(), (screenWidth - titleWidth) / 2, ((screenHeight - boxHeight) / 2) + 6, imageAnchor);
			for(int line = 1; line < menuItemCount; line++)
			{
				int lineY = (line > 7 ? line - 1 : line) * lineHeight;
				if(menuLines[line] != null)
					gfx.drawString(menuLines[line].toString(), screenWidth / 2, lineY + 10, textAnchor);
			}

			if(blinkOn)
			{
				String nameLine = menuLines[11].toString();
				gfx.setColor(255, 0, 0);
				gfx.drawChar(inputChar, ((screenWidth - boldFont.stringWidth(nameLine)) / 2) + boldFont.stringWidth(nameLine.substring(0, inputPos)), 10 * lineHeight + 10, imageAnchor);
				return;
			}
			break;
		}

		case 12:
			gfx.setColor(255, 255, 255);
			gfx.drawString(strings[8].toString(), screenWidth / 2, 8, textAnchor);
			gfx.drawString(strings[9].toString(), 19, 32, imageAnchor);
			gfx.setColor(255, 0, 0);
			// strings 12 and 13 are the two labels for the sound state.
			if(soundEnabled)
				gfx.drawString(strings[12].toString(), screenWidth - 40, 32, imageAnchor);
			else
				gfx.drawString(strings[13].toString(), screenWidth - 40, 32, imageAnchor);
			gfx.setColor(0, 0, 0);
			return;

		case 13:
			gfx.setColor(255, 255, 255);
			gfx.drawString(menuLines[0].toString(), screenWidth / 2, 8, textAnchor);
			drawMenuLines(gfx, 16, 34, screenWidth - 32, screenHeight - 64);
			return;

		case 15:
			gfx.setColor(0xfffff);
			// The wrapped description fits the 64x48 window in the palette panel.
			drawMenuLines(gfx, ((screenWidth - 114) / 2) + 42, (screenHeight - 98) / 2 + 23, 64, 48);
			// The speed digit is drawn here, over a filled square, so UP and DOWN show the new
			// value without rebuilding the back buffer. Example: turnSpeed 8 shows 4.
			if(selectedBuilding == 3)
			{
				int iconX = ((screenWidth - 114) / 2) + 4;
				int iconY = (screenHeight / 2) - 16;
				gfx.setClip(iconX, iconY, 32, 32);
				gfx.setColor(109, 118, 143);
				gfx.fillRect(iconX, iconY, 32, 32);
				gfx.setColor(255, 255, 255);
				gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				gfx.drawString(String.valueOf(0xc - turnSpeed), ((screenWidth - 114) / 2) + 24, (screenHeight / 2) - 16, textAnchor);
			}
			gfx.setFont(boldFont);
			gfx.setColor(255, 0, 0);
			gfx.setClip(0, screenHeight - 30, screenWidth, 30);
			if(blinkOn)
				gfx.drawString("<", 0, (screenHeight - 16) - 4, imageAnchor);
			if(blinkOn)
			{
				gfx.drawString(">", screenWidth - 40, (screenHeight - 16) - 4, imageAnchor);
				return;
			}
			break;

		case 16:
		case 17:
		{
			int scale = mapColumns < 100 ? 1 : 2;
			int mapX = (screenWidth - mapColumns / scale) / 2;
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(255, 255, 255);
			gfx.drawString(screenState == 16 ? strings[18].toString() : strings[19].toString(), screenWidth / 2, 4, textAnchor);
			gfx.setColor(255, 0, 0);
			// The red square marks the cursor tile, scaled like the mini map.
			gfx.fillRect(mapX + cursorCol / scale, 24 + cursorRow / scale, 4, 4);
			if(screenState == 17)
			{
				gfx.setColor(255, 140, 30);
				// Draws each leg of the route, including the one from the last stop back to the
				// first, but only between towns that are linked by road.
				if(trucks[activeTruck].route.length > 1)
				{
					for(int stop = 0; stop < trucks[activeTruck].route.length; stop++)
					{
						int nextStop;
						if((nextStop = stop + 1) == trucks[activeTruck].route.length)
							nextStop = 0;
						byte fromTown = trucks[activeTruck].route[stop];
						byte toTown = trucks[activeTruck].route[nextStop];
						if(townLinked[fromTown][toTown])
							gfx.drawLine(mapX + towns[fromTown].depotCol / scale, 24 + towns[fromTown].depotRow / scale, mapX + towns[toTown].depotCol / scale, 24 + towns[toTown].depotRow / scale);
					}

				}
				gfx.setColor(255, 255, 255);
				// Blinks a dot on the selected town's depot, if it has one.
				if(blinkOn && towns[townSel].hasDepot)
					gfx.fillRect(mapX + towns[townSel].depotCol / scale, 24 + towns[townSel].depotRow / scale, 3, 3);
				gfx.setColor(255, 255, 255);
				gfx.drawString(towns[townSel].name, screenWidth / 2, 16 + (mapColumns / scale) + 8, textAnchor);
				gfx.setColor(255, 0, 0);
				gfx.setClip(0, 0, screenWidth, screenHeight);
				if(blinkOn)
					gfx.drawString("<", mapX - 5, 16 + (mapColumns / scale) + 8, imageAnchor);
				if(blinkOn)
				{
					gfx.drawString(">", (mapX + mapColumns / scale) + 1, 16 + (mapColumns / scale) + 8, imageAnchor);
					return;
				}
				break;
			}
			gfx.setColor(255, 255, 255);
			String townName = towns[townAt(cursorRow, cursorCol)].name;
			int labelX;
			// The name of the town under the cursor follows the cursor and moves left when it
			// would run past the right edge.
			gfx.drawString(townName, (labelX = mapX + cursorCol / scale) + boldFont.stringWidth(townName) < screenWidth ? labelX : screenWidth - boldFont.stringWidth(townName) - 10, 24 + cursorRow / scale + 8, imageAnchor);
			return;
		}

		case 18:
		case 23:
		{
			int fullHeight;
			int boxHeight = (fullHeight = lineHeight + menuItemCount * lineHeight) < screenHeight - 16 ? fullHeight : screenHeight - 16;
			gfx.drawString(menuLines[0].toString(), screenWidth / 2, ((screenHeight - boxHeight) / 2) + 6, textAnchor);
			gfx.setColor(255, 255, 255);
			// strings[59] is shown on plain popups but not on the broken-down truck screen.
			if(screenState != 0x17)
				gfx.drawString(strings[59].toString(), screenWidth / 2, screenHeight - lineHeight, textAnchor);
			gfx.setColor(255, 255, 255);
			drawMenuLines(gfx, (screenWidth - 114) / 2, ((screenHeight - boxHeight) / 2) + 24, 114, boxHeight - 26);
			return;
		}

		case 19: // route stops
		{
			drawMap(gfx);
			int top = (screenHeight - 108) / 2;
			int left = (screenWidth - 118) / 2;
			drawButton(gfx, left, top, 118, 108, 0);
			drawButton(gfx, left + 8, top + 7, 48, 15, 2);
			drawButton(gfx, left + 8, top + 27, 102, 68, 1);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(255, 255, 255);
			gfx.drawString(strings[20].toString(), left + 12, top + 8, imageAnchor);
			// One row per stop, 12 px apart. The highlight rectangle below uses the same spacing.
			for(int stop = trucks[activeTruck].route.length - 1; stop > -1; stop--)
				gfx.drawString(towns[trucks[activeTruck].route[stop]].name, left + 14, top + (stop * 12) + 32, imageAnchor);

			gfx.drawString(strings[22].toString(), screenWidth / 2, top + 96, textAnchor);
			if(blinkOn)
			{
				gfx.setColor(255, 0, 0);
				gfx.drawRect(left + 9, top + (menuSelection * 12) + 33, 98, 12);
				return;
			}
			break;
		}

		case 20: // truck menu
		{
			drawMap(gfx);
			int left = (screenWidth - 100) / 2;
			int top = (screenHeight - 126) / 2;
			drawButton(gfx, left, top, 100, 42, 0);
			drawButton(gfx, left, top + 43, 100, 42, 0);
			drawButton(gfx, left, top + 86, 100, 40, 0);
			drawButton(gfx, left + 46, top + 4, 50, 14, 2);
			drawButton(gfx, left + 46, top + 47, 50, 14, 2);
			drawButton(gfx, left + 46, top + 90, 50, 14, 2);
			drawButton(gfx, left + 4, top + 20, 92, 20, 1);
			drawButton(gfx, left + 4, top + 63, 92, 20, 1);
			drawButton(gfx, left + 4, top + 106, 92, 18, 1);
			gfx.setClip(left + 4, top + 3, 26, 8);
			gfx.drawImage(spriteSheet, left - 32, (top + 3) - 32, imageAnchor);
			gfx.setClip(left + 4, top + 46, 26, 8);
			gfx.drawImage(spriteSheet, left - 32, (top + 46) - 32, imageAnchor);
			gfx.setClip(left + 4, top + 89, 26, 8);
			gfx.drawImage(spriteSheet, left - 32, (top + 89) - 32, imageAnchor);
			int top2 = (screenHeight - 126) / 2;
			int left2 = (screenWidth - 100) / 2;
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(255, 255, 255);
			gfx.drawString(strings[34].toString(), left2 + 54, top2 + 5, imageAnchor);
			gfx.drawString(strings[35].toString(), left2 + 54, top2 + 48, imageAnchor);
			gfx.drawString(strings[36].toString(), left2 + 54, top2 + 91, imageAnchor);
			// The route line rises over 30 frames and then shows the next stop. It starts over when
			// its stop is gone from the route.
			if(scrollIndex >= trucks[activeTruck].route.length)
				scrollIndex = 0;
			if(scrollTimer < 30)
				scrollTimer++;
			else
			{
				scrollTimer = 0;
				if(scrollIndex < trucks[activeTruck].route.length - 1)
					scrollIndex++;
				else
					scrollIndex = 0;
			}
			// The three sections are 43 px apart, and the highlight sprite follows menuSelection.
			gfx.setClip(left2 + 4, top2 + 3 + menuSelection * 43, 26, 8);
			gfx.drawImage(spriteSheet, left2 - 32, (top2 + 3 + menuSelection * 43) - 40, imageAnchor);
			// Shows the chosen vehicle type, which only becomes the real mode at the next
			// departure.
			drawVehicle(gfx, trucks[activeTruck].targetMode, screenWidth / 2 - 12, top2 + 16);
			if(trucks[activeTruck].targetMode != 0)
			{
				if(trucks[activeTruck].nextCargoA > -1)
				{
					drawVehicleCell(gfx, left2 + 10, top2 + 66, 16, trucks[activeTruck].nextCargoA * 16 + 64);
					// A cargo drawn in grey is a pending change that has not been applied yet.
					if(trucks[activeTruck].nextCargoA != trucks[activeTruck].cargoA)
						gfx.setColor(125, 125, 125);
					else
						gfx.setColor(255, 255, 255);
					gfx.setClip(left2 + 28, top2 + 66, 32, 16);
					gfx.drawString(new StringBuffer("(").append(trucks[activeTruck].loadA).append(")").toString(), left2 + 28, top2 + 66, imageAnchor);
				}
				if(trucks[activeTruck].nextCargoB > -1)
				{
					drawVehicleCell(gfx, left2 + 58, top2 + 66, 16, trucks[activeTruck].nextCargoB * 16 + 64);
					if(trucks[activeTruck].nextCargoB != trucks[activeTruck].cargoB)
						gfx.setColor(125, 125, 125);
					else
						gfx.setColor(255, 255, 255);
					gfx.setClip(left2 + 76, top2 + 66, 32, 16);
					gfx.drawString(new StringBuffer("(").append(trucks[activeTruck].loadB).append(")").toString(), left2 + 76, top2 + 66, imageAnchor);
				}
			} else
			{
				// Type 0 trucks carry no chosen cargo, so a text line replaces the cargo slots.
				gfx.setColor(255, 255, 255);
				gfx.setClip(0, top2 + 66, screenWidth, 15);
				gfx.drawString(strings[37].toString(), screenWidth / 2, top2 + 66, textAnchor);
			}
			gfx.setColor(230, 230, 230);
			gfx.setClip(left2 + 10, top2 + 107, 106, 18);
			gfx.drawString((new StringBuffer()).append(scrollIndex).append(". ").append(towns[trucks[activeTruck].route[scrollIndex]].name).toString(), screenWidth / 2, (top2 + 126) - scrollTimer, textAnchor);
			return;
		}

		case 21: // cargo selection
		{
			drawMap(gfx);
			int left = (screenWidth - 118) / 2;
			drawButton(gfx, left, 0, 118, 60, 0);
			drawButton(gfx, left + 8, 7, 48, 15, 2);
			drawButton(gfx, left + 64, 7, 48, 15, 2);
			drawButton(gfx, left + 8, 24, 48, 30, 1);
			drawButton(gfx, left + 64, 24, 48, 30, 1);
			drawButton(gfx, left, 60, 118, 60, 0);
			drawButton(gfx, left + 8, 67, 48, 15, 2);
			drawButton(gfx, left + 64, 67, 48, 15, 2);
			drawButton(gfx, left + 8, 84, 48, 30, 1);
			drawButton(gfx, left + 64, 84, 48, 30, 1);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(255, 255, 255);
			String cargoNameA;
			// Cargo ids 0 to 4 use strings 26 to 30. An empty slot uses string 31 for the first
			// trailer and 32 for the second.
			switch(trucks[activeTruck].nextCargoA)
			{
			case 0:
				cargoNameA = strings[26].toString();
				break;

			case 1:
				cargoNameA = strings[27].toString();
				break;

			case 2:
				cargoNameA = strings[28].toString();
				break;

			case 3:
				cargoNameA = strings[29].toString();
				break;

			case 4:
				cargoNameA = strings[30].toString();
				break;

			default:
				cargoNameA = strings[31].toString();
				break;
			}
			gfx.drawString(cargoNameA, left + 10, 8, imageAnchor);
			String cargoNameB;
			switch(trucks[activeTruck].nextCargoB)
			{
			case 0:
				cargoNameB = strings[26].toString();
				break;

			case 1:
				cargoNameB = strings[27].toString();
				break;

			case 2:
				cargoNameB = strings[28].toString();
				break;

			case 3:
				cargoNameB = strings[29].toString();
				break;

			case 4:
				cargoNameB = strings[30].toString();
				break;

			default:
				cargoNameB = strings[32].toString();
				break;
			}
			gfx.drawString(cargoNameB, left + 10, 69, imageAnchor);
			gfx.drawString("$500", left + 74, 8, imageAnchor);
			gfx.drawString("$500", left + 74, 69, imageAnchor);
			if(blinkOn)
			{
				gfx.setColor(255, 0, 0);
				gfx.drawRect(left - 1, menuSelection * 60 - 1, 120, 60);
				gfx.drawString("<", left + 58, 32 + menuSelection * 60, imageAnchor);
				gfx.drawString(">", left + 112, 32 + menuSelection * 60, imageAnchor);
				gfx.setColor(255, 255, 255);
			}
			if(trucks[activeTruck].nextCargoA > -1)
				drawVehicleCell(gfx, left + 24, 32, 16, trucks[activeTruck].nextCargoA * 16 + 64);
			else
			{
				gfx.setClip(left + 20, 34, boldFont.stringWidth(strings[33].toString()), 16);
				gfx.drawString(strings[33].toString(), left + 20, 34, imageAnchor);
			}
			if(trucks[activeTruck].nextCargoB > -1)
				drawVehicleCell(gfx, left + 24, 92, 16, trucks[activeTruck].nextCargoB * 16 + 64);
			else
			{
				gfx.setClip(left + 20, 94, boldFont.stringWidth(strings[33].toString()), 16);
				gfx.drawString(strings[33].toString(), left + 20, 94, imageAnchor);
			}
			// cargoChoice -1 means none, and then no icon is drawn.
			if(cargoChoice > -1)
			{
				drawVehicleCell(gfx, left + 78, menuSelection != 0 ? 92 : 32, 16, cargoChoice * 16 + 64);
				return;
			}
			break;
		}

		case 22: // vehicle type selection
		{
			drawMap(gfx);
			int top = (screenHeight - 81) / 2;
			int left = (screenWidth - 118) / 2;
			drawButton(gfx, left, top, 118, 81, 0);
			drawButton(gfx, left + 8, top + 7, 48, 15, 2);
			drawButton(gfx, left + 64, top + 7, 48, 15, 2);
			drawButton(gfx, left + 8, top + 24, 48, 30, 1);
			drawButton(gfx, left + 64, top + 24, 48, 30, 1);
			drawButton(gfx, left + 34, top + 58, 78, 15, 1);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(255, 255, 255);
			gfx.drawString(strings[24].toString(), left + 18, top + 8, imageAnchor);
			// Price and capacity of the highlighted type. The left icon shows the truck's current
			// choice and the right one the highlighted type.
			int price = 0;
			int capacity = 0;
			switch(menuSelection)
			{
			case 0:
				price = 1200;
				capacity = 80;
				break;

			case 1:
				price = 1000;
				capacity = 40;
				break;

			case 2:
				price = 1500;
				capacity = 80;
				break;

			case 3:
				price = 2000;
				capacity = 160;
				break;

			default:
				break;
			}
			gfx.drawString((new StringBuffer("$")).append(price).toString(), left + 70, top + 8, imageAnchor);
			gfx.drawString((new StringBuffer(strings[25].toString())).append(":").append(capacity).toString(), left + 38, top + 58, imageAnchor);
			if(blinkOn)
			{
				gfx.setColor(255, 0, 0);
				gfx.drawString("<", left + 58, top + 30, imageAnchor);
				gfx.drawString(">", left + 112, top + 30, imageAnchor);
			}
			drawVehicle(gfx, menuSelection, left + 72, top + 28);
			drawVehicle(gfx, trucks[activeTruck].targetMode, left + 16, top + 28);
			return;
		}

		default:
			break;
		}
	}

	/**
	 * Sets toolFootprint as a side effect: 4 for 2×2 tools, 2 for 2×1 tools, 9 for trucks, and 1 once
	 * the road and non-building tools are handled. The cursor frame and the footprint test read
	 * this value.
	 */
	private static final boolean canPlace(int tileRow, int tileCol)
	{
		// Tools 1 to 3 never match here, so they are not placeable.
		boolean validPlacement = false;
		switch(selectedBuilding)
		{
		case 0: // inspect: always allowed
			validPlacement = true;
			break;

		case 4: // demolish
			// Demolition is allowed on built flags other than 0 and 8, except tiles 3 to 19. It is
			// also allowed on tiles 29 to 32, 37 to 38 and 3 to 8.
			if(tileFlags[tileRow][tileCol] != 0 && tileFlags[tileRow][tileCol] != 8 && (tileMap[tileRow][tileCol] < 3 || tileMap[tileRow][tileCol] > 19))
			{
				validPlacement = true;
				break;
			}
			if(tileMap[tileRow][tileCol] > 28 && tileMap[tileRow][tileCol] < 33)
			{
				validPlacement = true;
				break;
			}
			if(tileMap[tileRow][tileCol] > 36 && tileMap[tileRow][tileCol] < 39)
			{
				validPlacement = true;
				break;
			}
			if(tileMap[tileRow][tileCol] > 2 && tileMap[tileRow][tileCol] < 9)
				validPlacement = true;
			break;

		// 2x2 buildings
		case 5:
		case 8:
		case 13:
		case 14:
			toolFootprint = 4;
			break;

		case 7:
			// The truck tool is valid only on a depot tile.
			if(tileFlags[tileRow][tileCol] == 11)
				validPlacement = true;
			toolFootprint = 9;
			break;

		// 2x1 buildings
		case 9:
		case 10:
		case 11:
		case 12:
			toolFootprint = 2;
			break;

		default:
			break;
		}
		// The anchor tile must be ground (1 or 2). The switch on toolFootprint then checks the
		// remaining footprint tiles.
		if(selectedBuilding > 4 && selectedBuilding < 15)
		{ // Building needs free ground
			if(tileMap[tileRow][tileCol] == 1 || tileMap[tileRow][tileCol] == 2)
				switch(toolFootprint)
				{
				case 1:
					validPlacement = true;
					break;

				case 2:
					// Example at (5, 5) with a 2x1 tool: (5, 6) must also be ground and inside the
					// map.
					if(tileCol + 1 < mapColumns && (tileMap[tileRow][tileCol + 1] == 1 || tileMap[tileRow][tileCol + 1] == 2))
					{
						validPlacement = true;
						// Tools 10 and 12 also need a tile of the tool 9 or tool 11 range beside
						// them.
						if(selectedBuilding == 10)
						{
							validPlacement = hasNeighbour(tileRow, tileCol, 9);
							break;
						}
						if(selectedBuilding == 12)
							validPlacement = hasNeighbour(tileRow, tileCol, 11);
					}
					break;

				case 4:
					if(selectedBuilding == 11 || tileCol + 1 >= mapColumns || tileMap[tileRow][tileCol + 1] != 1 && tileMap[tileRow][tileCol + 1] != 2 || tileRow + 1 >= mapRows
							|| tileMap[tileRow + 1][tileCol] != 1 && tileMap[tileRow + 1][tileCol] != 2
							|| tileMap[tileRow + 1][tileCol + 1] != 1 && tileMap[tileRow + 1][tileCol + 1] != 2)
						break;
					validPlacement = true;
					break;

				default:
					break;
				}
			// Tool 11 has its own rule: both tiles must be below 22 and not 15, and a tile from 3
			// to 21 must lie beside them. This replaces the result of the ground test above.
			if(selectedBuilding == 11 && tileMap[tileRow][tileCol] < 22 && tileMap[tileRow][tileCol] != 15 && tileCol < mapColumns - 1 && tileMap[tileRow][tileCol + 1] < 22 && tileMap[tileRow][tileCol + 1] != 15)
				validPlacement = hasNeighbour(tileRow, tileCol, 10);
			// The road tool falls back to a 1x1 cursor after the ground test.
			if(selectedBuilding == 6)
				toolFootprint = 1;
		} else
		{
			toolFootprint = 1;
		}
		return validPlacement;
	}

	// True if a tile of the range belonging to buildingIndex lies around the 2x1 footprint.
	private static final boolean hasNeighbour(int tileRow, int tileCol, int buildingIndex)
	{
		boolean hasNeighbor = false;
		int tile = 0;
		int tileTo = 0;
		// Tile ranges by building index, with both bounds exclusive: 9 is 29 to 32, 10 is 3 to 21,
		// and 11 is 33 to 34.
		switch(buildingIndex)
		{
		case 9:
			tile = 28;
			tileTo = 33;
			break;

		case 10:
			tile = 2;
			tileTo = 22;
			break;

		case 11:
			tile = 32;
			tileTo = 35;
			break;

		default:
			break;
		}
		// Scans from one column left to two columns right and from one row above to one row below,
		// clamped to the map and skipping the two footprint tiles. Example at (5, 5): columns 4 to
		// 7 and rows 4 to 6, excluding (5, 5) and (5, 6).
		for(int col = tileCol > 0 ? tileCol - 1 : 0; col <= (tileCol < mapColumns - 2 ? tileCol + 2 : mapColumns - 1); col++)
			for(int row = tileRow > 0 ? tileRow - 1 : 0; row <= (tileRow < mapRows - 1 ? tileRow + 1 : mapRows - 1); row++)
				if((tileMap[row][col] & 0xff) > tile && (tileMap[row][col] & 0xff) < tileTo && (tileRow != row || col != tileCol && col != tileCol + 1))
				{
					hasNeighbor = true;
					break;
				}

		return hasNeighbor;
	}

	static final byte townAt(int tileRow, int tileCol)
	{
		byte townIndex = 0;
		for(int k = townCount - 1; k > -1; k--)
		{
			Town town = towns[k];
			// Bounds include left and top but not right and bottom. The search starts at the
			// highest index, so where areas overlap the higher index wins. A tile in no town
			// returns town 0.
			if(tileCol >= town.left && tileCol < town.right && tileRow >= town.top && tileRow < town.bottom)
			{
				townIndex = (byte)k;
				break;
			}
		}

		return townIndex;
	}

	/**
	 * Shows the cost as a floating number near the tile, charges cost / 50 to cash and books it as
	 * an expense of the running turn. When all 20 slots are busy, the number is not shown but the
	 * charge still applies.
	 */
	private static final void addEffect(int tileRow, int tileCol, int cost)
	{
		for(int slot = 0; slot < 20; slot++)
		{
			if(!effectActive[slot])
			{
				effectFlip = !effectFlip;
				effectTimes[slot] = now;
				effectValues[slot] = cost;
				// The number appears one tile left of the column, and alternately on the row or
				// one row higher.
				effectX[slot] = tileCol * 16 - 16;
				// When the previous slot has the same x, the flip is undone, so the new number
				// lands on the other row from its neighbour.
				if(slot > 0 && effectX[slot - 1] == effectX[slot])
					effectFlip = !effectFlip;
				effectY[slot] = tileRow * 16 - (effectFlip ? 16 : 0);
				effectActive[slot] = true;
				break;
			}
		}
		// Example: a 1500 building costs 30 units of cash and adds 30 to this turn's expenses.
		cash -= cost / 50;
		expenseHistory[currentTurn < 49 ? currentTurn + 1 : 49] += cost / 50;
		// The low cash warning shows once when cash reaches zero or less, and only shows again
		// after cash has risen above zero.
		if(!lowCash && cash <= 0L)
		{
			lowCash = true;
			needsRedraw = false;
			screenState = 0x12;
			pendingScreen = 7;
			pendingMessage = true;
			loadMenu(0x20);
		}
		if(cash > 0L)
			lowCash = false;
	}

	/**
	 * Handles one key on the game screen: back to the menu, confirm to open the build palette,
	 * movement and building with the game actions, and 0 for the overview map.
	 */
	private static final void handleInput()
	{
		Truck truck = null;
		// Movement sets keepKey, so a held direction repeats every 80 ms. Other actions clear the
		// key, so they fire once per press.
		int keepKey = 0;
		int truckHere = 0;
		if(keyCode == -4) // Back to the main menu
		{
			nextScreen = 3;
			started = false;
			resumeGame = true;
		} else
		if(keyCode == -1 && !roadMode) // Open the build palette
		{
			// Demolishing or building roads can change which towns connect, so the links are
			// rebuilt from every depot. The first pass sets the tracing mark on every road tile it
			// visits, and the second clears the marks while recording again. Without the second
			// pass, the next trace would skip the marked tiles.
			if(selectedBuilding == 4 || selectedBuilding == 6)
			{
				for(int from = townCount - 1; from > -1; from--)
				{
					for(int to = townCount - 1; to > -1; to--)
						townLinked[from][to] = false;

				}

				for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
				{
					Town town;
					if((town = towns[townIndex]).hasDepot)
					{
						routeTown = (byte)townIndex;
						routeMode = false;
						updateRoadRoute(town.depotRow, town.depotCol, (byte)0, (byte)-128);
						updateRoadRoute(town.depotRow, town.depotCol, (byte)0, (byte)0);
					}
				}

			}
			lastBuilding = selectedBuilding;
			// Places the palette cursor on the active tool, panning the strip when the icon lies
			// past the visible width. Example: width 176 shows 7 steps (112 px). Tool 10 (160 px)
			// gives offset 48, so cursorX becomes 112 and the offset -48, and (112 + 48) / 16 =
			// 10.
			int stripWidth = screenWidth - 16 - 24;
			int stripX = (6 + stripWidth - (stripWidth / 16) * 16) / 2;
			cursorX = selectedBuilding * 16;
			cursorOffset = cursorX - (stripWidth - 2 * stripX) / 16 * 16;
			if(cursorOffset > 0)
			{
				cursorX -= cursorOffset;
				cursorOffset = -cursorOffset;
			} else
			{
				cursorOffset = 0;
			}
			screenState = 0xf;
			needsRedraw = false;
			roadMode = false;
		} else
		if(gameAction != 0)
		{ // Movement and building logic
			int cursorScreenY = cursorRow * 16 + mapOffsetY;
			int cursorScreenX = cursorCol * 16 + mapOffsetX;
			prevRow = cursorRow;
			prevCol = cursorCol;
			byte townIndex = townAt(cursorRow, cursorCol);
			Town town = towns[townIndex];
			switch(gameAction)
			{
			case UP:
				// Outside road mode the cursor moves freely. In road mode it moves only onto tiles
				// canPlace allows, so roads follow free ground.
				if(cursorScreenY > 0 && !roadMode)
					cursorRow--;
				else
				if(cursorScreenY > 0 && canPlace(cursorRow - 1, cursorCol))
					cursorRow--;
				// The map scrolls one tile when the cursor comes within 32 px of the edge.
				if(cursorScreenY <= 32 && mapOffsetY < 0)
					mapOffsetY += 16;
				// Each road step gives the old tile a link toward the new one and the new tile a
				// link back. It joins an adjacent depot, charges the road cost and counts an
				// action.
				if(roadMode && cursorRow != prevRow)
				{
					setTile(prevRow, prevCol, (byte)16);
					setTile(cursorRow, cursorCol, (byte)64);
					fixRoadNeighbours(cursorRow, cursorCol);
					addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					actionCount++;
				}
				keepKey = 1;
				break;

			case LEFT:
				if(cursorScreenX > 0 && !roadMode)
					cursorCol--;
				else
				if(cursorScreenX > 0 && canPlace(cursorRow, cursorCol - 1))
					cursorCol--;
				if(cursorScreenX <= 32 && mapOffsetX < 0)
					mapOffsetX += 16;
				if(roadMode && cursorCol != prevCol)
				{
					setTile(prevRow, prevCol, (byte)-128);
					setTile(cursorRow, cursorCol, (byte)32);
					fixRoadNeighbours(cursorRow, cursorCol);
					addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					actionCount++;
				}
				keepKey = 1;
				break;

			case RIGHT:
				// Moving right or down also stops at the last column or row of the map.
				if(cursorScreenX < screenWidth - 16 && !roadMode && cursorCol < mapColumns - 1)
					cursorCol++;
				else
				if(cursorScreenX < screenWidth - 16 && canPlace(cursorRow, cursorCol + 1) && cursorCol < mapColumns - 1)
					cursorCol++;
				if(cursorScreenX >= screenWidth - 48 && mapOffsetX > -mapColumns * 16 + screenWidth && cursorCol < mapColumns - 2)
					mapOffsetX -= 16;
				if(roadMode && cursorCol != prevCol)
				{
					setTile(prevRow, prevCol, (byte)32);
					setTile(cursorRow, cursorCol, (byte)-128);
					fixRoadNeighbours(cursorRow, cursorCol);
					addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					actionCount++;
				}
				keepKey = 1;
				break;

			case DOWN:
				if(cursorScreenY < screenHeight - 16 && !roadMode && cursorRow < mapRows - 1)
					cursorRow++;
				else
				if(cursorScreenY < screenHeight - 16 && canPlace(cursorRow + 1, cursorCol) && cursorRow < mapRows - 1)
					cursorRow++;
				if(cursorScreenY >= screenHeight - 48 && mapOffsetY > -mapRows * 16 + screenHeight && cursorRow < mapRows - 2)
					mapOffsetY -= 16;
				if(roadMode && cursorRow != prevRow)
				{
					setTile(prevRow, prevCol, (byte)64);
					setTile(cursorRow, cursorCol, (byte)16);
					fixRoadNeighbours(cursorRow, cursorCol);
					addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					actionCount++;
				}
				keepKey = 1;
				break;

			case FIRE:
				// The confirm sound plays only when the current spot is valid.
				if(placementOk)
					sound.play(3);
				// A truck on the cursor tile becomes the active truck, and inspecting it opens the
				// truck menus.
				for(int truckIndex = 0; truckIndex < truckCount; truckIndex++)
				{
					if((truck = trucks[truckIndex]).row == cursorRow && truck.col == cursorCol)
					{
						truckHere = 1;
						activeTruck = (byte)truckIndex;
						break;
					}
				}

				switch(selectedBuilding)
				{
				case 0: // inspect
					// Broken-down trucks open the repair screen. All others open the truck menu,
					// and both return to the map.
					if(truckHere != 0)
					{
						if(truck.state == 4)
							screenState = 0x17;
						else
							screenState = 0x14;
						pendingScreen = 7;
						needsRedraw = false;
						break;
					}
					if(cursorRow < mapRows && cursorCol < mapColumns)
					{
						needsRedraw = false;
						screenState = 0x12;
						pendingScreen = 7;
						// The popup text depends on the tile's flag. Factory tiles show the town's
						// stock, a depot shows the full town stock and delivery totals, and other
						// tiles show town details and a terrain class.
						switch(tileFlags[cursorRow][cursorCol])
						{
						case 2:
							menuItemCount = 3;
							loadMenu(0xe);
							menuLines[2].append(town.metal);
							break;

						case 3:
							menuItemCount = 3;
							loadMenu(0xf);
							menuLines[2].append(town.lumber);
							break;

						case 4:
							menuItemCount = 3;
							loadMenu(0x10);
							menuLines[2].append(town.fuel);
							break;

						case 5:
							menuItemCount = 3;
							loadMenu(0x11);
							menuLines[2].append(town.food);
							break;

						case 6:
							menuItemCount = 5;
							loadMenu(0x12);
							menuLines[2].append(town.chemicals);
							menuLines[4].append(town.markets - town.food / 2);
							break;

						case 7:
							menuItemCount = 1;
							loadMenu(0x13);
							break;

						case 8:
							menuItemCount = 1;
							loadMenu(0x14);
							break;

						case 9:
							menuItemCount = 1;
							loadMenu(0x15);
							break;

						case 11:
							menuItemCount = 0xe;
							loadMenu(0xd);
							menuLines[2].append(town.passengers);
							menuLines[3].append(town.metal);
							menuLines[4].append(town.chemicals);
							menuLines[5].append(town.lumber);
							menuLines[6].append(town.food);
							menuLines[7].append(town.fuel);
							menuLines[10].append(town.passengersDelivered);
							menuLines[11].append(town.chemicalsDelivered);
							menuLines[12].append(town.lumberDelivered);
							menuLines[13].append(town.fuelDelivered);
							break;

						default:
							menuItemCount = 7;
							loadMenu(0x16);
							menuLines[0].append(town.name);
							menuLines[1].append(town.left).append(",").append(town.top).append(")-(").append(town.right).append(",").append(town.bottom).append(")");
							menuLines[2].append(town.revenue);
							menuLines[3].append(town.wealth);
							menuLines[5].append(cursorCol).append(" y: ").append(cursorRow);
							byte tile;
							// The terrain class follows tile id ranges: 1 to 2, 3 to 21, 22 to 28,
							// 29 to 32, 33 to 34, 35 to 36 and 37 to 38. Anything else gets
							// strings[50].
							if((tile = tileMap[cursorRow][cursorCol]) > 0 && tile < 3)
								menuLines[6].append(strings[42].toString());
							else
							if(tile > 2 && tile < 22)
								menuLines[6].append(strings[43].toString());
							else
							if(tile > 21 && tile < 29)
								menuLines[6].append(strings[44].toString());
							else
							if(tile > 28 && tile < 33)
								menuLines[6].append(strings[45].toString());
							else
							if(tile > 32 && tile < 35)
								menuLines[6].append(strings[46].toString());
							else
							if(tile > 34 && tile < 37)
								menuLines[6].append(strings[47].toString());
							else
							if(tile > 36 && tile < 39)
								menuLines[6].append(strings[48].toString());
							else
								menuLines[6].append(strings[50].toString());
							break;
						}
					}
					break;

				case 4: // demolish
					// Building flags lower the town's counts. For a depot, hasDepot is cleared.
					// Road or plain tiles drop the links that neighbours have toward this tile.
					if(placementOk && truckHere == 0)
					{
						switch(tileFlags[cursorRow][cursorCol])
						{
						case 2:
							town.mills--;
							break;

						case 3:
							town.kilns--;
							break;

						case 4:
							town.yards--;
							break;

						case 5:
							town.plants--;
							break;

						case 6:
							town.markets--;
							break;

						case 7:
							town.towers--;
							break;

						case 8:
							break;

						case 9:
							town.stations--;
							town.revenue -= 40000L;
							break;

						case 11:
							town.hasDepot = false;
							town.depotRow = -1;
							town.depotCol = -1;
							break;

						default:
							// Each neighbour loses only the bit that points here: the tile above
							// loses 0x40, the tile below 0x10, the one to the right 0x80 and the
							// one to the left 0x20. setTile is then called with the neighbour's
							// own flags, which adds no bits but recomputes its road tile.
							if(cursorRow > 0 && (tileFlags[cursorRow - 1][cursorCol] & 0xfffffff0) != 0)
							{
								tileFlags[cursorRow - 1][cursorCol] &= 0xffffffbf;
								setTile(cursorRow - 1, cursorCol, tileFlags[cursorRow - 1][cursorCol]);
							}
							if(cursorRow < mapRows - 1 && (tileFlags[cursorRow + 1][cursorCol] & 0xfffffff0) != 0)
							{
								tileFlags[cursorRow + 1][cursorCol] &= 0xffffffef;
								setTile(cursorRow + 1, cursorCol, tileFlags[cursorRow + 1][cursorCol]);
							}
							if(cursorCol < mapColumns - 1 && (tileFlags[cursorRow][cursorCol + 1] & 0xfffffff0) != 0)
							{
								tileFlags[cursorRow][cursorCol + 1] &= 0x7f;
								setTile(cursorRow, cursorCol + 1, tileFlags[cursorRow][cursorCol + 1]);
							}
							if(cursorCol > 0 && (tileFlags[cursorRow][cursorCol - 1] & 0xfffffff0) != 0)
							{
								tileFlags[cursorRow][cursorCol - 1] &= 0xffffffdf;
								setTile(cursorRow, cursorCol - 1, tileFlags[cursorRow][cursorCol - 1]);
							}
							tileMap[cursorRow][cursorCol] = 1;
							tileFlags[cursorRow][cursorCol] = 0;
							break;
						}
						// Clear the remaining tiles of multi-tile buildings
						switch(tileMap[cursorRow][cursorCol])
						{
						// The tile id tells which part of a building the cursor is on. 39, 49, 53
						// and 57 are top-left, the next ids top-right, then bottom-left, then
						// bottom-right; 43, 45, 47 and 61 are the left half of a 2x1 building. The
						// other tiles of the building are cleared relative to the cursor.
						case 39:
						case 49:
						case 53:
						case 57:
							tileMap[cursorRow + 1][cursorCol] = 1;
							tileFlags[cursorRow + 1][cursorCol] = 0;
							tileMap[cursorRow + 1][cursorCol + 1] = 1;
							tileFlags[cursorRow + 1][cursorCol + 1] = 0;
							// fall through

						case 43:
						case 45:
						case 47:
						case 61:
							tileMap[cursorRow][cursorCol + 1] = 1;
							tileFlags[cursorRow][cursorCol + 1] = 0;
							// fall through

						case 27:
						case 28:
						case 29:
						case 30:
							tileMap[cursorRow][cursorCol] = 1;
							tileFlags[cursorRow][cursorCol] = 0;
							break;

						case 40:
						case 50:
						case 54:
						case 58:
							tileMap[cursorRow + 1][cursorCol - 1] = 1;
							tileFlags[cursorRow + 1][cursorCol - 1] = 0;
							tileMap[cursorRow + 1][cursorCol] = 1;
							tileFlags[cursorRow + 1][cursorCol] = 0;
							// fall through

						case 44:
						case 46:
						case 48:
						case 62:
							tileMap[cursorRow][cursorCol - 1] = 1;
							tileFlags[cursorRow][cursorCol - 1] = 0;
							tileMap[cursorRow][cursorCol] = 1;
							tileFlags[cursorRow][cursorCol] = 0;
							break;

						case 41:
						case 51:
						case 55:
						case 59:
							tileMap[cursorRow - 1][cursorCol + 1] = 1;
							tileFlags[cursorRow - 1][cursorCol + 1] = 0;
							tileMap[cursorRow - 1][cursorCol] = 1;
							tileFlags[cursorRow - 1][cursorCol] = 0;
							tileMap[cursorRow][cursorCol + 1] = 1;
							tileFlags[cursorRow][cursorCol + 1] = 0;
							tileMap[cursorRow][cursorCol] = 1;
							tileFlags[cursorRow][cursorCol] = 0;
							break;

						case 42:
						case 52:
						case 56:
						case 60:
							tileMap[cursorRow - 1][cursorCol - 1] = 1;
							tileFlags[cursorRow - 1][cursorCol - 1] = 0;
							tileMap[cursorRow - 1][cursorCol] = 1;
							tileFlags[cursorRow - 1][cursorCol] = 0;
							tileMap[cursorRow][cursorCol - 1] = 1;
							tileFlags[cursorRow][cursorCol - 1] = 0;
							tileMap[cursorRow][cursorCol] = 1;
							tileFlags[cursorRow][cursorCol] = 0;
							break;

						default:
							break;
						}
						// Demolition costs 50 (1 cash unit), charged once per demolished tile or
						// building.
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					}
					break;

				case 5: // depot
					// A town may have only one depot. A second attempt shows message 6 with the
					// town's name.
					if(!town.hasDepot)
					{
						if(placementOk)
						{
							tileMap[cursorRow][cursorCol] = 53;
							tileMap[cursorRow][cursorCol + 1] = 54;
							tileMap[cursorRow + 1][cursorCol] = 55;
							tileMap[cursorRow + 1][cursorCol + 1] = 56;
							tileFlags[cursorRow][cursorCol] = 11;
							tileFlags[cursorRow][cursorCol + 1] = 11;
							tileFlags[cursorRow + 1][cursorCol] = 11;
							tileFlags[cursorRow + 1][cursorCol + 1] = 11;
							// Adjacent roads receive a link pointing at the depot. Example: a road
							// right of the depot gets 0x80, its left link.
							if(cursorCol < mapColumns - 2 && (tileFlags[cursorRow][cursorCol + 2] & 0xfffffff0) != 0)
								setTile(cursorRow, cursorCol + 2, (byte)-128);
							if(cursorCol < mapColumns - 2 && (tileFlags[cursorRow + 1][cursorCol + 2] & 0xfffffff0) != 0)
								setTile(cursorRow + 1, cursorCol + 2, (byte)-128);
							if(cursorRow < mapRows - 2 && (tileFlags[cursorRow + 2][cursorCol] & 0xfffffff0) != 0)
								setTile(cursorRow + 2, cursorCol, (byte)16);
							if(cursorRow < mapRows - 2 && (tileFlags[cursorRow + 2][cursorCol + 1] & 0xfffffff0) != 0)
								setTile(cursorRow + 2, cursorCol + 1, (byte)16);
							if(cursorCol > 0 && (tileFlags[cursorRow][cursorCol - 1] & 0xfffffff0) != 0)
								setTile(cursorRow, cursorCol - 1, (byte)32);
							if(cursorCol > 0 && (tileFlags[cursorRow + 1][cursorCol - 1] & 0xfffffff0) != 0)
								setTile(cursorRow + 1, cursorCol - 1, (byte)32);
							if(cursorRow > 0 && (tileFlags[cursorRow - 1][cursorCol] & 0xfffffff0) != 0)
								setTile(cursorRow - 1, cursorCol, (byte)64);
							if(cursorRow > 0 && (tileFlags[cursorRow - 1][cursorCol + 1] & 0xfffffff0) != 0)
								setTile(cursorRow - 1, cursorCol + 1, (byte)64);
							town.depotRow = cursorRow;
							town.depotCol = cursorCol;
							town.hasDepot = true;
							routeTown = townIndex;
							routeMode = false;
							// The new depot joins the road network, so links are traced again from
							// it with the two passes described above.
							updateRoadRoute(town.depotRow, town.depotCol, (byte)0, (byte)-128);
							updateRoadRoute(town.depotRow, town.depotCol, (byte)0, (byte)0);
							addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
						}
						break;
					}
					if(placementOk)
					{
						screenState = 0x12;
						needsRedraw = false;
						menuItemCount = 4;
						loadMenu(0x6);
						menuLines[4].append(town.name).append(".");
						pendingScreen = 7;
					}
					break;

				case 6: // road
					if(!roadMode && placementOk)
					{
						// The first confirm starts a road here and links it to any adjacent roads.
						// lastInputTime is moved 200 ms ahead, which delays the next move.
						prevRow = cursorRow;
						prevCol = cursorCol;
						roadMode = true;
						lastInputTime += 200L;
						if(prevRow > 0 && (tileFlags[prevRow - 1][prevCol] & 0xfffffff0) != 0)
						{
							setTile(prevRow - 1, prevCol, (byte)64);
							setTile(prevRow, prevCol, (byte)16);
						}
						if(prevRow < mapRows - 1 && (tileFlags[prevRow + 1][prevCol] & 0xfffffff0) != 0)
						{
							setTile(prevRow + 1, prevCol, (byte)16);
							setTile(prevRow, prevCol, (byte)64);
						}
						if(prevCol > 0 && (tileFlags[prevRow][prevCol - 1] & 0xfffffff0) != 0)
						{
							setTile(prevRow, prevCol - 1, (byte)32);
							setTile(prevRow, prevCol, (byte)-128);
						}
						if(prevCol < mapColumns - 1 && (tileFlags[prevRow][prevCol + 1] & 0xfffffff0) != 0)
						{
							setTile(prevRow, prevCol + 1, (byte)-128);
							setTile(prevRow, prevCol, (byte)32);
						}
						fixRoadNeighbours(cursorRow, cursorCol);
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
						actionCount++;
						break;
					}
					if(roadMode)
					{
						// The second confirm ends the road and joins the end tile to adjacent
						// roads. A tile left with no link becomes a horizontal piece.
						if(cursorRow > 0 && (tileFlags[cursorRow - 1][cursorCol] & 0xfffffff0) != 0)
						{
							setTile(cursorRow - 1, cursorCol, (byte)64);
							setTile(cursorRow, cursorCol, (byte)16);
						}
						if(cursorRow < mapRows - 1 && (tileFlags[cursorRow + 1][cursorCol] & 0xfffffff0) != 0)
						{
							setTile(cursorRow + 1, cursorCol, (byte)16);
							setTile(cursorRow, cursorCol, (byte)64);
						}
						if(cursorCol > 0 && (tileFlags[cursorRow][cursorCol - 1] & 0xfffffff0) != 0)
						{
							setTile(cursorRow, cursorCol - 1, (byte)32);
							setTile(cursorRow, cursorCol, (byte)-128);
						}
						if(cursorCol < mapColumns - 1 && (tileFlags[cursorRow][cursorCol + 1] & 0xfffffff0) != 0)
						{
							setTile(cursorRow, cursorCol + 1, (byte)-128);
							setTile(cursorRow, cursorCol, (byte)32);
						}
						if((tileFlags[cursorRow][cursorCol] & 0xfffffff0) == 0)
							setTile(cursorRow, cursorCol, (byte)-128);
						if((tileFlags[cursorRow][cursorCol] & 0xfffffff0) == 0)
							setTile(cursorRow, cursorCol, (byte)-128);
						fixRoadNeighbours(cursorRow, cursorCol);
					}
					roadMode = false;
					break;

				case 7: // truck
					if(truckHere != 0)
					{
						if(truck.state == 4)
							screenState = 0x17;
						else
							screenState = 0x14;
						pendingScreen = 7;
						needsRedraw = false;
						break;
					}
					if(placementOk && truckCount < 127)
					{
						// The array grows by one and the old trucks are copied over. The count is
						// capped at 127 because truckCount is a byte.
						Truck oldTrucks[] = trucks;
						truckCount++;
						trucks = new Truck[truckCount];
						for(int i = 0; i < truckCount - 1; i++)
							trucks[i] = oldTrucks[i];

						activeTruck = (byte)(truckCount - 1);
						trucks[activeTruck] = new Truck();
						Truck newTruck;
						(newTruck = trucks[activeTruck]).state = 3;
						newTruck.route = new byte[1];
						newTruck.routeIndex = 0;
						newTruck.route[0] = townIndex;
						newTruck.pixelY = town.depotRow * 16;
						newTruck.pixelX = town.depotCol * 16;
						newTruck.row = town.depotRow;
						newTruck.col = town.depotCol;
						// mode -1 with targetMode 0 makes the first departure buy type 0.
						// pendingMove makes that departure load cargo first.
						newTruck.mode = -1;
						newTruck.targetMode = 0;
						newTruck.cargoA = -1;
						newTruck.nextCargoA = -1;
						newTruck.nextCargoB = -1;
						newTruck.cargoB = -1;
						newTruck.loadA = 0;
						newTruck.loadB = 0;
						newTruck.pendingMove = true;
						screenState = 0x14;
						pendingScreen = 7;
						needsRedraw = false;
						break;
					}
					// Shown when the tile is not a depot or the truck limit is reached.
					screenState = 0x12;
					needsRedraw = false;
					menuItemCount = 5;
					pendingMessage = true;
					loadMenu(0x7);
					pendingScreen = 7;
					break;

				case 8:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 57;
						tileMap[cursorRow][cursorCol + 1] = 58;
						tileMap[cursorRow + 1][cursorCol] = 59;
						tileMap[cursorRow + 1][cursorCol + 1] = 60;
						tileFlags[cursorRow][cursorCol] = 9;
						tileFlags[cursorRow][cursorCol + 1] = 9;
						tileFlags[cursorRow + 1][cursorCol] = 9;
						tileFlags[cursorRow + 1][cursorCol + 1] = 9;
						// A station also adds 40000 to town revenue and 4000 to town wealth;
						// demolishing it removes the revenue again.
						if(town.stations < 128)
							town.stations++;
						town.revenue += 40000L;
						town.wealth += 4000L;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					}
					break;

				case 9:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 61;
						tileMap[cursorRow][cursorCol + 1] = 62;
						tileFlags[cursorRow][cursorCol] = 2;
						tileFlags[cursorRow][cursorCol + 1] = 2;
						if(town.mills < 128)
							town.mills++;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					}
					break;

				case 10:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 43;
						tileMap[cursorRow][cursorCol + 1] = 44;
						tileFlags[cursorRow][cursorCol] = 3;
						tileFlags[cursorRow][cursorCol + 1] = 3;
						if(town.kilns < 128)
							town.kilns++;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					} else
					if(!hasNeighbour(cursorRow, cursorCol, 9))
					{
						// The message appears only when the missing neighbour is the reason; other
						// placement failures are silent.
						screenState = 0x12;
						needsRedraw = false;
						menuItemCount = 3;
						pendingMessage = true;
						loadMenu(0x8);
						pendingScreen = 7;
					}
					break;

				case 11:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 45;
						tileMap[cursorRow][cursorCol + 1] = 46;
						tileFlags[cursorRow][cursorCol] = 4;
						tileFlags[cursorRow][cursorCol + 1] = 4;
						if(town.yards < 128)
							town.yards++;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					} else
					if(!hasNeighbour(cursorRow, cursorCol, 10))
					{
						screenState = 0x12;
						needsRedraw = false;
						menuItemCount = 3;
						pendingMessage = true;
						loadMenu(0x9);
						pendingScreen = 7;
					}
					break;

				case 12:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 47;
						tileMap[cursorRow][cursorCol + 1] = 48;
						tileFlags[cursorRow][cursorCol] = 5;
						tileFlags[cursorRow][cursorCol + 1] = 5;
						if(town.plants < 128)
							town.plants++;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					} else
					if(!hasNeighbour(cursorRow, cursorCol, 11))
					{
						screenState = 0x12;
						needsRedraw = false;
						menuItemCount = 5;
						pendingMessage = true;
						loadMenu(0xa);
						pendingScreen = 7;
					}
					break;

				case 13:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 49;
						tileMap[cursorRow][cursorCol + 1] = 50;
						tileMap[cursorRow + 1][cursorCol] = 51;
						tileMap[cursorRow + 1][cursorCol + 1] = 52;
						tileFlags[cursorRow][cursorCol] = 6;
						tileFlags[cursorRow][cursorCol + 1] = 6;
						tileFlags[cursorRow + 1][cursorCol] = 6;
						tileFlags[cursorRow + 1][cursorCol + 1] = 6;
						if(town.markets < 128)
							town.markets++;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					}
					break;

				case 14:
					if(placementOk)
					{
						tileMap[cursorRow][cursorCol] = 39;
						tileMap[cursorRow][cursorCol + 1] = 40;
						tileMap[cursorRow + 1][cursorCol] = 41;
						tileMap[cursorRow + 1][cursorCol + 1] = 42;
						tileFlags[cursorRow][cursorCol] = 7;
						tileFlags[cursorRow][cursorCol + 1] = 7;
						tileFlags[cursorRow + 1][cursorCol] = 7;
						tileFlags[cursorRow + 1][cursorCol + 1] = 7;
						if(town.towers < 128)
							town.towers++;
						addEffect(cursorRow, cursorCol, buildCosts[selectedBuilding]);
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			// After any action or move, validity is checked again for the new tile and tool.
			placementOk = canPlace(cursorRow, cursorCol);
		} else
		if(keyCode == KEY_NUM0) // '0' opens the overview map
		{
			screenState = 0x10;
			needsRedraw = false;
		}
		// Keys that were not kept are cleared, so the next pass does not repeat them.
		if(keepKey == 0)
		{
			keyCode = 0;
			gameAction = 0;
		}
	}

	// Connect a road tile to an adjacent depot.
	private static final void fixRoadNeighbours(int tileRow, int tileCol)
	{
		// Only the first adjacent depot found, checked left, up, right then down, gets a link,
		// which points toward it.
		if(tileCol > 0 && tileFlags[tileRow][tileCol - 1] == 11)
		{
			setTile(tileRow, tileCol, (byte)-128);
			return;
		}
		if(tileRow > 0 && tileFlags[tileRow - 1][tileCol] == 11)
		{
			setTile(tileRow, tileCol, (byte)16);
			return;
		}
		if(tileCol < mapColumns - 1 && tileFlags[tileRow][tileCol + 1] == 11)
		{
			setTile(tileRow, tileCol, (byte)32);
			return;
		}
		if(tileRow < mapRows - 1 && tileFlags[tileRow + 1][tileCol] == 11)
			setTile(tileRow, tileCol, (byte)64);
	}

	// Add road connection bits to a tile and pick the matching road tile.
	private static final void setTile(int tileRow, int tileCol, byte value)
	{
		// Calls outside the map are ignored, which lets callers pass neighbour coordinates without
		// checking bounds.
		if(tileRow >= 0 && tileCol >= 0 && tileRow <= mapRows - 1 && tileCol <= mapColumns - 1)
		{
			// Links are only ever added here. Building the road tile from the OR keeps earlier
			// links, and demolition clears bits itself before calling.
			tileFlags[tileRow][tileCol] |= value;
			// The low nibble is masked off so that only the link bits choose the tile.
			switch(tileFlags[tileRow][tileCol] & 0xfffffff0)
			{
			// Horizontal pieces (left, right or both) use tile 23 and vertical pieces use 25. The
			// corners are 28 left+up, 24 left+down, 27 up+right and 22 right+down.
			case -128:
			case -96:
			case 32:
				tileMap[tileRow][tileCol] = 23;
				return;

			case -112:
				tileMap[tileRow][tileCol] = 28;
				return;

			// Three or four links (0xb0, 0xd0, 0xe0, 0xf0, 0x70) use the junction tile 26.
			case -80:
			case -48:
			case -32:
			case -16:
			case 112:
				tileMap[tileRow][tileCol] = 26;
				return;

			case -64:
				tileMap[tileRow][tileCol] = 24;
				return;

			case 16:
			case 64:
			case 80:
				tileMap[tileRow][tileCol] = 25;
				return;

			case 48:
				tileMap[tileRow][tileCol] = 27;
				return;

			case 96:
				tileMap[tileRow][tileCol] = 22;
				return;

			// With no link left, the tile returns to plain ground.
			default:
				tileMap[tileRow][tileCol] = 1;
				return;
			}
		}
	}

	/**
	 * Uses only the low 8 bits of the random value, as n * b / 256 rounded down, so the result is
	 * 0 to n - 1 for positive n. Example: n 10 and byte 200 give 7.
	 */
	public static final int randomBelow(int maxExclusive)
	{
		return (maxExclusive * (random.nextInt() & 0xff)) >> 8;
	}

	private static final void drawMap(Graphics graphics)
	{
		// Only the visible window of tiles is drawn, clamped to the map's size.
		int topRow = -mapOffsetY / 16;
		int leftCol = -mapOffsetX / 16;
		int bottomRow = topRow + viewRows;
		int rightCol = leftCol + viewCols;
		int lastRow = bottomRow > mapRows ? mapRows : bottomRow;
		int lastCol = rightCol > mapColumns ? mapColumns : rightCol;
		// Translating lets tiles be drawn at map pixel coordinates. The translation is undone at
		// the end, since callers draw in screen coordinates afterwards.
		graphics.translate(mapOffsetX, mapOffsetY);
		for(int row = topRow; row < lastRow; row++)
		{
			for(int col = leftCol; col < lastCol; col++)
			{
				// Tile ids count from 1. Example: tile 28 is index 27, row 3 column 3, read from
				// (48, 48).
				int tile = tileMap[row][col] & 0x7f;
				int x = col * 16;
				int y = row * 16;
				graphics.setClip(x, y, 16, 16);
				if(tile > 0)
				{
					tile--;
					int sheetRow = tile / 8;
					int sheetX = (tile - sheetRow * 8) * 16;
					graphics.drawImage(tileSheet, x - sheetX, y - sheetRow * 16, imageAnchor);
				} else
				{
					// Tile 0 comes from the sprite sheet at (96, 32) instead of the tile sheet.
					graphics.drawImage(spriteSheet, x - 96, y - 32, imageAnchor);
				}
			}
		}

		graphics.translate(-mapOffsetX, -mapOffsetY);
	}

	/**
	 * Turns a single direction bit clockwise: up, right, down, left. Two turns reverse it.
	 * Example: 16 (up) turned twice is 64 (down). Zero and combined bits are returned unchanged.
	 */
	public static final byte rotateRoad(byte direction, int times)
	{
		for(; times != 0; times--)
			switch(direction)
			{
			case -128:
				direction = 16;
				break;

			case 16:
				direction = 32;
				break;

			case 32:
				direction = 64;
				break;

			case 64:
				direction = -128;
				break;

			default:
				break;
			}

		return direction;
	}

	/**
	 * Recounts each town's buildings from the flag grid within its bounds, finds its depot and
	 * sets the terrain markers. Must run after tileFlags has been derived.
	 */
	private static final void computeTownStats()
	{
		for(int townIdx = townCount - 1; townIdx > -1; townIdx--)
		{
			short millTiles = 0;
			short kilnTiles = 0;
			short yardTiles = 0;
			short plantTiles = 0;
			short marketTiles = 0;
			short towerTiles = 0;
			short hotelTiles = 0;
			short stationTiles = 0;
			Town town;
			(town = towns[townIdx]).hasDepot = false;
			// The scan is row by row, so the first depot tile found is the top-left one, which
			// becomes the depot position.
			for(int row = town.top; row < town.bottom; row++)
				for(int col = town.left; col < town.right; col++)
				{
					switch(tileFlags[row][col])
					{
					case 2:
						millTiles++;
						break;

					case 3:
						kilnTiles++;
						break;

					case 4:
						yardTiles++;
						break;

					case 5:
						plantTiles++;
						break;

					case 6:
						marketTiles++;
						break;

					case 7:
						towerTiles++;
						break;

					case 8:
						hotelTiles++;
						break;

					case 9:
						stationTiles++;
						break;

					case 11:
						if(!town.hasDepot)
						{
							town.hasDepot = true;
							town.depotRow = row;
							town.depotCol = col;
						}
						break;

					default:
						break;
					}
					// The terrain markers are only ever set here, never cleared.
					if(!town.hasIndustry && tileMap[row][col] > 28 && tileMap[row][col] < 33)
						town.hasIndustry = true;
					if(!town.hasForest && tileMap[row][col] > 2 && tileMap[row][col] < 9)
						town.hasForest = true;
					if(!town.hasHousing && tileMap[row][col] > 8 && tileMap[row][col] < 22)
						town.hasHousing = true;
					if(!town.hasWater && tileMap[row][col] > 32 && tileMap[row][col] < 35)
						town.hasWater = true;
				}

			// Each building covers several flag tiles: 2x1 buildings are divided by 2 and 2x2 by
			// 4. Example: 8 market tiles mean 2 markets.
			town.mills = (byte)(millTiles / 2);
			town.kilns = (byte)(kilnTiles / 2);
			town.yards = (byte)(yardTiles / 2);
			town.plants = (byte)(plantTiles / 2);
			town.markets = (byte)(marketTiles / 4);
			town.towers = (byte)(towerTiles / 4);
			town.hotels = (byte)(hotelTiles / 2);
			town.stations = (byte)(stationTiles / 4);
			// Example: 2 hotels and 1 station give 2000 + 40000 = 42000.
			town.revenue = town.hotels * 1000 + town.stations * 40000;
		}

	}

	/**
	 * Handles one throttled key press on every screen except the map, then clears the key.
	 */
	private static final void updateState()
	{
		// A screen may set keptGameAction to the current direction, which stays set after the
		// clear so a held key repeats at the 320 ms rate.
		int keptGameAction = -999;
		switch(screenState)
		{
		case 1:
			nextScreen = 2;
			started = false;
			break;

		case 2:
			nextScreen = 3;
			started = false;
			break;

		case 3: // main menu
			if(gameAction == FIRE || keyCode == -1)
			{
				sound.play(4);
				// Entries: 0 continue, 1 level select, 2 options, 3 help, 4 high scores, 5 the
				// screen that shows the version, 6 quit.
				switch(menuSelection)
				{
				case 0:
					nextScreen = 7;
					started = false;
					// loadStoredGame makes the game screen call loadGame.
					loadStoredGame = true;
					break;

				case 1:
					resumeGame = false;
					nextScreen = 10;
					started = false;
					break;

				case 2:
					nextScreen = 12;
					break;

				case 3:
					nextScreen = 5;
					started = false;
					break;

				case 4:
					nextScreen = 4;
					started = false;
					break;

				case 5:
					started = false;
					nextScreen = 13;
					break;

				case 6:
					exiting = true;
					started = false;
					break;

				default:
					break;
				}
			} else
			if(gameAction == UP || gameAction == LEFT)
			{
				// When noSave is true (no save record), entry 0 is skipped while wrapping,
				// matching the drawn menu.
				if(menuSelection > (noSave ? 1 : 0))
					menuSelection--;
				else
					menuSelection = (byte)(menuItemCount - 1);
			} else
			if(gameAction == DOWN || gameAction == RIGHT)
			{
				if(menuSelection < menuItemCount - 1)
					menuSelection++;
				else
					menuSelection = (byte)(noSave ? 1 : 0);
			}
			break;

		case 4:
		case 13:
			if(keyCode == -4)
			{
				nextScreen = 3;
				started = false;
			}
			keptGameAction = gameAction;
			break;

		case 5:
			if(keyCode == -4)
			{
				nextScreen = 3;
				started = false;
			}
			if(keyCode == 0 && gameAction == 0)
				break;

			switch(gameAction)
			{
			case UP:
			case LEFT:
				keptGameAction = gameAction;
				// Each press changes the scroll speed by one, within -8 to 8.
				if(scrollStep > -8)
					scrollStep--;
				break;

			case RIGHT:
			case DOWN:
				keptGameAction = gameAction;
				if(scrollStep < 8)
					scrollStep++;
				break;

			default:
				if(keyCode == -4)
				{
					nextScreen = 3;
					started = false;
				}
				break;
			}
			break;

		case 10: // level selection
			if(keyCode == -4)
			{
				nextScreen = 3;
			} else
			if(gameAction == FIRE || keyCode == -1)
			{
				// Levels 3 to 7 open only when every earlier level is completed. Example: level 4
				// needs the bits of levels 0 to 3 all set. Levels 0 to 2 and 8 are always open.
				int completed = 0;
				for(int level = 0; level < menuSelection; level++)
					if((unlockFlags & 1 << level + 1) > 0)
						completed++;

				if(menuSelection > 2 && menuSelection != 8 && completed < menuSelection)
				{
					screenState = 0x12;
					pendingScreen = 10;
					needsRedraw = false;
					menuItemCount = 7;
					pendingMessage = true;
					loadMenu(0x1a);
				} else
				{
					resumeGame = false;
					loadStoredGame = false;
					nextScreen = 7;
					started = false;
					gameMode = menuSelection;
				}
			} else
			if(gameAction == LEFT)
			{
				needsRedraw = false;
				scrollStep = 0;
				textScroll = 0;
				autoScroll = 0;
				if(menuSelection > 0)
					menuSelection--;
				else
					menuSelection = 8;
				nextScreen = 10;
			} else
			if(gameAction == RIGHT)
			{
				needsRedraw = false;
				scrollStep = 0;
				textScroll = 0;
				autoScroll = 0;
				if(menuSelection < 8)
					menuSelection++;
				else
					menuSelection = 0;
				nextScreen = 10;
			}
			break;

		case 11: // name entry
			if(keyCode == -1)
			{
				// On confirm the name is saved. The score is placed at the first rank it beats,
				// and lower entries move down one place. A tie does not place.
				int highScorePlaced = 0;
				nameText = menuLines[11].toString();
				for(int rank = 0; rank < 5; rank++)
					if(score > savedScores[rank])
					{
						for(int i = 4; i > rank; i--)
						{
							savedScores[i] = savedScores[i - 1];
							savedNames[i] = savedNames[i - 1];
						}

						savedScores[rank] = score;
						savedNames[rank] = new StringBuffer(nameText);
						highScorePlaced = 1;
						break;
					}

				nextScreen = highScorePlaced != 0 ? (byte)4 : (byte)3;
				started = false;
			} else
			if(keyCode > KEY_NUM1 && keyCode <= KEY_NUM9)
			{
				// Keys 2 to 9 start at 'A' + 3 * (key - 2), plus one from key 8 on, and each press
				// steps to the next letter. Example: key 7 gives P, Q, R, S and back to P; key 9
				// gives W to Z.
				inputChar = (char)(keyCode - KEY_NUM2);
				inputChar *= 3;
				if(keyCode > KEY_NUM7)
					inputChar++;
				inputChar += 'A' + inputCharIndex;
				// Keys 7 and 9 cycle through four letters and the others through three.
				if(inputCharIndex < (keyCode == KEY_NUM7 || keyCode == KEY_NUM9 ? 3 : 2))
					inputCharIndex++;
				else
					inputCharIndex = 0;
				menuLines[11].setCharAt(inputPos, inputChar);
			} else
			{
				switch(gameAction)
				{
				case LEFT:
					// The name has 6 positions, 0 to 5, and the cursor wraps at both ends.
					if(inputPos > 0)
						inputPos--;
					else
						inputPos = 5;
					inputChar = menuLines[11].charAt(inputPos);
					break;

				case RIGHT:
				case FIRE:
					if(inputPos < 5)
						inputPos++;
					else
						inputPos = 0;
					inputChar = menuLines[11].charAt(inputPos);
					break;

				default:
					// Any other key (such as 1) puts '-' at the cursor.
					inputChar = '-';
					menuLines[11].setCharAt(inputPos, inputChar);
					break;
				}
			}
			break;

		case 12: // options
			if(keyCode == -4)
			{
				nextScreen = 3;
				started = false;
			} else
			if(gameAction == FIRE || keyCode == -1)
			{
				soundEnabled = !soundEnabled;
				if(!soundEnabled)
					sound.stop();
			}
			break;

		case 15: // build palette
			if(keyCode == -1 || gameAction == FIRE)
			{
				// Tool 1 opens the statistics and tool 2 the overview map. Tool 3 stays on the
				// palette, where UP and DOWN change the speed. Other tools return to the map with
				// the new tool.
				if(selectedBuilding == 1)
				{
					screenState = 0x18;
					menuSelection = 0;
					needsRedraw = false;
					break;
				}
				if(selectedBuilding == 2)
				{
					screenState = 0x10;
					needsRedraw = false;
					break;
				}
				if(selectedBuilding != 3)
				{
					needsRedraw = false;
					screenState = 7;
					placementOk = canPlace(cursorRow, cursorCol);
				}
			} else
			if(keyCode == -4) // Back to the map with the previous tool
			{
				selectedBuilding = lastBuilding;
				needsRedraw = false;
				screenState = 7;
				roadMode = false;
			} else
			{
				int stripWidth = screenWidth - 16 - 24;
				int stripX = (6 + stripWidth - (stripWidth / 16) * 16) / 2;
				switch(gameAction)
				{
				case UP:
					// UP raises turnSpeed, up to 11, which lengthens turns and steps, so the shown
					// digit drops. DOWN lowers it, down to 6.
					if(selectedBuilding == 3 && turnSpeed < 11)
						turnSpeed++;
					break;

				case LEFT:
					if(cursorX > 0)
						cursorX -= 16;
					else
					if(cursorOffset < 0)
						cursorOffset += 16;
					needsRedraw = false;
					scrollStep = 0;
					textScroll = 0;
					autoScroll = 0;
					break;

				case RIGHT:
					// The cursor moves up to the last visible step. Past that the strip pans, up
					// to tool 14.
					if(cursorX < (stripWidth - 2 * stripX) / 16 * 16)
						cursorX += 16;
					else
					if(selectedBuilding < 14)
						cursorOffset -= 16;
					needsRedraw = false;
					scrollStep = 0;
					textScroll = 0;
					autoScroll = 0;
					break;

				case DOWN:
					if(selectedBuilding == 3 && turnSpeed > 6)
						turnSpeed--;
					break;

				default:
					break;
				}
				// The tool index comes from the cursor's position along the whole strip. Example:
				// cursorX 112 with offset -48 gives tool 10.
				selectedBuilding = (byte)((-cursorOffset + cursorX) / 16);
				keptGameAction = gameAction;
			}
			break;

		case 16: // overview map
			if(keyCode == -4 || gameAction == FIRE)
			{
				screenState = 7;
				needsRedraw = false;
			} else
			{
				int cursorScreenY = cursorRow * 16 + mapOffsetY;
				int cursorScreenX = cursorCol * 16 + mapOffsetX;
				switch(gameAction)
				{
				case UP:
					if(cursorRow > 0)
						cursorRow--;
					if(cursorScreenY <= 32 && mapOffsetY < 0)
						mapOffsetY += 16;
					break;

				case LEFT:
					if(cursorScreenX > 0)
						cursorCol--;
					if(cursorScreenX <= 32 && mapOffsetX < 0)
						mapOffsetX += 16;
					break;

				case RIGHT:
					if(cursorScreenX < screenWidth - 16)
						cursorCol++;
					if(cursorScreenX >= screenWidth - 48 && mapOffsetX > -mapColumns * 16 + screenWidth)
						mapOffsetX -= 16;
					break;

				case DOWN:
					if(cursorScreenY < screenHeight - 16)
						cursorRow++;
					if(cursorScreenY >= screenHeight - 48 && mapOffsetY > -mapRows * 16 + screenHeight)
						mapOffsetY -= 16;
					break;

				default:
					break;
				}
				keptGameAction = gameAction;
			}
			break;

		case 17: // add route stop
			if(keyCode == -4)
			{
				screenState = 0x13;
				needsRedraw = false;
			}
			switch(gameAction)
			{
			case LEFT:
				if(townSel > 0)
					townSel--;
				else
					townSel = (byte)(townCount - 1);
				break;

			case RIGHT:
				if(townSel < townCount - 1)
					townSel++;
				else
					townSel = 0;
				break;

			case FIRE:
			{
				int length = trucks[activeTruck].route.length;
				byte lastStop;
				// Adding the route's last stop again is ignored.
				if((lastStop = trucks[activeTruck].route[length > 1 ? length - 1 : 0]) == townSel)
					break;
				if(towns[townSel].hasDepot)
				{
					// A stop must have a depot and be linked by road to the last stop. Otherwise a
					// popup explains why and leads back here.
					if(townLinked[townSel][lastStop])
					{
						byte oldRoute[] = trucks[activeTruck].route;
						length++;
						trucks[activeTruck].route = new byte[length];
						for(int stop = 0; stop < length - 1; stop++)
							trucks[activeTruck].route[stop] = oldRoute[stop];

						trucks[activeTruck].route[length - 1] = townSel;
						break;
					}
					screenState = 0x12;
					needsRedraw = false;
					menuItemCount = 5;
					loadMenu(0xc);
					menuLines[1].append(towns[townSel].name);
					menuLines[4].append(towns[lastStop].name);
					pendingScreen = 17;
					break;
				}
				screenState = 0x12;
				needsRedraw = false;
				menuItemCount = 4;
				loadMenu(0x19);
				menuLines[1].append(towns[townSel].name);
				pendingScreen = 17;
				break;
			}

			default:
				break;
			}
			break;

		case 18: // popup
			// The main menu, level select and name entry need full setup, so they go through
			// nextScreen. Other targets are overlays, switched to directly.
			if(pendingScreen == 3)
				nextScreen = 3;
			else
			if(pendingScreen == 10)
				nextScreen = 10;
			else
			if(pendingScreen == 11)
				nextScreen = 11;
			else
				screenState = pendingScreen;
			needsRedraw = false;
			break;

		case 19: // route stops
			if(keyCode == -1)
			{
				int length = trucks[activeTruck].route.length;
				// The stop the truck currently uses (routeIndex) cannot be removed; a popup
				// explains instead. A route always keeps at least one stop.
				if(trucks[activeTruck].routeIndex != menuSelection)
				{
					if(length > 1)
					{
						byte oldRoute[] = trucks[activeTruck].route;
						trucks[activeTruck].route = new byte[length - 1];
						int kept = 0;
						for(int stop = 0; stop < length; stop++)
							if(stop != menuSelection)
							{
								trucks[activeTruck].route[kept] = oldRoute[stop];
								kept++;
							}

						// Example: route [1, 4, 6] at index 2, removing stop 0, gives [4, 6] at
						// index 1, still pointing at town 6.
						if(trucks[activeTruck].routeIndex > menuSelection)
							trucks[activeTruck].routeIndex--;
						if(menuSelection > 0)
							menuSelection--;
					}
				} else
				{
					screenState = 0x12;
					menuItemCount = 5;
					pendingMessage = true;
					loadMenu(0xb);
					pendingScreen = 19;
				}
				needsRedraw = false;
			} else
			if(keyCode == -4)
			{
				screenState = 0x14;
				needsRedraw = false;
			} else
			{
				switch(gameAction)
				{
				case UP:
					if(menuSelection > 0)
						menuSelection--;
					else
						menuSelection = (byte)(trucks[activeTruck].route.length - 1);
					break;

				case DOWN:
					if(menuSelection < trucks[activeTruck].route.length - 1)
						menuSelection++;
					else
						menuSelection = 0;
					break;

				case FIRE:
					screenState = 0x11;
					needsRedraw = false;
					break;

				default:
					break;
				}
			}
			break;

		case 20: // truck menu
			if(keyCode == -4)
			{
				screenState = 7;
				needsRedraw = false;
			} else
			{
				// Confirm is treated as FIRE on this screen.
				if(keyCode == -1)
					gameAction = FIRE;
				switch(gameAction)
				{
				case UP:
					if(menuSelection > 0)
						menuSelection--;
					else
						menuSelection = 2;
					break;

				case DOWN:
					if(menuSelection < 2)
						menuSelection++;
					else
						menuSelection = 0;
					break;

				case FIRE:
					switch(menuSelection)
					{
					case 0:
						screenState = 0x16;
						break;

					case 1:
						// Cargo choice is reachable only for truck types other than 0.
						if(trucks[activeTruck].targetMode != 0)
							screenState = 0x15;
						break;

					case 2:
						screenState = 0x13;
						needsRedraw = false;
						break;

					default:
						break;
					}
					needsRedraw = false;
					break;

				default:
					break;
				}
			}
			break;

		case 21: // cargo selection
			if(keyCode == -4)
			{
				screenState = 0x14;
				needsRedraw = false;
			} else
			{
				if(keyCode == -1)
					gameAction = FIRE;
				switch(gameAction)
				{
				case UP:
					menuSelection = 0;
					break;

				case LEFT:
					// cargoChoice ranges from -1 (none) to 4.
					if(cargoChoice > -1)
						cargoChoice--;
					break;

				case RIGHT:
					if(cargoChoice < 4)
						cargoChoice++;
					break;

				case DOWN:
					menuSelection = 1;
					break;

				case FIRE:
					// The choice takes effect at the truck's next departure, where each changed
					// slot costs 500.
					if(trucks[activeTruck].targetMode != 0)
						switch(menuSelection)
						{
						case 0:
							trucks[activeTruck].nextCargoA = cargoChoice;
							break;

						case 1:
							trucks[activeTruck].nextCargoB = cargoChoice;
							break;

						default:
							break;
						}
					break;

				default:
					break;
				}
			}
			break;

		case 22: // vehicle type selection
			if(keyCode == -4)
			{
				screenState = 0x14;
				needsRedraw = false;
			} else
			{
				if(keyCode == -1)
					gameAction = FIRE;
				switch(gameAction)
				{
				case LEFT:
					if(menuSelection > 0)
						menuSelection--;
					break;

				case RIGHT:
					if(menuSelection < 3)
						menuSelection++;
					break;

				case FIRE:
					trucks[activeTruck].targetMode = menuSelection;
					// Type 0 carries no chosen cargo, so both pending cargo slots are cleared.
					if(trucks[activeTruck].targetMode == 0)
					{
						trucks[activeTruck].nextCargoA = -1;
						trucks[activeTruck].nextCargoB = -1;
					}
					break;

				default:
					break;
				}
			}
			break;

		case 23: // broken-down truck
			if(keyCode == -1)
			{
				// Repair costs 200 (4 cash units), and the truck drives on.
				addEffect(trucks[activeTruck].row, trucks[activeTruck].col, 200);
				trucks[activeTruck].state = 2;
				screenState = 7;
				needsRedraw = false;
			} else
			if(keyCode == -4)
			{
				screenState = 7;
				needsRedraw = false;
			}
			break;

		case 24: // statistics
			if(keyCode == -4)
			{
				screenState = 0xf;
				needsRedraw = false;
			} else
			{
				switch(gameAction)
				{
				case LEFT:
					if(menuSelection > 0)
						menuSelection--;
					else
						menuSelection = (byte)(menuItemCount - 1);
					needsRedraw = false;
					break;

				case RIGHT:
					if(menuSelection < menuItemCount - 1)
						menuSelection++;
					else
						menuSelection = 0;
					needsRedraw = false;
					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
		keyCode = 0;
		gameAction = 0;
		if(keptGameAction != -999)
			gameAction = keptGameAction;
	}

	// Fill the back buffer with randomly chosen ground tiles.
	private static final void drawGrass()
	{
		for(int row = 0; row < viewRows; row++)
		{
			for(int col = 0; col < viewCols; col++)
			{
				int xLocation = col * 16;
				int yLocation = row * 16;
				backGraphics.setClip(xLocation, yLocation, 16, 16);
				// Each cell is one of the first two tile sheet cells, chosen at random.
				switch(randomBelow(2))
				{
				case 0:
					backGraphics.drawImage(tileSheet, xLocation, yLocation, imageAnchor);
					break;

				case 1:
					backGraphics.drawImage(tileSheet, xLocation - 16, yLocation, imageAnchor);
					break;

				default:
					break;
				}
			}
		}
	}

	private static final void saveSettings()
	{
		// Occasionally drop the record so it is created anew below
		if(randomBelow(10) == 1)
			deleteRecord("TT_S");
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			RecordStore recordstore;
			// The layout matches what the constructor reads from TT_S.
			RecordEnumeration recordenumeration = (recordstore = RecordStore.openRecordStore("TT_S", true)).enumerateRecords(null, null, false);
			dataoutputstream.writeShort(unlockFlags);
			dataoutputstream.writeBoolean(soundEnabled);
			dataoutputstream.writeBoolean(tutorialSeen);
			for(int i = 0; i < 5; i++)
			{
				dataoutputstream.writeUTF(savedNames[i].toString());
				dataoutputstream.writeInt(savedScores[i]);
			}

			if(recordenumeration.hasNextElement())
			{
				recordstore.setRecord(recordenumeration.nextRecordId(), bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			} else
			{
				recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			}
			recordenumeration.destroy();
			recordstore.closeRecordStore();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	// Called when changing screens
	private static final void enterScreen()
	{
		// Runs on the game thread before the new screen is drawn. Actions tied to leaving
		// screenState come first, then the back buffer is cleared and drawn for nextScreen.
		clipMode = false;
		autoAdvanceDelay = 0L;
		scrollStep = 0;
		textScroll = 0;
		autoScroll = 0;
		menuLines = null;
		DataLoader.load(1);
		// The buffer is cleared to white for screens 1 and 7 and to black for all others.
		if(nextScreen != 1 && nextScreen != 7)
		{
			backGraphics.setColor(0, 0, 0);
		} else
		{
			backGraphics.setColor(255, 255, 255);
		}
		switch(screenState)
		{
		case 3: // main menu
			if(nextScreen == 10)
				menuSelection = 0;
			break;

		case 7: // save tile map and session
			saveGame();
			// Leaving the game stores the time spent in the running turn. The resume branch
			// further down turns it back into a start time. Example: a turn begun 40 s ago stores
			// 40000, and on return it becomes now - 40000.
			lastTurnTime = now - lastTurnTime;
			gameAction = 0;
			break;

		case 11:
		case 12:
			// Leaving name entry or options saves the high scores and settings.
			saveSettings();
			break;

		case 18:
			// A popup leading to the main menu means the game has ended, so it must not be
			// resumed.
			if(nextScreen == 3)
				resumeGame = false;
			break;

		default:
			break;
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		backGraphics.setFont(boldFont);
		System.gc();
		switch(nextScreen)
		{
		case 1:
		{
			// Screens 1 and 2 show images 0 and 1 of resource set 1 and then advance on their own.
			autoAdvanceDelay = 2000L;
			pendingScreen = 2;
			DataLoader.select(0);
			Image image = Image.createImage(DataLoader.data, 0, DataLoader.size());
			DataLoader.release();
			int width = image.getWidth();
			int height = image.getHeight();
			backGraphics.setClip((screenWidth - width) / 2, (screenHeight - height) - 10, width, height);
			backGraphics.drawImage(image, (screenWidth - width) / 2, (screenHeight - height) - 10, imageAnchor);
			break;
		}

		case 2:
		{
			autoAdvanceDelay = 3000L;
			pendingScreen = 3;
			DataLoader.select(1);
			Image image = Image.createImage(DataLoader.data, 0, DataLoader.size());
			DataLoader.release();
			int width = image.getWidth();
			int height = image.getHeight();
			backGraphics.setClip((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
			backGraphics.drawImage(image, (screenWidth - width) / 2, (screenHeight - height) / 2, imageAnchor);
			break;
		}

		case 3: // main menu
			// Without a save, entry 0 is skipped and the selection starts at entry 1.
			menuSelection = (byte)(noSave ? 1 : 0);
			menuItemCount = 6;
			sound.play(0);
			// The three sheets load on the first visit and stay loaded after that.
			if(vehicleSheet == null)
			{
				DataLoader.load(1);
				DataLoader.select(3);
				vehicleSheet = Image.createImage(DataLoader.data, 0, DataLoader.size());
				DataLoader.release();
				DataLoader.select(2);
				tileSheet = Image.createImage(DataLoader.data, 0, DataLoader.size());
				DataLoader.release();
			}
			if(spriteSheet == null)
			{
				DataLoader.select(4);
				spriteSheet = Image.createImage(DataLoader.data, 0, DataLoader.size());
				DataLoader.release();
			}
			drawGrass();
			menuItemCount = 7;
			loadMenu(0x17);
			drawButton(backGraphics, (screenWidth - 96) / 2, 4, 96, 16, 3);
			backGraphics.setColor(0xffffff);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.drawString(strings[7].toString(), screenWidth / 2, 8, textAnchor);
			backGraphics.setColor(255, 255, 255);
			// Entry 0 is hidden when noSave is true.
			for(int entry = noSave ? 1 : 0; entry < menuItemCount; entry++)
				backGraphics.drawString(menuLines[entry].toString(), 36, entry * 14 + 37, imageAnchor);
			setBottomRight(" ");
			setBottomLeft(strings[5].toString());
			break;

		case 4: // high scores
		{
			setBottomRight(strings[0].toString());
			setBottomLeft(" ");
			drawGrass();
			drawButton(backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0);
			drawButton(backGraphics, 12, 8, screenWidth - 24, 15, 2);
			drawButton(backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1);
			// The list's first line is placed so that five rows are centred below the title. The
			// top score is drawn in red.
			scrollTimer = screenHeight / 2;
			menuLines = new StringBuffer[5];
			for(int rank = 0; rank < 5; rank++)
				menuLines[rank] = (new StringBuffer()).append(savedNames[rank].toString()).append(" ").append(savedScores[rank]);

			backGraphics.setColor(0xffffff);
			int listY = ((screenHeight - 16 - 74) / 2) + 16;
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.drawString(strings[3].toString(), screenWidth / 2, 8, textAnchor);
			for(int rank = 0; rank < 5; rank++)
			{
				if(rank == 0)
					backGraphics.setColor(255, 0, 0);
				else
					backGraphics.setColor(255, 255, 255);
				if(menuLines[rank] != null)
					backGraphics.drawString(menuLines[rank].toString(), screenWidth / 2, listY + rank * lineHeight, textAnchor);
			}

			break;
		}

		case 5:
		{
			setBottomRight(strings[0].toString());
			setBottomLeft(" ");
			scrollTimer = screenHeight / 2;
			drawGrass();
			drawButton(backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0);
			drawButton(backGraphics, 12, 8, screenWidth - 24, 15, 2);
			drawButton(backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1);
			DataLoader.load(2);
			// Help text is wrapped at a width of 100. Lines that hold only a number are drawn as
			// icons by drawMenuLines.
			DataLoader.select(0x21);
			TextLoader textloader;
			(textloader = new TextLoader()).setSource(DataLoader.data);
			DataLoader.release();
			menuLines = textloader.readLines(100);
			break;
		}

		case 6: // splash logo
			autoAdvanceDelay = 2000L;
			pendingScreen = 1;
			try
			{
				Image image;
				// Images wider than 84 px get a filled background first. The image is centred.
				if((image = Image.createImage("/splash.png")).getWidth() > 84)
				{
					backGraphics.setColor(246, 7, 8);
					backGraphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				backGraphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			catch(Exception exception)
			{
				autoAdvanceDelay = 1L; // skip the splash if the image is missing
				break;
			}

		case 7: // game screen
		{
			setBottomRight(strings[15].toString());
			setBottomLeft(strings[14].toString());
			gameAction = 0;
			townSel = 0;
			// Placement is unknown until the cursor moves or a tool is chosen.
			placementOk = false;
			roadMode = false;
			lowCash = false;
			// The game screen saves when it is left, so a save will exist from here on.
			noSave = false;
			TextLoader textloader;
			(textloader = new TextLoader()).load(0);
			// The tool names and descriptions load once and are kept.
			if(buildingNames == null)
				buildingNames = textloader.readLines();
			textloader.load(1);
			if(buildingInfo == null)
				buildingInfo = textloader.readLines();
			// When resumeGame is set, the game already in memory is resumed.
			if(!resumeGame)
			{
				if(loadStoredGame)
					loadGame(); // load the stored game
				else
					newGame(); // start new game
				loadStoredGame = false;
				// Rebuilds the road links and clears the tracing marks with the same two passes
				// used when building.
				for(int townIndex = townCount - 1; townIndex > -1; townIndex--)
				{
					Town town;
					if((town = towns[townIndex]).hasDepot)
					{
						routeTown = (byte)townIndex;
						routeMode = false;
						updateRoadRoute(town.depotRow, town.depotCol, (byte)0, (byte)-128);
						updateRoadRoute(town.depotRow, town.depotCol, (byte)0, (byte)0);
					}
				}

				DataLoader.load(1);
				// New and loaded games start at speed 8. A resumed game keeps its speed.
				turnSpeed = 8;
				break;
			}
			lastTurnTime = now - lastTurnTime;
			break;
		}

		case 10: // level selection
		{
			setBottomRight(strings[6].toString());
			setBottomLeft(strings[5].toString());
			titleText = null;
			DataLoader.load(4);
			// Resource set 4 holds four entries per level: title at selection * 4 and description
			// at selection * 4 + 1.
			DataLoader.select(menuSelection * 4);
			titleText = new String(DataLoader.data);
			DataLoader.release();
			DataLoader.select((menuSelection * 4) + 1);
			TextLoader textloader;
			(textloader = new TextLoader()).setSource(DataLoader.data);
			DataLoader.release();
			textloader.lineWidth = boldFont.charWidth('B');
			menuLines = textloader.readLines(90);
			drawGrass();
			drawButton(backGraphics, 8, 8, screenWidth - 16, screenHeight - 24, 0);
			drawButton(backGraphics, 12, 12, screenWidth - 24, 20, 2);
			drawButton(backGraphics, 12, 36, screenWidth - 24, screenHeight - 82, 1);
			drawButton(backGraphics, 12, screenHeight - 42, screenWidth - 24, 20, 1);
			// The completed icon and the locked icon share one spot, so the locked icon covers the
			// completed one.
			if((unlockFlags & 1 << menuSelection + 1) > 0) // completed-level icon
			{
				backGraphics.setClip((screenWidth - 36) + 8, 16, 16, 8);
				backGraphics.drawImage(spriteSheet, (screenWidth - 36) + 8 - 112, -16, imageAnchor);
			}
			if(menuSelection > 2 && menuSelection != 8)
			{ // locked-level icon
				int completed = 0;
				for(int level = 0; level < menuSelection; level++)
					if((unlockFlags & 1 << level + 1) > 0)
						completed++;

				if(completed < menuSelection)
				{
					backGraphics.setClip((screenWidth - 36) + 8, 16, 16, 8);
					backGraphics.drawImage(spriteSheet, (screenWidth - 36) + 8 - 112, -24, imageAnchor);
				}
			}
			break;
		}

		case 11: // name entry and final score
		{
			setBottomRight(" ");
			setBottomLeft(strings[5].toString());
			drawGrass();
			inputPos = 0;
			inputCharIndex = 0;
			menuItemCount = 12;
			loadMenu(0x1b);
			if(nameText != null)
				menuLines[11].delete(0, menuLines[11].length()).append(nameText);
			inputChar = menuLines[11].charAt(0);
			menuSelection = 0;
			int boxWidth = screenWidth - 4;
			int fullHeight;
			int boxHeight = (fullHeight = 16 + menuItemCount * lineHeight) < screenHeight - 16 ? fullHeight : screenHeight - 16;
			int boxX = (screenWidth - boxWidth) / 2;
			int boxY = (screenHeight - boxHeight) / 2;
			drawButton(backGraphics, boxX, boxY, boxWidth, boxHeight, 0);
			drawButton(backGraphics, boxX + 4, boxY + 4, boxWidth - 8, 15, 2);
			// Score parts: 1000 per level index plus 1000, a share of 1000 for unused turns, 50
			// per truck, one per action, and cash plus every expense paid. Example: level 2, 10 of
			// 20 turns used, 3 trucks, 40 actions, cash 600 and expenses 400 give 3000 + 500 + 150
			// + 40 + 1000 = 4690.
			menuLines[2].append(gameMode * 1000 + 1000);
			score = gameMode * 1000 + 1000;
			menuLines[3].append((maxTurns - currentTurn) * 1000 / maxTurns);
			score += (maxTurns - currentTurn) * 1000 / maxTurns;
			menuLines[4].append(truckCount * 50);
			score += truckCount * 50;
			menuLines[5].append(actionCount);
			score += actionCount;
			int worth = (int)cash;
			for(int turn = 0; turn < 50; turn++)
				worth += expenseHistory[turn];

			menuLines[6].append(worth);
			score += worth;
			menuLines[9].append(score);
			needsRedraw = false;
			break;
		}

		case 12: // options
			setBottomRight(strings[0].toString());
			setBottomLeft(strings[11].toString());
			drawGrass();
			drawButton(backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0);
			drawButton(backGraphics, 12, 8, screenWidth - 24, 15, 2);
			drawButton(backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1);
			menuSelection = 0;
			menuItemCount = 1;
			break;

		case 13:
			setBottomRight(strings[0].toString());
			setBottomLeft(" ");
			drawGrass();
			drawButton(backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0);
			drawButton(backGraphics, 12, 8, screenWidth - 24, 15, 2);
			drawButton(backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1);
			menuItemCount = 11;
			pendingMessage = true;
			loadMenu(0x1e);
			needsRedraw = false;
			for(int line = 9; line < 20; line++)
				if(menuLines[line].toString().equals("Version"))
				{
					menuLines[line].append(midlet.getAppProperty("MIDlet-Version"));
					break;
				}
			break;

		default:
			break;
		}
		// screenState changes last, so the leaving actions above still saw the previous screen.
		screenState = nextScreen;
		nextScreen = 0;
		screenShownTime = System.currentTimeMillis();
		started = true;
		needsRedraw = true;
	}

	// Initialize a fresh game for the active gameMode.
	// Wipes any state left from a prior session (trucks, history).
	private static final void newGame()
	{
		// Order matters: level data, then map, then flags and mini map, then town statistics,
		// which read the flags.
		loadLevel();
		loadMap();
		buildMiniMap();
		computeTownStats();
		for(int truckIndex = 0; truckIndex < truckCount; truckIndex++)
			if(trucks[truckIndex] != null)
				trucks[truckIndex] = null;

		trucks = null;
		truckCount = 0;
		actionCount = 0;
		lastTurnTime = now;
		for(int turn = 0; turn < 50; turn++)
		{
			cashHistory[turn] = 0;
			expenseHistory[turn] = 0;
		}
		currentTurn = 0;
		// Slot 0 holds the starting cash, the first point of the balance graph.
		cashHistory[0] = (int)cash;
	}

	//----------------------------------------------------------------------
	// MAP LOADING
	//----------------------------------------------------------------------

	public static final void loadMap()
	{
		tileMap = null;
		tileFlags = null;
		DataLoader.load(6 + difficulty);
		DataLoader.select(0);
		// Entry 0 of map set 6 + difficulty starts with the row and column counts, followed by the
		// tile ids row by row.
		mapRows = DataLoader.data[0] & 0xff;
		mapColumns = DataLoader.data[1] & 0xff;
		// The view and cursor start at the map centre. Example: a 64x64 map gives offsets -512 and
		// cursor (32, 32).
		mapOffsetX = -(mapColumns * 16) / 2;
		mapOffsetY = -(mapRows * 16) / 2;
		cursorRow = -mapOffsetY / 16;
		cursorCol = -mapOffsetX / 16;
		tileMap = new byte[mapRows][mapColumns];
		tileFlags = new byte[mapRows][mapColumns];
		for(int i = 0; i < mapRows; i++)
			System.arraycopy(DataLoader.data, (i * mapColumns + 2), tileMap[i], 0, mapColumns);

		DataLoader.release();
		DataLoader.load(1);
	}

	// Derive tile flags from the map and render the overview image.
	private static final void buildMiniMap()
	{
		int scale = mapColumns < 100 ? 1 : 2;
		miniMap = Image.createImage(mapColumns / scale, mapColumns / scale);
		Graphics graphics = miniMap.getGraphics();
		for(int row = 0; row < mapRows; row++)
		{
			for(int col = 0; col < mapColumns; col++)
			{
				if(tileMap[row][col] == 1)
				{
					tileMap[row][col] = (byte)(randomBelow(2) + 1);
				} else
				{
					switch(tileMap[row][col])
					{
					// Road tiles get the link bits that setTile would give them, for example 22 →
					// 0x60 (right + down). Tracing and road building rely on this.
					case 22:
						tileFlags[row][col] = 96;
						break;

					case 23:
						tileFlags[row][col] = -96;
						break;

					case 24:
						tileFlags[row][col] = -64;
						break;

					case 25:
						tileFlags[row][col] = 80;
						break;

					case 26:
						tileFlags[row][col] = -16;
						break;

					case 27:
						tileFlags[row][col] = 48;
						break;

					case 28:
						tileFlags[row][col] = -112;
						break;

					// Each building tile gets its building type, the same values the placement
					// code writes.
					case 39:
					case 40:
					case 41:
					case 42:
						tileFlags[row][col] = 7;
						break;

					case 43:
					case 44:
						tileFlags[row][col] = 3;
						break;

					case 45:
					case 46:
						tileFlags[row][col] = 4;
						break;

					case 47:
					case 48:
						tileFlags[row][col] = 5;
						break;

					case 49:
					case 50:
					case 51:
					case 52:
						tileFlags[row][col] = 6;
						break;

					case 53:
					case 54:
					case 55:
					case 56:
						tileFlags[row][col] = 11;
						break;

					case 57:
					case 58:
					case 59:
					case 60:
						tileFlags[row][col] = 9;
						break;

					case 61:
					case 62:
						tileFlags[row][col] = 2;
						break;

					case 63:
					case 64:
						tileFlags[row][col] = 8;
						break;

					default:
						break;
					}
				}
				byte tile;
				// One pixel per tile, or per 2x2 tiles on large maps, coloured by tile range.
				// Ground is dark green.
				if((tile = tileMap[row][col]) != 1 && tile != 2)
				{
					if(tile > 2 && tile < 20)
						graphics.setColor(0, 0, 150);
					else
					if(tile > 21 && tile < 29)
						graphics.setColor(200, 200, 200);
					else
					if(tile > 28 && tile < 33)
						graphics.setColor(0, 100, 0);
					else
					if(tile > 52 && tile < 57)
						graphics.setColor(255, 0, 0);
					else
					if(tile > 32 && tile < 35)
						graphics.setColor(20, 125, 200);
					else
					if(tile > 34 && tile < 37)
						graphics.setColor(125, 125, 125);
					else
					if(tile > 36 && tile < 39)
						graphics.setColor(128, 64, 0);
					else
						graphics.setColor(0, 0, 0);
				} else
				{
					graphics.setColor(0, 120, 0);
				}
				graphics.fillRect(col / scale, row / scale, 1, 1);
			}

		}

	}

	/**
	 * Counts the set link bits, from 0 to 4. Depot tiles have none.
	 */
	public static final int countConnections(int tileRow, int tileCol)
	{
		int j = 0;
		if((tileFlags[tileRow][tileCol] & 0x10) != 0)
			j++;
		if((tileFlags[tileRow][tileCol] & 0x40) != 0)
			j++;
		if((tileFlags[tileRow][tileCol] & 0x20) != 0)
			j++;
		// The byte sign-extends, so the 0x80 link shows up as the high bits.
		if((tileFlags[tileRow][tileCol] & 0xffffff80) != 0)
			j++;
		return j;
	}

	// Follow the roads leaving a tile and mark every tile passed with the given mark.
	// Without routeMode depots of other towns reached are recorded in townLinked;
	// with routeMode the first direction leading to routeDestination is returned.
	public static final byte updateRoadRoute(int tileRow, int tileCol, byte direction, byte mark)
	{
		// A tile is entered only when its 0x80 mark differs from the mark given. Every visited
		// tile gets the mark, which stops loops in the network.
		if((byte)(tileMap[tileRow][tileCol] & 0x80) != mark)
		{
			tileMap[tileRow][tileCol] = (byte)(tileMap[tileRow][tileCol] & 0x7f | mark);
			byte next;
			// Direction 0 means start here and try all four directions from up. Otherwise three
			// directions are tried, skipping the one that leads back.
			if((next = rotateRoad(direction, 1)) == 0)
				next = 16;
			int tries = 0;
			// Example: arriving with direction 64 (the way back is down) tries left, up and right,
			// then stops when next comes round to 64.
			for(; direction != 0 && next != direction || direction == 0 && tries < 4; next = rotateRoad(next, 1))
			{
				tries++;
				int links = 2;
				int row = tileRow;
				int col = tileCol;
				byte stepDir = next;
				// Follows the road while each tile has exactly two links, which means a straight
				// or a curve. It stops on a junction, on a dead end, or on a tile without
				// direction bits, such as a depot tile (flag 11 has none of the bits 0x10..0x80), and
				// at the edge of the map.
				while(links == 2)
				{
					// The map edge ends the walk.
					if(stepDir == 16 && row == 0 || stepDir == 64 && row == mapRows - 1 || stepDir == -128 && col == 0 || stepDir == 32 && col == mapColumns - 1)
						break;
					switch(stepDir)
					{
					case -128:
						col--;
						break;

					case 16:
						row--;
						break;

					case 32:
						col++;
						break;

					case 64:
						row++;
						break;

					default:
						break;
					}
					// A turn in the road changes the heading, so the walk follows curves.
					links = countConnections(row, col);
					stepDir = nextRoadDirection(row, col, stepDir);
				}
				// At a junction the search recurses, passing the reversed heading so it does not
				// go back.
				if(links > 2)
				{
					byte found = updateRoadRoute(row, col, rotateRoad(stepDir, 2), mark);
					if(routeMode && found != 0)
						return next;
				} else
				if(tileFlags[row][col] == 11)
				{
					byte townIndex;
					// Reaching a depot of the starting town continues the search through it.
					if((townIndex = townAt(row, col)) == routeTown)
					{
						byte found = updateRoadRoute(row, col, rotateRoad(stepDir, 2), mark);
						if(routeMode && found != 0)
							return next;
					} else
					{
						// In search mode, the direction whose road reaches routeDestination's depot
						// is returned. A nonzero result from any recursion is passed up as this
						// tile's starting direction.
						if(routeMode && townIndex == routeDestination)
							return next;
						if(!routeMode)
						{
							// Walks past the other town's depot too, so towns further on are also
							// linked to routeTown.
							townLinked[townIndex][routeTown] = true;
							townLinked[routeTown][townIndex] = true;
							updateRoadRoute(row, col, rotateRoad(stepDir, 2), mark);
						} else
						{
							byte found;
							if((found = updateRoadRoute(row, col, rotateRoad(stepDir, 2), mark)) != 0)
								return next;
						}
					}
				}
			}

		}
		return 0;
	}

	// Direction after passing a road curve.
	public static final byte nextRoadDirection(int nextRow, int nextCol, byte direction)
	{
		// Only the two-link pieces are handled: the straights keep the heading and the corners
		// turn it. Example: tile 0x90 (left + up) entered heading right turns up, and entered
		// heading down turns left. Other flags keep the heading.
		switch(tileFlags[nextRow][nextCol])
		{
		case -112:
			if(direction == 32)
				direction = 16;
			else
				direction = -128;
			break;

		case -96:
			if(direction == -128)
				direction = -128;
			else
				direction = 32;
			break;

		case -64:
			if(direction == 32)
				direction = 64;
			else
				direction = -128;
			break;

		case 48:
			if(direction == -128)
				direction = 16;
			else
				direction = 32;
			break;

		case 80:
			if(direction == 16)
				direction = 16;
			else
				direction = 64;
			break;

		case 96:
			if(direction == -128)
				direction = 64;
			else
				direction = 32;
			break;

		default:
			break;
		}
		return direction;
	}

	//----------------------------------------------------------------------
	// TEXT / UI RENDERING HELPERS
	//----------------------------------------------------------------------

	// Render the currently loaded menu lines centered in the given area, scrolling them.
	// On screen 5 numeric lines are drawn as sprites.
	private static final void drawMenuLines(Graphics graphics, int x, int y, int width, int height)
	{
		// Draws each line lineHeight apart, shifted by textScroll, and draws only the lines that
		// fall inside the box.
		if(menuLines == null)
			return;
		int menuLinesCount = menuLines.length;
		int textType = 0; // 0 = text line, else sprite id
		for(int menuLine = 0; menuLine < menuLinesCount; menuLine++)
		{
			graphics.setClip(x, y, width, height);
			int lineY;
			if((lineY = y + menuLine * lineHeight + textScroll) > y - lineHeight && lineY < y + height && menuLines[menuLine] != null) // line is visible
			{
				// Only the help screen turns numeric lines into icons. On other screens textType
				// stays 0 and every line is text.
				if(screenState == 5)
				{
					try
					{
						textType = 0;
						textType = Integer.parseInt(menuLines[menuLine].toString());
					}
					catch(Exception exception) { }  // ignore: line is not a number
				}
				if(textType == 0)
					graphics.drawString(menuLines[menuLine].toString(), x + (width / 2), lineY, textAnchor);
			}
			// Once the last line has scrolled above the box, the text starts again from half the
			// box height.
			if(lineY < y - lineHeight && menuLine == menuLinesCount - 1)
				textScroll = height / 2;
			// Any line near the bottom edge means the text overflows, which starts the automatic
			// scroll.
			if(lineY > (y + height) - lineHeight)
				autoScroll = 1;
			// While the first line is below the top, a downward manual step is held at
			// -autoScroll, which cancels the automatic step, so the text cannot move further down.
			if(menuLine == 0 && lineY > y && scrollStep < -autoScroll)
				scrollStep = -autoScroll;
			if(screenState == 5 && textType != 0)
			{
				// Icons clip inside the text box. enterScreen resets clipMode on the next screen
				// change.
				clipMode = true;
				switch(textType)
				{
				case 1:
					drawTile(graphics, 0, 16, lineY);
					break;

				case 2:
					drawTile(graphics, 2, 16, lineY);
					break;

				case 3:
					drawTile(graphics, 1, 16, lineY);
					break;

				case 4:
					drawTile(graphics, 3, 16, lineY);
					break;

				case 5:
					drawTile(graphics, 4, 16, lineY);
					break;

				case 6:
					drawTile(graphics, 5, 16, lineY);
					break;

				case 7:
					drawTile(graphics, 6, 16, lineY);
					break;

				case 8:
					drawTile(graphics, 7, 16, lineY);
					break;

				case 9:
					drawTile(graphics, 8, 16, lineY);
					break;

				case 10:
					drawTile(graphics, 9, 16, lineY);
					break;

				case 11:
					drawTile(graphics, 10, 16, lineY);
					break;

				case 12:
					drawTile(graphics, 11, 16, lineY);
					break;

				case 13:
					drawTile(graphics, 14, 16, lineY);
					break;

				case 14:
					drawTile(graphics, 12, 16, lineY);
					break;

				case 15:
					drawTile(graphics, 13, 16, lineY);
					break;

				case 16: // vehicle sprites
					drawVehicle(graphics, 0, 16, lineY - 16);
					break;

				case 17:
					drawVehicle(graphics, 1, 16, lineY - 16);
					break;

				case 18:
					drawVehicle(graphics, 2, 16, lineY - 16);
					break;

				case 19:
					drawVehicle(graphics, 3, 16, lineY - 16);
					break;

				case 20: // cargo sprites
					drawVehicleCell(graphics, 16, lineY, 16, 80);
					break;

				case 21:
					drawVehicleCell(graphics, 16, lineY, 16, 96);
					break;

				case 22:
					drawVehicleCell(graphics, 16, lineY, 16, 112);
					break;

				case 23:
					drawVehicleCell(graphics, 16, lineY, 16, 64);
					break;

				case 24:
					drawVehicleCell(graphics, 16, lineY, 16, 128);
					break;

				default:
					break;
				}
			}
		}
		// Text moves by the manual step plus the automatic one each frame. Example: scrollStep −2
		// with autoScroll 1 moves the text down 1 px.
		textScroll -= scrollStep + autoScroll;
	}
}
