/*
 * Drives level select from the main menu: browsing all nine levels both ways with wraparound, the
 * Locked screen for a level whose bit in unlockFlags is clear, and the values a level starts with.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Level select, its locks and the start of a level. */
public class LevelTest extends GameTest
{
	@Test
	public void levelSelectBrowsesAllNineLevelsBothWays() throws Exception
	{
		Game.menu(1);
		assertEquals(10, GameCanvas.screenState);
		for(int level = 0; level < 9; level++)
		{
			assertEquals(level, (byte)Game.get("menuSelection"));
			// Each title is entry level * 4 of pack 4, named in hex: level 3 reads entry 12, file
			// c.
			assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/4/" + Integer.toHexString(level * 4)))), Game.get("titleText"));
			Game.press(Game.RIGHT);
		}
		// Nine RIGHT presses bring the selection from 8 back round to 0, and LEFT from 0 wraps to
		// 8.
		assertEquals(0, (byte)Game.get("menuSelection"));
		Game.press(Game.LEFT);
		assertEquals(8, (byte)Game.get("menuSelection"));
		Game.press(Game.BACK);
		assertEquals(3, GameCanvas.screenState);
	}

	@Test
	public void aLevelAfterTheFirstThreeIsLockedUntilTheLevelsBelowAreWon()
	{
		// 0x6 sets bits 1 and 2 only, so level 3 opens the Locked screen; 0xe adds bit 3 and the
		// same choice starts the level as gameMode 3.
		Game.set("unlockFlags", (short)0x6);
		Game.menu(1);
		Game.press(Game.RIGHT, 3);
		Game.press(Game.FIRE);
		assertEquals(18, GameCanvas.screenState);
		assertEquals("Locked", Game.line(0));
		Game.press(Game.FIRE);
		assertEquals(10, GameCanvas.screenState);
		Game.set("unlockFlags", (short)0xe);
		Game.press(Game.RIGHT, 3);
		Game.press(Game.FIRE);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(3, GameCanvas.gameMode);
	}

	@Test
	public void aLevelStartsWithItsTurnsCashAndTowns()
	{
		Game.level(1);
		assertEquals(50, (byte)Game.get("maxTurns"));
		assertEquals(0, (byte)Game.get("currentTurn"));
		assertEquals(500, GameCanvas.cash);
		assertEquals(5, GameCanvas.towns.length);
		assertEquals("Cedar Bay", Game.town(0).name);
		assertEquals(40, GameCanvas.mapColumns);
		assertEquals(28, GameCanvas.mapRows);
	}
}
