import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

	public static String[] prizeNames;
	public static int playerIndex = 0;
	public static int unlockedWorlds = 0;
	public static int selectedWorld = 0;
	public static int selectedStage = 0;
	public static int worldIndex = 0;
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
	public int menuX;
	public int menuY;

	public EntityStateMachine canvas;

	public GameState(EntityStateMachine canvas) {
		this.canvas = canvas;
	}

	// ---- screens (issue 6) ----

	public void drawIcon(Graphics g, int id, int x, int y) {
	}

	public void paintBackground(Graphics g) {
	}

	public void paintCatalogBackground(Graphics g) {
	}

	public void paintScreen1(Graphics g) {
	}

	public void paintScreen2(Graphics g) {
	}

	public void paintScreen3(Graphics g) {
	}

	public void paintScreen4(Graphics g) {
	}

	public void paintScreen5(Graphics g) {
	}

	public void paintScreen6(Graphics g) {
	}

	public void paintScreen7(Graphics g) {
	}

	public void paintScreen8(Graphics g) {
	}

	public void paintScreen9(Graphics g) {
	}

	public void paintScreen10(Graphics g) {
	}

	public void paintScreen11(Graphics g) {
	}

	public void paintScreen12(Graphics g) {
	}

	public void paintScreen16(Graphics g) {
	}

	public void paintScreen22(Graphics g) {
	}

	public void paintScreen24(Graphics g) {
	}

	public void paintScreen39(Graphics g) {
	}

	public void paintScreen41(Graphics g) {
	}

	public void paintScreen42(Graphics g) {
	}

	// ---- in-game (issue 7) ----

	public void reset() {
	}

	public void initLayout() {
	}

	public void onLoaded() {
	}

	public void update() {
	}

	public void startBonus() {
	}

	public void onLevelEnd() {
	}

	public void animateOutro(int t) {
	}

	public void paintHud(int t, Graphics g) {
	}

	public void paintMenu(Graphics g) {
	}

	public void paintGameOver(int t, Graphics g) {
	}

	public void drawUnitInfo(int unit, Graphics g) {
	}

	public void drawFrame(int t, Graphics g) {
	}

	public int duration(int anim) {
		return 0;
	}

	public int frameLimit(int anim) {
		return 0;
	}

	public void updateWaiting(int[] row, int index, int unit) {
	}

	public void updateWalker(int[] row, int index, int unit) {
	}

	public void updateJumper(int[] row, int index, int unit) {
	}

	public void updateShooter(int[] row, int index, int unit) {
	}

	public void updateBouncer(int[] row, int index, int unit) {
	}

	public void updateCarried(int[] row, int index, int unit) {
	}

	public void updateFalling(int[] row, int index, int unit) {
	}

	public void updateActiveItem(int[] row, int index, int unit) {
	}

	public void updateIdleItem(int[] row, int index, int unit) {
	}
}
