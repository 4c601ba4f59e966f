/**
 * A score pop-up that rises for a while; relative ones move with the map.
 */
public class FloatingText {
    public int x, y;
    public String text;
    public boolean relative;
    long endTime;

    public FloatingText(int x, int y, String text, boolean relative, int millis) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.relative = relative;
        endTime = System.currentTimeMillis() + millis;
    }

    /** Moves the text up; false once its time is over */
    public boolean update() {
        y--;
        return System.currentTimeMillis() < endTime;
    }
}
