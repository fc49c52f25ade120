/*
 * Opens menu item 2, the help screen, and checks its text is longer than the box and pictures 17
 * to 19 are loaded. It scrolls down with '8' and back up with UP, then leaves and expects the
 * offscreen image released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void scrollsTheTextAndShowsThePictures() throws Exception {
		GameHost.start();
		GameHost.openMenuItem(2);
		GameHost.waitFor("the help screen", () -> GameCanvas.state == 13 && !GameCanvas.redraw);
		assertTrue("longer than the box", GameCanvas.textMaxScroll > 0);
		for (int picture = 17; picture <= 19; picture++) {
			assertNotNull(GameCanvas.images[GameCanvas.spriteIds[picture]]);
		}
		// 600 ms of '8' must move textScroll past 1; 300 ms of UP must then bring it back below
		// that mark.
		GameHost.hold('8', 600);
		int scrolled = GameCanvas.textScroll;
		assertTrue("scrolled down to " + scrolled, scrolled > 1);
		GameHost.hold(GameHost.UP, 300);
		assertTrue(GameCanvas.textScroll < scrolled);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		// Back on the menu, offscreen is null again.
		assertEquals(null, GameCanvas.offscreen);
	}

}
