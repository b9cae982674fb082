package com.example.smartpiv.PIVAlgorithms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.example.smartpiv.Frames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PivRulesTest {
    @Before
    public void loadOpenCV() {
        System.loadLibrary("opencv_java4");
    }

    private static Mat image(int width, int height, double dx, double dy) {
        Mat mat = new Mat(height, width, CvType.CV_8U);
        mat.put(0, 0, Frames.particles(width, height, dx, dy, dx));
        return mat;
    }

    @Test
    public void correlationFindsWholeAndSubPixelDisplacements() {
        double[] whole = new CorrelationTask(image(64, 64, 0, 0), image(64, 64, 3, -2)).call();
        assertEquals(3.0, whole[0], 0.05);
        assertEquals(-2.0, whole[1], 0.05);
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
        assertArrayEquals(new float[]{10, 11, 8, 9, 14, 15, 12, 13, 2, 3, 0, 1, 6, 7, 4, 5}, swapped(4, 4), 0);
        assertArrayEquals(new float[]{8, 6, 7, 2, 0, 1, 5, 3, 4}, swapped(3, 3), 0);
        assertArrayEquals(new float[]{3, 4, 0, 1, 2}, swapped(1, 5), 0);
        assertArrayEquals(new float[]{0}, swapped(1, 1), 0);
    }

    /** Runs the Calculator's worker as AnalysisEncoder does, signalling again until a new result comes. */
    private static double[] process(Calculator calculator, Integer[] settings, Mat a, Mat b) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        double[] before = calculator.getResult(settings[7]);
        for (int tries = 0; tries < 100 && calculator.getResult(settings[7]) == before; tries++) {
            calculator.process(activity, new Object(), settings, a, b);
            for (int i = 0; i < 20 && calculator.getResult(settings[7]) == before; i++) {
                shadowOf(getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return calculator.getResult(settings[7]);
    }

    @Test
    public void windowTaskCorrelatesAnInteriorGridAndDropsAbnormalShifts() {
        Calculator calculator = new Calculator();
        Integer[] settings = {4, 3, 32, 1, 20, 0, 0, 1};
        double[] vectors = process(calculator, settings, image(128, 96, 0, 0), image(128, 96, 2, 1));
        assertEquals(3 * 2 * 4, vectors.length);
        for (int k = 0; k < 6; k++) {
            assertEquals(32 * (k % 3 + 1), vectors[4 * k], 0);
            assertEquals(32 * (k / 3 + 1), vectors[4 * k + 1], 0);
        }
        Frames.assertMoved(vectors, 2, 1);
        vectors = process(calculator, settings, image(128, 96, 0, 0), image(128, 96, 0, 12));
        for (int k = 0; k < 6; k++) {
            assertEquals(vectors[4 * k + 1], vectors[4 * k + 3], 0);
        }
    }

    @Test
    public void flowTaskTracksCornersByTheShift() {
        Calculator calculator = new Calculator();
        Integer[] settings = {4, 3, 32, 1, 30, 0, 0, 0};
        double[] vectors = process(calculator, settings, image(128, 96, 0, 0), image(128, 96, 1.5, -1));
        Frames.assertMoved(vectors, 1.5, -1);
    }
}
