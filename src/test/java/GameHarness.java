import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The emulator (memory RMS, blobs.jad's app properties), the MIDlet and the game canvas stepped one frame at a time.
public class GameHarness {

	/**
	 * Key codes passed straight to keyPressed; other keys use their character, such as '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static String requestedUrl;
	// the strings the last frame drew
	public static StringBuffer drawn = new StringBuffer();
	public static GameMIDlet midlet;
	public static EntityStateMachine game;
	static Graphics g;

	public static EntityStateMachine start() throws Exception {
		// The emulator and MIDlet are built once per JVM. Later calls only make a new canvas, so
		// static game state and the in-memory record store carry over between tests.
		if (midlet == null) {
			EmulatorContext ctx = new EmulatorContext() {
				DisplayComponent dc = new NoUiDisplayComponent();
				InputMethod im = new J2SEInputMethod();
				DeviceDisplay dd = new J2SEDeviceDisplay(this);
				FontManager fm = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return dc; }
				public InputMethod getDeviceInputMethod() { return im; }
				public DeviceDisplay getDeviceDisplay() { return dd; }
				public FontManager getDeviceFontManager() { return fm; }
				public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
				// The URL is kept for the tests; returning false means the MIDlet need not exit
				// before the request is handled.
				public boolean platformRequest(String url) { requestedUrl = url; return false; }
			};
			// The jad is read in the initializer, so its app properties exist before initParams.
			Common common = new Common(ctx) {{ jad.read(new FileInputStream("blobs.jad")); }};
			// With "--rms memory", record stores last only as long as the JVM.
			common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			MIDletBridge.getRecordStoreManager().init(common);
			midlet = new GameMIDlet();
			MIDletBridge.setCurrentMIDlet(midlet);
			// A 176 x 220 off-screen image stands in for the screen.
			g = Image.createImage(176, 220).getGraphics();
		}
		game = new EntityStateMachine(midlet) {
			public int getFrameStep() {
				// A fixed 70 ms step makes frame counts deterministic: 42 frames are 2940 ms of
				// game time.
				return 70;
			}

			public void drawString(Graphics g, String s, int x, int y, int anchor) {
				drawn.append(s).append('\n');
				super.drawString(g, s, x, y, anchor);
			}
		};
		game.initArrays();
		game.handleEvent(0);
		return game;
	}

	// the MIDlet launched again: the first screen, the default menu cursor and options; the record store is kept
	public static EntityStateMachine restart() throws Exception {
		// The defaults are set before start, so values read back from the record store can replace
		// them.
		EntityStateMachine.SCREEN = 2;
		GameState.mainMenuCursor = 0;
		GameState.soundEnabled = GameState.musicEnabled = GameState.vibrationEnabled = true;
		Menu.volume = 100;
		return start();
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.updateFrame();
			// Cleared after the update and before the paint, so drawn holds only what the last
			// paint drew.
			drawn.setLength(0);
			game.updatePaint(g);
		}
	}

	public static void press(int code) {
		game.keyPressed(code);
	}

	public static void release(int code) {
		game.keyReleased(code);
	}

	// one frame with the key down
	public static void tap(int code) {
		press(code);
		frames(1);
		release(code);
	}

	public static void loadLevel(int n) {
		EntityStateMachine.currentLevel = n;
		game.frameTick = 0;
		// Loading runs while SCREEN stays 12, for at most 100 frames.
		EntityStateMachine.SCREEN = 12;
		for (int i = 0; i < 100 && EntityStateMachine.SCREEN == 12; i++)
			frames(1);
	}

	public static void hold(int key, int n) {
		press(key);
		frames(n);
		release(key);
	}

	// a level whose hint pages have all been seen, after the intro
	public static void play(int level) {
		loadLevel(level);
		// With every hint marked seen, no pop-up freezes the units.
		Arrays.fill(EntityStateMachine.hintsSeen, 1);
		endIntro();
	}

	// splash, profile choice, a new profile named "A" in the first slot: the main menu
	public static void toMainMenu() {
		frames(42);
		tap(FIRE);
		tap(FIRE);
	}

	// the key that ends the intro fly-over, then the landing
	public static void endIntro() {
		tap('0');
		frames(10);
	}
}
