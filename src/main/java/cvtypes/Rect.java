package cvtypes;

/**
 * An OpenCV rectangle: x, y, width, height.
 */
public class Rect extends org.opencv.core.Rect {
    public Rect(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
