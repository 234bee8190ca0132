/*
 * Loads a packed animation resource into parallel arrays, then draws or queries its sequences.
 * load reads the stream through the static dis, shared with the reader helpers, in a fixed order:
 * animations, frame entries, sequence strips, piece counts, piece fields, trailing data. Each
 * seqInfo word locates a sequence's strip entries, drawn by paint through the Sprites given to
 * setFrames, and its pieces, unpacked by collectParts.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class FrameSet {

    public char[]   seqStart;  // sequence starts (into pieceBits/pieceOffsets)
    public int[]    seqInfo;   // packed stripStart<<16 | pieceCount<<8 | stripCount
    public int[]    pieceBits; // packed x (bits 21-31), y (bits 10-20, signed), width (bits 0-9)
    public char[]   pieceOffsets; // packed height<<6 | tag
    public int[]    stripEntries;  // strip entries: frame<<22 | dx<<12 | dy<<2 | transform
    /**
     * Per animation: frame-entry start in bits 16 and up, a 6-bit value read by load in bits
     * 10-15, and the frame-entry count in the low bits.
     */
    public int[]    animInfo;
    public Sprite[] frames;     // null until setFrames() is called
    public byte[]   frameDurations; // low byte of each frame entry
    public int[]    frameEntries; // frame entry >> 8, combined with position data
    public int      resId;
    public char[]   extraData; // trailing char data

    /**
     * Fills {@code out} with up to {@code out.length / 5} piece records for the
     * given sequence, each as 5 ints: x, y, width, height, tag.
     *
     * @param seq    sequence index
     * @param flip   transform bits (bit 0 = flip-y, bit 1 = flip-x)
     * @param out    output array
     * @param tag    if non-negative, only pieces matching this tag are written
     * @return number of matching pieces written
     */
    public int collectParts(int seq, int flip, int[] out, int tag) {
        int cursor = seqStart[seq];
        int end    = cursor + ((seqInfo[seq] >> 8) & 0xFF);
        int count  = 0;
        int outIdx = 0;

        // Stops once fewer than 5 slots remain in out, so count equals the records written, not
        // all matching pieces.
        while (cursor < end && outIdx + 4 < out.length) {
            int bits = pieceBits[cursor];
            int x      = bits >> 21;
            // Shifting left 11 then arithmetic right 21 sign-extends the 11-bit y field in bits
            // 10-20.
            int y      = bits << 11 >> 21;
            int width  = bits & 0x3FF;
            char packed = pieceOffsets[cursor++];
            int height = packed >> 6;
            int pieceTag = packed & 0x3F;

            if (tag >= 0 && pieceTag != tag) {
                continue;
            }
            count++;

            // Mirroring keeps the piece's extent: x 3 with width 10 covers 3..13 and becomes -13,
            // covering -13..-3.
            if ((flip & 2) != 0) {
                x = -(x + width);
            }
            if ((flip & 1) != 0) {
                y = -(y + height);
            }

            out[outIdx++] = (short) x;
            out[outIdx++] = (short) y;
            out[outIdx++] = (short) width;
            out[outIdx++] = (short) height;
            out[outIdx++] = (short) pieceTag;
        }

        return count;
    }

    public int getCollisionRectCount(int seq) {
        return (seqInfo[seq] >> 8) & 0xFF;
    }

    public int getFrameId(int seq) {
        // Low 10 bits of animInfo, which load fills with the animation's frame-entry count; the
        // 6-bit value above them is excluded.
        return animInfo[seq] & 0x3FF;
    }

    public void paint(Graphics g, int seq, int x, int y, int flip) {
        int info  = seqInfo[seq];
        int start = info >>> 16;
        int end   = start + (info & 0xFF);

        while (start < end) {
            int entry = stripEntries[start++];
            // dx is the signed 10-bit field in bits 12-21 and dy the one in bits 2-11, as
            // readPositions stored them, so each ranges from -512 to 511.
            int dx    = entry << 10 >> 22;
            int dy    = entry << 20 >> 22;
            Sprite frame = frames[entry >>> 22];
            // The shared Sprite is shifted only for this draw and shifted back after, so other
            // strips keep its own offsets; the entry's transform is XORed with the caller's flip.
            frame.offsetX += (short) dx;
            frame.offsetY += (short) dy;
            frame.paint(g, x, y, (entry & 3) ^ flip);
            frame.offsetX -= (short) dx;
            frame.offsetY -= (short) dy;
        }
    }

    public void setFrames(Sprite[] frames) {
        this.frames = frames;
    }

    private static DataInputStream dis;

    public static FrameSet load(int resId) {
        FrameSet fs = new FrameSet();
        try {
            dis = ResourceLoader.openStream(resId);
            fs.resId = resId;

            dis.read(); // skip header byte

            int animCount = dis.readChar();
            fs.animInfo = new int[animCount];
            int frameTotal = readOffsets(fs.animInfo);
            for (int i = 0; i < animCount; i++) {
                fs.animInfo[i] |= (readSigned() & 0x3F) << 10;
            }

            fs.frameDurations = new byte[frameTotal];
            fs.frameEntries = new int[frameTotal];
            for (int i = 0; i < frameTotal; i++) {
                // The low byte becomes the duration; the remaining bits, shifted down, are
                // combined with the positions readPositions ORs in.
                int word = readUnsigned();
                fs.frameDurations[i] = (byte) word;
                fs.frameEntries[i] = word >> 8;
            }
            readPositions(fs.frameEntries);

            int seqCount = dis.readChar();
            fs.seqStart = new char[seqCount];
            fs.seqInfo  = new int[seqCount];
            int stripTotal = readOffsets(fs.seqInfo);

            fs.stripEntries = new int[stripTotal];
            int packed = 0, bitsLeft = 0;
            // Transforms come four 2-bit values per read value, highest pair first: a read of 0xB4
            // yields 2, 3, 1, 0.
            for (int j = 0; j < stripTotal; j++) {
                if (bitsLeft == 0) {
                    packed = readUnsigned();
                    bitsLeft = 8;
                }
                bitsLeft -= 2;
                fs.stripEntries[j] = 3 & (packed >> bitsLeft);
            }
            readPositions(fs.stripEntries);

            int total = 0;
            for (int k = 0; k < seqCount; k++) {
                int pieceCount = readUnsigned();
                // The piece count goes into bits 8-15, between the strip start and the strip
                // count, so both counts must stay below 256 to keep the fields apart.
                fs.seqInfo[k] |= pieceCount << 8;
                fs.seqStart[k] = (char) total;
                total += pieceCount;
            }

            fs.pieceBits = new int[total];
            fs.pieceOffsets = new char[total];
            // Piece fields are stored one field for all pieces at a time: every x, then every y,
            // width, height and tag.
            for (int m = 0; m < total; m++) {
                fs.pieceBits[m] = readSigned() << 21;
            }
            for (int m = 0; m < total; m++) {
                fs.pieceBits[m] |= (readSigned() << 21) >>> 11;
            }
            for (int m = 0; m < total; m++) {
                fs.pieceBits[m] |= readUnsigned();
            }
            for (int m = 0; m < total; m++) {
                fs.pieceOffsets[m] = (char) (readUnsigned() << 6);
            }
            for (int m = 0; m < total; m++) {
                fs.pieceOffsets[m] |= (char) readUnsigned();
            }

            char count = dis.readChar();
            fs.extraData = new char[count];
            for (int i = 0; i < count; i++) {
                fs.extraData[i] = (char) readUnsigned();
            }
        } catch (Exception ex) {
            // ignore
        }
        // Any read error skips to here, so a partly filled FrameSet is still returned; dis is
        // cleared either way.
        dis = null;
        return fs;
    }

    private static int readUnsigned() throws Exception {
        int v = dis.read();
        // 255 escapes to a following 16-bit value: bytes 05 give 5, bytes FF 01 2C give 300.
        if (v == 255) {
            v = dis.readChar();
        }
        return v;
    }

    private static int readSigned() throws Exception {
        byte signed = dis.readByte();
        // -128 escapes to a following signed 16-bit value.
        if (signed == -128) {
            return dis.readShort();
        }
        return signed;
    }

    private static int readOffsets(int[] arr) throws Exception {
        // Stores each entry as running start << 16 | count and returns the total: counts 3 and 2
        // give entries 0<<16|3 and 3<<16|2 and return 5.
        int total = 0;
        for (int i = 0; i < arr.length; i++) {
            int count = readUnsigned();
            arr[i] = (total << 16) | count;
            total += count;
        }
        return total;
    }

    private static void readPositions(int[] arr) throws Exception {
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            // Adds an index in bits 22 and up, then the low 10 bits of two signed values in bits
            // 12-21 and 2-11, the layout paint decodes for strip entries.
            arr[i] |= readUnsigned() << 22;
        }
        for (int i = 0; i < n; i++) {
            arr[i] |= (readSigned() << 22) >>> 10;
        }
        for (int i = 0; i < n; i++) {
            arr[i] |= (readSigned() << 22) >>> 20;
        }
    }

    private static int[] scratch = new int[4];

    public static int flipOffsetX(int sx, int sy, int w, int h, int flip) {
        // Bit 2 swaps axes: the x result then comes from sy under flip bit 0, otherwise from sx
        // under bit 1, mirrored as -(start + size).
        return (flip & 4) != 0
                ? ((flip & 1) == 0 ? sy : -(sy + h))
                : ((flip & 2) == 0 ? sx : -(sx + w));
    }

    public static int flipOffsetY(int sx, int sy, int w, int h, int flip) {
        return (flip & 4) != 0
                ? ((flip & 2) == 0 ? sx : -(sx + w))
                : ((flip & 1) == 0 ? sy : -(sy + h));
    }
}
