/*
 * Brings up a MainActivity under Robolectric inside a fake platform. The constructor registers a
 * camera and pass-through codecs sized to the frames before it builds the activity. send turns
 * key-value pairs into a MethodCall on the channel, and settle drives the main looper, answers
 * permission requests and creates the preview once. For an analyse call, giveRecording first
 * registers the frames and the metadata of that recording. The nested shadows change camera
 * sessions, encoder surfaces and muxer locations, and Muxer keeps the last location in static
 * fields that tests read.
 */
package com.example.smartpiv.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;

import com.example.smartpiv.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import preview.PreviewViewRegistrant;

/**
 * The host's part, shared by the start example and the tests, and no more: a user who grants each
 * permission request, Robolectric's camera service with one back camera of the frames' size, the
 * codecs and the input surface that FrameExtractor asks of the platform, the camera screen that
 * creates the preview view once the permissions are granted, the decoder that holds the frames of
 * each recording to analyse, and the Flutter side that sends calls on "CrossCorrelation". The
 * frames are the files of the folder named by SMARTPIV_FRAMES, as native-lib reads them.
 */
public class Host {
    public static final String CHANNEL = "CrossCorrelation";
    /**
     * How long waitFor keeps polling before it gives up, in milliseconds.
     */
    private static final long TIMEOUT_MS = 10000;
    /**
     * Frame rate of the recording handed to the decoder; it fixes the recording's duration and its
     * frame times.
     */
    private static final int FPS = 30;

    public final MainActivity activity;
    private final List<Bitmap> frames;
    /**
     * Last request granted; compared by reference so that each request is answered once.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Keeps settle from creating the preview view more than once.
     */
    private boolean previewCreated;

    private Host(List<Bitmap> frames) {
        this.frames = frames;
        // The camera's only stream size is the first frame's size, or 640 × 480 when there are no
        // frames.
        Size size = frames.isEmpty() ? new Size(640, 480) : new Size(frames.get(0).getWidth(), frames.get(0).getHeight());
        // Camera and codecs are registered before the activity is built and set up, so they are in
        // place when its lifecycle callbacks run.
        addCamera(size);
        addCodecs(size);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Host start() throws IOException {
        return new Host(readFrames());
    }

    private static void addCamera(Size size) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
        camera.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.3f});
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, size).build());
        // Sensor turned 90°, which is why CameraJobsTest expects saved pictures to come out
        // rotated.
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // These two distances bound manual focus; CameraJobsTest expects setMF to interpolate
        // between them.
        camera.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10.0f);
        camera.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.2f);
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
    }

    private static void addCodecs(Size size) {
        // One AVC encoder and one AVC decoder at the frame size, both taking their input from a
        // surface.
        for (boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "host.avc.encoder" : "host.avc.decoder")
                    .setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight()))
                            .setIsEncoder(encoder)
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .build())
                    .build());
        }
        // Both buffers hold width × height bytes, which is 12288 for 128 × 96, and the codec
        // copies its input to its output unchanged.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(size.getWidth() * size.getHeight(),
                size.getWidth() * size.getHeight(), (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
    }

    /** The frames of SMARTPIV_FRAMES: 8-bit binary PGM or PPM files in name order. */
    private static List<Bitmap> readFrames() throws IOException {
        List<Bitmap> frames = new ArrayList<>();
        String folder = System.getenv("SMARTPIV_FRAMES");
        // A missing variable or a path that is not a folder gives no frames rather than an error.
        if (folder == null || !new File(folder).isDirectory()) {
            return frames;
        }
        try (Stream<Path> files = Files.list(Path.of(folder))) {
            // matches() needs the whole path to fit, so only names ending in lower-case .pgm or
            // .ppm are read; sorting the paths gives name order.
            for (Path file : files.filter(f -> f.toString().matches(".*\\.p[gp]m")).sorted().toList()) {
                frames.add(readFrame(Files.readAllBytes(file)));
            }
        }
        return frames;
    }

    private static Bitmap readFrame(byte[] data) {
        int[] header = new int[3];
        // Skips the two-byte magic; the loop then reads width, height and maximum value, passing
        // over whitespace and # comments up to the end of their line.
        int position = 2;
        for (int i = 0; i < 3; i++) {
            while (data[position] == '#' || Character.isWhitespace(data[position])) {
                if (data[position] == '#') {
                    while (data[position] != '\n') {
                        position++;
                    }
                }
                position++;
            }
            while (Character.isDigit(data[position])) {
                // Decimal digits accumulate: "128" gives 1, then 12, then 128.
                header[i] = header[i] * 10 + data[position++] - '0';
            }
        }
        // Skips the single whitespace byte between the header and the pixel data.
        position++;
        // P6 stores three bytes per pixel; any other type is read as one gray byte, copied into
        // red, green and blue.
        int channels = data[1] == '6' ? 3 : 1;
        int[] colors = new int[header[0] * header[1]];
        for (int i = 0; i < colors.length; i++) {
            int pixel = position + channels * i;
            // & 0xff undoes Java's signed bytes: 0xC8 would otherwise read as −56.
            int r = data[pixel] & 0xff;
            int g = data[channels == 3 ? pixel + 1 : pixel] & 0xff;
            int b = data[channels == 3 ? pixel + 2 : pixel] & 0xff;
            // Opaque ARGB: a gray byte of 0x80 becomes 0xff808080.
            colors[i] = 0xff000000 | r << 16 | g << 8 | b;
        }
        return Bitmap.createBitmap(colors, header[0], header[1], Bitmap.Config.ARGB_8888);
    }

    /** Sends a call and waits for its first answer; null when none comes in time. */
    public Object call(String method, Object... keysAndValues) {
        List<Object> answers = send(method, keysAndValues);
        waitFor(() -> !answers.isEmpty());
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Sends a call as the Flutter side does; its answers, also those that come later, fill the list. */
    public List<Object> send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments alternate key then value; keys must be Strings, and an odd count runs off the
        // end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The recording is registered before the call goes out, so it is in place by the time the
        // app opens it.
        if (method.equals("analyse")) {
            giveRecording((String) arguments.get("name"));
        }
        // Answers may arrive while the caller reads the list, so the list is synchronized.
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(CHANNEL, new MethodCall(method, arguments), answers::add);
        // Runs the call's handler and answers any permission request it raises.
        settle();
        return answers;
    }

    /** The decoder holds the frames as the recording name/Video.mp4, at FPS frames a second. */
    private void giveRecording(String name) {
        String path = new File(activity.getSaveDirectory(), "SmartPIV/" + name + "/Video.mp4").getAbsolutePath();
        // 6 frames at 30 a second give 200 ms.
        long durationMs = frames.size() * 1000L / FPS;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(frames.size()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        for (int i = 0; i < frames.size(); i++) {
            // Frame times follow the same formula as AnalysisEncoder: frame 1 of 6 over 200 ms
            // sits at 33333 µs in both.
            ShadowMediaMetadataRetriever.addFrame(path, i * durationMs * 1000 / frames.size(), frames.get(i));
        }
    }

    /** Runs the main looper until the condition holds or the time is out. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Settles once before the first check, so a condition that holds once the looper has run
        // returns at once.
        settle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            settle();
        }
        // Checked again after the loop, so a condition met right at the deadline still counts.
        return condition.getAsBoolean();
    }

    /**
     * Runs the main looper; grants each new permission request as the user would, and creates the
     * preview view once the permissions are granted, with its surface made available.
     */
    private void settle() {
        // Runs everything posted to the main looper before looking for a new request.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            // Granted at the application first, so later permission checks agree with the result
            // the activity is told.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // new int[n] holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission reads as granted.
            Intent results = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
            // Delivered as the result of requestPermissions, so the activity's permission callback
            // runs with the request's code.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, results);
            // The callback may ask for more permissions, as the storage step below API 33 does;
            // recursing answers each one in turn until no new request is left.
            settle();
        } else if (!previewCreated && activity.isPermissionGranted()) {
            previewCreated = true;
            // Goes through the factory that PreviewViewRegistrant registered, which hands the
            // TextureView to the app's listener.
            TextureView preview = (TextureView) activity.getFlutterEngine().createPlatformView(PreviewViewRegistrant.VIEW_TYPE);
            SurfaceTexture texture = new SurfaceTexture(false);
            preview.setSurfaceTexture(texture);
            // The listener is called directly with a 1080 × 1920 surface, as the platform calls it
            // once a surface exists; the idle that follows runs whatever the listener posts.
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** As the platform does, a session without a handler calls back on the caller's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // A null handler is replaced by one on the calling thread's looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The platform's encoder gives the input surface that Robolectric's codec has none of. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Backed by a fresh SurfaceTexture, so the caller gets a usable Surface.
            return new Surface(new SurfaceTexture(false));
        }
    }

    /** The platform's muxer keeps the location that it writes into the recording. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Static, so the last location written stays readable after the muxer is gone; each
         * recording overwrites it.
         */
        public static float latitude;
        public static float longitude;

        @Implementation
        protected static void nativeSetLocation(long nativeObject, int latitudeE4, int longitudeE4) {
            // Coordinates arrive in ten-thousandths: −25000 becomes −2.5.
            latitude = latitudeE4 / 10000.0f;
            longitude = longitudeE4 / 10000.0f;
        }
    }
}
