/*
 * Fills a rectangle with the Graphics object's current RGB colour at a given alpha. It clips the
 * rectangle to the clip area in untranslated coordinates, then passes a prefilled ARGB row to
 * BaseCanvas.drawRgb. The color argument supplies only the alpha byte.
 */
import javax.microedition.lcdui.Graphics;

public class AlphaRectFiller implements RectFiller {

    @Override
    public void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        int ox = g.getTranslateX();
        int oy = g.getTranslateY();
        // Removes the translation so the clip and the rectangle share absolute coordinates; the
        // matching translate at the end restores it.
        if (ox != 0 || oy != 0) {
            g.translate(-ox, -oy);
            x += ox;
            y += oy;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();

        if (x < clipX) {
            w -= clipX - x;
            x  = clipX;
        }
        if (x + w > clipRight) {
            w = clipRight - x;
        }

        if (w > 0) {
            if (y < clipY) {
                h -= clipY - y;
                y  = clipY;
            }
            if (y + h > clipBottom) {
                h = clipBottom - y;
            }
            if (h > 0) {
                // Only the low 8 bits of color survive the shift, e.g. color 0x80 with current
                // colour 0x112233 gives 0x80112233.
                ensureBuffer(color << 24 | g.getColor() & 0xFFFFFF, w);
                BaseCanvas.drawRgb(g, rowBuffer, 0, 0, x, y, w, h, true);
            }
        }

        if (ox != 0 || oy != 0) {
            g.translate(ox, oy);
        }
    }

    /**
     * Shared by all instances and only ever grown, to at least the screen width, so most calls
     * reuse it.
     */
    private static int[] rowBuffer;

    private void ensureBuffer(int fill, int width) {
        int needed = Math.max(width, BaseCanvas.instance.getScreenWidth());
        if (rowBuffer == null || rowBuffer.length < needed) {
            rowBuffer = new int[needed];
        }
        for (int i = 0; i < width; i++) {
            rowBuffer[i] = fill;
        }
    }
}
