/*
 * Loads and plays levels through GameHarness, then checks the static unit table
 * EntityStateMachine.unitState, the level tables, the active unit and the end-of-level flags. The
 * tests read unit columns by number. Holding RIGHT raises column 1 and UP lowers column 2. Column
 * 10 holds the amount that merges add and splits divide, and column 16 indexes unitTypes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	/**
	 * Bound once when the class loads, so it refers to the array object unitState held at that
	 * moment.
	 */
	static int[][] units = EntityStateMachine.unitState;
	EntityStateMachine game;

	@Before
	public void setUp() throws Exception {
		game = GameHarness.start();
	}

	/**
	 * Counts slots with a positive column 10 whose column 4 is not 3; a table with no such slot
	 * gives 0.
	 */
	int liveUnits() {
		int n = 0;
		for (int unit = 0; unit < EntityStateMachine.MAX_ENTITIES; unit++)
			if (units[unit][10] > 0 && units[unit][4] != 3)
				n++;
		return n;
	}

	@Test
	public void loadingALevelFillsTheTables() {
		GameHarness.loadLevel(1);
		assertEquals(13, EntityStateMachine.SCREEN);
		assertTrue(EntityStateMachine.introRunning);
		assertEquals(0, EntityStateMachine.mapMode);
		assertEquals(4, EntityStateMachine.waypointCount);
		assertArrayEquals(new int[] {128, 48, 3, 1}, EntityStateMachine.waypoints[1]);
		assertEquals(1, EntityStateMachine.itemCount);
		assertArrayEquals(new int[] {9, 120, 184, 1, 0}, EntityStateMachine.itemData[0]);
		assertEquals(2, liveUnits());
		assertEquals(120, units[0][1]);
		assertEquals(40, units[0][10]);
		assertEquals(1, game.unitTypes[units[0][16]]);
		assertEquals(72, units[1][1]);
		assertEquals(20, units[1][10]);
		assertEquals(2, game.unitTypes[units[1][16]]);
		// Level 1's two units hold 40 and 20, and totalValue is their sum, 60.
		assertEquals(60, EntityStateMachine.totalValue);
		GameHarness.loadLevel(36);
		assertEquals(1, EntityStateMachine.mapMode);
		assertEquals(19456, game.animations[1].resId);
	}

	@Test
	public void arrowKeysMoveTheActiveUnit() {
		GameHarness.play(0);
		int x = units[0][1], y = units[0][2];
		GameHarness.hold(GameHarness.RIGHT, 6);
		assertTrue(units[0][1] > x);
		assertEquals(y, units[0][2]);
		GameHarness.hold(GameHarness.UP, 6);
		assertTrue(units[0][2] < y);
	}

	@Test
	public void fireOrFiveSwitchesTheActiveUnit() {
		GameHarness.play(8);
		assertEquals(0, EntityStateMachine.activeUnit);
		// FIRE and the '5' key both step activeUnit through 0, 1, 2 and wrap back to 0 among the
		// three units.
		GameHarness.tap(GameHarness.FIRE);
		assertEquals(1, EntityStateMachine.activeUnit);
		GameHarness.tap('5');
		assertEquals(2, EntityStateMachine.activeUnit);
		GameHarness.tap(GameHarness.FIRE);
		assertEquals(0, EntityStateMachine.activeUnit);
		// Adds eight more units in slots 3 to 10, in a row at y 150; after the wrap to 0, FIRE
		// still moves to 1.
		for (int unit = 3; unit < 11; unit++)
			game.spawnUnit(unit, 0, 20, -1, 0, 0, 24 + 20 * (unit - 3), 150, units[2][16], 20);
		GameHarness.tap(GameHarness.FIRE);
		assertEquals(1, EntityStateMachine.activeUnit);
	}

	@Test
	public void touchingUnitsMerge() {
		GameHarness.play(1);
		// Holding LEFT for 40 frames leaves one unit: the survivor in slot 0 holds 60 in column
		// 10, and its type becomes 4.
		GameHarness.hold(GameHarness.LEFT, 40);
		assertEquals(1, liveUnits());
		assertEquals(60, units[0][10]);
		assertEquals(4, game.unitTypes[units[0][16]]);
		assertEquals(0, EntityStateMachine.activeUnit);
	}

	@Test
	public void aBladeSplitsTheUnit() {
		GameHarness.play(3);
		GameHarness.press(GameHarness.RIGHT);
		// Steps one frame at a time until a second unit appears, giving up after 40 frames; the
		// split turns 60 into 40 and 20 of the same type.
		for (int i = 0; i < 40 && liveUnits() == 1; i++)
			GameHarness.frames(1);
		assertEquals(2, liveUnits());
		assertEquals(40, units[0][10]);
		assertEquals(20, units[1][10]);
		assertEquals(units[0][16], units[1][16]);
		// every slot taken: the blob in slot 14 splits, the still blobs in 0..13 stay as they are
		GameHarness.play(3);
		int[] blob = units[0];
		game.spawnUnit(14, blob[4], blob[10], blob[3], 0, 0, blob[1], blob[2], blob[16], blob[17]);
		EntityStateMachine.activeUnit = 14;
		for (int unit = 0; unit < 14; unit++) {
			game.spawnUnit(unit, 2, 20, -1, 0, 0, 24 + 8 * unit, 24, blob[16], 20);
			units[unit][14] = units[unit][15] = 0;
		}
		GameHarness.press(GameHarness.RIGHT);
		// Waits until slot 14's amount leaves 60. Slot 0 keeping x 24, amount 20 and column 4
		// value 2 shows the split did not overwrite it.
		for (int i = 0; i < 40 && units[14][10] == 60; i++)
			GameHarness.frames(1);
		assertEquals(40, units[14][10]);
		assertEquals(24, units[0][1]);
		assertEquals(20, units[0][10]);
		assertEquals(2, units[0][4]);
	}

	@Test
	public void theActiveUnitFallingOffLoses() {
		GameHarness.play(0);
		// Walking left for 60 frames and waiting 60 more ends the level as failed on screen 24.
		GameHarness.hold(GameHarness.LEFT, 60);
		GameHarness.frames(60);
		assertTrue(EntityStateMachine.levelOver);
		assertFalse(EntityStateMachine.levelPassed);
		assertEquals(24, EntityStateMachine.SCREEN);
	}

	@Test
	public void hidingPausesAndTheContinueKeyReturnsToThePause() {
		GameHarness.loadLevel(0);
		// Event 1 pauses to screen 11 and event 4 then moves to 14. With 14 up, event 4 stays
		// there after a LEFT press and returns to 11 after a FIRE press.
		game.handleEvent(1);
		assertEquals(11, EntityStateMachine.SCREEN);
		game.handleEvent(4);
		assertEquals(14, EntityStateMachine.SCREEN);
		GameHarness.press(GameHarness.LEFT);
		game.handleEvent(4);
		assertEquals(14, EntityStateMachine.SCREEN);
		GameHarness.press(GameHarness.FIRE);
		game.handleEvent(4);
		assertEquals(11, EntityStateMachine.SCREEN);
	}
}
