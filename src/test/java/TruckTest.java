import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Trucks on level 9 (index 8): towns 0 and 1 have depots joined by a road, town 3 a depot alone. */
public class TruckTest extends GameTest
{
	@Before
	public void twoLinkedTowns()
	{
		Game.level(8);
		Game.depot(6, 8);
		// The road fills cols 10..15 between the 2-cell-wide depots at cols 8..9 and 16..17.
		Game.road(6, 10, 6);
		// A new depot traces the roads from it.
		Game.depot(6, 16);
		// Town 3's depot is on no road, which the route check reports.
		Game.depot(20, 8);
	}

	// Buys a truck on town 0's depot: the truck menu opens.
	private static Truck buy()
	{
		Game.tool(7);
		// 7,9 is a cell of town 0's depot, whose top-left cell is 6,8.
		Game.fire(7, 9);
		assertEquals(20, GameCanvas.screenState);
		return Game.truck(0);
	}

	@Test
	public void theTruckMenuSetsTypeCargoAndStops()
	{
		Truck truck = buy();
		assertArrayEquals(new byte[] {0}, truck.route);
		// Vehicle type
		Game.press(Game.FIRE);
		assertEquals(22, GameCanvas.screenState);
		// Two steps right from type 0 choose type 2.
		Game.press(Game.RIGHT, 2);
		Game.press(Game.FIRE);
		assertEquals(2, truck.targetMode);
		Game.press(Game.BACK);
		// Cargo slots: metal in A, none in B
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(21, GameCanvas.screenState);
		Game.press(Game.RIGHT, 3);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT, 4);
		Game.press(Game.FIRE);
		assertEquals(3, truck.nextCargoA);
		assertEquals(-1, truck.nextCargoB);
		Game.press(Game.BACK);
		// Route: town 2 has no depot, town 3 no road, town 1 is joined by road
		Game.press(Game.DOWN, 2);
		// The route screen lists the stops; fire opens the town list to add one.
		Game.press(Game.FIRE);
		assertEquals(19, GameCanvas.screenState);
		Game.press(Game.FIRE);
		assertEquals(17, GameCanvas.screenState);
		// Two steps right from town 0 reach town 2, one more town 3, and two left from there town
		// 1.
		Game.press(Game.RIGHT, 2);
		Game.press(Game.FIRE);
		assertEquals("No depot", Game.line(0));
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals("No road", Game.line(0));
		Game.press(Game.FIRE);
		Game.press(Game.LEFT, 2);
		Game.press(Game.FIRE);
		assertArrayEquals(new byte[] {0, 1}, truck.route);
		// The stop the truck is at stays; another one can go.
		Game.press(Game.BACK);
		// Confirm removes the selected stop; the first is the one the truck is at.
		assertEquals(19, GameCanvas.screenState);
		Game.press(Game.CONFIRM);
		assertEquals("Stop in use", Game.line(0));
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.CONFIRM);
		assertArrayEquals(new byte[] {0}, truck.route);
		// The truck menu's route line outlives the removal of the stop it shows.
		Game.press(Game.FIRE);
		// Reopens the route screen so the line is drawn with two stops.
		Game.press(Game.FIRE);
		Game.press(Game.BACK, 2);
		Game.press(Game.DOWN, 2);
		// The route line shows one stop at a time, so the test waits until it shows the second.
		Game.waitFor("the second stop on the route line", () -> (int)Game.get("scrollIndex") == 1, 5000);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.CONFIRM);
		assertArrayEquals(new byte[] {0}, truck.route);
		Game.press(Game.BACK);
		assertEquals(20, GameCanvas.screenState);
		// Drawing into a 176 × 220 image runs the truck menu's paint after the route has shrunk.
		Game.canvas.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void aTruckDrivesTheRoadLoadsAndIsPaidOnArrival()
	{
		Truck truck = buy();
		truck.targetMode = 3;
		truck.nextCargoA = 3;
		truck.route = new byte[] {0, 1};
		Game.town(0).metal = 25;
		Game.press(Game.BACK);
		// One metal slot loads 10, so the stock goes from 25 to 15.
		Game.waitFor("loading", () -> Game.town(0).metal == 15, 5000);
		// The first departure pays for the vehicle type (2500) and the cargo slot (500).
		assertEquals(460 - 12 - 20 - 50 - 10, GameCanvas.cash);
		assertEquals(10, truck.loadA);
		assertEquals(15, Game.town(0).metal);
		// Col 12 is on the road, past both depot cells.
		Game.waitFor("the truck on the road", () -> truck.col == 12, 10000);
		assertEquals(6, truck.row);
		assertEquals(32, truck.dir);
		// The trailers follow a cell and two cells behind.
		assertEquals(truck.pixelX - 16, truck.cargoX);
		// The second trailer keeps the same row as the cab on this straight road.
		assertEquals(truck.pixelX - 32, truck.trailerX);
		assertEquals(truck.pixelY, truck.trailerY);
		long cash = GameCanvas.cash;
		Game.waitFor("arrival", () -> (long)Game.get("lastAlertTime") != 0, 10000);
		assertEquals(3, truck.state);
		assertEquals(1, GameCanvas.townAt(truck.row, truck.col));
		// Metal sells for 1 a unit; an 8-cell trip with cab and one trailer costs 1.
		assertEquals(cash + 10 - 1, GameCanvas.cash);
		assertEquals("=450", ((StringBuffer[])Game.get("strings"))[58].toString());
		assertEquals(0, truck.loadA);
		// After selling, the truck heads back to the route's first stop, town 0.
		Game.waitFor("the way back", () -> truck.state == 2 && truck.destIndex == 0, 5000);
	}

	@Test
	public void aBrokenDownTruckIsRepairedAndDrivesOn()
	{
		Truck truck = buy();
		truck.route = new byte[] {0, 1};
		Game.press(Game.BACK);
		Game.waitFor("the truck on the road", () -> truck.col == 11, 10000);
		// Set directly; inspecting the truck's cell then opens the repair screen, 23.
		truck.state = 4;
		Game.tool(0);
		Game.fire(truck.row, truck.col);
		assertEquals(23, GameCanvas.screenState);
		int col = truck.pixelX;
		long cash = GameCanvas.cash;
		Game.press(Game.CONFIRM);
		// A repair costs 4.
		assertEquals(cash - 4, GameCanvas.cash);
		assertEquals(2, truck.state);
		Game.waitFor("the truck moving on", () -> truck.pixelX > col, 5000);
	}

	@Test
	public void aTruckWithNoRoadToItsStopWaits() throws Exception
	{
		Game.tool(4);
		// Demolishing the road at col 13 leaves no way from town 0 to town 1.
		Game.fire(6, 13);
		Truck truck = buy();
		truck.route = new byte[] {0, 1};
		Game.press(Game.BACK);
		Game.waitFor("departure", () -> truck.state == 2 && !truck.pendingMove, 5000);
		Thread.sleep(1000);
		// 8 * 16 = 128 px is col 8, the depot's left column: the truck has not moved on.
		assertEquals(8 * 16, truck.pixelX);
		assertEquals(2, truck.state);
		// Waiting shows no message; the game stays on the map.
		assertEquals(7, GameCanvas.screenState);
	}
}
