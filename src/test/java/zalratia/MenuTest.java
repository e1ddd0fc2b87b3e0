package zalratia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	@Test
	public void startMenuWrapsAndExitLeaves() throws Exception
	{
		final ZalraTia game = (ZalraTia) Phone.start("zalratia.ZalraTia");
		Phone.waitIn("ReadKey", 10000);
		assertNotNull("splash", game.Cx.Bob[0]);
		Phone.press(Phone.RIGHT);
		Phone.waitIn("drawMainMenu", 10000);
		// UP from "new game" wraps to "exit"
		Phone.press(Phone.UP);
		Phone.press(Phone.OK);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() != game; }
		}, 5000);
		System.out.println("VERSION " + game.getAppProperty("MIDlet-Version"));
	}
}
