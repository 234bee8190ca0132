/*
 * Keeps a row-major grid of tile indices and draws the part seen through a viewW x viewH window
 * whose top-left is posX, posY in map pixels. init measures the tileset and empties the grid,
 * setCell enlarges the grid on demand, and paint blits the visible cells; init must run before a
 * non-empty grid is painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile-map view: a grid of graphic indices (grown by setCell), drawn from a tileset image whose
// cells are cellW x cellH, index i = the i-th cell in reading order.
public class Camera {

    private int viewW;
    private int viewH;
    private Image tiles;
    private int cellW;
    private int cellH;
    private int tilesPerRow;
    private int tileCount;
    private short[] cells = new short[0];
    private int cols;
    private int rows;
    private int posX;
    private int posY;

    public static Camera create(int viewW, int viewH) {
        Camera c = new Camera();
        c.viewW = viewW;
        c.viewH = viewH;
        return c;
    }

    public void init(int viewW, int viewH, Image tiles, int cellW, int cellH) {
        this.viewW = viewW;
        this.viewH = viewH;
        this.tiles = tiles;
        this.cellW = cellW;
        this.cellH = cellH;
        // Partial cells at the right or bottom edge of the image are dropped by these integer
        // divisions.
        tilesPerRow = tiles.getWidth() / cellW;
        tileCount = tilesPerRow * (tiles.getHeight() / cellH);
        cells = new short[0];
        cols = 0;
        rows = 0;
    }

    public void setCell(int col, int row, int tile) {
        if (col >= cols || row >= rows) {
            int nc = Math.max(cols, col + 1);
            int nr = Math.max(rows, row + 1);
            short[] grown = new short[nc * nr];
            // Rows are copied one at a time because the row stride changes; growing a 2x2 grid
            // with setCell(3, 0) gives 4x2 and moves row 1 from offset 2 to offset 4.
            for (int r = 0; r < rows; r++) {
                System.arraycopy(cells, r * cols, grown, r * nc, cols);
            }
            cells = grown;
            cols = nc;
            rows = nr;
        }
        cells[row * cols + col] = (short) tile;
    }

    public int getTile(int col, int row) {
        // Outside the grid reads as 0, the same value that new cells hold after growth.
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        return cells[row * cols + col];
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The caller's clip is saved above and restored after drawing.
        g.clipRect(0, 0, viewW, viewH);
        int c0 = Math.max(0, floorDiv(posX, cellW));
        int r0 = Math.max(0, floorDiv(posY, cellH));
        int c1 = Math.min(cols - 1, floorDiv(posX + viewW - 1, cellW));
        int r1 = Math.min(rows - 1, floorDiv(posY + viewH - 1, cellH));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = cells[r * cols + c];
                if (t < 0 || t >= tileCount) {
                    continue;
                }
                g.drawRegion(tiles, (t % tilesPerRow) * cellW, (t / tilesPerRow) * cellH, cellW, cellH, 0,
                        c * cellW - posX, r * cellH - posY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity, unlike /; floorDiv(-5, 16) gives -((15 + 5) / 16) = -1,
        // where -5 / 16 would give 0.
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }
}
