/*
 * Skips to level 3, a non-platform stage, and moves the sight between positions. It waits for a
 * target to rise and shoots it, then checks a shot taken in slot 6 flies and clears. It spends a
 * grenade on risen targets and waits to be hit. Finally it zeroes remaining to reach level 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

	/**
	 * Scans objData in records of ten while below waveIndex. A record counts when entry 0 is 1 to
	 * 4 and entry 3 is at most 1, and its record number is returned; a match at 20 returns 2,
	 * which the test aims at as a moveX position.
	 */
	static int risenTarget() {
		for (int i = 0; i < GameCanvas.waveIndex; i += 10) {
			if (GameCanvas.objData[i] >= 1 && GameCanvas.objData[i] <= 4 && GameCanvas.objData[i + 3] <= 1) {
				return i / 10;
			}
		}
		return -1;
	}

	@Test
	public void sightMovesFiresBombsIsHurtAndTheQuotaEndsTheStage() throws Exception {
		GameHost.startLevelZero();
		GameHost.skipLevel();
		GameHost.skipLevel();
		GameHost.skipLevel();
		assertFalse(GameCanvas.platformLevel);
		// moveX starts at 2; four '4' presses stop at 0 rather than going below, and playerX then
		// equals colRefs[0].
		assertEquals("the middle position", 2, GameCanvas.moveX);
		for (int i = 0; i < 4; i++) {
			GameHost.press('4');
			Thread.sleep(150);
		}
		assertEquals("stops at the end", 0, GameCanvas.moveX);
		assertEquals(GameCanvas.colRefs[0], GameCanvas.playerX);

		GameHost.waitFor("a target to rise", () -> risenTarget() >= 0);
		int position = risenTarget();
		// moveX is 0 here, so the sight only needs to move right to reach the target's record
		// number.
		while (GameCanvas.moveX < position) {
			GameHost.press('6');
			Thread.sleep(150);
		}
		int ammo = GameCanvas.ammo;
		GameHost.press('5');
		GameHost.waitFor("the shot", () -> GameCanvas.ammo == ammo - 1);
		// position * 10 is the target's record start in objData; after the shot, entry 3 must be 3
		// or more, or entry 0 must be 0.
		int shot = position * 10;
		assertTrue("knocked down or gone", GameCanvas.objData[shot + 3] >= 3 || GameCanvas.objData[shot] == 0);

		// with the first three shot slots in flight the next shot takes slot 6, and flies and lands too
		GameHost.waitFor("the sight back down", () -> !GameCanvas.walkEnabled && GameCanvas.bullets[0] == 666);
		// 0 differs from that mark, so slots 0, 2 and 4 read as taken.
		GameCanvas.bullets[0] = GameCanvas.bullets[2] = GameCanvas.bullets[4] = 0;
		GameHost.press('5');
		GameHost.waitFor("the shot in slot 6", () -> GameCanvas.bullets[6] != 666);
		GameHost.waitFor("slot 6 free again", () -> GameCanvas.bullets[6] == 666);

		GameCanvas.specialAmmo = 1;
		// One grenade is given, and '0' is pressed each time a target has risen until specialAmmo
		// is spent.
		while (GameCanvas.specialAmmo > 0) {
			GameHost.waitFor("a target to rise", () -> risenTarget() >= 0);
			GameHost.press('0');
			Thread.sleep(200);
		}

		// Health falls below 100 from a hit, and flashTimer must already be running by then.
		GameHost.waitFor("a hit", () -> GameCanvas.health < 100);
		assertTrue("the screen darkens", GameCanvas.flashTimer > 0);
		// Vibration is on in this run, so the hit prints startVibra's line into the captured
		// output.
		GameHost.waitFor("the buzz", () -> GameHost.printed().contains("startVibra"));

		GameCanvas.remaining = 0; // the quota used up
		// With remaining at 0, the stage ends and level 4 loads.
		GameHost.waitForLevel(4);
	}

}
