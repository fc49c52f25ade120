/*
 * Slides the menu with '6', LEFT, '4' and RIGHT, letting each slide finish. It checks the shown
 * index and the wrap from the first item to the last, then opens the shown item with the left soft
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void slidesThroughTheItemsAndOpensTheOneShown() throws Exception {
		GameHost.start();
		assertEquals("no save: New game first", 3, GameCanvas.menuTextBase);
		GameHost.press('6');
		// Checked straight after the press: the slide is still under way, with menuSlideStep above
		// 0.
		assertTrue("the items slide", GameCanvas.menuSlideStep > 0);
		GameHost.waitFor("the slide", () -> GameCanvas.menuSlideStep == 0);
		assertEquals(1, GameCanvas.menuShownIndex);
		GameHost.press(GameHost.LEFT);
		GameHost.waitFor("the slide", () -> GameCanvas.menuSlideStep == 0);
		GameHost.press('4');
		GameHost.waitFor("the slide", () -> GameCanvas.menuSlideStep == 0);
		// The trace goes 0, then '6' to 1, LEFT back to 0, and '4' to 4, so moving left from the
		// first item wraps to the last.
		assertEquals("wraps round to Exit", 4, GameCanvas.menuIndex);
		GameHost.press(GameHost.RIGHT);
		GameHost.waitFor("the slide", () -> GameCanvas.menuSlideStep == 0);
		GameHost.press(GameHost.RIGHT);
		GameHost.waitFor("the slide", () -> GameCanvas.menuSlideStep == 0);
		// Two RIGHT presses go from 4 to 0 to 1, the item OptionsTest opens with FIRE; the left
		// soft key opens it too.
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor("the options screen", () -> GameCanvas.state == 12);
	}

}
