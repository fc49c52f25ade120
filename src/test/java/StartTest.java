import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsThenMenuWithTrackZero() throws Exception {
		GameHost.start();
		for (int i = 0; i < 8; i++) {
			assertNotNull("player " + i, SoundPlayer.players[i]);
		}
		assertEquals(0, SoundPlayer.currentTrack);
		// Playing, or played out: MicroEmulator closes a player when its track ends.
		GameHost.waitFor("track 0 started", () -> SoundPlayer.players[0].getState() == Player.STARTED
				|| SoundPlayer.players[0].getState() == Player.CLOSED);
	}

}
