/*
 * Opens options and moves the frame to Vibration. It forces a full redraw with showNotify and
 * reads one pixel of Sound's row from the emulator's display, which must be unframed. It turns
 * vibration and then sound off and leaves. Finally it checks the SS record holds both as 0, that
 * loadSettings reads them back, and that a track asked for stays stopped with no vibration
 * printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class OptionsTest {

	@Test
	public void togglesSoundAndVibrationStoresThemAndObeysThem() throws Exception {
		GameHost.start();
		GameHost.openMenuItem(1);
		GameHost.waitFor("the options screen", () -> GameCanvas.state == 12 && !GameCanvas.redraw);
		GameHost.press(GameHost.DOWN);
		GameHost.waitFor("the frame on Vibration", () -> !GameCanvas.dirty && GameCanvas.previousOption == 1);
		GameCanvas.instance.showNotify(); // back from an interruption: the screen is drawn anew
		GameHost.waitFor("the options redrawn", () -> !GameCanvas.redraw);
		int[] sound = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(sound, 0, 1, 120, 140, 1, 1);
		// Masking with 0xFFFFFF drops the alpha byte so only the RGB value is compared.
		assertEquals("Sound's row unframed", 9049856, sound[0] & 0xFFFFFF);
		// The flag is checked straight after the press, without waiting for a frame.
		GameHost.press('5');
		assertFalse(SoundPlayer.vibrationEnabled);
		GameHost.waitFor("the row redrawn", () -> !GameCanvas.dirty);
		GameHost.press(GameHost.UP);
		GameHost.waitFor("the frame on Sound", () -> !GameCanvas.dirty && GameCanvas.previousOption == 0);
		GameHost.press(GameHost.FIRE);
		assertFalse(SoundPlayer.soundEnabled);
		GameHost.waitFor("the row redrawn", () -> !GameCanvas.dirty);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the main menu", () -> GameCanvas.state == 5);

		// openRecordStore with false opens only an existing store, so this also shows leaving the
		// screen wrote SS.
		RecordStore store = RecordStore.openRecordStore("SS", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, record[0]);
		assertEquals(0, record[1]);
		// Both flags are set true first, so loadSettings must itself turn them false from the
		// record.
		SoundPlayer.soundEnabled = true;
		SoundPlayer.vibrationEnabled = true;
		GameCanvas.loadSettings(); // what the next start does
		assertFalse(SoundPlayer.soundEnabled);
		assertFalse(SoundPlayer.vibrationEnabled);

		// With sound off, playTrack(7, true) leaves player 7 not started and currentTrack still 0.
		SoundPlayer.playTrack(7, true);
		assertTrue(SoundPlayer.players[7].getState() != Player.STARTED);
		assertEquals(0, SoundPlayer.currentTrack);
		// printed() would hold startVibra's line if vibration had fired anywhere in this run.
		assertFalse(GameHost.printed().contains("startVibra"));
	}

}
