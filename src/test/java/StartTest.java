import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsThenMenuWithTrackZero() throws Exception {
		GameHost.start();
		// All eight tracks are loaded before the menu.
		for (int i = 0; i < 8; i++) {
			assertNotNull("player " + i, SoundPlayer.players[i]);
		}
		assertEquals(0, SoundPlayer.currentTrack);
		// Playing, or played out: MicroEmulator closes a player when its track ends.
		GameHost.waitFor("track 0 started", () -> SoundPlayer.players[0].getState() == Player.STARTED
				|| SoundPlayer.players[0].getState() == Player.CLOSED);

		// A track cut off by another starts from its beginning when it is asked for again.
		SoundPlayer.playTrack(2, false);
		// Media time is in microseconds; 100000 is a tenth of a second.
		GameHost.waitFor("track 2 under way", () -> SoundPlayer.players[2].getMediaTime() > 100000);
		SoundPlayer.playTrack(3, false);
		// Track 2, cut off by track 3, starts again from its beginning.
		SoundPlayer.playTrack(2, false);
		assertTrue(SoundPlayer.players[2].getMediaTime() < 100000);
	}

}
