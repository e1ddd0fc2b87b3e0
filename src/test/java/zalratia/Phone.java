package zalratia;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless mode inside the test's JVM, presses
 * its keys and waits for states. One MIDlet per JVM: surefire forks one JVM per test class.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT1 = -6, SOFT2 = -7;

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	private Phone() {}

	/** Extra emulator arguments (e.g. "--rms", "file") go before the class name. */
	public static MIDlet start(String midletClass, String... args) throws Exception
	{
		String[] all = new String[args.length + 3];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--appclassloader";
		all[args.length + 1] = "system";
		all[args.length + 2] = midletClass;
		Headless.main(all);
		final Class cls = Class.forName(midletClass);
		waitFor(new Condition() {
			public boolean holds() { return cls.isInstance(MIDletBridge.getCurrentMIDlet()); }
		}, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current()
	{
		return display().getCurrent();
	}

	/** Holds the key for 250 ms, longer than one frame of the game's 100 ms loops. */
	public static void press(int key) throws InterruptedException
	{
		hold(key, 250);
	}

	public static void hold(int key, long millis) throws InterruptedException
	{
		display().keyPressed(key);
		if (!delivered())
			return;
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/**
	 * The emulator queues key events behind paints: waits until the queue has handed over the last
	 * one, so that a hold is not shortened to nothing. False when the key has already ended the
	 * MIDlet.
	 */
	private static boolean delivered() throws InterruptedException
	{
		final AtomicBoolean done = new AtomicBoolean();
		try
		{
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
				public void run() { done.set(true); }
			});
		}
		catch (NullPointerException e)
		{
			return false;
		}
		for (int i = 0; i < 250 && !done.get(); i++)
			Thread.sleep(20);
		return true;
	}

	/** Presses each char's key (digits, '*') once. */
	public static void type(String keys) throws InterruptedException
	{
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	private static final String[] LETTERS = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	/**
	 * Multi-tap writing: quick taps pick a letter of a key's group, and a pause longer than the
	 * game's 500 ms closes it.
	 */
	public static void write(String text) throws InterruptedException
	{
		int lastKey = -1;
		for (int i = 0; i < text.length(); i++)
		{
			for (int k = 0; k < LETTERS.length; k++)
			{
				int n = LETTERS[k].indexOf(text.charAt(i));
				if (n < 0)
					continue;
				if (k == lastKey)
					Thread.sleep(700);
				for (int j = 0; j <= n; j++)
					hold('0' + k, 150);
				lastKey = k;
			}
		}
	}

	/**
	 * Writes an SMS in play (soft 2, new SMS) and sends it: a cheat text applies at once, any other
	 * goes to the name picked in the list.
	 */
	public static void sendSms(String text, String name) throws Exception
	{
		press(SOFT2);
		press(OK);
		write(text);
		press(SOFT2);
		if (name == null)
			return;
		ZalraTia m = game();
		int i = m.lastStoredName - 1;
		while (!m.storedNames[i][0].equals(name))
		{
			press(DOWN);
			i--;
		}
		press(OK);
	}

	public static ZalraTia game()
	{
		return (ZalraTia) MIDletBridge.getCurrentMIDlet();
	}

	/** True while the game's thread runs inside the named method (a screen's loop). */
	public static boolean in(String method)
	{
		StackTraceElement[] stack = game().gameThread.getStackTrace();
		for (int i = 0; i < stack.length; i++)
			if (stack[i].getMethodName().equals(method))
				return true;
		return false;
	}

	/** Waits until the game's thread runs inside the named method. */
	public static void waitIn(final String method, long millis) throws Exception
	{
		waitFor(new Condition() {
			public boolean holds() { return in(method); }
		}, millis);
	}

	/** Starts the game, picks "new game", skips the prologue and rem's first call; returns in play. */
	public static ZalraTia newGame() throws Exception
	{
		final ZalraTia game = (ZalraTia) start("zalratia.ZalraTia");
		waitIn("ReadKey", 10000);
		press(OK);
		waitIn("drawMainMenu", 10000);
		press(OK);
		answerPrologue();
		return game;
	}

	/** Once "new game" is chosen: answers rem's first call until the wood is played. */
	public static void answerPrologue() throws Exception
	{
		waitIn("inGamePrologue", 20000);
		while (in("inGamePrologue"))
			press('5');
		waitIn("playWood", 5000);
	}

	/**
	 * Starts the game on a level through the game's own save and "load game" (setup only), with
	 * the flags a player reaching the level has.
	 */
	public static ZalraTia load(int level, int money, int batteryDecrease) throws Exception
	{
		final ZalraTia game = (ZalraTia) start("zalratia.ZalraTia");
		waitIn("ReadKey", 10000);
		game.gameManager.currentLevel = level;
		game.gameManager.money = money;
		game.batteryDecrease = batteryDecrease;
		game.gameManager.passedWorm = game.gameManager.talkedToButcher = game.gameManager.thiefGotPaid = level >= 2;
		game.gameManager.thiefGotPaidBeforeCastle = level >= 3;
		game.saveGame();
		press(OK);
		waitIn("drawMainMenu", 10000);
		press(DOWN);
		press(OK);
		playing(level);
		return game;
	}

	private static final String[] LOOPS = {"playWood", "playTown", "playCastleWood", "playDungeon", "playMidoriCastle", "playUmeboshiCastle"};

	/** Waits until the level plays inside its own loop, so that its map is loaded. */
	public static void playing(final int level) throws Exception
	{
		final GameManager g = game().gameManager;
		waitFor(new Condition() {
			public boolean holds() { return g.currentLevel == level && g.gameMode == GameManager.playingMode && in(LOOPS[level]); }
		}, 20000);
	}

	/** Game menu, quit, "yes": the game backs out and the MIDlet ends. */
	public static void quit() throws Exception
	{
		final MIDlet game = game();
		press(SOFT1);
		waitIn("drawGameMenu", 5000);
		press(SOFT2);
		waitIn("areYouSure", 5000);
		press(SOFT2);
		ended(game);
	}

	/** Waits until the MIDlet has ended: the emulator goes back to its launcher. */
	public static void ended(final MIDlet midlet) throws Exception
	{
		waitFor(new Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; }
		}, 5000);
	}

	/** Yuki's cell as {row, col}. */
	public static int[] cell()
	{
		GameManager g = game().gameManager;
		return new int[] {g.background.getRow(g.yuki.feetX, g.yuki.feetY), g.background.getCol(g.yuki.feetX, g.yuki.feetY)};
	}

	/** Holds a direction key until Yuki stands in the cell; fails after 15 s. */
	public static void walk(int key, final int row, final int col) throws Exception
	{
		display().keyPressed(key);
		try
		{
			waitFor(new Condition() {
				public boolean holds() { return cell()[0] == row && cell()[1] == col; }
			}, 15000);
		}
		catch (AssertionError e)
		{
			throw new AssertionError("Yuki stopped at " + cell()[0] + "," + cell()[1] + " on her way to " + row + "," + col);
		}
		finally
		{
			display().keyReleased(key);
		}
		Thread.sleep(200);
	}

	private static String where()
	{
		StringBuffer b = new StringBuffer();
		if (!(MIDletBridge.getCurrentMIDlet() instanceof ZalraTia))
			return "(no game)";
		StackTraceElement[] stack = game().gameThread.getStackTrace();
		for (int i = 0; i < stack.length && i < 8; i++)
			b.append(' ').append(stack[i].getMethodName()).append(':').append(stack[i].getLineNumber());
		return b.toString();
	}

	/** Presses the key again (to answer, to skip lines of talk) until the condition holds. */
	public static void pressUntil(int key, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state not reached in " + millis + " ms");
			press(key);
		}
	}

	/** Polls every 50 ms; fails the test when the condition does not hold in time. */
	public static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state not reached in " + millis + " ms; game at " + where());
			Thread.sleep(50);
		}
	}
}
