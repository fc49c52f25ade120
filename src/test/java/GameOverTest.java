/*
 * After one skip creates the SG save, health is set to 1 and the game's own play runs it out. The
 * death must then remove the save and leave the menu at menuTextBase 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

	@Test
	public void diesAtZeroHealthAndTheSaveIsDeleted() throws Exception {
		GameHost.startLevelZero();
		GameHost.skipLevel();
		assertTrue(GameCanvas.hasRecordStore("SG"));
		// Health is put at 1, not 0, so the dying, player[3] at 10 or above, is reached by the
		// game rather than forced.
		GameCanvas.player[24] = 1;
		GameHost.waitFor("the dying", () -> GameCanvas.player[3] >= 10);
		// A deathTimer between 1 and 28 is the stretch the test calls the pop-up, seen on the way
		// back to the menu.
		GameHost.waitFor("the pop-up", () -> GameCanvas.deathTimer > 0 && GameCanvas.deathTimer <= 28);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		assertFalse(GameCanvas.hasRecordStore("SG"));
		// As in MenuTest, 3 is the menu text base used when there is no save.
		assertEquals("no Continue", 3, GameCanvas.menuTextBase);
	}

}
