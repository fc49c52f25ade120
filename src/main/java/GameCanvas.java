/*
 * Runs a full-screen MIDP game in which paint() is the whole main loop. Each call first switches
 * `state` to a pending `nextState`, then dispatches to the splash, loading bar, menus, text
 * screens, ending credits or gameplay. The constructor starts a loader thread that steps through
 * resource loading with synchronous repaints. After that thread sets `running`, every paint
 * requests the next one, and waitFrame paces the frames. All data is static and shared by the key
 * callbacks, the packed-resource loaders and two gameplay modes: a side-scrolling level with
 * tiles, actors, bullets and grenades, and a fixed-screen shooting stage that reuses many of the
 * same arrays with other layouts. Record stores keep the sound settings and one save game.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Raw key codes, matched in order against the unmapped keyCode during gameplay. cheatIndex
	 * counts how many have matched so far, and a full match schedules pending task 11, which
	 * advances to the next level.
	 */
	public static final int[] cheatCode = { 54, 50, 50, 54, 52, 57 };
	public static int cheatIndex;
	public static boolean firstStart = true;
	public static boolean musicStarted;
	public static GameCanvas instance;
	/**
	 * Current screen. paint dispatches on it, and key handling branches on it.
	 */
	public static int state;
	/**
	 * Requested screen. Zero means no change is pending, and any other value is applied at the
	 * start of the next paint, which also sets redraw.
	 */
	public static int nextState;
	/**
	 * Set on each state change and by showNotify. Screens draw their static parts only while it is
	 * set, then clear it.
	 */
	public static boolean redraw = true;
	/**
	 * Marks a pending partial update, such as a moved menu highlight or a one-line text scroll.
	 * The draw methods clear it. Menu keys are ignored while it is set, so no highlight change is
	 * lost.
	 */
	public static boolean dirty;
	/**
	 * True when the loaded level is a scrolling tile level. It is read from the level header byte,
	 * which must be 0 for this mode.
	 */
	public static boolean platformLevel;
	public static RecordStore recordStore;
	public static boolean hasSavedGame;
	/**
	 * Text produced by wrapText. Line n spans wrappedText[wrappedLines[n]] up to
	 * wrappedText[wrappedLines[n + 1]].
	 */
	public static byte[] wrappedText;
	public static short[] wrappedLines;
	/**
	 * Fourteen image slots. Slot 13 holds the current tile sheet or stage background. The loader
	 * thread fills slots 4 and 11, and releaseAll keeps those two. Slot n + 6 holds the mirrored
	 * copy of the sheet in slot n.
	 */
	public static Image[] images;
	public static byte[] spareBytes = new byte[2];
	public static Image scrollArrows;
	public static Image menuArrows;
	public static Image background;
	public static int previousOption;
	public static int selectedOption;
	public static boolean settingsChanged;
	/**
	 * Three rectangles stored as left, top, right, bottom. setClipRect takes the index of a
	 * rectangle's first value (0, 4 or 8). Index 4 gives setClip(0, 65, 240, 198).
	 */
	public static final short[] clipRects = { 0, 0, 240, 320, 0, 65, 240, 263, 32, 299, 207, 308 };
	/**
	 * Rectangle used when setClipRect receives 99, in the same left, top, right, bottom layout.
	 * Its fields are set by drawHelpPicture, initStage and drawTargets.
	 */
	public static final short[] customClip = new short[4];
	public static Image offscreen;
	public static Graphics offscreenGraphics;
	/**
	 * Current drawing target. useOffscreen and useScreen switch it, so the shared draw helpers can
	 * render into either the buffer or the screen.
	 */
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Graphics screenGraphics;
	public static DirectGraphics screenDirectGraphics;
	/**
	 * Offset added to the menu position to get a text index. It is 3 for the short menu and 2 when
	 * a resume entry exists.
	 */
	public static int menuTextBase;
	public static int menuMaxIndex;
	/**
	 * menuIndex is the selected entry and menuShownIndex the entry currently on screen. They
	 * differ only while the slide animation runs, and menuSlideStep counts that animation's steps.
	 */
	public static int menuIndex;
	public static int menuShownIndex;
	public static int menuSlideDir;
	public static int menuSlideStep;
	/**
	 * Set once loading finishes. From then on paint re-requests itself, which keeps the frame loop
	 * running.
	 */
	private static boolean running;
	/**
	 * Shift amounts for shiftValue. Shifting a non-negative value right by 31 gives 0, by 1 gives
	 * half, and 0 leaves it whole. For a value of 20 the offsets are 0, -10 and -20.
	 */
	private static final int[] alignShifts = { 31, 1, 0 };
	public static Image fontImage;
	/**
	 * Per-glyph source x and y inside fontImage and the glyph's width. Negative character codes
	 * have no glyph and use spaceWidth.
	 */
	private static byte[] glyphX;
	private static byte[] glyphY;
	private static byte[] glyphWidth;
	public static byte fontHeight;
	private static byte spaceWidth;
	private static byte charSpacing;
	/**
	 * Every string of the game concatenated. String i spans textBytes[textOffsets[i]] up to
	 * textBytes[textOffsets[i + 1]].
	 */
	public static short[] textOffsets;
	public static byte[] textBytes;
	/**
	 * textScrollLimit counts lines beyond one screen on the help screen and pixels of scroll on
	 * the ending. textMaxScroll is the last scroll line, which includes six padding lines on the
	 * help screen.
	 */
	public static int textScrollLimit;
	public static int textLineCount;
	public static int textLinesPadded;
	public static int textScroll;
	public static int textMaxScroll;
	public static long timerStart;
	public static boolean scrollKeyHeld;
	public static long lastKeyTime;
	/**
	 * Per-sprite tables: the source image slot, the offset of the sprite inside that image, and
	 * its size.
	 */
	public static byte[] spriteIds;
	public static byte[] spriteXOff;
	public static byte[] spriteYOff;
	public static byte[] spriteW;
	public static byte[] spriteH;
	/**
	 * frameStarts gives, for each composite frame, the first index into the part arrays. A frame's
	 * part list ends at the first negative partIndex.
	 */
	public static short[] frameStarts;
	public static byte[] partX;
	public static byte[] partY;
	public static short[] partIndex;
	private static final Random random = new Random(System.currentTimeMillis());
	public static long frameStartTime;
	public static int wallShift;
	public static int tickCount;
	public static int flashTimer;
	public static byte level;
	/**
	 * Deferred gameplay command run by runStateTask on the next frame: 10 loads the level, 11
	 * advances a level, 12 ends the game, 13 shows the popup before 14 quits to the menu.
	 */
	public static int pendingTask;
	/**
	 * Set from the difficulty menu to 2, 1 or 0 and stored in the save game. It scales damage,
	 * timers and pickup amounts.
	 */
	public static int difficulty;
	// loading progress; later reused as the player's last checked tile column
	public static int loadProgress;
	/**
	 * In the scrolling level these hold the held direction. In the shooting stage moveX is the
	 * sight column, moveY a pending column step, and action a frame counter of the current shot.
	 */
	public static int moveX;
	public static int moveY;
	public static boolean facingRight;
	public static boolean skipTurn;
	public static int action;
	/**
	 * Scrolling level: four slots of ten shorts each, holding direction code, x, y, width, height,
	 * dx, dy, lifetime, owner and behind-gate flag. Slot value -1 marks slots never used yet, 0 a
	 * free slot, and 30 or more an impact that only counts down. Shooting stage: pairs of arc step
	 * and x, with 666 marking a free pair.
	 */
	public static short[] bullets;
	/**
	 * Scrolling level: two slots of eleven shorts each, holding state (0 none, 1 flying, 2
	 * exploding), tick, x, y, origin x and y, speed (later the landing side), previous x and y,
	 * crate ref and owner. Shooting stage: six shorts per column for an incoming enemy shot.
	 */
	public static short[] grenades;
	public static short levelLength;
	/**
	 * Width of one object section in pixels. currentSection is cameraX / sectionWidth, and only
	 * that section's objects are updated and drawn.
	 */
	public static short sectionWidth;
	public static int currentSection;
	/**
	 * Scrolling level: colStart[s] to colStart[s + 1] bounds section s's entries in colRefs, each
	 * an objData index already multiplied by 3. Shooting stage: colRefs holds x, y and a lowered
	 * flag per column, and colStart holds blast positions.
	 */
	public static short[] colStart;
	public static short[] colRefs;
	/**
	 * Scrolling level: type, x, y triples, with type 88 marking a consumed object. Shooting stage:
	 * ten shorts per column describing its current target.
	 */
	public static short[] objData;
	/**
	 * Five bytes per object. Entry 1 is the wave delay, 2 the default behaviour, 3 the mode and 4
	 * the initial timer, as spawnEnemy and updateEnemies read them.
	 */
	public static byte[] objTable;
	public static short[] waveIds;
	public static byte[] waveCounts;
	public static byte waveIndex;
	public static byte waveCursor;
	public static byte waveTimer;
	/**
	 * Scrolling level: pixels the direction arrow stays visible after a wave, reduced as the
	 * player walks. Shooting stage: the spawn budget, reduced by each enemy's cost, where values
	 * at or below -666 run the end-of-stage countdown.
	 */
	public static int remaining;
	public static int animCounter;
	public static int blinkCounter;
	public static short[] gateStart;
	public static short[] gateRefs;
	public static int ammo;
	public static int specialAmmo;
	public static boolean powerUp;
	public static Vector enemies;
	public static short[] platformData;
	public static boolean meleeMode;
	public static boolean walkEnabled;
	public static boolean liftGoingUp;
	public static int liftOffset;
	public static boolean scrollEnabled;
	/**
	 * Player record with the same layout as an actor: 1 x, 2 y (feet), 3 state, 4 and 5 animation
	 * counter and phase, 6 frame, 7 shot cooldown, 8 to 10 attack ticks, 11 death frames, 12 aim
	 * direction, 14 timer, 18 posture (1 crouched), 20 facing, 21 frame base, 22 character, 24
	 * health, 27 ticks per attack frame, 28 swing alternation.
	 */
	public static short[] player;
	/**
	 * Record that the actor helpers (attackTick, advanceAnim, fireBullet, damageEnemy and others)
	 * work on. Callers must point it at the right record before each call, and loops over enemies
	 * leave it at the last one visited.
	 */
	public static short[] actor;
	public static short[] spareShorts;
	public static int playerX;
	public static int playerY;
	public static boolean onLift;
	public static byte[] hitBoxes;
	/**
	 * Width and height pairs for scenery types from 51 upward. Type t uses entries (t - 51) * 2
	 * and the next one.
	 */
	public static byte[] sceneryBox = { 53, 107, 12, 9, 15, 19, 1, 15, 7, 15, 11, 11, 31, 56 };
	/**
	 * First frame of each playable character's animations, chosen by player[22].
	 */
	public static short[] characterFrames = { 0, 129, 44, 88 };
	public static short[] frameTable;
	public static byte[] actorTable;
	public static byte[] ballistics;
	/**
	 * Counts frames for the animated objects of type 89. It wraps every six frames only on level
	 * 7.
	 */
	private static int animTick;
	public static short[] tileMap;
	public static short[] tileData;
	/**
	 * scrollLimitX is the last tile row, and scrollLimitY the last tile column, whose newly
	 * exposed strip still lies inside the map while scrolling.
	 */
	public static short scrollLimitX;
	public static short scrollLimitY;
	public static short maxCamX;
	public static short mapWidth;
	public static short mapHeight;
	public static short maxCamXLimit;
	public static short maxCamY;
	public static short layerCount;
	public static short layerOffset;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Map tile currently drawn at the ring buffer's origin (bufferCol, bufferRow). Comparing it
	 * with the camera tile tells scrollTiles which strip to redraw.
	 */
	private static int drawnTileCol;
	private static int drawnTileRow;
	private static int bufferCol;
	private static int bufferRow;
	/**
	 * Player movement during the last frame. updateCamera adds it so the camera keeps pace, then
	 * clears it.
	 */
	public static int playerDx;
	public static int playerDy;
	/**
	 * Leftmost camera x allowed. After a wave ends it is raised to the current camera position, so
	 * the view cannot scroll back.
	 */
	public static int minCameraX;
	public static int health;
	public static boolean paused;
	/**
	 * Corner x values followed by corner y values for the full 240 by 320 screen, read by
	 * fillPolygon with a y offset of 4.
	 */
	public static final int[] screenPolygon = { 0, 240, 240, 0, 0, 0, 320, 320 };
	public static int itemAnimA;
	public static int itemAnimB;
	public static int deathTimer;

	public GameCanvas() {
		// instance must be set before anything calls mapKey, which uses it for getGameAction.
		instance = this;
		new SoundPlayer();
		setFullScreenMode(true);
		// The first pass loads only the splash image, so state 1 can show it while the thread
		// loads the rest.
		loadImages(true);
		new Thread(this).start();
	}

	public void run() {
		try {
			// Each tickFrame adds one, so these three calls bring the counter back to 0 while
			// forcing three synchronous paints.
			loadProgress -= 3;
			tickFrame();
			tickFrame();
			tickFrame();
			Thread.sleep(200L);
			loadProgress = 0;
			timerStart = System.currentTimeMillis();
			nextState = 1;
			// Shows the splash for 3.2 seconds. The decrement cancels the tickFrame increment,
			// keeping the counter at 0 while repaints continue.
			while (System.currentTimeMillis() - timerStart < 3200L) {
				loadProgress--;
				tickFrame();
			}
			loadImages(false);
			nextState = 2;
			// From here each tickFrame grows the loading bar by 175 / 12 pixels. After the fourth
			// step it is 4 * 175 / 12 = 58 pixels wide.
			loadProgress--;
			tickFrame();
			loadSettings();
			tickFrame();
			loadFont();
			tickFrame();
			// Only record 1 of the "SG" store is checked. If it exists, the menu gains a continue
			// entry.
			hasSavedGame = hasRecordStore("SG");
			images = new Image[14];
			tickFrame();
			// Loads image slots 4 and 11 from the sprite pack. releaseAll never clears these two.
			loadSprites(openResource("p"), new byte[] { 4, 11 }, true);
			tickFrame();
			SoundPlayer.loadPlayers();
			nextState = 5;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!musicStarted) {
			musicStarted = true;
			SoundPlayer.playTrack(0, false);
		}
		// From now on every paint re-requests itself, which keeps the game loop going.
		running = true;
		repaint();
	}

	/**
	 * Forces a complete paint before returning, so the loader thread shows each step of its
	 * progress.
	 */
	public final void tickFrame() {
		loadProgress++;
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		screenGraphics = g;
		useScreen();
		boolean entered = false;
		// The state change happens inside paint, on the paint thread, so key handlers only ever
		// write nextState.
		if (nextState != 0) {
			if (state != 13 && state != 30) {
				if (state == 12 && settingsChanged) {
					saveSettings();
				}
			} else {
				// Leaving the help or ending screen frees the wrapped text. Only the help screen
				// also owns the offscreen buffer, so only it drops that buffer.
				wrappedText = null;
				wrappedLines = null;
				if (state == 13) {
					offscreen = null;
					offscreenGraphics = null;
				}
			}
			entered = true;
			redraw = true;
			state = nextState;
			nextState = 0;
		}
		try {
			switch (state) {
			case 1:
				resetClip();
				graphics.drawImage(background, 0, 0, 0);
				break;
			case 2:
				if (redraw) {
					fillScreen(0);
					g.drawImage(background, 0, 0, 0);
					redraw = false;
				}
				resetClip();
				g.setColor(135690);
				g.setClip(32, 299, 173, 9);
				// The bar's width is tied to loadProgress, which run() advances one step at a
				// time.
				g.fillRect(32, 299, loadProgress * 175 / 12, 9);
				break;
			case 5:
				if (entered) {
					prepareMenu();
				}
				drawMenuScroll();
				break;
			case 10:
				// State 10 is the extra menu entry. It loads the saved game when one exists and
				// otherwise resumes the game paused by a quit.
				if (hasSavedGame) {
					nextState = 18;
					drawPopup(true);
					break;
				}
				resetGame(false);
				break;
			case 11:
				if (entered) {
					selectedOption = 3;
					previousOption = selectedOption;
				}
				drawDifficulty();
				break;
			case 12:
				if (entered) {
					selectedOption = 0;
					previousOption = selectedOption;
					settingsChanged = false;
				}
				drawOptions();
				break;
			case 13:
				if (entered) {
					initTextScreen();
				}
				drawTextScreen();
				break;
			case 14:
				drawAbout();
				break;
			case 15:
				MainMidlet.midlet.destroyApp(true);
				break;
			case 17:
				// The difficulty rows 2, 3 and 4 give a difficulty of 2, 1 and 0.
				difficulty = 2 - (selectedOption - 2);
				level = 0;
				// A new game deletes any saved or paused progress, then starts level 0 through
				// pending task 10 on the next frame.
				if (hasSavedGame || paused) {
					hasSavedGame = false;
					paused = false;
					deleteRecordStore("SG");
				}
				releaseAll();
				background = null;
				drawPopup(true);
				nextState = 20;
				pendingTask = 10;
				break;
			case 18:
				drawPopup(true);
				// loadGame restores level, difficulty and ammo. Task 10 then rebuilds that level.
				loadGame();
				background = null;
				nextState = 20;
				pendingTask = 10;
				hasSavedGame = false;
				break;
			case 20:
				// The device graphics wrapper is fetched again each frame because the Graphics
				// passed to paint can differ between calls.
				screenDirectGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics = screenDirectGraphics;
				if (platformLevel) {
					runPlatformFrame();
					break;
				}
				runStageFrame();
				break;
			case 30:
				if (entered) {
					prepareEnding();
				}
				drawEnding();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (running) {
			repaint();
		}
	}

	protected void keyPressed(int keyCode) {
		int key = mapKey(keyCode);
		lastKeyTime = System.currentTimeMillis();
		switch (state) {
		case 5:
			// Keys are ignored until the slide animation reaches the new entry.
			if (menuIndex != menuShownIndex) {
				return;
			}
			if (key == 2) {
				menuSlideStep++;
				menuSlideDir = 1;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = menuMaxIndex;
				}
			} else if (key == 5) {
				menuSlideStep++;
				menuSlideDir = -1;
				if (menuIndex < menuMaxIndex) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
			} else if (key == 8 || key == 883) {
				if (nextState == state) {
					return;
				}
				SoundPlayer.stopPlayback();
				// Turns the menu position into a state number. With menuTextBase 3, positions 0 to
				// 4 give states 11 to 15. With base 2, positions 0 to 5 give states 10 to 15, so
				// only the longer menu has state 10.
				nextState = menuTextBase - 2 + 10 + menuIndex;
			}
			break;
		case 11:
			// Input waits until the last highlight change has been drawn, so previousOption always
			// names the row that still looks highlighted.
			if (selectedOption != previousOption || dirty || redraw) {
				return;
			}
			// The difficulty rows run from 2 to 4 and wrap at both ends.
			if (key == 1) {
				if (selectedOption > 2) {
					selectedOption--;
				} else {
					selectedOption = 4;
				}
				dirty = true;
			} else if (key == 6) {
				if (selectedOption < 4) {
					selectedOption++;
				} else {
					selectedOption = 2;
				}
				dirty = true;
			} else if (key == 8 || key == 883) {
				nextState = 17;
			} else if (key == 884) {
				nextState = 5;
			}
			break;
		case 12:
			if (selectedOption != previousOption || dirty || redraw) {
				return;
			}
			if (key == 1) {
				if (selectedOption > 0) {
					selectedOption--;
				} else {
					selectedOption = 1;
				}
				dirty = true;
			} else if (key == 6) {
				if (selectedOption < 1) {
					selectedOption++;
				} else {
					selectedOption = 0;
				}
				dirty = true;
			} else if (key == 8 || key == 883) {
				if (selectedOption == 0) {
					// Each toggle sets settingsChanged. The settings are written once, when paint
					// leaves state 12.
					SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
				} else {
					SoundPlayer.vibrationEnabled = !SoundPlayer.vibrationEnabled;
				}
				settingsChanged = true;
				dirty = true;
			} else if (key == 884) {
				nextState = 5;
			}
			break;
		case 13:
			if (key == 1 || key == 989) {
				// scrollKeyHeld keeps moveY from being cleared after each scrolled line, so
				// holding the key scrolls continuously until keyReleased.
				scrollKeyHeld = true;
				moveY = -1;
			} else if (key == 6 || key == 988) {
				scrollKeyHeld = true;
				moveY = 1;
			} else if (key == 884) {
				nextState = 5;
			}
			break;
		case 14:
			if (key == 884) {
				nextState = 5;
			}
			break;
		case 20:
			if (deathTimer > 0) {
				return;
			}
			// The cheat sequence compares the raw keyCode, not the mapped key. Any mismatch
			// restarts it from the first entry.
			if (keyCode == cheatCode[cheatIndex]) {
				cheatIndex++;
				if (cheatIndex == cheatCode.length) {
					cheatIndex = 0;
					pendingTask = 11;
				}
			} else {
				cheatIndex = 0;
			}
			// Input is ignored while a deferred task is pending, so loading or popups cannot be
			// interrupted.
			if (pendingTask > 0) {
				return;
			}
			if (key == 883) {
				paused = !paused;
			} else if (key == 884) {
				pendingTask = 13;
			} else if (platformLevel) {
				handleAction(key);
			} else {
				handleInput(key);
			}
			break;
		case 30:
			if (key == 884) {
				SoundPlayer.stopPlayback();
				nextState = 5;
			}
			break;
		default:
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		int key = mapKey(keyCode);
		switch (state) {
		case 13:
			scrollKeyHeld = false;
			break;
		case 20:
			if (platformLevel) {
				handleRelease(key);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps digit keys (KEY_NUM codes 48 to 57) and the star key to game-action values or to
	 * private codes from 883 up. The left and right digit keys return LEFT (2) and RIGHT (5), and
	 * the centre and star keys return FIRE (8). Other codes fall back to getGameAction. Code -10
	 * maps to 0, which no handler uses.
	 */
	public static final int mapKey(int keyCode) {
		if (keyCode == -6)
			return 883;
		if (keyCode == -7)
			return 884;
		if (keyCode == 49)
			return 991;
		if (keyCode == 55)
			return 993;
		if (keyCode == 57)
			return 994;
		if (keyCode == 51)
			return 992;
		if (keyCode == 52)
			return 2;
		if (keyCode == 54)
			return 5;
		if (keyCode == 50)
			return 989;
		if (keyCode == 56)
			return 988;
		if (keyCode == 48)
			return 995;
		if ((keyCode == 53) || (keyCode == 42))
			return 8;
		if (keyCode == -10)
			return 0;
		return instance.getGameAction(keyCode);
	}

	public static final void setClipRect(int clipIndex) {
		short[] rect;
		// Index 99 selects customClip, restarting at its first value.
		if (clipIndex == 99) {
			rect = customClip;
			clipIndex = 0;
		} else {
			rect = clipRects;
		}
		// Converts the stored right and bottom edges into a width and height.
		graphics.setClip(rect[clipIndex], rect[clipIndex + 1],
				rect[clipIndex + 2] - rect[clipIndex],
				rect[clipIndex + 3] - rect[clipIndex + 1]);
	}

	public static final void resetClip() {
		graphics.setClip(0, 0, 240, 320);
	}

	public static final void loadLevel() {
		try {
			// The level file holds a count, then size-prefixed blocks. Only the block for `level`
			// is parsed, and the others are skipped by their size.
			DataInputStream stream = openResource("l");
			byte tileSet = 0;
			byte levelTotal = stream.readByte();
			for (int i = 0; i < levelTotal; i++) {
				short size = stream.readShort();
				if (i == level) {
					platformLevel = stream.readByte() == 0;
					tileSet = stream.readByte();
					if (platformLevel) {
						mapWidth = stream.readShort();
						mapHeight = stream.readShort();
						tileMap = new short[mapWidth * mapHeight];
						for (int j = 0; j < tileMap.length; j++) {
							tileMap[j] = stream.readShort();
						}
						sectionWidth = stream.readShort();
						player = new short[31];
						player[1] = stream.readShort();
						player[2] = stream.readShort();
						// Vertical offset of the start position inside its tile. Grenades landing
						// on a tile are placed this far below its top edge.
						wallShift = player[2] % 16;
						player[22] = stream.readByte();
						short objectCount = stream.readShort();
						objData = new short[objectCount * 3];
						for (int j = 0; j < objectCount; j++) {
							int k = j * 3;
							objData[k] = stream.readByte();
							objData[k + 1] = stream.readShort();
							objData[k + 2] = stream.readShort();
						}
						objTable = new byte[stream.readByte() * 5];
						stream.read(objTable);
						// Four shorts per lift, of which only the first three are stored. A single
						// byte follows the count when lifts exist, and it is read and discarded.
						// initLevel fills slot 3 with the lift's starting y.
						int liftSize = stream.readByte() * 4;
						if (liftSize > 0) {
							stream.readByte();
						}
						platformData = new short[liftSize];
						for (int j = 0; j < liftSize; j += 4) {
							for (int k = 0; k < 3; k++) {
								platformData[j + k] = stream.readByte();
							}
						}
						// Per-section object lists are stored as counts. The loop turns them into
						// running offsets in colStart, so section j spans colRefs[colStart[j]] up
						// to colRefs[colStart[j + 1]].
						levelLength = stream.readByte();
						int refPos = 0;
						colStart = new short[levelLength + 1];
						colRefs = new short[stream.readShort()];
						colStart[0] = 0;
						for (int j = 0; j < levelLength; j++) {
							byte count = stream.readByte();
							if (count > 0) {
								for (int k = 0; k < count; k++) {
									colRefs[refPos++] = (short) (stream.readByte() * 3);
								}
							}
							colStart[j + 1] = (short) refPos;
						}
						int gatePos = 0;
						gateStart = new short[levelLength + 1];
						gateRefs = new short[stream.readShort()];
						gateStart[0] = 0;
						for (int j = 0; j < levelLength; j++) {
							byte count = stream.readByte();
							if (count > 0) {
								for (int k = 0; k < count; k++) {
									gateRefs[gatePos++] = (short) (stream.readByte() * 3);
								}
							}
							gateStart[j + 1] = (short) gatePos;
						}
						// Wave lists are flattened the same way: wave w's object ids lie between
						// waveCounts[w] and waveCounts[w + 1].
						int wavePos = 0;
						byte waveTotal = stream.readByte();
						waveCounts = new byte[waveTotal + 1];
						waveIds = new short[stream.readByte()];
						waveCounts[0] = 0;
						for (int j = 0; j < waveTotal; j++) {
							byte count = stream.readByte();
							if (count > 0) {
								for (int k = 0; k < count; k++) {
									waveIds[wavePos++] = stream.readByte();
								}
							}
							waveCounts[j + 1] = (byte) wavePos;
						}
					} else {
						// Shooting stage: waveCursor holds the index of the last column, and each
						// column contributes x, y and a lowered flag.
						levelLength = stream.readByte();
						waveCursor = stream.readByte();
						colRefs = new short[(waveCursor + 1) * 3];
						for (int j = 0; j < colRefs.length; j++) {
							colRefs[j] = stream.readShort();
						}
					}
				} else {
					stream.skip(size);
				}
			}
			byte tileSetTotal = stream.readByte();
			for (int i = 0; i < tileSetTotal; i++) {
				short size = stream.readShort();
				if (i == tileSet) {
					// Tile set: layerCount tiles, stored as three runs of that length holding
					// source x, source y and the collision class. layerOffset points at the
					// collision run.
					layerCount = stream.readShort();
					layerOffset = (short) (layerCount << 1);
					tileData = new short[layerCount * 3];
					for (int j = 0; j < tileData.length; j++) {
						tileData[j] = stream.readShort();
					}
				} else {
					stream.skip(size);
				}
			}
			stream.close();
			stream = null;
			DataInputStream defs = openResource("d");
			byte[] spriteSet = null;
			// Per-level list of sprite image indices to load from the sprite pack.
			byte setTotal = defs.readByte();
			for (int i = 0; i < setTotal; i++) {
				byte size = defs.readByte();
				if (i == level) {
					spriteSet = new byte[size];
					defs.read(spriteSet);
				} else {
					defs.skip(size);
				}
			}
			short skipSize = defs.readShort();
			// The definitions file holds the shooting-stage block first, followed by the
			// scrolling-level block, so each mode skips or stops before the other's data.
			if (platformLevel) {
				defs.skip(skipSize);
				// 86 bytes: seven values per shot direction for directions 1 to 10 (70 bytes),
				// then sixteen bytes of x, y overrides for directions 1 to 8, used by actor type
				// 4.
				ballistics = new byte[86];
				defs.read(ballistics);
				hitBoxes = new byte[12];
				defs.read(hitBoxes);
				// Five frame bases per enemy type, reached with actor[21] = type * 5.
				frameTable = new short[35];
				for (int i = 0; i < 35; i++) {
					frameTable[i] = defs.readShort();
				}
				// Four groups of seven per-type bytes: attack kind, cooldown, attack frame count,
				// and the attack tick that releases the shot.
				actorTable = new byte[28];
				defs.read(actorTable);
			} else {
				// Shooting stage: five bytes per enemy kind (base frame, attack frame base, frame
				// count, spawn cost, wait time), then three width and height pairs for the items.
				actorTable = new byte[20];
				defs.read(actorTable);
				hitBoxes = new byte[6];
				defs.read(hitBoxes);
				ballistics = new byte[defs.readByte()];
				defs.read(ballistics);
			}
			defs.close();
			defs = null;
			System.gc();
			// Sprite sheets go into their own slot numbers. The tile set or stage background goes
			// into slot 13.
			loadSprites(openResource("p"), spriteSet, true);
			System.gc();
			loadSprites(openResource("f"), new byte[] { tileSet }, false);
			System.gc();
			loadSpriteTable(platformLevel);
			applyDifficulty();
			if (platformLevel) {
				initLevel();
			} else {
				initStage();
			}
			pendingTask = 0;
			System.gc();
			System.out.println("FREE MEM END " + Runtime.getRuntime().freeMemory() / 1024L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadSprites(DataInputStream ds, byte[] indices,
			boolean preload) throws IOException {
		// Indices must be ascending because the stream only skips forward. For {4, 11} the loop
		// skips to image 4, reads it (the stream is then at image 5), and skips from offsets[5] to
		// offsets[11].
		int[] offsets = readOffsets(ds);
		int prev = 0;
		for (int i = 0; i < indices.length; i++) {
			ds.skip(offsets[indices[i]] - offsets[prev]);
			prev = indices[i];
			images[preload ? prev : 13] = readImage(ds, offsets[prev],
					offsets[prev + 1]);
			prev++;
		}
		ds.close();
		ds = null;
	}

	public static final DataInputStream openResource(String path) {
		return new DataInputStream(MainMidlet.midlet.getClass()
				.getResourceAsStream("/" + path));
	}

	/**
	 * Fills the array with a single read call and returns it.
	 */
	public static final byte[] readBytes(DataInputStream ds, int count)
			throws Exception {
		byte[] result = new byte[count];
		ds.read(result);
		return result;
	}

	public static final short[] readShorts(DataInputStream ds, int count)
			throws Exception {
		short[] result = new short[count];
		for (int i = 0; i < count; i++) {
			result[i] = ds.readShort();
		}
		return result;
	}

	// offset for alignment: 0 none, 1 half, 2 full size
	public static final int shiftValue(int index, int value) {
		// For a value of 20 the result is 0, -10 or -20 for index 0, 1 or 2.
		return -(value >>> alignShifts[index]);
	}

	public static final void loadFont() {
		try {
			fontImage = Image.createImage("/f0.png");
			DataInputStream ds = openResource("f0.def");
			// Three parallel glyph arrays (x, y, width), then the font metrics, followed by the
			// string table from "t0".
			int count = ds.readUnsignedByte();
			glyphX = readBytes(ds, count);
			glyphY = readBytes(ds, count);
			glyphWidth = readBytes(ds, count);
			fontHeight = ds.readByte();
			spaceWidth = ds.readByte();
			charSpacing = ds.readByte();
			ds.close();
			ds = null;
			ds = openResource("t0");
			textOffsets = readShorts(ds, ds.readUnsignedShort());
			textBytes = readBytes(ds, ds.readUnsignedShort());
			ds.close();
			ds = null;
		} catch (Exception e) {
		}
	}

	public static final int charWidth(int index) {
		if (index < 0)
			return spaceWidth;
		return glyphWidth[index];
	}

	/**
	 * The low two bits of align choose the horizontal anchor and the next bits the vertical one.
	 * Align 9 centres horizontally and puts y at the bottom edge. The glyph is drawn by clipping
	 * to its cell and offsetting the whole font atlas. The return value is the advance width.
	 */
	public static final int drawChar(int index, int x, int y, int align,
			int clipIndex) {
		int width = charWidth(index);
		if (index >= 0) {
			int height = fontHeight;
			int screenX = x + shiftValue(align & 0x3, width);
			int screenY = y + shiftValue(align >>> 2, height);
			setClipRect(clipIndex);
			graphics.clipRect(screenX, screenY, width, height);
			graphics.drawImage(fontImage, screenX - glyphX[index], screenY - glyphY[index], 20);
		}
		return width;
	}

	public static final int lineWidth(int index) {
		return textWidth(textBytes, textOffsets[index], textOffsets[index + 1]);
	}

	/**
	 * Each character adds its width plus 1 - charSpacing.
	 */
	public static final int textWidth(byte[] data, int start, int end) {
		int total = 0;
		for (int i = start; i < end; i++)
			total += charWidth(data[i]) + 1 - charSpacing;
		return total;
	}

	public static final void drawTextAt(int index, int x, int y, int align,
			int clipIndex) {
		drawText(textBytes, textOffsets[index], textOffsets[index + 1], x, y, align, clipIndex);
	}

	/**
	 * Alignment is applied once to the whole string, using its total width. The characters are
	 * then placed left to right from that start.
	 */
	public static final void drawText(byte[] data, int start, int end, int x,
			int y, int align, int clipIndex) {
		if ((align & 0x3) != 0) {
			x += shiftValue(align & 0x3, textWidth(data, start, end));
		}
		if (align > 3) {
			y += shiftValue(align >>> 2, fontHeight);
		}
		for (int i = start; i < end; i++) {
			x += 1 - charSpacing + drawChar(data[i], x, y, 0, clipIndex);
		}
	}

	// -1 marks a space, -2 a forced line break
	public static final void wrapText(int lineIndex) {
		// Wrap width is 224 pixels on the help screen and 190 elsewhere.
		int maxWidth;
		if (state == 13)
			maxWidth = 224;
		else {
			maxWidth = 190;
		}
		// Output and line tables are sized from the source length. temp holds 5/4 of the source
		// bytes.
		byte[] temp = new byte[5 * (textOffsets[lineIndex + 1] - textOffsets[lineIndex]) >> 2];
		short[] lineOffsets = new short[(temp.length >> 3) + 2];
		short segStart = textOffsets[lineIndex];
		short segEnd = textOffsets[lineIndex];
		short scanPos = textOffsets[lineIndex];
		short copyPos = 0;
		short lineCount = 0;
		lineOffsets[lineCount++] = copyPos;
		// segStart is the start of the line being built and segEnd the last space seen. When text
		// up to the current space no longer fits, the line ends at that earlier space, and the
		// space itself is dropped.
		do {
			if ((textBytes[scanPos] != -2)
					&& (scanPos != textOffsets[lineIndex + 1])) {
				if (textBytes[scanPos] == -1) {
					if (textWidth(textBytes, segStart, scanPos) > maxWidth) {
						System.arraycopy(textBytes, segStart, temp, copyPos, segEnd
								- segStart);
						copyPos += segEnd - segStart;
						lineOffsets[lineCount++] = copyPos;
						segStart = (short) (segEnd + 1);
					}
					segEnd = scanPos;
				}
			} else {
				// At a forced break or the end of the string, any remaining overflow splits once
				// more at the last space, so this can emit two lines.
				if (textWidth(textBytes, segStart, scanPos) > maxWidth) {
					System.arraycopy(textBytes, segStart, temp, copyPos, segEnd
							- segStart);
					copyPos += segEnd - segStart;
					lineOffsets[lineCount++] = copyPos;
					System.arraycopy(textBytes, segEnd + 1, temp, copyPos,
							scanPos - (segEnd + 1));
					copyPos += scanPos - (segEnd + 1);
					lineOffsets[lineCount++] = copyPos;
				} else {
					System.arraycopy(textBytes, segStart, temp, copyPos, scanPos
							- segStart);
					copyPos += scanPos - segStart;
					lineOffsets[lineCount++] = copyPos;
				}
				segStart = (short) (scanPos + 1);
				segEnd = (short) (scanPos + 1);
			}
			scanPos++;
		} while (scanPos <= textOffsets[lineIndex + 1]);
		// The ending adds 22 blank lines, the closing string 32 and 11 more blank lines. It then
		// scrolls by pixels, up to (lineCount - 1) * 9.
		if (state == 30) {
			for (int j = 0; j < 22; j++) {
				lineOffsets[lineCount] = lineOffsets[lineCount - 1];
				lineCount++;
			}
			System.arraycopy(textBytes, textOffsets[32], temp, copyPos,
					textOffsets[33] - textOffsets[32]);
			lineOffsets[lineCount++] = (short) (copyPos + textOffsets[33] - textOffsets[32]);
			for (int j = 0; j < 11; j++) {
				lineOffsets[lineCount] = lineOffsets[lineCount - 1];
				lineCount++;
			}
			textScrollLimit = (lineCount - 1) * 9;
		} else {
			textScrollLimit = lineCount <= 32 ? 0 : lineCount - 32;
		}
		wrappedText = new byte[lineOffsets[lineCount - 1]];
		wrappedLines = new short[lineCount];
		System.arraycopy(temp, 0, wrappedText, 0, wrappedText.length);
		System.arraycopy(lineOffsets, 0, wrappedLines, 0, wrappedLines.length);
		short lastLine = (short) (lineCount - 1);
		textLineCount = lastLine;
		// The help screen gets six extra scroll lines, two for each of the three help pictures
		// shown after the text.
		if (state == 13) {
			lastLine += 6;
		}
		textLinesPadded = lastLine;
		// Scroll range in lines beyond one 32-line screen. With 40 lines the range is 0 to 8.
		textMaxScroll = lastLine <= 32 ? 0 : lastLine - 32;
		textScroll = 0;
	}

	public static final void drawFooter(int hintLeft, int hintRight) {
		resetClip();
		graphics.setColor(4196864);
		graphics.fillRect(0, 309, 240, 11);
		if (hintLeft > 0) {
			drawTextAt(hintLeft, 3, 310, 0, 0);
		}
		if (hintRight > 0) {
			drawTextAt(hintRight, 236, 310, 2, 0);
		}
	}

	public static final void drawHeader(int titleIdx) {
		resetClip();
		graphics.setColor(4196864);
		graphics.fillRect(0, 0, 240, 11);
		drawTextAt(titleIdx, 120, 1, 1, 0);
	}

	public static final void fillScreen(int accent) {
		resetClip();
		graphics.setColor(accent);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(721408);
		graphics.drawLine(0, 11, 240, 11);
		graphics.drawLine(0, 308, 240, 308);
	}

	public static final void initTextScreen() {
		wrapText(0);
		// Help pictures use the stage sprite table.
		loadSpriteTable(false);
		// 224 by 288 pixels holds exactly 32 text rows of 9 pixels each. renderText uses it as a
		// ring of rows.
		offscreen = Image.createImage(224, 288);
		offscreenGraphics = offscreen.getGraphics();
	}

	public static final void drawTextScreen() {
		updateScroll();
		renderText();
		if (redraw) {
			fillScreen(9049856);
			drawHeader(5);
			drawFooter(0, 22);
		}
		drawScrollbar();
	}

	public static final void prepareMenu() {
		if (background == null) {
			loadImages(false);
		}
		// A saved game or a paused game adds the resume entry at the start and shifts the text
		// base down by one.
		if (!paused && !hasSavedGame) {
			menuMaxIndex = 4;
			menuTextBase = 3;
		} else {
			menuMaxIndex = 5;
			menuTextBase = 2;
		}
		menuShownIndex = menuIndex;
	}

	public static final void drawMenuScroll() {
		if (redraw) {
			resetClip();
			fillScreen(0);
			graphics.drawImage(background, 0, 0, 0);
			redraw = false;
		}
		resetClip();
		graphics.setColor(16727857);
		graphics.fillRect(32, 299, 175, 9);
		if (menuSlideStep > 0) {
			// The old entry slides out by 176 / 5 pixels per step while the new one follows 176
			// pixels behind. For direction -1 at step 2, the old text is at x 50 and the new at x
			// 226.
			drawTextAt(menuShownIndex + menuTextBase, 120 + menuSlideDir * menuSlideStep * 176 / 5, 308, 9, 8);
			drawTextAt(menuIndex + menuTextBase, 120 + menuSlideDir * menuSlideStep * 176 / 5 - menuSlideDir * 176, 308, 9, 8);
			int leftFrame;
			int rightFrame;
			if (menuSlideDir == -1) {
				leftFrame = 14;
				rightFrame = 7;
			} else {
				leftFrame = 0;
				rightFrame = 21;
			}
			graphics.setClip(23, 298, 7, 11);
			// Each arrow is a 7-pixel frame cut from the menuArrows strip by shifting the image
			// under a fixed clip.
			graphics.drawImage(menuArrows, 23 - leftFrame, 298, 0);
			graphics.setClip(209, 298, 7, 11);
			graphics.drawImage(menuArrows, 209 - rightFrame, 298, 0);
			// Steps 1 to 4 are animated. At step 5 the slide ends and keys are accepted again.
			menuSlideStep++;
			if (menuSlideStep >= 5) {
				menuSlideStep = 0;
				menuShownIndex = menuIndex;
			}
		} else {
			graphics.setClip(23, 298, 7, 11);
			graphics.drawImage(menuArrows, 23, 298, 0);
			graphics.setClip(209, 298, 7, 11);
			graphics.drawImage(menuArrows, 202, 298, 0);
			drawTextAt(menuIndex + menuTextBase, 120, 308, 9, 0);
		}
		try {
			// Paint re-requests itself immediately, so this sleep sets the speed of the slide.
			Thread.sleep(25L);
		} catch (InterruptedException e) {
		}
	}

	public static final void drawOptions() {
		if (redraw) {
			fillScreen(9049856);
			drawHeader(4);
			drawFooter(24, 22);
			drawOptionRow(0, selectedOption == 0);
			drawOptionRow(1, selectedOption == 1);
			drawOptionRow(selectedOption, true);
			redraw = false;
		} else if (dirty) {
			// Only the two changed rows are repainted. previousOption then catches up, which
			// re-enables input.
			drawOptionRow(previousOption, false);
			drawOptionRow(selectedOption, true);
			dirty = false;
			previousOption = selectedOption;
		}
	}

	/**
	 * Rows 0 and 1 are sound and vibration, with a label and an on or off value (text 15, or 16
	 * when disabled). Rows 2 to 4 are the difficulty choices, centred at y 138, 156 and 174.
	 */
	public static final void drawOptionRow(int row, boolean focus) {
		int borderColor;
		if (focus) {
			borderColor = 0;
		} else {
			borderColor = 9049856;
		}
		int textY;
		int labelIdx;
		int valueIdx;
		if (row == 0) {
			textY = 142;
			labelIdx = 14;
			valueIdx = 15;
			if (!SoundPlayer.soundEnabled) {
				valueIdx++;
			}
		} else if (row == 1) {
			textY = 169;
			labelIdx = 17;
			valueIdx = 15;
			if (!SoundPlayer.vibrationEnabled) {
				valueIdx++;
			}
		} else {
			textY = 138 + 18 * (row - 2);
			labelIdx = 19 + (row - 2);
			valueIdx = 0;
		}
		resetClip();
		graphics.setColor(9049856);
		graphics.fillRoundRect(5, textY - 2, 231, 14, 6, 6);
		if (valueIdx == 0) {
			drawTextAt(labelIdx, 119, textY, 1, 0);
		} else {
			drawTextAt(labelIdx, 8, textY, 0, 0);
			drawTextAt(valueIdx, 231, textY, 2, 0);
		}
		resetClip();
		graphics.setColor(borderColor);
		// The outline is drawn twice, one pixel apart, for a two-pixel border.
		graphics.drawRoundRect(5, textY - 2, 230, 14, 6, 6);
		graphics.drawRoundRect(5, textY - 2 - 1, 230, 14, 6, 6);
	}

	public static final void drawDifficulty() {
		if (redraw) {
			fillScreen(9049856);
			drawHeader(18);
			drawFooter(23, 22);
			drawOptionRow(2, selectedOption == 2);
			drawOptionRow(3, selectedOption == 3);
			drawOptionRow(4, selectedOption == 4);
			redraw = false;
		} else if (dirty) {
			drawOptionRow(previousOption, false);
			drawOptionRow(selectedOption, true);
			dirty = false;
			previousOption = selectedOption;
		}
	}

	public static final void updateScroll() {
		// Scrolls at most one line per 100 ms, and only when no redraw is pending, so renderText
		// always has a single row to fill.
		if (textMaxScroll > 0 && moveY != 0 && !dirty && !redraw) {
			if (moveY < 0) {
				if (textScroll <= 0) {
					return;
				}
			} else if (textScroll >= textMaxScroll) {
				return;
			}
			if (System.currentTimeMillis() - timerStart >= 100L) {
				dirty = true;
				textScroll += moveY;
				timerStart = System.currentTimeMillis();
			}
		}
	}

	// renders the text lines into the ring-buffered offscreen image
	public static final void renderText() {
		// A full redraw lays out up to 32 lines from textScroll and fills the space below the text
		// with help pictures. A one-line scroll redraws only the buffer row that left the view.
		useOffscreen();
		int y = 0;
		if (redraw) {
			graphics.setClip(0, 0, 224, 288);
			graphics.setColor(9049856);
			graphics.fillRect(0, 0, 224, 288);
			int end = Math.min(wrappedLines.length - 1, textScroll + 32);
			for (int line = textScroll; line < end; line++) {
				drawText(wrappedText, wrappedLines[line], wrappedLines[line + 1], 112, y, 1, 0);
				y += 9;
			}
			if (state == 13) {
				int extra = Math.min(3, 32 - end);
				for (int i = 0; i < extra << 1; i++) {
					drawHelpPicture(end + i, i);
				}
			}
		} else if (dirty) {
			int row;
			int line;
			if (moveY == 1) {
				row = textScroll - 1;
				line = 32 + row;
			} else {
				row = textScroll;
				line = row;
			}
			int rowY = row % 32 * 9;
			if (line < textLineCount) {
				graphics.setColor(9049856);
				graphics.setClip(0, rowY, 224, 9);
				graphics.fillRect(0, rowY, 224, 9);
				drawText(wrappedText, wrappedLines[line], wrappedLines[line + 1], 112, rowY, 1, 0);
			} else if (state == 13) {
				if (textScroll > textMaxScroll - 1) {
					graphics.setColor(9049856);
					graphics.setClip(0, rowY, 224, 9);
					graphics.fillRect(0, rowY, 224, 9);
				} else {
					drawHelpPicture(row, textScroll);
				}
			}
			// Without a held key each press scrolls one line.
			if (!scrollKeyHeld) {
				moveY = 0;
			}
		}
		useScreen();
	}

	public static final void drawHelpPicture(int row, int line) {
		// Each help entry spans two text rows: sprite 17 + entry and text 29 + entry. The clip is
		// limited to the one 9-pixel buffer row being drawn, through customClip and clip index 99.
		int entry = (line - textScrollLimit) / 2;
		int baseY = row % 32 * 9 + 9 - (line - textScrollLimit) % 2 * 9;
		int rowY = row % 32 * 9;
		short first = (short) (line + (entry << 1));
		if (first < line + 32 && first + 2 > line) {
			graphics.setColor(9049856);
			graphics.setClip(0, rowY, 224, 9);
			graphics.fillRect(0, rowY, 224, 9);
			drawSprite(17 + entry, 62, baseY - 7, 1);
			customClip[1] = (short) rowY;
			customClip[2] = 224;
			customClip[3] = (short) (rowY + 9);
			drawTextAt(29 + entry, 80, baseY - 1, 4, 99);
		}
	}

	public static final void drawScrollbar() {
		if (redraw) {
			graphics.setClip(4, 16, 224, 288);
			graphics.drawImage(offscreen, 4, 16, 0);
			graphics.setColor(721408);
			resetClip();
			graphics.drawRect(3, 15, 225, 289);
			graphics.setColor(9049856);
			graphics.fillRect(229, 16, 7, 288);
			graphics.setColor(721408);
			graphics.drawLine(229, 22, 235, 22);
			graphics.drawLine(229, 297, 235, 297);
			graphics.drawRect(228, 15, 8, 289);
		} else if (dirty) {
			// The ring buffer is shown in two parts. The rows from textScroll % 32 to the end go
			// at the top, followed by rows 0 to that point. At scroll 33 the split is 9 pixels.
			int split = textScroll % 32 * 9;
			int rest = 288 - split;
			graphics.setClip(4, 16, 224, rest);
			graphics.drawImage(offscreen, 4, 16 - split, 0);
			graphics.setClip(4, 16 + rest, 224, split);
			graphics.drawImage(offscreen, 4, 16 + rest, 0);
		}
		if (redraw || dirty) {
			int topFrame;
			int bottomFrame;
			if (textMaxScroll > 0) {
				resetClip();
				if (textMaxScroll > 0) {
					graphics.setColor(9049856);
					graphics.fillRect(229, 23, 7, 274);
					graphics.setColor(4196864);
					// The 96-pixel thumb moves over 178 pixels, so together they fill the
					// 274-pixel track.
					graphics.fillRect(229, 23 + 178 * textScroll / textMaxScroll, 7, 96);
				}
				if (moveY >= 0 && textScroll > 0) {
					if (moveY <= 0 && textScroll < textMaxScroll) {
						topFrame = 7;
						bottomFrame = 0;
					} else {
						bottomFrame = 14;
						topFrame = 7;
					}
				} else {
					topFrame = 21;
					bottomFrame = 0;
				}
			} else {
				topFrame = 21;
				bottomFrame = 14;
			}
			graphics.setClip(229, 16, 7, 6);
			graphics.drawImage(scrollArrows, 229 - topFrame, 16, 0);
			graphics.setClip(229, 298, 7, 6);
			graphics.drawImage(scrollArrows, 229 - bottomFrame, 298, 0);
			redraw = false;
			dirty = false;
		}
	}

	public static final void prepareEnding() {
		wrapText(1);
		// A start time of zero makes the first drawEnding call start the music at once.
		timerStart = 0L;
	}

	public static final void drawEnding() {
		frameStartTime = System.currentTimeMillis();
		// The track restarts every 28 seconds while the ending is shown.
		if (System.currentTimeMillis() - timerStart >= 28000L) {
			SoundPlayer.playTrack(1, false);
			timerStart = System.currentTimeMillis();
		}
		resetClip();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		drawTextAt(22, 239, 319, 10, 0);
		for (int line = 0; line < wrappedLines.length - 1; line++) {
			// Lines scroll up one pixel per frame from y 263. Only lines overlapping the band from
			// 65 to 263 are drawn, clipped by rectangle index 4.
			int y = 263 - textScroll + line * 9;
			if (y + 9 >= 65) {
				if (y >= 263)
					break;
				int align;
				int x;
				// The last 23 lines are centred. Earlier lines are left-aligned at x 25.
				if (line < textLineCount - 23) {
					align = 0;
					x = 25;
				} else {
					align = 1;
					x = 120;
				}
				drawText(wrappedText, wrappedLines[line], wrappedLines[line + 1], x, y, align, 4);
			}
		}
		if (textScroll < textScrollLimit) {
			textScroll += Math.min(1, textScrollLimit - textScroll);
		}
		// Holds the credits to one frame per 125 ms.
		waitFrame(125);
	}

	public static final void loadSpriteTable(boolean platform) {
		try {
			// "c1" holds the scrolling-level sprite table and "c2" the stage and help table.
			DataInputStream ds = platform ? openResource("c1") : openResource("c2");
			short count = ds.readShort();
			spriteIds = readBytes(ds, count);
			spriteXOff = readBytes(ds, count);
			spriteYOff = readBytes(ds, count);
			spriteW = readBytes(ds, count);
			spriteH = readBytes(ds, count);
			frameStarts = readShorts(ds, ds.readShort());
			short partCount = ds.readShort();
			partIndex = readShorts(ds, partCount);
			partX = readBytes(ds, partCount);
			partY = readBytes(ds, partCount);
		} catch (Exception e) {
		}
	}

	public static final void drawSprite(int index, int x, int y, int mode) {
		if (images[spriteIds[index]] == null) {
			System.out.println(spriteIds[index] + " " + index);
		}
		// Mode 1 centres the sprite on x. Width 20 gives a left edge of x - 12. clipRect narrows
		// the caller's clip rather than replacing it.
		if (mode == 1) {
			graphics.clipRect(x - (spriteW[index] + 1 >> 1) - 1, y, spriteW[index],
					spriteH[index]);
			graphics.drawImage(images[spriteIds[index]], x - spriteXOff[index]
					- (spriteW[index] + 1 >> 1) - 1, y - spriteYOff[index], 0);
		} else {
			graphics.clipRect(x, y, spriteW[index], spriteH[index]);
			graphics.drawImage(images[spriteIds[index]], x - spriteXOff[index], y
					- spriteYOff[index], 0);
		}
	}

	public static final void drawSpriteDirect(int index, int x, int y,
			int mode) {
		if (images[spriteIds[index]] == null) {
			System.out.println(spriteIds[index] + " " + index);
		}
		// Replaces the clip with the sprite's own rectangle, so earlier clipping does not apply.
		graphics.setClip(x, y, spriteW[index], spriteH[index]);
		graphics.drawImage(images[spriteIds[index]], x - spriteXOff[index], y
				- spriteYOff[index], 20);
	}

	public static final void drawSpriteList(int listIndex, int x, int y,
			int mode) {
		short part;
		// Draws each part of a composite frame until the negative end marker. Each part is clipped
		// to both the chosen rectangle and its own box, and is skipped when nothing remains
		// visible.
		for (int i = frameStarts[listIndex]; (part = partIndex[i]) >= 0; i++) {
			setClipRect(mode);
			int partXPos = x + partX[i];
			int partYPos = y + partY[i];
			graphics.clipRect(partXPos, partYPos, spriteW[part], spriteH[part]);
			if (graphics.getClipHeight() > 0 && graphics.getClipWidth() > 0) {
				if (images[spriteIds[part]] == null) {
					System.out.println("img " + spriteIds[part] + " " + listIndex);
				}
				graphics.drawImage(images[spriteIds[part]], partXPos - spriteXOff[part], partYPos
						- spriteYOff[part], 20);
			}
		}
	}

	// mirrored parts live six image slots after the normal ones
	public static final void drawSpriteListMirror(int listIndex, int x, int y,
			int mode) {
		short part;
		for (int i = frameStarts[listIndex]; (part = partIndex[i]) >= 0; i++) {
			int partYPos = y + partY[i];
			// Part offsets are mirrored around x. In the flipped sheet the source x becomes
			// imageWidth - xOff - w. For width 100, offset 10 and w 20, the part is drawn from
			// source x 70.
			int partXPos = x - partX[i] - spriteW[part];
			Image img = images[spriteIds[part] + 6];
			setClipRect(mode);
			graphics.clipRect(partXPos, partYPos, spriteW[part], spriteH[part]);
			if (graphics.getClipHeight() > 0 && graphics.getClipWidth() > 0) {
				if (img == null) {
					System.out.println("img " + (spriteIds[part] + 6) + " " + listIndex);
				}
				graphics.drawImage(img, partXPos - img.getWidth() + spriteW[part]
						+ spriteXOff[part], partYPos - spriteYOff[part], 20);
			}
		}
	}

	public static final int[] readOffsets(DataInputStream ds) throws IOException {
		// Skips a leading int, then reads count + 1 offsets. The extra one marks the end of the
		// last image.
		ds.readInt();
		int count = ds.readUnsignedShort();
		int[] result = new int[count + 1];
		for (int i = 0; i <= count; i++) {
			result[i] = ds.readInt();
		}
		return result;
	}

	public static final Image readImage(DataInputStream ds, int start, int end) {
		byte[] data = null;
		try {
			data = new byte[end - start];
			ds.read(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reads exactly the bytes between the two offsets and decodes them as one image.
		return Image.createImage(data, 0, data.length);
	}

	public static final void useOffscreen() {
		graphics = offscreenGraphics;
		// The offscreen image has no device wrapper, so code that draws while it is active must
		// not use directGraphics.
		directGraphics = null;
	}

	public static final void useScreen() {
		graphics = screenGraphics;
		directGraphics = screenDirectGraphics;
	}

	public static int randomRange(int min, int max) {
		if (min >= max)
			return min;
		// Masking the sign bit keeps the remainder non-negative, so both ends are included.
		// randomRange(0, 3) returns 0 to 3.
		return min
				+ ((random.nextInt() & 0x7FFFFFFF) % (max - min + 1));
	}

	public static final void saveSettings() {
		// Deleting the store first keeps the new record as record 1, which loadSettings reads.
		deleteRecordStore("SS");
		try {
			recordStore = RecordStore.openRecordStore("SS", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					bytes);
			out.writeBoolean(SoundPlayer.soundEnabled);
			out.writeBoolean(SoundPlayer.vibrationEnabled);
			byte[] record = bytes.toByteArray();
			recordStore.addRecord(record, 0, record.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void loadSettings() {
		try {
			// Closes any store left open. With a null store the call throws, and the exception is
			// ignored.
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore("SS", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream in = new DataInputStream(
					bytes);
			SoundPlayer.soundEnabled = in.readBoolean();
			SoundPlayer.vibrationEnabled = in.readBoolean();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
	}

	public static final void saveGame() {
		deleteRecordStore("SG");
		try {
			recordStore = RecordStore.openRecordStore("SG", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					bytes);
			// Four bytes in this order: level, difficulty, ammo, special ammo. loadGame reads them
			// back in the same order.
			out.writeByte(level);
			out.writeByte(difficulty);
			out.writeByte(ammo);
			out.writeByte(specialAmmo);
			byte[] record = bytes.toByteArray();
			recordStore.addRecord(record, 0, record.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void loadGame() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore("SG", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream in = new DataInputStream(
					bytes);
			level = in.readByte();
			difficulty = in.readByte();
			ammo = in.readByte();
			specialAmmo = in.readByte();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
	}

	public static final boolean hasRecordStore(String name) {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		try {
			// Reports true only when the store opens and contains record 1.
			recordStore = RecordStore.openRecordStore(name, false);
			recordStore.getRecord(1);
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void deleteRecordStore(String name) {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		recordStore = null;
	}

	protected void showNotify() {
		super.showNotify();
		redraw = true;
		if (state == 13) {
			// The help text restarts at the top after the canvas is shown again.
			textScroll = 0;
		}
	}

	protected void hideNotify() {
		super.hideNotify();
		// Gameplay pauses itself when hidden, except during a pending task. Held inputs are
		// cleared so nothing carries over when play resumes.
		if ((state == 20) && (pendingTask == 0)) {
			paused = true;
			action = 0;
			moveX = 0;
			moveY = 0;
		}
	}

	public static final void drawPopup(boolean big) {
		int textIdx = big ? 26 : 37;
		resetClip();
		// The box is as wide as the text plus 8 pixels on each side, centred on x 120.
		int boxHalf = (lineWidth(textIdx) >> 1) + 8;
		graphics.setColor(6690826);
		graphics.fillRoundRect(120 - boxHalf, 148, boxHalf << 1, 24, 8, 8);
		graphics.setColor(721408);
		graphics.drawRoundRect(120 - boxHalf, 148, boxHalf << 1, 23, 8, 8);
		drawTextAt(textIdx, 120, 160, 5, 0);
	}

	public static final void loadImages(boolean firstPass) {
		try {
			DataInputStream ds = openResource("n");
			int[] offsets = readOffsets(ds);
			// Image pack "n": 0 splash, 1 menu background, 2 scroll arrows, 3 menu arrows. The
			// arrows are loaded only the first time.
			if (firstPass) {
				background = readImage(ds, offsets[0], offsets[1]);
			} else {
				ds.skip(offsets[1] - offsets[0]);
				background = readImage(ds, offsets[1], offsets[2]);
				if (scrollArrows == null) {
					scrollArrows = readImage(ds, offsets[2], offsets[3]);
					menuArrows = readImage(ds, offsets[3], offsets[4]);
				}
			}
			ds.close();
			ds = null;
		} catch (Exception e) {
		}
	}

	public static final void drawAbout() {
		if (redraw) {
			fillScreen(9049856);
			drawHeader(6);
			drawFooter(0, 22);
			int row = 142;
			// Strings 36 down to 34 stack upward from y 142. Two blocks of three strings follow
			// below.
			for (int i = 0; i < 3; i++) {
				drawTextAt(36 - i, 120, row, 9, 0);
				row -= 9;
			}
			row = 147;
			for (int i = 0; i < 3; i++) {
				drawTextAt(8 + i, 120, row, 1, 0);
				row += 9;
			}
			row = 178;
			for (int i = 0; i < 3; i++) {
				drawTextAt(11 + i, 120, row, 1, 0);
				row += 9;
			}
			redraw = false;
		}
	}

	public static final void runPlatformFrame() {
		if (pendingTask != 0) {
			runStateTask();
		} else {
			frameStartTime = System.currentTimeMillis();
			// Update order: items, player, camera, enemies, bullets. Drawing runs back to front
			// and continues while paused, so the scene still shows.
			if (!paused) {
				animateItems();
				updatePlayer();
				updateCamera();
				updateEnemies();
				updateBullets(true);
				tickCount++;
				if (flashTimer > 0) {
					flashTimer--;
				}
			}
			scrollTiles();
			drawObjects();
			// When the player is in state 2, every visible actor is drawn in the pass before the
			// player sprite. Otherwise the later pass draws them over the player.
			drawActors(false);
			drawPlayerSprite();
			drawActors(true);
			drawBullets(false);
			drawGates();
			drawBullets(true);
			drawPlayerHud();
			waitFrame(71);
		}
	}

	public static final void waitFrame(int frameTime) {
		// Sleeps for whatever remains of the frame budget counted from frameStartTime. A frame
		// that overruns starts the next one at once.
		long delay = frameTime - (System.currentTimeMillis() - frameStartTime);
		if (delay > 0L) {
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
		}
	}

	public static final void updatePlayer() {
		// While dead, the screen flashes and deathTimer counts down from 35. At zero the game-over
		// task is scheduled once.
		if (player[24] <= 0) {
			flashTimer = 1;
			deathTimer--;
			if (deathTimer <= 0) {
				deathTimer = 1;
				pendingTask = 12;
			}
		} else {
			if (player[7] > 0) {
				player[7]--;
			}
			if (player[14] > 0) {
				player[14]--;
			}
			// States below 7 accept input. Guarding, stun and death states ignore it.
			if (player[3] < 7) {
				if (action > 0) {
					// skipTurn uses up one frame after standing up or turning.
					if (skipTurn) {
						skipTurn = false;
					} else if ((action == 21) && (player[18] == 1)) {
						moveY = -2;
						skipTurn = true;
					} else if ((action == 50) && (!meleeMode)) {
						if ((player[14] <= 0) && (specialAmmo > 0) && ((player[3] == 0) || (player[3] == 4))) {
							setPlayerState((short) 3);
						}
					} else if (player[3] == 0) {
						if (meleeMode) {
							if (action == 21) {
								if (player[3] != 7) {
									setPlayerState((short) 7);
								}
							} else if ((action == 20) && (player[7] <= 0)) {
								setPlayerState((short) 2);
							}
						} else if (player[7] <= 0) {
							if (ammo > 0) {
								setPlayerState((short) 1);
							} else {
								action = 0;
							}
						}
					}
				}
				if (moveY != 0) {
					if (moveY > 0) {
						if ((!meleeMode) && (player[3] <= 1) && (!onLift)) {
							setCrouch(true);
						}
					} else if (meleeMode) {
						setPlayerState((short) 7);
					} else if (player[18] == 1) {
						setCrouch(false);
					}
				}
				// Walking is blocked by a living enemy at the same y within 18 pixels in the
				// facing direction. Walking away from it is still allowed.
				if ((moveX != 0) && (player[3] != 2)) {
					int blocked = 0;
					for (int i = 0; i < enemies.size(); i++) {
						actor = (short[]) enemies.elementAt(i);
						if ((actor[15] != 0) && (playerY == actor[2])) {
							if (facingRight) {
								if ((actor[1] > playerX) && (actor[1] - playerX - 18 <= 0)) {
									blocked = 1;
									break;
								}
							} else if ((actor[1] < playerX) && (playerX - actor[1] - 18 <= 0)) {
								blocked = 2;
								break;
							}
						}
					}
					if ((blocked == 0) || ((blocked == 1) && (moveX < 0)) || ((blocked == 2) && (moveX > 0))) {
						// A press against the current facing only turns the player. Walking starts
						// on the next frame, and a held action re-aims.
						if (moveX < 0) {
							if (facingRight) {
								facingRight = false;
								skipTurn = true;
								if (action > 0) {
									chooseDirection();
								}
							} else if (player[18] == 1) {
								if (skipTurn) {
									skipTurn = false;
								} else {
									setCrouch(false);
								}
							} else if (walkEnabled) {
								// While a wave locks the camera, a gun-wielding player keeps 25
								// pixels from the screen edge instead of 6. Reaching the margin
								// acts as releasing the direction key.
								int margin = !scrollEnabled && !meleeMode ? 25 : 6;
								playerX -= 4;
								if (playerX < cameraX + margin) {
									playerX = cameraX + margin;
									handleRelease(2);
								}
							}
						} else if (!facingRight) {
							facingRight = true;
							skipTurn = true;
							if (action > 0) {
								chooseDirection();
							}
						} else if (player[18] == 1) {
							if (skipTurn) {
								skipTurn = false;
							} else {
								setCrouch(false);
							}
						} else if (walkEnabled) {
							playerX += 4;
							int margin = !scrollEnabled && !meleeMode ? 26 : 7;
							if (playerX > cameraX + 240 - margin) {
								playerX = cameraX + 240 - margin;
								handleRelease(5);
							}
						}
						if (walkEnabled && (player[18] != 1)) {
							actor = player;
							advanceAnim();
							if (player[3] == 0) {
								if (meleeMode) {
									player[6] = (short) (player[21] + 34 + player[5]);
								} else {
									player[6] = (short) (player[21] + 5 + player[5]);
								}
							}
						}
					}
					player[20] = facingRight ? (short) 1 : (short) 0;
				} else {
					setPlayerFrame(player[3]);
				}
			}
		}
		actor = player;
		switch (player[3]) {
		case 1: {
			// Maps aim directions to frame offsets: 1 and 5 give 0, 2 and 6 give 1, 3 and 7 give
			// 2, 4 and 8 give 3, 9 gives 4. Mirrored directions share frames because the sprite is
			// flipped.
			int aim = actor[12] % 5 + actor[12] / 5 - 1;
			player[6] = player[21];
			if (moveX == 0) {
				if (player[18] == 1) {
					player[6] += 20 + aim;
				} else {
					player[6] += 1 + aim;
				}
			} else {
				player[6] += 7 + aim * 2 + player[5];
			}
			// fireBullet sets a 7-frame cooldown, which holds the shooting state until it runs
			// out. Releasing the action ends the state early.
			if (player[7] > 0) {
				if (action <= 0) {
					setPlayerState((short) 0);
				}
				break;
			}
			if (attackTick()) {
				if ((action <= 0) || (ammo <= 0)) {
					setPlayerState((short) 0);
				}
				player[8] = 0;
				break;
			}
			// attackTick takes attack tick 8 to 1 on the second frame, and that is when the shot
			// leaves.
			if ((player[8] == 1) && (ammo > 0)) {
				fireBullet();
			}
			break;
		}
		case 2:
			if (!attackTick()) {
				if ((player[8] == 2) || (player[8] == 4)) {
					// A swing checks for hits at attack ticks 2 and 4, with reach 25 and 30. The
					// first enemy in reach takes damage. Guarding enemies take 15, or 25 with the
					// power-up. Others are stunned and take 34, or 50.
					int reach = player[8] == 2 ? 25 : 30;
					int hit = 0;
					for (int i = 0; i < enemies.size(); i++) {
						actor = (short[]) enemies.elementAt(i);
						if ((actor[15] != 0) && (actor[15] != 12) && (actor[2] == playerY)) {
							int distance = actor[1] - playerX;
							if (!facingRight) {
								distance = -distance;
							}
							if ((distance <= reach) && (distance >= 0)) {
								if (hit != 0) {
									if (distance <= reach) {
										setActorAction((short) 12);
									}
								} else {
									if (actor[3] == 7) {
										if (powerUp) {
											damageEnemy(25);
										} else {
											damageEnemy(15);
										}
									} else {
										setActorState((short) 8);
										if (powerUp) {
											damageEnemy(50);
										} else {
											damageEnemy(34);
										}
									}
									hit = 1;
								}
							}
						}
					}
					// A hit on the first check moves the tick to 4, past the second check, so one
					// swing hits only once.
					if (hit != 0) {
						if (player[8] == 2) {
							player[8] += 2;
							player[9]++;
						}
						SoundPlayer.playTrack(4, false);
					}
				}
				player[6] = (short) (player[21] + player[9] + 38);
				if (player[28] > 0) {
					player[6] += 3;
				}
				break;
			}
			setPlayerState((short) 0);
			break;
		case 3:
			if (!attackTick()) {
				player[6] = (short) (player[21] + player[9]);
				if (player[18] == 1) {
					player[6] += 24;
				} else {
					player[6] += 15;
				}
				// The grenade leaves at attack tick 4.
				if (player[8] == 4) {
					throwGrenade(facingRight);
					specialAmmo--;
				}
				break;
			}
			setPlayerState((short) 0);
			break;
		case 7:
			if ((action != 21) && (moveY >= 0)) {
				setPlayerState((short) 0);
				break;
			}
			player[6] = (short) (player[21] + 37);
			break;
		case 8:
			if (player[14] <= 0) {
				setPlayerState((short) 0);
			}
			break;
		case 10:
			// Death animation: one frame every two ticks for player[11] frames, then state 11.
			if (animTimerDone()) {
				setPlayerState((short) 11);
				break;
			}
			player[6] = (short) (player[21] + player[5] + 28);
			if (player[11] == 2) {
				player[6] += 3;
			}
			break;
		default:
			break;
		}
		updateGrenades();
		// Cleared before updateObjects so only a lift under the player this frame sets it.
		onLift = false;
		updateObjects();
		checkFloor();
		// playerX and playerY are the working copies. Their change is stored here for the camera,
		// and the walked distance reduces the arrow countdown.
		if (playerX != player[1]) {
			playerDx = playerX - player[1];
			if (remaining > 0) {
				remaining -= playerX - player[1];
			}
			player[1] = (short) playerX;
		}
		if (playerY != player[2]) {
			playerDy = playerY - player[2];
			player[2] = (short) playerY;
		}
	}

	public static final void setCrouch(boolean crouch) {
		if (crouch)
			player[18] = 1;
		else {
			player[18] = 0;
		}
	}

	public static final void drawPlayerSprite() {
		int x = playerX - cameraX;
		int y = playerY - cameraY;
		if (player[6] >= 0) {
			if (facingRight) {
				drawSpriteList(player[6], x, y, 0);
			} else {
				drawSpriteListMirror(player[6], x, y, 0);
			}
		}
	}

	// stops the player at walls and gaps not covered by a lift
	public static final void checkFloor() {
		if (moveX == 0) {
			return;
		}
		// Checks the column 6 pixels ahead of the feet. At playerX 100 facing right, that is (106
		// >> 4) = column 6. loadProgress remembers the last column that passed, so each column is
		// checked once.
		int column = playerX + (facingRight ? 6 : -6) >> 4;
		if (column == loadProgress) {
			return;
		}
		int tile = column + (playerY >> 4) * mapWidth;
		// A collision class of 1 or less under the feet needs a lift. The lift must cover the
		// column and have its top one pixel below the feet (top - 5 - playerY == 1). Any lift that
		// covers the column but fails this check cancels support.
		if (tileData[tileMap[tile] + layerOffset] <= 1) {
			int supported = 0;
			for (int i = colStart[currentSection]; i < colStart[currentSection + 1]; i++) {
				short type = objData[colRefs[i] + 0];
				if (type >= 100) {
					int liftColumn = objData[colRefs[i] + 1] >> 4;
					if ((column >= liftColumn) && (column <= liftColumn + 2)) {
						int width;
						if (tileData[tileMap[tile] + layerOffset] == 1) {
							width = 2;
						} else {
							width = 1;
							if (!facingRight) {
								liftColumn++;
							}
						}
						if ((column < liftColumn) || (column > liftColumn + width)
								|| (platformData[(type ^ 0x7F) * 4 + 3] - 5 - playerY != 1)) {
							supported = 0;
							break;
						}
						supported = 1;
					}
				}
			}
			if (supported == 0) {
				// Unsupported steps are undone and walking stops. The column is not stored, so the
				// next attempt checks it again.
				playerX = player[1];
				handleRelease(5);
				return;
			}
		} else if (tileData[tileMap[tile - mapWidth] + layerOffset] == 3) {
			if (facingRight) {
				playerX = (column << 4) - 6;
			} else {
				playerX = (column + 1 << 4) + 6;
			}
			handleRelease(5);
			return;
		}
		loadProgress = column;
	}

	public static final void handleAction(int key) {
		switch (key) {
		case 1:
			moveY = -1;
			break;
		case 2:
			moveX = -1;
			break;
		case 5:
			moveX = 1;
			break;
		case 6:
			moveY = 1;
			break;
		default:
			// On a lift, the up and down digit keys steer the lift instead of acting.
			if (onLift) {
				if (key == 989) {
					moveY = -2;
					break;
				}
				if (key == 988) {
					moveY = 1;
					break;
				}
			}
			// Only one action runs at a time. Further action keys are ignored until it is
			// released.
			if (action > 0) {
				break;
			}
			// The corner digit keys set actions 2, 6, 4 and 8, which chooseDirection uses directly
			// as aim directions.
			if (key == 991) {
				action = 2;
			} else if (key == 992) {
				action = 6;
			} else if (key == 993) {
				action = 4;
			} else if (key == 994) {
				action = 8;
			} else if (key == 989) {
				action = 21;
			} else if (key == 988) {
				moveY = 2;
			} else if (key == 8) {
				action = 20;
			} else if (key == 995) {
				action = 50;
			}
			break;
		}
	}

	public static final void handleRelease(int key) {
		switch (key) {
		case 1:
		case 6:
		case 988:
			moveY = 0;
			break;
		case 2:
		case 5:
			moveX = 0;
			// Setting the counter to 3 makes the next walking step change the leg phase at once.
			player[4] = 3;
			break;
		case 8:
		case 991:
		case 992:
		case 993:
		case 994:
		case 995:
			action = 0;
			break;
		case 989:
			moveY = 0;
			action = 0;
			break;
		default:
			break;
		}
	}

	public static final void initLevel() {
		remaining = 0;
		animTick = 0;
		tickCount = 0;
		skipTurn = false;
		onLift = false;
		walkEnabled = true;
		facingRight = true;
		// 666 marks the player record, so fireBullet and throwGrenade can tell player shots from
		// enemy shots.
		player[0] = 666;
		player[24] = 100;
		player[15] = 1;
		setPlayerState((short) 0);
		player[21] = characterFrames[player[22]];
		playerX = player[1];
		playerY = player[2];
		cameraX = playerX - 80;
		cameraY = playerY - 48;
		minCameraX = 0;
		bullets = new short[40];
		// Marks all four slots as never used. The bullet loops stop at the first such slot.
		for (int i = 0; i < 40; i += 10) {
			bullets[i + 0] = -1;
		}
		grenades = new short[22];
		enemies = new Vector();
		// Each lift starts at the y of the stop matching its state: stop 1 for state 0, stop 2 for
		// state 1.
		for (int i = 0; i < platformData.length; i += 4) {
			if (platformData[i + 0] == 0) {
				platformData[i + 3] = objData[platformData[i + 1] * 3 + 2];
			} else if (platformData[i + 0] == 1) {
				platformData[i + 3] = objData[platformData[i + 2] * 3 + 2];
			}
		}
		scrollEnabled = true;
		maxCamX = (short) ((mapWidth << 4) - 6);
		// Largest camera position that keeps the 240 by 320 view inside the map.
		maxCamXLimit = (short) ((mapWidth << 4) - 256 + 16);
		maxCamY = (short) ((mapHeight << 4) - 336 + 16);
		scrollLimitX = (short) (mapHeight - 21);
		scrollLimitY = (short) (mapWidth - 16);
		updateCamera();
		buildMap();
	}

	public static final void releaseLevel() {
		tileMap = null;
		tileData = null;
		objTable = null;
		waveIds = null;
		enemies = null;
		platformData = null;
		player = null;
		actor = null;
		spareShorts = null;
		actorTable = null;
	}

	public static final void applyDifficulty() {
		// Levels 0 and 1 use melee, with level 1 adding the power-up. Level 2 switches to the gun
		// with 12 rounds. Later levels keep the ammo carried over or loaded from the save.
		if (level == 0) {
			powerUp = false;
			meleeMode = true;
		} else if (level == 1) {
			meleeMode = true;
			powerUp = true;
		} else if (level == 2) {
			meleeMode = false;
			powerUp = false;
			ammo = 12;
			specialAmmo = 0;
		}
		deathTimer = 0;
		moveX = 0;
		moveY = 0;
		action = 0;
	}

	public static final void releaseAll() {
		offscreen = null;
		offscreenGraphics = null;
		for (int i = 0; i < 14; i++) {
			// Slots 4 and 11 hold images loaded once at startup and are kept.
			if ((i != 4) && (i != 11)) {
				images[i] = null;
			}
		}
		spriteIds = null;
		spriteXOff = null;
		spriteYOff = null;
		spriteW = null;
		spriteH = null;
		frameStarts = null;
		partX = null;
		partY = null;
		partIndex = null;
		waveCounts = null;
		bullets = null;
		grenades = null;
		colStart = null;
		colRefs = null;
		gateRefs = null;
		gateStart = null;
		objData = null;
		ballistics = null;
		frameTable = null;
		hitBoxes = null;
		if (platformLevel) {
			releaseLevel();
		}
	}

	public static final void buildMap() {
		// 16 by 21 tiles, one more each way than the screen needs, so any scroll within a tile
		// stays covered.
		offscreen = Image.createImage(256, 336);
		offscreenGraphics = offscreen.getGraphics();
		renderTiles();
	}

	public static final void renderTiles() {
		useOffscreen();
		bufferCol = 0;
		bufferRow = 0;
		// Fills the whole buffer and resets the ring origin, so drawnTileCol and drawnTileRow are
		// the tiles at buffer position 0, 0.
		drawnTileCol = cameraX >> 4;
		drawnTileRow = cameraY >> 4;
		for (int col = 0; col < 16; col++) {
			if (col + drawnTileCol < mapWidth) {
				int x = col << 4;
				for (int row = 0; row < 21; row++) {
					if (row + drawnTileRow < mapHeight) {
						int y = row << 4;
						graphics.setClip(x, y, 16, 16);
						short tile = tileMap[drawnTileCol + col + (row + drawnTileRow) * mapWidth];
						graphics.drawImage(images[13], x - tileData[tile], y - tileData[layerCount + tile], 0);
					}
				}
			}
		}
		useScreen();
	}

	public static final void updateCamera() {
		if (!scrollEnabled) {
			return;
		}
		// The player is held 80 pixels from the left edge when facing right and 160 when facing
		// left. The camera follows the frame's movement plus up to 3 more pixels. At playerX 200,
		// cameraX 100 and playerDx 4, the camera goes to 104, then 107.
		int anchor = facingRight ? 80 : 160;
		if (facingRight && (playerX > anchor + cameraX)) {
			if (playerDx > 0) {
				cameraX += Math.min(playerDx, playerX - (anchor + cameraX));
			}
			cameraX += Math.min(3, playerX - (anchor + cameraX));
		} else if (!facingRight && (playerX < anchor + cameraX)) {
			if (playerDx < 0) {
				cameraX -= Math.min(-playerDx, anchor + cameraX - playerX);
			}
			cameraX -= Math.min(3, anchor + cameraX - playerX);
		}
		if (cameraX > maxCamXLimit) {
			cameraX = maxCamXLimit;
		} else if (cameraX < minCameraX) {
			cameraX = minCameraX;
		}
		int offsetY = 271;
		// Holding up or down for more than 500 ms shifts the vertical target by 32 pixels, to look
		// ahead.
		if ((moveY == -1) && (System.currentTimeMillis() - lastKeyTime > 500L)) {
			offsetY += 32;
		} else if ((moveY == 1) && (System.currentTimeMillis() - lastKeyTime > 500L)) {
			offsetY -= 32;
		}
		if (playerY > cameraY + offsetY) {
			if (playerDy > 0) {
				cameraY += Math.min(playerDy, playerY - (cameraY + offsetY));
			}
			cameraY += Math.min(4, playerY - (cameraY + offsetY));
		} else if (playerY < cameraY + offsetY) {
			if (playerDy < 0) {
				cameraY -= Math.min(-playerDy, cameraY + offsetY - playerY);
			}
			cameraY -= Math.min(4, cameraY + offsetY - playerY);
		}
		if (cameraY > maxCamY) {
			cameraY = maxCamY;
		} else if (cameraY < 0) {
			cameraY = 0;
		}
		currentSection = cameraX / sectionWidth;
		playerDx = 0;
		playerDy = 0;
	}

	// draws newly exposed tile rows/columns into the wrapping offscreen buffer, then blits it
	public static final void scrollTiles() {
		// Treats the buffer as a ring. bufferCol and bufferRow locate the top-left map tile. One
		// new row or column is drawn into the slot just freed, then the buffer is blitted four
		// times so the seams wrap.
		useOffscreen();
		int col = cameraX >> 4;
		int row = cameraY >> 4;
		if (row != drawnTileRow) {
			int mapRow;
			int bufRow;
			// Moving up: the origin steps back and the new top row goes there. Moving down: the
			// new bottom row (row + 20) replaces the old top row, and the origin moves forward.
			if (row < drawnTileRow) {
				bufferRow--;
				if (bufferRow < 0) {
					bufferRow = 20;
				}
				mapRow = row;
				bufRow = bufferRow;
			} else {
				bufRow = bufferRow;
				bufferRow++;
				if (bufferRow >= 21) {
					bufferRow = 0;
				}
				mapRow = row + 21 - 1;
			}
			if (row <= scrollLimitX) {
				int y = bufRow << 4;
				int bufCol = bufferCol;
				for (int i = 0; i < 16; i++) {
					if (i + col < mapWidth) {
						// Wraps the buffer column for the remaining tiles of this row.
						if (bufCol + i >= 16) {
							bufCol = -i;
						}
						int x = bufCol + i << 4;
						graphics.setClip(x, y, 16, 16);
						short tile = tileMap[i + col + mapRow * mapWidth];
						graphics.drawImage(images[13], x - tileData[tile], y - tileData[layerCount + tile], 0);
					}
				}
			}
			drawnTileRow = row;
		}
		if (col != drawnTileCol) {
			int mapCol;
			int bufCol;
			if (col < drawnTileCol) {
				bufferCol--;
				if (bufferCol < 0) {
					bufferCol = 15;
				}
				mapCol = col;
				bufCol = bufferCol;
			} else {
				bufCol = bufferCol;
				bufferCol++;
				if (bufferCol >= 16) {
					bufferCol = 0;
				}
				mapCol = col + 16 - 1;
			}
			if (col <= scrollLimitY) {
				int x = bufCol << 4;
				int bufRow = bufferRow;
				for (int i = 0; i < 21; i++) {
					if (i + row < mapHeight) {
						if (bufRow + i >= 21) {
							bufRow = -i;
						}
						int y = bufRow + i << 4;
						graphics.setClip(x, y, 16, 16);
						short tile = tileMap[mapCol + (i + row) * mapWidth];
						graphics.drawImage(images[13], x - tileData[tile], y - tileData[layerCount + tile], 0);
					}
				}
			}
			drawnTileCol = col;
		}
		useScreen();
		// With bufferCol 3 and cameraX % 16 = 5, the offset is 53. The first copy then shows
		// buffer columns 3 to 15 and the second columns 0 to 2.
		int offsetX = cameraX % 16 + (bufferCol << 4);
		int offsetY = cameraY % 16 + (bufferRow << 4);
		resetClip();
		graphics.drawImage(offscreen, -offsetX, -offsetY, 0);
		graphics.drawImage(offscreen, 256 - offsetX, -offsetY, 0);
		graphics.drawImage(offscreen, -offsetX, 336 - offsetY, 0);
		graphics.drawImage(offscreen, 256 - offsetX, 336 - offsetY, 0);
	}

	public static final void updateObjects() {
		animTick++;
		if (level == 7) {
			if (animTick >= 6) {
				animTick = 0;
			}
		} else if (level == 1) {
		}
		// Processes only the current section's objects. Type 88 marks an object already spawned,
		// collected or triggered.
		for (int i = colStart[currentSection]; i < colStart[currentSection + 1]; i++) {
			short ref = colRefs[i];
			short type = objData[ref + 0];
			if (type == 88) {
				continue;
			}
			short x = objData[ref + 1];
			// Non-spawner objects past the right edge end the scan early, so later objects in the
			// list are skipped.
			if ((type > 6) && (x > cameraX + 240)) {
				return;
			}
			short y = objData[ref + 2];
			if ((type >= 0) && (type <= 6)) {
				// Spawners 0 to 6 produce an enemy once they come within 29 pixels outside the
				// view (types 0 to 4) or 6 pixels inside it (5 and 6). They are then marked
				// consumed.
				if ((y >= cameraY) && (y - 39 <= cameraY + 320)) {
					int visible = 0;
					if ((type >= 0) && (type <= 4)) {
						if ((x <= cameraX + 240 + 29) && (x >= cameraX - 29)) {
							visible = 1;
						}
					} else if ((x <= cameraX + 240 - 6) && (x >= cameraX + 6)) {
						visible = 1;
					}
					if (visible != 0) {
						spawnEnemy((short) (ref / 3), type, x, y);
						objData[ref + 0] = 88;
					}
				}
			} else if ((type >= 30) && (type <= 50)) {
				if ((x > cameraX) && (x < cameraX + 240) && (y == playerY)) {
					// Wave triggers 30 to 50 lock scrolling and start wave type - 29 at its first
					// entry in the flattened wave list.
					waveIndex = (byte) (type - 30 + 1);
					waveCursor = waveCounts[waveIndex - 1];
					waveTimer = 0;
					objData[ref + 0] = 88;
					scrollEnabled = false;
				}
			} else if (type >= 100) {
				// Lift index: type 127 gives lift 0 and type 126 gives lift 1.
				int lift = (type ^ 0x7F) * 4;
				// The player is on this lift when 6 to 29 pixels right of its x with the feet one
				// pixel above its top.
				if ((playerX - x >= 6) && (playerX - x <= 29) && (platformData[lift + 3] - 5 - playerY == 1)) {
					onLift = true;
					// Lift states: 0 at stop 1 and 1 at stop 2, both resting. State 2 rises 3
					// pixels per frame toward stop 2, and state 3 descends toward stop 1. Pressing
					// the opposite direction reverses a moving lift. Lifts start only while
					// scrolling is allowed.
					if (platformData[lift + 0] == 0) {
						if ((moveY < 0) && scrollEnabled) {
							platformData[lift + 0] = 2;
							walkEnabled = false;
							liftGoingUp = false;
							liftOffset = playerX - x;
						}
					} else if (platformData[lift + 0] == 1) {
						if ((moveY > 0) && scrollEnabled) {
							platformData[lift + 0] = 3;
							walkEnabled = false;
							liftGoingUp = true;
							liftOffset = playerX - x;
						}
					} else {
						if (platformData[lift + 0] == 2) {
							platformData[lift + 3] -= 3;
							if (platformData[lift + 3] <= objData[platformData[lift + 2] * 3 + 2]) {
								platformData[lift + 3] = objData[platformData[lift + 2] * 3 + 2];
								platformData[lift + 0] = 1;
								walkEnabled = true;
							} else if (moveY > 0) {
								platformData[lift + 0] = 3;
								liftGoingUp = true;
							}
						} else if (platformData[lift + 0] == 3) {
							platformData[lift + 3] += 3;
							if (platformData[lift + 3] >= objData[platformData[lift + 1] * 3 + 2]) {
								platformData[lift + 3] = objData[platformData[lift + 1] * 3 + 2];
								platformData[lift + 0] = 0;
								walkEnabled = true;
							} else if (moveY < 0) {
								platformData[lift + 0] = 2;
								liftGoingUp = false;
							}
						}
						// The player rides at the lift top, 6 pixels above its y value.
						playerY = platformData[lift + 3] - 5 - 1;
					}
				}
				for (int j = 0; j < 22; j += 11) {
					if ((grenades[j + 0] == 1) && (grenades[j + 2] >= x)
							&& (grenades[j + 2] <= x + 35)) {
						int top = platformData[lift + 3] - 5;
						// A grenade lands on the lift only when it crossed the top this frame: the
						// previous y was above it and the current y is at or below it.
						if ((grenades[j + 3] >= top)
								&& (grenades[j + 8] < top)) {
							grenades[j + 3] = (short) top;
							grenades[j + 0] = 2;
							grenades[j + 1] = 0;
							SoundPlayer.playTrack(6, false);
						}
					}
				}
			} else if ((type >= 7) && (type <= 12)) {
				byte width = hitBoxes[type - 7 << 1];
				byte height = hitBoxes[(type - 7 << 1) + 1];
				if ((x <= cameraX + 240) && (x + width >= cameraX)
						&& (y >= cameraY)
						&& (y - height <= cameraY + 320)) {
					if (type == 7) {
						for (int j = 0; j < 22; j += 11) {
							if (grenades[j + 0] == 1) {
								int overlapX = 0;
								int overlapY = 0;
								// Crate contact uses a 3-pixel box around the grenade. The smaller
								// overlap decides between top and side: top sets landing side 1,
								// the left face 2, the right face 3. grenadeHits reads this.
								if ((x <= grenades[j + 2] + 3)
										&& (x + width >= grenades[j + 2] - 3))
									overlapX = 1;
								if ((y >= grenades[j + 3] - 3)
										&& (y - height <= grenades[j + 3] + 3))
									overlapY = 1;
								if ((overlapX != 0) && (overlapY != 0)) {
									int depth;
									if (grenades[j + 6] > 0) {
										depth = grenades[j + 2] + 3 - x;
									} else {
										depth = x + width - (grenades[j + 2] - 3);
									}
									if (depth >= grenades[j + 3] + 3 - (y - height)) {
										grenades[j + 6] = 1;
										grenades[j + 3] = (short) (y - height);
									} else if (grenades[j + 6] > 0) {
										grenades[j + 2] = x;
										grenades[j + 6] = 2;
									} else {
										grenades[j + 2] = (short) (x + width);
										grenades[j + 6] = 3;
									}
									grenades[j + 0] = 2;
									grenades[j + 1] = 0;
									SoundPlayer.playTrack(6, false);
								} else if (overlapX != 0) {
									// A grenade that is only horizontally over the crate remembers
									// it. If its next vertical step passes the crate top, the
									// flight segment is intersected with that top.
									grenades[j + 9] = ref;
								} else {
									if ((grenades[j + 9] == ref)
											&& (grenades[j + 3] > y - height)) {
										// intersect the last flight segment with the crate top
										int hitX = (y - height - grenades[j + 8])
												* (grenades[j + 2] - grenades[j + 7])
												/ (grenades[j + 3] - grenades[j + 8])
												+ grenades[j + 7];
										// Takes the grenade's x at the crate top along its last
										// flight segment. From (100, 80) to (110, 100) with the
										// top at 90: 10 * 10 / 20 + 100 = 105.
										grenades[j + 2] = (short) hitX;
										grenades[j + 3] = (short) (y - height);
										grenades[j + 6] = 1;
										grenades[j + 0] = 2;
										grenades[j + 1] = 0;
										SoundPlayer.playTrack(6, false);
									}
									grenades[j + 9] = 0;
								}
							}
						}
						for (int j = 0; (j < 40)
								&& (bullets[j + 0] != -1); j += 10) {
							if ((bullets[j + 0] != 0)
									&& (bullets[j + 0] < 30)
									&& (bullets[j + 1] + bullets[j + 3] >= x)
									&& (bullets[j + 1] <= x + width)
									&& (bullets[j + 2] <= y)
									&& (bullets[j + 2] + bullets[j + 4] >= y - height)) {
								// Level shots (3 leftward, 7 rightward) stop at the crate face
								// they reach. Others stop at its top.
								if (bullets[j + 0] == 3) {
									bullets[j + 1] = (short) (x + width);
								} else if (bullets[j + 0] == 7) {
									bullets[j + 1] = x;
								} else if (bullets[j + 2] < y - height) {
									bullets[j + 2] = (short) (y - height);
								}
								bullets[j + 0] = 0;
							}
						}
					} else if (type == 12) {
						// Type 12 ends the level as soon as playerX is within its width.
						if ((playerX >= x) && (playerX <= x + width))
							pendingTask = 11;
					} else if ((x <= playerX) && (x + width >= playerX)
							&& (y == playerY)) {
						if (type == 8) {
							// Pickups need the same y as the player and horizontal overlap. Each
							// is taken only when useful: health below 100 (gains 25 + 5 *
							// difficulty, capped at 100), ammo below 50 (gains 12, capped), fewer
							// than 3 grenades.
							if (player[24] < 100) {
								player[24] += 25 + difficulty * 5;
								if (player[24] > 100) {
									player[24] = 100;
								}
								objData[ref + 0] = 88;
								SoundPlayer.playTrack(2, false);
							}
						} else if (type == 9) {
							powerUp = true;
							objData[ref + 0] = 88;
							SoundPlayer.playTrack(3, false);
						} else if (type == 10) {
							if (ammo < 50) {
								ammo += 12;
								if (ammo > 50) {
									ammo = 50;
								}
								objData[ref + 0] = 88;
								SoundPlayer.playTrack(3, false);
							}
						} else if ((type == 11) && (specialAmmo < 3)) {
							specialAmmo++;
							objData[ref + 0] = 88;
							SoundPlayer.playTrack(3, false);
						}
					}
				}
			}
		}
	}

	public static final void drawObjects() {
		for (int i = colStart[currentSection]; i < colStart[currentSection + 1]; i++) {
			short ref = colRefs[i];
			short type = objData[ref + 0];
			if ((type < 30) || (type >= 100)) {
				int x = objData[ref + 1] - cameraX;
				if (x <= 240) {
					int y = objData[ref + 2] - cameraY;
					if ((type >= 7) && (type <= 12)) {
						if (x + hitBoxes[type - 7 << 1] >= 0) {
							byte height = hitBoxes[(type - 7 << 1) + 1];
							if ((type >= 8) && (type <= 11)) {
								drawItem(x, y, type, true);
							} else {
								if (type == 12) {
									// Cycles 0 to 4, so the bob offset |c - 2| runs 2, 1, 0, 1, 2.
									if (animCounter < 4) {
										animCounter++;
									} else {
										animCounter = 0;
									}
									y -= Math.abs(animCounter - 2);
								}
								drawSpriteDirect(218 + (type - 7), x, y - height, 0);
							}
						}
					} else if (type == 89) {
						drawSpriteList(288 + (animTick >> 1), x, y, 0);
					} else if (type == 13) {
						drawSpriteDirect(262, x, y, 0);
					} else if (type >= 100) {
						// Lifts are drawn at their current top, read from platformData rather than
						// objData.
						drawSpriteDirect(259, x, platformData[(type ^ 0x7F) * 4 + 3] - cameraY - 13, 0);
					}
				}
			}
		}
		if (!paused) {
			if (blinkCounter < 4) {
				blinkCounter++;
			} else {
				blinkCounter = 0;
			}
		}
	}

	public static final void drawGates() {
		for (int i = gateStart[currentSection]; i < gateStart[currentSection + 1]; i++) {
			short ref = gateRefs[i];
			short type = objData[ref + 0];
			int x = objData[ref + 1] - cameraX;
			// Scenery is drawn after the player and actors, so it covers them.
			byte width = sceneryBox[type - 51 << 1];
			if ((x <= 240) && (x + width >= 0)) {
				int y = objData[ref + 2] - cameraY;
				byte height = sceneryBox[(type - 51 << 1) + 1];
				if ((y <= 320) && (y + height >= 0)) {
					if ((type != 51) && (type != 56)) {
						int sprite;
						if (type == 52) {
							sprite = 263;
						} else if (type == 53) {
							sprite = 260;
						} else if (type == 54) {
							sprite = 257;
						} else if (type == 55) {
							sprite = 258;
						} else {
							sprite = 261;
						}
						drawSpriteDirect(sprite, x, y, 0);
					} else {
						int sprite;
						if (type == 56) {
							// Type 56 animates through three frames, changing every two ticks, and
							// is drawn centred on its box.
							sprite = 288 + (tickCount % 6 >> 1);
							x += (width >> 1) + 1;
							y += (height >> 1) + 1;
						} else {
							sprite = 287;
						}
						drawSpriteList(sprite, x, y, 0);
					}
				}
			}
		}
	}

	public static final void fireBullet() {
		int i = 0;
		// Takes the first slot whose type is 0 or less, so the never-used slots fill in order.
		while (i < bullets.length) {
			if (bullets[i + 0] > 0) {
				i += 10;
				continue;
			}
			// Copies seven per-direction values: x offset, y offset, width, height, dx, dy and
			// lifetime.
			for (int j = 0; j < 7; j++) {
				bullets[i + j + 1] = ballistics[(actor[12] - 1) * 7 + j];
			}
			// Direction 10 is one table entry for both facings. Facing left flips dx, and facing
			// right mirrors the x offset.
			if (actor[12] == 10) {
				if (actor[20] == 0) {
					bullets[i + 5] = (short) -bullets[i + 5];
				} else {
					bullets[i + 1] = (short) (-bullets[i + 1] - 8);
				}
			} else if ((actor[0] != 5) && (actor[0] != 6)) {
				if (actor[0] == 4) {
					for (int j = 0; j < 2; j++) {
						bullets[i + j + 1] = ballistics[70 + (actor[12] - 1) * 2 + j];
					}
				}
			} else if (actor[12] == 9) {
				bullets[i + 1] += 0;
				bullets[i + 2] += 6;
			} else if (actor[12] == 4) {
				bullets[i + 1] += 9;
				bullets[i + 2] += 24;
			} else {
				bullets[i + 1] -= 13;
				bullets[i + 2] += 24;
			}
			bullets[i + 1] += actor[1];
			bullets[i + 2] += actor[2];
			if (actor[18] == 1) {
				bullets[i + 2] += 9;
				if ((actor[12] == 4) || (actor[12] == 8)) {
					bullets[i + 2] -= 4;
				}
			}
			// The direction code doubles as the bullet type.
			bullets[i + 0] = actor[12];
			// Player shots cost one round and set a 7-frame cooldown. Enemy shots take their
			// cooldown from the per-type table.
			if (actor[0] == 666) {
				bullets[i + 8] = 0;
				actor[7] = 7;
				ammo--;
			} else {
				bullets[i + 8] = 1;
				actor[7] = actorTable[7 + actor[0]];
			}
			// Checks for hits at the spawn point without moving. A hit found here deals 100 damage
			// instead of the 50 of a shot in flight.
			updateBullets(false);
			if (actor[12] != 10) {
				SoundPlayer.playTrack(5, false);
			}
			System.out.println("bullet created " + bullets[i + 0] + " " + bullets[i + 1] + " " + bullets[i + 2] + " " + bullets[i + 5] + " " + bullets[i + 6] + " " + bullets[i + 8] + " " + bullets[i + 7]);
			break;
		}
	}

	public static final void updateBullets(boolean direct) {
		for (int i = 0; (i < 40) && (bullets[i + 0] != -1); i += 10) {
			if (bullets[i + 0] == 0) {
				continue;
			}
			// Lifetime counts down only in the per-frame pass. Expired bullets and impacts free
			// their slot.
			if (bullets[i + 7] <= 0) {
				bullets[i + 0] = 0;
				continue;
			}
			if (direct) {
				bullets[i + 7]--;
			}
			if (bullets[i + 0] >= 30) {
				if (bullets[i + 7] <= 0) {
					bullets[i + 0] = 0;
				}
				continue;
			}
			if (direct) {
				bullets[i + 1] += bullets[i + 5];
				bullets[i + 2] += bullets[i + 6];
			}
			short x = bullets[i + 1];
			short y = bullets[i + 2];
			// Tile test column: x + width when dx is negative, otherwise x. The row follows the
			// same rule using dy and the height.
			int col = (bullets[i + 5] < 0 ? x + bullets[i + 3] : x) >> 4;
			int row = (bullets[i + 6] < 0 ? y + bullets[i + 4] : y) >> 4;
			// Bullets stop on class-3 tiles and when more than 10 pixels beyond any screen edge.
			if (((col >= 0) && (row >= 0) && (col < mapWidth) && (row < mapHeight) && (tileData[tileMap[col + row * mapWidth] + layerOffset] == 3))
					|| (x + bullets[i + 3] <= cameraX - 10)
					|| (x >= cameraX + 240 + 10)
					|| (y >= cameraY + 320 + 10)
					|| (y + bullets[i + 4] < cameraY - 10)) {
				bullets[i + 0] = 0;
			} else {
				// On level 7, a vertical bullet inside a type-57 gate is removed at spawn. In
				// flight it is flagged, which keeps it from hitting and draws it in the later
				// pass.
				if (level == 7) {
					if (bulletHitsGate(i)) {
						if (!direct) {
							bullets[i + 0] = 0;
						} else {
							bullets[i + 9] = 1;
						}
					} else {
						bullets[i + 9] = 0;
					}
				}
				boolean hit = false;
				short[] saved = actor;
				// Player bullets test every living enemy and stop at the first hit. Enemy bullets
				// test the player unless the player is dying.
				if (bullets[i + 8] == 0) {
					for (int j = 0; j < enemies.size(); j++) {
						actor = (short[]) enemies.elementAt(j);
						if ((actor[15] != 0) && (bulletHitsActor(x, y, bullets[i + 3], bullets[i + 4])) && (bullets[i + 9] == 0)) {
							hit = true;
							if (direct) {
								damageEnemy(50);
							} else {
								damageEnemy(100);
							}
							break;
						}
					}
				} else if (player[3] < 10) {
					actor = player;
					if ((bulletHitsActor(x, y, bullets[i + 3], bullets[i + 4]))
							&& (bullets[i + 9] == 0)) {
						hit = true;
						damagePlayer(2);
					}
				}
				if (hit) {
					// Level shots are moved 6 pixels into the target, then turn into a 4-frame
					// impact of type 31.
					if (bullets[i + 0] == 3) {
						bullets[i + 1] = (short) (actor[1] + 6);
					} else if (bullets[i + 0] == 7) {
						bullets[i + 1] = (short) (actor[1] - 6);
					}
					bullets[i + 0] = 31;
					bullets[i + 7] = 4;
				}
				actor = saved;
			}
		}
	}

	public static final void damageEnemy(int damage) {
		// Dead actors (behaviour 0) take no more damage.
		if (actor[15] == 0) {
			return;
		}
		actor[24] -= damage;
		if (actor[24] <= 0) {
			// Death frame counts: 1 for types 5 and up, 2 when crouched, 3 otherwise. A 100-point
			// kill sets index 29, which silences the death sound in setActorAction.
			if (actor[0] >= 5) {
				actor[11] = 1;
			} else if (actor[18] == 1) {
				actor[11] = 2;
			} else {
				actor[11] = 3;
			}
			if (damage == 100) {
				actor[29] = 1;
			}
			setActorAction((short) 0);
		}
	}

	public static final void damagePlayer(int type) {
		if (player[3] >= 10) {
			return;
		}
		flashTimer = 5;
		int damage;
		// Damage by source: 0 melee, 1 blocked melee, 2 bullet, anything else grenade. At
		// difficulty 1 these are 10, 2, 10 and 24.
		switch (type) {
		case 0:
			damage = 12 - (difficulty << 1);
			break;
		case 1:
			damage = 3 - difficulty;
			break;
		case 2:
			damage = 13 - difficulty * 3;
			break;
		default:
			damage = 30 - difficulty * 6;
			break;
		}
		player[24] -= damage;
		if (player[24] <= 0) {
			if (player[18] == 1) {
				player[11] = 2;
			} else {
				player[11] = 3;
			}
			player[24] = 0;
			setPlayerState((short) 10);
		}
	}

	public static final boolean bulletHitsActor(int x, int y, int width, int height) {
		// y is the feet. The body reaches 39 pixels up when standing, 28 when crouched and 18 in
		// posture 3, and is 10 or 12 pixels wide around x.
		if (actor[18] == 3) {
			if ((actor[1] - 6 > x + width) || (actor[1] + 6 < x)) {
				return false;
			}
		} else if ((actor[1] - 5 > x + width) || (actor[1] + 5 < x)) {
			return false;
		}
		int bodyHeight;
		if (actor[18] == 1) {
			bodyHeight = 28;
		} else if (actor[18] == 3) {
			bodyHeight = 18;
		} else {
			bodyHeight = 39;
		}
		if ((actor[2] >= y) && (actor[2] - bodyHeight <= y + height)) {
			return true;
		}
		return false;
	}

	public static final void drawBullets(boolean direct) {
		for (int i = 0; (i < 40) && (bullets[i + 0] != -1); i += 10) {
			if (bullets[i + 0] == 0) {
				continue;
			}
			// Impacts face the shot's direction and are drawn only in the first pass.
			if (bullets[i + 0] == 31) {
				if (!direct) {
					int frame;
					if (bullets[i + 5] > 0) {
						frame = 283;
					} else if (bullets[i + 5] < 0) {
						frame = 284;
					} else if (bullets[i + 6] < 0) {
						frame = 286;
					} else {
						frame = 285;
					}
					drawSpriteList(frame, bullets[i + 1] - cameraX, bullets[i + 2] - cameraY, 0);
				}
			} else if (bullets[i + 0] == 10) {
				drawSpriteDirect(251 + (bullets[i + 5] > 0 ? 0 : 1), bullets[i + 1] - cameraX, bullets[i + 2] - cameraY, 0);
			} else if (((direct) && (bullets[i + 9] != 0)) || ((!direct) && (bullets[i + 9] == 0))) {
				drawSpriteDirect(242 + bullets[i + 0] - 1, bullets[i + 1] - cameraX, bullets[i + 2] - cameraY, 0);
			}
		}
		if (!direct) {
			for (int i = 0; i < 22; i += 11) {
				if (grenades[i + 0] != 0) {
					if (grenades[i + 0] == 1) {
						// Flying grenades cycle three frames. Explosions show one frame per two
						// ticks.
						drawSpriteList(255 + grenades[i + 1] % 3, grenades[i + 2] - cameraX, grenades[i + 3] - cameraY, 0);
					} else if (grenades[i + 0] == 2) {
						drawSpriteList(259 + grenades[i + 1] / 2, grenades[i + 2] - cameraX, grenades[i + 3] - cameraY, 0);
					}
				}
			}
		}
	}

	public static final boolean bulletHitsGate(int index) {
		// Only vertical shots can pass through gates.
		if (bullets[index + 6] == 0) {
			return false;
		}
		for (int i = gateStart[currentSection]; i < gateStart[currentSection + 1]; i++) {
			short ref = gateRefs[i];
			short type = objData[ref + 0];
			if (type == 57) {
				short x = objData[ref + 1];
				byte width = sceneryBox[type - 51 << 1];
				short y = objData[ref + 2];
				byte height = sceneryBox[(type - 51 << 1) + 1];
				if ((bullets[index + 1] + bullets[index + 3] >= x) && (bullets[index + 1] <= x + width) && (bullets[index + 2] + bullets[index + 4] >= y) && (bullets[index + 2] <= y + height)) {
					return true;
				}
			}
		}
		return false;
	}

	public static final void throwGrenade(boolean right) {
		int i = 0;
		while (i < 22) {
			if (grenades[i + 0] != 0) {
				i += 11;
				continue;
			}
			grenades[i + 0] = 1;
			grenades[i + 9] = -1;
			grenades[i + 1] = 0;
			// The throw starts 27 pixels ahead and 28 above the feet, or 19 above when crouched.
			// The origin is kept for the flight formula.
			grenades[i + 4] = (short) (actor[1] + (right ? 27 : -27));
			grenades[i + 5] = (short) (actor[2] - 28);
			if (actor[18] == 1) {
				grenades[i + 5] += 9;
			}
			grenades[i + 2] = grenades[i + 4];
			grenades[i + 3] = grenades[i + 5];
			grenades[i + 6] = right ? (short) 3 : (short) -3;
			grenades[i + 9] = 0;
			// Player grenades set a 14-frame throw timer. Enemy grenades reuse the enemy's attack
			// cooldown.
			if (actor[0] == 666) {
				grenades[i + 10] = 0;
				actor[14] = 14;
			} else {
				grenades[i + 10] = 1;
				actor[7] = actorTable[7 + actor[0]];
			}
			break;
		}
	}

	public static final void updateGrenades() {
		for (int i = 0; i < 22; i += 11) {
			if (grenades[i + 0] == 0) {
				continue;
			}
			if (grenades[i + 0] == 1) {
				// The previous position is kept for the crate and lift crossing tests.
				grenades[i + 7] = grenades[i + 2];
				grenades[i + 8] = grenades[i + 3];
				// A grenade leaving the screen by 3 pixels, or falling below it, disappears
				// without exploding.
				if ((grenades[i + 2] < cameraX + 240 + 3) && (grenades[i + 2] > cameraX - 3) && (grenades[i + 3] < cameraY + 320 + 3)) {
					grenades[i + 1]++;
					// parabolic flight from the throw position
					grenades[i + 2] = (short) (grenades[i + 4] + (grenades[i + 6] * grenades[i + 1] << 1));
					// x = x0 + 2vt and y = y0 + t^2 - 8t: the grenade rises 16 pixels by tick 4
					// and is back at throw height at tick 8. With v = 3 and t = 4 it is at (x0 +
					// 24, y0 - 16).
					grenades[i + 3] = (short) (grenades[i + 5] + (grenades[i + 1] * grenades[i + 1] - (4 * grenades[i + 1] << 1)));
					if ((grenades[i + 2] >= 0) && (grenades[i + 2] < mapWidth << 4) && (grenades[i + 3] < mapHeight << 4)) {
						int tile = (grenades[i + 2] >> 4) + (grenades[i + 3] >> 4) * mapWidth;
						// Any tile class of 1 or more stops it. It is placed at the tile row plus
						// wallShift and explodes.
						if (tileData[tileMap[tile] + layerOffset] >= 1) {
							grenades[i + 3] = (short) ((grenades[i + 3] >> 4 << 4) + wallShift);
							grenades[i + 1] = 0;
							grenades[i + 6] = 0;
							grenades[i + 0] = 2;
							SoundPlayer.playTrack(6, false);
						} else if (grenades[i + 10] == 0) {
							for (int j = 0; j < enemies.size(); j++) {
								actor = (short[]) enemies.elementAt(j);
								if ((actor[2] == playerY) && (actor[15] != 0) && (Math.abs(actor[1] - grenades[i + 2]) <= 4)
										&& (actor[2] - 39 + 2 <= grenades[i + 3])) {
									grenades[i + 1] = 0;
									grenades[i + 6] = 0;
									grenades[i + 0] = 2;
									SoundPlayer.playTrack(6, false);
									break;
								}
							}
						} else if ((Math.abs(playerX - grenades[i + 2]) <= 4) && (playerY - 39 <= grenades[i + 3]) && (playerY >= grenades[i + 3] - 3)) {
							grenades[i + 1] = 0;
							grenades[i + 6] = 0;
							grenades[i + 0] = 2;
							SoundPlayer.playTrack(6, false);
						}
					}
				} else {
					grenades[i + 0] = 0;
				}
			} else {
				grenades[i + 1]++;
				// Blast damage is applied once, on the second tick. The explosion lasts until tick
				// 12.
				if (grenades[i + 1] == 2) {
					actor = player;
					if (grenadeHits(i)) {
						SoundPlayer.playTrack(-1, true);
						damagePlayer(3);
					}
					for (int j = 0; j < enemies.size(); j++) {
						actor = (short[]) enemies.elementAt(j);
						if (grenadeHits(i)) {
							damageEnemy(100);
						}
					}
				}
				if (grenades[i + 1] >= 12) {
					grenades[i + 0] = 0;
				}
			}
		}
	}

	public static final boolean grenadeHits(int index) {
		// Hits actors within 30 pixels horizontally and 15 vertically. A blast on a crate top
		// spares crouched actors. A blast against a crate face reaches only that side.
		if ((actor[15] != 0) && (Math.abs(actor[1] - grenades[index + 2]) <= 30) && ((actor[18] != 1) || (grenades[index + 6] != 1))
				&& ((grenades[index + 6] != 2) || (actor[1] - 6 < grenades[index + 2])) && ((grenades[index + 6] != 3) || (actor[1] + 6 > grenades[index + 2]))
				&& (actor[2] - 39 <= grenades[index + 3] + 15) && (actor[2] >= grenades[index + 3] - 15)) {
			return true;
		}
		return false;
	}

	public static final void spawnEnemy(short index, short type, short x, short y) {
		actor = new short[31];
		// Keeps the spawner's objData offset.
		actor[22] = (short) (index * 3);
		actor[0] = type;
		actor[21] = (short) (type * 5);
		actor[1] = x;
		actor[17] = actor[1];
		actor[2] = y;
		// Facing starts toward the player. [17] keeps the spawn x as the patrol anchor, and [14]
		// is a start timer longer by 14 frames per difficulty step.
		actor[19] = objTable[index * 5 + 2];
		actor[15] = actor[19];
		actor[16] = objTable[index * 5 + 3];
		actor[14] = (short) (objTable[index * 5 + 4] + difficulty * 14);
		if (actor[1] - playerX > 0) {
			actor[20] = 0;
		} else {
			actor[20] = 1;
		}
		actor[10] = actorTable[14 + type];
		// Mode 4 actors use posture 3 (short hitbox) and start with half the cooldown. In gun
		// levels, actors other than behaviour 1 start with a third of it.
		if (actor[19] == 4) {
			actor[18] = 3;
			actor[7] = (short) (actorTable[7 + actor[0]] / 2 + 7 * difficulty);
		} else if ((actor[19] != 1) && (!meleeMode)) {
			actor[7] = (short) (actorTable[7 + actor[0]] / 3 + 4 * difficulty);
		}
		if ((actor[0] != 0) && (actor[0] != 2) && (actor[0] != 3)) {
			// Attack frames last four ticks, except for types 0, 2 and 3, which use two.
			actor[27] = 4;
		} else {
			actor[27] = 2;
		}
		actor[6] = frameTable[actor[21] + 0];
		actor[24] = 100;
		enemies.addElement(actor);
	}

	public static final void updateEnemies() {
		if (!scrollEnabled) {
			// While the camera is locked, each wave entry spawns once the wave timer reaches its
			// delay. An x of 0 or 1 places the enemy 25 pixels beyond the left or right edge.
			for (int cursor = waveCursor; (cursor < waveCounts[waveIndex]) && (waveTimer >= objTable[waveIds[cursor] * 5 + 1]); cursor++) {
				int x = objData[waveIds[cursor] * 3 + 1];
				if (x == 0) {
					x = cameraX - 25;
				} else if (x == 1) {
					x = cameraX + 240 + 25;
				}
				spawnEnemy(waveIds[cursor], objData[waveIds[cursor] * 3 + 0], (short) x, objData[waveIds[cursor] * 3 + 2]);
				actor[14] += 7 * difficulty;
				// Wave enemies are flagged and start with behaviour 10, walking into view.
				actor[25] = 1;
				actor[15] = 10;
				waveCursor++;
			}
			int alive = 0;
			for (int j = 0; j < enemies.size(); j++) {
				actor = (short[]) enemies.elementAt(j);
				if ((actor[25] > 0) && (actor[15] > 0)) {
					alive = 1;
					break;
				}
			}
			// The wave timer advances only while no wave enemy is alive. After the last entry,
			// scrolling unlocks, the camera cannot move back, and the arrow shows for 30 pixels of
			// walking.
			if (alive == 0) {
				if (waveCursor < waveCounts[waveIndex]) {
					waveTimer++;
				} else {
					scrollEnabled = true;
					minCameraX = cameraX;
					remaining = 30;
					animCounter = 0;
				}
			}
		}
		for (int i = 0; i < enemies.size(); i++) {
			actor = (short[]) enemies.elementAt(i);
			if (actor[14] > 0) {
				actor[14]--;
			}
			// Actors far off screen freeze unless busy in a state. Cooldowns tick only on screen,
			// or anywhere in melee levels.
			if ((actor[3] != 0) || ((actor[1] <= cameraX + 240 + 29) && (actor[1] >= cameraX - 29))) {
				if ((actor[15] > 0) && (((actor[1] <= cameraX + 240 + 6) && (actor[1] >= cameraX - 6)) || meleeMode) && (actor[7] > 0)) {
					actor[7]--;
				}
				switch (actor[3]) {
				case 1:
					if (!attackTick()) {
						if (actor[15] == 4) {
							actor[6] = (short) (frameTable[actor[21] + 1] + actor[12] % 4);
						} else {
							// Same aim-to-frame mapping as the player's, used only by types 1 and
							// 4.
							int aim = (actor[0] != 1) && (actor[0] != 4) ? 0 : actor[12] % 5 + actor[12] / 5 - 1;
							actor[6] = 0;
							if (actor[0] == 0) {
								int distance = Math.abs(playerX - actor[1]);
								int firstHit = (actor[8] == 2) && (distance <= 25) ? 1 : 0;
								// Melee enemies hit at attack ticks 2 and 4, within 25 and 30
								// pixels. A player guarding toward them takes the small blocked
								// damage. Otherwise the player is stunned, turned to face the
								// enemy, and takes full melee damage.
								if ((firstHit != 0) || ((actor[8] == 4) && (distance <= 30))) {
									if (firstHit != 0) {
										actor[8] += 2;
										actor[9]++;
									}
									if ((player[3] == 7) && ((facingRight && (actor[20] == 0)) || (!facingRight && (actor[20] != 0)))) {
										damagePlayer(1);
										if (player[24] > 0) {
											SoundPlayer.playTrack(4, false);
										}
									} else {
										setPlayerState((short) 8);
										if (actor[20] == 0) {
											facingRight = true;
										} else {
											facingRight = false;
										}
										damagePlayer(0);
										if (player[24] > 0) {
											SoundPlayer.playTrack(4, true);
										}
									}
								}
								if (actor[28] > 0) {
									actor[6] += 3;
								}
							}
							actor[6] += actor[9];
							if (actor[18] == 1) {
								actor[6] += frameTable[actor[21] + 2] + aim;
							} else if (actor[15] == 1) {
								actor[6] += frameTable[actor[21] + 3] + actor[5];
							} else {
								actor[6] += frameTable[actor[21] + 1] + aim;
							}
						}
					} else if ((actor[0] != 4) && (actor[0] != 6)) {
						setActorState((short) 0);
					} else if (actor[13] < 2) {
						actor[13]++;
						setActorState((short) 1);
					} else {
						actor[13] = 0;
						setActorState((short) 0);
					}
					// The shot or throw leaves when the attack tick reaches the per-type release
					// value.
					if (actor[8] == actorTable[21 + actor[0]]) {
						enemyAttack();
					}
					break;
				case 4:
					actor[18] = 1;
					setActorState((short) 0);
					break;
				case 5:
					actor[18] = 0;
					setActorState((short) 0);
					break;
				case 7:
					if ((actor[14] > 0) && (player[3] != 7)) {
						break;
					}
					setActorState((short) 0);
					break;
				case 8:
					if (actor[14] <= 0) {
						actor[7] = 7;
						setActorState((short) 0);
					}
					break;
				case 10:
					if (animTimerDone()) {
						actor[24] = -1000;
						setActorState((short) 11);
						break;
					}
					actor[6] = (short) (frameTable[actor[21] + 4] + actor[5]);
					if (actor[11] == 2) {
						actor[6] += 3;
					}
					break;
				// After dying the actor blinks, four frames visible and four hidden, for 32 ticks.
				// It then returns to state 0, where behaviour 0 removes it.
				case 11:
					actor[4]++;
					if (actor[4] >= 32) {
						setActorState((short) 0);
						break;
					}
					if (actor[4] % 8 < 4) {
						actor[6] = (short) (frameTable[actor[21] + 4] + actor[11] - 1);
						if (actor[11] == 2) {
							actor[6] += 3;
						}
						break;
					}
					actor[6] = -1;
					break;
				default:
					break;
				}
				// Mode 2 actors ride the lift with the player and follow its height.
				if (actor[16] == 2) {
					actor[2] = (short) playerY;
				}
				switch (actor[15]) {
				case 0:
					// A dead actor first enters the dying state. Once its health is set to -1000
					// it is removed, and i steps back to stay on the next element.
					if (checkLiftRide(true) || (actor[3] != 0)) {
						break;
					}
					if (actor[24] > -999) {
						setActorState((short) 10);
						break;
					}
					enemies.removeElementAt(i);
					i--;
					break;
				case 1: {
					if ((actor[3] == 0) && (actor[1] > cameraX + 240 + 9)) {
						setActorAction((short) 2);
					}
					boolean nearBox = nearCrate();
					if (!nearBox || (actor[1] - playerX < 50)) {
						moveActor(actor[20] == 0);
					}
					if (actor[3] != 0) {
						break;
					}
					int tile = (actor[1] >> 4) + (actor[2] >> 4) * mapWidth;
					// The tile ahead must be class 2. Anything else switches the actor to
					// behaviour 2.
					if (tileData[tileMap[tile + 1] + layerOffset] != 2) {
						actor[19] = 2;
						setActorAction((short) 2);
						break;
					}
					if (canAttack()) {
						setActorState((short) 1);
						break;
					}
					if (nearBox && (actor[1] - playerX >= 50)) {
						setActorAction((short) 5);
					}
					break;
				}
				case 2:
					if (actor[3] != 0) {
						break;
					}
					if (actor[18] == 0) {
						// Standing shooters may crouch at random once they have attacked enough
						// times and the player is crouching. Crouched ones stand up after more
						// than three attacks.
						if ((player[18] == 1) && (actor[26] >= 1 + difficulty) && (randomRange(0, 15 + (difficulty << 2)) == 0)) {
							setActorState((short) 4);
							break;
						}
					} else if (actor[26] > 3) {
						setActorState((short) 5);
					}
					if ((actor[19] != 2) && (actor[1] < cameraX + 240 - 6)) {
						if (actor[18] != 0) {
							setActorState((short) 5);
						} else {
							setActorAction(actor[19]);
						}
					}
					if (canAttack()) {
						setActorState((short) 1);
					}
					break;
				case 3:
					// Melee actors at another height look for a lift to board or start searching.
					// They attack only at the player's height.
					if (playerY != actor[2]) {
						if (checkLiftRide(false)) {
							setActorAction((short) 14);
							break;
						}
						if (Math.abs(actor[2] - playerY) > 20) {
							setActorAction((short) 13);
						}
						break;
					}
					if ((actor[3] != 0) || (player[24] <= 0)) {
						break;
					}
					if (actor[16] == 0) {
						if (actor[7] <= 0) {
							if (Math.abs(actor[1] - playerX) <= 30) {
								// Within 30 pixels, when facing the player and after a random
								// roll, the actor guards. Otherwise it swings.
								if ((actor[20] != player[20]) && (randomRange(0, 6 + (difficulty << 1)) == 0)) {
									setActorState((short) 7);
									break;
								}
								setActorState((short) 1);
								break;
							}
							// Walks toward the player until a class-3 tile blocks the way.
							if (tileAhead(true) != 3) {
								moveActor(actor[20] != 0);
								if (Math.abs(actor[1] - playerX) <= 30) {
									actor[7] = (short) (1 + difficulty);
								}
							}
							break;
						}
						if ((Math.abs(actor[1] - playerX) <= 30) && (randomRange(0, 10) == 0) && (facingRight == (actor[20] == 0))) {
							actor[14] = 10;
							setActorAction((short) 12);
						}
						break;
					}
					if (actor[7] <= 0) {
						if (Math.abs(actor[1] - playerX) <= 30) {
							if (action == 20) {
								setActorState((short) 7);
								break;
							}
							setActorState((short) 1);
							break;
						}
						if (tileAhead(true) != 3) {
							moveActor(actor[20] != 0);
							if (Math.abs(actor[1] - playerX) <= 30) {
								actor[7] = (short) (1 + difficulty);
							}
						}
					}
					break;
				case 4:
					if (canAttack() && (actor[3] == 0)) {
						setActorState((short) 1);
					} else {
						if (actor[20] == 0) {
							if (actor[1] - playerX <= 0) {
								actor[20] = 1;
							}
						} else if (actor[1] - playerX > 0) {
							actor[20] = 0;
						}
						aimAtPlayer();
					}
					// Turret frames follow the aim direction modulo 4.
					actor[6] = (short) (frameTable[actor[21] + 1] + actor[12] % 4);
					break;
				case 5:
					if (actor[3] != 0) {
						break;
					}
					if ((actor[19] == 1) && (actor[1] - playerX < 50)) {
						setActorAction(actor[19]);
						break;
					}
					if (actor[18] == 1) {
						if ((actor[7] <= 0) && ((action == 0) || (moveX != 0))) {
							setActorState((short) 5);
							actor[7] = 2;
						}
						break;
					}
					if (actor[18] == 2) {
						if (action > 0) {
							setActorState((short) 4);
							actor[7] += 14;
							break;
						}
						if (actor[7] <= 0) {
							setActorState((short) 5);
						}
						break;
					}
					if (canAttack()) {
						actor[18] = 2;
						setActorState((short) 1);
					}
					break;
				case 10:
					if (actor[14] > 0) {
						break;
					}
					// Walk-in actors step onto the screen until inside it, then take up their
					// default behaviour.
					if ((actor[1] - 6 < cameraX) && (playerX - actor[1] > 30)) {
						moveActor(true);
						break;
					}
					if ((actor[1] + 6 > cameraX + 240) && (actor[1] - playerX > 30)) {
						moveActor(false);
						break;
					}
					setActorAction(actor[19]);
					break;
				case 11:
					moveActor(actor[20] != 0);
					if (Math.abs(actor[1] - playerX) <= 30) {
						actor[7] = (short) (1 + difficulty);
						setActorAction(actor[19]);
					}
					break;
				case 12:
					// A knocked-back actor keeps sliding while its timer runs and it stays on
					// screen, unless a non-floor tile stops it.
					if (tileAhead(true) != 2) {
						setActorAction((short) 3);
						actor[16] = 1;
					}
					if ((actor[14] > 0) && (actor[1] > cameraX) && (actor[1] < cameraX + 240)) {
						moveActor(actor[20] == 0);
						break;
					}
					setActorAction((short) 11);
					break;
				case 13:
					if (Math.abs(actor[2] - playerY) <= 20) {
						setActorAction(actor[19]);
						break;
					}
					// Searching actors pace up to 25 pixels either side of their spawn x and turn
					// at non-floor tiles, until they are within 20 pixels of the player's height.
					if (actor[20] == 0) {
						if ((actor[17] - actor[1] > 25) || (tileAhead(true) != 2)) {
							actor[20] = 1;
						}
					} else if ((actor[1] - actor[17] > 25) || (tileAhead(true) != 2)) {
						actor[20] = 0;
					}
					moveActor(actor[20] != 0);
					break;
				case 14:
					if (walkEnabled) {
						setActorAction(actor[19]);
						actor[16] = 1;
						break;
					}
					if (actor[7] <= 0) {
						setActorState((short) 1);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	// checks whether the current actor boards the lift the player is riding
	public static final boolean checkLiftRide(boolean stepping) {
		// Only in melee levels, while the player's lift is moving, and for an actor not already
		// riding. The actor must be 3 pixels off the player's height on the side the lift is
		// coming from.
		if (meleeMode && !walkEnabled && (actor[16] != 2)) {
			if (liftGoingUp) {
				if (playerY - actor[2] != 3) {
					return false;
				}
			} else if (actor[2] - playerY != 3) {
				return false;
			}
			if (stepping) {
				// Stepping case: the actor reaches the lift's span, measured from the player's
				// position minus liftOffset.
				if (((actor[20] == 0) && (actor[1] > playerX) && (actor[1] - 17 < playerX - liftOffset + 17))
						|| ((actor[20] != 0) && (actor[1] < playerX) && (actor[1] + 17 > playerX - liftOffset + 17))) {
					actor[16] = 2;
					actor[2] = (short) playerY;
					return true;
				}
			} else if ((Math.abs(playerX - actor[1]) <= 30) && (((actor[20] == 0) && (liftOffset <= 4)) || ((actor[20] != 0) && (liftOffset >= 30)))) {
				actor[16] = 2;
				actor[2] = (short) playerY;
				return true;
			}
			return false;
		}
		return false;
	}

	public static final int tileAhead(boolean ahead) {
		// Returns the collision class under the actor, or of the next column in its facing, and -1
		// outside the map.
		int column = actor[1] >> 4;
		if (ahead) {
			column += actor[20] == 0 ? -1 : 1;
		}
		if ((column >= 0) && (column < mapWidth)) {
			return tileData[tileMap[column + (actor[2] >> 4) * mapWidth] + layerOffset];
		}
		return -1;
	}

	public static final boolean canAttack() {
		// The cooldown must be over and the actor within 9 pixels of the screen. It must also be
		// fully on screen, unless it has attacked before or the player is acting.
		if ((actor[7] <= 0) && (actor[1] - 9 < cameraX + 240) && (actor[1] + 9 > cameraX)) {
			if (((actor[1] <= cameraX + 240) && (actor[1] >= cameraX)) || (actor[23] > 0) || (action > 0)) {
				actor[23] = 1;
				return true;
			}
			return false;
		}
		return false;
	}

	public static final void enemyAttack() {
		// Attack kinds 0 and 2 shoot and kind 1 throws a grenade. Index 26 counts attacks, which
		// drives posture changes.
		switch (actorTable[actor[0]]) {
		case 0:
		case 2:
			fireBullet();
			actor[14] = 2;
			break;
		case 1:
			throwGrenade(actor[20] != 0);
			break;
		default:
			break;
		}
		actor[26]++;
	}

	public static final void aimAtPlayer() {
		int dx = actor[1] - playerX;
		int dy = actor[2] - playerY;
		int direction;
		// Direction codes: 1 and 5 steep up, 2 and 6 diagonal up, 3 and 7 level, 4 and 8 diagonal
		// down, 9 straight down. Low numbers face left. With the player 50 pixels left and 100
		// above: 63 >= 61, so direction 2.
		if (dx > 0) {
			if (dy == 0) {
				direction = 3;
			} else if (dy > 0) {
				if (dx + 13 >= dy - 39) {
					direction = 2;
				} else {
					direction = 1;
				}
			} else if (dx + 39 >= -dy - 39) {
				direction = 4;
			} else {
				direction = 9;
			}
		} else if (dy == 0) {
			direction = 7;
		} else if (dy > 0) {
			if (-dx + 13 >= dy - 39) {
				direction = 6;
			} else {
				direction = 5;
			}
		} else if (-dx + 39 >= -dy - 39) {
			direction = 8;
		} else {
			direction = 9;
		}
		actor[12] = (short) direction;
	}

	public static final boolean nearCrate() {
		int section = actor[1] / sectionWidth;
		for (int i = colStart[section]; i < colStart[section + 1]; i++) {
			short ref = colRefs[i];
			if ((objData[ref + 0] == 7) && (objData[ref + 2] == actor[2])) {
				// True when the actor is 0 to 3 pixels right of a crate's right edge at the same
				// height. hitBoxes[0] is the crate width.
				int gap = actor[1] - 6 - (objData[ref + 1] + hitBoxes[0]);
				if ((gap >= 0) && (gap <= 3)) {
					return true;
				}
			}
		}
		return false;
	}

	public static final void setActorState(short state) {
		// Living actors always turn toward the player when their state changes.
		if (actor[15] != 0) {
			if (actor[20] == 0) {
				if (actor[1] - playerX <= 0) {
					actor[20] = 1;
				}
			} else if (actor[1] - playerX > 0) {
				actor[20] = 0;
			}
		}
		if (state == 0) {
			if (actor[15] != 0) {
				if (actor[18] == 1) {
					actor[6] = (short) (frameTable[actor[21] + 0] + 3);
				} else {
					actor[6] = (short) (frameTable[actor[21] + 0] + 0);
				}
			}
		} else if (state == 1) {
			// Attack setup depends on the attack kind. Kind 0 aims, and kinds 1 and 2 use
			// direction 10, with kind 1 standing up first for 3 extra frames of cooldown. The
			// remaining kind is melee: it flips the player's index-28 flag and uses a 14-frame
			// cooldown.
			actor[8] = -1;
			actor[9] = -1;
			if (actorTable[actor[0]] == 0) {
				aimAtPlayer();
			} else if (actorTable[actor[0]] == 2) {
				actor[12] = 10;
			} else if (actorTable[actor[0]] == 1) {
				if (actor[18] == 1) {
					actor[18] = 0;
					actor[7] += 3;
				}
				actor[12] = 10;
			} else {
				if (player[28] > 0) {
					player[28] = 0;
				} else {
					player[28]++;
				}
				actor[7] = 14;
				actor[12] = 1;
			}
		} else if (state == 7) {
			actor[14] = 12;
			actor[6] = (short) (frameTable[actor[21] + 1] + 6);
		} else if (state == 8) {
			actor[14] = 5;
			actor[6] = (short) (frameTable[actor[21] + 1] + 7);
		} else if (state == 4) {
			actor[26] = 0;
			actor[6] = (short) (frameTable[actor[21] + 0] + 3);
		} else if (state == 5) {
			actor[26] = 0;
			actor[6] = (short) (frameTable[actor[21] + 0] + 0);
		} else if (state >= 10) {
			actor[4] = 0;
			actor[5] = 0;
			if (actor[18] == 1) {
				actor[18] = 0;
			}
		}
		actor[3] = state;
	}

	public static final void setActorAction(short behaviour) {
		// Behaviour 1 adds 6 frames of cooldown. Behaviour 0 plays the death sound unless index 29
		// was set by a 100-point kill.
		if (behaviour == 1) {
			actor[7] += 6;
		} else if ((behaviour == 0) && (actor[29] == 0)) {
			SoundPlayer.playTrack(7, false);
		}
		actor[5] = 0;
		actor[15] = behaviour;
		setActorState((short) 0);
	}

	public static final void setPlayerFrame(int state) {
		// Frame offsets from the character base: crouch 19, crouched shot 20 + aim, crouched throw
		// 24 + phase, melee idle 33 and walk 34 + phase, gun idle 0 and walk 5 + phase.
		player[6] = player[21];
		if (player[18] == 1) {
			if (state == 1) {
				// Reads the aim from actor, so it assumes actor points at the player.
				player[6] += 20 + (actor[12] % 5 + actor[12] / 5 - 1);
			} else if (state == 3) {
				player[6] += 24 + player[9];
			} else {
				player[6] += 19;
			}
		} else if (meleeMode) {
			if (moveX == 0) {
				player[6] += 33;
			} else {
				player[6] += 34 + player[5];
			}
		} else if (moveX == 0) {
			player[6] += 0;
		} else {
			player[6] += 5 + player[5];
		}
	}

	public static final void setPlayerState(short state) {
		if (state == 0) {
			setPlayerFrame(0);
		} else if (state == 1) {
			chooseDirection();
			player[8] = -1;
			player[9] = -1;
			player[10] = 1;
			player[27] = 4;
		} else if (state == 3) {
			player[8] = -1;
			player[9] = -1;
			player[10] = 4;
			player[27] = 2;
		} else if (state == 2) {
			int step = facingRight ? 1 : -1;
			// A swing is refused when a class-3 tile lies in the player's tile or the next two
			// tiles ahead.
			int tile = (playerX >> 4) + (playerY >> 4) * mapWidth;
			for (int i = 0; i < 3; i++) {
				if (tileData[tileMap[tile + i * step] + layerOffset] == 3) {
					return;
				}
			}
			// Alternates the swing, so every second swing uses frames 3 later.
			if (player[28] > 0)
				player[28] = 0;
			else {
				player[28]++;
			}
			action = 0;
			player[8] = -1;
			player[9] = -1;
			player[10] = 3;
			player[27] = 2;
		} else if (state == 7) {
			player[6] = (short) (player[21] + 37);
		} else if (state == 8) {
			player[6] = (short) (player[21] + 36);
			player[14] = 5;
		} else if (state == 10) {
			SoundPlayer.playTrack(7, true);
			// 35 frames of death before game over. Posture and animation counters reset for the
			// death animation.
			deathTimer = 35;
			player[18] = 0;
			player[4] = 0;
			player[5] = 0;
		}
		player[3] = state;
	}

	public static final void chooseDirection() {
		short direction;
		// Fire aims level (7 right, 3 left) and up aims steep (5 right, 1 left). Corner actions
		// use their own code and turn the player to match: 2 and 4 face left, 6 and 8 face right.
		if (action == 20) {
			if (facingRight) {
				direction = 7;
			} else {
				direction = 3;
			}
		} else if (action == 21) {
			if (facingRight) {
				direction = 5;
			} else {
				direction = 1;
			}
		} else {
			if (facingRight) {
				if ((action == 2) || (action == 4)) {
					facingRight = false;
				}
			} else if ((action == 6) || (action == 8)) {
				facingRight = true;
			}
			direction = (short) action;
		}
		player[12] = direction;
	}

	public static final void drawActors(boolean direct) {
		for (int i = 0; i < enemies.size(); i++) {
			actor = (short[]) enemies.elementAt(i);
			int x = actor[1] - cameraX;
			int y = actor[2] - cameraY;
			if ((x <= 265) && (x >= -25) && (y >= 0) && (y <= 359)
					&& (!direct || (player[3] != 2))
					&& (direct || (player[3] == 2) || (actor[3] != 2))
					&& (actor[6] >= 0)) {
				if (actor[20] != 0) {
					drawSpriteList(actor[6], x, y, 0);
				} else {
					drawSpriteListMirror(actor[6], x, y, 0);
				}
			}
		}
	}

	public static final void advanceAnim() {
		// The walking phase toggles between 0 and 1 every three frames.
		if (actor[4] >= 3) {
			actor[5]++;
			actor[4] = 0;
			if (actor[5] >= 2) {
				actor[5] = 0;
			}
		}
		actor[4]++;
	}

	public static final void moveActor(boolean right) {
		// A crouched actor stands up instead of moving. Otherwise it steps 3 pixels.
		if (actor[18] == 1) {
			if (actor[3] == 0) {
				setActorState((short) 5);
			}
		} else {
			advanceAnim();
			actor[1] += right ? 3 : -3;
			if (actor[3] == 0) {
				actor[6] = (short) (frameTable[actor[21] + 0] + 1 + actor[5]);
			}
		}
	}

	public static final boolean animTimerDone() {
		// Advances one frame every other tick and reports true once actor[11] frames have passed.
		// Three frames take about six ticks.
		if (actor[4] >= 1) {
			actor[5]++;
			actor[4] = 0;
			if (actor[5] >= actor[11]) {
				return true;
			}
		}
		actor[4]++;
		return false;
	}

	public static final boolean attackTick() {
		// Tick counter [8] advances every call. Every [27]th tick the frame counter [9] advances,
		// and the attack ends when it reaches [10]. Both start at -1.
		actor[8]++;
		if (actor[8] % actor[27] == 0) {
			actor[9]++;
			if (actor[9] >= actor[10]) {
				return true;
			}
		}
		return false;
	}

	public static final void resetGame(boolean quit) {
		// Quitting keeps the level state and marks the game paused. The menu then offers resume,
		// which calls this again without quit to rebuild the sprite table and tile buffer.
		if (quit) {
			offscreen = null;
			offscreenGraphics = null;
			spriteIds = null;
			spriteXOff = null;
			spriteYOff = null;
			spriteW = null;
			spriteH = null;
			frameStarts = null;
			partX = null;
			partY = null;
			partIndex = null;
			paused = true;
			nextState = 5;
		} else {
			background = null;
			loadSpriteTable(platformLevel);
			if (platformLevel) {
				buildMap();
			}
			nextState = 20;
			pendingTask = 0;
		}
	}

	public static final void runStageFrame() {
		if (pendingTask != 0) {
			runStateTask();
		} else {
			frameStartTime = System.currentTimeMillis();
			if (!paused) {
				animateItems();
				updateTargets();
				updateSight();
			}
			resetClip();
			// Slot 13 holds the full-screen stage background.
			graphics.drawImage(images[13], 0, 0, 0);
			drawTargets();
			drawEnemyShots();
			drawSprites();
			drawPlayerHud();
			if (flashTimer > 0) {
				resetClip();
				// Covers the screen with the given ARGB colour while flashTimer runs, using the
				// corner lists in screenPolygon.
				directGraphics.fillPolygon(screenPolygon, 0, screenPolygon, 4, 4, 1442775040);
				if (!paused) {
					flashTimer--;
				}
			}
			waitFrame(62);
		}
	}

	public static final void updateSight() {
		if (health <= 0) {
			deathTimer--;
			if (deathTimer <= 0) {
				pendingTask = 12;
				deathTimer = 1;
			}
			flashTimer = 1;
			return;
		}
		if (moveY != 0) {
			// Steps the sight one column, clamped to 0 to waveCursor, and moves it to that
			// column's x.
			moveX += moveY;
			if (moveX < 0) {
				moveX = 0;
			} else if (moveX > waveCursor) {
				moveX = waveCursor;
			}
			playerX = colRefs[moveX * 3];
			moveY = 0;
		}
		// walkEnabled marks a shot in progress, with action counting its frames. On frame 2 the
		// shot fires, or without ammo only collects an item. After that the sight climbs 5 pixels
		// per frame back to y 287.
		if (walkEnabled) {
			action++;
			if (action == 2) {
				if (ammo > 0) {
					playerY += 15;
					ammo--;
					SoundPlayer.playTrack(5, false);
					// Starts a tracer in the first free pair, at the sight's x.
					for (int i = 0; i < bullets.length; i += 2) {
						if (bullets[i] == 666) {
							bullets[i] = 0;
							bullets[i + 1] = (short) (playerX + 6);
							break;
						}
					}
					hitObject(moveX * 10, true);
				} else {
					hitObject(moveX * 10, false);
					walkEnabled = false;
				}
			} else if (action > 2) {
				playerY -= 5;
				if (playerY <= 287) {
					walkEnabled = false;
				}
			}
		}
		// After the final wave, 16 more frames pass before the next level.
		if (remaining <= -666) {
			if (remaining <= -682) {
				pendingTask = 11;
			} else {
				remaining--;
			}
		}
	}

	public static final void drawSprites() {
		if (deathTimer <= 0) {
			drawSpriteDirect(15, playerX - 6, playerY, 0);
		}
		for (int i = 0; i < bullets.length; i += 2) {
			if (bullets[i] != 666) {
				// Each pair is (arc step, x). The step indexes x, y pairs in ballistics, and the
				// pair is freed before the next step would run past the table.
				int step = bullets[i] << 1;
				int x = ballistics[step] + bullets[i + 1];
				int y = 310 - ballistics[step + 1];
				if (!paused) {
					bullets[i]++;
				}
				if (step + 2 >= ballistics.length) {
					bullets[i] = 666;
				}
				drawSpriteDirect(16, x, y, 0);
			}
		}
	}

	public static final void handleInput(int key) {
		// One column move per press. Moves while one is pending are ignored.
		if (moveY != 0) {
			return;
		}
		if (key == 2) {
			moveY = -1;
		} else if (key == 5) {
			moveY = 1;
		}
		// facingRight marks a grenade blast in progress, and waveTimer times it.
		if (!walkEnabled && !facingRight) {
			if (key == 8) {
				walkEnabled = true;
				action = 0;
			} else if ((key == 995) && (specialAmmo > 0)) {
				facingRight = true;
				waveTimer = 0;
			}
		}
	}

	public static final void initStage() {
		// The stage reuses the level arrays per column: six shorts of enemy shot in grenades, ten
		// shorts of target in objData (waveIndex holds that length), two blast coordinates in
		// colStart, and three spawn cooldowns in waveCounts.
		animCounter = 6 * (waveCursor + 1);
		grenades = new short[animCounter];
		bullets = new short[10];
		for (int i = 0; i < bullets.length; i += 2) {
			bullets[i] = 666;
		}
		waveCounts = new byte[3];
		health = 100;
		flashTimer = 0;
		remaining = 1500;
		waveTimer = 0;
		facingRight = false;
		colStart = new short[waveCursor + 1 << 1];
		customClip[1] = 0;
		customClip[2] = 240;
		waveIndex = (byte) (10 * (waveCursor + 1));
		objData = new short[waveIndex];
		for (int i = 0; i < waveIndex; i += 10) {
			objData[i + 5] = (short) randomRange(16, 64);
		}
		playerY = 287;
		walkEnabled = false;
		// The sight starts in the middle column. With waveCursor 4 (five columns) that is column
		// 2.
		moveX = waveCursor >> 1;
		playerX = colRefs[moveX * 3];
		cameraX = 0;
		cameraY = 0;
	}

	public static final void updateTargets() {
		// Starts at -1, so free ends as one less than the number of empty columns whose wait has
		// ended.
		int free = -1;
		int busy = 0;
		for (int i = 0; i < waveIndex; i += 10) {
			if (objData[i + 5] > 0) {
				objData[i + 5]--;
			}
			if (objData[i + 0] == 0) {
				if (objData[i + 5] <= 0) {
					free++;
				}
			} else {
				if (objData[i + 0] < 5) {
					busy++;
				}
				// When the timer runs out, an enemy advances one state (appear, attack, leave).
				// Items and enemies that are leaving or hit go straight to gone.
				if (objData[i + 5] <= 0) {
					if (objData[i + 3] >= 2) {
						setTargetState(i, (short) 4);
					} else if (objData[i + 0] >= 5) {
						setTargetState(i, (short) 4);
					} else {
						setTargetState(i, (short) (objData[i + 3] + 1));
					}
				}
				// During an attack the frame advances every 4 ticks. Type 1 fires on frame 1, type
				// 4 on odd frames, and the others throw on frame 2. The attack ends at the kind's
				// frame count.
				if (objData[i + 3] == 1) {
					if (objData[i + 6] >= 4) {
						objData[i + 7]++;
						objData[i + 6] = 0;
						objData[i + 4] = (short) (actorTable[objData[i + 8]] + 1);
						if (objData[i + 7] >= actorTable[objData[i + 8] + 2]) {
							setTargetState(i, (short) 2);
						} else {
							if (objData[i + 0] == 1) {
								if (objData[i + 7] == 1) {
									SoundPlayer.playTrack(5, false);
									hurtPlayer(0);
								}
							} else if (objData[i + 0] == 4) {
								if (objData[i + 7] % 2 == 1) {
									SoundPlayer.playTrack(5, false);
									hurtPlayer(1);
								}
							} else if (objData[i + 7] == 2) {
								throwShot(i / 10, objData[i + 0]);
							}
							objData[i + 4] += objData[i + 7];
						}
					}
					objData[i + 6]++;
				} else if (objData[i + 3] == 3) {
					objData[i + 4] = (short) (actorTable[objData[i + 8] + 1] + (5 - objData[i + 5]) / 3);
				}
			}
		}
		// Spawns only when at least two columns are ready. Item cooldowns count down per attempt.
		// Health appears more often at low health: at 40 the roll succeeds 10 times in 41.
		if (free >= 1) {
			if ((remaining > 0) && !facingRight) {
				for (int j = 0; j < 3; j++) {
					if (waveCounts[j] > 0) {
						waveCounts[j]--;
					}
				}
				int kind;
				if ((health < 100) && (waveCounts[0] <= 0) && (randomRange(0, health) < 10)) {
					kind = 5;
					waveCounts[0] = 6;
				} else if ((waveCounts[1] <= 0) && (randomRange(0, 3 + (ammo >> 3)) == 0)) {
					kind = 6;
					waveCounts[1] = 4;
				} else if ((specialAmmo < 3) && (waveCounts[2] <= 0) && (randomRange(0, 4 + (specialAmmo << 1)) == 0)) {
					kind = 7;
					waveCounts[2] = 10;
				} else {
					// Enemies spawn only while fewer than waveCursor - 1 columns hold one.
					if (busy >= waveCursor - 1) {
						return;
					}
					kind = 0;
				}
				spawnAt(randomRange(0, free), (short) kind);
			} else if ((free == waveCursor) && (remaining <= 0) && (remaining > -666)) {
				remaining = -666;
			}
		}
	}

	public static final void setTargetState(int index, short targetState) {
		short kind = objData[index + 0];
		if (targetState == 0) {
			// Entering state 0 sets the wait before attacking: the kind's table value for enemies,
			// or 16, 48 or 24 for items, plus 8 per difficulty step.
			objData[index + 4] = actorTable[objData[index + 8]];
			if (kind <= 4) {
				objData[index + 5] = actorTable[objData[index + 8] + 4];
			} else if (kind == 5) {
				objData[index + 5] = 16;
			} else if (kind == 6) {
				objData[index + 5] = 48;
			} else {
				objData[index + 5] = 24;
			}
			objData[index + 5] += 8 * difficulty;
		} else if (targetState == 1) {
			objData[index + 4] = (short) (actorTable[objData[index + 8]] + 1);
			// 255 keeps the attack from timing out. It ends through its frame count instead.
			objData[index + 5] = 255;
			objData[index + 6] = 0;
			objData[index + 7] = 0;
		} else if (targetState == 2) {
			objData[index + 4] = actorTable[objData[index + 8]];
			objData[index + 5] = 24;
		} else if (targetState == 3) {
			objData[index + 5] = 5;
		} else {
			objData[index + 0] = 0;
			objData[index + 5] = (short) randomRange(16, 64);
		}
		objData[index + 3] = targetState;
	}

	public static final void drawTargets() {
		for (int i = 0; i < waveIndex; i += 10) {
			if (objData[i + 0] != 0) {
				if (objData[i + 0] >= 5) {
					int item = objData[i + 0] - 5;
					// Items are centred on the column. They animate only while not leaving.
					drawItem(colRefs[objData[i + 1] * 3] - (hitBoxes[item << 1] >> 1), objData[i + 2], item, objData[i + 3] != 2);
				} else {
					int y = objData[i + 2];
					// Clip index 99 with its bottom at y + 1 hides the part of the target below
					// its cover. Lowered columns draw 16 pixels lower.
					customClip[3] = (short) (y + 1);
					if (objData[i + 9] != 0) {
						y += 16;
					}
					drawSpriteList(objData[i + 4], colRefs[objData[i + 1] * 3], y, 99);
				}
			}
		}
		if (!paused) {
			if (blinkCounter < 4) {
				blinkCounter++;
			} else {
				blinkCounter = 0;
			}
		}
	}

	public static final void spawnAt(int count, short kind) {
		// count picks the count-th empty column. The spawn subtracts the enemy kind's cost from
		// the budget.
		for (int i = 0; i < waveIndex; i += 10) {
			if (objData[i + 0] <= 0) {
				if (count == 0) {
					objData[i + 1] = (short) (i / 10);
					if (kind == 0) {
						objData[i + 0] = (short) randomRange(1, 4);
						objData[i + 8] = (short) ((objData[i + 0] - 1) * 5);
						remaining -= actorTable[(objData[i + 0] - 1) * 5 + 3];
					} else {
						objData[i + 0] = kind;
					}
					objData[i + 2] = colRefs[objData[i + 1] * 3 + 1];
					objData[i + 9] = colRefs[objData[i + 1] * 3 + 2];
					setTargetState(i, (short) 0);
					return;
				}
				count--;
			}
		}
	}

	public static final void throwShot(int index, int kind) {
		// The shot starts 9 pixels left of the column and 34 above the target, or 18 above on
		// lowered columns.
		grenades[index * 6 + 1] = (short) (colRefs[objData[index * 10 + 1] * 3] - 9);
		grenades[index * 6 + 2] = (short) (objData[index * 10 + 2] - 34);
		if (objData[index * 10 + 9] != 0) {
			grenades[index * 6 + 2] += 16;
		}
		grenades[index * 6 + 5] = 0;
		grenades[index * 6 + 0] = kind == 2 ? (short) 1 : (short) 2;
	}

	public static final void drawEnemyShots() {
		if (facingRight) {
			// On the blast's first tick, the position of every occupied column is recorded. A
			// grenade is spent only if at least one target was there.
			if (waveTimer == 0) {
				int hit = 0;
				for (int i = 0; i < colStart.length; i += 2) {
					if (objData[(i >> 1) * 10 + 0] != 0) {
						colStart[i] = colRefs[objData[(i >> 1) * 10 + 1] * 3];
						colStart[i + 1] = objData[(i >> 1) * 10 + 2];
						hit = 1;
					} else {
						colStart[i] = 0;
					}
				}
				if (hit != 0) {
					specialAmmo--;
					SoundPlayer.playTrack(6, false);
				}
			}
			for (int i = 0; i < colStart.length; i += 2) {
				if (colStart[i] > 0) {
					drawSpriteList(34 + waveTimer / 2, colStart[i], colStart[i + 1], 0);
				}
			}
			if (!paused) {
				waveTimer++;
			}
			if (waveTimer >= 12) {
				facingRight = false;
			} else if (waveTimer == 2) {
				for (int i = 0; i < colStart.length; i += 2) {
					hitObject((i >> 1) * 10, true);
				}
			}
		}
		for (int i = 0; i < animCounter; i += 6) {
			if (grenades[i + 0] != 0) {
				int sprite;
				int damage;
				if (grenades[i + 0] == 1) {
					grenades[i + 3] = grenades[i + 1];
					// Shots fall 5 pixels per frame. After more than 45 pixels (ten frames) they
					// hit the player: grenade shots with damage type 3, the others with type 2.
					grenades[i + 4] = (short) (grenades[i + 2] + grenades[i + 5]);
					sprite = 28;
					damage = 3;
				} else {
					grenades[i + 3] = grenades[i + 1];
					grenades[i + 4] = (short) (grenades[i + 2] + grenades[i + 5]);
					sprite = 31;
					damage = 2;
				}
				drawSpriteList(sprite + grenades[i + 5] / 16, grenades[i + 3], grenades[i + 4], 0);
				if (!paused) {
					grenades[i + 5] += 5;
				}
				if (grenades[i + 5] > 45) {
					SoundPlayer.playTrack(-1, true);
					hurtPlayer(damage);
					grenades[i + 0] = 0;
				}
			}
		}
	}

	public static final void hurtPlayer(int type) {
		int damage;
		// At difficulty 1 the damage is 12, 12, 8 and 25 for types 0, 1, 2 and other.
		switch (type) {
		case 0:
			damage = 15 - difficulty * 3;
			break;
		case 1:
			damage = 15 - difficulty * 3;
			break;
		case 2:
			damage = 10 - difficulty * 2;
			break;
		default:
			damage = 30 - difficulty * 5;
			break;
		}
		if (health <= 0) {
			return;
		}
		health -= damage;
		flashTimer = 6;
		if (health <= 0) {
			deathTimer = 32;
			SoundPlayer.playTrack(7, true);
		} else {
			SoundPlayer.playTrack(7, true);
		}
	}

	public static final void hitObject(int index, boolean shot) {
		if (objData[index + 0] == 0) {
			return;
		}
		// Items are collected unless already leaving. Enemies shot go to the hit state unless
		// already hit.
		if (objData[index + 0] >= 5) {
			if (objData[index + 3] >= 2) {
				return;
			}
			if (objData[index + 0] == 5) {
				health += 25 + difficulty * 5;
				if (health > 100) {
					health = 100;
				}
				SoundPlayer.playTrack(2, false);
			} else if (objData[index + 0] == 6) {
				ammo += 12;
				if (ammo > 50) {
					ammo = 50;
				}
				SoundPlayer.playTrack(3, false);
			} else {
				if (specialAmmo < 3) {
					specialAmmo++;
				}
				SoundPlayer.playTrack(3, false);
			}
			setTargetState(index, (short) 2);
		} else if (shot && (objData[index + 3] < 3)) {
			setTargetState(index, (short) 3);
		}
	}

	public static final void drawPlayerHud() {
		drawSpriteDirect(platformLevel ? 278 : 56, 4, 4, 0);
		int face;
		if (platformLevel) {
			face = (flashTimer > 0 ? 269 : 265) + player[22];
			if (scrollEnabled && (remaining > 0)) {
				// The arrow bobs 0 to 10 pixels: animCounter runs 0 to 18 in steps of 2, and the
				// offset is |counter - 10|.
				drawSpriteDirect(264, 211 + Math.abs(animCounter - 10), playerY - cameraY - 60, 0);
				if (!paused) {
					animCounter += 2;
				}
				if (animCounter >= 20) {
					animCounter -= 20;
				}
			}
		} else {
			face = flashTimer > 0 ? 21 : 20;
		}
		drawSpriteDirect(face, 10, 11, 0);
		if (meleeMode) {
			if (powerUp) {
				drawSpriteList(293, 63, 17, 0);
			}
		} else {
			int x = 58;
			int icon;
			if (platformLevel) {
				icon = 291;
			} else {
				icon = 63;
			}
			drawSpriteList(icon, x, 17, 0);
			drawHudNumber(x + 5, ammo);
			if (specialAmmo > 0) {
				int specialX = 125;
				drawSpriteList(icon + 1, specialX, 17, 0);
				drawHudNumber(specialX + 5, specialAmmo);
			}
		}
		int bar = platformLevel ? 279 : 57;
		drawSpriteDirect(bar, 45, 33, 0);
		if (platformLevel) {
			health = player[24];
		}
		// Rounds up to the 112-pixel bar: health 50 gives 56 pixels and health 1 gives 2.
		int width = (health * 112 + 99) / 100;
		graphics.setClip(51, 36, width, 3);
		drawSprite(bar + 1, 51, 36, 0);
		if (deathTimer == 0) {
			if (paused) {
				resetClip();
				graphics.setColor(10036238);
				int boxHalf = (lineWidth(27) >> 1) + 8;
				graphics.fillRoundRect(120 - boxHalf, 148, boxHalf << 1, 24, 8, 8);
				graphics.setColor(721408);
				graphics.drawRoundRect(120 - boxHalf, 148, boxHalf << 1, 23, 8, 8);
				drawTextAt(27, 120, 160, 5, 0);
			}
			drawTextAt(paused ? 28 : 27, 3, 316, 8, 0);
			drawTextAt(22, 236, 316, 10, 0);
		} else if ((platformLevel && (deathTimer <= 28)) || (!platformLevel && (deathTimer <= 80))) {
			drawPopup(false);
		}
	}

	public static final void drawHudNumber(int x, int number) {
		int firstDigit = platformLevel ? 294 : 53;
		// Two digits for 10 to 99. Ammo is capped at 50.
		if (number > 9) {
			drawSpriteList(firstDigit + number / 10, x, 17, 0);
			drawSpriteList(firstDigit + number % 10, x + 10, 17, 0);
		} else {
			drawSpriteList(firstDigit + number, x, 17, 0);
		}
	}

	public static final void runStateTask() {
		switch (pendingTask) {
		case 10:
			releaseAll();
			// Levels 0 to 7 are played, with progress saved on entering any level after the first.
			// Past level 7 the save is deleted and the ending starts.
			if (level < 8) {
				if (level > 0) {
					saveGame();
				}
				loadLevel();
				break;
			}
			deleteRecordStore("SG");
			menuTextBase = 3;
			menuIndex = 0;
			nextState = 30;
			break;
		case 11:
			level++;
			// The popup is drawn in this frame and the load runs in the next, so the popup stays
			// on screen during loading.
			drawPopup(true);
			pendingTask = 10;
			break;
		case 12:
			releaseAll();
			deleteRecordStore("SG");
			menuTextBase = 3;
			nextState = 5;
			break;
		case 13:
			drawPopup(true);
			pendingTask = 14;
			break;
		case 14:
			resetGame(true);
			break;
		default:
			break;
		}
	}

	public static final void drawItem(int x, int y, int type, boolean animated) {
		byte width;
		int sprite;
		if (platformLevel) {
			// Scrolling-level item types start at 7, stage item types at 0. Each picks an animated
			// frame from a cycle counter.
			width = hitBoxes[type - 7 << 1];
			if (type == 8) {
				sprite = 279 + (itemAnimA >> 1);
			} else if (type == 9) {
				sprite = 265 + (itemAnimB >> 1);
			} else if (type == 10) {
				sprite = 274 + (itemAnimB >> 1);
			} else {
				sprite = 270 + (itemAnimA >> 1);
			}
		} else {
			width = hitBoxes[type << 1];
			if (type == 0) {
				sprite = 49 + (!animated ? 0 : itemAnimA >> 1);
			} else if (type == 1) {
				sprite = 44 + (!animated ? 0 : itemAnimB >> 1);
			} else {
				sprite = 40 + (!animated ? 0 : itemAnimA >> 1);
			}
		}
		drawSpriteList(sprite, x + (width >> 1), y, 0);
	}

	public static final void animateItems() {
		// Counter A gives four frames and counter B five, each frame shown for two ticks.
		itemAnimA++;
		itemAnimB++;
		if (itemAnimA >= 8) {
			itemAnimA = 0;
		}
		if (itemAnimB >= 10) {
			itemAnimB = 0;
		}
	}
}
