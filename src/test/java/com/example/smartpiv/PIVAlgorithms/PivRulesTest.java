/*
 * Checks the PIV code on particle images from Frames: CorrelationTask's shift estimate, the
 * reordering done by swapQuadrants, and the Calculator's window and flow runs, which settings[7]
 * picks here as 1 or 0. Each test first loads OpenCV's native library and builds an activity. The
 * Calculator answers on its worker thread, so process hands it a pair and polls getResult until a
 * different array comes back.
 */
package com.example.smartpiv.PIVAlgorithms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.example.smartpiv.Frames;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PivRulesTest {
    private Activity activity;

    @Before
    public void loadOpenCV() {
        // Mat's methods are native, so this library has to load before any test builds one.
        System.loadLibrary("opencv_java4");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Mat image(int width, int height, double dx, double dy) {
        Mat mat = new Mat(height, width, CvType.CV_8U);
        // dx goes in as dxRight too, so both halves of the image move alike.
        mat.put(0, 0, Frames.particles(width, height, dx, dy, dx));
        return mat;
    }

    @Test
    public void correlationFindsWholeAndSubPixelDisplacements() {
        double[] whole = new CorrelationTask(image(64, 64, 0, 0), image(64, 64, 3, -2)).call();
        assertEquals(3.0, whole[0], 0.05);
        assertEquals(-2.0, whole[1], 0.05);
        // A shift of (1.3, 2.6) falls between pixels, so this estimate is allowed 0.1 instead of
        // 0.05.
        double[] subPixel = new CorrelationTask(image(64, 64, 0, 0), image(64, 64, 1.3, 2.6)).call();
        assertEquals(1.3, subPixel[0], 0.1);
        assertEquals(2.6, subPixel[1], 0.1);
    }

    private static float[] swapped(int rows, int cols) {
        Mat mat = new Mat(rows, cols, CvType.CV_32F);
        float[] values = new float[rows * cols];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        mat.put(0, 0, values);
        CorrelationTask.swapQuadrants(mat);
        mat.get(0, 0, values);
        return values;
    }

    @Test
    public void swapQuadrantsMovesTheOriginToTheCentre() {
        // Value 0 ends at (rows / 2, cols / 2), rounded down: index 10 in the 4x4 Mat, 4 in the
        // 3x3 one, 2 in the 1x5 one, and the 1x1 Mat stays as it was.
        assertArrayEquals(new float[]{10, 11, 8, 9, 14, 15, 12, 13, 2, 3, 0, 1, 6, 7, 4, 5}, swapped(4, 4), 0);
        assertArrayEquals(new float[]{8, 6, 7, 2, 0, 1, 5, 3, 4}, swapped(3, 3), 0);
        assertArrayEquals(new float[]{3, 4, 0, 1, 2}, swapped(1, 5), 0);
        assertArrayEquals(new float[]{0}, swapped(1, 1), 0);
    }

    /** Hands the pair to the Calculator's worker once, as AnalysisEncoder does, and waits for its new result. */
    private double[] process(Calculator calculator, Integer[] settings, Mat a, Mat b) {
        // The loop stops once getResult gives a different array than this one, compared by
        // reference; after 500 tries 10 ms apart it returns whatever is there, possibly this same
        // array.
        double[] before = calculator.getResult(settings[7]);
        calculator.process(activity, new Object(), settings, a, b);
        for (int i = 0; i < 500 && calculator.getResult(settings[7]) == before; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return calculator.getResult(settings[7]);
    }

    @Test
    public void windowTaskCorrelatesAnInteriorGridAndDropsAbnormalShifts() {
        Mat first = image(128, 96, 0, 0);
        Mat second = image(128, 96, 2, 1);
        // The first pair reaches the worker right as its thread starts.
        Calculator calculator = new Calculator();
        Integer[] settings = {4, 3, 32, 1, 20, 0, 0, 1};
        double[] vectors = process(calculator, settings, first, second);
        assertEquals(3 * 2 * 4, vectors.length);
        // The expected grid steps 128 / 4 = 32 across and 96 / 3 = 32 down, keeping interior
        // points: x 32, 64, 96 in column k % 3 and y 32, 64 in row k / 3.
        for (int k = 0; k < 6; k++) {
            assertEquals(32 * (k % 3 + 1), vectors[4 * k], 0);
            assertEquals(32 * (k / 3 + 1), vectors[4 * k + 1], 0);
        }
        Frames.assertMoved(vectors, 2, 1);
        vectors = process(calculator, settings, image(128, 96, 0, 0), image(128, 96, 0, 12));
        // With the second image moved 12 pixels down, no end moves in y: each keeps its start's y
        // exactly.
        for (int k = 0; k < 6; k++) {
            assertEquals(vectors[4 * k + 1], vectors[4 * k + 3], 0);
        }
        // 72-pixel windows: those around x 32 and 96 reach past the image's edges and show no movement.
        vectors = process(calculator, new Integer[]{4, 2, 72, 1, 20, 0, 0, 1}, image(128, 96, 0, 0), image(128, 96, 2, 1));
        // With settings[1] at 2 the single row sits at y 96 / 2 = 48; half a 72-pixel window is
        // 36, and 32 - 36 and 96 + 36 fall outside 0 to 128, while the window at x 64 moves to
        // about (66, 49).
        assertArrayEquals(new double[]{32, 48, 32, 48, 64, 48}, Arrays.copyOfRange(vectors, 0, 6), 0);
        assertEquals(66, vectors[6], 0.25);
        assertEquals(49, vectors[7], 0.25);
        assertArrayEquals(new double[]{96, 48, 96, 48}, Arrays.copyOfRange(vectors, 8, 12), 0);
    }

    @Test
    public void flowTaskTracksCornersByTheShiftAndDropsThoseItLoses() {
        Calculator calculator = new Calculator();
        Integer[] settings = {4, 3, 32, 1, 30, 0, 0, 0};
        double[] vectors = process(calculator, settings, image(128, 96, 0, 0), image(128, 96, 1.5, -1));
        // assertMoved needs at least three quarters of the vectors within 0.25 of (1.5, -1).
        Frames.assertMoved(vectors, 1.5, -1);
        // Moved 12 pixels, the corners at the right edge leave the frame and are lost.
        vectors = process(calculator, settings, image(128, 96, 0, 0), image(128, 96, 12, 0));
        // Index 2 of each group of four is the end x, which must stay below the 128-pixel width.
        for (int i = 2; i < vectors.length; i += 4) {
            assertTrue(vectors[i] < 128);
        }
    }
}
