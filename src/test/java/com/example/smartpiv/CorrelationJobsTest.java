package com.example.smartpiv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.smartpiv.PIVAlgorithms.Calculator;
import com.example.smartpiv.start.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The benchmark and the cross-correlation jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CorrelationJobsTest {
    private static double printed(String output, String name) {
        Matcher matcher = Pattern.compile(name + ": (\\S+)").matcher(output);
        matcher.find();
        return Double.parseDouble(matcher.group(1));
    }

    /** What the run prints, its own threads' lines included. */
    private static String printedBy(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream printedOutput = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printedOutput, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return printedOutput.toString();
    }

    @Test
    public void benchmarkFindsTheDisplacementOfTheImagePair() throws Exception {
        Frames.clear();
        Host host = Host.start();
        String output = printedBy(() -> host.send("benchmark"));
        assertEquals(3.3, printed(output, "Mean X"), 0.1);
        assertEquals(-1.7, printed(output, "Mean Y"), 0.1);
    }

    /**
     * The left half of the frames moves (2, 1) a frame, the right half (-2, 1): each vector starts
     * on the grid fitted to the preview, and its window's displacement moves its end.
     */
    @Test
    public void liveCrossCorrelationReachesTheCallbackThatCrossCorrKept() throws Exception {
        Frames.write(6, 128, 96, 2, 1, -2);
        Host host = Host.start();
        host.call("isCameraPermissionGranted");
        host.call("isCameraPermissionGranted");
        List<Object> answers = host.send("crossCorr", "frameDiff", 1, "windowSize", 32, "windowSpacing", 1.0, "featureCount", 20);
        assertArrayEquals(new double[4], (double[]) answers.get(0), 0);
        host.call("configureFFT", "algorithm", 1, "frameDiff", 1, "windowSize", 32, "windowSpacing", 1.0);

        Calculator calculator = new Calculator();
        Integer[] settings = {3, 2, 32, 1, 20, 1, 1, 1};
        String output = printedBy(() -> {
            // Two frames, each handed to the worker once: the first right as its thread starts.
            for (int frame = 1; frame <= 2; frame++) {
                calculator.processImages(host.activity, result -> { }, settings, 128, 96, 1.0);
                int answered = frame + 1;
                assertTrue(host.waitFor(() -> answers.size() == answered));
                assertVectors((double[]) answers.get(frame));
            }
        });
        // Only the first frame is checked against OpenCV's correlation.
        assertEquals(1, output.split("Mean of Indices").length - 1);
    }

    private static void assertVectors(double[] vectors) {
        assertEquals(3 * 2 * 4, vectors.length);
        for (int k = 0; k < 6; k++) {
            int i = k / 2;
            assertEquals(32 + 32 * i, vectors[4 * k], 0);
            assertEquals(32 + 32 * (k % 2), vectors[4 * k + 1], 0);
            if (i != 1) {
                assertEquals(vectors[4 * k] + (i == 0 ? 2 : -2), vectors[4 * k + 2], 0.2);
                assertEquals(vectors[4 * k + 1] + 1, vectors[4 * k + 3], 0.2);
            }
        }
    }
}
