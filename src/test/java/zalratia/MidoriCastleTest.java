/*
 * Loads the Midori castle from a save (level 4, 30 money, battery decrease 1) and buys a battery.
 * It walks up to Midori until the fight starts, then stands still and checks how much battery she
 * takes. It sends the "sakura" SMS, goes on until Midori has flown, enters a number and waits
 * until cell (8,12) is free. Then it walks on until level 5 plays.
 */
package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class MidoriCastleTest
{
	@Test
	public void fightSakuraFarewellUmeboshiCallAndArena() throws Exception
	{
		Phone.load(4, 30, 1);
		final GameManager g = Phone.game().gameManager;
		// the castle's shop, entered facing north: one battery for 10
		Phone.walk(Phone.DOWN, 26, 13);
		Phone.walk(Phone.LEFT, 26, 9);
		Phone.walk(Phone.UP, 25, 9);
		Phone.waitIn("drawShopInterface", 5000);
		// OK buys one battery for 10: the decrease falls from 1 to 0 and money from 30 to 20.
		final int used = Phone.game().batteryDecrease;
		Phone.press(Phone.OK);
		assertEquals(used - 1, Phone.game().batteryDecrease);
		assertEquals(20, g.money);
		Phone.press(Phone.SOFT1);
		Phone.playing(4);
		Phone.walk(Phone.RIGHT, 25, 13);
		Phone.walk(Phone.UP, 16, 13);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.midoriFighting && g.skipDrin && g.gameMode == GameManager.playingMode; }
		}, 40000);
		// standing still: after a smash Midori waits 3 s of the game's time before the next one
		final int battery = Phone.game().batteryDecrease;
		// StartTime is compared, not the wall clock, so the wait lasts 5 s of the game's own time;
		// game over ends it early.
		final long start = g.StartTime;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.StartTime - start > 5000 || g.gameOver; }
		}, 20000);
		assertTrue("battery " + battery + " -> " + Phone.game().batteryDecrease, Phone.game().batteryDecrease - battery <= 2);
		Phone.sendSms("sakura", "midori");
		assertTrue(g.midoriUnpowered);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.midoriFlied; }
		}, 40000);
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.OK);
		Phone.type("7139854");
		Phone.press(Phone.SOFT2);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return !g.background.isTileBusy(8, 12); }
		}, 30000);
		Phone.walk(Phone.UP, 6, 12);
		Phone.playing(5);
	}
}
