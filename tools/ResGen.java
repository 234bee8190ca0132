/*
 * Generates every binary resource as a plain placeholder and writes each one to a file named by
 * its numeric id under the output directory. main sets the shared dir first, then calls one
 * builder per resource group. The builders draw pictures with java.awt, pack them into a sprite
 * sheet with Sheet, and describe animations, sequences and boxes with FrameSetData. Each builder
 * hands the serialized bytes to write. Indexed pictures are drawn in greys whose level equals the
 * palette index, so Sheet can store the blue channel as the index. Animation and sequence ids are
 * list positions, so the order of the anim and seq calls fixes the ids.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/*
 * Writes the binary resources of src/main/resources/res: blank placeholders (plain shapes and colours).
 * Run from the repository root: java tools/ResGen.java [outputDir]. The text bank 9216 and the level
 * files are hand-written and not touched. Numbers are big-endian.
 *
 * Formats (read by ResourceLoader):
 *  - frame set (7168, 19456, 2050, 8192, 8193, 11264, 12288, 14336): exactly FrameSet.load's layout.
 *  - frames (loadFrames: 8194, 8195, 11265, 12290, 14337) and fonts (loadFont: 10240, 10241):
 *      u16 count, count x 10 shorts (Sprite.setFields: offsetX, offsetY, srcX, srcY, w, h, 0, 0, w, h),
 *      then the PNG of the sheet up to the end of the file. A font has 96 glyphs for chars 32..127
 *      (width = advance, height = font height, offsets 0).
 *  - indexed sprites (loadSprites: 7169, 19457, 2053): u16 sheetW, u16 sheetH, u16 count,
 *      count x 10 shorts as above, then sheetW * sheetH palette indices (0 = transparent).
 *  - palette (7171..7177 units, 2057..2063 captives): 256 RGB triples (768 bytes). Indices: 0 transparent,
 *      1 outline, 2 body (the colour), 3 highlight, 4 white, 5 black, 6 shade, 7 dark grey, 8 light grey.
 *  - images 5122 (menu background 176x220), 6145 / 6146 (tilesets 160x160, 10 x 10 cells of 16): PNG.
 *  - music 22530..22534 (world track n = 22528 + n) and sounds 21504..21508: standard MIDI files, type 0.
 */
public class ResGen {

    /**
     * Set by main before any write; write resolves each id's file against it.
     */
    static File dir;
    /**
     * Entry c pairs with UNIT_PALETTE_IDS[c] and CAPTIVE_PALETTE_IDS[c]. The ids are not in colour
     * order, so red (index 1) lands in 7176 and 2061.
     */
    static final int[] COLORS = {0xDEDEDE, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x08FFFF, 0xFF00FF};
    static final int[] UNIT_PALETTE_IDS = {7175, 7176, 7173, 7171, 7177, 7172, 7174};
    static final int[] CAPTIVE_PALETTE_IDS = {2062, 2061, 2059, 2057, 2063, 2058, 2060};

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources/res");
        // mkdirs creates missing parents; if the directory cannot be made, the first write fails
        // with an IOException.
        dir.mkdirs();
        for (int c = 0; c < 7; c++) {
            write(UNIT_PALETTE_IDS[c], palette(COLORS[c]));
            write(CAPTIVE_PALETTE_IDS[c], palette(COLORS[c]));
        }
        units();
        captives();
        // Both calls build the same pictures but map the sequence ids differently, depending on
        // the iso flag.
        objects(8193, 8195, false);
        objects(8192, 8194, true);
        softKeys();
        icons();
        badges();
        font(10241, new Font("Monospaced", Font.PLAIN, 10), Color.WHITE);
        font(10240, new Font("Monospaced", Font.BOLD, 12), new Color(0xFFE040));
        tileset(6145);
        tileset(6146);
        // The menu background is a vertical gradient over the full 176 x 220.
        BufferedImage bg = image(176, 220);
        Graphics2D g = bg.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x1A2A5A), 0, 220, new Color(0x05050F)));
        g.fillRect(0, 0, 176, 220);
        write(5122, png(bg));
        music();
    }

    static byte[] palette(int rgb) {
        // Starting every entry at the body colour sets index 2 and all unused indices 9..255 to
        // it; the listed indices are then overridden.
        int[] c = new int[256];
        Arrays.fill(c, rgb);
        c[0] = 0;
        c[1] = mix(rgb, 0, 0.55);
        c[3] = mix(rgb, 0xFFFFFF, 0.6);
        c[4] = 0xFFFFFF;
        c[5] = 0;
        c[6] = mix(rgb, 0, 0.25);
        c[7] = 0x404040;
        c[8] = 0xA0A0A0;
        byte[] p = new byte[768];
        for (int i = 0; i < 768; i++) {
            // Byte i is channel i % 3 of colour i / 3: shifts of 16, 8 and 0 give red, green and
            // blue, and the cast keeps the low 8 bits.
            p[i] = (byte) (c[i / 3] >> (16 - 8 * (i % 3)));
        }
        return p;
    }

    // ---- units: sprites 0 big {13,9}, 1 medium {10,7}, 2 small {8,6}; ellipse centred at (0, -h-2)

    static BufferedImage blob(int a, int b) {
        // The picture is the 2a x 2b box of the ellipse. The layers are the outline (1), then
        // shade (6) inset 1 px, then the body (2) two pixels shorter so a shade strip shows at the
        // bottom, then a highlight (3).
        BufferedImage im = image(2 * a, 2 * b);
        Graphics2D g = im.createGraphics();
        idx(g, 1).fillOval(0, 0, 2 * a, 2 * b);
        idx(g, 6).fillOval(1, 1, 2 * a - 2, 2 * b - 2);
        idx(g, 2).fillOval(1, 1, 2 * a - 2, 2 * b - 4);
        idx(g, 3).fillOval(a / 2, 2, a / 2 + 1, b / 2);
        // Runs exactly twice, at x = a - 5 and a + 2, drawing white (4) eyes with black (5)
        // pupils; for a = 13 they sit at 8 and 15.
        for (int ex = a - 5; ex <= a + 2; ex += 7) {
            idx(g, 4).fillRect(ex, b - 3, 3, 4);
            idx(g, 5).fillRect(ex + 1, b - 2, 2, 2);
        }
        return im;
    }

    // animation i: 2 frames of 140 ms (the second 1 px up) showing sequence i; picture by i % 5
    static void units() throws IOException {
        Sheet s = new Sheet(true);
        s.add(blob(13, 9), -13, -20);
        s.add(blob(10, 7), -10, -16);
        s.add(blob(8, 6), -8, -14);
        write(7169, s.bytes());
        write(19457, s.bytes());
        FrameSetData f = new FrameSetData();
        for (int i = 0; i < 330; i++) {
            f.anim(i, 0, 0, 140, i, 0, -1, 140);
        }
        // There are 331 sequences (0..330), one more than the 330 animations. seq needs q equal to
        // the count so far, so this loop has to run in order.
        for (int i = 0; i <= 330; i++) {
            // boxes: tag 0 = drip/fall offset and bigger half, tag 1 = smaller half, tags 0..2 = burst pieces
            boolean splitX = i >= 142 && i <= 155 || i >= 170 && i <= 183;
            boolean splitY = i >= 156 && i <= 169 || i >= 184 && i <= 197;
            int[] xy = splitX ? new int[]{0, -4, 0, 12, 0, 0} : splitY ? new int[]{4, 0, -14, 0, 0, 0} : new int[]{0, 0, 12, 0, -12, 0};
            // The sprite is chosen by i % 5: remainder 2 picks 0 (big), 4 picks 2 (small) and the
            // rest pick 1 (medium); e.g. i = 7 gives the big blob.
            int pic = i % 5 == 2 ? 0 : i % 5 == 4 ? 2 : 1;
            f.seq(i, new int[]{pic, 0, 0}, new int[]{xy[0], xy[1], 16, 2, 0, xy[2], xy[3], 16, 2, 1, xy[4], xy[5], 16, 2, 2});
        }
        write(7168, f.bytes());
        // The same frame set goes to both ids, just as the same sheet went to 7169 and 19457
        // above.
        write(19456, f.bytes());
    }

    // captives 2050: sequence 0 the blob, 1 the blob in a cage (centred); animation 0 shows 0, 1 shows 1
    static void captives() throws IOException {
        Sheet s = new Sheet(true);
        // Offsets (-a, -b) centre the 20 x 14 blob on its point, just as (-12, -9) centres the 24
        // x 18 cage.
        s.add(blob(10, 7), -10, -7);
        BufferedImage cage = image(24, 18);
        Graphics2D g = cage.createGraphics();
        idx(g, 8).drawRect(0, 0, 23, 17);
        for (int x = 4; x < 24; x += 5) {
            idx(g, 7).fillRect(x, 1, 2, 16);
        }
        s.add(cage, -12, -9);
        write(2053, s.bytes());
        FrameSetData f = new FrameSetData();
        f.anim(0, 0, 0, 140, 0, 0, -1, 140);
        f.anim(1, 0, 0, 280);
        f.seq(0, new int[]{0, 0, 0}, new int[]{-10, -7, 20, 14, 0});
        // Sequence 1 draws sprite 0 and then sprite 1 at the same origin, so the cage covers the
        // blob.
        f.seq(1, new int[]{0, 0, 0, 1, 0, 0}, new int[]{-12, -9, 24, 18, 0});
        f.seq(2, new int[]{0, 0, 0}, new int[]{-10, -7, 20, 14, 0});
        write(2050, f.bytes());
    }

    // ---- objects and items: pictures centred on their point (the cursor 26 px above it)

    static final String[] OBJ = {"cage", "coin", "goal", "item9", "item5", "wait", "remove", "walker", "walkerHit",
        "jumper", "cross", "shooter", "bar", "frame", "octagon", "bouncer", "cursor", "dot", "block", "pillar",
        "crate", "group", "fxStar", "fxDot", "fxDiamond", "fxPlus"};
    /**
     * Width per picture, parallel to OBJ; objectPic also uses it as the height, except for the bar
     * (12) and the cursor (16).
     */
    static final int[] OBJ_SIZE = {16, 12, 22, 12, 12, 8, 6, 16, 16, 16, 14, 14, 20, 14, 14, 16, 11, 6, 16, 16, 16, 16, 9, 5, 7, 7};

    static int objectOf(int anim) {
        int[] from = {0, 1, 2, 5, 7, 8, 9, 10, 17, 24, 38, 46, 52, 75, 80, 81, 82, 86, 88, 104, 116, 124, 125};
        int[] pic = {1, 2, 3, 17, 4, 5, 6, 7, 8, 9, 10, 17, 11, 17, 12, 17, 13, 17, 14, 17, 15, 16, 9};
        // from is ascending, so walking back from the end stops at the last start not above anim.
        // For example, anim 40 stops at 38 (k = 10) and gives picture 10, the cross. Any anim from
        // 0 up stops by k = 0.
        int k = from.length - 1;
        while (from[k] > anim) k--;
        return pic[k];
    }

    static BufferedImage objectPic(int k) {
        int w = OBJ_SIZE[k];
        int h = k == 12 ? 6 : k == 16 ? 8 : w;
        BufferedImage im = image(w, h);
        Graphics2D g = im.createGraphics();
        switch (OBJ[k]) {
            case "cage": box(g, w, h, 0x606060, 0xB0B0B0); for (int x = 3; x < w; x += 4) fill(g, 0x303030, x, 1, 1, h - 2); break;
            case "coin": oval(g, w, 0x107010, 0x30E030); fill(g, 0xFFFFFF, 5, 5, 2, 2); break;
            case "goal": case "fxStar": star(g, w, 0xC06000, 0xFFE000); break;
            case "item9": oval(g, w, 0x401060, 0xA040E0); fill(g, 0xFFFFFF, 5, 5, 2, 2); break;
            case "item5": plus(g, w, 0x006060, 0x40F0F0); break;
            case "wait": box(g, w, h, 0x808080, 0xFFFFFF); break;
            case "remove": box(g, w, h, 0x303030, 0x909090); break;
            case "walker": poly(g, 0x600000, 0xE02020, 0, h - 1, w / 2, 0, w - 1, h - 1); break;
            case "walkerHit": poly(g, 0x603000, 0xFF9020, 0, h - 1, w / 2, 0, w - 1, h - 1); break;
            case "jumper": poly(g, 0x500050, 0xE040C0, w / 2, 0, w - 1, h / 2, w / 2, h - 1, 0, h / 2); break;
            case "cross": g.setStroke(new BasicStroke(4)); g.setColor(new Color(0x2040FF)); g.drawLine(2, 2, w - 3, h - 3); g.drawLine(2, h - 3, w - 3, 2); break;
            case "shooter": box(g, w, h, 0x003000, 0x208020); fill(g, 0, w / 2 - 2, h / 2 - 2, 4, 4); break;
            case "bar": box(g, w, h, 0x402000, 0xA06020); break;
            case "frame": box(g, w, h, 0x004040, 0x20B0A0); fill(g, 0x004040, 4, 4, w - 8, h - 8); break;
            case "octagon": poly(g, 0x300050, 0x8040D0, 4, 0, w - 5, 0, w - 1, 4, w - 1, h - 5, w - 5, h - 1, 4, h - 1, 0, h - 5, 0, 4); break;
            case "bouncer": g.setStroke(new BasicStroke(3)); g.setColor(new Color(0xFF8000)); g.drawOval(2, 2, w - 5, h - 5); break;
            case "cursor": poly(g, 0x000000, 0xFFFFFF, 0, 0, w - 1, 0, w / 2, h - 1); break;
            case "dot": oval(g, w, 0x404040, 0x909090); break;
            case "block": box(g, w, h, 0x402010, 0x9A5A2A); g.setColor(new Color(0x6A3A1A)); g.drawRect(3, 3, w - 7, h - 7); break;
            case "pillar": box(g, w, h, 0x202840, 0x6070A0); fill(g, 0xA0B0E0, 5, 5, w - 10, h - 10); break;
            case "crate": box(g, w, h, 0x604020, 0xD0A060); g.setColor(new Color(0x604020)); g.drawLine(1, 1, w - 2, h - 2); g.drawLine(1, h - 2, w - 2, 1); break;
            case "group": box(g, w, h, 0x200030, 0x5A2A8A); g.setColor(Color.WHITE); g.drawRect(3, 3, w - 7, h - 7); break;
            case "fxDot": oval(g, w, 0xC0C0C0, 0xFFFFFF); break;
            case "fxDiamond": poly(g, 0x800000, 0xFF3030, w / 2, 0, w - 1, h / 2, w / 2, h - 1, 0, h / 2); break;
            // The only name without a case is fxPlus, which falls through to a green plus.
            default: plus(g, w, 0x006000, 0x30E030); break;
        }
        return im;
    }

    // animations 0..132: 2 frames (140 ms, cursor 124: 210 ms) of sequence 501 + picture; sequences 0..500 are the ids the game uses directly
    static void objects(int animId, int framesId, boolean iso) throws IOException {
        Sheet s = new Sheet(false);
        int[][] box = new int[OBJ.length][];
        for (int k = 0; k < OBJ.length; k++) {
            BufferedImage im = objectPic(k);
            int ox = -im.getWidth() / 2;
            int oy = k == 16 ? -34 : -im.getHeight() / 2;
            s.add(im, ox, oy);
            // The picture's own bounds, with tag 0, become the single box of its sequence 501 + k.
            box[k] = new int[]{ox, oy, im.getWidth(), im.getHeight(), 0};
        }
        write(framesId, s.bytes());
        FrameSetData f = new FrameSetData();
        for (int a = 0; a <= 132; a++) {
            // Animations 0..132 are appended in order, so animation a shows sequence 501 +
            // objectOf(a).
            int q = 501 + objectOf(a);
            int t = a == 124 ? 210 : 140;
            // The second frame rises 1 px, or 2 px for the cursor animation 124.
            f.anim(q, 0, 0, t, q, 0, a == 124 ? -2 : -1, t);
        }
        for (int q = 0; q < 501 + OBJ.length; q++) {
            // The tests run in order. So 340..343 (effect pictures 22..25) win over the group
            // range, and when iso the group range 205..332 wins over crates 170..233. For example,
            // q = 210 gives picture 21 when iso and 20 otherwise. Unlisted ids up to 500 get the
            // dot (17).
            int k = q >= 501 ? q - 501 : q == 0 ? 0 : q <= 14 ? 18 : q <= 22 ? 19 : q >= 340 && q <= 343 ? 22 + q - 340
                    : iso && q >= 205 && q <= 332 || !iso && q >= 373 ? 21 : q >= 170 && q <= 233 ? 20 : 17;
            // sequence 0: the slope axes (tags 0 and 1, 32 x 16: slopeA/B = +500/-500)
            f.seq(q, new int[]{k, 0, 0}, q == 0 ? new int[]{0, 0, 32, 16, 0, 0, 0, 32, 16, 1} : box[k]);
        }
        write(animId, f.bytes());
    }

    // ---- HUD 12288/12290: 16x16 soft-key icons; 1 left of its point, 0/6/7 right of it, 2..5 centred

    static void softKeys() throws IOException {
        Sheet s = new Sheet(false);
        FrameSetData f = new FrameSetData();
        for (int i = 0; i < 8; i++) {
            BufferedImage im = image(16, 16);
            Graphics2D g = im.createGraphics();
            // A light 1 px border around a dark face; the symbol is drawn on top.
            box(g, 16, 16, 0xC0C0D0, 0x202040);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2));
            switch (i) {
                case 0: g.setColor(new Color(0xFF5050)); g.drawLine(4, 4, 11, 11); g.drawLine(4, 11, 11, 4); break;
                case 1: g.setColor(new Color(0x50FF50)); g.drawLine(3, 8, 6, 11); g.drawLine(6, 11, 12, 4); break;
                case 6: g.setColor(new Color(0xFFE040)); g.fillPolygon(new int[]{3, 8, 8}, new int[]{8, 3, 13}, 3); g.fillRect(8, 6, 5, 4); break;
                case 7: for (int y = 4; y <= 10; y += 3) g.fillRect(4, y, 8, 2); break;
                // Icons 2..5 are arrows in directions 0..3 (left, right, up, down).
                default: g.fillPolygon(arrow(i - 2, 8, 8, 5)); break;
            }
            s.add(im, 0, 0);
            boolean mid = i >= 2 && i <= 5;
            f.anim(i, 0, 0, 200);
            // The empty box array writes a box count of zero for the sequence.
            f.seq(i, new int[]{i, i == 1 ? 0 : mid ? -8 : -16, mid ? -8 : -16}, new int[0]);
        }
        write(12290, s.bytes());
        write(12288, f.bytes());
    }

    // ---- icons 14336/14337, centred: 0..3 arrows left/right/up/down, 4 READY bar, 5/6 GO bars, 7 star,
    // 8 empty star, 9 lock, 10 tick, 11 clock, 12 blob. Animations 0/2 READY, 1/3 GO (6 x 140 ms), 4..12 = sequence.

    static void icons() throws IOException {
        Sheet s = new Sheet(false);
        FrameSetData f = new FrameSetData();
        for (int i = 0; i < 13; i++) {
            boolean bar = i >= 4 && i <= 6;
            // Bars 4..6 are 120 x 22; every other icon is 12 x 12.
            BufferedImage im = image(bar ? 120 : 12, bar ? 22 : 12);
            Graphics2D g = im.createGraphics();
            g.setStroke(new BasicStroke(2));
            if (i < 4) {
                g.setColor(Color.BLACK);
                g.fillPolygon(arrow(i, 6, 6, 6));
                g.setColor(Color.WHITE);
                g.fillPolygon(arrow(i, 6, 6, 4));
            } else if (bar) {
                box(g, 120, 22, 0x101010, i == 4 ? 0x4060A0 : i == 5 ? 0x20A020 : 0x60E060);
                g.setColor(Color.WHITE);
                g.setFont(new Font("SansSerif", Font.BOLD, 15));
                String t = i == 4 ? "READY" : "GO!";
                // Centred horizontally on x 60 using the font's measured width, with the baseline
                // at y 17 of 22.
                g.drawString(t, 60 - g.getFontMetrics().stringWidth(t) / 2, 17);
            } else if (i < 9) {
                star(g, 12, i == 7 ? 0xE0A000 : 0x404040, i == 7 ? 0xFFF000 : 0x909090);
            } else if (i == 9) {
                g.setColor(new Color(0xA0A0A0));
                g.drawArc(3, 1, 6, 8, 0, 180);
                // The shackle arc is drawn first, then the origin moves 5 px down so the body box
                // sits below it; the translation only affects this picture's Graphics.
                g.translate(0, 5);
                box(g, 12, 7, 0x303030, 0xA0A0A0);
            } else if (i == 10) {
                g.setColor(new Color(0x30E030));
                g.drawLine(1, 6, 4, 9);
                g.drawLine(4, 9, 10, 2);
            } else if (i == 11) {
                oval(g, 12, 0x303030, 0xFFFFFF);
                fill(g, 0, 5, 2, 2, 5);
                fill(g, 0, 5, 5, 4, 2);
            } else {
                oval(g, 12, 0x606060, 0xDEDEDE);
            }
            int x = -im.getWidth() / 2;
            int y = -im.getHeight() / 2;
            s.add(im, x, y);
            f.seq(i, new int[]{i, 0, 0}, new int[]{x, y, im.getWidth(), im.getHeight(), 0});
        }
        for (int a = 0; a < 4; a++) {
            // Animation ids come from append order. Even a gives READY (sequence 4, 210 ms), and
            // odd a gives six 140 ms frames alternating sequences 5 and 6, 840 ms in all.
            f.anim(a % 2 == 0 ? new int[]{4, 0, 0, 210} : new int[]{5, 0, 0, 140, 6, 0, 0, 140, 5, 0, 0, 140, 6, 0, 0, 140, 5, 0, 0, 140, 6, 0, 0, 140});
        }
        for (int i = 4; i < 13; i++) {
            // Appended after the four above, so animation i shows sequence i for i from 4 to 12.
            f.anim(i, 0, 0, 210);
        }
        write(14337, s.bytes());
        write(14336, f.bytes());
    }

    // ---- badges 11264/11265: medals 0 bronze, 1 silver, 2 gold, 3 blue, 24x30 centred

    static void badges() throws IOException {
        Sheet s = new Sheet(false);
        FrameSetData f = new FrameSetData();
        int[] medal = {0xCD7F32, 0xC0C0C0, 0xFFD700, 0x60A0FF};
        for (int i = 0; i < 4; i++) {
            BufferedImage im = image(24, 30);
            Graphics2D g = im.createGraphics();
            poly(g, 0x600000, 0xD03030, 4, 0, 11, 0, 11, 10, 4, 10);
            poly(g, 0x000060, 0x3050D0, 12, 0, 19, 0, 19, 10, 12, 10);
            // Translations add up: the medal disc starts 6 px down, and its 7 px highlight at (5,
            // 10).
            g.translate(0, 6);
            oval(g, 24, mix(medal[i], 0, 0.5), medal[i]);
            g.translate(5, 4);
            oval(g, 7, medal[i], mix(medal[i], 0xFFFFFF, 0.6));
            s.add(im, -12, -15);
            f.anim(i, 0, 0, 210);
            f.seq(i, new int[]{i, 0, 0}, new int[]{-12, -15, 24, 30, 0});
        }
        write(11265, s.bytes());
        write(11264, f.bytes());
    }

    // ---- fonts: java.awt's monospaced font, with a dark shadow; cells advance + 1 wide, rows cropped to the ink

    static void font(int id, Font font, Color color) throws IOException {
        FontMetrics m = image(1, 1).createGraphics().getFontMetrics(font);
        // A monospaced font lets the width of 'M' serve every glyph. The extra column and the two
        // extra rows leave space for the shadow, which is drawn 1 px right and 1 px down.
        int adv = m.charWidth('M') + 1;
        int full = m.getAscent() + m.getDescent() + 2;
        BufferedImage[] cells = new BufferedImage[96];
        int top = full;
        int bottom = 0;
        for (int c = 32; c < 128; c++) {
            BufferedImage im = cells[c - 32] = image(adv, full);
            Graphics2D g = im.createGraphics();
            g.setFont(font);
            // Code 127 has no printable glyph, so its cell shows '?'.
            String ch = c == 127 ? "?" : String.valueOf((char) c);
            g.setColor(new Color(0x101010));
            g.drawString(ch, 1, m.getAscent() + 1);
            g.setColor(color);
            g.drawString(ch, 0, m.getAscent());
            // Scans every pixel of every cell; top and bottom end up as the first and last rows
            // with any non-transparent ink across all 96 glyphs.
            for (int p = 0; p < adv * full; p++) {
                if (im.getRGB(p % adv, p / adv) >>> 24 != 0) {
                    top = Math.min(top, p / adv);
                    bottom = Math.max(bottom, p / adv);
                }
            }
        }
        Sheet s = new Sheet(false);
        for (BufferedImage im : cells) {
            // Cropping every cell to the same rows keeps all glyphs one height, bottom + 1 - top
            // rows.
            s.add(im.getSubimage(0, top, adv, bottom + 1 - top), 0, 0);
        }
        write(id, s.bytes());
    }

    // ---- tilesets: 10 x 10 cells of 16 px, cell i = tile graphic i; 6146 has a greenish floor

    static void tileset(int id) throws IOException {
        // TYPE_INT_RGB has no alpha, so cell 0, which is never filled, stays black.
        BufferedImage im = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        for (int i = 0; i < 100; i++) {
            // Moves the origin to cell i (column i % 10, row i / 10); the matching translate back
            // at the end keeps each move absolute.
            g.translate(i % 10 * 16, i / 10 * 16);
            int floor = id == 6145 ? (i % 2 == 0 ? 0x707070 : 0x7C7C7C) : (i % 2 == 0 ? 0x6C7468 : 0x788074);
            // Brown for 49 and 76..81, pale blue for 50..58 and 82..99, otherwise the floor
            // colour, which alternates by parity.
            int base = i == 49 || i >= 76 && i <= 81 ? 0x8A5A2A : i >= 50 && i <= 58 || i >= 82 ? 0xA8D8F0 : floor;
            if (i > 0) {
                fill(g, base, 0, 0, 16, 16);
                // A 15% darker line on the bottom row and the right column marks the cell edges.
                fill(g, mix(base, 0, 0.15), 0, 15, 16, 1);
                fill(g, mix(base, 0, 0.15), 15, 0, 1, 16);
            }
            if (i >= 31 && i <= 38) {
                // the segment of setSlopeSegment through (16, slopeEndY); black on the side the game does not block
                int slopeEndY = new int[]{8, 16, 8, 0, 16, 8, 8, 0}[i - 31];
                int cat = new int[]{0, 1, 2, 3, 2, 3, 1, 0}[i - 31];
                for (int p = 0; p < 256; p++) {
                    // The line has slope +0.5 for categories 1 and 2 and -0.5 otherwise, passes
                    // through (16, slopeEndY), and is evaluated at pixel centres. For tile 31 (end
                    // 8, category 0) at x = 0 it gives 8 - 0.5 * (0.5 - 16) = 15.75.
                    double line = slopeEndY + (cat == 1 || cat == 2 ? 0.5 : -0.5) * (p % 16 + 0.5 - 16);
                    // Categories 2 and 3 blacken pixels below the line, and 0 and 1 those above
                    // it; for tile 31 every row centre in column 0 is under 15.75, so all 16 turn
                    // black.
                    if (cat >= 2 ? p / 16 + 0.5 > line : p / 16 + 0.5 < line) {
                        fill(g, 0, p % 16, p / 16, 1, 1);
                    }
                }
            } else if (i >= 61 && i <= 69) {
                // walls: 61 full, 62/68 top half, 63/69 bottom half, 64..67 full with a light corner (deflection side)
                fill(g, 0x303850, 0, i == 63 || i == 69 ? 8 : 0, 16, i == 62 || i == 63 || i >= 68 ? 8 : 16);
                if (i >= 64 && i <= 67) {
                    // The light corner triangle sits on the right for 64 and 65 and on the left
                    // for 66 and 67; it is at the top for even tiles and the bottom for odd ones.
                    int x = i <= 65 ? 15 : 0;
                    int y = i % 2 == 0 ? 0 : 15;
                    g.setColor(new Color(0x8090C0));
                    g.fillPolygon(new int[]{x, x, x == 0 ? 6 : 9}, new int[]{y, y == 0 ? 6 : 9, y}, 3);
                }
            } else if (i >= 70 && i <= 75) {
                boolean vertical = i == 72 || i == 75;
                // Red strips are 4 px thick: vertical ones for 72 and 75 at x 6, horizontal ones
                // at y 2 for 70 and 73 and at y 10 for 71 and 74.
                fill(g, 0xE02020, vertical ? 6 : 0, vertical ? 0 : i == 70 || i == 73 ? 2 : 10, vertical ? 4 : 16, vertical ? 16 : 4);
            }
            g.translate(-(i % 10 * 16), -(i / 10 * 16));
        }
        write(id, png(im));
    }

    // ---- MIDI: world tracks 22528 + n (n = 2..6), sounds 21504..21508

    static void music() throws Exception {
        int[] scale = {0, 2, 4, 7, 9, 12, 9, 7};
        for (int n = 2; n <= 6; n++) {
            int[] notes = new int[16];
            for (int i = 0; i < 16; i++) {
                // For n = 2, i = 3 the index is (3 * 4) % 8 = 4, so the note is 55 + 4 + 9 = 68;
                // from i = 8 each note is 5 semitones higher.
                notes[i] = 55 + 2 * n + scale[(i * (n + 2)) % 8] + (i >= 8 ? 5 : 0);
            }
            midi(22528 + n, 10 + n, 12, notes);
        }
        int[][] sounds = {{72, 79}, {60, 55}, {67, 72, 76}, {48, 43}, {84}};
        for (int k = 0; k < 5; k++) {
            // Each sound is a short figure on program 80 with 6-tick notes, a sixteenth at 24
            // ticks per quarter.
            midi(21504 + k, 80, 6, sounds[k]);
        }
    }

    static void midi(int id, int program, int ticks, int[] notes) throws Exception {
        // 24 ticks per quarter note, so the 12-tick notes of the world tracks are eighths; note i
        // starts at i * ticks.
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * ticks));
            // The note ends one tick before the next note starts, so consecutive notes never
            // overlap.
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * ticks + ticks - 1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A type 0 file, because the whole sequence is one track.
        MidiSystem.write(seq, 0, out);
        write(id, out.toByteArray());
    }

    // ---- drawing helpers (indexed pictures are drawn in grey level = palette index)

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Grey (index, index, index) makes the blue channel, which Sheet stores, equal to the palette
     * index.
     */
    static Graphics2D idx(Graphics2D g, int index) {
        g.setColor(new Color(index, index, index));
        return g;
    }

    static int mix(int a, int b, double t) {
        int r = 0;
        for (int s = 0; s < 24; s += 8) {
            // Blends each 8-bit channel linearly and rounds, so t = 0 keeps a and t = 1 gives b.
            // For example, mix(0xFF0000, 0, 0.55) gives red round(255 * 0.45) = 115, i.e.
            // 0x730000.
            r |= (int) Math.round(((a >> s) & 255) * (1 - t) + ((b >> s) & 255) * t) << s;
        }
        return r;
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    static void box(Graphics2D g, int w, int h, int edge, int body) {
        fill(g, edge, 0, 0, w, h);
        // The body inset by 1 px leaves a 1 px edge.
        fill(g, body, 1, 1, w - 2, h - 2);
    }

    static void oval(Graphics2D g, int w, int edge, int body) {
        g.setColor(new Color(edge));
        g.fillOval(0, 0, w, w);
        g.setColor(new Color(body));
        g.fillOval(1, 1, w - 2, w - 2);
    }

    static void plus(Graphics2D g, int w, int edge, int body) {
        // a and b split the width into thirds for the arms; w = 12 gives a = 4, b = 7, e = 11 and
        // a 12-point cross outline.
        int a = w / 3, b = w - a - 1, e = w - 1;
        poly(g, edge, body, a, 0, b, 0, b, a, e, a, e, b, b, b, b, e, a, e, a, b, 0, b, 0, a, a, a);
    }

    static void star(Graphics2D g, int w, int edge, int body) {
        Polygon p = new Polygon();
        for (int i = 0; i < 10; i++) {
            // Ten points alternate between outer radius w/2 and inner radius w/4.5, starting
            // straight up at angle -pi/2 and stepping 36 degrees.
            double r = i % 2 == 0 ? w / 2.0 : w / 4.5, t = Math.PI * i / 5 - Math.PI / 2;
            p.addPoint((int) Math.round((w - 1) / 2.0 + r * Math.cos(t)), (int) Math.round(w / 2.0 + r * Math.sin(t)));
        }
        g.setColor(new Color(body));
        g.fillPolygon(p);
        g.setColor(new Color(edge));
        g.drawPolygon(p);
    }

    static void poly(Graphics2D g, int edge, int body, int... xy) {
        Polygon p = new Polygon();
        for (int i = 0; i < xy.length; i += 2) {
            p.addPoint(xy[i], xy[i + 1]);
        }
        g.setColor(new Color(body));
        // Filling first keeps the outline drawn afterwards visible on top.
        g.fillPolygon(p);
        g.setColor(new Color(edge));
        g.drawPolygon(p);
    }

    // dir 0 left, 1 right, 2 up, 3 down: a triangle of half size r around (cx, cy)
    static Polygon arrow(int dir, int cx, int cy, int r) {
        // Six values per direction: three (x, y) vertex units scaled by r. Direction 0 gives (-1,
        // 0), (1, -1), (1, 1), a tip pointing left.
        int[] v = {-1, 0, 1, -1, 1, 1, 1, 0, -1, -1, -1, 1, 0, -1, -1, 1, 1, 1, 0, 1, -1, -1, 1, -1};
        int o = 6 * dir;
        return new Polygon(new int[]{cx + r * v[o], cx + r * v[o + 2], cx + r * v[o + 4]},
                new int[]{cy + r * v[o + 1], cy + r * v[o + 3], cy + r * v[o + 5]}, 3);
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static void write(int id, byte[] data) throws IOException {
        // The file name is the decimal id, and an existing file is overwritten; try-with-resources
        // closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)))) {
            out.write(data);
        }
    }

    // ---- a sprite sheet: pictures packed in rows 256 wide; an indexed sheet keeps the blue channel as the index

    static class Sheet {
        final boolean indexed;
        final List<BufferedImage> pics = new ArrayList<>();
        final List<int[]> rects = new ArrayList<>();
        /**
         * Packing cursor: the x and y of the next slot and the height of the current row.
         */
        int x, y, rowH;

        Sheet(boolean indexed) {
            this.indexed = indexed;
        }

        void add(BufferedImage im, int ox, int oy) {
            // Starts a new row when the picture would pass 256 px; a picture wider than 256 still
            // goes alone at x 0.
            if (x + im.getWidth() > 256) {
                y += rowH;
                x = rowH = 0;
            }
            pics.add(im);
            rects.add(new int[]{ox, oy, x, y, im.getWidth(), im.getHeight(), 0, 0, im.getWidth(), im.getHeight()});
            x += im.getWidth();
            rowH = Math.max(rowH, im.getHeight());
        }

        byte[] bytes() throws IOException {
            int w = 0;
            // The sheet is as wide as the furthest right edge and as tall as all rows, including
            // the unfinished last one.
            for (int[] r : rects) w = Math.max(w, r[2] + r[4]);
            int h = y + rowH;
            BufferedImage sheet = image(w, h);
            for (int i = 0; i < pics.size(); i++) sheet.createGraphics().drawImage(pics.get(i), rects.get(i)[2], rects.get(i)[3], null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (indexed) {
                out.writeShort(w);
                out.writeShort(h);
            }
            out.writeShort(rects.size());
            for (int[] r : rects) for (int v : r) out.writeShort(v);
            if (indexed) {
                for (int p = 0; p < w * h; p++) {
                    int argb = sheet.getRGB(p % w, p / w);
                    // Transparent pixels store 0; the others store their blue channel, which idx
                    // drawing made equal to the palette index.
                    out.writeByte(argb >>> 24 == 0 ? 0 : argb & 255);
                }
            } else {
                out.write(png(sheet));
            }
            return bytes.toByteArray();
        }
    }

    // ---- FrameSet.load's layout; every transform 0, no extra data

    static class FrameSetData {
        final List<int[]> anims = new ArrayList<>();
        final List<int[]> strips = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        // frames: groups of (sequence, dx, dy, duration ms)
        void anim(int... frames) {
            anims.add(frames);
        }

        // strips: groups of (sprite, dx, dy); boxes: groups of (x, y, w, h, tag)
        void seq(int q, int[] s, int[] b) {
            // The sequence id must equal its list position, so calls out of order or with gaps
            // throw.
            if (q != strips.size()) throw new IllegalStateException("sequence " + q);
            strips.add(s);
            boxes.add(b);
        }

        byte[] bytes() {
            // Resetting makes repeated bytes() calls return the same data, which units() relies on
            // for its two ids.
            o.reset();
            o.write(0);
            u16(anims.size());
            // Frame counts per animation first, then one signed 0 per animation.
            for (int[] frames : anims) writeUnsigned(frames.length / 4);
            for (int[] frames : anims) writeSigned(0);
            // Frame fields go out as columns across all animations, in the order duration,
            // sequence, dx, dy; only dx and dy are signed.
            for (int k : new int[]{3, 0, 1, 2}) {
                for (int[] frames : anims) for (int j = 0; j < frames.length; j += 4) if (k == 1 || k == 2) writeSigned(frames[j + k]); else writeUnsigned(frames[j + k]);
            }
            u16(strips.size());
            int total = 0;
            for (int[] strip : strips) {
                writeUnsigned(strip.length / 3);
                total += strip.length / 3;
            }
            // One zero byte per four strip entries, rounded up, so 5 entries give 2.
            for (int j = 0; j < (total + 3) / 4; j++) writeUnsigned(0);
            for (int k = 0; k < 3; k++) {
                // Strip columns: all sprite numbers unsigned, then all dx values, then all dy
                // values, signed.
                for (int[] strip : strips) for (int j = 0; j < strip.length; j += 3) if (k == 0) writeUnsigned(strip[j]); else writeSigned(strip[j + k]);
            }
            for (int[] box : boxes) writeUnsigned(box.length / 5);
            for (int k = 0; k < 5; k++) {
                // Box columns: x and y signed, then w, h and tag unsigned.
                for (int[] box : boxes) for (int j = 0; j < box.length; j += 5) if (k < 2) writeSigned(box[j + k]); else writeUnsigned(box[j + k]);
            }
            u16(0);
            return o.toByteArray();
        }

        void u16(int v) {
            // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each value.
            o.write(v >> 8);
            o.write(v);
        }

        // FrameSet.readUnsigned: one byte below 255, else FF and 16 bits
        void writeUnsigned(int v) {
            // Values from 255 up take three bytes, so 300 becomes FF 01 2C.
            if (v < 255) o.write(v); else { o.write(255); u16(v); }
        }

        // FrameSet.readSigned: one byte in -127..127, else 80 and 16 bits
        void writeSigned(int v) {
            // -128 cannot use one byte because 0x80 is the marker; -200 becomes 80 FF 38.
            if (v >= -127 && v <= 127) o.write(v); else { o.write(0x80); u16(v); }
        }
    }
}
