/*
 * Loads game resources by number from the classpath and parses them into streams, frame sets,
 * sprite sheets, palettes, images and fonts, keeping raw bytes and decoded images in two static
 * tables. Every loader reads through openStream, which reads a resource once and then serves fresh
 * streams over the cached bytes. Read failures come back as a RuntimeException that names the
 * resource.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Resources are the files /res/<id> (id = archive * 1024 + index); formats: tools/ResGen.java.
// The "archive" cache keeps the bytes of every resource opened since the last closeArchive/releaseCache;
// the image cache keeps the images of getImage/loadImage until releaseCache.
public class ResourceLoader {

    private static Hashtable archive = new Hashtable();
    private static Hashtable images = new Hashtable();

    /**
     * Each call returns a new stream that starts at the beginning of the same cached array, so
     * callers read independently; a missing resource throws IOException.
     */
    public static DataInputStream openStream(int id) throws IOException {
        Integer key = new Integer(id);
        byte[] data = (byte[]) archive.get(key);
        if (data == null) {
            InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + id);
            if (in == null) {
                throw new IOException("missing resource " + id);
            }
            byte[] buf = new byte[4096];
            int len = 0;
            // The buffer doubles as soon as it is full, so the requested length is never zero; a
            // 4096-byte resource fills it, grows it to 8192, and the next read returns -1, which
            // ends the loop.
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0;) {
                len += n;
                if (len == buf.length) {
                    byte[] more = new byte[len * 2];
                    System.arraycopy(buf, 0, more, 0, len);
                    buf = more;
                }
            }
            in.close();
            // The array is trimmed to the bytes actually read before it is cached.
            data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            archive.put(key, data);
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Throws RuntimeException when the loaded set has no extraData.
     */
    public static FrameSet loadAnimation(int id) {
        FrameSet fs = FrameSet.load(id);
        if (fs.extraData == null) {
            throw new RuntimeException("bad frame set " + id);
        }
        return fs;
    }

    public static FrameSet loadFrameSet(int framesId, int animId) {
        // The animation data is loaded first, and then the frames resource is attached to it.
        FrameSet fs = loadAnimation(animId);
        fs.setFrames(loadFrames(framesId));
        return fs;
    }

    // count, count * 10 shorts (Sprite.setFields), then the PNG of the sheet
    public static Sprite[] loadFrames(int id) {
        try {
            DataInputStream in = openStream(id);
            Sprite[] sprites = readRects(in);
            // available() on the fresh byte-array stream is the number of unread bytes, so the PNG
            // is everything after the rectangles.
            byte[] png = new byte[in.available()];
            in.readFully(png);
            Sprite.setImages(sprites, id, png);
            return sprites;
        } catch (IOException e) {
            throw new RuntimeException("frames " + id + ": " + e);
        }
    }

    // sheet width, sheet height, count, count * 10 shorts, then width * height palette indices
    public static Sprite[] loadSprites(int id, byte[] palette) {
        try {
            DataInputStream in = openStream(id);
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();
            Sprite[] sprites = readRects(in);
            byte[] pixels = new byte[w * h];
            in.readFully(pixels);
            // One image is built for the whole sheet and shared by every sprite.
            Image image = Sprite.createFromBytes(pixels, 0, w, w, h, palette, 0, 0).image;
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].image = image;
            }
            return sprites;
        } catch (IOException e) {
            throw new RuntimeException("sprites " + id + ": " + e);
        }
    }

    // 256 RGB triples; returned with 4 spare bytes holding the PLTE CRC (BaseCanvas.appendPaletteCrc)
    public static byte[] loadPalette(int id) {
        try {
            byte[] pal = new byte[772];
            openStream(id).readFully(pal, 0, 768);
            BaseCanvas.appendPaletteCrc(pal);
            return pal;
        } catch (IOException e) {
            throw new RuntimeException("palette " + id + ": " + e);
        }
    }

    public static Image getImage(int id) {
        return loadImage(id, null);
    }

    public static Image loadImage(int id, byte[] data) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // Supplied bytes are used only on a cache miss; once an id is cached, later data
                // arguments are ignored.
                if (data == null) {
                    DataInputStream in = openStream(id);
                    data = new byte[in.available()];
                    in.readFully(data);
                }
                image = Image.createImage(data, 0, data.length);
            } catch (IOException e) {
                throw new RuntimeException("image " + id + ": " + e);
            }
            images.put(key, image);
        }
        return image;
    }

    // the same layout as loadFrames with 96 glyphs (chars 32..127); width = advance, height = font height
    public static Sprite[] loadFont(int id) {
        Sprite[] glyphs = loadFrames(id);
        if (glyphs.length != 96) {
            throw new RuntimeException("font " + id + " has " + glyphs.length + " glyphs");
        }
        return glyphs;
    }

    /**
     * Drops only the cached bytes; images stay until releaseCache.
     */
    public static void closeArchive() {
        archive.clear();
    }

    public static void releaseCache() {
        archive.clear();
        images.clear();
    }

    private static Sprite[] readRects(DataInputStream in) throws IOException {
        // The count is an unsigned short, so 0 gives an empty array and the maximum is 65535
        // sprites.
        Sprite[] sprites = new Sprite[in.readUnsignedShort()];
        short[] f = new short[10];
        for (int i = 0; i < sprites.length; i++) {
            for (int k = 0; k < 10; k++) {
                f[k] = in.readShort();
            }
            sprites[i] = new Sprite();
            sprites[i].setFields(f);
        }
        return sprites;
    }
}
