package zalratia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Two MIDlet runs in one JVM: the emulator's file record store (under user.home, pointed at a
 * temporary folder; a later "--rms file" overrides the "--rms memory" Headless adds) keeps the save.
 */
public class SaveTest
{
	@Test
	public void callingRemSavesAndLoadGameResumesInANewRun() throws Exception
	{
		File home = Files.createTempDirectory("zalratia").toFile();
		System.setProperty("user.home", home.getPath());
		final ZalraTia first = (ZalraTia) Phone.start("zalratia.ZalraTia", "--rms", "file");
		Phone.waitIn("ReadKey", 10000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawMainMenu", 10000);
		// no saved game: "load game" does nothing
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		assertTrue(Phone.in("drawMainMenu"));
		Phone.press(Phone.UP);
		Phone.press(Phone.OK);
		Phone.answerPrologue();
		// pick up the coin at (40,20) for the call
		Phone.walk(Phone.LEFT, 42, 20);
		Phone.walk(Phone.UP, 40, 20);
		assertEquals(1, first.gameManager.money);
		Phone.press(Phone.SOFT1);
		Phone.waitIn("drawGameMenu", 5000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawCallInterface", 5000);
		Phone.type("125");
		Phone.press(Phone.OK);
		Phone.waitIn("drawInGameCall", 5000);
		PhoneTest.playing(first);
		assertEquals(0, first.gameManager.money);
		Phone.quit();

		final ZalraTia second = (ZalraTia) Phone.start("zalratia.ZalraTia", "--rms", "file");
		assertNotSame(first, second);
		Phone.waitIn("ReadKey", 10000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawMainMenu", 10000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return second.gameManager.gameMode == 1 && Phone.in("playWood"); }
		}, 20000);
		assertEquals(0, second.gameManager.currentLevel);
		// the save is written when rem answers, before the call is paid
		assertEquals(1, second.gameManager.money);
		assertEquals(0, second.batteryDecrease);
		assertEquals(3, second.fieldDecrease);
		Phone.quit();
	}
}
