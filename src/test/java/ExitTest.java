/*
 * From a fresh launch at the main menu, UP then FIRE reaches screen 1 and the right soft key
 * reaches screen 4; the first FIRE there keeps the MIDlet running and the second ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		GameHarness.restart();
		GameHarness.toMainMenu();
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap(GameHarness.FIRE);
		assertEquals(1, EntityStateMachine.SCREEN);
		GameHarness.tap(GameHarness.SOFT_RIGHT);
		assertEquals(4, EntityStateMachine.SCREEN);
		GameHarness.tap(GameHarness.FIRE);
		assertSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
		GameHarness.tap(GameHarness.FIRE);
		assertNull(MIDletBridge.getCurrentMIDlet());
	}
}
