/*
 * Opens menu item 0 and checks the difficulty screen starts on option 3. It moves the frame down
 * to 4 and leaves with the right soft key. It then reopens the screen, moves up to 2 and confirms,
 * and expects level 0 to load with that difficulty and a full-health player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DifficultyTest {

	@Test
	public void normalIsChosenTheFrameMovesAndAChoiceLoadsLevelZero() throws Exception {
		GameHost.start();
		GameHost.openMenuItem(0);
		GameHost.waitFor("the difficulty screen", () -> GameCanvas.state == 11 && !GameCanvas.redraw);
		assertEquals("Normal", 3, GameCanvas.selectedOption);
		GameHost.press(GameHost.DOWN);
		// previousOption reaching 4 with dirty cleared shows the frame has been redrawn on the new
		// option, not just that the key was read.
		GameHost.waitFor("the frame on Hard", () -> !GameCanvas.dirty && GameCanvas.previousOption == 4);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		GameHost.openMenuItem(0);
		GameHost.waitFor("the difficulty screen", () -> GameCanvas.state == 11 && !GameCanvas.redraw);
		// Reaching 2 with one UP press means the screen reopened on 3 again, not on the 4 left
		// behind by the soft-key exit.
		GameHost.press(GameHost.UP);
		GameHost.waitFor("the frame on Easy", () -> !GameCanvas.dirty && GameCanvas.previousOption == 2);
		GameHost.press(GameHost.FIRE);
		GameHost.waitForLevel(0);
		assertEquals("Easy", 2, GameCanvas.difficulty);
		assertTrue(GameCanvas.platformLevel && GameCanvas.meleeMode);
		assertEquals(100, GameCanvas.player[24]);
		// The HUD face is looked up through spriteIds at 265 plus player[22], so its image must be
		// loaded by the time the level runs.
		assertNotNull("the HUD face", GameCanvas.images[GameCanvas.spriteIds[265 + GameCanvas.player[22]]]);
	}

}
