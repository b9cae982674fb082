package vision;

import org.opencv.core.MatOfFloat;

/**
 * One error value a point tracked by optical flow.
 */
public class ErrorVector extends MatOfFloat {
}
