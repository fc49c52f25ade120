import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless runtime inside this JVM (one per test class, see the
// pom), on the system class loader, so a test reads and drives the same static GameCanvas the game runs.
public class GameHost {

	// Key codes of MicroEmulator's device; digits are their ASCII codes, '0'..'9'.
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Never cleared; with one JVM per test class it holds only that class's output.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	// Starts the game and waits for its main menu; from then on System.out is also kept for printed().
	public static void start() throws Exception {
		final PrintStream console = System.out;
		// Output still reaches the console, and autoflush lets printed() see each line as soon as
		// it is printed.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet" });
		waitFor("the main menu", () -> GameCanvas.state == 5);
	}

	// Polls the condition every 20 ms; fails after 20 s.
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// The state in the message tells which screen the game was stuck on.
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			}
			Thread.sleep(20);
		}
	}

	public static void press(int keyCode) {
		// Both calls run at once on the test thread, so the press falls within one frame; keys the
		// game must see held over frames need hold.
		GameCanvas.instance.keyPressed(keyCode);
		GameCanvas.instance.keyReleased(keyCode);
	}

	// Holds a key down for a while, across frames, as a player does.
	public static void hold(int keyCode, int millis) throws Exception {
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(millis);
		GameCanvas.instance.keyReleased(keyCode);
	}

	// From the main menu: slides right to the item and opens it.
	public static void openMenuItem(int index) throws Exception {
		// Each slide is waited out before the next press, and only index moves by Right, wrapping
		// past Exit.
		while (GameCanvas.menuIndex != index) {
			press(RIGHT);
			waitFor("the menu slide", () -> GameCanvas.menuSlideStep == 0);
		}
		press(FIRE);
	}

	// Starts the game and a new game at Normal; returns once level 0 runs.
	public static void startLevelZero() throws Exception {
		start();
		// With a save, menuTextBase is 2 and Continue is item 0, so New game becomes item 1.
		openMenuItem(GameCanvas.menuTextBase == 2 ? 1 : 0);
		waitFor("the difficulty screen", () -> GameCanvas.state == 11 && !GameCanvas.redraw);
		// Fire takes Normal, the option the difficulty screen opens on.
		press(FIRE);
		waitForLevel(0);
	}

	public static void waitForLevel(final int level) throws Exception {
		// On platform levels the player array must also exist, so a test may index it as soon as
		// this returns.
		waitFor("level " + level, () -> GameCanvas.state == 20 && GameCanvas.level == level
				&& GameCanvas.pendingTask == 0 && (GameCanvas.player != null || !GameCanvas.platformLevel));
	}

	// Types the level-skip keys 6 2 2 6 4 9 and waits for the next level.
	public static void skipLevel() throws Exception {
		int next = GameCanvas.level + 1;
		// The skip is '1' followed by cheatCode.
		press('1');
		for (int key : GameCanvas.cheatCode) {
			press(key);
		}
		// The ending follows level 7, so there is no level 8 to wait for.
		if (next < 8) {
			waitForLevel(next);
		}
	}

	// What the game printed since start(), DeviceControl.startVibra's lines among it.
	public static String printed() {
		return printed.toString();
	}

}
