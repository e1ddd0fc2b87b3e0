/*
 * Loads the dungeon from a save (level 3, 20 money). It presses 5 through rem's call, then walks
 * Yuki to fixed cells, where presses of 5 kill one more enemy each. It waits until cell (10,16) is
 * no longer busy and walks on until level 4 plays.
 */
package zalratia;

import org.junit.Test;

public class DungeonTest
{
	@Test
	public void remCallKillAllGatesAndExit() throws Exception
	{
		Phone.load(3, 20, 0);
		final GameManager g = Phone.game().gameManager;
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.skipDrin && g.gameMode == GameManager.playingMode; }
		}, 30000);
		// walk holds UP until Yuki's feet lie in cell (42,9) and fails after 15 s.
		Phone.walk(Phone.UP, 42, 9);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.killedEnemies == 1; }
		}, 30000);
		Phone.walk(Phone.UP, 28, 9);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.killedEnemies == 2; }
		}, 30000);
		Phone.walk(Phone.RIGHT, 28, 17);
		Phone.walk(Phone.UP, 21, 17);
		Phone.pressUntil('5', new Phone.Condition() {
			public boolean holds() { return g.killedEnemies == 3; }
		}, 30000);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !g.background.isTileBusy(10, 16); }
		}, 2000);
		Phone.walk(Phone.UP, 11, 17);
		Phone.walk(Phone.LEFT, 11, 16);
		Phone.walk(Phone.UP, 9, 16);
		Phone.playing(4);
	}
}
