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

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	// Starts the game and waits for its canvas; from then on System.out is also kept for printed().
	public static void start() throws Exception {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet" });
		waitFor("the game canvas", () -> GameCanvas.instance != null);
	}

	// Polls the condition every 20 ms; fails after 20 s.
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			}
			Thread.sleep(20);
		}
	}

	public static void press(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		GameCanvas.instance.keyReleased(keyCode);
	}

	// What the game printed since start(), DeviceControl.startVibra's lines among it.
	public static String printed() {
		return printed.toString();
	}

}
