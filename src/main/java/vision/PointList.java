package vision;

import org.opencv.core.MatOfPoint2f;

/**
 * Points with float coordinates, as optical flow takes and gives them.
 */
public class PointList extends MatOfPoint2f {
    public PointList(org.opencv.core.Point... points) {
        super(points);
    }

    @Override
    public Point[] toArray() {
        org.opencv.core.Point[] points = super.toArray();
        Point[] result = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new Point(points[i].x, points[i].y);
        }
        return result;
    }
}
