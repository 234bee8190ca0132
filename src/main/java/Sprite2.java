/*
 * Steps one animation of a FrameSet through time and draws its current frame at a position,
 * mirrored by a two-bit transform. setFrameSet and setAnimation reset the frame and both clocks.
 * animate advances frames by their durations, and paint decodes the current frame entry and passes
 * it to FrameSet.paint.
 */
import javax.microedition.lcdui.Graphics;

// Plays the animations of a FrameSet: animInfo[a] = first frame << 16 | flags << 10 | count,
// frame j = frameEntries[j] (sequence << 22 | dx << 12 | dy << 2 | transform), duration frameDurations[j] & 0xFF ms.
public class Sprite2 {

    private FrameSet frameSet;
    private int animation;
    private int frameIndex;
    private int frameTime;
    private int elapsed;
    private int x;
    private int y;
    private int transform;

    public Sprite2() {
    }

    public void setFrameSet(FrameSet fs) {
        frameSet = fs;
        setAnimation(0);
    }

    public void setAnimation(int anim) {
        animation = anim;
        frameIndex = 0;
        frameTime = 0;
        elapsed = 0;
    }

    public void setFrame(int index) {
        int count = frameCount();
        // Wraps the index into the animation; for example, index 3 of a two-frame animation
        // becomes 1.
        frameIndex = count > 0 ? index % count : 0;
        frameTime = 0;
    }

    private int frameCount() {
        // A count of zero means there is nothing to animate or paint, and the other methods check
        // this before indexing the arrays.
        if (frameSet == null || animation < 0 || animation >= frameSet.animInfo.length) {
            return 0;
        }
        return frameSet.animInfo[animation] & 0x3FF;
    }

    private int entry() {
        return (frameSet.animInfo[animation] >>> 16) + frameIndex;
    }

    public int currentSequence() {
        return frameCount() > 0 ? frameSet.frameEntries[entry()] >>> 22 : 0;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getAnimationTime() {
        return elapsed;
    }

    public void animate(int dt) {
        elapsed += dt;
        int count = frameCount();
        if (count == 0) {
            return;
        }
        frameTime += dt;
        int first = frameSet.animInfo[animation] >>> 16;
        int duration;
        // A duration of 0 holds the frame. One large dt can pass several frames: with two 140 ms
        // frames at frame 0, dt 300 steps to frame 1, then back to frame 0, leaving 20 ms.
        while ((duration = frameSet.frameDurations[first + frameIndex] & 0xFF) > 0 && frameTime >= duration) {
            frameTime -= duration;
            frameIndex = (frameIndex + 1) % count;
        }
    }

    public void setTransform(int t) {
        transform = t & 3;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void paint(Graphics g) {
        if (frameCount() == 0 || frameSet.frames == null) {
            return;
        }
        int e = frameSet.frameEntries[entry()];
        // The shifts sign-extend the 10-bit fields: bits 12-21 give dx and bits 2-11 give dy.
        int dx = e << 10 >> 22;
        int dy = e << 20 >> 22;
        // Transform bit 2 negates dx and bit 1 negates dy, and the transform is XORed into the
        // frame's own transform.
        frameSet.paint(g, e >>> 22, x + ((transform & 2) == 0 ? dx : -dx),
                y + ((transform & 1) == 0 ? dy : -dy), (e & 3) ^ transform);
    }
}
