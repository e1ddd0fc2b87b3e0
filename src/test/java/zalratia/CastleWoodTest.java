package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class CastleWoodTest
{
	@Test
	public void lockCallThiefDoorAndDungeon() throws Exception
	{
		Phone.load(2, 40, 0);
		final GameManager g = Phone.game().Cx;
		final ZalraTia m = Phone.game();
		Phone.walk(Phone.UP, 12, 13);
		Phone.walk(Phone.RIGHT, 12, 20);
		Phone.walk(Phone.UP, 11, 20);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.lockRemCallDone && g.gameMode == GameManager.playingMode; }
		}, 30000);
		Phone.sendSms("help", "thief");
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.thiefGotPaidBeforeCastle && g.gameMode == GameManager.playingMode; }
		}, 40000);
		assertEquals("129", m.storedNames[m.lastStoredName - 1][1]);
		Phone.walk(Phone.DOWN, 12, 20);
		Phone.walk(Phone.UP, 11, 20);
		Phone.walk(Phone.UP, 10, 20);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.currentLevel == 3 && g.gameMode == GameManager.playingMode; }
		}, 20000);
	}
}
