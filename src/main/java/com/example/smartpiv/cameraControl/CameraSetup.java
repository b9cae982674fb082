package com.example.smartpiv.cameraControl;

import static android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_BACK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.smartpiv.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import vision.Point;

/**
 * Class that controls the camera with the android camera2 API. The following is done in the class:
 * <li>It is checked whether the camera is usable by it self. If not the compatibility mode is used.</li>
 * <li>finds the best camera with the best fps using camera2 api and sets up the needed variables for later use.</li>
 * <li>Initialize the used surfaces which is a surface of a TextureView from which actually displayed and recorded and one which gets processed by
 * the frame extractor.</li>
 * <li>Recieves the frames provided by the camera and forwards them to the frame extractor.</li>
 */
public class CameraSetup {
    private final Activity activity;
    private final MainActivity mainActivity;
    private TextureView textureView;
    private int fps = 0;
    private int width = 1280;
    private int height = 720;
    private Float minFocusDistance;
    private Float hyperfocalDistance;
    private float focusDistance;
    private boolean autoFocus = true;
    private final List<Surface> surfaces = new ArrayList<>();
    private CameraDevice cameraDevice;
    /**
     * True if the camera is used without a high speed session
     */
    private boolean compatibilityMode = false;
    /**
     * Single permit taken in openCamera. It is given back in onOpened and onError, or when opening
     * fails in openCamera.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    private CaptureRequest.Builder requestBuilder;
    /**
     * The configured capture session. Its requests are repeated directly in compatibility mode.
     */
    private CameraCaptureSession captureSession;
    /**
     * This session is used for high speed captured images. It is used if the camera is able to provide fps > 30.
     */
    private CameraConstrainedHighSpeedCaptureSession highSpeedSession;
    private Surface recorderSurface;
    private boolean started = false;
    private boolean paused = false;
    private final MediaRecorder mediaRecorder = new MediaRecorder();
    private int sensorOrientation = 0;
    private Size previewSize;
    private String cameraId = "";

    /**
     * The video source has to be set before the output format, and both before the frame rate is
     * set in openCamera, as MediaRecorder requires.
     */
    public CameraSetup(MainActivity activity)
    {
        this.activity = activity;
        this.mainActivity = activity;

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    }

    private void createSession()
    {
        // A session needs an open device, an available TextureView surface and a preview size
        // chosen by openCamera. Otherwise this does nothing.
        if(cameraDevice == null || !textureView.isAvailable() || previewSize == null)
        {
            return;
        }

        try
        {
            SurfaceTexture texture = textureView.getSurfaceTexture(); // also known as preview
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            surfaces.clear();
            surfaces.add(new Surface(texture)); //used for the textureView
            // The surface order is fixed: index 0 is the preview and index 1 is the recorder. The
            // request targets below depend on this order.
            if(recorderSurface != null)
            {
                surfaces.add(recorderSurface);
            }
            else
            {
                // Without a recorder surface, the exception is caught below and switches to
                // compatibility mode.
                throw new IllegalArgumentException();
            }

            if(compatibilityMode)
            {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD); //builds a template which autofilling properties
                requestBuilder.addTarget(surfaces.get(0)); //target for preview
                requestBuilder.addTarget(surfaces.get(1)); //target for recorder
                cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    /**
                     * Camera-Session could not be created
                     * @param session Session which could not be created
                     */
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {

                    }

                    /**
                     * The Session could be created
                     * @param session Session which could be created
                     */
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        if(cameraDevice == null)
                        {
                            return; // device is disconnected
                        }

                        captureSession = session;
                        startRepeating();
                        mainActivity.stopFrameExtractor();
                    }
                }, null);
            }
            else {
                cameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    /**
                     * Camera-Session could not be created
                     * @param session Session which could not be created
                     */
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        if (activity != null) {
                            Toast.makeText(activity, "Your device is not compatible with SmartPIV", Toast.LENGTH_LONG).show();
                        }
                    }

                    /**
                     * The Session could be created
                     * @param session Session which could be created
                     */
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        captureSession = session;
                        highSpeedSession = (CameraConstrainedHighSpeedCaptureSession) captureSession;
                        try {
                            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD); //builds a template which autofilling properties
                            requestBuilder.addTarget(surfaces.get(0)); //target for preview
                            requestBuilder.addTarget(surfaces.get(1)); //target for recorder
                        } catch (CameraAccessException cae) {
                            cae.printStackTrace();
                            return;
                        }
                        startRepeating();
                        mainActivity.stopFrameExtractor();
                    }
                }, null);
            }
        } catch (IllegalArgumentException | IllegalStateException | CameraAccessException e) {
            // fall back to compatibility mode and reopen the camera
            compatibilityMode = true;
            recorderSurface = null;
            System.out.println(e.getMessage());
            if(cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            openCamera(width, height);

        }

    }

    private void startRepeating()
    {
        if(cameraDevice == null)
        {
            return;
        }

        try
        {
            applyParameters(requestBuilder); //setup the request builder with the chosed Parameters
            if(compatibilityMode) {
                CaptureRequest request = requestBuilder.build();
                captureSession.setRepeatingRequest(request, null, null); //this constantly repeats the given request
            }
            else  {
                // A constrained high speed session only accepts the burst list made by
                // createHighSpeedRequestList, not a single repeating request.
                List<CaptureRequest> list = highSpeedSession.createHighSpeedRequestList(requestBuilder.build());
                highSpeedSession.setRepeatingBurst(list, null, null);
            }

            // Set only when the repeating request or burst was submitted without an exception.
            started = true;
        }
        catch(CameraAccessException cae)
        {
            cae.printStackTrace();
        }
    }

    private void configureTransform(int viewWidth, int viewHeight) {
        if(textureView == null || previewSize == null || activity == null)
        {
            return;
        }

        // Turns degrees into a Surface rotation constant, for example 90 becomes 1 (ROTATION_90)
        // and 270 becomes 3 (ROTATION_270).
        int rotation = this.sensorOrientation / 90;
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0,0,viewWidth,viewHeight);
        // Width and height are swapped because the buffer is rotated against the view.
        RectF bufferRect = new RectF(0,0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Fills the view, for example a 1080x1920 view with 1280x720 preview gives
            // max(1920/720, 1080/1280) ≈ 2.67.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY); // scaling matrix
            // ROTATION_90 rotates by -90 degrees and ROTATION_270 by +90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY); // rotate at center of the view
        }

        else if (rotation == Surface.ROTATION_180)
        {
            matrix.postRotate(180, centerX, centerY);
        }

        // set matrix transform for the TextureView
        textureView.setTransform(matrix);
    }

    @SuppressLint("MissingPermission")
    private void openCamera(int viewWidth, int viewHeight){
        if(activity.isFinishing()) {
            return;
        }
        // Returns without opening when the check does not return PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager cameraManager = ((CameraManager)activity.getSystemService(Context.CAMERA_SERVICE));
        try {
            // Waits up to 2.5 s for the permit, so only one open is in flight at a time.
            if(!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
                throw new RuntimeException("Time out waiting to lock camera opening.");

            // Indexed by position in the camera id list. Only back cameras get a value.
            int[] highestFps = new int[cameraManager.getCameraIdList().length]; //maximal possible fps for every camera
            for(int i = 0; i < cameraManager.getCameraIdList().length; i++) {
                String id = "";
                try {
                    id = cameraManager.getCameraIdList()[i]; //get the id of a camera
                }
                catch(Exception ex)
                {
                    id = cameraManager.getCameraIdList()[0]; // fall back to the first camera
                }
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id); //load properties to camera

                // This block only logs diagnostics and has no effect on the choice of camera.
                if (LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        List<CaptureRequest.Key<?>> possibleKeys = characteristics.getAvailablePhysicalCameraRequestKeys();
                        if (possibleKeys != null) {
                            Log.d("CameraSetup", Arrays.toString(possibleKeys.toArray()));
                        }
                    }
                    Log.d("CameraSetup","Supported Hardware Level: " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                    SizeF physicalSensorSize = characteristics.get(SENSOR_INFO_PHYSICAL_SIZE);
                    Log.d("CameraSetup","Physical Sensor Size: " + physicalSensorSize.getWidth() * physicalSensorSize.getHeight());
                    Log.d("CameraSetup","FocalLengths of Camera " + id + " are: " + Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)));
                    float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                    double xFOV = 2*Math.atan(physicalSensorSize.getWidth()/(2*focalLength));
                    double yFOV = 2*Math.atan(physicalSensorSize.getHeight()/(2*focalLength));
                    Point fovSize = new Point(Math.toDegrees(xFOV),Math.toDegrees(yFOV));
                    Log.d("CameraSetup","FOV: " + fovSize.x*fovSize.y);
                    int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    for(int capability:capabilities)
                    {
                        if(capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                        {
                            Log.d("CameraSetup","Multi Camera Supported");
                        }
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Log.d("CameraSetup", "Possible Physical Configs: " + characteristics.getPhysicalCameraIds().size());
                    }
                }

                // determine the highest high speed fps of the back camera
                if(characteristics.get(CameraCharacteristics.LENS_FACING) == LENS_FACING_BACK) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Range<Integer>[] normalFps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    System.out.println("Normal FPS Ranges: " + Arrays.toString(normalFps));
                    Range<Integer>[] availableHighSpeedRanges = map.getHighSpeedVideoFpsRanges();
                    // A back camera with no high speed ranges counts as 30 fps, which leads to
                    // compatibility mode below.
                    if (availableHighSpeedRanges.length == 0) {
                        highestFps[i] = 30;
                    }
                    else {
                        highestFps[i] = 0;
                        for (Range<Integer> range : availableHighSpeedRanges) {
                            if (highestFps[i] < range.getUpper()) {
                                highestFps[i] = range.getUpper();
                            }
                        }
                    }

                    // remember the camera with the highest fps
                    if (highestFps[i] > this.fps)
                    {
                        this.fps = highestFps[i];
                        cameraId = id;
                    }
                }
            }

            // 30 fps or less cannot use a high speed session.
            if(fps <= 30) {
                Toast.makeText(activity, "Compatibility mode activated", Toast.LENGTH_SHORT).show();
                compatibilityMode = true;
            }

            if(compatibilityMode)
            {
                // compatibility mode always runs at 30 fps
                fps = 30;
            }

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP); //map of all possible configurations
            if(compatibilityMode)
            {
                // Compatibility mode takes the first size listed for SurfaceTexture output.
                Size[] regularSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                Size size = regularSizes[0];
                height = size.getHeight();
                width = size.getWidth();
            }
            else
            {
                // Picks the largest area among the high speed sizes supported at exactly the
                // chosen fps.
                Size[] highSpeedSizes = streamConfigurationMap.getHighSpeedVideoSizesFor(new Range<>(fps, fps)); // all high speed sizes for the chosen fps
                Size maxSize = new Size(0, 0);
                // search the best size for the video
                int maxPixels = 0;
                for(Size size: highSpeedSizes)
                {
                    if(size.getHeight() * size.getWidth() > maxPixels)
                    {
                        maxSize = size;
                        maxPixels = size.getHeight() * size.getWidth();
                    }
                }

                height = maxSize.getHeight();
                width = maxSize.getWidth();
            }

            previewSize = new Size(width, height);

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION); // orientation
            minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            hyperfocalDistance = characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);

            configureTransform(viewWidth, viewHeight);
            MainActivity.setCameraParameters(width, height, fps);
            mediaRecorder.setVideoFrameRate(fps); // set high Speed fps to the recorder
            if(recorderSurface == null)
            {
                // The surface is created only once and reused on reopen unless the fallback
                // cleared it. The last argument is width*height*fps/8, for example
                // 1280*720*120*0.125 = 13,824,000.
                recorderSurface = mainActivity.startFrameExtractor(width, height, fps,(int)(width * height * fps * 0.125));
            }

            //everything is set ready to open the camera
            cameraManager.openCamera(cameraId, deviceCallback, null);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // The camera can't be had (in use, or no back camera): the permit goes back for a later open.
            cameraLock.release();
            Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_SHORT).show();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
    }

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // open camera
            if(mainActivity.isPermissionGranted() && !paused)
            {
                // Closes a device that is still open. Its permit went back in onOpened.
                if(cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                openCamera(width, height);
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // configure transform
            if(mainActivity.isPermissionGranted())
            {
                configureTransform(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false leaves releasing the SurfaceTexture to the app instead of the
            // TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // The permit from openCamera goes back before the session, whose fallback opens again.
            cameraLock.release();
            createSession();

            // configure transformation for correct scaling without warp
            if(textureView != null)
            {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {

        }

        @Override
        public void onError(CameraDevice camera, int error) {
            System.out.println("Error: " + error);
            // Any device error returns the permit, drops the device and finishes the activity.
            cameraLock.release();
            camera.close();
            cameraDevice = null;
            if(activity != null) {
                activity.finish();
            }

        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
        }
    };

    /**
     * Apply the selected focus and fps range settings to the request builder.
     * @param requestBuilder The builder for create a request.
     */
    private void applyParameters(CaptureRequest.Builder requestBuilder)
    {
        if(cameraDevice == null || requestBuilder == null)
        {
            return;
        }

        // The fixed fps range is only set for the high speed session, so compatibility mode keeps
        // the template's range.
        if(!compatibilityMode) {
            // the fps range is only set for the high speed session
            Range<Integer> range = Range.create(fps, fps);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        }

        // Focus settings are only applied when the lens reports both a minimum and a hyperfocal
        // distance.
        if(minFocusDistance != null && hyperfocalDistance != null) {
            if (!autoFocus)
            {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            }
            else
            {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }

        }
    }

    public void resume()
    {
        paused = false;
        // Does nothing before the device is open. Parameters are reapplied, so focus changes take
        // effect.
        startRepeating(); // resume repeating in case it is paused
    }

    public void pause()
    {
        if(cameraDevice != null) {
            try {
                if (compatibilityMode){
                    captureSession.stopRepeating();
                } else {
                    highSpeedSession.stopRepeating();
                }
            } catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        paused = true;
    }

    public Size getPreviewSize()
    {
        return new Size(width, height);
    }

    public int getFps()
    {
        return fps;
    }

    public int getSensorOrientation() { return sensorOrientation; }

    public boolean isStarted()
    {
        return started;
    }

    public void setFocusDistance(float val, boolean autoFocus)
    {
        this.autoFocus = autoFocus;
        if(val == -1)
        {
            // Both distances must already be set by openCamera, because they are unboxed here.
            this.focusDistance = minFocusDistance;
        }
        else
        {
            // Linear between the two distances, for example min 10, hyperfocal 0.2 and val 0.5
            // give 10 + (0.2 - 10) * 0.5 = 5.1.
            this.focusDistance = minFocusDistance + (hyperfocalDistance - minFocusDistance) * val;
        }
        startRepeating();
    }

    public void release()
    {
        mediaRecorder.release();
    }

    public void setTextureView(TextureView textureView)
    {
        this.textureView = textureView;
        // The listener opens the camera once the surface becomes available.
        this.textureView.setSurfaceTextureListener(textureListener);
    }
}
