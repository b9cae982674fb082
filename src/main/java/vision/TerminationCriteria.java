package vision;

import org.opencv.core.TermCriteria;

/**
 * An OpenCV termination criteria: type, max iterations, accuracy.
 */
public class TerminationCriteria extends TermCriteria {
    public TerminationCriteria(int type, int maxCount, double epsilon) {
        super(type, maxCount, epsilon);
    }
}
