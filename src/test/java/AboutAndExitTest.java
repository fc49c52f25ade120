/*
 * Drives the game from its main menu into item 3, the about screen, and back out with the right
 * soft key, then opens item 4, which must end the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutAndExitTest {

	@Test
	public void aboutReturnsAndExitEndsTheMidlet() throws Exception {
		GameHost.start();
		GameHost.openMenuItem(3);
		// The key is sent only once redraw has cleared, not merely once state reads 14, so it
		// reaches a fully drawn screen.
		GameHost.waitFor("the about screen", () -> GameCanvas.state == 14 && !GameCanvas.redraw);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		// The MIDlet is still current here, so the final wait shows that item 4 ended it, not the
		// about screen.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
		GameHost.openMenuItem(4);
		GameHost.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
	}

}
