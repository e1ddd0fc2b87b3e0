package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class TownTest
{
	@Test
	public void wormButcherThiefAndExit() throws Exception
	{
		Phone.load(1, 40, 0);
		final GameManager g = Phone.game().Cx;
		final ZalraTia m = Phone.game();
		Phone.walk(Phone.UP, 26, 11);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.passingWorm; }
		}, 2000);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.passedWorm && g.skipDrin && g.gameMode == GameManager.playingMode; }
		}, 40000);
		Phone.sendSms("but", null);
		Phone.walk(Phone.LEFT, 18, 19);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.talkedToButcher; }
		}, 30000);
		Phone.walk(Phone.DOWN, 26, 19);
		Phone.walk(Phone.LEFT, 26, 11);
		Phone.walk(Phone.DOWN, 32, 11);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.currentLevel == 0 && Phone.cell()[0] == 6 && Phone.cell()[1] == 10; }
		}, 20000);
		Phone.walk(Phone.DOWN, 8, 10);
		Phone.walk(Phone.RIGHT, 8, 21);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.thiefGotPaid && g.gameMode == GameManager.playingMode; }
		}, 40000);
		assertEquals("126", m.storedNames[m.lastStoredName - 2][1]);
		assertEquals("128", m.storedNames[m.lastStoredName - 1][1]);
		Phone.walk(Phone.UP, 5, 21);
		Phone.walk(Phone.LEFT, 5, 15);
		Phone.walk(Phone.UP, 4, 15);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.currentLevel == 1 && g.gameMode == GameManager.playingMode; }
		}, 20000);
		Phone.walk(Phone.UP, 5, 11);
		Phone.walk(Phone.RIGHT, 5, 15);
		Phone.walk(Phone.UP, 4, 15);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.currentLevel == 2 && g.gameMode == GameManager.playingMode; }
		}, 20000);
	}
}
