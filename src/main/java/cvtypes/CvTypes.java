package cvtypes;

import org.opencv.core.CvType;

/**
 * The OpenCV Mat types that the PIV algorithms use.
 */
public final class CvTypes {
    public static final int TYPE_BYTE = CvType.CV_8U;
    public static final int TYPE_FLOAT = CvType.CV_32F;
    public static final int TYPE_FLOAT_2CH = CvType.CV_32FC2;

    private CvTypes() {
    }
}
