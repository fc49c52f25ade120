/*
 * Plays level 0 through with fightUntil: reach the lift and ride it up with '2', wait for
 * scrolling to lock for a wave and unlock when it is beaten, then fight on to the exit and level
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LevelTest {

	// Plays bare-handed: walks on, turns to the nearest enemy on the player's floor and punches it.
	// Health is topped up: this test is about the level's parts, not about surviving.
	static void fightUntil(String what, Callable<Boolean> done) throws Exception {
		// done is checked before each key action, so the loop stops as soon as the goal holds; the
		// whole fight has 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			GameCanvas.player[24] = 100;
			short[] target = null;
			// Only enemies with e[15] nonzero on the player's row, e[2] equal to playerY, are
			// candidates; with a strict less-than, a tie keeps the one found first.
			for (int i = 0; i < GameCanvas.enemies.size(); i++) {
				short[] e = (short[]) GameCanvas.enemies.elementAt(i);
				if (e[15] != 0 && e[2] == GameCanvas.playerY
						&& (target == null || Math.abs(e[1] - GameCanvas.playerX) < Math.abs(target[1] - GameCanvas.playerX))) {
					target = e;
				}
			}
			// With no candidate, dx is 100, so the player walks right.
			int dx = target == null ? 100 : target[1] - GameCanvas.playerX;
			// The player walks when facing away or more than 22 pixels off, and punches otherwise.
			// With an enemy at dx -10 while facing right, '4' is held to turn; on the next pass
			// the enemy is within 22 and facing matches, so '5' punches.
			if ((dx > 0) != GameCanvas.facingRight || Math.abs(dx) > 22) {
				GameHost.hold(dx > 0 ? '6' : '4', 70);
			} else {
				GameHost.hold('5', 60);
				Thread.sleep(60);
			}
		}
	}

	@Test
	public void liftWaveAndExit() throws Exception {
		GameHost.startLevelZero();
		fightUntil("the lift", () -> GameCanvas.onLift);
		GameHost.hold('2', 100);
		// 16 * 12 + 12 is 204, the playerY of the high floor.
		GameHost.waitFor("the high floor", () -> GameCanvas.playerY == 16 * 12 + 12);
		assertTrue(GameCanvas.walkEnabled);
		fightUntil("the wave", () -> !GameCanvas.scrollEnabled);
		// cameraX at the moment scrolling locks is kept, to check that minCameraX stays there
		// after the wave is beaten.
		int lockedAt = GameCanvas.cameraX;
		fightUntil("the wave beaten", () -> GameCanvas.scrollEnabled);
		assertEquals("the arrow shows the way on", 30, GameCanvas.remaining);
		assertEquals(lockedAt, GameCanvas.minCameraX);
		// After the wave, waveCursor has reached the count for the current wave index.
		assertFalse(GameCanvas.waveCursor < GameCanvas.waveCounts[GameCanvas.waveIndex]);
		fightUntil("the exit", () -> GameCanvas.level == 1);
		// level turns 1 when the exit is taken; waitForLevel then waits for state 20 and no
		// pending task.
		GameHost.waitForLevel(1);
	}

}
