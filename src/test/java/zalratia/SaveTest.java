package zalratia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest
{
	@Test
	public void twoRuns() throws Exception
	{
		File home = Files.createTempDirectory("zalratia").toFile();
		System.setProperty("user.home", home.getPath());
		final ZalraTia game = (ZalraTia) Phone.start("zalratia.ZalraTia", "--rms", "file");
		Phone.waitIn("ReadKey", 10000);
		game.Cx.currentLevel = 2;
		game.Cx.money = 33;
		game.saveGame();
		Phone.press(Phone.OK);
		Phone.waitIn("drawMainMenu", 10000);
		Phone.press(Phone.UP);
		Phone.press(Phone.OK);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() != game; }
		}, 5000);
		final ZalraTia game2 = (ZalraTia) Phone.start("zalratia.ZalraTia", "--rms", "file");
		System.out.println("SECOND " + (game2 != game));
		Phone.waitIn("ReadKey", 10000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawMainMenu", 10000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Thread.sleep(8000);
		System.out.println("LEVEL " + game2.Cx.currentLevel + " money " + game2.Cx.money);
		Runtime.getRuntime().exec(new String[]{"find", home.getPath()}).waitFor();
		for (File f : home.listFiles()) System.out.println("F " + f);
	}
}
