/*
 * Skips from level 0 through level 7 with the skip keys, checking each level's kind. One more skip
 * reaches state 30, the ending, where the text scrolls, no SG save is left, and the right soft key
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EndingTest {

	@Test
	public void levelSkipKeysLeadThroughTheLevelsToTheEnding() throws Exception {
		GameHost.startLevelZero();
		for (int level = 1; level < 8; level++) {
			GameHost.skipLevel();
			// Among levels 1 to 7, only 3 and 5 are non-platform levels, and melee mode holds only
			// on level 1.
			assertEquals(level == 3 || level == 5 ? false : true, GameCanvas.platformLevel);
			assertEquals(level < 2, GameCanvas.meleeMode);
		}
		// From level 7 the next level is 8, so skipLevel does not wait for a level here; the wait
		// for state 30 takes its place.
		GameHost.skipLevel();
		GameHost.waitFor("the ending", () -> GameCanvas.state == 30);
		GameHost.waitFor("track 1", () -> SoundPlayer.currentTrack == 1); // started by the ending's first frame
		GameHost.waitFor("the text to scroll", () -> GameCanvas.textScroll > 10);
		assertFalse(GameCanvas.hasRecordStore("SG"));
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
	}

}
