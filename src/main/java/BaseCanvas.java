/*
 * Runs a fixed-rate game loop on its own thread and leaves level loading, per-frame logic and
 * drawing to a subclass through abstract hooks. It also provides the shared services that game
 * code calls: a key-bit snapshot, record-store slots, big-endian buffer serialisation, a
 * line-based text bank, bitmap-font drawing, a plain-text level parser and in-memory indexed PNG
 * building. Pause and resume requests from the platform only set volatile flags, and the loop
 * thread turns them into handleEvent calls, so subclass hooks always run on that one thread. paint
 * draws nothing until run has finished initArrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable {

	public static BaseCanvas instance;
	public MIDlet midlet;

	/**
	 * Shared cursor for the static read helpers; the caller sets readBuffer and readPos, and
	 * reading past the end throws.
	 */
	public static byte[] readBuffer;
	public static int readPos;
	public static byte[] writeBuffer;
	public static int writePos;

	private Thread thread;
	/**
	 * running ends the loop, ready lets paint through, hidden tracks visibility, and interrupted
	 * stops updateFrame while repainting continues.
	 */
	private volatile boolean running;
	private volatile boolean ready;
	private volatile boolean hidden;
	private volatile boolean interrupted;
	private volatile boolean pausePending;
	private volatile boolean resumePending;
	private int frameDelay;
	private int frameStep;

	private int keysHeld;
	private int keysNew;
	private int keys;
	private int pressedKey;

	private Sprite[] font;
	private String[] texts;
	private byte[] levelData;
	private int levelPos;
	private Hashtable sounds = new Hashtable();
	private static int[] crcTable;

	public BaseCanvas(MIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		instance = this;
	}

	public abstract void initArrays();

	public abstract void updateFrame();

	public abstract void updatePaint(Graphics g);

	public abstract void loadLevel(int version, int tileMax, int imageId, int cellWidth, int cellHeight, int layer, int levelNumber);

	public abstract void readDataByte(int layer, int tile);

	public abstract void allocateMap(int cols, int rows);

	public abstract void setTile(int col, int row, int tile);

	public abstract void decodeObject(int type, int x, int y);

	// 1: hidden or paused, 4: key after an interruption; the subclass has already set SCREEN
	public void handleEvent(int code) {
		// Code 1 always freezes the game; code 4 unfreezes it unless the screen is 14, which keeps
		// waiting for a key. Either way, keys held across the break are dropped.
		if (code == 1 || code == 4) {
			interrupted = code == 1 || EntityStateMachine.SCREEN == 14;
			clearKeys();
		}
	}

	// first call starts the engine, later calls resume after pause()
	public void start() {
		// The pause and resume flags are only handled later on the loop thread, not here on the
		// calling thread.
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		} else if (hidden) {
			hidden = false;
			pressedKey = 0;
			resumePending = true;
		}
	}

	public void pause() {
		if (thread != null && !hidden) {
			hidden = true;
			pausePending = true;
		}
	}

	public void stop() {
		running = false;
	}

	public void exit() {
		stop();
		midlet.notifyDestroyed();
	}

	public void run() {
		initArrays();
		handleEvent(0);
		ready = true;
		// Starting one frameDelay in the past makes the first frameStep about frameDelay instead
		// of zero.
		long last = System.currentTimeMillis() - frameDelay;
		while (running) {
			long now = System.currentTimeMillis();
			frameStep = (int) (now - last);
			last = now;
			try {
				if (pausePending) {
					pausePending = false;
					// Runs before the resume check, so a pause and a resume that arrive in the
					// same frame end in the resumed state.
					handleEvent(1);
				}
				if (resumePending) {
					resumePending = false;
					handleEvent(4);
				}
				if (!interrupted)
					updateFrame();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// Sleeps for what is left of the frame, at least 1 ms; with a delay of 40 and a 30 ms
			// frame it sleeps 10 ms.
			long rest = frameDelay - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest < 1 ? 1 : rest);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (ready)
			updatePaint(g);
	}

	protected void showNotify() {
		start();
	}

	protected void hideNotify() {
		pause();
	}

	public void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public void setStatus(String status) {
	}

	// keys

	private int keyBits(int keyCode) {
		// Digits use bits 16 to 25, '*' and '#' bits 10 and 11, and the codes -6 and -7 bits 27
		// and 29. MIDP game actions (UP, LEFT, RIGHT, DOWN and FIRE are values 1 to 8) add bit 1
		// << action, so '2' can set both bit 18 and the UP bit.
		int bits = 0;
		if (keyCode >= '0' && keyCode <= '9')
			bits = 1 << (16 + keyCode - '0');
		else if (keyCode == '*')
			bits = 1 << 10;
		else if (keyCode == '#')
			bits = 1 << 11;
		else if (keyCode == -6)
			bits = 1 << 27;
		else if (keyCode == -7)
			bits = 1 << 29;
		try {
			int action = getGameAction(keyCode);
			if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE)
				bits |= 1 << action;
		} catch (Exception e) {
		}
		return bits;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		if (interrupted) {
			// While frozen, no key bits are stored; only screen 14 takes the key and asks to
			// resume, and FIRE or bit 27 is reported as 176.
			if (EntityStateMachine.SCREEN == 14) {
				pressedKey = (bits & (1 << FIRE | 1 << 27)) != 0 ? 176 : keyCode;
				resumePending = true;
			}
			return;
		}
		keysHeld |= bits;
		keysNew |= bits;
	}

	protected synchronized void keyReleased(int keyCode) {
		keysHeld &= ~keyBits(keyCode);
	}

	// the frame's time step in ms
	public int getFrameStep() {
		return frameStep;
	}

	public synchronized void updateKeys() {
		// New presses are ORed in, so a key pressed and released between two frames still shows
		// for one frame.
		keys = keysHeld | keysNew;
		keysNew = 0;
	}

	public synchronized void clearKeys() {
		keysHeld = 0;
		keysNew = 0;
		keys = 0;
	}

	public boolean isKeyPressed(byte code) {
		return (keys >> code & 1) != 0;
	}

	public boolean anyKeyPressed() {
		return keys != 0;
	}

	public int getPressedKey() {
		return pressedKey;
	}

	// records: slot n is record n + 1 of one store

	public byte[] readRecord(int slot) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("blobs", true);
			return rs.getRecord(slot + 1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public boolean writeRecord(int slot, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("blobs", true);
			// Pads with empty records until the record ID slot + 1 exists; for slot 2 in an empty
			// store it adds records 1 to 3 before overwriting record 3.
			while (rs.getNextRecordID() <= slot + 1)
				rs.addRecord(null, 0, 0);
			rs.setRecord(slot + 1, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static byte readByte() {
		return readBuffer[readPos++];
	}

	public static int readInt() {
		// Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
		return (readByte() & 255) << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
	}

	public static boolean readBoolean() {
		return readByte() != 0;
	}

	public static String readString() {
		// Strings are a two-byte big-endian length followed by that many UTF-8 bytes, the form
		// that writeString produces.
		int n = (readByte() & 255) << 8 | readByte() & 255;
		readPos += n;
		try {
			return new String(readBuffer, readPos - n, n, "UTF-8");
		} catch (IOException e) {
			return new String(readBuffer, readPos - n, n);
		}
	}

	public static void writeByte(int b) {
		writeBuffer[writePos++] = (byte) b;
	}

	public static void writeInt(int v) {
		writeByte(v >> 24);
		writeByte(v >> 16);
		writeByte(v >> 8);
		writeByte(v);
	}

	public static void writeBoolean(boolean b) {
		writeByte(b ? 1 : 0);
	}

	public static void writeString(String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (IOException e) {
			b = s.getBytes();
		}
		writeByte(b.length >> 8);
		writeByte(b.length);
		System.arraycopy(b, 0, writeBuffer, writePos, b.length);
		writePos += b.length;
	}

	private static byte[] readResource(int id) throws IOException {
		InputStream in = ResourceLoader.openStream(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	// text bank 9216: line k is text k

	public String getText(int id) {
		// Built on first use by splitting on '\n' and dropping a trailing '\r', so "a\r\nb" gives
		// {"a", "b"}. If the resource is missing the bank holds one empty line, and an id past the
		// end returns "".
		if (texts == null) {
			String s;
			try {
				s = new String(readResource(9216), "UTF-8");
			} catch (Exception e) {
				s = "";
			}
			int lines = 1;
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) == '\n')
					lines++;
			texts = new String[lines];
			for (int i = 0, k = 0, start = 0; i <= s.length(); i++) {
				if (i == s.length() || s.charAt(i) == '\n') {
					texts[k++] = s.substring(start, i > start && s.charAt(i - 1) == '\r' ? i - 1 : i);
					start = i + 1;
				}
			}
		}
		return id < texts.length ? texts[id] : "";
	}

	// bitmap fonts: glyph of char c at index c - 32

	public void setFont(Sprite[] glyphs) {
		font = glyphs;
	}

	private Sprite glyph(char c) {
		// Characters outside 32 to 127 are drawn with the '?' glyph, so the font needs entries up
		// to index 95.
		return font[c < 32 || c > 127 ? '?' - 32 : c - 32];
	}

	public int getFontHeight() {
		return font[0].height;
	}

	public int getCharWidth(char c) {
		return glyph(c).width;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += getCharWidth(s.charAt(i));
		// Measures the whole string first; a 30 px string anchored HCENTER at x 88 starts at 73.
		// BOTTOM and BASELINE both shift up by the full font height.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= getFontHeight() / 2;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= getFontHeight();
		for (int i = 0; i < s.length(); i++) {
			Sprite glyph = glyph(s.charAt(i));
			glyph.paint(g, x, y, 0);
			x += glyph.width;
		}
	}

	// levels: plain text numbers, '#' comments

	public void loadLevelData(int resId) {
		// A resource that cannot be read parses as empty, so every number read from it is 0.
		try {
			levelData = readResource(resId);
		} catch (Exception e) {
			levelData = new byte[0];
		}
		levelPos = 0;
		int[] head = new int[7];
		// The header holds seven numbers, then head[1] + 1 data entries, the column and row
		// counts, the tiles row by row, and an object count followed by (type, x, y) triples.
		for (int i = 0; i < 7; i++)
			head[i] = readBits(16);
		loadLevel(head[0], head[1], head[2], head[3], head[4], head[5], head[6]);
		for (int i = 0; i <= head[1]; i++)
			readDataByte(0, i);
		int cols = readBits(16);
		int rows = readBits(16);
		allocateMap(cols, rows);
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
				setTile(col, row, readBits(16));
		for (int n = readBits(16); n > 0; n--) {
			int type = readBits(8);
			int x = readBits(16);
			decodeObject(type, x, readBits(16));
		}
	}

	// the next number of the level; readBits(0) reads nothing
	public int readBits(int n) {
		// Apart from zero, n does not limit the width. The method skips '#' comments to the end of
		// the line and any other bytes, then reads one decimal number, so "# w\n12 -3" gives 12
		// and then -3; at the end of the data it returns 0.
		if (n == 0)
			return 0;
		while (levelPos < levelData.length) {
			int c = levelData[levelPos++];
			if (c == '#') {
				while (levelPos < levelData.length && levelData[levelPos] != '\n')
					levelPos++;
			} else if (c == '-' || c >= '0' && c <= '9') {
				int v = c == '-' ? 0 : c - '0';
				while (levelPos < levelData.length && levelData[levelPos] >= '0' && levelData[levelPos] <= '9')
					v = v * 10 + levelData[levelPos++] - '0';
				return c == '-' ? -v : v;
			}
		}
		return 0;
	}

	// images

	public static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha) {
		if (scanlength != 0) {
			g.drawRGB(rgb, offset, scanlength, x, y, w, h, alpha);
			return;
		}
		for (int row = 0; row < h; row++)
			g.drawRGB(rgb, offset, w, x, y + row, w, 1, alpha);
	}

	// index 0 collects the transparent pixels (palette[0] white when there are any)
	public static byte[] toIndexedPixels(Image img, int[] palette) {
		// Colours are matched exactly while palette entries are free. Once 255 colours are in use,
		// each new colour is mapped to the entry with the smallest sum of RGB channel differences.
		// Pixels with alpha below 128 keep index 0.
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		byte[] out = new byte[w * h];
		int count = 1;
		palette[0] = 0;
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i] & 0xFFFFFF;
			if (rgb[i] >>> 24 < 128) {
				palette[0] = 0xFFFFFF;
				continue;
			}
			int k = 1;
			while (k < count && palette[k] != c)
				k++;
			if (k < 256 && k == count) {
				palette[count++] = c;
			} else if (k == 256) {
				int best = Integer.MAX_VALUE;
				for (int j = 1; j < 256; j++) {
					int p = palette[j];
					int d = Math.abs((p >> 16 & 255) - (c >> 16 & 255)) + Math.abs((p >> 8 & 255) - (c >> 8 & 255)) + Math.abs((p & 255) - (c & 255));
					if (d < best) {
						best = d;
						k = j;
					}
				}
			}
			out[i] = (byte) k;
		}
		return out;
	}

	// pal: 768 bytes of RGB + 4 bytes that receive the CRC of the PLTE chunk
	public static void appendPaletteCrc(byte[] pal) {
		// The PNG chunk CRC covers the type bytes as well as the data, so "PLTE" is placed in
		// front of the 768 palette bytes before hashing.
		byte[] chunk = new byte[772];
		put(chunk, 0, 0x504C5445);
		System.arraycopy(pal, 0, chunk, 4, 768);
		put(pal, 768, crc(chunk, 0, 772));
	}

	// an 8-bit indexed PNG; alpha -1: opaque, else the alpha of index 0
	public static Image createPaletteImage(byte[] pixels, int offset, int stride, int w, int h, byte[] palette, int alpha) {
		// Each row gets a leading filter byte 0 (none). The pixel data is wrapped in zlib as
		// stored (uncompressed) deflate blocks of at most 65535 bytes.
		byte[] raw = new byte[(w + 1) * h];
		for (int row = 0; row < h; row++)
			System.arraycopy(pixels, offset + row * stride, raw, row * (w + 1) + 1, w);
		// 2 zlib header bytes, 4 Adler-32 bytes and 5 header bytes per block; for w 10 and h 2,
		// raw is 22 bytes and idat is 6 + 22 + 5 = 33.
		int idat = 6 + raw.length + 5 * ((raw.length + 65534) / 65535);
		// Signature 8, IHDR 25, PLTE 780, room for a one-entry tRNS 13, IDAT framing 12 and IEND
		// 12.
		byte[] b = new byte[8 + 25 + 780 + 13 + 12 + idat + 12];
		int p = put(b, 0, 0x89504E47);
		p = put(b, p, 0x0D0A1A0A);
		p = put(b, p, 13);
		p = put(b, p, 0x49484452);
		p = put(b, p, w);
		p = put(b, p, h);
		b[p++] = 8;
		b[p++] = 3;
		// Compression, filter and interlace stay at the array's zero bytes; the IHDR CRC covers
		// its 4 type bytes and 13 data bytes.
		p += 3;
		p = put(b, p, crc(b, p - 17, 17));
		p = put(b, p, 768);
		p = put(b, p, 0x504C5445);
		// Copies 772 bytes, so the palette must already carry its CRC from appendPaletteCrc.
		System.arraycopy(palette, 0, b, p, 772);
		p += 772;
		if (alpha != -1) {
			p = put(b, p, 1);
			p = put(b, p, 0x74524E53);
			b[p++] = (byte) alpha;
			p = put(b, p, crc(b, p - 5, 5));
		}
		p = put(b, p, idat);
		int start = p;
		p = put(b, p, 0x49444154);
		b[p++] = 0x78;
		b[p++] = 1;
		for (int i = 0; i < raw.length; i += 65535) {
			int n = Math.min(65535, raw.length - i);
			// The final-block flag is set only on the last block, and each length is followed by
			// its one's complement, as stored deflate requires.
			b[p++] = (byte) (i + n == raw.length ? 1 : 0);
			b[p++] = (byte) n;
			b[p++] = (byte) (n >> 8);
			b[p++] = (byte) ~n;
			b[p++] = (byte) (~n >> 8);
			System.arraycopy(raw, i, b, p, n);
			p += n;
		}
		// Adler-32 of the uncompressed rows, taken modulo 65521.
		int a = 1;
		int s = 0;
		for (int i = 0; i < raw.length; i++) {
			a = (a + (raw[i] & 255)) % 65521;
			s = (s + a) % 65521;
		}
		p = put(b, p, s << 16 | a);
		p = put(b, p, crc(b, start, p - start));
		p = put(b, p, 0);
		p = put(b, p, 0x49454E44);
		p = put(b, p, 0xAE426082);
		return Image.createImage(b, 0, p);
	}

	private static int put(byte[] b, int p, int v) {
		b[p] = (byte) (v >> 24);
		b[p + 1] = (byte) (v >> 16);
		b[p + 2] = (byte) (v >> 8);
		b[p + 3] = (byte) v;
		return p + 4;
	}

	private static int crc(byte[] b, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
				crcTable[n] = c;
			}
		}
		int c = -1;
		for (int i = off; i < off + len; i++)
			c = crcTable[(c ^ b[i]) & 255] ^ c >>> 8;
		return ~c;
	}

	// URLs, sounds

	public void platformRequest(String url) {
		try {
			// Under MIDP, true means the request is handled only after the MIDlet exits, so the
			// canvas shuts down.
			if (midlet.platformRequest(url))
				exit();
		} catch (ConnectionNotFoundException e) {
		}
	}

	public void preloadSound(int id) {
		player(id);
	}

	public void playSoundResource(int id) {
		Player p = GameState.soundEnabled ? player(id) : null;
		if (p != null) {
			try {
				p.stop();
				p.setMediaTime(0);
				p.start();
			} catch (Exception e) {
			}
		}
	}

	private Player player(int id) {
		Integer key = new Integer(id);
		Player p = (Player) sounds.get(key);
		// A player that fails to load is not cached, so the next call for that id tries again.
		if (p == null) {
			try {
				p = Manager.createPlayer(ResourceLoader.openStream(id), "audio/midi");
				p.realize();
				p.prefetch();
				sounds.put(key, p);
			} catch (Exception e) {
				p = null;
			}
		}
		return p;
	}
}
