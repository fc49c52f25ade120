/*
 * Skips to level 2, where the gun starts with 12 rounds. It checks shots by direction, crouching
 * on DOWN and standing on '2', and that nothing fires at zero ammo. It then walks right over
 * pickups that give back 12 rounds and one grenade, and throws it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GunsTest {

	/**
	 * Reads bullets as four slots of ten entries, at 0, 10, 20 and 30. A slot counts when entry 0
	 * equals the direction and entry 8 is 0; for example, a slot with 7 and 0 there counts once
	 * for direction 7.
	 */
	static int shots(int direction) {
		int n = 0;
		for (int i = 0; i < 40; i += 10) {
			n += GameCanvas.bullets[i] == direction && GameCanvas.bullets[i + 8] == 0 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void firesInItsDirectionsWhileAmmoLastsCrouchesAndThrowsAGrenade() throws Exception {
		GameHost.startLevelZero();
		GameHost.skipLevel();
		GameHost.skipLevel();
		assertEquals(12, GameCanvas.ammo);
		// Holding fire for 150 ms spans several frames yet spends one round, 12 down to 11, and
		// that shot goes in direction 7.
		GameHost.hold('5', 150);
		assertEquals(11, GameCanvas.ammo);
		assertEquals("right", 1, shots(7));
		// Without this pause, the next hold would fall inside the reload and fire nothing.
		Thread.sleep(600); // reloading
		GameHost.hold('3', 150);
		assertEquals("up and right", 1, shots(6));
		GameCanvas.instance.keyPressed(GameHost.DOWN);
		Thread.sleep(150);
		assertEquals("crouched", 1, GameCanvas.player[18]);
		GameCanvas.instance.keyReleased(GameHost.DOWN);
		GameHost.hold('2', 100);
		GameHost.waitFor("standing", () -> GameCanvas.player[18] == 0);
		// Ammo is forced to 0 after a reload pause; a 300 ms hold of fire must then add no
		// direction-7 shot and leave ammo at 0.
		GameCanvas.ammo = 0;
		Thread.sleep(600);
		GameHost.hold('5', 300);
		assertEquals("nothing fires at 0", 0, shots(7));
		assertEquals(0, GameCanvas.ammo);

		GameCanvas.instance.keyPressed('6');
		// Holding '6' until playerX reaches 160 walks the player across both pickups.
		GameHost.waitFor("walking over the ammo and grenade pickups", () -> GameCanvas.playerX >= 160);
		GameCanvas.instance.keyReleased('6');
		assertEquals(12, GameCanvas.ammo);
		assertEquals(1, GameCanvas.specialAmmo);
		GameHost.hold('0', 150);
		// The grenade's state in grenades[0] reaches 2 when it bursts, and by then the one special
		// round is spent.
		GameHost.waitFor("the grenade to burst", () -> GameCanvas.grenades[0] == 2);
		assertEquals(0, GameCanvas.specialAmmo);
	}

}
