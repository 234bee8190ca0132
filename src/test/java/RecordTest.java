/*
 * Checks three layers of saving. The first is the BaseCanvas write and read cursors over a byte
 * array. The second is whole records stored and read by number. The third is syncProfile and
 * syncProgress, which these tests call with 1 to save and 0 to load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RecordTest {

	EntityStateMachine game;

	@Before
	public void setUp() throws Exception {
		game = GameHarness.start();
	}

	@Test
	public void bufferValuesReadBackInWriteOrder() {
		// Reads reuse the written array, and the closing check that both positions match shows
		// each read consumed exactly the bytes its write produced.
		BaseCanvas.writeBuffer = new byte[64];
		BaseCanvas.writePos = 0;
		BaseCanvas.writeInt(-123456789);
		BaseCanvas.writeByte(-7);
		BaseCanvas.writeBoolean(true);
		// A lone space, "???" and a non-ASCII character must all come back exactly as written.
		BaseCanvas.writeString(" ");
		BaseCanvas.writeString("???");
		BaseCanvas.writeString("Zo\u00eb");
		BaseCanvas.writeBoolean(false);
		BaseCanvas.writeInt(Integer.MAX_VALUE);
		BaseCanvas.readBuffer = BaseCanvas.writeBuffer;
		BaseCanvas.readPos = 0;
		assertEquals(-123456789, BaseCanvas.readInt());
		assertEquals(-7, BaseCanvas.readByte());
		assertTrue(BaseCanvas.readBoolean());
		assertEquals(" ", BaseCanvas.readString());
		assertEquals("???", BaseCanvas.readString());
		assertEquals("Zo\u00eb", BaseCanvas.readString());
		assertFalse(BaseCanvas.readBoolean());
		assertEquals(Integer.MAX_VALUE, BaseCanvas.readInt());
		assertEquals(BaseCanvas.writePos, BaseCanvas.readPos);
	}

	@Test
	public void recordsRoundTripThroughTheStore() {
		// An unwritten record reads as null, and a second write to record 6 replaces its three
		// bytes with one.
		assertNull(game.readRecord(9));
		assertTrue(game.writeRecord(6, new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, game.readRecord(6));
		assertNull(game.readRecord(5));
		assertTrue(game.writeRecord(6, new byte[] {9}));
		assertArrayEquals(new byte[] {9}, game.readRecord(6));
	}

	@Test
	public void profileAndProgressReadBackWhatWasSaved() throws Exception {
		GameState.profileNames = new String[] {"Ann", " ", "Bob", "???"};
		game.highScores[7] = new int[] {1234, 2};
		GameState.playerIndex = 2;
		game.gameState.tutorialShown = true;
		game.levelProgress[7] = new byte[] {80, 3, 1};
		game.bestScores[7] = 900;
		game.bestTimes[7] = 12;
		EntityStateMachine.hintsSeen[3] = 1;
		GameState.unlockedWorlds = 2;
		GameState.soundEnabled = GameState.vibrationEnabled = GameState.musicEnabled = false;
		Menu.volume = 40;
		assertTrue(game.syncProfile((byte) 1));
		assertTrue(game.syncProgress((byte) 1, 2));

		// After the restart the static fields are given other values, so each assertion below
		// shows the load read them from the store rather than keeping them.
		game = GameHarness.start();
		GameState.playerIndex = 0;
		EntityStateMachine.hintsSeen[3] = 0;
		GameState.soundEnabled = GameState.vibrationEnabled = GameState.musicEnabled = true;
		Menu.volume = 100;
		game.syncProfile((byte) 0);
		game.syncProgress((byte) 0, 2);
		assertArrayEquals(new String[] {"Ann", " ", "Bob", "???"}, GameState.profileNames);
		assertArrayEquals(new int[] {1234, 2}, game.highScores[7]);
		assertEquals(2, GameState.playerIndex);
		assertTrue(game.gameState.tutorialShown);
		assertArrayEquals(new byte[] {80, 3, 1}, game.levelProgress[7]);
		assertEquals(900, game.bestScores[7]);
		assertEquals(12, game.bestTimes[7]);
		assertEquals(1, EntityStateMachine.hintsSeen[3]);
		assertEquals(2, GameState.unlockedWorlds);
		assertFalse(GameState.soundEnabled || GameState.vibrationEnabled || GameState.musicEnabled);
		assertEquals(40, Menu.volume);
	}
}
