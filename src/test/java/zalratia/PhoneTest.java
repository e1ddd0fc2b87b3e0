/*
 * Drives the game through the emulated phone's keys and checks its in-game menus: calls to numbers
 * and stored names, help, quitting, writing and reading SMS, the SMS cheat, the shop and pausing.
 * Each test starts from Phone.load and waits for a screen by the name of the method that draws it.
 * It then reads the game's fields to check money, battery and the message lists. The helpers shop,
 * tap, sms and playing wrap the key sequences and waits that recur; SaveTest also uses playing.
 */
package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PhoneTest
{
	@Test
	public void gameMenuCallsNamesHelpBackAndQuit() throws Exception
	{
		// The test expects 5 money until the first call: an unknown number leaves it at 5, and
		// each call to a known number takes 1.
		final ZalraTia game = Phone.load(0, 5, 0);
		Phone.press(Phone.SOFT1);
		Phone.waitIn("drawGameMenu", 5000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawCallInterface", 5000);
		// an unknown number places no call and costs nothing
		Phone.type("999");
		assertEquals("999", game.gameManager.currentVirtualText);
		// SOFT2 on an unknown number keeps the call screen, so the check can follow the press
		// without a wait.
		Phone.press(Phone.SOFT2);
		assertTrue(Phone.in("drawCallInterface"));
		assertEquals(5, game.gameManager.money);
		// Each '*' erases one character, so the three stars clear "999" before 125 is typed.
		Phone.type("***125");
		Phone.press(Phone.OK);
		Phone.waitIn("drawInGameCall", 5000);
		// Reaching 125 costs 1, so 5 becomes 4.
		assertEquals(4, game.gameManager.money);
		assertTrue("rem saves", game.existsSavedGame);
		playing(game);
		// a stored name: the list starts on the newest, rem
		Phone.press(Phone.SOFT1);
		Phone.waitIn("drawGameMenu", 5000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawNamesInterface", 5000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawInGameCall", 5000);
		// The second call also costs 1, so 4 becomes 3.
		assertEquals(3, game.gameManager.money);
		playing(game);
		// help (UP wraps to it), then back to the game
		Phone.press(Phone.SOFT1);
		Phone.waitIn("drawGameMenu", 5000);
		Phone.press(Phone.UP);
		Phone.press(Phone.OK);
		Phone.waitIn("drawHelpOrCreditsOrIntro", 5000);
		Phone.press(Phone.OK);
		// Waits for help to close rather than for a named screen, then checks that it returned to
		// the game menu and not to play.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !Phone.in("drawHelpOrCreditsOrIntro"); }
		}, 5000);
		assertTrue(Phone.in("drawGameMenu"));
		Phone.press(Phone.SOFT1);
		playing(game);
		// quit: "no" stays, "yes" backs out of the game
		Phone.press(Phone.SOFT1);
		Phone.waitIn("drawGameMenu", 5000);
		// In areYouSure, SOFT1 answers no and SOFT2 answers yes.
		Phone.press(Phone.SOFT2);
		Phone.waitIn("areYouSure", 5000);
		Phone.press(Phone.SOFT1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !Phone.in("areYouSure"); }
		}, 5000);
		assertTrue(Phone.in("drawGameMenu"));
		Phone.press(Phone.SOFT2);
		Phone.waitIn("areYouSure", 5000);
		Phone.press(Phone.SOFT2);
		Phone.ended(game);
	}

	@Test
	public void smsWriteSendReadAndEmptyLists() throws Exception
	{
		final ZalraTia game = Phone.load(2, 5, 0);
		Phone.press(Phone.SOFT2);
		Phone.waitIn("drawSMSMenu", 5000);
		// both lists are empty
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawSMSIncome", 5000);
		Phone.press(Phone.OK);
		assertTrue(Phone.in("drawSMSIncome"));
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawSMSSent", 5000);
		Phone.press(Phone.OK);
		assertTrue(Phone.in("drawSMSSent"));
		Phone.press(Phone.SOFT1);
		// DOWN wraps to "new"
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawNewSMSInterface", 5000);
		Phone.write("b");
		assertEquals("b", game.gameManager.currentVirtualText);
		// '*' erases the last letter, so "b" becomes empty.
		Phone.press('*');
		assertEquals("", game.gameManager.currentVirtualText);
		// a quick tap after an erase starts a new letter
		tap('2', "a");
		tap('*', "");
		tap('2', "a");
		// Erases the "a" so that "help" is written into an empty text.
		Phone.press('*');
		Phone.write("help");
		assertEquals("help", game.gameManager.currentVirtualText);
		Phone.press(Phone.SOFT2);
		Phone.waitIn("drawNamesInterface", 5000);
		// Sending costs 1 even before a name is chosen, so 5 becomes 4.
		assertEquals(4, game.gameManager.money);
		// the list starts on the newest name; DOWN goes to older ones
		for (int i = game.lastStoredName - 1; !game.storedNames[i][0].equals("thief"); i--)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		playing(game);
		// lastSentSMSIndex counts the sent messages, so the first one sits at index 0.
		assertEquals(1, game.lastSentSMSIndex);
		assertEquals("thief", game.sentSMS[0][0]);
		// the thief answers after 10 s
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return game.lastIncomeSMSIndex == 1; }
		}, 15000);
		Phone.press(Phone.SOFT2);
		Phone.waitIn("drawSMSMenu", 5000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.waitIn("drawSMSIncome", 5000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawIncomeSMSInterface", 5000);
		assertEquals(game.menuTexts[28], game.incomeSMS[0][1]);
		// The three SOFT1 presses back out of the message, the list and the SMS menu.
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.SOFT1);
		playing(game);
		Phone.quit();
	}

	@Test
	public void cheatTeleportsAndOtherTextIsSent() throws Exception
	{
		final ZalraTia game = Phone.load(0, 5, 0);
		sms("jmp");
		playing(game);
		// The jmp cheat moves Yuki to row 7, column numcols - 23, and is not stored as sent, so
		// the count stays 0.
		assertArrayEquals(new int[] {7, game.gameManager.background.numcols - 23}, Phone.cell());
		assertEquals(0, game.lastSentSMSIndex);
		// Any other text goes to the names screen, where OK sends it to the name the list starts
		// on.
		sms("hi");
		Phone.waitIn("drawNamesInterface", 5000);
		Phone.press(Phone.OK);
		playing(game);
		assertEquals(1, game.lastSentSMSIndex);
		assertEquals("hi", game.sentSMS[0][1]);
		Phone.quit();
	}

	@Test
	public void shopBuysAndSells() throws Exception
	{
		final ZalraTia game = Phone.load(0, 10, 2);
		final GameManager g = game.gameManager;
		Phone.walk(Phone.LEFT, 42, 8);
		Phone.walk(Phone.UP, 39, 8);
		Phone.waitIn("drawShopInterface", 5000);
		// The first OK leaves batteryDecrease at 1 and money at 0; the second finds no money and
		// changes nothing.
		shop(Phone.OK, 1, 0);
		shop(Phone.OK, 1, 0); // no money
		shop(Phone.RIGHT, 1, 0);
		shop(Phone.UP, 1, 0);
		shop(Phone.OK, 1, 10); // antenna sold
		assertEquals(4, g.initFieldDecrease);
		shop(Phone.LEFT, 1, 10);
		shop(Phone.DOWN, 1, 10);
		// Buying again takes batteryDecrease from 1 to 0 and money from 10 back to 0.
		shop(Phone.OK, 0, 0);
		shop(Phone.RIGHT, 0, 0);
		shop(Phone.UP, 0, 0);
		shop(Phone.OK, 0, 10);
		shop(Phone.LEFT, 0, 10);
		shop(Phone.DOWN, 0, 10);
		// With batteryDecrease at 0, a purchase changes nothing and money stays 10.
		shop(Phone.OK, 0, 10); // battery full
		Phone.press(Phone.SOFT1);
		playing(game);
		Phone.quit();
	}

	@Test
	public void hidingPausesAndStarResumes() throws Exception
	{
		final ZalraTia game = Phone.load(0, 0, 0);
		// pauseApp switches gameMode to 2 and shows updatePause.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		Phone.waitIn("updatePause", 5000);
		assertEquals(2, game.gameManager.gameMode);
		// OK leaves the game paused; '*' resumes it to mode 1, which playing waits for.
		Phone.press(Phone.OK);
		assertEquals(2, game.gameManager.gameMode);
		Phone.press('*');
		playing(game);
		Phone.quit();
	}

	private static void shop(int key, int battery, int money) throws Exception
	{
		Phone.press(key);
		assertEquals(battery, Phone.game().batteryDecrease);
		assertEquals(money, Phone.game().gameManager.money);
	}

	/** Holds a key until the game has read it into the text, so taps come as quick as its frames. */
	private static void tap(int key, final String text) throws Exception
	{
		Phone.display().keyPressed(key);
		try
		{
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() { return text.equals(Phone.game().gameManager.currentVirtualText); }
			}, 2000);
		}
		finally
		{
			// The release sits in finally, so a wait that times out leaves no key held for later
			// presses.
			Phone.display().keyReleased(key);
		}
	}

	/** Writes an SMS from the SMS menu and sends it (SOFT2). */
	private static void sms(String text) throws Exception
	{
		Phone.press(Phone.SOFT2);
		Phone.waitIn("drawSMSMenu", 5000);
		Phone.press(Phone.OK);
		Phone.waitIn("drawNewSMSInterface", 5000);
		Phone.write(text);
		Phone.press(Phone.SOFT2);
	}

	/** Waits until the play loop runs again, out of every menu and call. */
	static void playing(final ZalraTia game) throws Exception
	{
		Phone.waitFor(new Phone.Condition() {
			// The screen checks keep playing from returning while a menu or call is still drawn in
			// mode 1.
			public boolean holds() { return game.gameManager.gameMode == 1 && !Phone.in("drawGameMenu") && !Phone.in("drawInGameCall") && !Phone.in("drawSMSMenu"); }
		}, 15000);
	}
}
