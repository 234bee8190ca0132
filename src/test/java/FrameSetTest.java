/*
 * Checks the unit frame set in resource 7168: its animation count, its collision parts under flips
 * and tags, the decoded frame entries of one animation, and Sprite2's frame stepping driven by
 * those durations.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FrameSetTest {

	static FrameSet units = ResourceLoader.loadAnimation(7168);

	static int[] parts(int seq, int flip, int tag) {
		int[] out = new int[15];
		// out has room for three parts of five ints; collectParts returns how many parts it wrote,
		// and the copy keeps just those.
		return Arrays.copyOf(out, 5 * units.collectParts(seq, flip, out, tag));
	}

	@Test
	public void unitFrameSetBoxesAndFrames() {
		assertEquals(330, units.animInfo.length);
		assertEquals(3, units.getCollisionRectCount(0));
		assertArrayEquals(new int[] {0, 0, 16, 2, 0, 12, 0, 16, 2, 1, -12, 0, 16, 2, 2}, parts(0, 0, -1));
		assertArrayEquals(new int[] {12, 0, 16, 2, 1}, parts(0, 0, 1));
		// With flip 2, the part at x 12 with width 16 moves to -28, which is -(12 + 16).
		assertArrayEquals(new int[] {-28, 0, 16, 2, 1}, parts(0, 2, 1));
		assertArrayEquals(new int[] {0, -2, 16, 2, 0}, parts(0, 1, 0));
		assertArrayEquals(new int[] {0, 12, 16, 2, 1}, parts(150, 0, 1));
		// animation 300: two 140 ms frames of sequence 300 (an escaped index), the second 1 px up
		int first = units.animInfo[300] >>> 16;
		assertEquals(2, units.animInfo[300] & 0x3FF);
		assertEquals(300, units.frameEntries[first] >>> 22);
		assertEquals(-1, units.frameEntries[first + 1] << 20 >> 22);
		assertEquals(140, units.frameDurations[first + 1] & 0xFF);
		assertEquals(3, units.getCollisionRectCount(330));
	}

	@Test
	public void sprite2StepsFramesByTheirDurations() {
		Sprite2 s = new Sprite2();
		s.setFrameSet(units);
		s.setAnimation(5);
		s.animate(139);
		assertEquals(0, s.getFrameIndex());
		s.animate(1);
		assertEquals(1, s.getFrameIndex());
		s.animate(140);
		assertEquals(0, s.getFrameIndex());
		// 300 ms from the start of frame 0 steps through frames 1 and 0 and leaves 20 ms in hand.
		s.animate(300);
		assertEquals(0, s.getFrameIndex());
		assertEquals(580, s.getAnimationTime());
		s.setFrame(1);
		s.animate(139);
		assertEquals(1, s.getFrameIndex());
		s.setAnimation(7);
		assertEquals(0, s.getAnimationTime());
		assertEquals(7, s.currentSequence());
		s.animate(140);
		assertEquals(1, s.getFrameIndex());
	}
}
