/*
 * Plays real levels through the harness to check in-game rules: a walker pushing a unit, a push
 * off the right edge failing the level, a freed captive joining as a unit, only the active unit
 * winning on the goal, and the clock in game mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InGameRulesTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
	static int[][] units = EntityStateMachine.unitState;
	EntityStateMachine game;

	@Before
	public void setUp() throws Exception {
		GameState.gameMode = 0;
		game = GameHarness.start();
	}

	// k frames of a key and k of the opposite one move the units k*k px and stop them
	static void move(int key, int back, int px) {
		for (int k; px > 0; px -= k * k) {
			// k is at most 8 and at least 1 while px is positive, so the loop ends; 144 px is done
			// as 8, 8 and 4 frames, which is 64 + 64 + 16.
			k = Math.min(8, (int) Math.sqrt(px));
			GameHarness.hold(key, k);
			GameHarness.hold(back, k);
		}
	}

	@Test
	public void aWalkerPushesTheUnitItTouches() {
		GameHarness.play(6);
		move(UP, DOWN, 68);
		move(RIGHT, LEFT, 144);
		move(UP, DOWN, 54);
		int[] walker = EntityStateMachine.enemyRows[0];
		for (int i = 0; i < 200 && walker[3] < 17; i++)
			GameHarness.frames(1);
		assertEquals(7, units[0][4]);
		int x = units[0][1];
		GameHarness.frames(8);
		assertTrue(units[0][1] > x + 10);
	}

	@Test
	public void aUnitPushedOffTheRightEdgeFailsTheLevel() {
		GameHarness.play(6);
		move(UP, DOWN, 68);
		// This places the unit 15 px further right than in the walker test before it steps up.
		move(RIGHT, LEFT, 159);
		move(UP, DOWN, 54);
		for (int i = 0; i < 200 && units[0][4] != 7; i++)
			GameHarness.frames(1);
		assertEquals(7, units[0][4]);
		GameHarness.frames(40);
		assertEquals(24, EntityStateMachine.SCREEN);
		assertFalse(EntityStateMachine.levelPassed);
	}

	@Test
	public void aFreedCaptiveJoinsAsAUnitOfItsColour() {
		GameHarness.play(7);
		GameHarness.tap(GameHarness.FIRE);
		move(UP, DOWN, 126);
		int[] captive = EntityStateMachine.enemyRows[0];
		for (int i = 0; i < 20 && captive[6] != -1; i++)
			GameHarness.hold(LEFT, 1);
		assertEquals(20, units[2][10]);
		assertEquals(captive[4], game.unitTypes[units[2][16]]);
		assertEquals(80, EntityStateMachine.totalValue);
	}

	@Test
	public void onlyTheActiveUnitWinsOnTheGoal() {
		GameHarness.play(2);
		move(DOWN, UP, 100);
		GameHarness.frames(3);
		assertEquals(0, units[1][4]);
		GameHarness.tap(GameHarness.FIRE);
		assertEquals(15, units[1][4]);
	}

	@Test
	public void theTimeTrialIsLostWhenTheClockRunsOut() {
		GameHarness.play(0);
		// In mode 0 the level is still on screen 13 after 300 frames; in mode 1 it is still there
		// at 240 frames and has moved to screen 42 twenty frames later.
		GameHarness.frames(300);
		assertEquals(13, EntityStateMachine.SCREEN);
		GameState.gameMode = 1;
		GameHarness.play(0);
		GameHarness.frames(240);
		assertEquals(13, EntityStateMachine.SCREEN);
		GameHarness.frames(20);
		assertEquals(42, EntityStateMachine.SCREEN);
		assertFalse(EntityStateMachine.levelPassed);
	}
}
