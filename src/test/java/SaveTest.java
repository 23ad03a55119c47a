import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Leaving a game and coming back to it. */
public class SaveTest extends GameTest
{
	@Before
	public void newGame()
	{
		Game.level(8);
		Game.depot(6, 8);
		Game.tool(7);
		Game.fire(7, 9);
		// Leaves the truck menu that buying opened, back to the map.
		Game.press(Game.BACK);
	}

	@Test
	public void backSavesTheGameAndContinueRestoresItAfterARestart()
	{
		// Set just before leaving, so the value seen after the restart can only come from the
		// save.
		Game.town(0).food = 33;
		long cash = GameCanvas.cash;
		Game.press(Game.BACK);
		assertEquals(3, GameCanvas.screenState);
		Game.restart();
		// noSave false: the restart found a saved game.
		assertFalse((boolean)Game.get("noSave"));
		Game.menu(0);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(8, GameCanvas.gameMode);
		assertEquals(53, GameCanvas.tileMap[6][8]);
		assertEquals(11, GameCanvas.tileFlags[7][9]);
		assertEquals(cash, GameCanvas.cash);
		assertEquals(33, Game.town(0).food);
		assertTrue(Game.town(0).hasDepot);
		assertEquals(1, (byte)Game.get("truckCount"));
		assertArrayEquals(new byte[] {0}, Game.truck(0).route);
	}

	@Test
	public void hidingTheGameLeavesForTheMenuAndContinueResumesIt() throws Exception
	{
		byte[][] map = GameCanvas.tileMap;
		Game.canvas.hideNotify();
		Game.waitFor("the main menu", () -> GameCanvas.screenState == 3 && Game.ready(), 5000);
		// The game loop stands still while the game is hidden.
		Thread.sleep(200);
		// The first sleep lets the loop settle on the menu; then now must not change over the next
		// 200 ms.
		long now = GameCanvas.now;
		Thread.sleep(200);
		assertEquals(now, GameCanvas.now);
		Game.canvas.showNotify();
		Game.menu(0);
		assertEquals(7, GameCanvas.screenState);
		// The game in memory goes on: the map is not loaded again.
		assertSame(map, GameCanvas.tileMap);
		// The same array: hiding keeps the game in memory rather than reloading it.
		assertEquals(53, GameCanvas.tileMap[6][8]);
	}
}
