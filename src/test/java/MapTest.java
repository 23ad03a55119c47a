/*
 * Each test starts a new game on the last level and plays the map through key presses and the
 * palette. It then reads cash, tile codes, town counts and the info screen (state 18) that a
 * refused tool or an inspected cell opens.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Play on the map of level 9 (index 8): six towns and no goal. */
public class MapTest extends GameTest
{
	@Before
	public void newGame()
	{
		Game.level(8);
	}

	@Test
	public void theCursorMovesAndTheViewScrollsAtTheEdge()
	{
		assertEquals(14, (int)Game.get("cursorRow"));
		assertEquals(20, (int)Game.get("cursorCol"));
		Game.press(Game.DOWN, 2);
		assertEquals(16, (int)Game.get("cursorRow"));
		// Eight RIGHT presses bring the cursor to column 28, with the view shifted 20 cells, 320
		// px.
		Game.press(Game.RIGHT, 8);
		assertEquals(-320, GameCanvas.mapOffsetX);
		// Within 48 px of the right edge the view follows the cursor.
		Game.press(Game.RIGHT);
		assertEquals(29, (int)Game.get("cursorCol"));
		// The ninth press shifts the view by exactly one cell: -320 - 16 = -336.
		assertEquals(-336, GameCanvas.mapOffsetX);
		assertEquals(-224, GameCanvas.mapOffsetY);
	}

	@Test
	public void thePaletteSelectsAToolAndSetsTheSpeed()
	{
		Game.press(Game.CONFIRM);
		assertEquals(15, GameCanvas.screenState);
		Game.press(Game.RIGHT, 3);
		assertEquals(3, (byte)Game.get("selectedBuilding"));
		Game.press(Game.UP);
		// UP and DOWN change turnSpeed while the palette is open and leave the tool at 3, until
		// RIGHT moves it to 4 and FIRE returns to the map.
		assertEquals(9, (byte)Game.get("turnSpeed"));
		Game.press(Game.DOWN, 4);
		assertEquals(6, (byte)Game.get("turnSpeed"));
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(4, (byte)Game.get("selectedBuilding"));
	}

	@Test
	public void depotsAndARoadChargeTheirCostAndLinkTwoTowns()
	{
		Game.depot(6, 8);
		// A depot costs 20 and puts tile 53 on its top-left cell; the second depot takes cash to
		// 460, and six road cells at 2 each take it to 448.
		assertEquals(480, GameCanvas.cash);
		assertEquals(53, GameCanvas.tileMap[6][8]);
		assertTrue(Game.town(0).hasDepot);
		Game.depot(6, 16);
		Game.road(6, 10, 6);
		assertEquals(460 - 6 * 2, GameCanvas.cash);
		// Building roads and depots alone does not mark the towns linked.
		assertFalse(((boolean[][])Game.get("townLinked"))[0][1]);
		// Opening the palette after road building traces the roads from every depot.
		Game.press(Game.CONFIRM);
		assertTrue(((boolean[][])Game.get("townLinked"))[0][1]);
		assertTrue(((boolean[][])Game.get("townLinked"))[1][0]);
		assertFalse(((boolean[][])Game.get("townLinked"))[0][2]);
	}

	@Test
	public void aSawmillNeedsForestBesideIt()
	{
		Game.tool(10);
		Game.fire(6, 30);
		// A sawmill fired where no forest is beside it opens a refusal screen named after the
		// building, and the cell's flags stay 0.
		assertEquals(18, GameCanvas.screenState);
		assertEquals("Sawmill", Game.line(0));
		Game.press(Game.FIRE);
		assertEquals(7, GameCanvas.screenState);
		assertEquals(0, GameCanvas.tileFlags[6][30]);
		Game.fire(4, 29);
		assertEquals(43, GameCanvas.tileMap[4][29]);
		assertEquals(1, Game.town(2).kilns);
	}

	@Test
	public void demolishClearsABuilding()
	{
		Game.tool(8);
		Game.fire(20, 30);
		assertEquals(57, GameCanvas.tileMap[20][30]);
		assertEquals(1, Game.town(5).stations);
		assertEquals(40000, Game.town(5).revenue);
		// The station covers rows 20 and 21, columns 30 and 31: demolishing its bottom-right cell
		// clears all four cells to tile 1 and takes back its station count and revenue.
		Game.tool(4);
		Game.fire(21, 31);
		for(int row = 20; row < 22; row++)
			for(int col = 30; col < 32; col++)
			{
				assertEquals(1, GameCanvas.tileMap[row][col]);
				assertEquals(0, GameCanvas.tileFlags[row][col]);
			}
		assertEquals(0, Game.town(5).stations);
		assertEquals(0, Game.town(5).revenue);
	}

	@Test
	public void inspectShowsABuildingADepotAndATown()
	{
		Game.tool(9);
		Game.fire(20, 2);
		// The stock is set after building, so the inspect screen shows the town's metal as it is
		// when the screen opens.
		Game.town(3).metal = 7;
		Game.tool(0);
		Game.fire(20, 3);
		assertEquals(18, GameCanvas.screenState);
		assertEquals("Steel mill", Game.line(0));
		assertEquals("Metal: 7", Game.line(2));
		Game.press(Game.FIRE);

		Game.depot(20, 16);
		Game.tool(0);
		Game.fire(21, 17);
		assertEquals("Depot", Game.line(0));
		assertEquals("Passengers: 50", Game.line(2));
		Game.press(Game.FIRE);

		Game.fire(22, 20);
		// A plain cell shows its town, with the cell's column given as x and its row as y.
		assertEquals("Town: Stonefield", Game.line(0));
		assertEquals("Area: (14,15)-(26,27)", Game.line(1));
		assertEquals("Cell x: 20 y: 22", Game.line(5));
		assertEquals("Land: Grass", Game.line(6));
		Game.press(Game.FIRE);
		assertEquals(7, GameCanvas.screenState);
	}

	@Test
	public void theOverviewMapAndTheStatisticsOpen()
	{
		Game.press(Game.ZERO);
		assertEquals(16, GameCanvas.screenState);
		Game.press(Game.BACK);
		assertEquals(7, GameCanvas.screenState);
		Game.set("selectedBuilding", (byte)1);
		Game.press(Game.CONFIRM);
		// Tool 1 opens the statistics (state 24) from the palette instead of acting on the map;
		// its pages move menuSelection, and BACK goes back through the palette to the map.
		Game.press(Game.FIRE);
		assertEquals(24, GameCanvas.screenState);
		assertEquals("Goal", Game.line(0));
		Game.press(Game.RIGHT, 2);
		assertEquals(2, (byte)Game.get("menuSelection"));
		assertEquals("Trucks: 0", Game.line(50));
		Game.press(Game.BACK);
		assertEquals(15, GameCanvas.screenState);
		Game.press(Game.BACK);
		assertEquals(7, GameCanvas.screenState);
	}
}
