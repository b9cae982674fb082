// Stand-in for OpenCV's Android-only Utils (the served OpenCV jar lacks it): converts through the
// bitmap's pixels, RGBA as CV_8UC4; matToBitmap also takes 1-channel 8-bit Mats as gray.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Unlike OpenCV, which throws when the Mat's size differs from the bitmap's or it isn't 8-bit
     * with 1, 3 or 4 channels, this stub checks neither.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int channels = mat.channels();
        byte[] data = new byte[mat.cols() * mat.rows() * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[mat.cols() * mat.rows()];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[channels * i] & 0xff;
            int g = channels == 1 ? r : data[channels * i + 1] & 0xff;
            int b = channels == 1 ? r : data[channels * i + 2] & 0xff;
            int a = channels == 4 ? data[channels * i + 3] & 0xff : 0xff;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
