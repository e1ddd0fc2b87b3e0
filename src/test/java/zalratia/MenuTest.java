/*
 * Runs the start menu twice on a fresh game. The first run leaves the splash with a letter key and
 * exits by wrapping UP from the first entry. The second run mirrors System.out into a buffer and
 * opens help and then credits. It starts a new game through the prologue and quits. At the end it
 * checks that the log holds no "Failed" line and that the intro image was loaded.
 */
package zalratia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void startMenuWrapsAndExitLeaves() throws Exception
	{
		final ZalraTia game = (ZalraTia) Phone.start("zalratia.ZalraTia");
		Phone.waitIn("ReadKey", 10000);
		assertNotNull("splash", game.gameManager.Bob[0]);
		// any key, a keyboard's letter too
		Phone.press('q');
		Phone.waitIn("drawMainMenu", 10000);
		// the sounds are loaded and the game goes on without a MIDI device
		assertNotNull(game.gameManager.DBuffer[4]);
		// UP from "new game" wraps to "exit"
		Phone.press(Phone.UP);
		Phone.press(Phone.OK);
		Phone.ended(game);
	}

	@Test
	public void helpAndCreditsScrollAndEveryResourceLoads() throws Exception
	{
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		// Each byte goes to both the buffer and the original console, autoflushed, so output still
		// shows while the log can be searched at the end.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { log.write(b); out.write(b); }
		}, true));
		final ZalraTia game = (ZalraTia) Phone.start("zalratia.ZalraTia");
		Phone.waitIn("ReadKey", 10000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawMainMenu", 10000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawHelpOrCreditsOrIntro", 5000);
		// A capture taken before any further key; a later capture that differs shows the help text
		// scrolls on its own.
		final int[] before = screen(game);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !java.util.Arrays.equals(before, screen(game)); }
		}, 3000);
		// Holding DOWN must raise the step to MAX_SCROLL_STEP, and holding UP must raise it to its
		// negative, before each release.
		speed(game, Phone.DOWN, game.MAX_SCROLL_STEP);
		speed(game, Phone.UP, -game.MAX_SCROLL_STEP);
		Phone.press(Phone.OK);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !Phone.in("drawHelpOrCreditsOrIntro"); }
		}, 3000);
		// credits; from the classpath the emulator gives no MIDlet-Version (null)
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawHelpOrCreditsOrIntro", 5000);
		assertTrue(game.creditsText.length >= 5);
		Phone.press(Phone.OK);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !Phone.in("drawHelpOrCreditsOrIntro"); }
		}, 3000);
		// a new game up to play
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.answerPrologue();
		Phone.quit();
		System.setOut(out);
		// The whole log is the failure message, so a failing run shows what was printed, including
		// any "Failed map:" line.
		assertFalse(log.toString(), log.toString().contains("Failed"));
		assertTrue(log.toString().contains("LoadBob Successful From Res: /res/png/yuki_intro.png"));
	}

	/**
	 * The key is released in finally even when the wait fails, so later presses do not meet a key
	 * still held.
	 */
	private static void speed(final ZalraTia game, int key, final int step) throws Exception
	{
		Phone.display().keyPressed(key);
		try
		{
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() { return game.helpScrollingStep == step; }
			}, 3000);
		}
		finally
		{
			Phone.display().keyReleased(key);
		}
		// released, the speed goes back to the initial step
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return game.helpScrollingStep == game.INIT_SCROLL_STEP; }
		}, 3000);
	}

	/**
	 * Copies a 176 by 220 area of the active canvas, row stride 176, into one int per pixel; two
	 * captures compare equal only if every pixel does.
	 */
	private static int[] screen(ZalraTia game)
	{
		int[] rgb = new int[176 * 220];
		game.gameManager.myCanvas[game.gameManager.currentActiveCanvas].getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}
}
