/*
 * Checks the start sequence and each main-menu screen other than the game, with sound switched on
 * before every test, plus TextLoader's wrapping on its own. The sound player's state is read by
 * reflection.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The start and the main menu's screens: options, sound, help, high scores, about and exit. */
public class MenuTest extends GameTest
{
	@Before
	public void soundOn()
	{
		GameCanvas.soundEnabled = true;
	}

	@Test
	public void startShowsSplashLogoAndTitleThenTheMenu()
	{
		Game.restart();
		// The last four screens are splash, logo, title and menu, in that order.
		assertEquals(Arrays.asList((byte)6, (byte)1, (byte)2, (byte)3), Game.screens.subList(Game.screens.size() - 4, Game.screens.size()));
		assertEquals("New game", Game.line(1));
	}

	@Test
	public void optionsSwitchSoundAndTheSettingOutlastsARestart()
	{
		Game.menu(2);
		assertEquals(12, GameCanvas.screenState);
		Game.press(Game.FIRE);
		assertFalse(GameCanvas.soundEnabled);
		Game.press(Game.BACK);
		assertEquals(3, GameCanvas.screenState);
		// Setting sound back on in memory before the restart shows that the restarted game reads
		// the switched-off value from its record store.
		GameCanvas.soundEnabled = true;
		Game.restart();
		assertFalse(GameCanvas.soundEnabled);
	}

	@Test
	public void menuSoundPlaysAndSwitchingSoundOffStopsIt()
	{
		Game.menu(3);
		Game.press(Game.BACK);
		assertEquals(Player.STARTED, player().getState());
		Game.menu(2);
		Game.press(Game.FIRE);
		Player stopped = player();
		assertNotEquals(Player.STARTED, stopped.getState());
		Game.press(Game.BACK);
		// With sound off, play returns before it releases the player, so going back to the menu
		// leaves the same stopped player in place.
		assertSame(stopped, player());
		assertNotEquals(Player.STARTED, stopped.getState());
	}

	@Test
	public void helpHighScoresAndAboutOpenAndBackReturns() throws Exception
	{
		Game.menu(3);
		assertEquals(5, GameCanvas.screenState);
		assertTrue(GameCanvas.menuLines.length > 20);
		Game.press(Game.BACK);
		assertEquals(3, GameCanvas.screenState);

		Game.menu(4);
		assertEquals(4, GameCanvas.screenState);
		assertEquals(5, GameCanvas.menuLines.length);
		assertEquals("ROADIE 10001", Game.line(0));
		assertEquals("ROOKIE 2200", Game.line(4));
		Game.press(Game.BACK);
		assertEquals(3, GameCanvas.screenState);

		Game.menu(5);
		assertEquals(13, GameCanvas.screenState);
		String jad = new String(Files.readAllBytes(Paths.get("target/TruckTycoon.jad")));
		// Takes the rest of the descriptor's MIDlet-Version line, after the spaces that follow the
		// colon.
		String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
		assertTrue(Arrays.toString(GameCanvas.menuLines), Arrays.asList(GameCanvas.menuLines).toString().contains("Version" + version));
		Game.press(Game.BACK);
		assertEquals(3, GameCanvas.screenState);
	}

	@Test
	public void exitEndsTheMidlet()
	{
		Game.menu(6);
		Game.waitFor("the game thread to end", () -> !GameCanvas.gameThread.isAlive(), 5000);
		assertTrue(GameCanvas.exiting);
		// Starts the MIDlet again, so that the class's other tests still have one running.
		Game.start();
	}

	@Test
	public void textsKeepTheirLinesAndWrapAtSpacesWithinTheWidth()
	{
		TextLoader text = new TextLoader();
		text.setSource("Town: \r\nA truckload of chemicals\r\n\r\n".getBytes());
		// Width 80 over 10 px a character gives fit 8. The third CR LF ends an empty line, and
		// "Town: " keeps its trailing space because 6 * 10 = 60 fits.
		text.lineWidth = 10;
		// 8 characters fit in 80: a line breaks at its last space that fits, which is dropped,
		// and a longer word is cut.
		assertEquals("[Town: , A, truckloa, d of, chemical, s, ]", Arrays.toString(text.readLines(80)));
		assertEquals("[Town: , A truckload of chemicals, ]", Arrays.toString(text.readLines()));
	}

	private static Player player()
	{
		// Reads the private current player of the MidiSoundPlayer held in GameCanvas's static
		// sound field.
		return (Player)Game.get(MidiSoundPlayer.class, Game.get("sound"), "current");
	}
}
