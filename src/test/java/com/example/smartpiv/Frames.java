package com.example.smartpiv;

import static org.junit.Assert.assertTrue;

import com.example.smartpiv.start.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.robolectric.util.ReflectionHelpers;

/**
 * Particle images made by the tests, and the camera's frames that native-lib and the host read from
 * the folder SMARTPIV_FRAMES.
 */
public class Frames {
    public static final File FOLDER = new File(System.getenv("SMARTPIV_FRAMES"));

    /**
     * Gray particles, moved by (dx, dy) from their seeded places; those starting in the right half
     * move by dxRight across.
     */
    public static byte[] particles(int width, int height, double dx, double dy, double dxRight) {
        Random random = new Random(7);
        double[] image = new double[width * height];
        for (int n = 0; n < width * height / 20; n++) {
            double x0 = random.nextDouble() * (width + 20) - 10;
            double x = x0 + (x0 < width / 2.0 ? dx : dxRight);
            double y = random.nextDouble() * (height + 20) - 10 + dy;
            for (int py = (int) y - 4; py <= y + 4; py++) {
                for (int px = (int) x - 4; px <= x + 4; px++) {
                    if (px >= 0 && py >= 0 && px < width && py < height) {
                        image[py * width + px] += 200 * Math.exp(-((px - x) * (px - x) + (py - y) * (py - y)) / 2);
                    }
                }
            }
        }
        byte[] pixels = new byte[image.length];
        for (int i = 0; i < image.length; i++) {
            pixels[i] = (byte) Math.min(255, Math.round(image[i]));
        }
        return pixels;
    }

    /** count PGM frames, frame i holding the particles moved i times. */
    public static void write(int count, int width, int height, double dx, double dy, double dxRight) throws IOException {
        clear();
        for (int i = 0; i < count; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(FOLDER, "frame" + i + ".pgm"))) {
                out.write(("P5\n" + width + " " + height + "\n255\n").getBytes());
                out.write(particles(width, height, i * dx, i * dy, i * dxRight));
            }
        }
    }

    public static void clear() {
        FOLDER.mkdirs();
        for (File file : FOLDER.listFiles()) {
            file.delete();
        }
    }

    /** Waits until the camera's encoder has reported its format, which a recording's muxer needs. */
    public static void awaitEncoder(Host host) {
        assertTrue(host.waitFor(() -> ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(MainActivity.class, "frameExtractor"), "outputFormat") != null));
    }

    /** Most vectors (start x, start y, end x, end y) lead from start to end by (dx, dy). */
    public static void assertMoved(double[] vectors, double dx, double dy) {
        int moved = 0;
        for (int i = 0; i < vectors.length; i += 4) {
            if (Math.abs(vectors[i + 2] - vectors[i] - dx) < 0.25 && Math.abs(vectors[i + 3] - vectors[i + 1] - dy) < 0.25) {
                moved++;
            }
        }
        assertTrue(vectors.length > 0 && moved * 4 >= vectors.length * 3 / 4);
    }
}
