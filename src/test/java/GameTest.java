import org.junit.Before;
import org.junit.BeforeClass;

/** A test class runs one MIDlet, in its own JVM; each test begins at the main menu. */
public abstract class GameTest
{
	/**
	 * Runs once per class: the MIDlet keeps running across all of that class's tests.
	 */
	@BeforeClass
	public static void start()
	{
		Game.start();
	}

	/**
	 * Runs before each test, from wherever the last test stopped.
	 */
	@Before
	public void toMenu()
	{
		Game.toMenu();
	}
}
