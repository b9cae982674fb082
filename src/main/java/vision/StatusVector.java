package vision;

import org.opencv.core.MatOfByte;

/**
 * One status byte a point: whether optical flow tracked it.
 */
public class StatusVector extends MatOfByte {
}
