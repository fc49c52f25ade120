/*
 * Loads eight MIDI tracks from numbered resources into prefetched players and plays one at a time,
 * optionally with a short vibration. All state is static and shared: currentTrack records the last
 * started player, so playTrack and stopPlayback know which one to stop. loadPlayers must run
 * before playback, since it fills the players array.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static Player[] players = new Player[8];
    public static int currentTrack;

    public static final void loadPlayers() {
        for (int i = 0; i < 8; i++) {
            InputStream stream = null;
            try {
                // Slot i is loaded from the resource named by its index, so players[3] comes from
                // "/3.mid".
                stream = GameCanvas.instance.getClass().getResourceAsStream("/" + i + ".mid");
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].prefetch();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // A null stream from a failed lookup, or a failed close, is ignored by the
                    // empty catch.
                    stream.close();
                } catch(Exception e) { }
            }
            GameCanvas.instance.tickFrame();
        }
    }

    public static final void playTrack(int trackNo, boolean vibrate) {
        // A negative trackNo skips the music but still allows the vibration below.
        if(soundEnabled && trackNo >= 0) {
            try {
                if(currentTrack >= 0 && players[currentTrack].getState() == Player.STARTED) {
                    players[currentTrack].stop();
                }
                // a track cut off earlier starts from its beginning (not the one just stopped:
                // rewinding it as its end comes can deadlock the host's sequencer)
                if(trackNo != currentTrack) {
                    players[trackNo].setMediaTime(0);
                }
                players[trackNo].start();
                // Replaying the same track resumes from where it was stopped, because only a
                // different track is rewound.
                currentTrack = trackNo;
            } catch (Exception e) { }
        }
        if(vibrationEnabled && vibrate) {
            try {
                // Vibrates for 400 ms at level 50 on the device's 0 to 100 scale.
                DeviceControl.startVibra(50, 400L);
            } catch(Exception e){ }
        }
    }

    public static final void stopPlayback() {
        // With sound off, playTrack never started anything, so there is nothing to stop.
        if(soundEnabled) {
            try {
                if(currentTrack >= 0 && players[currentTrack].getState() == Player.STARTED) {
                    players[currentTrack].stop();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
