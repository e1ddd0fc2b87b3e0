/*
 * Follows the wood's quest from Phone.load(0, 20, 0) using SMS commands and walks: Midori, the
 * bacca and putting the turtle to sleep. It ends with the jmp cheat and an exit checked by
 * Phone.playing(1).
 */
package zalratia;

import org.junit.Test;

public class WoodTest
{
	@Test
	public void lakeMidoriBaccaTurtleAndExit() throws Exception
	{
		Phone.load(0, 20, 0);
		final GameManager g = Phone.game().gameManager;
		Phone.sendSms("lak", null);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.midoriReady; }
		}, 30000);
		Phone.sendSms("mid", null);
		Phone.walk(Phone.LEFT, 18, 13);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.talkedToMidori; }
		}, 30000);
		Phone.sendSms("five", "midori");
		// Waits for tile (16,12) to clear before Yuki walks onto that row.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !g.background.isTileBusy(16, 12); }
		}, 10000);
		Phone.walk(Phone.UP, 16, 13);
		Phone.walk(Phone.LEFT, 16, 8);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.haveBacca; }
		}, 2000);
		Phone.sendSms("lak", null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return g.turtleSleeping; }
		}, 10000);
		Phone.walk(Phone.UP, 25, 27);
		// The jmp cheat places Yuki on row 7, which the walk to (7,15) starts from.
		Phone.sendSms("jmp", null);
		Phone.walk(Phone.RIGHT, 7, 15);
		Phone.walk(Phone.UP, 4, 15);
		Phone.playing(1);
	}
}
