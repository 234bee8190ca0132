import javax.microedition.lcdui.Graphics;

// A copy of a Sprite sharing its image; applyFlip bakes a transform (bit 1 mirror x, bit 0 mirror y) into it.
public class CloneSprite extends Sprite {

    private int flip;

    public CloneSprite(Sprite src) {
        src.copyTo(this);
        image = src.image;
        srcX = src.srcX;
        srcY = src.srcY;
        if (src instanceof CloneSprite) {
            flip = ((CloneSprite) src).flip;
        }
    }

    public void applyFlip(int flip) {
        this.flip ^= flip & 3;
    }

    public void paint(Graphics g, int x, int y, int flip) {
        super.paint(g, x, y, flip ^ this.flip);
    }
}
