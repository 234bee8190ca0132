/*
 * Drives the game through its menus with GameHarness key taps and frame steps. It then checks the
 * SCREEN number, the text captured in GameHarness.drawn and the static settings. Each test deletes
 * the "blobs" record store and restarts, so profiles and options saved by one test cannot reach
 * the next. Within a test, a second restart reads back whatever the first run saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	/**
	 * Short aliases for the harness key codes, so each tap call reads as a key and a count.
	 */
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, FIRE = GameHarness.FIRE;
	EntityStateMachine game;

	@Before
	public void setUp() throws Exception {
		// Deleting a store that does not exist throws, so the exception is swallowed and the first
		// run starts from nothing.
		try {
			RecordStore.deleteRecordStore("blobs");
		} catch (Exception e) {
		}
		game = GameHarness.restart();
	}

	static void tap(int key, int times) {
		for (int i = 0; i < times; i++)
			GameHarness.tap(key);
	}

	static String drawn() {
		return GameHarness.drawn.toString();
	}

	@Test
	public void startUpShowsTheSplashThenTheSavedProfiles() throws Exception {
		// The expected profile list puts ZOE second, which matches slot 1.
		GameState.profileNames[1] = "ZOE";
		game.syncProfile((byte) 1);
		game = GameHarness.restart();
		// The timing is exact: the splash is still up after 41 frames, and the profile list
		// appears two frames later.
		GameHarness.frames(41);
		assertEquals(2, EntityStateMachine.SCREEN);
		assertTrue(drawn().startsWith("BLOBS\n"));
		GameHarness.frames(2);
		assertEquals(3, EntityStateMachine.SCREEN);
		assertEquals("Choose a profile\n- new profile -\nZOE\n- new profile -\n???\n", drawn());
	}

	@Test
	public void theMenusLeadIntoALevelAndQuitLeadsBack() {
		GameHarness.toMainMenu();
		assertEquals(4, EntityStateMachine.SCREEN);
		assertEquals("A", GameState.profileNames[0]);
		// Two FIRE taps reach screen 5; one more tap plus 60 frames lands in level 0 with unit 0
		// at (56, 128).
		tap(FIRE, 2);
		assertEquals(5, EntityStateMachine.SCREEN);
		tap(FIRE, 1);
		GameHarness.frames(60);
		assertEquals(13, EntityStateMachine.SCREEN);
		assertEquals(0, EntityStateMachine.currentLevel);
		int[] unit = EntityStateMachine.unitState[0];
		assertEquals(56, unit[1]);
		assertEquals(128, unit[2]);
		assertEquals(40, unit[10]);
		// SOFT_RIGHT opens screen 11, and from there UP then FIRE returns to the main menu.
		GameHarness.tap(GameHarness.SOFT_RIGHT);
		assertEquals(11, EntityStateMachine.SCREEN);
		tap(UP, 1);
		tap(FIRE, 1);
		assertEquals(4, EntityStateMachine.SCREEN);
	}

	@Test
	public void optionsAndTheProfileComeBackAfterARestart() throws Exception {
		GameHarness.toMainMenu();
		tap(DOWN, 2);
		tap(FIRE, 2);
		tap(DOWN, 1);
		tap(FIRE, 1);
		tap(DOWN, 2);
		tap(LEFT, 1);
		GameHarness.tap(GameHarness.SOFT_RIGHT);
		assertEquals(4, EntityStateMachine.SCREEN);
		// After this restart the expected options can only come from the record store; 42 frames
		// pass the splash, so FIRE picks profile A.
		game = GameHarness.restart();
		GameHarness.frames(42);
		tap(FIRE, 1);
		assertEquals(4, EntityStateMachine.SCREEN);
		assertTrue(drawn().contains("\nA\n"));
		assertFalse(GameState.soundEnabled);
		assertFalse(GameState.musicEnabled);
		assertTrue(GameState.vibrationEnabled);
		assertEquals(90, Menu.volume);
	}

	@Test
	public void aboutTextWrapsScrollsAndShowsTheVersion() {
		GameHarness.toMainMenu();
		tap(DOWN, 4);
		tap(FIRE, 1);
		assertEquals(9, EntityStateMachine.SCREEN);
		GameHarness.frames(1);
		String[] lines = drawn().split("\n");
		assertTrue(lines.length > 10);
		assertEquals("BLOBS", lines[0]);
		assertEquals("Version 1.0.0", lines[1]);
		// Sums getCharWidth over each drawn line, so every wrapped line must fit in 160 pixels.
		for (int i = 0; i < lines.length; i++) {
			int w = 0;
			for (int k = 0; k < lines[i].length(); k++)
				w += game.getCharWidth(lines[i].charAt(k));
			assertTrue(lines[i], w <= 160);
		}
		tap(DOWN, 1);
		assertEquals(1, GameState.scrollOffset);
		// Thirty taps reach the bottom, and the next tap must leave scrollOffset unchanged, so
		// scrolling stops at the end.
		tap(DOWN, 30);
		int end = GameState.scrollOffset;
		tap(DOWN, 1);
		assertEquals(end, GameState.scrollOffset);
		assertTrue(drawn().endsWith("\nThanks for playing!\n"));
	}

	@Test
	public void moreGamesOpensTheCatalogUrl() {
		GameHarness.toMainMenu();
		tap(DOWN, 5);
		tap(FIRE, 1);
		assertEquals(28, EntityStateMachine.SCREEN);
		GameHarness.tap(GameHarness.SOFT_LEFT);
		assertEquals("http://localhost:8080/", GameHarness.requestedUrl);
		assertEquals(4, EntityStateMachine.SCREEN);
	}
}
