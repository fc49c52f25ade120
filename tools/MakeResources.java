/*
 * Builds each resource in memory with AWT drawing and DataOutputStream, whose multi-byte values
 * are big-endian, and saves it under the output folder. Pictures are bundled by pack into
 * offset-indexed containers, and the glyph order fixed in writeFontAndTexts is what the byte codes
 * in the text file refer to. The sprite tables do not draw into files: place paints each part onto
 * one of thirteen shared sheet images and records where it landed. Both tables must therefore be
 * built before writeSheets crops, mirrors and packs those sheets, which is the order main follows.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

// Writes every resource file the game opens (see the README): placeholder
// pictures in flat colours, the bitmap font, the texts, the sprite tables,
// the level data and tables, and one-note MIDI tracks.
// Run from the repository root: java tools/MakeResources.java [outputFolder]
public class MakeResources {

	/**
	 * Output folder, set by main before anything is written.
	 */
	static File out;
	/**
	 * Sheet images by sheet number: place creates each on first use, and writeSheets replaces them
	 * with cropped or mirrored copies.
	 */
	static BufferedImage[] sheets = new BufferedImage[13];
	/**
	 * Shelf packing state per sheet, advanced by place; the used height becomes the cropped height
	 * in writeSheets.
	 */
	static int[][] shelf = new int[13][4]; // x, y, row height, used height
	/**
	 * Right edge (exclusive) of the widest row on each sheet, which becomes the cropped width.
	 */
	static int[] maxX = new int[13];

	public static void main(String[] args) throws Exception {
		// Set before any image is drawn, so the AWT drawing works without a display.
		System.setProperty("java.awt.headless", "true");
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();
		writeMenuPictures();
		writeFontAndTexts();
		// Building the tables paints their sprites onto the shared sheets, so writeSheets can only
		// run after both.
		Table c1 = platformSprites();
		Table c2 = stageSprites();
		write("c1", c1.bytes());
		write("c2", c2.bytes());
		writeSheets();
		writeLevels();
		writeTables();
		for (int i = 0; i < 8; i++) {
			// Eight one-note tracks, 0.mid to 7.mid; the file's index picks its note from the
			// inline array, so 2.mid plays note 60.
			write(i + ".mid", midi(new int[] { 72, 48, 60, 67, 64, 55, 43, 40 }[i]));
		}
	}

	// ---- files -------------------------------------------------------------

	static void write(String name, byte[] data) throws IOException {
		// Replaces any file of the same name in the output folder.
		FileOutputStream fo = new FileOutputStream(new File(out, name));
		fo.write(data);
		fo.close();
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	// int (unused) · ushort count · int offsets[count + 1] · the PNG files
	static byte[] pack(List<BufferedImage> images) throws IOException {
		List<byte[]> pngs = new ArrayList<byte[]>();
		for (BufferedImage img : images) {
			pngs.add(png(img));
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		d.writeInt(0);
		d.writeShort(pngs.size());
		// Offsets count PNG bytes from the start of the picture data, starting at zero, so picture
		// i runs from offsets[i] to offsets[i + 1]; PNGs of 100 and 50 bytes give 0, 100, 150.
		int offset = 0;
		d.writeInt(0);
		for (byte[] p : pngs) {
			offset += p.length;
			d.writeInt(offset);
		}
		for (byte[] p : pngs) {
			d.write(p);
		}
		return bo.toByteArray();
	}

	/**
	 * Color(int) ignores the top byte, so the whole picture is filled opaque.
	 */
	static BufferedImage flat(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/**
	 * Antialiasing off keeps glyphs in the single drawing colour with no blended edge pixels;
	 * callers may replace the font afterwards.
	 */
	static Graphics2D text(BufferedImage img, int size) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		return g;
	}

	/**
	 * Standard MIDI file, format 0, one track, 96 ticks per quarter note.
	 */
	static byte[] midi(int note) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		// Each event is preceded by its delta time: program change to program 0 on channel 0,
		// note-on at velocity 100, note-off 96 ticks (one quarter note) later, then the
		// end-of-track meta event.
		byte[] track = { 0, (byte) 0xC0, 0, 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0,
				(byte) 0xFF, 0x2F, 0 };
		d.writeBytes("MTrk");
		d.writeInt(track.length);
		d.write(track);
		return bo.toByteArray();
	}

	// ---- menu pictures: n ----------------------------------------------------

	static void writeMenuPictures() throws IOException {
		// The add order fixes the picture numbers in "n": 0 splash, 1 menu background, 2 scroll
		// bar arrows, 3 menu arrows.
		List<BufferedImage> n = new ArrayList<BufferedImage>();
		BufferedImage splash = flat(240, 320, 0x1B2A4A);
		Graphics2D g = text(splash, 20);
		g.setColor(Color.WHITE);
		g.drawString("COMMANDO", 68, 150);
		n.add(splash);
		BufferedImage menu = flat(240, 320, 0x3A1A0A);
		g = text(menu, 20);
		g.setColor(new Color(0xFFD080));
		g.drawString("COMMANDO", 68, 120);
		n.add(menu);
		n.add(arrows(6, true));
		n.add(arrows(11, false));
		write("n", pack(n));
	}

	// four 7-px frames: scroll bar (down, up, down lit, up lit); menu (left, right, left lit, right lit)
	static BufferedImage arrows(int h, boolean vertical) {
		// Four 7-px frames side by side, so frame f starts at x = 7f.
		BufferedImage img = new BufferedImage(28, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int f = 0; f < 4; f++) {
			int x = f * 7;
			// Frames 0 and 1 in the pale colour, 2 and 3 in the lit one.
			g.setColor(new Color(f < 2 ? 0xFFE0A0 : 0xFF6030));
			boolean first = f % 2 == 0;
			if (vertical) {
				// Even frames point down (flat edge on top, tip at the bottom centre x + 3), odd
				// frames point up.
				g.fillPolygon(new int[] { x, x + 7, x + 3 }, first ? new int[] { 0, 0, h } : new int[] { h, h, 0 }, 3);
			} else {
				// Even frames point left with the tip at the frame's left edge, odd frames point
				// right; the tip sits at half height.
				g.fillPolygon(first ? new int[] { x + 7, x + 7, x } : new int[] { x, x, x + 7 },
						new int[] { 0, h, h / 2 }, 3);
			}
		}
		g.dispose();
		return img;
	}

	// ---- font and texts: f0.png, f0.def, t0 --------------------------------------

	static final String[] TEXTS = {
			/* 0 */ "HOW TO PLAY\nFight your way through eight levels and reach the exit at the end of each one. "
					+ "Walk with 4 and 6 or the arrow keys.\n"
					+ "On the first two levels you fight bare-handed: 5 punches, 2 or up blocks. Enemies in reach lose health "
					+ "and fall. A power-up makes your blows stronger.\n"
					+ "From the third level on you carry a gun with limited ammo: 5 fires ahead, 1 3 7 9 fire diagonally and "
					+ "2 fires up. Down or 8 crouches under shots and 0 throws a grenade. Crates stop bullets and grenades.\n"
					+ "Enemies walk in, shoot, throw grenades and knives or fight hand to hand, and a turret aims at you. "
					+ "When a wave of enemies locks the screen, beat them all and follow the arrow on.\n"
					+ "Stand on a lift and press 2 or 8 to ride it up or down.\n"
					+ "Pick up health, ammo and grenades on the way. The face and the bar in the corner show your health.\n"
					+ "On the shooting stages 4 and 6 move the sight between the positions and 5 fires. Targets rise, "
					+ "shoot or throw at you and drop back. Shoot the pickups to take them. 0 sets off a bomb that hits every "
					+ "position. The stage ends when its targets are used up.\n"
					+ "The left soft key pauses the game and the right soft key leaves it for the menu, where Continue "
					+ "takes you back. From the second level on the game is saved when a level starts.\n"
					+ "Sound and vibration can be turned on or off in the options.",
			/* 1 */ "The last enemy falls and the city is quiet again. You walk out of the smoke with empty pockets and a heavy step, "
					+ "but the mission is over. The hostages are free, the weapons are gone and the general will never give another order. "
					+ "Back at the base nobody asks how you did it. They only hand you a cup of coffee and a week of leave. "
					+ "You sleep for two days. When you wake up the phone is ringing again. Somewhere another mission is waiting, "
					+ "another city, another long night. But that is a story for another day. Thank you for playing.",
			/* 2 */ "Continue", "New game", "Options", "Help", "About", "Exit",
			/* 8 */ "Code", "The game's developers", "MicroEmulator host",
			/* 11 */ "Pictures and sound", "Placeholders", "made by the developers",
			/* 14 */ "Sound", "On", "Off", "Vibration",
			/* 18 */ "Difficulty", "Easy", "Normal", "Hard",
			/* 22 */ "Back", "Select", "Change", "Menu", "Loading...", "Pause", "Resume",
			/* 29 */ "Health", "Ammo", "Grenade",
			/* 32 */ "THE END", "",
			/* 34 */ "COMMANDO", "A game for Nokia phones", "Version 1.0",
			/* 37 */ "You are dead" };

	static String charset;

	static void writeFontAndTexts() throws IOException {
		// A TreeSet drops duplicates and sorts by char code, so glyph numbers follow code order.
		TreeSet<Character> chars = new TreeSet<Character>();
		for (String t : TEXTS) {
			for (char c : t.toCharArray()) {
				// Space and newline get no glyph: t0 gives them their own codes and f0.def gives
				// the space its width.
				if (c != ' ' && c != '\n') {
					chars.add(c);
				}
			}
		}
		// Digits are always in the set, whether or not a text uses them.
		for (char c = '0'; c <= '9'; c++) {
			chars.add(c);
		}
		StringBuilder sb = new StringBuilder();
		for (char c : chars) {
			sb.append(c);
		}
		charset = sb.toString();
		int count = charset.length();
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		// text() is called for its antialiasing setting; its bold font is replaced by the plain
		// 8-px one.
		Graphics2D g = text(img, 9);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.WHITE);
		byte[] gx = new byte[count], gy = new byte[count], gw = new byte[count];
		int x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			char c = charset.charAt(i);
			int w = fm.charWidth(c);
			// A glyph that would cross the 128-px edge starts a new row 10 px lower: a 9-px cell
			// plus a 1-px gap.
			if (x + w > 128) {
				x = 0;
				y += 10;
			}
			// Clipping to the glyph's 9-px cell keeps it from spilling onto its neighbours; the
			// baseline is 7 px below the cell top.
			g.setClip(x, y, w, 9);
			g.drawString(String.valueOf(c), x, y + 7);
			gx[i] = (byte) x;
			gy[i] = (byte) y;
			gw[i] = (byte) w;
			// One blank column separates glyphs.
			x += w + 1;
		}
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// The image is cut to the rows used, y + 10 px high; glyphs reaching a third row (y 20)
		// give 30 px.
		ImageIO.write(img.getSubimage(0, 0, 128, y + 10), "png", bo);
		write("f0.png", bo.toByteArray());
		bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		// Column layout: the glyph count, then every x, every y and every width, each array in
		// glyph order, then three metrics.
		d.writeByte(count);
		d.write(gx);
		d.write(gy);
		d.write(gw);
		d.writeByte(9); // font height
		d.writeByte(3); // space width
		d.writeByte(0); // char spacing: each character advances width + 1
		write("f0.def", bo.toByteArray());

		bo = new ByteArrayOutputStream();
		d = new DataOutputStream(bo);
		// Characters are encoded into body first, so each text's start offset is known when it is
		// written.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The count is one more than the number of texts, the last entry being an empty text that
		// starts and ends at the body's end; each entry ends where the next starts, so the offset
		// table holds count + 1 values.
		d.writeShort(TEXTS.length + 1);
		for (String t : TEXTS) {
			d.writeShort(body.size());
			for (char c : t.toCharArray()) {
				// Each character becomes its charset index; space is written as -1 and newline as
				// -2, which the byte holds as 0xFF and 0xFE.
				body.write(c == ' ' ? -1 : c == '\n' ? -2 : charset.indexOf(c));
			}
		}
		d.writeShort(body.size());
		d.writeShort(body.size());
		d.write(body.toByteArray());
		write("t0", bo.toByteArray());
	}

	// ---- sprite sheets: p -----------------------------------------------------

	interface Painter {
		/**
		 * Paints the rectangle place reserved for it, given in sheet coordinates.
		 */
		void paint(Graphics2D g, int x, int y, int w, int h);
	}

	/**
	 * Painter that fills its whole rectangle with one opaque colour.
	 */
	static Painter fill(final int rgb) {
		return new Painter() {
			public void paint(Graphics2D g, int x, int y, int w, int h) {
				g.setColor(new Color(rgb));
				g.fillRect(x, y, w, h);
			}
		};
	}

	// places a w×h picture on a sheet; its corner must stay within 0..127 (bytes)
	static int[] place(int sheet, int w, int h, Painter p) {
		// Sheets start at 256 px square; writeSheets crops them to the used area.
		if (sheets[sheet] == null) {
			sheets[sheet] = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		}
		int[] s = shelf[sheet];
		// Wraps when the corner has passed 127 or the picture would cross the right edge, starting
		// a new row one pixel below the tallest picture in the current one. Only the corner is
		// limited, so a picture starting at x 127 still reaches to 255. After a 12×39 part at (0,
		// 0) the next goes to (13, 0); if 39 is that row's tallest, the next row begins at y 40.
		if (s[0] > 127 || s[0] + w > 256) {
			s[0] = 0;
			s[1] += s[2] + 1;
			s[2] = 0;
		}
		// A row cannot start below 127 because y is stored as a byte; the exception ends the run.
		if (s[1] > 127) {
			throw new IllegalStateException("sheet " + sheet + " is full");
		}
		// Recorded before the cursor moves; Table.sprite stores this {sheet, x, y} with the width
		// and height.
		int[] at = { sheet, s[0], s[1] };
		Graphics2D g = sheets[sheet].createGraphics();
		p.paint(g, s[0], s[1], w, h);
		g.dispose();
		// One-pixel gap between neighbours in a row.
		s[0] += w + 1;
		s[2] = Math.max(s[2], h);
		s[3] = Math.max(s[3], s[1] + h);
		maxX[sheet] = Math.max(maxX[sheet], at[1] + w);
		return at;
	}

	static void writeSheets() throws IOException {
		List<BufferedImage> p = new ArrayList<BufferedImage>();
		// Cropping comes first, so the mirroring below flips only the used area.
		for (int i = 0; i < 13; i++) {
			if (sheets[i] != null) {
				sheets[i] = sheets[i].getSubimage(0, 0, maxX[i], shelf[i][3]);
			}
		}
		for (int i = 0; i < 2; i++) { // actor sheets drawn mirrored come six slots later
			BufferedImage src = sheets[i];
			BufferedImage m = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < src.getHeight(); y++) {
				for (int x = 0; x < src.getWidth(); x++) {
					// Pixel x lands at width - 1 - x, so a part at x with width w sits at width -
					// x - w on the mirrored sheet; this relies on sheets 0 and 1 existing, which
					// platformSprites ensures.
					m.setRGB(src.getWidth() - 1 - x, y, src.getRGB(x, y));
				}
			}
			sheets[i + 6] = m;
		}
		for (int i = 0; i < 13; i++) {
			// Unused sheet numbers get an 8×8 grey filler so every sheet keeps its index in "p".
			p.add(sheets[i] != null ? sheets[i] : flat(8, 8, 0x808080));
		}
		write("p", pack(p));
	}

	// ---- sprite tables: c1, c2 ---------------------------------------------------

	static class Table {
		/**
		 * Sprite slots as {sheet, x, y, w, h}; bytes writes empty slots as zeros.
		 */
		int[][] sprites;
		/**
		 * Slots that auto-allocation in sprite skips, because the caller assigns them by number.
		 */
		boolean[] reserved;
		/**
		 * Lowest slot auto-allocation has not yet passed; it only moves forward.
		 */
		int nextSprite;
		/**
		 * Flat store of {sprite, x, y} parts; each list ends with a sprite -1 terminator, and
		 * entry 0 is an empty list that every frame never set points at.
		 */
		List<int[]> parts = new ArrayList<int[]>();
		/**
		 * For each frame, the index in parts where its list starts; the default 0 is the empty
		 * frame.
		 */
		int[] frames;
		/**
		 * List name to start index, so each name is stored only once.
		 */
		Map<String, Integer> lists = new HashMap<String, Integer>();

		Table(int spriteCount, int frameCount, int[] reservedSprites) {
			sprites = new int[spriteCount][];
			reserved = new boolean[spriteCount];
			for (int r : reservedSprites) {
				reserved[r] = true;
			}
			frames = new int[frameCount];
			parts.add(new int[] { -1, 0, 0 }); // the empty frame
		}

		int sprite(int index, int[] at, int w, int h) {
			if (index < 0) {
				// Index -1 means the next slot that is neither reserved nor filled.
				while (reserved[nextSprite] || sprites[nextSprite] != null) {
					nextSprite++;
				}
				index = nextSprite;
			}
			// An explicit index overwrites whatever the slot held.
			sprites[index] = new int[] { at[0], at[1], at[2], w, h };
			return index;
		}

		int sprite(int index, int sheet, int w, int h, Painter p) {
			return sprite(index, place(sheet, w, h, p), w, h);
		}

		// a part list: sprite, x, y triples; frames with the same list share it
		int list(String name, int... spx) {
			Integer start = lists.get(name);
			// A name already stored returns its first start and ignores the new triples, so a name
			// must always be given the same parts; list("tree", canopy, 0, 0, trunk, 22, 47)
			// stores two parts and a terminator.
			if (start == null) {
				start = parts.size();
				for (int i = 0; i < spx.length; i += 3) {
					parts.add(new int[] { spx[i], spx[i + 1], spx[i + 2] });
				}
				parts.add(new int[] { -1, 0, 0 });
				lists.put(name, start);
			}
			return start;
		}

		void frame(int f, int start) {
			frames[f] = start;
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bo);
			// Written field by field, not sprite by sprite: all sheet numbers, then all x, y,
			// widths and heights, one byte each.
			d.writeShort(sprites.length);
			for (int field = 0; field < 5; field++) {
				for (int[] s : sprites) {
					d.writeByte(s == null ? 0 : s[field]);
				}
			}
			d.writeShort(frames.length);
			for (int f : frames) {
				d.writeShort(f);
			}
			// Parts are also written field by field: sprite numbers as shorts (the -1 terminator
			// as 0xFFFF), then x and y offsets as signed bytes.
			d.writeShort(parts.size());
			for (int field = 0; field < 3; field++) {
				for (int[] part : parts) {
					if (field == 0) {
						d.writeShort(part[0]);
					} else {
						d.writeByte(part[field]);
					}
				}
			}
			return bo.toByteArray();
		}
	}

	// actor poses, facing right, feet at (0, 0)
	static final String[] POSES = { "stand", "walkA", "walkB", "crouch", "shoot0", "shoot1", "shoot2", "shoot3",
			"shoot4", "cshoot0", "cshoot1", "cshoot2", "cshoot3", "cshoot4", "throw", "cthrow", "punch", "punch2",
			"block", "hurt", "dead", "melee", "mwalkA", "mwalkB" };
	/**
	 * Gun part for aims 0..4: x and y from the feet, then its kind (below). The pose name's last
	 * digit picks the row, so "shoot3" puts the diagonal gun at (5, -26).
	 */
	static final int[][] GUN = { { 2, -46, 0 }, { 5, -40, 2 }, { 6, -33, 1 }, { 5, -26, 2 }, { 2, -24, 0 } };

	// gun kinds: 0 vertical, 1 horizontal, 2 diagonal
	// the part list of each pose, by name
	static Map<String, Integer> actor(Table t, int sheet, String name, int colour, int[] gear, boolean turret) {
		Map<String, Integer> a = new HashMap<String, Integer>();
		// Halfway between the colour and white; clearing each channel's low bit stops the halving
		// from carrying a bit into the next channel. 0x2050E0 halves to 0x102870, and adding
		// 0x7F7F7F gives 0x8FA7EF.
		int pale = (colour & 0xFEFEFE) / 2 + 0x7F7F7F;
		// A turret is a 14×18 block and reuses it for crouching; other actors are 12 px wide, 39
		// px tall standing and 28 px crouched.
		int body = t.sprite(-1, sheet, turret ? 14 : 12, turret ? 18 : 39, fill(colour));
		int crouch = turret ? body : t.sprite(-1, sheet, 12, 28, fill(colour));
		int hurt = t.sprite(-1, sheet, turret ? 14 : 12, turret ? 18 : 39, fill(pale));
		int dead = t.sprite(-1, sheet, turret ? 16 : 30, 8, fill(pale));
		// Top-left of the standing body relative to the feet, which centres it horizontally.
		int[] top = turret ? new int[] { -7, -18 } : new int[] { -6, -39 };
		// Unpacks the eight gear sprites in the order gear() creates them.
		int visor = gear[0], gunV = gear[1], gunH = gear[2], gunD = gear[3], fist = gear[4], shield = gear[5],
				nade = gear[6], foot = gear[7];
		// Standing body plus the visor 4 px below the body's top.
		int[] standParts = { body, top[0], top[1], visor, 2, top[1] + 4 };
		for (String p : POSES) {
			int[] extra;
			int[] base = standParts;
			if (p.startsWith("walk") || p.startsWith("mwalk")) {
				extra = new int[] { foot, p.endsWith("A") ? 3 : -8, -3 };
				if (p.startsWith("mwalk")) {
					extra = new int[] { foot, extra[1], -3, fist, 4, -27 };
				}
			} else if (p.startsWith("shoot") || p.startsWith("cshoot")) {
				int[] gun = GUN[p.charAt(p.length() - 1) - '0'];
				int sprite = gun[2] == 0 ? gunV : gun[2] == 1 ? gunH : gunD;
				// Crouched shots drop the gun 11 px, the difference between the 39-px standing and
				// 28-px crouched body.
				int dy = p.startsWith("c") && !turret ? 11 : 0;
				if (turret) {
					// A turret's gun is lowered 28 px onto its 18-px body, so the highest aim
					// lands at y -18.
					extra = new int[] { sprite, gun[0], gun[1] + 28 };
				} else {
					extra = new int[] { sprite, gun[0], gun[1] + dy };
				}
				if (p.startsWith("c") && !turret) {
					base = new int[] { crouch, -6, -28, visor, 2, -24 };
				}
			} else if (p.equals("crouch") || p.equals("cthrow")) {
				base = turret ? standParts : new int[] { crouch, -6, -28, visor, 2, -24 };
				extra = p.equals("cthrow") ? new int[] { nade, 4, -33 } : new int[0];
			} else if (p.equals("throw")) {
				extra = new int[] { nade, 4, -44 };
			} else if (p.startsWith("punch")) {
				extra = new int[] { fist, 6, p.equals("punch") ? -30 : -34 };
			} else if (p.equals("block")) {
				extra = new int[] { shield, 6, -36 };
			} else if (p.equals("melee")) {
				extra = new int[] { fist, 4, -27 };
			} else if (p.equals("hurt")) {
				base = new int[] { hurt, top[0], top[1] };
				extra = new int[0];
			} else if (p.equals("dead")) {
				base = new int[] { dead, turret ? -8 : -15, -8 };
				extra = new int[0];
			} else {
				extra = new int[0];
			}
			// Base parts first, so the extras are drawn over them.
			int[] all = new int[base.length + extra.length];
			System.arraycopy(base, 0, all, 0, base.length);
			System.arraycopy(extra, 0, all, base.length, extra.length);
			// The actor name prefix keeps each actor's lists apart, since Table.list returns any
			// name it already holds.
			a.put(p, t.list(name + p, all));
		}
		return a;
	}

	static int[] gear(Table t, int sheet) {
		// Order: visor, vertical gun, horizontal gun, diagonal gun, fist, shield, grenade, foot,
		// the order actor unpacks.
		return new int[] { t.sprite(-1, sheet, 3, 3, fill(0x101010)), t.sprite(-1, sheet, 3, 10, fill(0x303030)),
				t.sprite(-1, sheet, 10, 3, fill(0x303030)), t.sprite(-1, sheet, 5, 5, fill(0x303030)),
				t.sprite(-1, sheet, 6, 5, fill(0xF0C090)), t.sprite(-1, sheet, 3, 18, fill(0x90A0FF)),
				t.sprite(-1, sheet, 4, 4, fill(0x206020)), t.sprite(-1, sheet, 5, 3, fill(0x202020)) };
	}

	// player frames, by offset from the character's base (see setPlayerFrame, updatePlayer)
	static String playerPose(int o) {
		// Tests run in order, so 5 and 6 are walking before the 7..14 range. 1..4 give shoot0..3;
		// 7..14 give each of shoot0..3 twice (9 → (9 - 7) / 2 = 1 → shoot1); 15..18 throw; 20..23
		// crouched shots; 24..27 crouched throw; 29, 30 and 32 dead; 38..40 punch; 41 and above
		// punch2.
		if (o == 0) return "stand";
		if (o == 5) return "walkA";
		if (o == 6) return "walkB";
		if (o <= 4) return "shoot" + (o - 1);
		if (o <= 14) return "shoot" + (o - 7) / 2;
		if (o <= 18) return "throw";
		if (o == 19) return "crouch";
		if (o <= 23) return "cshoot" + (o - 20);
		if (o <= 27) return "cthrow";
		if (o == 28 || o == 31) return "hurt";
		if (o <= 32) return "dead";
		if (o == 33) return "melee";
		if (o <= 35) return o == 34 ? "mwalkA" : "mwalkB";
		if (o == 36) return "hurt";
		if (o == 37) return "block";
		return o <= 40 ? "punch" : "punch2";
	}

	// enemy frames, by offset from the kind's block (frameTable: 0 idle, 4 attack, 14 crouched attack,
	// 21 walking attack, 25 dying)
	static String enemyPose(int kind, int o) {
		if (o == 0) return "stand";
		if (o <= 2) return o == 1 ? "walkA" : "walkB";
		if (o == 3) return "crouch";
		// Attack range, a = o - 4: 6 blocks and 7 is hurt for every kind; kind 4, built as the
		// turret, maps 0..3 to shoot3, shoot0, shoot1, shoot2; kind 0 alternates punches; kinds 2
		// and 3 throw; the rest shoot with the aim capped at 4 (a 9 → shoot4).
		if (o <= 13) {
			int a = o - 4;
			if (a == 6) return "block";
			if (a == 7) return "hurt";
			if (kind == 4 && a < 4) return "shoot" + new int[] { 3, 0, 1, 2 }[a];
			if (kind == 0) return a % 2 == 0 ? "punch" : "punch2";
			if (kind == 2 || kind == 3) return "throw";
			return "shoot" + Math.min(a, 4);
		}
		// Crouched attacks cap the aim the same way (o 20 → cshoot4).
		if (o <= 20) return kind == 2 || kind == 3 ? "cthrow" : "cshoot" + Math.min(o - 14, 4);
		if (o <= 24) return "shoot2";
		// Offsets 25 and 28 are hurt, all others from 26 to 31 dead.
		return o == 25 || o == 28 ? "hurt" : "dead";
	}

	/**
	 * Kind k's frame block starts at 304 + 32k, so kind 2 starts at 368.
	 */
	static final int ENEMY_FRAMES = 304, ENEMY_BLOCK = 32;

	static Table platformSprites() {
		// 528 frames: 304 plus seven blocks of 32. The reserved slots are the ones this method
		// assigns by number below; all other sprites are auto-allocated.
		Table t = new Table(281, ENEMY_FRAMES + 7 * ENEMY_BLOCK, new int[] { 218, 219, 220, 221, 222, 223, 242, 243,
				244, 245, 246, 247, 248, 249, 250, 251, 252, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268,
				269, 270, 271, 272, 278, 279, 280 });
		int[] playerGear = gear(t, 0);
		// Character frame blocks 0..43, 129..172, 44..87 and 88..128: character 3 has only 41
		// frames, and together they cover 0..172 without overlap.
		int[] bases = { 0, 129, 44, 88 };
		int[] playerColours = { 0x2050E0, 0x20A040, 0x20A0C0, 0x8040C0 };
		for (int c = 0; c < 4; c++) {
			Map<String, Integer> a = actor(t, 0, "p" + c, playerColours[c], playerGear, false);
			int end = c == 3 ? 129 : bases[c] + 44;
			for (int f = bases[c]; f < end; f++) {
				t.frame(f, a.get(playerPose(f - bases[c])));
			}
		}
		int[] enemyGear = gear(t, 1);
		int[] enemyColours = { 0x906030, 0x707020, 0xE08020, 0x909090, 0x404848, 0xA02040, 0x601010 };
		// Kind 4 is built as a turret.
		for (int k = 0; k < 7; k++) {
			Map<String, Integer> a = actor(t, 1, "e" + k, enemyColours[k], enemyGear, k == 4);
			for (int o = 0; o < ENEMY_BLOCK; o++) {
				t.frame(ENEMY_FRAMES + k * ENEMY_BLOCK + o, a.get(enemyPose(k, o)));
			}
		}
		// objects, scenery and bullets on sheet 2, the HUD on sheet 8, frames of effects and items on sheet 5
		int s = 2;
		t.sprite(218, s, 24, 24, box(0x9A6A30, 0x5A3A10));
		t.sprite(223, s, 24, 40, box(0x20C020, 0xF0F0F0));
		// Slots 219..222 share 218's array, so they draw the same crate.
		for (int i = 219; i <= 222; i++) {
			t.sprites[i] = t.sprites[218];
		}
		int[] w = { 2, 4, 8, 4, 2, 4, 8, 4, 2 }, h = { 8, 4, 2, 4, 8, 4, 2, 4, 8 };
		// One 8×8 square is painted once; bullet sprites 242..250 take rectangles of different
		// shapes (2×8, 4×4, 8×2) from its top-left corner.
		int[] small = place(s, 8, 8, fill(0xFFFF60));
		for (int d = 0; d < 9; d++) {
			t.sprite(242 + d, small, w[d], h[d]);
		}
		t.sprite(251, s, 8, 3, fill(0xE0E0F0));
		t.sprites[252] = t.sprites[251];
		t.sprite(257, s, 1, 15, fill(0x604020));
		t.sprite(258, s, 7, 15, fill(0x806040));
		// Only the lower six rows of the 13-px sprite are painted; the rest stays transparent.
		t.sprite(259, s, 36, 13, new Painter() {
			public void paint(Graphics2D g, int x, int y, int w, int h) {
				g.setColor(new Color(0xC0C0C0));
				g.fillRect(x, y + 7, w, 6);
			}
		});
		t.sprite(260, s, 15, 19, fill(0x408040));
		t.sprite(261, s, 31, 56, box(0x705030, 0x402010));
		t.sprite(262, s, 20, 12, fill(0x30A030));
		t.sprite(263, s, 12, 9, fill(0xA0A0A0));
		t.sprite(264, s, 20, 9, new Painter() {
			public void paint(Graphics2D g, int x, int y, int w, int h) {
				g.setColor(new Color(0xFFE000));
				// Right-pointing arrow: a shaft from y + 3 to y + 5, widening to a head from y to
				// y + 8 with its tip at (x + 20, y + 4).
				g.fillPolygon(new int[] { x, x + 12, x + 12, x + 20, x + 12, x + 12, x },
						new int[] { y + 3, y + 3, y, y + 4, y + 8, y + 5, y + 5 }, 7);
			}
		});
		s = 8;
		// Faces 265..272: the four character colours, then four red ones.
		for (int c = 0; c < 8; c++) {
			t.sprite(265 + c, s, 24, 22, fill(c < 4 ? playerColours[c] : 0xE02020));
		}
		hud(t, s, 278);
		s = 5;
		// Frames from here: 255..257, blast 259..264, 265..269, pickups 270..282, 283..286, the
		// tree 287, 288..290, icons 291..293 and digits 294..303, just below the first enemy frame
		// 304; frame 258 is never set and shows the empty frame.
		frames(t, s, 255, 3, 0x206020, 4, 4, -2, -2, 1);
		blast(t, s, 259);
		frames(t, s, 265, 5, 0xFF40FF, 12, 12, -6, -12, 2);
		pickups(t, s, 270);
		frames(t, s, 283, 4, 0xFFFFA0, 6, 6, -3, -3, 1);
		int canopy = t.sprite(-1, s, 53, 47, fill(0x206020));
		int trunk = t.sprite(-1, s, 9, 60, fill(0x603010));
		// Canopy and trunk drawn as one frame, the trunk 22 px in and starting at the canopy's
		// bottom edge (47).
		t.frame(287, t.list("tree", canopy, 0, 0, trunk, 22, 47));
		frames(t, s, 288, 3, 0xFF8000, 11, 11, -6, -11, 3);
		s = 8;
		t.frame(291, t.list("ammoIcon", t.sprite(-1, s, 8, 8, fill(0xE0C020)), 0, -3));
		t.frame(292, t.list("nadeIcon", t.sprite(-1, s, 8, 8, fill(0x40C040)), 0, -3));
		t.frame(293, t.list("powerIcon", t.sprite(-1, s, 8, 8, fill(0xFF40FF)), 0, -3));
		digits(t, s, 294);
		return t;
	}

	// n frames of one w×h part; every other frame lighter when blink is 2, hue steps when 3
	static void frames(Table t, int sheet, int first, int n, int rgb, int w, int h, int x, int y, int shades) {
		// Shade 0 is the colour itself; each shade adds half the way to white when odd and
		// 0x202000 per pair. Shade 2 of 0xFF8000 is 0x7F4000 + 0x202000 = 0x9F6000.
		int[] sprites = new int[shades];
		for (int i = 0; i < shades; i++) {
			sprites[i] = t.sprite(-1, sheet, w, h, fill(i == 0 ? rgb : (rgb & 0xFEFEFE) / 2 + 0x7F7F7F * (i % 2) + 0x202000 * (i / 2)));
		}
		for (int f = 0; f < n; f++) {
			// Frame f uses shade f % shades, so five frames with two shades alternate 0, 1, 0, 1,
			// 0; the shade in the list name makes frames of one shade share a list.
			t.frame(first + f, t.list("f" + first + "_" + f % shades, sprites[f % shades], x, y));
		}
	}

	// the HUD panel, the health bar and its fill, at three sprite indices in a row
	static void hud(Table t, int sheet, int panel) {
		t.sprite(panel, sheet, 36, 36, box(0x303030, 0x808080));
		t.sprite(panel + 1, sheet, 124, 9, box(0x202020, 0x808080));
		t.sprite(panel + 2, sheet, 112, 3, fill(0xE02020));
	}

	// six frames of a blast growing and fading, standing on its point
	static void blast(Table t, int sheet, int first) {
		int[] size = { 12, 24, 36, 40, 30, 16 };
		for (int i = 0; i < 6; i++) {
			int b = t.sprite(-1, sheet, size[i], size[i], fill(i % 2 == 0 ? 0xFFC020 : 0xFF6010));
			// Anchored at the bottom centre (-size/2, -size), so each square stands on the point;
			// the 36-px one sits at (-18, -36).
			t.frame(first + i, t.list("blast" + i, b, -size[i] / 2, -size[i]));
		}
	}

	// blinking pickups: grenades or bombs (4 frames), ammo (5), health (4)
	static void pickups(Table t, int sheet, int first) {
		// 13 frames: grenades at first..first+3, ammo at +4..+8, health at +9..+12.
		frames(t, sheet, first, 4, 0x40C040, 10, 10, -5, -10, 2);
		frames(t, sheet, first + 4, 5, 0xE0C020, 12, 8, -6, -8, 2);
		frames(t, sheet, first + 9, 4, 0xF0F0F0, 12, 10, -6, -10, 2);
	}

	static void digits(Table t, int sheet, int first) {
		for (int d = 0; d < 10; d++) {
			final String digit = String.valueOf(d);
			int sprite = t.sprite(-1, sheet, 7, 9, new Painter() {
				public void paint(Graphics2D g, int x, int y, int w, int h) {
					g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
					g.setColor(Color.WHITE);
					// Clipped to the 7×9 cell with the baseline at its bottom edge.
					g.setClip(x, y, w, h);
					g.drawString(digit, x, y + 9);
				}
			});
			// The name joins first and the digit, so first 294 with digit 3 gives "digit2943".
			t.frame(first + d, t.list("digit" + first + d, sprite, 0, -4));
		}
	}

	/**
	 * The edge colour fills the rectangle, then the inside colour covers all but a 2-px border.
	 */
	static Painter box(final int inside, final int edge) {
		return new Painter() {
			public void paint(Graphics2D g, int x, int y, int w, int h) {
				g.setColor(new Color(edge));
				g.fillRect(x, y, w, h);
				g.setColor(new Color(inside));
				g.fillRect(x + 2, y + 2, w - 4, h - 4);
			}
		};
	}

	// stage target kinds 1..4: frame blocks of ten (idle, attack 1..7, hit 8..9)
	static final int TARGET_FRAMES = 65;

	static Table stageSprites() {
		// Target kind k's frames start at 65 + 10k, 105 frames in all; the reserved slots 15..21
		// and 56..58 are the ones assigned by number.
		Table t = new Table(59, TARGET_FRAMES + 40, new int[] { 15, 16, 17, 18, 19, 20, 21, 56, 57, 58 });
		int s = 3;
		// A 4-px post down the middle, topped by a red 4-px bar.
		t.sprite(15, s, 12, 33, new Painter() {
			public void paint(Graphics2D g, int x, int y, int w, int h) {
				g.setColor(new Color(0x202020));
				g.fillRect(x + 4, y, 4, h);
				g.setColor(new Color(0xFF2020));
				g.fillRect(x, y, w, 4);
			}
		});
		t.sprite(16, s, 3, 6, fill(0xFFFF60));
		t.sprite(20, s, 24, 22, fill(0x2050E0));
		t.sprite(21, s, 24, 22, fill(0xE02020));
		hud(t, s, 56);
		// help pictures: health, ammo, grenade
		t.sprite(17, 4, 16, 14, box(0xF0F0F0, 0xE02020));
		t.sprite(18, 4, 16, 14, fill(0xE0C020));
		t.sprite(19, 4, 16, 14, fill(0x40C040));
		// Frame layout: 28..30, 31..33, blast 34..39, pickups 40..52, digits 53..62, icons 63 and
		// 64, targets from 65.
		frames(t, s, 28, 3, 0xC0C0C0, 8, 8, -4, -8, 3);
		frames(t, s, 31, 3, 0x804020, 6, 10, -3, -10, 3);
		blast(t, s, 34);
		pickups(t, s, 40);
		digits(t, s, 53);
		t.frame(63, t.list("ammoIcon", t.sprite(-1, s, 8, 8, fill(0xE0C020)), 0, -3));
		t.frame(64, t.list("bombIcon", t.sprite(-1, s, 8, 8, fill(0x40C040)), 0, -3));
		int[] colours = { 0x707020, 0xE08020, 0x909090, 0xA02040 };
		s = 9;
		// Flash and arm are shared by all four target kinds.
		int flash = t.sprite(-1, s, 6, 6, fill(0xFFFF80));
		int arm = t.sprite(-1, s, 4, 10, fill(0x303030));
		for (int k = 0; k < 4; k++) {
			int body = t.sprite(-1, s, 20, 36, fill(colours[k]));
			int pale = t.sprite(-1, s, 20, 20, fill((colours[k] & 0xFEFEFE) / 2 + 0x7F7F7F));
			int first = TARGET_FRAMES + k * 10;
			t.frame(first, t.list("t" + k, body, -10, -36));
			for (int a = 1; a <= 7; a++) {
				// Odd attack steps add the flash above the raised arm; even ones show the arm
				// alone.
				t.frame(first + a, a % 2 == 1 ? t.list("t" + k + "a", body, -10, -36, arm, 8, -46, flash, 7, -52)
						: t.list("t" + k + "b", body, -10, -36, arm, 8, -46));
			}
			// Hit frames 8 and 9 share the "h" list, a shorter pale block.
			t.frame(first + 8, t.list("t" + k + "h", pale, -10, -20));
			t.frame(first + 9, t.list("t" + k + "h", pale, -10, -20));
		}
		return t;
	}

	// ---- levels: l, f ----------------------------------------------------------

	static final int SKY = 0, FLOOR = 1, EARTH = 2, WALL = 3, SHAFT = 4;
	/**
	 * Kind written for each tile in the tile set table, indexed by the tile constants above.
	 */
	static final int[] TILE_KIND = { 0, 2, 3, 3, 1 };
	static final int ROWS = 20, LOW = 17; // the low floor's row: feet 12 px into the row
	static final int FEET = 12;

	/**
	 * Feet y of a row: feet(17) = 284.
	 */
	static int feet(int row) {
		return row * 16 + FEET;
	}

	static class Level {
		int width;
		short[] map;
		List<int[]> objects = new ArrayList<int[]>(); // type, x, y, wave delay, behaviour, mode, timer
		List<int[]> lifts = new ArrayList<int[]>(); // state, bottom object, top object
		List<Integer> gates = new ArrayList<Integer>();
		List<List<Integer>> waves = new ArrayList<List<Integer>>();
		int character, high, startX = 56;

		Level(int width) {
			this.width = width;
			// Row-major: tile (r, c) sits at r * width + c.
			map = new short[width * ROWS];
		}

		void column(int c, int floorRow, int kind) {
			// Sky above floorRow, floor on it, earth below; a WALL column turns the six rows from
			// floorRow - 5 to floorRow into wall.
			for (int r = 0; r < ROWS; r++) {
				int tile = r < floorRow ? SKY : r == floorRow ? FLOOR : EARTH;
				if (kind == WALL && r >= floorRow - 5 && r <= floorRow) {
					tile = WALL;
				}
				map[r * width + c] = (short) tile;
			}
		}

		/**
		 * Extra ints not given stay 0; the returned index is what lifts, waves and gates refer to.
		 */
		int object(int type, int x, int y, int... extra) {
			int[] o = new int[7];
			o[0] = type;
			o[1] = x;
			o[2] = y;
			System.arraycopy(extra, 0, o, 3, extra.length);
			objects.add(o);
			return objects.size() - 1;
		}

		// an enemy of a kind with a behaviour (objTable [2]) and mode ([3])
		int enemy(int kind, int x, int row, int behaviour, int mode) {
			// Delay and timer 0.
			return object(kind, x, feet(row), 0, behaviour, mode, 0);
		}

		// a lift in columns c..c+2 between the low and the high floor; up says where it starts
		void lift(int c, boolean up) {
			// Shaft tiles run from the high floor's row down to the row above the low floor, three
			// columns wide.
			for (int r = high; r < LOW; r++) {
				for (int i = 0; i < 3; i++) {
					map[r * width + c + i] = SHAFT;
				}
			}
			// Bottom object types count down from 127, one per lift; the top is always type 88,
			// which bytes leaves out of the section lists. Both sit 6 px below their floor's feet
			// line.
			int bottom = object(127 - lifts.size(), c * 16, feet(LOW) + 6);
			int top = object(88, c * 16, feet(high) + 6);
			lifts.add(new int[] { up ? 1 : 0, bottom, top });
		}

		// a wave trigger at x and its enemies, each with its delay; x 0 or 1 enters from the left or right
		void wave(int x, int row, int[]... enemies) {
			// The trigger's type is 30 plus the wave's number.
			object(30 + waves.size(), x, feet(row));
			List<Integer> ids = new ArrayList<Integer>();
			for (int[] e : enemies) {
				// Each enemy row is {kind, x, delay, behaviour, mode}, placed on the wave's row
				// with timer 0.
				ids.add(object(e[0], e[1], feet(row), e[2], e[3], e[4], 0));
			}
			waves.add(ids);
		}

		byte[] bytes(int tileSet) throws IOException {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bo);
			// Header: a 0 byte, the tile set, width and height in tiles, then the row-major map as
			// shorts.
			d.writeByte(0);
			d.writeByte(tileSet);
			d.writeShort(width);
			d.writeShort(ROWS);
			for (short tile : map) {
				d.writeShort(tile);
			}
			// Then 240, the start x, the low floor's feet y and the character.
			d.writeShort(240);
			d.writeShort(startX);
			d.writeShort(feet(LOW));
			d.writeByte(character);
			// Objects in two blocks: type and position first, then five bytes each, starting with
			// a 0.
			d.writeShort(objects.size());
			for (int[] o : objects) {
				d.writeByte(o[0]);
				d.writeShort(o[1]);
				d.writeShort(o[2]);
			}
			d.writeByte(objects.size());
			for (int[] o : objects) {
				d.write(new byte[] { 0, (byte) o[3], (byte) o[4], (byte) o[5], (byte) o[6] });
			}
			// The extra 0 byte follows the lift count only when there are lifts.
			d.writeByte(lifts.size());
			if (lifts.size() > 0) {
				d.writeByte(0);
			}
			for (int[] lift : lifts) {
				d.write(new byte[] { (byte) lift[0], (byte) lift[1], (byte) lift[2] });
			}
			// Number of 240-px sections, rounded up: width 52 → 832 px → 4.
			int sections = (width * 16 + 239) / 240;
			d.writeByte(sections);
			boolean[] inWave = new boolean[objects.size()];
			for (List<Integer> w : waves) {
				for (int id : w) {
					inWave[id] = true;
				}
			}
			// Pass 0 lists ordinary objects and pass 1 the gates; wave enemies and lift tops are
			// left out. Section s takes each object with x from s*240 - 64 to s*240 + 544, sorted
			// by x, so an object at x 300 is listed for sections 0 and 1 but not 2 (416..1024).
			for (int pass = 0; pass < 2; pass++) {
				List<List<Integer>> lists = new ArrayList<List<Integer>>();
				int total = 0;
				for (int s = 0; s < sections; s++) {
					List<Integer> list = new ArrayList<Integer>();
					for (int i = 0; i < objects.size(); i++) {
						int[] o = objects.get(i);
						boolean gate = gates.contains(i);
						if (gate == (pass == 1) && !inWave[i] && o[0] != 88 && o[1] >= s * 240 - 64
								&& o[1] <= s * 240 + 544) {
							list.add(i);
						}
					}
					list.sort((a, b) -> objects.get(a)[1] - objects.get(b)[1]);
					lists.add(list);
					total += list.size();
				}
				// The total counts every listing, repeats included.
				d.writeShort(total);
				writeLists(d, lists);
			}
			// Waves: their count, the total number of wave enemies, then each wave's object
			// indices.
			d.writeByte(waves.size());
			int total = 0;
			for (List<Integer> w : waves) {
				total += w.size();
			}
			d.writeByte(total);
			writeLists(d, waves);
			return bo.toByteArray();
		}

		// each list as its count and its object indices
		static void writeLists(DataOutputStream d, List<List<Integer>> lists) throws IOException {
			for (List<Integer> list : lists) {
				// Counts and object indices take one byte each.
				d.writeByte(list.size());
				for (int i : list) {
					d.writeByte(i);
				}
			}
		}
	}

	// x of a column's left edge
	static int x(int column) {
		return column * 16;
	}

	// a low floor from the start, a lift in the middle up to a high floor that runs to the exit;
	// each level a little wider, its lift further on, its high floor at row 12 or 11
	static Level platformLevel(int level) {
		// Level 2: width 60, lift at column 28, high floor on row 12; columns 0..30 are low floor,
		// the rest high floor.
		int w = 52 + 4 * level, a = w / 2 - 2, high = level % 2 == 0 ? 12 : 11;
		Level l = new Level(w);
		l.high = high;
		for (int c = 0; c < w; c++) {
			// Walls on columns 0 and 1 and the last three.
			l.column(c, c < a + 3 ? LOW : high, c < 2 || c > w - 4 ? WALL : 0);
		}
		// Character 0 on levels 0, 1 and 7, 2 on level 2, 1 on level 4 and 3 on level 6.
		l.character = level < 2 || level == 7 ? 0 : level == 2 ? 2 : level == 4 ? 1 : 3;
		// The lift starts at the bottom.
		l.lift(a, false);
		l.object(13, x(4), feet(LOW) - 12);
		l.object(7, x(12), feet(LOW));
		l.object(8, x(16), feet(LOW));
		l.object(12, x(w - 6), feet(high));
		if (level < 2) {
			l.enemy(0, x(a / 2), LOW, 3, 0);
			l.enemy(0, x(a - 4), LOW, 3, 1);
			l.enemy(0, x(w - 8), high, 3, 1);
			if (level == 0) {
				l.object(9, x(a - 6), feet(LOW));
			}
			// One enemy enters from the right at once and one from the left after delay 20.
			l.wave(x(a + 12), high, new int[] { 0, 1, 0, 3, 0 }, new int[] { 0, 0, 20, 3, 0 });
		} else {
			l.object(10, x(8), feet(LOW));
			l.object(11, x(9), feet(LOW));
			l.object(7, x(a + 12), feet(high));
			l.object(10, x(a + 16), feet(high));
			l.enemy(1, x(14), LOW, 1, 0); // behind the crate: it takes cover there
			l.enemy(2, x(a - 6), LOW, 2, 0);
			l.enemy(4, x(a - 3), LOW, 4, 0);
			l.enemy(3, x(a + 8), high, 2, 0);
			l.enemy(5, x(a + 12) + 24 + 7, high, 5, 0);
			l.enemy(6, x(w - 10), high, 2, 0);
			l.wave(x(a - 10), LOW, new int[] { 1, 1, 0, 2, 0 }, new int[] { 0, 0, 20, 3, 0 });
		}
		// scenery drawn in front of the actors
		int[][] gates = { { 51, x(6), feet(LOW) - 107 }, { 52, x(a - 12), feet(LOW) - 9 },
				{ 53, x(a - 4), feet(LOW) - 19 }, { 54, x(a + 6), feet(high) - 15 }, { 55, x(a + 14), feet(high) - 15 },
				{ 56, x(a + 18), feet(high) - 11 } };
		// Gates are ordinary objects whose indices are recorded, so bytes lists them in the second
		// section pass.
		for (int[] g : gates) {
			l.gates.add(l.object(g[0], g[1], g[2]));
		}
		if (level == 7) {
			l.gates.add(l.object(57, x(w - 12), feet(high) - 56 - 40));
			l.object(89, x(w - 8), feet(high) - 2);
		}
		return l;
	}

	// stage positions (x, feet y, lowered) of levels 3 and 5, left to right
	static final int[][][] STAGE_POSITIONS = {
			{ { 30, 150, 0 }, { 75, 200, 1 }, { 120, 150, 0 }, { 165, 200, 1 }, { 210, 150, 0 } },
			{ { 20, 110, 0 }, { 53, 170, 1 }, { 86, 230, 0 }, { 120, 130, 1 }, { 153, 230, 0 }, { 186, 170, 1 },
					{ 220, 110, 0 } } };

	static void writeLevels() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		List<BufferedImage> f = new ArrayList<BufferedImage>();
		int[][] palettes = { { 0x80C0F0, 0x60A030, 0x704020, 0x909090 }, { 0x70B0E0, 0x50A050, 0x604030, 0x808090 },
				{ 0xA0C0E0, 0x808060, 0x505040, 0x707070 }, { 0x405080 }, { 0x90A0C0, 0x708070, 0x404848, 0x606870 },
				{ 0x503040 }, { 0x303850, 0x506070, 0x202830, 0x505060 }, { 0x201828, 0x603030, 0x301010, 0x504040 } };
		// Level count, then each level's bytes preceded by a short length.
		d.writeByte(8);
		for (int level = 0; level < 8; level++) {
			byte[] data;
			if (level == 3 || level == 5) {
				ByteArrayOutputStream so = new ByteArrayOutputStream();
				DataOutputStream s = new DataOutputStream(so);
				// Stage header: 1, the level, 0, then the last position index (count - 1).
				s.writeByte(1);
				s.writeByte(level);
				s.writeByte(0);
				// level / 4 maps level 3 to the five positions and level 5 to the seven.
				int[][] positions = STAGE_POSITIONS[level / 4];
				s.writeByte(positions.length - 1);
				BufferedImage back = flat(240, 320, palettes[level][0]);
				Graphics2D g = back.createGraphics();
				g.setColor(new Color(0x806040));
				for (int[] p : positions) {
					s.writeShort(p[0]);
					s.writeShort(p[1]);
					s.writeShort(p[2]);
					// A brown 36×24 block centred under each position, its top at the feet y.
					g.fillRect(p[0] - 18, p[1], 36, 24);
				}
				g.dispose();
				f.add(back);
				data = so.toByteArray();
			} else {
				data = platformLevel(level).bytes(level);
				// Tile strip: five 16-px tiles in the order of the tile constants.
				BufferedImage tiles = new BufferedImage(16 * 5, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = tiles.createGraphics();
				int[] p = palettes[level];
				// Sky and floor start in the sky colour, earth and wall in their own colours, and
				// the shaft in the halved sky colour plus 0x404040.
				int[] colours = { p[0], p[0], p[2], p[3], (p[0] & 0xFEFEFE) / 2 + 0x404040 };
				for (int i = 0; i < 5; i++) {
					g.setColor(new Color(colours[i]));
					g.fillRect(i * 16, 0, 16, 16);
				}
				g.setColor(new Color(p[1]));
				// The floor tile gets the ground colour from the feet line (y 12) to its bottom, 4
				// px.
				g.fillRect(16, FEET, 16, 16 - FEET);
				g.setColor(new Color(p[2]));
				// The wall tile gets a 2-px cross through its centre.
				g.fillRect(16 * WALL + 7, 0, 2, 16);
				g.fillRect(16 * WALL, 7, 16, 2);
				g.dispose();
				// Picture i in "f" is level i's tile strip or stage background.
				f.add(tiles);
			}
			d.writeShort(data.length);
			d.write(data);
		}
		d.writeByte(8);
		// Eight identical tile sets: the count, each tile's x in the strip, y 0, then its kind;
		// each set is preceded by its byte length.
		for (int set = 0; set < 8; set++) {
			ByteArrayOutputStream so = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(so);
			s.writeShort(TILE_KIND.length);
			for (int i = 0; i < TILE_KIND.length; i++) {
				s.writeShort(i * 16);
			}
			for (int i = 0; i < TILE_KIND.length; i++) {
				s.writeShort(0);
			}
			for (int kind : TILE_KIND) {
				s.writeShort(kind);
			}
			d.writeShort(so.size());
			d.write(so.toByteArray());
		}
		write("l", bo.toByteArray());
		write("f", pack(f));
	}

	// ---- tables: d ---------------------------------------------------------------

	static void writeTables() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		d.writeByte(8);
		for (int level = 0; level < 8; level++) {
			// The numbers match the sheets each level's sprites use: 0, 1, 2, 5 and 8 plus the
			// mirrored 6 and 7 on platform levels, and 3 and 9 on stages.
			byte[] set = level == 3 || level == 5 ? new byte[] { 3, 9 } : new byte[] { 0, 1, 2, 5, 6, 7, 8 };
			d.writeByte(set.length);
			d.write(set);
		}
		// stage: per target kind idle frame, hit frame, attack steps, quota cost, delay
		byte[] stage = new byte[20];
		int[][] kinds = { { 3, 75, 30 }, { 4, 75, 34 }, { 4, 75, 34 }, { 6, 90, 40 } };
		for (int k = 0; k < 4; k++) {
			// Idle frame at 65 + 10k and hit frame 8 later: kind 2 gets 85 and 93.
			int first = TARGET_FRAMES + k * 10;
			stage[k * 5] = (byte) first;
			stage[k * 5 + 1] = (byte) (first + 8);
			stage[k * 5 + 2] = (byte) kinds[k][0];
			stage[k * 5 + 3] = (byte) kinds[k][1];
			stage[k * 5 + 4] = (byte) kinds[k][2];
		}
		byte[] pickups = { 12, 10, 12, 8, 10, 10 };
		byte[] path = new byte[16];
		for (int i = 0; i < 8; i++) {
			// Odd bytes 0, 18, …, 126; even bytes stay 0.
			path[i * 2 + 1] = (byte) (i * 18);
		}
		// 20 + 6 + 1 + 16 = 43 bytes in this block.
		d.writeShort(stage.length + pickups.length + 1 + path.length);
		d.write(stage);
		d.write(pickups);
		d.writeByte(path.length);
		d.write(path);
		// platform: shot directions 1..10 (dx, dy, w, h, vx, vy, life), then the turret's muzzles
		int[][] shots = { { -3, -50, 2, 8, 0, -14 }, { -16, -44, 4, 4, -10, -10 }, { -22, -29, 8, 2, -14, 0 },
				{ -16, -22, 4, 4, -10, 10 }, { 1, -50, 2, 8, 0, -14 }, { 12, -44, 4, 4, 10, -10 },
				{ 14, -29, 8, 2, 14, 0 }, { 12, -22, 4, 4, 10, 10 }, { -1, -18, 2, 8, 0, 14 },
				{ -14, -28, 8, 3, 8, 0 } };
		for (int[] s : shots) {
			for (int v : s) {
				d.writeByte(v);
			}
			// Each direction's six values are followed by a life byte: 30 for the last direction,
			// 20 for the rest; the identity test works because s walks the same row arrays.
			d.writeByte(s == shots[9] ? 30 : 20);
		}
		// Eight x, y pairs.
		int[] muzzles = { -1, -26, -12, -20, -18, -12, -12, -6, -1, -26, 8, -20, 10, -12, 8, -6 };
		for (int v : muzzles) {
			d.writeByte(v);
		}
		// hit boxes (w, h) of crate, health, power-up, ammo, grenades, exit
		d.write(new byte[] { 24, 24, 14, 12, 14, 12, 14, 12, 14, 12, 24, 40 });
		for (int k = 0; k < 7; k++) {
			int base = ENEMY_FRAMES + k * ENEMY_BLOCK;
			// For each kind, the start frames of the five blocks enemyPose lays out; kind 2 gives
			// 368, 372, 382, 389 and 393.
			for (int o : new int[] { 0, 4, 14, 21, 25 }) {
				d.writeShort(base + o);
			}
		}
		// per kind: attack (0 gun, 1 grenade, 2 knife, 3 hands), reload, attack length, step that fires
		d.write(new byte[] { 3, 0, 1, 2, 0, 0, 0 });
		d.write(new byte[] { 10, 20, 45, 30, 30, 25, 40 });
		d.write(new byte[] { 3, 2, 3, 3, 2, 2, 2 });
		d.write(new byte[] { 2, 2, 4, 4, 2, 2, 2 });
		write("d", bo.toByteArray());
	}
}
