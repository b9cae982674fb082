/*
 * Routes a pair of frames to one of two motion estimators chosen by settings[7]. Zero sends the
 * frames to the flow object on a fresh thread for each call. Any other value stores the parameters
 * in a long-lived worker and wakes it. The constructor starts the window-correlation worker and
 * the native-buffer worker once, each on its own thread, and later calls reuse them. getResult
 * reads back the estimator that was asked for.
 */
package com.example.smartpiv.PIVAlgorithms;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import dialogs.AnalysisDialog;

import org.opencv.core.Core;
import org.opencv.core.Mat;

import cvtypes.CvTypes;

public class Calculator {
    private final FlowTask flow;
    private final CrossTask crossTask;
    private final WindowTask windowTask;
    /**
     * These start as 1x1 placeholders, so the first processImages call with a larger frame sees a
     * size mismatch and allocates full-size two-channel float Mats.
     */
    private Mat matA;
    private Mat matB;
    /**
     * Interleaved two-channel float buffers of width*height*2 values, filled by getGrayscaleImages
     * and then copied into matA and matB.
     */
    private float[] grayA;
    private float[] grayB;

    public Calculator() {
        flow = new FlowTask();
        matA = new Mat(1, 1, CvTypes.TYPE_BYTE);
        matB = new Mat(1, 1, CvTypes.TYPE_BYTE);
        crossTask = new CrossTask();
        windowTask = new WindowTask();
        // Each task blocks in its own wait loop and needs a dedicated thread. A signal() sent
        // before that thread reaches wait() is kept until it does.
        new Thread(this::runCrossTask).start();
        new Thread(this::runWindowTask).start();
    }

    private void runCrossTask() {
        // doInBackground is called directly on a plain thread rather than through
        // AsyncTask.execute, so this thread stays inside the task's loop while running is true.
        crossTask.doInBackground(true);
    }

    private void runWindowTask() {
        windowTask.doInBackground(true);
    }

    /**
     * Index 0 returns the flow object's result. Any other index returns whatever the window task
     * last stored, which is null before its first onProgressUpdate.
     */
    public double[] getResult(int i) {
        if (i == 0) {
            return flow.getResult();
        }
        return windowTask.getResult();
    }

    /**
     * Fills both arrays natively; each must hold imWidth*imHeight*2 floats, the size that
     * processImages allocates.
     */
    private native boolean getGrayscaleImages(float[] grayA, float[] grayB);

    public void process (Activity main, Object lock, Integer[] settings, Mat matA, Mat matB) {
        if (settings[7] == 0) {
            flow.setupSync(main, lock, matA, matB, settings[4]);
            new Thread(flow::computeFlow).start();
        } else {
            // The lock goes to the window task, whose onProgressUpdate notifies it after storing
            // the result, so a caller can wait on it and then read getResult(1).
            windowTask.setParams(lock, matA, matB, settings);
            windowTask.signal();
        }
    }

    public void processImages(Activity main, AnalysisDialog.FlowListener listener, Integer[] settings, int imWidth, int imHeight, double scaleFactor) {
        // Convert images to gray and Mats.
        if (settings[7] == 0) {
            // Both buffers are reallocated whenever either Mat changes size, which keeps them
            // matched to the current frame; a 640x480 frame gives 640*480*2 = 614400 floats each.
            if (matA.cols() != imWidth || matA.rows() != imHeight) {
                matA = new Mat(imHeight, imWidth, CvTypes.TYPE_FLOAT_2CH);
                grayA = new float[imWidth * imHeight * 2];
                grayB = new float[imWidth * imHeight * 2];
            }
            if (matB.cols() != imWidth || matB.rows() != imHeight) {
                matB = new Mat(imHeight, imWidth, CvTypes.TYPE_FLOAT_2CH);
                grayA = new float[imWidth * imHeight * 2];
                grayB = new float[imWidth * imHeight * 2];
            }
            getGrayscaleImages(grayA, grayB);
            matA.put(0, 0, grayA);
            matB.put(0, 0, grayB);
            List<Mat> listA = new ArrayList<>();
            List<Mat> listB = new ArrayList<>();
            // Only channel 0 of each split is converted to 8-bit and handed on; the second channel
            // is dropped.
            Core.split(matA, listA);
            Core.split(matB, listB);
            listA.get(0).convertTo(listA.get(0), CvTypes.TYPE_BYTE);
            listB.get(0).convertTo(listB.get(0), CvTypes.TYPE_BYTE);

            // Submit processing to the flow task.
            flow.setupListener(main, listener, listA.get(0), listB.get(0), settings[4]);
            new Thread(flow::computeFlow).start();
        } else {
            // This branch builds no Mats: the cross task gets its data from its own native call,
            // and here the listener, sizes and scale are only stored before it is woken.
            crossTask.setParams(listener, imWidth, imHeight, settings, scaleFactor);
            crossTask.signal();
        }
    }
}
