import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsThenMenuWithTrackZero() throws Exception {
		GameHost.start();
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);
		for (int i = 0; i < 8; i++) {
			assertNotNull("player " + i, SoundPlayer.players[i]);
		}
		assertEquals(0, SoundPlayer.currentTrack);
		// Playing, or played out: MicroEmulator closes a player when its track ends.
		int track0 = SoundPlayer.players[0].getState();
		assertTrue("track 0 in state " + track0, track0 == Player.STARTED || track0 == Player.CLOSED);
	}

}
