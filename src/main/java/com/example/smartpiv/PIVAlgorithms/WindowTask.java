/*
 * A long-lived worker that, each time it is signalled, lays a grid over matA and correlates a
 * window around each interior point. It runs one CorrelationTask per window on a thread pool and
 * publishes a start and end point for each point. setParams must be called before signal.
 * onProgressUpdate then stores the array and notifies the caller's lock, so a waiting thread can
 * read it through getResult.
 */
package com.example.smartpiv.PIVAlgorithms;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.core.Mat;

import cvtypes.Rect;

public class WindowTask extends AsyncTask<Boolean, double[], Boolean> {
    private final Object signalLock = new Object();
    private boolean running = true;
    private boolean signalled = false;
    private Mat matA;
    private Mat matB;
    private int stepX, stepY, windowSize;
    private Object resultLock;
    private double[] result;

    @Override
    protected Boolean doInBackground(Boolean ... book) {
        while (running) {
            // Block thread until all Mats are set up.
            synchronized (signalLock) {
                try {
                    while (!signalled) {
                        signalLock.wait();
                    }
                    signalled = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            int height = matA.rows();
            int width = matA.cols();
            // These are the grid spacings, and only the (stepX-1) by (stepY-1) interior points are
            // used; width 640 and stepX 8 give spacing 80 and points at x = 80 to 560.
            int xTranslationPoints = width / stepX;
            int yTranslationPoints = height / stepY;
            int k = 0;
            double[] translations = new double[(stepX-1)*(stepY-1)*4];
            Callable[] callables = new Callable[(stepX-1)*(stepY-1)];
            Future<double[]>[] futures = new Future[(stepX-1)*(stepY-1)];

            ExecutorService threadPool = Executors.newCachedThreadPool();

            try {
                for (int i = 0; i < stepY-1; i++) {
                    for (int j = 0; j < stepX-1; j++) {
                        int xIm = (j+1) * xTranslationPoints;
                        int yIm = (i+1) * yTranslationPoints;
                        translations[4*k] = xIm;
                        translations[4*k + 1] = yIm;
                        // The window is centred on the point. A window that reaches past the image
                        // edge is not correlated, and its point shows no movement.
                        Rect window = new Rect(xIm-windowSize/2, yIm-windowSize/2, windowSize, windowSize);
                        callables[k] = window.x < 0 || window.y < 0 || window.x + windowSize > width || window.y + windowSize > height
                                ? () -> new double[3]
                                : new CorrelationTask(matA.submat(window), matB.submat(window));
                        // k is incremented inside the index, so callables[k-1] is the callable
                        // stored just above.
                        futures[k++] = threadPool.submit(callables[k-1]);
                    }
                }

                // Results are collected in submission order, and each get blocks until its window
                // finishes.
                for (int i=0; i<k;i++) {
                    double[] moves = futures[i].get();

                    // Abnormal shift preventer.
                    if (Math.abs(moves[0]) > windowSize / 3.0) moves[0] = 0;
                    if (Math.abs(moves[1]) > windowSize / 3.0) moves[1] = 0;
                    callables[i] = null;
                    translations[4*i + 2] = translations[4*i] + moves[0];
                    translations[4*i + 3] = translations[4*i + 1] + moves[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // shutdown lets queued windows finish but accepts no new ones; each pass creates a new
            // pool.
            threadPool.shutdown();
            publishProgress(translations);
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(double[] ... progress) {
        // resultLock is the Object given to setParams, and notify wakes one thread waiting on it.
        synchronized (resultLock) {
            result = progress[0];
            resultLock.notify();
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

    }

    /**
     * Returns null before the first publish.
     */
    double[] getResult() {
        return result;
    }

    void setParams(Object lock, Mat matA, Mat matB, Integer[] settings) {
        resultLock = lock;
        this.matA = matA;
        this.matB = matB;
        this.stepX = settings[0];
        this.stepY = settings[1];
        windowSize = settings[2];
    }

    void signal() {
        synchronized (signalLock) {
            signalled = true;
            signalLock.notify();
        }
    }
}
