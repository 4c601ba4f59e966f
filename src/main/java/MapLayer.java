import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A tiled layer filled from a byte array of cells (read unsigned), row by row.
 */
public class MapLayer extends TiledLayer {

    public MapLayer(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] cells) {
        super(columns, rows, image, tileWidth, tileHeight);
        for (int i = 0; i < columns * rows; i++) {
            setCell(i % columns, i / columns, cells[i] & 0xff);
        }
    }

    /** Paints the layer shifted by x, y */
    public void paintAt(Graphics g, int x, int y) {
        int ox = getX(), oy = getY();
        setPosition(ox + x, oy + y);
        paint(g);
        setPosition(ox, oy);
    }
}
