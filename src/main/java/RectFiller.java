/*
 * Lets callers supply how a coloured rectangle is filled on a Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface RectFiller {

    void fillRect(Graphics g, int x, int y, int w, int h, int color);
}
