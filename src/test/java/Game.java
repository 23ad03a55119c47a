import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator inside the test's JVM, the way the host starts it, and
 * plays it through the canvas's keys. GameCanvas keeps its state in static fields, read here.
 */
final class Game
{
	/**
	 * MIDP keypad codes of 2, 4, 5, 6, 8, *, # and 0.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, CONFIRM = 42, BACK = 35, ZERO = 48;
	static TruckTycoon midlet;
	static GameCanvas canvas;
	static List<Byte> screens = new ArrayList<Byte>();  // Screens the last start went through

	static
	{
		// Record stores are files, so that they outlast a restart, in a home folder of this JVM.
		try
		{
			// A static initializer runs once per JVM, so every start in a test class finds the
			// same record stores.
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
		}
		catch(IOException exception)
		{
			throw new AssertionError(exception);
		}
	}

	// Starts the MIDlet and waits for its main menu.
	static void start()
	{
		// With the system class loader, the GameCanvas of this test is the class the MIDlet runs,
		// so the static fields read here belong to the running game.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/TruckTycoon.jad", "TruckTycoon"});
		midlet = (TruckTycoon)MIDletBridge.getCurrentMIDlet();
		screens.clear();
		waitFor("main menu", () ->
		{
			// Each change is recorded once. A screen that lasts less than a poll can be missed.
			if(screens.isEmpty() || screens.get(screens.size() - 1) != GameCanvas.screenState)
				screens.add(GameCanvas.screenState);
			// The menu of the last run stays in screenState until the splash replaces it.
			return screens.contains((byte)6) && GameCanvas.screenState == 3 && ready();
		}, 20000);
		// Read only once the menu is up, when the display holds the game's canvas.
		canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
		// Every random draw gives its highest value: no truck breaks down and no record is dropped.
		set("random", new Random()
		{
			protected int next(int bits)
			{
				// All the drawn bits are set: 31 bits give 2147483647, and 32 give -1, which is
				// what nextInt() then returns.
				return -1 >>> (32 - bits);
			}
		});
	}

	// Ends the MIDlet through the main menu's Exit and starts it again.
	static void restart()
	{
		menu(6);
		// The old game thread has to end before the next start, or two game loops would run at
		// once.
		waitFor("the game thread to end", () -> !GameCanvas.gameThread.isAlive(), 5000);
		// A new run would start with the class's first values: the one read before it is set goes
		// back to it.
		set("resumeGame", false);
		start();
	}

	// Presses a key and releases it once the game has used it, which it has when its loop starts
	// the pass after the one that took the key (each pass sets now), then waits for the screen it
	// leads to.
	static void press(int key)
	{
		long taken = (Long)get("lastInputTime");
		canvas.keyPressed(key);
		waitFor("key " + key, () -> (Long)get("lastInputTime") != taken, 5000);
		long handled = (Long)get("lastInputTime");
		// Exiting ends the loop, so now stops advancing; that is why it also ends the wait.
		waitFor("key " + key + " used", () -> GameCanvas.exiting || GameCanvas.now > handled, 5000);
		canvas.keyReleased(key);
		waitFor("screen after key " + key, () -> GameCanvas.exiting || ready(), 5000);
	}

	static void press(int key, int times)
	{
		for(int i = 0; i < times; i++)
			press(key);
	}

	// No screen is waiting to be set up and the current one is drawn.
	static boolean ready()
	{
		return (Byte)get("nextScreen") == 0 && (Boolean)get("started") && (Boolean)get("needsRedraw");
	}

	// Goes back to the main menu from wherever a test left the game; name entry ends with confirm.
	static void toMenu()
	{
		// At most five presses, so a screen that back does not leave cannot hold the test forever.
		for(int i = 0; i < 5 && GameCanvas.screenState != 3; i++)
			press(GameCanvas.screenState == 11 ? CONFIRM : BACK);
	}

	// Main menu entry: 0 continue, 1 new game, 2 options, 3 help, 4 high scores, 5 about, 6 exit.
	static void menu(int entry)
	{
		set("menuSelection", (byte)entry);
		// Setting menuSelection directly skips the cursor moves.
		press(FIRE);
	}

	// Starts level 0..8 from the main menu, as chosen in level select.
	static void level(int level)
	{
		menu(1);
		// Level select opens on level 0, so level presses of right reach the level.
		press(RIGHT, level);
		press(FIRE);
		waitFor("game screen", () -> GameCanvas.screenState == 7, 5000);
	}

	// Picks a map tool as the build palette does when it opens on it, and returns to the map.
	static void tool(int tool)
	{
		set("selectedBuilding", (byte)tool);
		press(CONFIRM);
		press(FIRE);
	}

	// Moves the map cursor onto a cell, with the view around it, by a left move from the next cell,
	// so that the game judges the cell for the selected tool.
	static void cursor(int row, int col)
	{
		set("cursorRow", row);
		set("cursorCol", col + 1);
		// Puts the cell 4 columns and 6 rows in from the view's corner. For col 20 the offset is
		// (4 - 20) * 16 = -256, which leaves the cell at 64 px. Cells near the map's top or left
		// keep offset 0.
		GameCanvas.mapOffsetX = Math.min(0, (4 - col) * 16);
		GameCanvas.mapOffsetY = Math.min(0, (6 - row) * 16);
		press(LEFT);
	}

	// Uses the selected tool on a cell.
	static void fire(int row, int col)
	{
		cursor(row, col);
		press(FIRE);
	}

	// Builds a depot with its top-left cell at row, col.
	static void depot(int row, int col)
	{
		tool(5);
		fire(row, col);
	}

	// Builds a road from row, col to the right over length cells.
	static void road(int row, int col, int length)
	{
		tool(6);
		fire(row, col);
		// The first fire starts the road on its first cell, so length 6 from col 10 covers cols
		// 10..15.
		press(RIGHT, length - 1);
		press(FIRE);
	}

	static Town town(int index)
	{
		return GameCanvas.towns[index];
	}

	static Truck truck(int index)
	{
		// trucks is private to GameCanvas, so it is read by reflection.
		return ((Truck[])get("trucks"))[index];
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(String what, Condition condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " at screen " + GameCanvas.screenState
						+ ", game thread at " + Arrays.toString(GameCanvas.gameThread.getStackTrace()));
			try
			{
				Thread.sleep(2);
			}
			catch(InterruptedException exception)
			{
				throw new AssertionError(exception);
			}
		}
	}

	static Object get(String name)
	{
		// Owner null: these are GameCanvas's static fields.
		return get(GameCanvas.class, null, name);
	}

	static void set(String name, Object value)
	{
		set(GameCanvas.class, null, name, value);
	}

	static Object get(Class<?> type, Object owner, String name)
	{
		try
		{
			// Only fields declared by type itself are found, not inherited ones.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch(ReflectiveOperationException exception)
		{
			throw new AssertionError(exception);
		}
	}

	static void set(Class<?> type, Object owner, String name, Object value)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// value must box the field's own type or one that widens to it. This is why callers
			// cast to byte; an Integer for a byte field throws IllegalArgumentException.
			field.set(owner, value);
		}
		catch(ReflectiveOperationException exception)
		{
			throw new AssertionError(exception);
		}
	}

	static String line(int index)
	{
		return GameCanvas.menuLines[index].toString();
	}
}
