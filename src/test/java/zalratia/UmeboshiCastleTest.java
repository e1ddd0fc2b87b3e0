/*
 * Plays the castle's ending from Phone.load(5, 0, 0). A fixed route collects 90 money, and a call
 * through the game menu's names list sets kenklarkCallDone. Presses of '7' then summon Ken Clarks
 * until the epilogue starts.
 */
package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class UmeboshiCastleTest
{
	@Test
	public void kenClarkBeatsUmeboshiToTheEnd() throws Exception
	{
		Phone.load(5, 0, 0);
		final GameManager g = Phone.game().gameManager;
		// the castle's coins pay for the call to kenklark and four Ken Clarks
		int[][] route = {{Phone.LEFT, 22, 8}, {Phone.UP, 20, 8}, {Phone.LEFT, 20, 5}, {Phone.UP, 16, 5}, {Phone.RIGHT, 16, 6},
			{Phone.DOWN, 19, 6}, {Phone.RIGHT, 19, 11}, {Phone.DOWN, 21, 11}, {Phone.RIGHT, 21, 20}, {Phone.UP, 18, 20},
			{Phone.LEFT, 18, 18}, {Phone.DOWN, 23, 18}, {Phone.LEFT, 23, 16}, {Phone.DOWN, 24, 16}, {Phone.LEFT, 24, 10}};
		for (int i = 0; i < route.length; i++)
			Phone.walk(route[i][0], route[i][1], route[i][2]);
		// Four Ken Clarks at 20 each use 80 of the 90.
		assertEquals(90, g.money);
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.press(Phone.OK);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.kenklarkCallDone && g.gameMode == GameManager.playingMode; }
		}, 30000);
		Phone.walk(Phone.RIGHT, 24, 12);
		Phone.walk(Phone.UP, 16, 12);
		while (!g.goToEpilogue)
		{
			int money = g.money;
			Phone.press('7');
			// umeboshi, beaten just after a Ken Clark ends, may start the epilogue during the press
			if (!g.goToEpilogue)
				assertEquals(money - 20, g.money);
			// Each Ken Clark has to end before the next '7' is pressed.
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() { return !g.kenClarkActive; }
			}, 15000);
		}
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return "The End".equals(g.overScreenMessage); }
		}, 60000);
		// After "The End", OK is pressed until the game returns to the main menu.
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.toMainMenu && !g.drawMessageOverScreen; }
		}, 10000);
	}
}
