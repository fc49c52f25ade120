import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsThenMenuWithTrackZero() throws Exception {
		GameHost.start();
		GameHost.waitFor("the main menu with track 0", () -> GameCanvas.state == 5 && SoundPlayer.currentTrack == 0);
		for (int i = 0; i < 8; i++) {
			assertNotNull("player " + i, SoundPlayer.players[i]);
		}
	}

}
