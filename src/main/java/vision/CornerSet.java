package vision;

import org.opencv.core.MatOfPoint;

/**
 * The corners that feature detection finds.
 */
public class CornerSet extends MatOfPoint {
    public org.opencv.core.Point[] getPoints() {
        return toArray();
    }
}
