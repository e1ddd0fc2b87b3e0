/*
 * Plays the town and the levels after it in one run, starting from Phone.load(1, 80, 0): passing
 * the worm, the butcher, the wood thief, the castle wood and its thief. Each exit is checked with
 * Phone.playing using 1, 2 and then 3. Progress is read from GameManager flags, and pressUntil
 * repeats a key until the flag holds and play has resumed.
 */
package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class TownTest
{
	@Test
	public void wormButcherWoodThiefCastleWoodThiefAndDungeon() throws Exception
	{
		Phone.load(1, 80, 0);
		final GameManager g = Phone.game().gameManager;
		final ZalraTia m = Phone.game();
		Phone.walk(Phone.UP, 26, 11);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.passingWorm; }
		}, 2000);
		// '5' is pressed until the worm scene is over and playing mode is back.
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
		// Waits for level 0 with Yuki at cell (6,10) and no message over the screen.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.currentLevel == 0 && !Phone.in("playTown") && !g.drawMessageOverScreen && Phone.cell()[0] == 6 && Phone.cell()[1] == 10; }
		}, 20000);
		// the buta number closes a corridor: Yuki stays on its row while the thief comes
		Phone.walk(Phone.DOWN, 8, 10);
		Phone.walk(Phone.RIGHT, 8, 31);
		Phone.hold(Phone.UP, 1000);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.thiefGotPaid && g.gameMode == GameManager.playingMode; }
		}, 40000);
		assertEquals(8, Phone.cell()[0]);
		// The two newest stored numbers are expected to be 126 and then 128.
		assertEquals("126", m.storedNames[m.lastStoredName - 2][1]);
		assertEquals("128", m.storedNames[m.lastStoredName - 1][1]);
		Phone.walk(Phone.LEFT, 8, 15);
		Phone.walk(Phone.UP, 4, 15);
		Phone.playing(1);
		Phone.walk(Phone.UP, 5, 11);
		Phone.walk(Phone.RIGHT, 5, 15);
		// stars reach the worm only from the next row: it patrols row 7
		final int life = g.wormy.lifePoints;
		// Fifteen stars from row 5 leave the worm's life and its WALK status unchanged.
		for (int i = 0; i < 15; i++)
			Phone.press('5');
		assertEquals(life, g.wormy.lifePoints);
		assertEquals(Dwarf.WALK, g.wormy.status);
		Phone.walk(Phone.UP, 4, 15);
		Phone.playing(2);
		// the castle wood's thief replaces the wood's one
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
		// The castle wood's thief leaves 129 as the newest stored number.
		assertEquals("129", m.storedNames[m.lastStoredName - 1][1]);
		Phone.walk(Phone.DOWN, 12, 20);
		Phone.walk(Phone.UP, 11, 20);
		Phone.walk(Phone.UP, 10, 20);
		Phone.playing(3);
	}
}
