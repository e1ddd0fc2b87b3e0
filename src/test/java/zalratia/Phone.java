package zalratia;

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

	public static MIDlet start(String midletClass) throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", midletClass});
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
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	public static void type(String keys) throws InterruptedException
	{
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	/** Polls every 50 ms; fails the test when the condition does not hold in time. */
	public static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state not reached in " + millis + " ms");
			Thread.sleep(50);
		}
	}
}
