package vision;

import org.opencv.core.Size;

/**
 * An OpenCV size: width, height.
 */
public class Size2 extends Size {
    public Size2(double width, double height) {
        super(width, height);
    }
}
