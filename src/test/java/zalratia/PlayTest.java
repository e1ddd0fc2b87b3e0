package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void newGameRingsAndRemCallsThenPlay() throws Exception
	{
		final ZalraTia game = (ZalraTia) Phone.start("zalratia.ZalraTia");
		Phone.waitIn("ReadKey", 10000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawMainMenu", 10000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawHelpOrCreditsOrIntro", 10000);
		assertTrue(game.introText.length > 0);
		Phone.press(Phone.OK);
		Phone.waitIn("inGamePrologue", 10000);
		assertEquals(0, game.Cx.currentLevel);
		// the phone rings: the ringing image blinks on and off
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return game.Cx.drawDrinOnGame; }
		}, 3000);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !game.Cx.drawDrinOnGame; }
		}, 4000);
		Phone.press('5');
		Phone.waitIn("drawInGameCall", 3000);
		assertNotNull(game.introRem1);
		assertTrue(Phone.in("inGamePrologue"));
		Phone.waitIn("playWood", 30000);
		assertFalse(Phone.in("drawInGameCall"));
		assertEquals(1, game.Cx.gameMode);
		Phone.quit();
	}
}
