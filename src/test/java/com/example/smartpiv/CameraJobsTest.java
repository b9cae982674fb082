/*
 * Starts the app on generated 6-frame input of 128 × 96, grants permissions through two
 * isCameraPermissionGranted calls where a test needs them, and checks one channel job per test.
 * Each check compares the job against what Host set up for the fake platform: camera size, focus
 * bounds, sensor orientation and muxer location.
 */
package com.example.smartpiv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import androidx.test.platform.app.InstrumentationRegistry;

import com.example.smartpiv.cameraControl.FrameExtractor;
import com.example.smartpiv.start.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The channel's camera and image jobs, from the app's start on frames of 128 x 96 moving (2, 1). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    private Host host;

    @Before
    public void start() throws Exception {
        Frames.write(6, 128, 96, 2, 1, 2);
        host = Host.start();
    }

    private void grantPermissions() {
        // The first call only raises the requests, which Host then grants; the second call sees
        // them granted.
        assertEquals(false, host.call("isCameraPermissionGranted"));
        assertEquals(true, host.call("isCameraPermissionGranted"));
    }

    @Test
    public void grantedPermissionsOpenTheCameraOnThePreview() {
        grantPermissions();
        assertEquals(true, host.call("isCamReady"));
        // The size Host gave the camera's only stream, taken from the frames.
        assertArrayEquals(new int[]{128, 96}, (int[]) host.call("getCamSize"));
        assertEquals(30, host.call("getFramerate"));
        assertTrue(((String) host.call("getPath")).endsWith("/Documents/SmartPIV/"));
    }

    @Test
    public void permissionsGrantedBeforeAreAnsweredAtOnce() {
        // Granted up front, so a single call answers true without asking.
        org.robolectric.Shadows.shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, host.call("isCameraPermissionGranted"));
    }

    @Test
    public void belowApi33TheChainAlsoAsksForStorage() {
        // Makes the device report API 32; finally puts 35 back so that other tests do not inherit
        // it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            grantPermissions();
            // The storage step of the chain leaves the save folder created.
            assertTrue(new File(host.activity.getSaveDirectory(), "SmartPIV").isDirectory());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void focusDistanceReachesTheRepeatingRequest() {
        grantPermissions();
        // Private fields are read by reflection so the test can inspect the request builder.
        Object cameraSetup = ReflectionHelpers.getField(host.activity, "cameraSetup");
        host.call("setMF", "focus", 0.5);
        CaptureRequest.Builder request = ReflectionHelpers.getField(cameraSetup, "requestBuilder");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        // Focus 0.5 interpolates between the minimum focus distance 10 and the hyperfocal distance
        // 0.2 set in Host: 10 + (0.2 − 10) × 0.5 = 5.1.
        assertEquals(10 + (0.2 - 10) * 0.5, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-5);
        host.call("setAF");
        // setAF turns autofocus back on in continuous video mode.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void configurationFitsTheGridOrWarns() {
        grantPermissions();
        // Both calls answer true, and only the toast tells them apart: window 32 activates
        // compatibility mode, while 64 cannot be applied.
        assertEquals(true, host.call("configureFFT", "algorithm", 1, "frameDiff", 1, "windowSize", 32, "windowSpacing", 1.0));
        assertEquals("Compatibility mode activated", ShadowToast.getTextOfLatestToast());
        assertEquals(true, host.call("configureFFT", "algorithm", 1, "frameDiff", 1, "windowSize", 64, "windowSpacing", 1.0));
        assertEquals("Settings cant be applied. Check for misconfiguration", ShadowToast.getTextOfLatestToast());
    }

    private double[] opticalFlow(int frameDiff) {
        assertEquals(true, host.call("configureOF", "algorithm", 0, "frameDiff", frameDiff));
        return (double[]) host.call("opticalflow", "xCount", 4, "yCount", 3, "windowSize", 32, "frameDiff", frameDiff,
                "featureCount", 30, "filter", 0, "hoch", 1);
    }

    @Test
    public void opticalFlowFollowsTheFramePairFrameDiffApart() {
        grantPermissions();
        // frameDiff 2 doubles the per-frame move of (2, 1) to (4, 2).
        Frames.assertMoved(opticalFlow(2), 4, 2);
    }

    @Test
    public void opticalFlowWithoutFramesGivesTheZeroVector() {
        grantPermissions();
        // With no frames left, the answer is four zeros.
        Frames.clear();
        assertArrayEquals(new double[4], opticalFlow(1), 0);
    }

    @Test
    public void savedPicturesAreThePairTurnedBySensorOrientation() {
        grantPermissions();
        File folder = new File(host.activity.getSaveDirectory(), "SmartPIV/pair");
        // The pair's folder is made before savePicture writes its two PNG files into it.
        folder.mkdirs();
        host.call("configureFFT", "algorithm", 1, "frameDiff", 1, "windowSize", 32, "windowSpacing", 1.0);
        // The preview feed is stopped before saving and started again at the end.
        assertEquals(true, host.call("stopPreviewFeed"));
        assertEquals(true, host.call("savePicture", "name", "pair"));
        for (int i = 0; i < 2; i++) {
            Bitmap saved = BitmapFactory.decodeFile(new File(folder, i == 0 ? "firstPicture.png" : "secondPicture.png").getPath());
            // Frame i as Frames generates it, which is the expected content of picture i.
            byte[] frame = Frames.particles(128, 96, 2 * i, i, 2 * i);
            assertEquals(96, saved.getWidth());
            assertEquals(128, saved.getHeight());
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 96; x++) {
                    // Saved pixel (x, y) is source row 95 − x, column y, a quarter turn clockwise,
                    // so saved (0, 0) is the source's bottom-left pixel; & 0xff compares the gray
                    // byte with the blue channel.
                    assertEquals(frame[(95 - x) * 128 + y] & 0xff, saved.getPixel(x, y) & 0xff);
                }
            }
        }
        assertEquals(true, host.call("startPreviewFeed"));
    }

    @Test
    public void recordingWritesVideoWithUnitAndFrameRateInItsLocation() {
        grantPermissions();
        String[] units = {"mm/s", "cm/s", "m/s", "px/s"};
        // Unit codes the location should carry; px/s shares code 1 with mm/s.
        int[] codes = {1, 2, 3, 1};
        Frames.awaitEncoder(host);
        for (int i = 0; i < units.length; i++) {
            assertEquals(true, host.call("startrecord", "zoom", 2.5, "unit", units[i], "name", "rec" + i));
            assertEquals(true, host.call("stoprecord"));
            assertTrue(new File(host.activity.getSaveDirectory(), "SmartPIV/rec" + i + "/Video.mp4").isFile());
            // The muxer statics are overwritten by each recording, so they are checked after each
            // one: zoom 2.5 is expected as latitude −2.5, and the unit's code plus 0.03 as
            // longitude, so m/s gives 3.03.
            assertEquals(-2.5, Host.Muxer.latitude, 1e-4);
            assertEquals(codes[i] + 0.03, Host.Muxer.longitude, 1e-4);
        }
    }

    @Test
    public void destroyingTheActivityReleasesTheRecordingPipeline() {
        grantPermissions();
        Frames.awaitEncoder(host);
        // Taken before destroying, since the test needs this instance to watch its surface after
        // the activity is gone.
        FrameExtractor frameExtractor = ReflectionHelpers.getStaticField(MainActivity.class, "frameExtractor");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(host.activity);
        // Released once its input surface turns invalid; waitFor keeps the looper running in the
        // meantime.
        assertTrue(host.waitFor(() -> !frameExtractor.getInputSurface().isValid()));
    }
}
