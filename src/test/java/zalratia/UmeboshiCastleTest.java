package zalratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class UmeboshiCastleTest
{
	@Test
	public void kenClarkBeatsUmeboshiToTheEnd() throws Exception
	{
		Phone.load(5, 100, 0);
		final GameManager g = Phone.game().Cx;
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		Phone.press(Phone.OK);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.kenklarkCallDone && g.gameMode == GameManager.playingMode; }
		}, 30000);
		Phone.walk(Phone.UP, 16, 12);
		while (!g.goToEpilogue)
		{
			int money = g.money;
			Phone.press('7');
			assertEquals(money - 20, g.money);
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() { return !g.kenClarkActive; }
			}, 15000);
		}
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return "The End".equals(g.overScreenMessage); }
		}, 60000);
		Phone.pressUntil(Phone.OK, new Phone.Condition() {
			public boolean holds() { return g.toMainMenu && !g.drawMessageOverScreen; }
		}, 10000);
	}
}
