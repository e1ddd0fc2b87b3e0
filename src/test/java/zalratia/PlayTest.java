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
		assertEquals(0, game.gameManager.currentLevel);
		// the phone rings: the ringing image blinks on and off
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return game.gameManager.drawDrinOnGame; }
		}, 3000);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return !game.gameManager.drawDrinOnGame; }
		}, 4000);
		Phone.press('5');
		Phone.waitIn("drawInGameCall", 3000);
		assertNotNull(game.introRem1);
		assertTrue(Phone.in("inGamePrologue"));
		Phone.waitIn("playWood", 30000);
		assertFalse(Phone.in("drawInGameCall"));
		assertEquals(1, game.gameManager.gameMode);
		Phone.quit();
	}

	@Test
	public void walkScrollsObstaclesStopAndEnemiesCome() throws Exception
	{
		final ZalraTia game = Phone.newGame();
		final GameManager g = game.gameManager;
		assertArrayEquals(new int[] {42, 24}, Phone.cell());
		int x = g.yuki.getScreenLeft(), y = g.yuki.getScreenTop(), left = g.left;
		Phone.walk(Phone.LEFT, 42, 18);
		assertEquals(x, g.yuki.getScreenLeft());
		assertEquals(y, g.yuki.getScreenTop());
		assertTrue("view scrolled", g.left != left);
		// the rock at (37,18) stops her
		Phone.walk(Phone.UP, 38, 18);
		Phone.hold(Phone.UP, 1500);
		assertArrayEquals(new int[] {38, 18}, Phone.cell());
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return enemy(g) >= 0; }
		}, 10000);
		final int e = enemy(g), d = distance(g, e);
		System.out.println("enemy " + e + " at distance " + d);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return distance(g, e) < d; }
		}, 10000);
		Phone.quit();
	}

	@Test
	public void fightKillsDropsMoneyAndGameOver() throws Exception
	{
		final ZalraTia game = Phone.load(0, 0, 3);
		final GameManager g = game.gameManager;
		// to (38,18) facing west, where the octopus of (30,14) comes along row 38
		Phone.walk(Phone.UP, 38, 24);
		Phone.walk(Phone.LEFT, 38, 18);
		// attack until an enemy dies; its money lands on its cell and Yuki picks it up
		long end = System.currentTimeMillis() + 30000;
		while (g.killedEnemies == 0 && System.currentTimeMillis() < end)
		{
			if (game.fieldDecrease >= 5)
			{
				// inside an emission she cannot attack: step out east, turn back west
				int[] c = Phone.cell();
				Phone.walk(Phone.RIGHT, c[0], c[1] + 2);
				Phone.walk(Phone.LEFT, c[0], c[1] + 1);
			}
			else
				Phone.press('5');
		}
		assertEquals(1, g.killedEnemies);
		Dwarf dead = g.enemies[0];
		for (int i = 1; !dead.died; i++)
			dead = g.enemies[i];
		int r = g.background.getRow(dead.feetX, dead.feetY), c = g.background.getCol(dead.feetX, dead.feetY);
		assertEquals(1, g.propertyMaps[0][r][c]);
		// picking the coin up plays the coin sound (no MIDI device here: the game goes on)
		Phone.walk(Phone.LEFT, r, c);
		assertEquals(1, g.money);
		assertEquals(0, g.propertyMaps[0][r][c]);
		// the enemies' emissions drain the battery until she dies: meet the next ones south of the shop
		Phone.walk(Phone.DOWN, 40, Phone.cell()[1]);
		Phone.walk(Phone.LEFT, 40, 11);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() { return game.batteryDecrease == 5; }
		}, 30000);
		Phone.waitIn("theEnd", 30000);
		assertEquals("Game Over", g.overScreenMessage);
		Phone.press(Phone.RIGHT);
		Phone.ended(game);
	}

	static int enemy(GameManager g)
	{
		for (int i = 0; i < g.MAX_NUM_ENEMIES; i++)
			if (g.assignedEnemy[i])
				return i;
		return -1;
	}

	static int distance(GameManager g, int e)
	{
		Dwarf en = g.enemies[e];
		int[] c = Phone.cell();
		return Math.abs(g.background.getRow(en.feetX, en.feetY) - c[0]) + Math.abs(g.background.getCol(en.feetX, en.feetY) - c[1]);
	}
}
