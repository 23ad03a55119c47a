/**
 * A truck with up to two cargo trailers. GameCanvas sets its route, loads and sells its cargo
 * and starts each trip; step drives it over the roads to the depot of its next stop.
 */
final class Truck
{
	public byte state;        // 2 driving, 3 at a stop, 4 broken down
	public byte mode;         // Vehicle type; -1 until the first departure
	public byte targetMode;   // Vehicle type chosen for the next departure
	public byte speed;        // Step weight: a larger value is slower
	public byte dir;          // Heading of the cab: 16 up, 32 right, 64 down, -128 left
	public byte secondDir;    // Heading of the cargo trailer
	public byte trailerDir;   // Heading of the second trailer
	public byte destIndex;    // Town driven to
	public byte fromIndex;    // Town driven from
	public byte routeIndex;   // Stop of the route the truck is at or driving to
	public byte loadA;
	public byte loadB;
	public byte cargoA;       // Cargo of each slot, -1 for none
	public byte cargoB;
	public byte nextCargoA;   // Cargo chosen for the next departure
	public byte nextCargoB;
	public byte loadCount;
	public byte unloadCount;
	public byte hopCount;
	public byte tripCount;
	public byte waitTurns;
	public byte totalDistance;
	public int row;           // Cell of the cab
	public int col;
	public int pixelX;        // Position of the cab on the map
	public int pixelY;
	public int distance;      // Length of the current trip in cells
	public int destRow;       // Depot of the town driven to
	public int destCol;
	public int cargoX;        // Position of the cargo trailer
	public int cargoY;
	public int trailerX;      // Position of the second trailer
	public int trailerY;
	public byte[] route;      // Town index of each stop
	public boolean pendingUnload;
	public boolean pendingMove;
	public boolean active;
	public long lastMoveTime;

	/**
	 * Moves the truck 4 px. On a cell it first picks its way: along a straight or curved road it
	 * follows the road, and on a junction, a depot or a road end it takes the direction in which
	 * GameCanvas's road tracing finds the destination's depot. Reaching a depot cell of the
	 * destination town it stops there in state 3 to sell. With no road there it waits.
	 */
	public final void step()
	{
		// Headings change only where the cab stands exactly on a cell, which at 4 px a step is
		// every fourth step.
		if(pixelX % 16 == 0 && pixelY % 16 == 0)
		{
			// True on a trip's first step, and again on each retry after a wait, because the
			// return leaves the cab where it was.
			boolean leaving = pixelX == col * 16 && pixelY == row * 16;
			if(leaving)
			{
				// Still on the cell the trip starts from: the trailers stand under the cab.
				cargoX = trailerX = pixelX;
				cargoY = trailerY = pixelY;
				secondDir = trailerDir = 0;
			} else
			{
				// A new cell: each trailer, now on the cell the part ahead of it has left, takes
				// that part's heading.
				trailerDir = secondDir;
				secondDir = dir;
				row = pixelY / 16;
				col = pixelX / 16;
			}
			byte flags = GameCanvas.tileFlags[row][col];
			// Flag 11 marks a depot cell. A depot of any other town takes the search below, like a
			// junction.
			if(flags == 11 && GameCanvas.townAt(row, col) == destIndex)
			{
				state = 3;
				pendingUnload = true;
				return;
			}
			int links = GameCanvas.countConnections(row, col);
			// A road cell with two links has only one way on, so no search is made.
			if(flags != 11 && links == 2)
			{
				dir = GameCanvas.nextRoadDirection(row, col, dir);
			} else
			{
				// The marking pass finds the way and the clearing pass removes its marks. Past a
				// junction the way back is not searched.
				byte entry = leaving || links < 2 ? 0 : GameCanvas.rotateRoad(dir, 2);
				// routeMode is on only for these two passes.
				GameCanvas.routeMode = true;
				GameCanvas.routeTown = fromIndex;
				GameCanvas.routeDestination = destIndex;
				dir = GameCanvas.updateRoadRoute(row, col, entry, (byte)-128);
				GameCanvas.updateRoadRoute(row, col, entry, (byte)0);
				GameCanvas.routeMode = false;
				// No way found: the truck keeps this cell and searches again next step, and the
				// trailers stay put too.
				if(dir == 0)
					return;
			}
		}
		pixelX += offset(dir, 'x');
		pixelY += offset(dir, 'y');
		// Each trailer moves on its own heading, so it keeps a cell behind the part ahead: 16 px
		// for the cargo trailer, 32 px for the second.
		cargoX += offset(secondDir, 'x');
		cargoY += offset(secondDir, 'y');
		trailerX += offset(trailerDir, 'x');
		trailerY += offset(trailerDir, 'y');
	}

	// Pixels moved along axis 'x' or 'y' in one step heading in direction.
	private static final int offset(byte direction, char axis)
	{
		// Each heading is a single bit of a byte, and -128 is the top bit. Heading 0, which the
		// trailers have on the starting cell, moves nothing, so they stay under the cab.
		switch(direction)
		{
		case -128:
			return axis == 'x' ? -4 : 0;

		case 16:
			return axis == 'y' ? -4 : 0;

		case 32:
			return axis == 'x' ? 4 : 0;

		case 64:
			return axis == 'y' ? 4 : 0;

		default:
			return 0;
		}
	}
}
