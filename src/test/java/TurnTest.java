/*
 * Tests that drive the game through GameTest helpers: each starts a level, sets state or places
 * buildings with tools, then lets a turn or the level end and checks town goods, revenue, end
 * screens and the high scores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The turn: towns' production, and the ends of a level. */
public class TurnTest extends GameTest
{
	// Lets the current turn run out, as if its time had passed.
	private static void endTurn()
	{
		// The turn is read before backdating, so the wait looks for exactly one step past it; with
		// turnSpeed 2, lastTurnTime moves 24001 ms back.
		int turn = (byte)Game.get("currentTurn");
		Game.set("lastTurnTime", System.currentTimeMillis() - 12000 * (byte)Game.get("turnSpeed") - 1);
		Game.waitFor("the next turn", () -> (byte)Game.get("currentTurn") == turn + 1, 5000);
	}

	@Test
	public void aTurnAddsEachBuildingsGoodsRenewsPassengersAndAddsRevenue()
	{
		Game.level(8);
		Game.tool(9);
		Game.fire(5, 4);
		Game.tool(10);
		Game.fire(4, 4);
		Game.tool(11);
		Game.fire(4, 10);
		Game.tool(12);
		Game.fire(9, 2);
		Game.tool(13);
		Game.fire(8, 5);
		Game.tool(8);
		Game.fire(8, 8);
		Town town = Game.town(0);
		// Starting from 3 lets the later check of 50 show the count is replaced, not added to.
		town.passengers = 3;
		long wealth = town.wealth;
		// A sawmill with no forest in its town makes nothing.
		Town bare = Game.town(1);
		bare.kilns = 1;
		bare.hasIndustry = false;
		endTurn();
		assertEquals(10, town.metal);
		assertEquals(6, town.lumber);
		assertEquals(1, town.fuel);
		assertEquals(1, town.food);
		assertEquals(12, town.chemicals);
		assertEquals(50, town.passengers);
		// A hotel from the map and the new station
		assertEquals(41000, town.revenue);
		// Wealth must grow by exactly that turn's revenue.
		assertEquals(wealth + 41000, town.wealth);
		assertEquals(0, bare.lumber);
	}

	@Test
	public void aWonLevelGoesThroughNameEntryToTheHighScoresAndUnlocksTheNext()
	{
		Game.set("unlockFlags", (short)0xe);
		Game.level(3);
		GameCanvas.cash = 1001;
		Game.waitFor("the end of the level", () -> GameCanvas.screenState == 18 && Game.ready(), 5000);
		assertEquals("Well done!", Game.line(0));
		Game.press(Game.FIRE);
		assertEquals(11, GameCanvas.screenState);
		assertEquals("Score: 6001", Game.line(9));
		Game.press(50);
		assertEquals("ALAYER", Game.line(11));
		Game.press(Game.CONFIRM);
		assertEquals(4, GameCanvas.screenState);
		assertEquals("ALAYER 6001", Game.line(2));
		assertEquals("DRIVER 5600", Game.line(3));
		assertTrue((boolean)Game.get("noSave"));
		Game.toMenu();
		// After a restart the high score list still shows the new entry, so it outlives the
		// session.
		Game.restart();
		Game.menu(4);
		assertEquals("ALAYER 6001", Game.line(2));
		Game.toMenu();
		Game.level(4);
		assertEquals(4, GameCanvas.gameMode);
	}

	@Test
	public void bankruptcyAndTheLastTurnEndTheLevel()
	{
		Game.level(8);
		// Negative cash alone, with no turn ending, is enough to reach the end screen.
		GameCanvas.cash = -21;
		Game.waitFor("bankruptcy", () -> GameCanvas.screenState == 18 && Game.ready(), 5000);
		assertEquals("Bankrupt!", Game.line(0));
		Game.press(Game.FIRE);
		assertEquals(3, GameCanvas.screenState);
		assertTrue((boolean)Game.get("noSave"));

		Game.level(0);
		// Backdating turn 24 makes the next turn the last one, which ends the level.
		Game.set("currentTurn", (byte)24);
		endTurn();
		Game.waitFor("the last turn", () -> GameCanvas.screenState == 18 && Game.ready(), 5000);
		assertEquals("Time is up!", Game.line(0));
		Game.press(Game.FIRE);
		assertEquals(3, GameCanvas.screenState);
	}
}
