/*
 * Runs as a worker: run opens the recording, and analyse turns each frame pair into grayscale
 * Mats, hands them to the Calculator and waits on a private lock for a new result. The final
 * answer is posted to the main thread. Pausing goes through MainActivity's static flag and
 * pauseLock, checked before each pair, and progress is a volatile percentage read through
 * getProgress.
 */
package analysis;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.example.smartpiv.MainActivity;
import com.example.smartpiv.PIVAlgorithms.Calculator;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Analyses a recording: each frame with the one frameDiff (settings[3]) later, by optical flow
 * (settings[7] == 0) or window cross-correlation (1). Each pair's vectors become one line of the
 * text file midText beside the recording: the first frame's index, then start x, start y, end x and
 * end y of each vector. Answers the call with true when all pairs are done, false when the
 * recording can't be opened.
 */
public class AnalysisEncoder implements Runnable {
    private final MainActivity activity;
    private final String midText;
    private final String name;
    private final MethodChannel.Result result;
    private final Integer[] settings;
    private final Calculator calculator = new Calculator();
    /**
     * Monitor handed to the Calculator; analyse waits on it until a new result array is there.
     */
    private final Object lock = new Object();
    /**
     * Percent of pairs written; volatile so getProgress on another thread sees each update.
     */
    private volatile int progress;

    public AnalysisEncoder(MainActivity activity, String midText, String name, MethodChannel.Result result, Integer[] settings) {
        this.activity = activity;
        this.midText = midText;
        this.name = name;
        this.result = result;
        this.settings = settings;
    }

    @Override
    public void run() {
        File folder = new File(activity.getSaveDirectory(), "SmartPIV/" + name);
        boolean success;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(new File(folder, "Video.mp4").getAbsolutePath());
            analyse(retriever, new File(folder, midText));
            success = true;
        } catch (IOException | InterruptedException | RuntimeException e) {
            // A missing file or missing metadata ends here: Integer.parseInt of a null metadata
            // value throws NumberFormatException, which is a RuntimeException.
            e.printStackTrace();
            success = false;
        }
        // success is assigned in both branches, so it is not effectively final, and the lambda
        // needs this copy.
        boolean answer = success;
        // Flutter expects a MethodChannel.Result to be answered on the main thread.
        activity.runOnUiThread(() -> result.success(answer));
    }

    private void analyse(MediaMetadataRetriever retriever, File textFile) throws IOException, InterruptedException {
        int frameCount = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        // Duration metadata is in milliseconds, and getFrameAtTime takes microseconds.
        long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        // Frame i pairs with frame i + frameDiff; 6 frames with frameDiff 2 give 4 pairs. Zero or
        // fewer pairs leave the file empty.
        int pairs = frameCount - settings[3];
        try (PrintWriter writer = new PrintWriter(new FileWriter(textFile))) {
            for (int i = 0; i < pairs; i++) {
                // Checked before each pair, so a pause takes hold between pairs; the while loop
                // re-checks after each wake-up, so whoever clears the flag must notify pauseLock.
                synchronized (MainActivity.pauseLock) {
                    while (MainActivity.analysisPaused) {
                        MainActivity.pauseLock.wait();
                    }
                }
                // Multiplying before dividing keeps the integer timestamp close: frame 1 of 6 in
                // 200000 µs is at 33333 µs.
                Mat first = grayFrame(retriever, i * durationUs / frameCount);
                Mat second = grayFrame(retriever, (i + settings[3]) * durationUs / frameCount);
                double[] vectors;
                synchronized (lock) {
                    // getResult is compared by reference: the loop ends only when it returns a
                    // different array object than before, whatever its contents.
                    double[] before = calculator.getResult(settings[7]);
                    calculator.process(activity, lock, settings, first, second);
                    while (calculator.getResult(settings[7]) == before) {
                        lock.wait();
                    }
                    vectors = calculator.getResult(settings[7]);
                }
                writer.print(i);
                for (double value : vectors) {
                    writer.print(" " + value);
                }
                writer.println();
                // Integer percent after each pair; 4 pairs give 25, 50, 75, then 100.
                progress = (i + 1) * 100 / pairs;
            }
        }
    }

    private static Mat grayFrame(MediaMetadataRetriever retriever, long timeUs) {
        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        Mat mat = new Mat();
        // bitmapToMat yields a four-channel RGBA Mat, which is converted in place to one gray
        // channel.
        Utils.bitmapToMat(frame, mat);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        return mat;
    }

    public int getProgress() {
        return progress;
    }
}
