/*
 * Describes a region of an Image with a drawing offset and size. It draws that region under the
 * flip bits (bit 1 horizontal, bit 0 vertical), clipped to the Graphics clip, and builds sprites
 * from palette pixel data or plain images. The static helpers flip int or byte pixel arrays in
 * place with the same bit meanings: bit 1 reverses each row, bit 0 reverses row order, and 3
 * reverses the whole array in one pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends SpriteBase {

    public Image image;
    public short offsetX; // pixel-offset X (for drawing)
    public short offsetY; // pixel-offset Y (for drawing)
    public short width;   // sprite width
    public short height;  // sprite height
    public short extraX;
    public short extraY;
    public short srcWidth;   // source image width
    public short srcHeight;  // source image height
    public short srcX;
    public short srcY;

    /**
     * Copies offsets and sizes only; image, srcX and srcY in s are left unchanged.
     */
    public void copyTo(Sprite s) {
        s.offsetX = offsetX;
        s.offsetY = offsetY;
        s.width   = width;
        s.height  = height;
        s.extraX  = extraX;
        s.extraY  = extraY;
        s.srcWidth  = srcWidth;
        s.srcHeight = srcHeight;
    }

    public int getOffsetX(int flip) {
        // Under a horizontal flip the left edge becomes -(offsetX + width): offset -4 with width
        // 10 spans -4..6 and becomes -6, spanning -6..4.
        return (flip & 2) == 0 ? offsetX : -(offsetX + width);
    }

    public int getOffsetY(int flip) {
        return (flip & 1) == 0 ? offsetY : -(offsetY + height);
    }

    public static void transformInts(int[] data, int w, int h, int flip) {
        // Flipping both axes equals reversing the whole array, which holds only when data.length
        // is w * h.
        if (flip == 3) {
            mirrorInts(data, w, h);
        } else {
            if ((flip & 2) != 0) {
                flipRowsInts(data, w, h);
            }
            if ((flip & 1) != 0) {
                flipColumnsInts(data, w, h);
            }
        }
    }

    public static void mirrorInts(int[] data, int w, int h) {
        int lo = 0;
        int hi = data.length - 1;
        // w and h are not used; the swap runs over the full array length.
        while (lo < hi) {
            int tmp  = data[lo];
            data[lo] = data[hi];
            data[hi] = tmp;
            lo++;
            hi--;
        }
    }

    public static void flipRowsInts(int[] data, int w, int h) {
        int index = 0;
        for (int row = 0; row < h; row++) {
            int left  = index;
            int right = index + w - 1;
            // Swaps w / 2 pairs per row, so the middle pixel of an odd-width row stays in place.
            for (int i = 0, n = w >>> 1; i < n; i++) {
                int tmp  = data[left];
                data[left]  = data[right];
                data[right] = tmp;
                left++;
                right--;
            }
            index += w;
        }
    }

    public static void flipColumnsInts(int[] data, int w, int h) {
        for (int col = 0; col < w; col++) {
            int top    = col;
            // bottom starts at the same column in the last row; with h of 1 no pairs are swapped.
            int bottom = col + w * (h - 1);
            for (int i = 0, n = h >>> 1; i < n; i++) {
                int tmp    = data[top];
                data[top]  = data[bottom];
                data[bottom] = tmp;
                top    += w;
                bottom -= w;
            }
        }
    }

    public static void transformBytes(byte[] data, int w, int h, int flip) {
        // Same as transformInts, for byte pixel data.
        if (flip == 3) {
            mirrorBytes(data, w, h);
        } else {
            if ((flip & 2) != 0) {
                flipRowsBytes(data, w, h);
            }
            if ((flip & 1) != 0) {
                flipColumnsBytes(data, w, h);
            }
        }
    }

    public static void mirrorBytes(byte[] data, int w, int h) {
        int lo = 0;
        int hi = data.length - 1;
        while (lo < hi) {
            byte tmp = data[lo];
            data[lo] = data[hi];
            data[hi] = tmp;
            lo++;
            hi--;
        }
    }

    public static void flipRowsBytes(byte[] data, int w, int h) {
        int index = 0;
        for (int row = 0; row < h; row++) {
            int left  = index;
            int right = index + w - 1;
            for (int i = 0, n = w >>> 1; i < n; i++) {
                byte tmp = data[left];
                data[left]  = data[right];
                data[right] = tmp;
                left++;
                right--;
            }
            index += w;
        }
    }

    public static void flipColumnsBytes(byte[] data, int w, int h) {
        for (int col = 0; col < w; col++) {
            int top    = col;
            int bottom = col + w * (h - 1);
            for (int i = 0, n = h >>> 1; i < n; i++) {
                byte tmp = data[top];
                data[top]    = data[bottom];
                data[bottom] = tmp;
                top    += w;
                bottom -= w;
            }
        }
    }

    public void paint(Graphics g, int x, int y, int flip) {
        // The left and top edges after flipping, as getOffsetX and getOffsetY compute them.
        int dx = x + ((flip & 2) == 0 ? offsetX : -(offsetX + width));
        int dy = y + ((flip & 1) == 0 ? offsetY : -(offsetY + height));
        int w  = width;
        int h  = height;
        int fx = srcX;
        int fy = srcY;

        int clip = g.getClipX();
        int delta = clip - dx;
        // Trimming the left of the screen rectangle skips source columns only when unmirrored;
        // when mirrored, the left screen edge shows the source's right side, so fx stays and the
        // smaller w drops those columns. Example: width 20, clip 5 px right of dx, unmirrored: w
        // 15, fx + 5.
        if (delta > 0) {
            w -= delta;
            if ((flip & 2) == 0) {
                fx += delta;
            }
            dx = clip;
        }
        delta = dx + w - (clip + g.getClipWidth());
        // Right-side trimming advances fx only when mirrored, since the right screen edge then
        // shows the source's left columns.
        if (delta > 0) {
            w -= delta;
            if ((flip & 2) != 0) {
                fx += delta;
            }
        }
        clip  = g.getClipY();
        delta = clip - dy;
        // Vertical clipping follows the same rule with flip bit 0 and fy.
        if (delta > 0) {
            h -= delta;
            if ((flip & 1) == 0) {
                fy += delta;
            }
            dy = clip;
        }
        delta = dy + h - (clip + g.getClipHeight());
        if (delta > 0) {
            h -= delta;
            if ((flip & 1) != 0) {
                fy += delta;
            }
        }
        if (w > 0 && h > 0) {
            // flip is passed as the drawRegion transform, where 2 is TRANS_MIRROR, 1
            // TRANS_MIRROR_ROT180 (a vertical flip) and 3 TRANS_ROT180; anchor 20 is TOP | LEFT.
            g.drawRegion(image, fx, fy, w, h, flip, dx, dy, 20);
        }
    }

    public static Sprite createFromBytes(byte[] pixels, int offset, int stride, int w, int h,
            byte[] palette, int alpha, int flipOp) {
        Sprite s = new Sprite();
        s.image      = BaseCanvas.createPaletteImage(pixels, offset, stride, w, h, palette, alpha);
        s.width      = (short) w;
        s.height     = (short) h;
        // srcX and srcY stay 0, so the whole created image is the drawn region.
        s.srcWidth  = (short) w;
        s.srcHeight = (short) h;
        return s;
    }

    public static Sprite fromImage(Image image, boolean indexed, int flipOp) {
        int w = image.getWidth();
        int h = image.getHeight();

        if (indexed) {
            int[] rgbPalette = new int[256];
            byte[] pixels = BaseCanvas.toIndexedPixels(image, rgbPalette);
            // Palette entry 0 counts as transparent when each colour channel is at least 0xF0;
            // this choice is passed on as alpha 0, else -1.
            boolean transparent = (rgbPalette[0] & 0xF0F0F0) == 0xF0F0F0;
            // 256 RGB triples fill 768 bytes; the last 4 of the 772 are left unwritten before
            // BaseCanvas.appendPaletteCrc is called.
            byte[] palette = new byte[772];
            int idx = 0;
            for (int i = 0; i < 256; i++) {
                int c = rgbPalette[i];
                palette[idx++] = (byte) (c >> 16);
                palette[idx++] = (byte) (c >> 8);
                palette[idx++] = (byte) c;
            }
            BaseCanvas.appendPaletteCrc(palette);
            return createFromBytes(pixels, 0, w, w, h, palette, transparent ? 0 : -1, flipOp);
        }

        Sprite s = new Sprite();
        s.image     = image;
        s.width     = (short) w;
        s.height    = (short) h;
        s.srcWidth  = s.width;
        s.srcHeight = s.height;
        return s;
    }

    public static void setImages(Sprite[] sprites, int id, byte[] imageData) {
        // All sprites share the one loaded Image.
        Image image = ResourceLoader.loadImage(id, imageData);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].image = image;
        }
    }

    public void setFields(short[] fields) {
        // fields must hold at least 10 values, in this order.
        offsetX  = fields[0];
        offsetY  = fields[1];
        srcX     = fields[2];
        srcY     = fields[3];
        width    = fields[4];
        height   = fields[5];
        extraX   = fields[6];
        extraY   = fields[7];
        srcWidth  = fields[8];
        srcHeight = fields[9];
    }

    public Sprite copyFlipped(int flip) {
        // The copy comes from CloneSprite and then gets applyFlip, whose body in this class is
        // empty.
        Sprite s = copy();
        s.applyFlip(flip);
        return s;
    }

    public Sprite copy() {
        return new CloneSprite(this);
    }

    public void applyFlip(int flip) {
    }

    public static final short[] flipBits = {0, 16384, 8192, 24576};
    private static int cacheKey = 55524;
}
