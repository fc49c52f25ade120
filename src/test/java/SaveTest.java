/*
 * Checks the SG save is written at level starts from level 1 on, and that Continue from a
 * fresh-start state loads level, difficulty and ammo from it. It also checks that choosing a new
 * game deletes the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

	/**
	 * Reads record 1 of SG; opening with false does not create the store.
	 */
	static byte[] saved() throws Exception {
		RecordStore store = RecordStore.openRecordStore("SG", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void levelStartsAreSavedContinueLoadsThemAndNewGameDeletesThem() throws Exception {
		GameHost.startLevelZero();
		// Starting level 0 writes no save.
		assertFalse(GameCanvas.hasRecordStore("SG"));
		GameHost.skipLevel();
		// At level 1 the record is 1, 1, 0, 0: the level first, then the value that the reload
		// later restores as difficulty 1.
		assertArrayEquals(new byte[] { 1, 1, 0, 0 }, saved());
		GameHost.skipLevel();
		GameHost.hold('5', 150);
		GameHost.skipLevel();
		// Holding fire on level 2 spent one of 12 rounds, so the level 3 record carries ammo 11 in
		// its third byte.
		assertArrayEquals(new byte[] { 3, 1, 11, 0 }, saved());

		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		// what a new start finds: no game in memory, a save in the record store
		GameCanvas.paused = false;
		GameCanvas.hasSavedGame = GameCanvas.hasRecordStore("SG");
		// level, ammo and difficulty are zeroed so the values checked later can only come from the
		// save.
		GameCanvas.level = 0;
		GameCanvas.ammo = 0;
		GameCanvas.difficulty = 0;
		GameHost.press(GameHost.SOFT_RIGHT);
		// With hasSavedGame set, item 0 is the one that loads the saved level, 3.
		GameHost.openMenuItem(0);
		GameHost.waitForLevel(3);
		assertEquals(1, GameCanvas.difficulty);
		assertEquals(11, GameCanvas.ammo);

		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		// With a save present, item 1 is the one that leads to the difficulty screen.
		GameHost.openMenuItem(1);
		GameHost.waitFor("the difficulty screen", () -> GameCanvas.state == 11 && !GameCanvas.redraw);
		GameHost.press(GameHost.FIRE);
		GameHost.waitForLevel(0);
		// Confirming a difficulty for a new game removes SG by the time level 0 runs.
		assertFalse(GameCanvas.hasRecordStore("SG"));
	}

}
