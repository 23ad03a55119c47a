/**
 * Plays the game's sounds by id: 0 main menu, 1 level won, 2 level lost, 3 placement on the map,
 * 4 main-menu choice.
 */
interface SoundPlayer
{
	// Prepares the sounds; called once when the game starts.
	public void init();

	// Stops what plays and starts sound id, while sound is enabled.
	public void play(int id);

	/**
	 * Halts the sound that plays, without freeing it.
	 */
	public void stop();

	// Frees the sounds; called when the game ends.
	public void release();
}
