package vision;

/**
 * An OpenCV point.
 */
public class Point extends org.opencv.core.Point {
    public Point(double x, double y) {
        super(x, y);
    }
}
