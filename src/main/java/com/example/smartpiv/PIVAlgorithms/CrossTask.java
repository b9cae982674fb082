/*
 * Runs a long-lived worker that, each time it is signalled, fills a float buffer through a native
 * FFT call and turns the per-window shifts into start and end points on a grid. On the first run
 * only, the buffer also carries full-size shift-X, shift-Y and weight planes. These planes are
 * tiled into Mats, the per-window correlation of the two shift planes is recomputed with OpenCV,
 * and error statistics against the weight plane are printed. setParams must precede signal,
 * because the loop reads the fields as soon as it wakes. The point array reaches the activity
 * through onProgressUpdate.
 */
package com.example.smartpiv.PIVAlgorithms;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.example.smartpiv.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dialogs.AnalysisDialog;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

import cvtypes.CvTypes;
import cvtypes.Rect;

public class CrossTask extends AsyncTask<Boolean, double[], Boolean> {
    /**
     * Guards the wake-up handshake with signal(); signalled is only read and written while this
     * lock is held.
     */
    private final Object lock = new Object();
    private boolean running = true;
    private boolean signalled = false;
    private int width;
    private int height;
    private int windowSize;
    private int stepX;
    private int stepY;
    private double scale;
    /**
     * Output of runFFT, resized on each run. On the first run it holds 2*stepX*stepY shift values
     * followed by three planes of width*height*2 floats each (shift X, shift Y, weights). Later
     * runs hold only the shift values.
     */
    float[] buffer = new float[1];
    private AnalysisDialog.FlowListener listener;
    /**
     * True until the first pass ends; it selects the large buffer, the Mat allocations and the
     * one-off analysis.
     */
    private boolean firstRun = true;
    Mat shiftX;
    Mat shiftY;
    Mat weightMat;
    /**
     * Integer peak positions found by the OpenCV pass, two per window, compared against measured
     * at the end of the first run.
     */
    double[] expected;
    float[] weights;
    float[] measured;
    float[] corrected;

    /**
     * Averages absolute values; an empty array gives 0/0 = NaN.
     */
    private static float meanAbs(float[] arr) {
        float sum = 0.0f;
        for (float v : arr) {
            sum += Math.abs(v);
        }
        return sum / arr.length;
    }

    @Override
    protected Boolean doInBackground(Boolean... voids) {
        while (running) {
            // Block thread until all Mats are set up.
            synchronized (lock) {
                try {
                    while (!signalled) {
                        lock.wait();
                    }
                    signalled = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            int winArea = windowSize * windowSize;

            // Neue Mat Dimensionen anpassen. Puffer anpassen.
            if (firstRun) {
                // A 64x48 image with a 4x3 grid needs 64*48*2*3 + 4*3*2 = 18432 + 24 = 18456
                // floats.
                if (buffer.length != width * height * 2 * 3 + stepX * stepY * 2) {
                    buffer = new float[width * height * 2 * 3 + stepX * stepY * 2];
                }
                shiftX = new Mat(height, width, CvTypes.TYPE_FLOAT_2CH);
                shiftY = new Mat(height, width, CvTypes.TYPE_FLOAT_2CH);
                weightMat = new Mat(height, width, CvTypes.TYPE_FLOAT_2CH);
                expected = new double[2 * stepX * stepY];
                weights = new float[stepX * stepY];
                measured = new float[2 * stepX * stepY];
                corrected = new float[2 * stepX * stepY];
            } else {
                // After the first run, runFFT is called with false and only the 2*stepX*stepY
                // shift values are expected.
                if (buffer.length != stepX * stepY * 2 ){
                    buffer = new float[2*stepX*stepY];
                }
            }
            long tVulkan = System.nanoTime();
            runFFT(buffer, firstRun);
            System.out.println("Vulkan RunTime Update: " + (System.nanoTime() - tVulkan) / 1_000 + " us");

            // Take over new Data to back it up.
            measured = Arrays.copyOfRange(buffer, 0, 2 * stepX * stepY);

            // Four doubles per window: start x, start y, end x, end y. This local array shadows
            // the field of the same name.
            double[] listener = new double[stepX * stepY * 4];
            int k = 0;
            // Update listener points and translations.
            int shiftedWinSize = (int)((double)windowSize*scale);
            int xStartOffset = (width - shiftedWinSize *stepX)+ windowSize;
            int yStartOffset = (height - shiftedWinSize*stepY) + windowSize;
            xStartOffset /= 2;
            yStartOffset /= 2;
            for (int i = 0; i< stepX; i++) {
                for (int j = 0; j< stepY; j++) {
                    double x = i*shiftedWinSize + xStartOffset;
                    double y = j*shiftedWinSize + yStartOffset;
                    // Missing shifts count as no movement.
                    float shiftXValue = buffer[2*k+1];
                    if (Float.isNaN(shiftXValue)) shiftXValue = 0.0f;
                    float shiftYValue = buffer[2*k];
                    if (Float.isNaN(shiftYValue)) shiftYValue = 0.0f;
                    listener[4*k] = x;
                    listener[4*k+1] = y;
                    listener[4*k+2] = x + shiftXValue;
                    listener[4*k+3] = y + shiftYValue;
                    k++;
                }
            }

            if (firstRun) {
                // Back up Shift X data and convert it to a bitmap.
                int offset = stepX * stepY * 2;
                float[] tempData;
                for (int i = 0; i< stepX; i++) {
                    for (int j = 0; j< stepY; j++) {
                        tempData = Arrays.copyOfRange(buffer, offset, offset + winArea * 2);
                        Mat window = new Mat(windowSize, windowSize, CvTypes.TYPE_FLOAT_2CH);
                        window.put(0, 0, tempData);
                        window.copyTo(shiftX.submat(j * windowSize, (j + 1) * windowSize, i * windowSize, (i + 1) * windowSize));
                        offset += winArea * 2;
                    }
                }
                List<Mat> channels = new ArrayList<>();
                Core.split(shiftX, channels);
                // Only the split copy is converted to 8-bit, so shiftX keeps its float values.
                channels.get(0).convertTo(channels.get(0), CvTypes.TYPE_BYTE);
                Bitmap bitmapX = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(channels.get(0), bitmapX);

                // Back up Shift Y data and convert it to a bitmap.
                offset = stepX * stepY * 2 + width*height*2;
                for (int i = 0; i< stepX; i++) {
                    for (int j = 0; j< stepY; j++) {
                        tempData = Arrays.copyOfRange(buffer, offset, offset + winArea * 2);
                        Mat window = new Mat(windowSize, windowSize, CvTypes.TYPE_FLOAT_2CH);
                        window.put(0, 0, tempData);
                        window.copyTo(shiftY.submat(j * windowSize, (j + 1) * windowSize, i * windowSize, (i + 1) * windowSize));
                        offset += winArea * 2;
                    }
                }
                channels.clear();
                Core.split(shiftY, channels);
                channels.get(0).convertTo(channels.get(0), CvTypes.TYPE_BYTE);
                Bitmap bitmapY = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(channels.get(0), bitmapY);

                // Back up Weights data.
                offset = stepX * stepY * 2 + width*height*4;
                for (int i = 0; i< stepX; i++) {
                    for (int j = 0; j< stepY; j++) {
                        tempData = Arrays.copyOfRange(buffer, offset, offset + winArea * 2);
                        Mat window = new Mat(windowSize, windowSize, CvTypes.TYPE_FLOAT_2CH);
                        window.put(0, 0, tempData);
                        window.copyTo(weightMat.submat(j * windowSize, (j + 1) * windowSize, i * windowSize, (i + 1) * windowSize));
                        offset += winArea * 2;
                    }
                }
                // weights holds stepX*stepY floats, so it receives only that many leading values
                // of weightMat in row-major order.
                weightMat.get(0, 0, weights);

            }

            if (firstRun) {
                // Peak finding with subpixel refinement.
                int index = 0;
                for (int i = 0; i < stepX; i++) {
                    for (int j = 0; j < stepY; j++) {
                        Mat win1 = shiftX.submat(j * windowSize, (j + 1) * windowSize, i * windowSize, (i + 1) * windowSize);
                        Mat win2 = shiftY.submat(j * windowSize, (j + 1) * windowSize, i * windowSize, (i + 1) * windowSize);

                        // Cross Correlation Spektrum Berechnung aus CorrelationTask.
                        Mat win1Freq = new Mat();
                        Mat win2Freq = new Mat();
                        Mat output = new Mat();

                        Core.dft(win1, win1Freq, Core.DFT_COMPLEX_OUTPUT);
                        Core.dft(win2, win2Freq, Core.DFT_COMPLEX_OUTPUT);
                        Core.mulSpectrums(win1Freq, win2Freq, output, 0, true);
                        // Unlike CorrelationTask, the inverse keeps complex output. It overwrites
                        // the matching tile of shiftY before swapQuadrants, so the stored tile is
                        // unshifted and later serves as the reference in the error statistics.
                        Core.idft(output, output, Core.DFT_COMPLEX_INPUT | Core.DFT_COMPLEX_OUTPUT | Core.DFT_SCALE);
                        output.copyTo(shiftY.submat(j * windowSize, (j + 1) * windowSize, i * windowSize, (i + 1) * windowSize));

                        // Shift the spectrum and locate its maximum.
                        CorrelationTask.swapQuadrants(output);
                        List<Mat> channels = new ArrayList<>();
                        Core.split(output, channels);
                        Core.MinMaxLocResult temp = Core.minMaxLoc(channels.get(0));
                        // Compute the subpixel peak.

                        double delta_x = 0.0;
                        double delta_y = 0.0;
                        if (temp.maxLoc.x + 1 < channels.get(0).rows() &&
                                temp.maxLoc.x - 1 >= 0 &&
                                temp.maxLoc.y + 1 < channels.get(0).cols() &&
                                temp.maxLoc.y - 1 >= 0) {

                            Mat frame = channels.get(0).submat(new Rect(
                                    (int) temp.maxLoc.x - 1, (int) temp.maxLoc.y - 1, 3, 3));

                            // This is the same three-point Gaussian fit as in CorrelationTask,
                            // taken on absolute values so that negative correlation samples still
                            // have a logarithm.
                            delta_x = (Math.log(Math.abs(frame.get(1, 0)[0])) - Math.log(Math.abs(frame.get(1, 2)[0]))) /
                                    (2 * Math.log(Math.abs(frame.get(1, 0)[0])) - 4 * Math.log(Math.abs(frame.get(1, 1)[0])) + 2 * Math.log(Math.abs(frame.get(1, 2)[0])));
                            delta_y = (Math.log(Math.abs(frame.get(0, 1)[0])) - Math.log(Math.abs(frame.get(2, 1)[0]))) /
                                    (2 * Math.log(Math.abs(frame.get(0, 1)[0])) - 4 * Math.log(Math.abs(frame.get(1, 1)[0])) + 2 * Math.log(Math.abs(frame.get(2, 1)[0])));

                        }
                        // These are the raw peak positions, not shifts.
                        expected[index] = temp.maxLoc.x;
                        expected[index + 1] = temp.maxLoc.y;

                        // The shift is measured from the window centre: windowSize 32, a peak at
                        // 18 and a delta of 0.25 give 16 - 18 - 0.25 = -2.25. Any shift larger
                        // than a third of the window (10.67 here) is set to 0.
                        double shiftXVal = windowSize / 2.0 - temp.maxLoc.x - delta_x;
                        double shiftYVal = windowSize / 2.0 - temp.maxLoc.y - delta_y;
                        shiftXVal = Math.abs(shiftXVal) > windowSize / 3.0 ? 0 : shiftXVal;
                        shiftYVal = Math.abs(shiftYVal) > windowSize / 3.0 ? 0 : shiftYVal;
                        corrected[index] = (float)(shiftXVal);
                        corrected[index + 1] = (float)(shiftYVal);
                        index += 2;
                    }
                }

                // The correlation plane read back as floats; its mean absolute value scales the
                // error ratio below.
                float[] nil = new float[width * height * 2];
                shiftY.get(0, 0, nil);
                System.out.println("Halt");

                // shiftX is overwritten with weightMat minus the correlation plane, and channel 0
                // of that difference is the per-pixel error.
                Core.subtract(weightMat, shiftY, shiftX);
                List<Mat> channels = new ArrayList<>(2);
                Core.split(shiftX, channels);
                float[] abs = new float[width*height];
                channels.get(0).get(0,0,abs);

                float mean_abs = meanAbs(nil);
                float mean_corr = 0.0f;
                for(int i = 0; i < width*height; i++) {
                    mean_corr += Math.abs(abs[i]);
                }
                mean_corr /= width*height;

                if(mean_corr/mean_abs < 1.0f) System.out.println("Dif is 0.1 Range");
                System.out.println("Mean Error: "+mean_corr);

                Core.MinMaxLocResult temp = Core.minMaxLoc(channels.get(0));
                System.out.println("Maximum error: "+temp.maxVal);
                System.out.println("Minimum error: "+temp.minVal);

                // Mean absolute difference between the first value of each pair in measured and in
                // expected.
                double ind = 0.0;
                for (int i = 0; i < measured.length;i+=2) {
                    ind+=Math.abs(measured[i]-expected[i]);
                }
                ind /= measured.length / 2.0;

                System.out.println("Mean of Indices: "+ind);
                System.out.println("Halt");
                // Nothing in the class sets this back to true, so the full-size layout and
                // analysis run once per task.
                firstRun = false;
            }

            // Hands the point array to onProgressUpdate, which forwards it to
            // MainActivity.deliverResult.
            publishProgress(listener);
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(double[] ... progress) {
        MainActivity.deliverResult(progress[0]);
    }

    /**
     * settings[0] and settings[1] are the grid counts in x and y, and settings[2] is the window
     * size in pixels. Call this before signal(), because the worker reads these fields as soon as
     * it wakes.
     */
    void setParams(AnalysisDialog.FlowListener listener, int imWidth, int imHeight, Integer[] settings, double scale) {
        this.listener = listener;
        this.width = imWidth;
        this.height = imHeight;
        this.stepX = settings[0];
        this.stepY = settings[1];
        this.windowSize = settings[2];
        this.scale = scale;
    }

    void signal() {
        synchronized (lock) {
            // A worker that is not waiting yet finds the flag set when it comes to wait.
            signalled = true;
            lock.notify();
        }
    }

    /**
     * Fills in with the layout described at buffer; init true requests the full first-run layout.
     */
    public native boolean runFFT(float[] in, boolean init);

    @Override
    protected void onPostExecute(Boolean aBoolean) {
    }
}
