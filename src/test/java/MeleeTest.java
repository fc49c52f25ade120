/*
 * On level 0, walks left into the wall, walks back right, blocks with UP and measures the first
 * punch that hurts an enemy. It then measures the punch again after a skip to level 1, where the
 * power-up is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeleeTest {

	// Punches until the nearest enemy loses health; returns what the first blow took.
	static int firstBlow() throws Exception {
		// Takes the first enemy in the list, not the nearest one.
		GameHost.waitFor("an enemy", () -> GameCanvas.enemies.size() > 0);
		short[] enemy = (short[]) GameCanvas.enemies.elementAt(0);
		// The gap is signed, so an enemy level with or behind the player passes this wait at once.
		GameHost.waitFor("the enemy near", () -> enemy[1] - GameCanvas.playerX <= 40);
		// Up to 60 tries, walking while the gap is over 22 and punching otherwise; the loop stops
		// once enemy[24] drops below 100, and 0 is returned if it never does.
		for (int i = 0; i < 60 && enemy[24] == 100; i++) {
			GameCanvas.player[24] = 100; // not about surviving
			GameHost.hold(enemy[1] - GameCanvas.playerX > 22 ? '6' : '5', 100);
			Thread.sleep(60);
		}
		return 100 - enemy[24];
	}

	@Test
	public void walksIsStoppedByTheWallBlocksAndPunchesHarderWithThePowerUp() throws Exception {
		GameHost.startLevelZero();
		GameHost.hold(GameHost.LEFT, 600);
		// The wall stops playerX at exactly 38.
		assertEquals("stopped by the wall", 38, GameCanvas.playerX);
		GameHost.hold('6', 300);
		assertTrue(GameCanvas.playerX > 38);
		GameCanvas.instance.keyPressed(GameHost.UP);
		Thread.sleep(200);
		// player[3] reads 7 while UP is held, the blocking state.
		assertEquals("blocks", 7, GameCanvas.player[3]);
		GameCanvas.instance.keyReleased(GameHost.UP);
		int bare = firstBlow();
		// A bare-handed first blow must take 34 or 15; with the power-up it must take 50 or 25.
		assertTrue("blow " + bare, bare == 34 || bare == 15);
		GameHost.skipLevel();
		assertTrue(GameCanvas.powerUp);
		int strong = firstBlow();
		assertTrue("blow " + strong, strong == 50 || strong == 25);
	}

}
