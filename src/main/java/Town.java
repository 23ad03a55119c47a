/**
 * A town of the level: its area, depot, buildings and goods. GameCanvas fills the counts from the
 * map, trucks take goods from its stock and deliver others to it, and refresh runs its turn.
 */
final class Town
{
	public String name;
	public int pixelX;      // Name label position on the map
	public int pixelY;
	public int depotRow;    // Top-left cell of the depot
	public int depotCol;
	public short left;      // Area in cells; right and bottom are exclusive
	public short top;
	public short right;
	public short bottom;
	public long wealth;
	public long revenue;    // Added to wealth every turn

	// Stock that trucks load
	public short passengers;
	public short chemicals;
	public short food;
	public short fuel;
	public short lumber;
	public short metal;

	// Deliveries received
	public short foodDelivered;
	public short fuelDelivered;
	public short chemicalsDelivered;
	public short lumberDelivered;
	public short passengersDelivered;

	// Buildings in the town's area
	public byte mills;      // Metal
	public byte kilns;      // Lumber
	public byte yards;      // Fuel
	public byte plants;     // Food
	public byte markets;    // Chemicals
	public byte towers;
	public byte hotels;
	public byte stations;

	public boolean hasDepot;
	// Terrain in the town's area, as computeTownStats finds it: tiles 29..32, 3..8, 9..21, 33..34
	public boolean hasIndustry;
	public boolean hasForest;
	public boolean hasHousing;
	public boolean hasWater;

	/**
	 * One turn: every building adds one truck slot's load of its goods to the stock, where the
	 * town has the land that the building works (the same tiles its tool needs beside it). Metal
	 * and chemicals need none. Passengers are back to the 50 a town starts with, and wealth grows
	 * by the revenue.
	 */
	public final void refresh()
	{
		// Each mill adds 10 metal, each kiln 6 lumber and each market 12 chemicals; yards and
		// plants add 1 each. The sums narrow to short, so a stock past 32767 turns negative.
		metal += mills * 10;
		if(hasIndustry)
			lumber += kilns * 6;
		if(hasForest || hasHousing)
			fuel += yards;
		if(hasWater)
			food += plants;
		chemicals += markets * 12;
		// Set, not added: passengers that were not loaded do not carry over to the next turn.
		passengers = 50;
		wealth += revenue;
	}
}
