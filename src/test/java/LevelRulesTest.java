/*
 * Checks level parsing, colour merging, key mapping and result recording directly on a game
 * instance, without playing. The level tests read a small test level resource and compare the
 * parsed stage rows, tiles, waypoints, unit starts, enemies and items. The other tests drive
 * updateKeys, recordLevelResult and the shared GameState fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelRulesTest {

	EntityStateMachine game;

	@Before
	public void setUp() throws Exception {
		game = GameHarness.start();
	}

	// src/test/resources/res/30720
	void loadTestLevel() {
		// The four counts are zeroed so that the counts asserted afterwards start from zero.
		EntityStateMachine.waypointCount = EntityStateMachine.unitStartCount = EntityStateMachine.itemCount = EntityStateMachine.enemyCount = 0;
		game.loadLevelData(30720);
	}

	@Test
	public void levelDataReachesTheCallbacksInOrder() {
		loadTestLevel();
		assertArrayEquals(new byte[] {100, 61}, game.stageData[0]);
		assertArrayEquals(new byte[] {0, 0}, game.stageData[1]);
		assertArrayEquals(new byte[] {61, 100}, game.stageData[2]);
		assertEquals(2, game.camera.getTile(2, 0));
		assertEquals(2, game.camera.getTile(0, 1));
		assertEquals(2, EntityStateMachine.waypointCount);
		assertArrayEquals(new int[] {40, 8, 0, 1}, EntityStateMachine.waypoints[1]);
		assertEquals(3, EntityStateMachine.unitStartCount);
		assertArrayEquals(new int[] {24, 24, 1, 40, 1}, EntityStateMachine.unitStarts[0]);
		assertArrayEquals(new int[] {40, 24, 3, 60, 2}, EntityStateMachine.unitStarts[2]);
		assertEquals(1, EntityStateMachine.enemyCount);
		assertArrayEquals(new int[] {7, 16, 16, 80, 5, 0, 6, 7, 0}, EntityStateMachine.enemyRows[0]);
		assertEquals(1, EntityStateMachine.itemCount);
		assertArrayEquals(new int[] {1, 32, 16, 0, 0}, EntityStateMachine.itemData[0]);
	}

	/**
	 * Finds the type index of a colour value, since mergedType is called with indices rather than
	 * colours.
	 */
	int typeIndex(int colour) {
		for (int i = 0; i < game.unitTypes.length; i++)
			if (game.unitTypes[i] == colour)
				return i;
		throw new AssertionError("no unit type " + colour);
	}

	@Test
	public void mergedColoursMix() {
		loadTestLevel();
		game.buildUnitTypeList();
		assertEquals(7, game.unitTypes.length);
		int red = typeIndex(1), green = typeIndex(2), blue = typeIndex(3), yellow = typeIndex(4);
		assertEquals(yellow, game.mergedType(red, green));
		assertEquals(yellow, game.mergedType(green, red));
		assertEquals(typeIndex(6), game.mergedType(red, blue));
		assertEquals(typeIndex(5), game.mergedType(blue, green));
		// Merging a colour with itself keeps it; yellow absorbs red, but yellow with blue gives
		// the type of colour 0.
		assertEquals(red, game.mergedType(red, red));
		assertEquals(yellow, game.mergedType(yellow, red));
		assertEquals(typeIndex(0), game.mergedType(yellow, blue));
	}

	String directions(int[] keys) {
		String s = "";
		for (int k = 0; k < keys.length; k++) {
			GameHarness.press(keys[k]);
			game.updateKeys();
			// One space is added per key, so each key makes a group even if it turns on no
			// direction; FIRE adds an empty group that trim removes.
			s += " ";
			for (int dir = 2; dir <= 8; dir += 2)
				if (game.isKeyDown(dir))
					s += dir;
			GameHarness.release(keys[k]);
			game.clearKeys();
		}
		return s.trim();
	}

	@Test
	public void directionKeysFollowTheDifficulty() {
		int[] keys = {GameHarness.LEFT, GameHarness.RIGHT, GameHarness.UP, GameHarness.DOWN, '4', '6', '2', '8', GameHarness.FIRE};
		EntityStateMachine.mapMode = 0;
		// In mode 0 the left, right, up and down keys read as 2, 8, 6 and 4, and '4', '6', '2',
		// '8' read the same way; in mode 1 both sets read as 4, 6, 2 and 8.
		assertEquals("2 8 6 4 2 8 6 4", directions(keys));
		EntityStateMachine.mapMode = 1;
		assertEquals("4 6 2 8 4 6 2 8", directions(keys));
	}

	void complete(int level) {
		EntityStateMachine.currentLevel = level;
		GameState.score = 10;
		game.recordLevelResult();
	}

	@Test
	public void eightCompletedLevelsUnlockTheNextWorld() {
		// Seven levels, 0 to 6, are not enough; level 9 is the eighth completed level and unlocks
		// the next world.
		for (int level = 0; level < 7; level++)
			complete(level);
		assertEquals(0, GameState.unlockedWorlds);
		assertFalse(game.gameState.worldUnlocked);
		complete(9);
		assertEquals(1, GameState.unlockedWorlds);
		assertTrue(game.gameState.worldUnlocked);
		assertEquals(1, game.levelProgress[9][2]);
	}

	@Test
	public void aScoreNotAboveTheBestRecordsNothing() {
		game.bestScores[3] = 50;
		// A score equal to the best counts as not above it.
		GameState.score = 50;
		EntityStateMachine.currentLevel = 3;
		game.recordLevelResult();
		assertEquals(0, game.levelProgress[3][2]);
		assertEquals(0, game.highScores[3][0]);
		assertEquals(50, game.bestScores[3]);
	}
}
