/*
 * Pauses level 0 with the left soft key and checks tickCount, playerX and the first enemy's x all
 * stay put while '6' is held. It resumes and checks the player moves, then leaves to the menu and
 * checks Continue brings back the same playerX.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pausesResumesAndContinueReturnsToTheLevel() throws Exception {
		GameHost.startLevelZero();
		GameHost.waitFor("an enemy", () -> GameCanvas.enemies.size() > 0);
		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue(GameCanvas.paused);
		// enemy is the array held in the list, so its entry 1 is read afresh after the hold.
		short[] enemy = (short[]) GameCanvas.enemies.elementAt(0);
		int enemyX = enemy[1], x = GameCanvas.playerX, tick = GameCanvas.tickCount;
		GameHost.hold('6', 400);
		assertEquals("the world stops", tick, GameCanvas.tickCount);
		assertEquals(x, GameCanvas.playerX);
		assertEquals(enemyX, enemy[1]);
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.hold('6', 300);
		assertTrue("resumed", GameCanvas.playerX > x);

		x = GameCanvas.playerX;
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5 && !GameCanvas.redraw);
		// With a game in memory, the menu text base is 2, which the assertion message calls
		// Continue first.
		assertEquals("Continue first", 2, GameCanvas.menuTextBase);
		GameHost.openMenuItem(0);
		GameHost.waitForLevel(0);
		assertEquals(x, GameCanvas.playerX);
		// The level comes back from the menu still paused, so one left soft press is needed before
		// '6' moves the player.
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.hold('6', 300);
		assertTrue(GameCanvas.playerX > x);
	}

}
