/*
 * Holds menu, profile and scoring state in statics, and draws and drives the menu screens and
 * in-level objects. Each paintScreenN method draws one screen and handles its input in the same
 * call: moveCursor reads the keys and leaves the chosen action in key, and go switches
 * EntityStateMachine.SCREEN while resetting the cursor, frame counter, soft keys and input. The
 * level part keeps per-object arrays indexed like EntityStateMachine.enemyRows, and its update
 * methods move objects, at most once per tick, and push or capture the unit under test.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

	/**
	 * A name of " " marks an empty profile slot.
	 */
	public static String[] profileNames;
	public static int playerIndex = 0;
	public static int unlockedWorlds = 0;
	public static int selectedWorld = 0;
	public static int selectedStage = 0;
	public static int mainMenuCursor = 0;
	public static int gameMode = 0;
	public static int scrollOffset = 0;
	public static int previousSelection = 0;
	public static Image menuImage;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean musicEnabled = true;

	public static int score;
	public static int displayedScore;
	public static int targetScore;
	public static int scoreCount;
	public static int hitCount;
	public static int missCount;
	public static int bonusCount;
	public static int streakCount;
	public static int comboCount;
	public static int effectTimer;
	public static int effectFrame;
	public static boolean effectVisible;
	public static int[] activeEffect;
	/**
	 * Up to ten effects queued per level, each as (x, y, sequence, kind, count); addEffect drops
	 * any past the tenth.
	 */
	public static int[][] effects = new int[10][5];
	public static int effectCount;
	public static boolean effectsPending;
	public static int[][] trailPoints;
	public static int[][] markers;
	public static int markerCount;
	public static int collectibleCount;
	public static int activeObjectId;
	public static int inputMode;
	public static boolean menuEnabled = true;
	public static int keyState;

	public boolean tutorialShown;
	public boolean worldUnlocked;
	public Sprite[] iconFrames;
	public FrameSet iconSet;
	public Sprite[] badgeFrames;
	public FrameSet badgeSet;
	public Sprite2 badgeSprite;
	public int badgeIndex;
	public Sprite2 cursorSprite;
	public Sprite2 banner;
	public int blinkCounter;
	public int hintX;
	public int hintY;

	public EntityStateMachine canvas;

	public GameState(EntityStateMachine canvas) {
		this.canvas = canvas;
	}

	// menu screens

	private static final int[] MAIN_TEXTS = {7, 8, 9, 10, 11, 12, 14, 0, 13};
	/**
	 * Indexed by the entry that mainMenuEntry returns: the text to show, the screen to open and
	 * its soft keys. Entries 0 and 1 both open stage select (16) and also set gameMode.
	 */
	private static final int[] MAIN_SCREENS = {16, 16, 6, 8, 9, 7, 1, 0, 28};
	private static final int[] MAIN_KEYS = {2, 2, 2, 4, 4, 4, 3, 0, 3};
	private static final int[] PAUSE_SCREENS = {13, 12, 6, 8, 4};
	/**
	 * -1 makes go clear the soft keys instead of setting them.
	 */
	private static final int[] PAUSE_KEYS = {0, -1, 2, 4, 2};
	private static final int[] END_TEXTS = {33, 34, 36, 6};
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * The action from the latest moveCursor call (0 none, 1 select, 2 back, 3 left, 4 right);
	 * callers must read it after that call in the same frame.
	 */
	private int key;
	/**
	 * Where goBack returns: the main menu (4) by default, or the pause screen that opened options
	 * or help.
	 */
	private int backScreen = 4;
	private int slot;
	private StringBuffer name = new StringBuffer();
	/**
	 * Level-end action codes: 0 replay, 1 next level, 2 world or stage select, 3 main menu.
	 */
	private int[] endActions = new int[4];

	private String text(int id) {
		return canvas.getText(id);
	}

	private void go(int screen, int softKeys) {
		EntityStateMachine.SCREEN = screen;
		scrollOffset = 0;
		canvas.frameTick = 0;
		if (softKeys < 0)
			canvas.clearSoftKeys();
		else
			canvas.setSoftKeys(softKeys);
		canvas.resetInput(screen);
	}

	private void goBack() {
		// The main menu takes soft-key set 2 and every other screen set 1.
		go(backScreen, backScreen == 4 ? 2 : 1);
	}

	private void playLevel(int level) {
		// Levels are numbered world * 10 + stage, so 23 is world 2, stage 3, shown as "3-4"; the
		// first play goes through tutorial screen 5 before the loading screen 12.
		EntityStateMachine.currentLevel = level;
		selectedWorld = level / 10;
		selectedStage = level % 10;
		if (tutorialShown)
			go(12, -1);
		else
			go(5, 1);
	}

	// up/down move the cursor (wrapping over count entries, count 0: no wrap); key: 1 select, 2 back, 3 left, 4 right
	private int moveCursor(int cursor, int count) {
		// Only the first matching input in this order counts each frame. A handled input plays
		// sound 1 for select and 0 otherwise, then clears the input so it is not repeated next
		// frame. With count 4, a cursor of -1 wraps to 3.
		key = 0;
		if (canvas.isUpPressed() || canvas.isKey2Pressed())
			cursor--;
		else if (canvas.isDownPressed() || canvas.isKey8Pressed())
			cursor++;
		else if (canvas.isFirePressed() || canvas.isKey5Pressed() || canvas.isLeftSoftPressed())
			key = 1;
		else if (canvas.isRightSoftPressed())
			key = 2;
		else if (canvas.isLeftPressed() || canvas.isKey4Pressed())
			key = 3;
		else if (canvas.isRightPressed() || canvas.isKey6Pressed())
			key = 4;
		else
			return cursor;
		canvas.playSound(key == 1 ? 1 : 0);
		canvas.resetInput(0);
		return count > 0 ? (cursor + count) % count : cursor;
	}

	private void drawList(Graphics g, String title, String[] items, int cursor, int x, int anchor) {
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, title, 88, 12, 17, 1, 0);
		// Centres the list on y 118 with 16 px rows; four items start at y 86.
		int y = 118 - items.length * 8;
		for (int i = 0; i < items.length; i++) {
			if (i == cursor) {
				g.setColor(0x4060C0);
				g.fillRect(6, y + i * 16 - 2, 164, 16);
				g.setColor(0xFFFFFF);
				g.drawRect(6, y + i * 16 - 2, 163, 15);
			}
			canvas.drawText(g, items[i], x, y + i * 16, anchor, 0, 0);
		}
	}

	private void paintText(Graphics g, int id) {
		// Count 0 does no wrapping; this is called only to set key.
		scrollOffset = moveCursor(scrollOffset, 0);
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawWrappedText(g, text(id), 88, 160, 11, 4, 17, 0, 0);
	}

	private String onOff(boolean b) {
		return text(b ? 21 : 22);
	}

	public void drawIcon(Graphics g, int id, int x, int y) {
		if (iconSet == null)
			canvas.loadIconFrames();
		iconSet.paint(g, id, x, y, 0);
	}

	public void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
	}

	public void paintCatalogBackground(Graphics g) {
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, text(13), 88, 12, 17, 1, 0);
	}

	public void paintScreen1(Graphics g) {
		moveCursor(0, 1);
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawWrappedText(g, text(15), 88, 160, 3, 90, 17, 1, 0);
		if (key == 1)
			canvas.exit();
		else if (key == 2)
			go(4, 2);
	}

	public void paintScreen2(Graphics g) {
		int t = canvas.frameTick++;
		// The profile sync runs only on the first frame of this screen.
		if (t == 0)
			canvas.syncProfile((byte) 0);
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, text(1), 88, 70, 17, 1, 0);
		for (int i = 0; i < 3; i++) {
			// Shifting red right by 8 and 16 gives green and then blue.
			g.setColor(0xFF0000 >> i * 8);
			g.fillArc(48 + i * 28, 100, 24, 20, 0, 360);
		}
		if (t % 20 < 14)
			canvas.drawText(g, text(95), 88, 150, 17, 0, 0);
		// Leaves after 40 frames, or on a key press after frame 3, so a key still held from before
		// does not skip the screen.
		if (t > 40 || t > 3 && canvas.anyKeyPressed()) {
			go(3, 1);
			scrollOffset = playerIndex;
		}
	}

	public void paintScreen3(Graphics g) {
		scrollOffset = moveCursor(scrollOffset, 4);
		String[] items = new String[4];
		for (int i = 0; i < 4; i++)
			items[i] = " ".equals(profileNames[i]) ? text(3) : profileNames[i];
		drawList(g, text(2), items, scrollOffset, 88, 17);
		if (key != 1)
			return;
		slot = scrollOffset;
		// An empty slot starts name entry with "A"; an occupied slot loads that profile and opens
		// the main menu.
		if (" ".equals(profileNames[slot])) {
			name.setLength(0);
			name.append('A');
			go(10, 3);
			return;
		}
		playerIndex = slot;
		canvas.resetHintsSeen();
		canvas.resetProgress();
		canvas.syncProgress((byte) 0, playerIndex);
		canvas.syncProfile((byte) 1);
		go(4, 2);
	}

	public void paintScreen4(Graphics g) {
		int n = EntityStateMachine.catalogEnabled ? 8 : 7;
		// The selected cursor is computed before the loop reuses mainMenuCursor and is put back
		// after it.
		int cursor = moveCursor(mainMenuCursor, n);
		String[] items = new String[n];
		// mainMenuEntry reads the entry from mainMenuCursor
		for (mainMenuCursor = 0; mainMenuCursor < n; mainMenuCursor++)
			items[mainMenuCursor] = text(MAIN_TEXTS[canvas.mainMenuEntry(mainMenuCursor)]);
		mainMenuCursor = cursor;
		drawList(g, text(1), items, cursor, 88, 17);
		canvas.drawText(g, profileNames[playerIndex], 88, 30, 17, 0, 0);
		if (key == 2) {
			go(3, 1);
			scrollOffset = playerIndex;
		} else if (key == 1) {
			int entry = canvas.mainMenuEntry(cursor);
			// Only the first two entries choose a game mode; the others leave gameMode as it was.
			if (entry < 2)
				gameMode = entry;
			backScreen = 4;
			go(MAIN_SCREENS[entry], MAIN_KEYS[entry]);
		}
	}

	public void paintScreen5(Graphics g) {
		paintText(g, 39);
		if (key == 1) {
			tutorialShown = true;
			canvas.syncProfile((byte) 1);
			go(12, -1);
		}
	}

	public void paintScreen6(Graphics g) {
		scrollOffset = moveCursor(scrollOffset, 4);
		if (key == 2) {
			// Leaving options saves the settings to the current profile first.
			canvas.syncProgress((byte) 1, playerIndex);
			goBack();
		} else if (key != 0) {
			// Select, left and right all toggle the first three rows. Volume moves by 10 between 0
			// and 100 with left and right, and select cycles it so that 100 goes to (100 + 10) %
			// 110 = 0.
			if (scrollOffset == 0)
				soundEnabled = !soundEnabled;
			else if (scrollOffset == 1)
				musicEnabled = !musicEnabled;
			else if (scrollOffset == 2)
				vibrationEnabled = !vibrationEnabled;
			else if (key == 3)
				Menu.volume = Math.max(0, Menu.volume - 10);
			else if (key == 4)
				Menu.volume = Math.min(100, Menu.volume + 10);
			else
				Menu.volume = (Menu.volume + 10) % 110;
		}
		drawList(g, text(9), new String[] {text(17) + ": " + onOff(soundEnabled), text(18) + ": " + onOff(musicEnabled),
				text(19) + ": " + onOff(vibrationEnabled), text(20) + ": " + Menu.volume}, scrollOffset, 88, 17);
	}

	public void paintScreen7(Graphics g) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 50; i++) {
			// Only levels with a score above 0 are listed, as "world-stage score name"; index 23
			// is shown as "3-4", and entries are separated by '^'.
			if (canvas.highScores[i][0] > 0) {
				if (s.length() > 0)
					s.append('^');
				s.append(i / 10 + 1).append('-').append(i % 10 + 1).append("  ").append(canvas.highScores[i][0]).append("  ")
						.append(profileNames[canvas.highScores[i][1]]);
			}
		}
		scrollOffset = moveCursor(scrollOffset, 0);
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, text(12), 88, 12, 17, 1, 0);
		canvas.drawWrappedText(g, s.length() > 0 ? s.toString() : text(40), 12, 160, 10, 26, 20, 0, 0);
		if (key == 1 || key == 2)
			go(4, 2);
	}

	public void paintScreen8(Graphics g) {
		paintText(g, 37);
		if (key == 1 || key == 2)
			goBack();
	}

	public void paintScreen9(Graphics g) {
		paintText(g, 38);
		if (key == 1 || key == 2)
			goBack();
	}

	public void paintScreen10(Graphics g) {
		int last = name.length() - 1;
		// Up and down cycle only the last character through LETTERS, wrapping from '9' back to
		// 'A'.
		name.setCharAt(last, LETTERS.charAt(moveCursor(LETTERS.indexOf(name.charAt(last)), LETTERS.length())));
		// Right appends a character up to 8 in total; left removes the last one but always keeps
		// one.
		if (key == 4 && last < 7) {
			name.append('A');
			last++;
		} else if (key == 3 && last > 0) {
			name.setLength(last--);
		}
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, text(4), 88, 12, 17, 1, 0);
		String s = name.toString();
		canvas.drawText(g, s, 88, 70, 17, 1, 0);
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += canvas.getCharWidth(s.charAt(i));
		int cw = canvas.getCharWidth(s.charAt(last));
		// The centred string starts at 88 - w / 2 and its last character starts w - cw further on;
		// with w 40 and cw 8 the underline starts at 100.
		int x = 88 - w / 2 + w - cw;
		g.setColor(0xFFFFFF);
		g.fillRect(x, 86, cw, 2);
		drawIcon(g, 2, x + cw / 2, 60);
		drawIcon(g, 3, x + cw / 2, 96);
		canvas.drawWrappedText(g, text(5), 88, 160, 5, 110, 17, 0, 0);
		if (key == 2) {
			go(3, 1);
			scrollOffset = slot;
		} else if (key == 1) {
			// A new profile starts with the tutorial not yet shown and with cleared progress,
			// which is saved at once.
			profileNames[slot] = name.toString();
			playerIndex = slot;
			tutorialShown = false;
			canvas.syncProfile((byte) 1);
			canvas.resetHintsSeen();
			canvas.resetProgress();
			canvas.syncProgress((byte) 1, playerIndex);
			go(4, 2);
		}
	}

	public void paintScreen11(Graphics g) {
		paintPause(g);
	}

	public void paintScreen12(Graphics g) {
		int lvl = EntityStateMachine.currentLevel;
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, text(27), 88, 84, 17, 1, 0);
		canvas.drawText(g, (lvl / 10 + 1) + "-" + (lvl % 10 + 1), 88, 104, 17, 0, 0);
		g.setColor(0xFFFFFF);
		g.drawRect(27, 126, 121, 9);
		g.setColor(0x40C040);
		// The bar fills over 60 frames; frameTick 30 gives 30 * 118 / 60 = 59 px.
		g.fillRect(29, 128, Math.min(canvas.frameTick, 60) * 118 / 60, 6);
	}

	public void paintScreen16(Graphics g) {
		selectedStage = moveCursor(selectedStage, 10);
		// Left and right change world only within 0 to unlockedWorlds; the arrow icons below
		// appear only where that move is possible.
		if (key == 3 && selectedWorld > 0)
			selectedWorld--;
		else if (key == 4 && selectedWorld < unlockedWorlds)
			selectedWorld++;
		String[] items = new String[10];
		for (int i = 0; i < 10; i++)
			items[i] = (selectedWorld + 1) + "-" + (i + 1);
		drawList(g, text(16) + " " + (selectedWorld + 1), items, selectedStage, 14, 20);
		if (selectedWorld > 0)
			drawIcon(g, 0, 30, 19);
		if (selectedWorld < unlockedWorlds)
			drawIcon(g, 1, 146, 19);
		for (int i = 0; i < 10; i++) {
			int lvl = selectedWorld * 10 + i;
			int y = 44 + i * 16;
			if (canvas.levelProgress[lvl][2] == 1)
				drawIcon(g, 10, 60, y);
			// Filled icon 7 for each star earned in levelProgress[lvl][1] and empty icon 8 for the
			// rest.
			for (int k = 0; k < 3; k++)
				drawIcon(g, k < canvas.levelProgress[lvl][1] ? 7 : 8, 80 + k * 14, y);
			if (canvas.bestScores[lvl] > 0)
				canvas.drawText(g, "" + canvas.bestScores[lvl], 164, y - 6, 24, 0, 0);
		}
		if (key == 2)
			go(4, 2);
		else if (key == 1)
			playLevel(selectedWorld * 10 + selectedStage);
	}

	public void paintScreen22(Graphics g) {
		int t = ++canvas.frameTick;
		if (canvas.anyKeyPressed()) {
			canvas.resetInput(22);
			// A key press before frame 20 jumps to the full score; a later one jumps to 60, which
			// leaves the screen.
			t = t < 20 ? 20 : 60;
			canvas.frameTick = t;
		}
		g.drawImage(menuImage, 0, 0, 20);
		canvas.drawText(g, text(28), 88, 12, 17, 1, 0);
		canvas.drawText(g, text(30), 88, 50, 17, 0, 0);
		// The score counts up over the first 20 frames: with a score of 500, frame 10 shows 250.
		canvas.drawText(g, "" + (t < 20 ? score * t / 20 : score), 88, 66, 17, 1, 0);
		canvas.drawText(g, text(31), 88, 92, 17, 0, 0);
		canvas.drawText(g, "" + bonusCount, 88, 108, 17, 1, 0);
		for (int k = 0; k < 3; k++)
			drawIcon(g, k < EntityStateMachine.stars ? 7 : 8, 70 + k * 18, 140);
		if (EntityStateMachine.newBest && t % 10 < 7)
			canvas.drawText(g, text(32), 88, 160, 17, 1, 0);
		if (t >= 60)
			go(gameMode == 1 ? 42 : 24, 1);
	}

	public void paintScreen24(Graphics g) {
		paintLevelEnd(g);
	}

	public void paintScreen39(Graphics g) {
		g.drawImage(menuImage, 0, 0, 20);
		if (badgeSprite != null)
			badgeSprite.paint(g);
		canvas.drawText(g, canvas.getText(97), 88, 110, 17, 1, 0);
	}

	public void paintScreen41(Graphics g) {
		paintPause(g);
	}

	public void paintScreen42(Graphics g) {
		paintLevelEnd(g);
	}

	private void paintPause(Graphics g) {
		scrollOffset = moveCursor(scrollOffset, 5);
		drawList(g, text(23), new String[] {text(24), text(25), text(9), text(10), text(26)}, scrollOffset, 88, 17);
		if (key != 1)
			return;
		int entry = scrollOffset;
		// Options and help opened from pause return here through goBack.
		backScreen = EntityStateMachine.SCREEN;
		if (entry == 4)
			canvas.music.stopMusic();
		go(PAUSE_SCREENS[entry], PAUSE_KEYS[entry]);
		// Set after go, because go resets scrollOffset to 0.
		if (entry == 0)
			scrollOffset = previousSelection;
	}

	private void paintLevelEnd(Graphics g) {
		int lvl = EntityStateMachine.currentLevel;
		boolean won = EntityStateMachine.levelPassed;
		int n = 0;
		endActions[n++] = 0;
		// Next level is offered only after a win, before the last level 49, and in mode 1 or when
		// the next level's world is unlocked. From level 19 with unlockedWorlds 1, (19 + 1) / 10 =
		// 2 > 1, so it is left out.
		if (won && lvl < 49 && (gameMode == 1 || (lvl + 1) / 10 <= unlockedWorlds))
			endActions[n++] = 1;
		endActions[n++] = 2;
		endActions[n++] = 3;
		scrollOffset = moveCursor(scrollOffset, n);
		String[] items = new String[n];
		for (int i = 0; i < n; i++)
			items[i] = text(END_TEXTS[endActions[i]]);
		drawList(g, text(won ? 28 : 29), items, scrollOffset, 88, 17);
		if (key != 1)
			return;
		int action = endActions[scrollOffset];
		if (action < 2) {
			// Action 0 replays the level and action 1 plays the next one.
			playLevel(lvl + action);
		} else if (action == 3) {
			go(4, 2);
		} else if (worldUnlocked) {
			selectedWorld = unlockedWorlds;
			selectedStage = 0;
			go(39, -1);
		} else {
			go(16, 2);
		}
		// The unlock notice is cleared after any choice, so the badge screen is offered only once.
		worldUnlocked = false;
	}

	// in a level: HUD, hints, objects, the goal, the result

	private int tick;
	private int bannerTick;
	private int lastUnit;
	private int lastSize;
	private int lastColour;
	private boolean hintShown;
	/**
	 * Per-object state by object index: walker direction (+1 or -1), resting y, the tick of the
	 * last move, and shot x (0 means no shot).
	 */
	private int[] objDir = new int[50];
	private int[] objHome = new int[50];
	private int[] objStamp = new int[50];
	private int[] shotX = new int[50];
	private RectFiller filler = new AlphaRectFiller();

	public void reset() {
		collectibleCount = 0;
		effectCount = 0;
		effectsPending = false;
		tick = 0;
		bannerTick = 0;
		// -1 matches no unit, so the next drawUnitInfo restarts its effect.
		lastUnit = -1;
		hintShown = false;
	}

	public void initLayout() {
		banner = new Sprite2();
		banner.setFrameSet(iconSet);
		banner.setX(88);
		banner.setY(40);
		for (int i = 0; i < 50; i++) {
			objDir[i] = 1;
			// Must run after enemyRows is filled, since each object's resting y is copied from it.
			objHome[i] = EntityStateMachine.enemyRows[i][2];
			objStamp[i] = 0;
			shotX[i] = 0;
		}
	}

	public void onLoaded() {
		blinkCounter = 0;
	}

	public void update() {
		tick++;
	}

	public void startBonus() {
		canvas.updateCompletion();
		if (EntityStateMachine.completionPercent > 100)
			EntityStateMachine.completionPercent = 100;
		int pct = EntityStateMachine.completionPercent;
		int left = Math.max(EntityStateMachine.secondsLeft, 0);
		EntityStateMachine.secondsLeft = left;
		// Percent is capped at 100 and negative time is stored back as 0. With 75 % and 12 s left:
		// 2 stars, bonus 120, score 100 + 750 + 120 = 970.
		EntityStateMachine.stars = (byte) (pct >= 90 ? 3 : pct >= 60 ? 2 : 1);
		bonusCount = 10 * left;
		score = 100 + 10 * pct + bonusCount;
		targetScore = score;
	}

	public void onLevelEnd() {
		effectCount = 0;
		effectsPending = false;
		hintShown = false;
		if (!EntityStateMachine.levelPassed)
			canvas.playSound(3);
	}

	public void animateOutro(int t) {
		if (badgeSprite == null)
			return;
		if (t == 1) {
			// Picks badge animation unlockedWorlds - 1, kept within 0 to 3.
			badgeIndex = Math.max(0, Math.min(unlockedWorlds - 1, 3));
			badgeSprite.setAnimation(badgeIndex);
		}
		badgeSprite.animate(canvas.frameTime);
		// The badge drops from y 0 to 55 over 15 frames; t 6 gives 22.
		badgeSprite.setY(t < 15 ? t * 55 / 15 : 55);
	}

	public void paintHud(int t, Graphics g) {
		// The timer advances even while the intro is running.
		canvas.updateTimer();
		if (EntityStateMachine.introRunning)
			return;
		iconSet.paint(g, 11, 20, 192, 0);
		// In mode 1, once the unit has landed and time is up without reaching the goal, the level
		// ends as failed.
		if (gameMode == 1 && canvas.hasLanded && EntityStateMachine.secondsLeft <= 0 && !EntityStateMachine.goalReached) {
			EntityStateMachine.levelOver = true;
			EntityStateMachine.levelPassed = false;
		}
	}

	public void paintHint(Graphics g) {
		if (!hintShown) {
			hintShown = true;
			scrollOffset = 0;
		}
		// Keeps the 152 x 104 box inside x 0 to 176 and y 0 to 180.
		int x = Math.max(0, Math.min(hintX, 24));
		int y = Math.max(0, Math.min(hintY, 76));
		g.setColor(0x101830);
		filler.fillRect(g, x, y, 152, 104, 208);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, 151, 103);
		canvas.drawWrappedText(g, canvas.getText(FrameTables.hintTextIds[EntityStateMachine.hintPage]), x + 76, 140, 5, y, 17, 0, 0);
		if (canvas.isUpPressed()) {
			scrollOffset--;
		} else if (canvas.isDownPressed()) {
			scrollOffset++;
		} else if (canvas.isLeftSoftPressed() || canvas.isFirePressed()) {
			EntityStateMachine.hintOpen = false;
			EntityStateMachine.hintsSeen[EntityStateMachine.hintPage] = 1;
			hintShown = false;
			scrollOffset = 0;
		} else {
			return;
		}
		canvas.resetInput(0);
	}

	public void paintGameOver(int t, Graphics g) {
		canvas.drawText(g, canvas.getText(96), 88, 60, 17, 1, 0);
		iconSet.paint(g, 7, 88, 90, 0);
	}

	public void drawUnitInfo(int unit, Graphics g) {
		int[] u = EntityStateMachine.unitState[unit];
		// A change of unit, size u[10] or colour u[16] restarts a 12-frame effect.
		if (unit != lastUnit || u[10] != lastSize || u[16] != lastColour) {
			lastUnit = unit;
			lastSize = u[10];
			lastColour = u[16];
			effectTimer = 12;
		}
		if (effectTimer > 0) {
			effectTimer--;
			// The count rises from 1 to 3 as the timer runs down: timer 11 gives 1 and timer 0
			// gives 3.
			addEffect(u[1], u[2] - 36, 340, 2, 3 - effectTimer / 4);
		}
		cursorSprite.animate(canvas.frameTime);
		cursorSprite.setX(u[1] - EntityStateMachine.cameraX);
		cursorSprite.setY(u[2] - EntityStateMachine.cameraY);
		cursorSprite.paint(g);
	}

	public void paintBanner(int t, Graphics g) {
		// Draws at most once per tick, even if called more often.
		if (bannerTick == tick)
			return;
		bannerTick = tick;
		banner.animate(t);
		banner.paint(g);
	}

	public int duration(int anim) {
		return length(canvas.animations[1], anim);
	}

	public int frameLimit(int anim) {
		return length(canvas.animations[0], anim);
	}

	private int length(FrameSet fs, int anim) {
		if (fs == null || anim < 0 || anim >= fs.animInfo.length)
			return 0;
		// The high 16 bits hold the first frame index and the low 10 bits the frame count;
		// 0x00050003 sums the low bytes of the durations of frames 5, 6 and 7. An invalid
		// animation or a missing set gives 0.
		int first = fs.animInfo[anim] >>> 16;
		int t = 0;
		for (int j = fs.animInfo[anim] & 0x3FF; --j >= 0; )
			t += fs.frameDurations[first + j] & 0xFF;
		return t;
	}

	private void addEffect(int x, int y, int seq, int kind, int count) {
		if (effectCount >= effects.length)
			return;
		int[] e = effects[effectCount++];
		e[0] = x;
		e[1] = y;
		e[2] = seq;
		e[3] = kind;
		e[4] = count;
		effectsPending = true;
	}

	// true once per frame for object i: objects move once a frame although updateEnemiesAndItems runs for every unit
	private boolean firstCall(int i) {
		if (objStamp[i] == tick)
			return false;
		objStamp[i] = tick;
		return true;
	}

	private boolean floorAt(int x, int y) {
		// Positions are in pixels and tiles are 16 px; tile class 0 is the only class objects may
		// move into.
		return canvas.getTileClass(x >> 4, y >> 4) == 0;
	}

	// does the unit (its new position [7],[8]) touch the point (x, y)
	private boolean touches(int unit, int x, int y) {
		int[] u = EntityStateMachine.unitState[unit];
		// The width from the stat table plus 6 gives the horizontal reach; the vertical centre is
		// h + 2 above the unit's y, with a reach of h + 6.
		int w = canvas.lookupStatTable(u[10], 0) + 6;
		int h = canvas.lookupStatTable(u[10], 1);
		int dy = y - (u[8] - h - 2);
		return Math.abs(x - u[7]) < w && Math.abs(dy) < h + 6;
	}

	// pushes the unit away from (x, y): states 7 (+x), 5 (x reversed to -x), 4 (+y), 6 (y reversed to -y)
	private void push(int unit, int x, int y) {
		int[] u = EntityStateMachine.unitState[unit];
		int dx = u[7] - x;
		int dy = u[8] - canvas.lookupStatTable(u[10], 1) - 2 - y;
		// The axis with the larger distance wins, and ties go to the horizontal axis; only that
		// axis gets speed 6.
		boolean across = Math.abs(dx) >= Math.abs(dy);
		boolean ahead = across ? dx >= 0 : dy >= 0;
		u[4] = across ? (ahead ? 7 : 5) : (ahead ? 4 : 6);
		u[9] = across ? (ahead ? 1 : 0) : (ahead ? 3 : 2);
		u[3] = -1;
		u[5] = across ? 6 : 0;
		u[6] = across ? 0 : 6;
		u[0] = canvas.animationFor(unit, ahead ? (across ? 35 : 25) : 15);
		canvas.spriteGrid[1 + u[16]][unit].setAnimation(u[0]);
	}

	private Sprite2 objectSprite(int index) {
		// Object sprites come after the itemCount item sprites in grid row 0.
		return canvas.spriteGrid[0][EntityStateMachine.itemCount + index];
	}

	public void updateWaiting(int[] row, int index, int unit) {
		if (touches(unit, row[1], row[2])) {
			row[3] = 9;
			objectSprite(index).setAnimation(9);
		}
	}

	public void updateWalker(int[] row, int index, int unit) {
		// States above 16 are walkers already triggered; touching adds 7, so a walker in state 10
		// becomes 17 and stops.
		if (row[3] > 16)
			return;
		if (firstCall(index)) {
			// Turns when the tile 10 px ahead is not class 0, then moves 1 px.
			if (!floorAt(row[1] + 10 * objDir[index], row[2]))
				objDir[index] = -objDir[index];
			row[1] += objDir[index];
		}
		if (touches(unit, row[1], row[2])) {
			row[7] = unit;
			row[3] += 7;
			objectSprite(index).setAnimation(row[3]);
			push(unit, row[1], row[2]);
		}
	}

	public void updateJumper(int[] row, int index, int unit) {
		if (firstCall(index)) {
			int phase = tick % 24;
			// A hop every 24 ticks whose height is phase * (24 - phase) / 9, peaking at phase 12
			// at 144 / 9 = 16 px above the resting y.
			row[2] = objHome[index] - phase * (24 - phase) / 9;
		}
		if (touches(unit, row[1], row[2]))
			push(unit, row[1], row[2]);
	}

	public void updateShooter(int[] row, int index, int unit) {
		// State 66 or higher shoots right at 4 px per tick and lower states shoot left.
		int d = row[3] >= 66 ? 4 : -4;
		if (firstCall(index)) {
			if (shotX[index] != 0)
				shotX[index] += d;
			else if (tick % 40 == 0)
				shotX[index] = row[1];
			if (shotX[index] != 0 && !floorAt(shotX[index], row[2]))
				shotX[index] = 0;
			if (shotX[index] != 0)
				addEffect(shotX[index], row[2] - 10, 342, 0, 1);
		}
		if (shotX[index] != 0 && touches(unit, shotX[index], row[2])) {
			// Pushing from a point two steps behind the shot moves the unit along the shot's
			// direction.
			push(unit, shotX[index] - 2 * d, row[2]);
			shotX[index] = 0;
		}
	}

	public void updateBouncer(int[] row, int index, int unit) {
		if (firstCall(index)) {
			// States 116 to 119 give the diagonal: 0 is (+x, +y), 1 is (-x, +y), 2 is (-x, -y) and
			// 3 is (+x, -y).
			int dir = row[3] - 116;
			int dx = dir == 0 || dir == 3 ? 2 : -2;
			int dy = dir < 2 ? 2 : -2;
			// Each axis reverses on its own when the tile 10 px ahead is not class 0, so corners
			// reverse both.
			if (!floorAt(row[1] + 5 * dx, row[2]))
				dx = -dx;
			if (!floorAt(row[1], row[2] + 5 * dy))
				dy = -dy;
			row[1] += dx;
			row[2] += dy;
			int newDir = dy > 0 ? (dx > 0 ? 0 : 1) : (dx < 0 ? 2 : 3);
			if (newDir != dir) {
				row[3] = 116 + newDir;
				objectSprite(index).setAnimation(row[3]);
			}
		}
		if (touches(unit, row[1], row[2]))
			push(unit, row[1], row[2]);
	}

	// a captive touched by the active unit joins as a new size-20 unit of its colour
	public void updateCaptive(int[] row, int index, int unit) {
		if (row[6] == -1 || unit != EntityStateMachine.activeUnit || !touches(unit, row[1], row[2]))
			return;
		int newUnit = canvas.findFreeSlot();
		// When findFreeSlot returns MAX_ENTITIES there is no free slot, and the captive stays.
		if (newUnit == EntityStateMachine.MAX_ENTITIES)
			return;
		int[] u = EntityStateMachine.unitState[newUnit];
		canvas.spawnUnit(newUnit, 0, 20, -1, 0, 0, row[1], row[2] + 8, canvas.getUnitTypeForClass(row[4]), 20);
		u[9] = -1;
		u[11] = 0;
		u[12] = 0;
		u[13] = 0;
		u[14] = 0;
		u[15] = 0;
		EntityStateMachine.totalValue += 20;
		// Removes this captive and every other row of the same colour class with r[8] at least 1
		// and r[5] equal to 0.
		for (int j = 0; j < EntityStateMachine.enemyCount; j++) {
			int[] r = EntityStateMachine.enemyRows[j];
			if (r == row || r[8] >= 1 && r[5] == 0 && r[4] == row[4])
				r[6] = -1;
		}
		canvas.playSound(4);
	}

	// a block over the void falls and is gone 64 px lower
	public void updateFalling(int[] row, int index, int unit) {
		if (row[6] == -1 || !firstCall(index))
			return;
		// Starts falling once the tile under its resting place is class 3 and keeps going once
		// moved. The speed is 2 + drop / 4, so the drop goes 0, 2, 4 and then 7.
		if (row[2] != objHome[index] || canvas.getTileClass(row[1] >> 4, row[2] >> 4) == 3) {
			row[2] += 2 + (row[2] - objHome[index]) / 4;
			if (row[2] > objHome[index] + 64)
				row[6] = -1;
		}
	}

	// the goal: the active unit reaching it enters the success state 15
	public void updateGoal(int[] row, int index, int unit) {
		int[] u = EntityStateMachine.unitState[unit];
		// The state 15 check stops the goal from triggering again while the success animation
		// plays.
		if (unit != EntityStateMachine.activeUnit || u[4] == 15 || !touches(unit, row[1], row[2]))
			return;
		u[4] = 15;
		u[0] = canvas.animationFor(unit, 135);
		canvas.spriteGrid[1 + u[16]][unit].setAnimation(u[0]);
		canvas.playSound(2);
	}

	// an idle goal (states 2..4) becomes the active goal when a unit touches it
	public void updateIdleGoal(int[] row, int index, int unit) {
		if (touches(unit, row[1], row[2])) {
			row[3] = 1;
			// Uses the object index directly in grid row 0, without the itemCount offset that
			// objectSprite adds.
			canvas.spriteGrid[0][index].setAnimation(1);
		}
	}
}
