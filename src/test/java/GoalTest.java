/*
 * Plays level 0 to the goal through the harness. It checks the hint pop-up that opens on entering
 * the level, and checks that a win is saved only outside game mode 1 and is read back by a new
 * game instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GoalTest {

	static int[] unit = EntityStateMachine.unitState[0];
	EntityStateMachine game;

	@Before
	public void setUp() throws Exception {
		GameState.gameMode = 0;
		game = GameHarness.start();
	}

	// level 0: RIGHT held, each hint pop-up closed with the left soft key, until the unit wins
	static void walkToTheGoal() {
		GameHarness.loadLevel(0);
		GameHarness.endIntro();
		// SOFT_LEFT is pressed only while a pop-up is open and is released after each frame, while
		// RIGHT is pressed again each frame and stays down; the loop gives up after 40 frames.
		for (int i = 0; i < 40 && unit[4] != 15; i++) {
			GameHarness.press(EntityStateMachine.hintOpen ? GameHarness.SOFT_LEFT : GameHarness.RIGHT);
			GameHarness.frames(1);
			GameHarness.release(GameHarness.SOFT_LEFT);
		}
		GameHarness.release(GameHarness.RIGHT);
		assertEquals(15, unit[4]);
		for (int i = 0; i < 20 && EntityStateMachine.SCREEN == 13; i++)
			GameHarness.frames(1);
		assertEquals(22, EntityStateMachine.SCREEN);
	}

	@Test
	public void aHintPopUpFreezesTheUnitsAndOpensOnce() {
		game.resetHintsSeen();
		GameHarness.loadLevel(0);
		GameHarness.endIntro();
		assertTrue(EntityStateMachine.hintOpen);
		assertEquals(0, EntityStateMachine.hintPage);
		GameHarness.hold(GameHarness.RIGHT, 5);
		assertEquals(56, unit[1]);
		GameHarness.tap(GameHarness.SOFT_LEFT);
		assertFalse(EntityStateMachine.hintOpen);
		assertEquals(1, EntityStateMachine.hintsSeen[0]);
		GameHarness.frames(5);
		assertFalse(EntityStateMachine.hintOpen);
	}

	@Test
	public void reachingTheGoalWinsAndSavesTheLevelOutsideTheTimeTrial() throws Exception {
		GameState.gameMode = 1;
		walkToTheGoal();
		// In game mode 1 the win leaves the level's progress flag and its best score at 0.
		assertEquals(0, game.levelProgress[0][2]);
		assertEquals(0, game.bestScores[0]);
		GameState.gameMode = 0;
		walkToTheGoal();
		assertTrue(GameState.score > 0);
		byte[] saved = {(byte) EntityStateMachine.completionPercent, EntityStateMachine.stars, 1};
		assertArrayEquals(saved, game.levelProgress[0]);
		assertEquals(GameState.score, game.bestScores[0]);
		// A new game instance is built, and the same values after syncProgress show that the saved
		// result is restored from the record store.
		game = GameHarness.start();
		game.syncProgress((byte) 0, GameState.playerIndex);
		assertArrayEquals(saved, game.levelProgress[0]);
		assertEquals(GameState.score, game.bestScores[0]);
	}
}
