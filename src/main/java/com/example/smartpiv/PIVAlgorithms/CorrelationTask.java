/*
 * Estimates the displacement between two equal-size image windows by FFT cross-correlation, then
 * refines the integer peak to sub-pixel precision with a three-point Gaussian fit. call converts
 * both windows to float, multiplies A's spectrum by the conjugate of B's and inverse-transforms
 * the product. swapQuadrants then moves the zero-shift term to the centre before the maximum is
 * searched. swapQuadrants is public and static, and CrossTask also uses it on its own correlation
 * output.
 */
package com.example.smartpiv.PIVAlgorithms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.opencv.core.Core;
import org.opencv.core.Mat;

import cvtypes.CvTypes;
import cvtypes.Rect;

public class CorrelationTask implements Callable<double[]> {

    /**
     * call converts these to float in place, so their contents and type change once the task has
     * run.
     */
    private final Mat imageA, imageB;

    CorrelationTask(Mat imageA, Mat imageB) {
        this.imageA = imageA;
        this.imageB = imageB;
    }

    /**
     * Swaps diagonal quadrants so element 0 moves to the centre, the same rearrangement as an
     * fftshift; a 1x1 Mat is returned untouched. It works on split per-channel copies and merges
     * them back into mImage.
     */
    public static void swapQuadrants(Mat mImage) {
        if (mImage.rows() == 1 && mImage.cols() == 1)
            return;

        List<Mat> lListMat = new ArrayList<>();
        Core.split(mImage, lListMat);

        // Half sizes rounded down; for odd sizes the first part gets the extra row or column, so 5
        // columns gives cx = 2 and a left part 3 wide.
        int cx = mImage.cols() >> 1;
        int cy = mImage.rows() >> 1;

        if (cx == 0 || cy == 0) {
            // Single row or column: swap the two halves of the vector.
            boolean isEvenCols = mImage.cols() %2 == 0;
            boolean isEvenRows = mImage.rows() %2 == 0;
            // For a 1xN vector, cy = 0 and startOdd = cx, and odd is 1 when N is odd. For N = 5
            // the first 3 elements are saved, elements 3..4 move to positions 0..1, and the saved
            // ones go to 2..4, giving [3,4,0,1,2].
            int odd = (cx > 0 && !isEvenCols || cy > 0 && !isEvenRows) ? 1 : 0;
            int startOdd = cx + cy;
            for (int ch = 0; ch < lListMat.size(); ch++) {
                Mat lTmp = new Mat();
                Mat lVector1 = new Mat(lListMat.get(ch), new Rect(0, 0, startOdd + odd, 1));
                Mat lVector2 = new Mat(lListMat.get(ch), new Rect(startOdd + odd, 0,startOdd ,1));

                lVector1.copyTo(lTmp);
                lVector2.copyTo(lListMat.get(ch).submat(new Rect(0, 0, startOdd, 1)));
                lTmp.copyTo(lListMat.get(ch).submat(new Rect(startOdd, 0, startOdd + odd, 1)));
            }
        } else {
            boolean isEvenCols = mImage.cols() %2 == 0;
            boolean isEvenRows = mImage.rows() %2 == 0;
            for (int ch = 0; ch < lListMat.size(); ch++) {
                Mat q0 = new Mat(lListMat.get(ch), new Rect(0, 0, cx + (isEvenCols ? 0 : 1), cy + (isEvenRows ? 0 : 1)));
                Mat q1 = new Mat(lListMat.get(ch), new Rect(cx + (isEvenCols ? 0 : 1), 0, cx, cy + (isEvenRows ? 0 : 1)));
                Mat q2 = new Mat(lListMat.get(ch), new Rect(0, cy + (isEvenRows ? 0 : 1), cx + (isEvenCols ? 0 : 1), cy));
                Mat q3 = new Mat(lListMat.get(ch), new Rect(cx + (isEvenCols ? 0 : 1), cy + (isEvenRows ? 0 : 1), cx, cy));

                // With even sizes all quadrants are the same size, so swapping q0 with q3 and q1
                // with q2 through one temporary is enough.
                if (isEvenCols && isEvenRows) {
                    Mat lTmp = new Mat();
                    q0.copyTo(lTmp);
                    q3.copyTo(q0);
                    lTmp.copyTo(q3);
                    q1.copyTo(lTmp);
                    q2.copyTo(q1);
                    lTmp.copyTo(q2);
                } else {
                    // With odd sizes the quadrants differ in size, so all four are copied out
                    // before any is written back. In a 5x5 window, q0 (3x3) goes to rows and
                    // columns 2..4 and q3 (2x2) goes to 0..1.
                    Mat lTmp0 = new Mat();
                    Mat lTmp1 = new Mat();
                    Mat lTmp2 = new Mat();
                    Mat lTmp3 = new Mat();

                    q0.copyTo(lTmp0);
                    q1.copyTo(lTmp1);
                    q2.copyTo(lTmp2);
                    q3.copyTo(lTmp3);

                    lTmp0.copyTo(lListMat.get(ch).submat(new Rect(cx, cy, cx + (isEvenCols ? 0 : 1), cy + (isEvenRows ? 0 : 1))));
                    lTmp3.copyTo(lListMat.get(ch).submat(new Rect(0, 0, cx, cy)));

                    lTmp1.copyTo(lListMat.get(ch).submat(new Rect(0, cy, cx, cy + (isEvenRows ? 0 : 1))));
                    lTmp2.copyTo(lListMat.get(ch).submat(new Rect(cx, 0, cx + (isEvenCols ? 0 : 1), cy)));
                }
            }
        }
        Core.merge(lListMat, mImage);
    }

    @Override
    public double[] call() {
        long timeElapsedNanoSeconds;
        long timeStart;

        imageA.convertTo(imageA, CvTypes.TYPE_FLOAT);
        imageB.convertTo(imageB, CvTypes.TYPE_FLOAT);
        int lengthA = imageA.size(0);


        int c = lengthA / 2;
        timeStart = System.nanoTime();

        Mat imA = new Mat();
        Mat imB = new Mat();
        Mat output = new Mat();

        // The elapsed time covers the Mat allocations above and this first forward DFT only.
        Core.dft(imageA, imA, Core.DFT_COMPLEX_OUTPUT);
        timeElapsedNanoSeconds = System.nanoTime() - timeStart;
        Core.dft(imageB, imB, Core.DFT_COMPLEX_OUTPUT);
        // The conjugate flag makes the inverse transform the circular cross-correlation of A and
        // B; DFT_SCALE divides it by the element count.
        Core.mulSpectrums(imA, imB, output, 0, true);
        Core.idft(output, output, Core.DFT_COMPLEX_INPUT | Core.DFT_SCALE);

        swapQuadrants(output);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(output, channels);

        // Only the real channel is searched for the maximum.
        Core.MinMaxLocResult temp = Core.minMaxLoc(channels.get(0));

        // Compute the subpixel peak.
        double delta_x = 0.0;
        double delta_y = 0.0;
        // Refinement runs only when the peak has a neighbour on each side; a peak on the border
        // keeps its integer position.
        if (temp.maxLoc.x + 1 < channels.get(0).rows() &&
                temp.maxLoc.x - 1 >= 0 &&
                temp.maxLoc.y + 1 < channels.get(0).cols() &&
                temp.maxLoc.y - 1 >= 0) {

            Mat frame = channels.get(0).submat(new Rect(
                    (int)temp.maxLoc.x - 1,(int)temp.maxLoc.y - 1,3,3));

            // Each delta is (ln L - ln R) / (2 ln L - 4 ln C + 2 ln R), the vertex of a parabola
            // through the logs of the peak and its two neighbours; L = 1, C = e^2, R = e gives -1
            // / -6 ≈ 0.17.
            delta_x = (Math.log(frame.get(1,0)[0]) - Math.log(frame.get(1,2)[0]))/
                    (2*Math.log(frame.get(1,0)[0])-4*Math.log(frame.get(1,1)[0])+2*Math.log(frame.get(1,2)[0]));
            delta_y = (Math.log(frame.get(0,1)[0]) - Math.log(frame.get(2,1)[0]))/
                    (2*Math.log(frame.get(0,1)[0])-4*Math.log(frame.get(1,1)[0])+2*Math.log(frame.get(2,1)[0]));

        }


        double[] result = new double[3];
        // c is the zero-shift position after swapQuadrants; a 32-wide window with its peak at x =
        // 14 and delta_x = 0.3 gives 16 - 14 - 0.3 = 1.7. result[2] is in microseconds, truncated
        // by integer division.
        result[0] = c - temp.maxLoc.x - delta_x;
        result[1] = c - temp.maxLoc.y - delta_y;
        result[2] = timeElapsedNanoSeconds / 1000;

        return result;
    }
}
