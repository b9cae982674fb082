package com.example.smartpiv.PIVAlgorithms;

import android.app.Activity;

import dialogs.AnalysisDialog;

import java.util.stream.IntStream;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

import vision.CornerSet;
import vision.ErrorVector;
import vision.Point;
import vision.PointList;
import vision.Size2;
import vision.StatusVector;
import vision.TerminationCriteria;

/**
 * Runnable posted to the UI thread that hands the flow result either to a listener or, in sync
 * mode, to a thread waiting on the lock object.
 */
class FlowTask implements Runnable {
    private Activity activity;
    private AnalysisDialog.FlowListener flowListener;
    private Object lock;
    private Mat prevFrame;
    private Mat nextFrame;
    private int maxCorners;
    private double[] result;
    private boolean useListener = false;
    private double[] syncResult;

    void computeFlow() {
        CornerSet features = new CornerSet();
        CornerSet nextPts = new CornerSet();

        Imgproc.goodFeaturesToTrack(prevFrame, //input frame
                features, //save detected points in this vector
                maxCorners, //maximum amount of output points
                0.30, //threshold for the detected corners
                7.0, //minimum distance between detected corners
                new Mat(), //empty mask
                7,
                false,
                0.04);
        if(features.getPoints().length > 0) { //if any features are found
            PointList prevPts = new PointList(features.getPoints()); //conversion to point vector
            PointList endPts = new PointList(nextPts.getPoints()); //conversion to point vector
            StatusVector status = new StatusVector(); //status for each point of prevPts
            ErrorVector err = new ErrorVector(); //has error values in it
            TerminationCriteria criteria = new TerminationCriteria(3, 10, 0.03); // type, max iterations, accuracy
            Video.calcOpticalFlowPyrLK(prevFrame, //prev
                    nextFrame, // next
                    prevPts, //input locations
                    endPts, //output locations
                    status, //marks for each point whether it was tracked
                    err, //error measure for each point
                    new Size2(15.0, 15.0), // window size
                    2, //maximal pyramid level
                    criteria);

            Point[] output = prevPts.toArray();
            Point[] nextPoints = endPts.toArray();
            // Four doubles per tracked point: start x, start y, end x, end y; two points give
            // eight entries.
            result = new double[output.length * 4]; //4 spots per vector (start + end)
            // j advances only after the start y and k only after the end y, so each group of four
            // reads the same point index.
            for (int i = 0, j = 0, k = 0; i < output.length*4; i++) {
                if (i % 4 == 0) {
                    result[i] = output[j].x;

                }
                if (i % 4 == 1) {
                    result[i] = output[j++].y;

                }
                if (i % 4 == 2) {
                    result[i] = nextPoints[k].x;
                }
                if (i % 4 == 3) {
                    result[i] = nextPoints[k++].y;

                }
            }
            // Only the points that optical flow tracked (status 1) are passed on.
            byte[] tracked = status.toArray();
            double[] all = result;
            result = IntStream.range(0, all.length).filter(n -> tracked[n / 4] == 1).mapToDouble(n -> all[n]).toArray();
        }
        else{
            System.out.println("Fehler abgefangen");
            // With no features found, a single zero vector is delivered instead of nothing, so the
            // waiting side is still notified.
            result = new double[]{0, 0, 0, 0};


        }
        // The hand-over happens in run(), so listener callbacks and the lock notification both
        // take place on the UI thread.
        activity.runOnUiThread(this);
    }

    /**
     * In listener mode this always returns a zero vector. In sync mode it returns null until run()
     * has executed.
     */
    double[] getResult() {
        if(!useListener) {
            return syncResult;
        }


        return new double[]{0, 0, 0, 0};
    }

    /**
     * lockObject must be the same object the caller waits on, because run() notifies exactly that
     * object.
     */
    void setupSync(Activity activity, Object lockObject, Mat prevFrame, Mat nextFrame, int maxCorners)
    {
        this.activity = activity;
        this.lock = lockObject;
        this.prevFrame = prevFrame;
        this.nextFrame = nextFrame;
        this.maxCorners = maxCorners;
        this.useListener = false;
    }

    void setupListener(Activity activity, AnalysisDialog.FlowListener flowListener, Mat prevFrame, Mat nextFrame, int maxCorners)
    {
        this.flowListener = flowListener;
        this.activity = activity;
        this.prevFrame = prevFrame;
        this.nextFrame = nextFrame;
        this.maxCorners = maxCorners;
        this.useListener = true;
    }

    @Override
    public void run() {
        if(useListener)
        {
            flowListener.onFlowResult(result);
        }
        else
        {
            synchronized(lock)
            {
                // syncResult is written inside the synchronized block, so a thread woken by
                // notify() on the same lock sees the new array.
                this.syncResult = this.result;
                lock.notify();
            }
        }
    }
}
