import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameCanvas, which runs the whole game on its own
 * thread, and ends the suite when that thread stops.
 */
public final class TruckTycoon extends MIDlet
{
	// Set by GameCanvas.refresh when the game is brought forward while paused.
	public boolean exitRequested = false;

	/**
	 * Stays null until the first startApp; that is how the first start is told from a resume.
	 */
	private GameCanvas canvas = null;

	// First start creates the game; a later start (resume after a pause) brings it forward.
	protected final void startApp()
	{
		// Only the first start gets here; creating a second canvas would start a second game.
		if(canvas == null)
		{
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			// The canvas turned full-screen before it was shown, and MicroEmulator measures it only
			// then, so it never reports the change: the full-screen size is handed on here.
			canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
		} else
		{
			canvas.refresh();
		}
	}

	/**
	 * Nothing is saved or stopped here.
	 */
	protected final void pauseApp()
	{
	}

	// Called by the game thread when its loop ends, or by the host: ends the game loop and the suite.
	protected final void destroyApp(boolean unconditional)
	{
		// Set before notifyDestroyed, so the game loop sees it and ends.
		GameCanvas.exiting = true;
		notifyDestroyed();
	}
}
