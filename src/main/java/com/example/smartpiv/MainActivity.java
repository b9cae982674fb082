/*
 * Bridges a Flutter UI to native PIV processing and Android camera control. configureFlutterEngine
 * loads the native libraries, checks Vulkan support and only then registers the "CrossCorrelation"
 * method channel, whose calls all pass through handleFlutterCall. Each channel method either
 * answers at once or hands its MethodChannel.Result to a worker: the Calculator, an
 * AnalysisEncoder thread, or the static resultCallback used by deliverResult. Window-grid settings
 * are computed from the camera preview size, fitted so windows stay inside the frame, and sent to
 * the native configureFFT, while featureParams carries the grid to optical-flow and analysis runs.
 * Permissions are requested as a chain of callbacks, and a paused analysis is resumed through the
 * shared analysisPaused flag and pauseLock.
 */
package com.example.smartpiv;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.smartpiv.PIVAlgorithms.Calculator;
import com.example.smartpiv.cameraControl.CameraSetup;
import com.example.smartpiv.cameraControl.FrameExtractor;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import analysis.AnalysisEncoder;

import preview.PreviewViewRegistrant;

import stats.Statistics;

public class MainActivity extends FlutterActivity {
    /**
     * Shared with the analysis side: pauseAnalysis sets it, and resumeAnalysis clears it and then
     * notifies pauseLock to wake one thread waiting on it.
     */
    public static boolean analysisPaused;
    public static final Object pauseLock = new Object();
    private CameraSetup cameraSetup;
    private Calculator calculator;
    private final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private AnalysisEncoder analysisTask;
    private Thread analysisThread;
    /**
     * Static and replaced on every startFrameExtractor call; startrecord, stoprecord and onDestroy
     * use whichever instance was created last.
     */
    private static FrameExtractor frameExtractor;
    /**
     * Grayscale float frames for runBenchmark; they start as 1x1 placeholders and are overwritten
     * by Utils.bitmapToMat there.
     */
    Mat firstFrame;
    Mat secondFrame;
    /**
     * RGBA copies of the frame pair captured by stopPreviewFeed; savePicture writes them, so
     * stopPreviewFeed must have run first.
     */
    private Mat firstPreview;
    private Mat secondPreview;
    /**
     * Static so deliverResult can reach it without an activity reference; holds the Result handed
     * over by crossCorr.
     */
    private static MethodChannel.Result resultCallback;
    /**
     * Layout used by every branch that fills it: 0 xCount, 1 yCount, 2 windowSize, 3 frameDiff, 4
     * featureCount, 5 filter, 6 hoch, 7 algorithm flag. Index 7 is 1 for crossCorr and for analyse
     * with algo true, otherwise 0.
     */
    private Integer[] featureParams = new Integer[8];
    /**
     * permissionsRequested limits the permission check to the first isCameraPermissionGranted
     * call; later calls only report permissionsGranted, which the permission callbacks set.
     */
    private boolean permissionsGranted = false;
    private boolean permissionsRequested = false;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // Both libraries must load before any native method here and before the first Mat is
        // built, since OpenCV's Mat constructor is itself native; moving the Mat lines above this
        // would fail with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        System.loadLibrary("opencv_java4");



        calculator = new Calculator();
        cameraSetup = new CameraSetup(this);
        // Flutter's preview view reports its TextureView through textureListener, which passes it
        // on to cameraSetup.
        PreviewViewRegistrant.register(flutterEngine,textureListener);
        firstFrame = new Mat(1,1,CvType.CV_8UC1);
        secondFrame = new Mat(1,1,CvType.CV_8UC1);

        // A non-zero return counts as failure. The app then shows only a non-cancelable dialog
        // whose button finishes the activity, and the CrossCorrelation channel is never
        // registered, so Dart calls find no handler.
        if(initializeVulkan() != 0){
            Log.e("Native Android", "Vulkan Initialisation failed");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your phone does not provide all features required for running SmartPIV.")
                    .setCancelable(false)
                    .setPositiveButton("Close app", (dialog, id) -> {closeApp(dialog, id);});
            AlertDialog alert = builder.create();

            alert.show();
        }else{
            MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "CrossCorrelation");
            channel.setMethodCallHandler((call, result) -> handleFlutterCall(call, result));
        }




    }



    private void closeApp(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Dispatches on the method name with independent if blocks; since the names are distinct, at
     * most one branch runs, and a name matching no branch gets no reply. Integer, Double and
     * Boolean arguments are unboxed where they are used, so those arguments must be present.
     */
    private void handleFlutterCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("isCameraPermissionGranted")) {
            // Without braces this guard covers only the inner if/else, so permissionsRequested is
            // set on every call. On the first call with any of the three permissions missing, only
            // CAMERA is requested (code 200) and false is returned; the rest follow in
            // onRequestPermissionsResult.
            if(!permissionsRequested)
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200); //Nur um den Nutzer auffordern deine Berechtigungen zuerteilen.
                }
                else{
                    permissionsGranted = true;
                }
            permissionsRequested = true;
            result.success(permissionsGranted);
        }
        if(call.method.equals("isCamReady")){
            result.success(cameraSetup.isStarted());
        }
        if(call.method.equals("configureOF")) {
            Integer algo = call.argument("algorithm");
            Integer frameDiff = call.argument("frameDiff");
            // Window size 0 makes the double division in reconfigureFFT infinite, so both counts
            // become Integer.MAX_VALUE, windowDistance is 0 and neither fitting loop runs. The
            // native side gets those counts, with the optical-flow flag set when algorithm is 0.
            reconfigureFFT(0,1.0, frameDiff, algo);
            result.success(true);
        }
        if (call.method.equals("configureFFT")) {
            if(cameraSetup.isStarted()) {
                Integer algo = call.argument("algorithm");
                Integer frameDiff = call.argument("frameDiff");
                Integer windowSize = call.argument("windowSize");
                // With algorithm 0 the spacing argument is ignored and 1.0 is used. When the
                // camera is not started nothing is reconfigured, yet true is still returned.
                Double windowSpacing = algo == 0 ? 1.0 : call.argument("windowSpacing");

                reconfigureFFT(windowSize, windowSpacing, frameDiff, algo);
            }
            result.success(true);
        }
        if (call.method.equals("opticalflow")) {
            if(cameraSetup.isStarted()) {
                featureParams = new Integer[8];
                featureParams[0] = call.argument("xCount");
                featureParams[1] = call.argument("yCount");
                featureParams[2] = call.argument("windowSize");
                featureParams[3] = call.argument("frameDiff");
                featureParams[4] = call.argument("featureCount");
                featureParams[5] = call.argument("filter");
                featureParams[6] = call.argument("hoch");
                featureParams[7] = 0;

                // Spacing 0.0 is passed on as windowDistance to the calculator, which receives
                // result::success as its callback; this branch does not reply itself.
                Double windowSpacing = 0.0;
                runOpticalFlow(result, windowSpacing);
            }else{
                // Without a running camera the reply is an array of four zeros.
                double[] dummy = new double[4];
                result.success(dummy);
            }
        }
        if (call.method.equals("crossCorr")) {
            if(cameraSetup.isStarted()) {
                Size camSize = cameraSetup.getPreviewSize();
                Integer frameDiff = call.argument("frameDiff");
                Integer windowSize = call.argument("windowSize");
                Double windowSpacing = call.argument("windowSpacing");

                // Example with a 640x480 preview, window 64 and spacing 1.0: xCount 10, yCount 7,
                // windowDistance 64, margins 0 and 32, startX 32, startY 48. The loops below then
                // cut xCount to 9 (704 > 640, then 640 fits) and yCount to 6 (528 > 480, then 464
                // fits).
                int xCount = (int) ((double) camSize.getWidth() / windowSize / windowSpacing);
                int yCount = (int) ((double) camSize.getHeight() / windowSize / windowSpacing);
                int windowDistance = (int) (windowSize * windowSpacing);
                int xMargin = camSize.getWidth() - (xCount * windowDistance);
                int yMargin = camSize.getHeight() - (yCount * windowDistance);

                int startX = (xMargin + windowSize) / 2;
                int startY = (yMargin + windowSize) / 2;

                // Removes columns, and the next loop rows, while the last window would end past
                // the frame edge, measured from the first window's left edge startX -
                // windowSize/2.
                while (startX - windowSize / 2 + xCount * windowDistance + windowSize > camSize.getWidth())
                    xCount--;

                while (startY - windowSize / 2 + yCount * windowDistance + windowSize > camSize.getHeight())
                    yCount--;

                featureParams = new Integer[8];
                featureParams[0] = xCount;
                featureParams[1] = yCount;
                featureParams[2] = call.argument("windowSize");
                featureParams[3] = call.argument("frameDiff");
                featureParams[4] = call.argument("featureCount");
                featureParams[5] = 1;
                featureParams[6] = 1;
                featureParams[7] = 1;

                // The Result is stored for deliverResult, then runBenchmark works on the asset
                // images rather than camera frames; the grid computed above goes only into
                // featureParams.
                setResultCallback(result);
                runBenchmark();
                result.success(new double[4]);
            }else{
                result.success(new double[4]);
            }
        }
        if(call.method.equals("getPath")){
            // Ends with a slash, unlike the folder path built in onRequestPermissionsResult.
            String path = getSaveDirectory() + File.separator + "SmartPIV/";
            result.success(path);
        }
        if(call.method.equals("startrecord")) {
            Boolean success;
            if(cameraSetup.isStarted()){
                Double recZoom = call.argument("zoom");
                String resolution = call.argument("unit");
                String videoName = call.argument("name");


                // Needs frameExtractor from startFrameExtractor, and a zoom argument, since it is
                // unboxed through floatValue.
                frameExtractor.startRecording(videoName, recZoom.floatValue(), resolution,cameraSetup.getFps(),cameraSetup.getSensorOrientation());
                success = true;
            }else{
                success = false;
            }
            result.success(success);
        }
        if(call.method.equals("stoprecord")){
            frameExtractor.stopRecording();
            result.success(true);
        }
        if(call.method.equals("stopPreviewFeed")){
            // Each Mat is height rows by width columns with four 8-bit channels, and each byte
            // array is width*height*4 to match; at 640x480 that is 1,228,800 bytes per frame.
            firstPreview = new Mat(cameraSetup.getPreviewSize().getHeight(), cameraSetup.getPreviewSize().getWidth(), CvType.CV_8UC4);
            secondPreview = new Mat(cameraSetup.getPreviewSize().getHeight(), cameraSetup.getPreviewSize().getWidth(), CvType.CV_8UC4);

            byte[] first = new byte[cameraSetup.getPreviewSize().getWidth() * cameraSetup.getPreviewSize().getHeight() * 4];
            byte[] second = new byte[cameraSetup.getPreviewSize().getWidth() * cameraSetup.getPreviewSize().getHeight() * 4];
            if(featureParams == null) {
                featureParams = new Integer[8];
                featureParams[3] = 1; //Framediff
            }
            // Reconfigures the native side with window size 0, frame difference 1 and the
            // optical-flow flag before getColorImages fills the pair.
            reconfigureFFT(0,1.0, 1, 0);
            getColorImages(first, second);
            firstPreview.put(0, 0, first);
            secondPreview.put(0, 0, second);

            // The camera is paused only after the pair has been copied; startPreviewFeed resumes
            // it.
            cameraSetup.pause();
            result.success(true);
        }
        if(call.method.equals("startPreviewFeed")){
            cameraSetup.resume();
            result.success(true);
        }
        if(call.method.equals("savePicture")){
            String videoName = call.argument("name");
            // Writes the pair last captured by stopPreviewFeed into SmartPIV/<name>/.
            saveImagePair(videoName, firstPreview, secondPreview);
            result.success(true);
        }
        if(call.method.equals("analyse")){
            Integer frameDiff = call.argument("frameDiff");
            Integer windowSize = call.argument("windowSize");
            Boolean algo = call.argument("algo");
            Double windowSpacing = call.argument("windowSpacing");

            Size camSize = cameraSetup.getPreviewSize();

            // Here width/windowSize is integer division before dividing by the spacing, unlike
            // crossCorr and reconfigureFFT. Height 480, window 64 and spacing 1.5 give 7/1.5 = 4
            // rows here but 7.5/1.5 = 5 there, and no fitting loop trims these counts.
            int xCount = (int) (camSize.getWidth() / windowSize / windowSpacing);
            int yCount = (int) (camSize.getHeight() / windowSize / windowSpacing);

            featureParams = new Integer[8];
            featureParams[0] = xCount;
            featureParams[1] = yCount;
            featureParams[2] = call.argument("windowSize");
            featureParams[3] = call.argument("frameDiff");
            featureParams[4] = call.argument("featureCount");
            featureParams[5] = call.argument("filter");
            featureParams[6] = call.argument("hoch");
            if(algo){
                featureParams[7] = 1;
            }else {
                featureParams[7] = 0;
            }

            // The task gets this activity, the Result and featureParams, and runs on its own
            // thread; this branch does not reply, leaving that to the task. analysisTask and
            // analysisThread are kept for getProgress and stopAnalysis.
            analysisTask = new AnalysisEncoder(this,call.argument("midText"), call.argument("name"), result, featureParams);
            analysisThread = threadFactory.newThread(analysisTask);
            analysisThread.start();
        }
        if(call.method.equals("getFramerate")){
            result.success(cameraSetup.getFps());
        }
        if(call.method.equals(("getCamSize"))){
            Size prevSize = cameraSetup.getPreviewSize();
            int[] sizes = new int[2];
            sizes[0] = prevSize.getWidth();
            sizes[1] = prevSize.getHeight();
            result.success(sizes);
        }
        if(call.method.equals("setAF")){
            // -1 with the auto flag selects autofocus; setMF skips its manual call for the same
            // value.
            cameraSetup.setFocusDistance(-1.0f, true);
            result.success(true);
        }
        if(call.method.equals("setMF")){
            Double focusDistance = call.argument("focus");
            if(focusDistance != -1.0) //Wenn AF ist eingestellt lieber AF instanzieren statt ständig das MF wieder herstellen
                cameraSetup.setFocusDistance(focusDistance.floatValue(), false);
            result.success(true);
        }
        if(call.method.equals("getProgress")){
            // Valid only after analyse has created analysisTask; the field keeps the last task
            // after it ends.
            int progress = analysisTask.getProgress();
            result.success(progress);
        }
        if(call.method.equals("pauseAnalysis")){
            // Only the flag is set here; pausing depends on the analysis reading it and waiting on
            // pauseLock.
            analysisPaused = true;
            result.success(true);
        }
        if(call.method.equals("resumeAnalysis")){
            analysisPaused = false;
            // notify must be called while holding pauseLock's monitor, or Java throws
            // IllegalMonitorStateException; it wakes a single waiting thread.
            synchronized (pauseLock){
                pauseLock.notify();
            }
            result.success(true);
        }
        if(call.method.equals("stopAnalysis")){
            // The analysis ends at its next wait, and its own call answers false.
            if(analysisThread != null)
                analysisThread.interrupt();
            // Cleared so a second stop does not interrupt the same thread again.
            analysisThread = null;
            result.success(true);
        }
        if(call.method.equals("benchmark")){
            // Replies true once runBenchmark returns; its figures go only to standard output.
            runBenchmark();
            result.success(true);
        }
    }

    /**
     * Works on clones, turns them by the sensor orientation, converts each to an ARGB_8888 bitmap
     * and writes both as PNG files into the SmartPIV/<name> folder.
     */
    private void saveImagePair(String name, Mat firstPreview, Mat secondPreview) {
        // Bilder entsprechend der Sensorausrichtung drehen
        int orientation = cameraSetup.getSensorOrientation()/90;
        // Turned copies, so the stored previews stay as they are for a second save.
        firstPreview = firstPreview.clone();
        secondPreview = secondPreview.clone();
        // Orientation 90 maps to 1 (clockwise), 180 to 2 and 270 to 3 (counter-clockwise); 0
        // matches no case and the frames stay as captured.
        switch (orientation) {
            case 1:
                Core.rotate(firstPreview, firstPreview, Core.ROTATE_90_CLOCKWISE);
                Core.rotate(secondPreview, secondPreview, Core.ROTATE_90_CLOCKWISE);
                break;
            case 2:
                Core.rotate(firstPreview, firstPreview, Core.ROTATE_180);
                Core.rotate(secondPreview, secondPreview, Core.ROTATE_180);
                break;
            case 3:
                Core.rotate(firstPreview, firstPreview, Core.ROTATE_90_COUNTERCLOCKWISE);
                Core.rotate(secondPreview, secondPreview, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
        }
        // Bitmap sizes are taken after rotation because matToBitmap needs the bitmap to match the
        // Mat's columns and rows; a 640x480 frame turned by 90 degrees needs a 480x640 bitmap.
        Bitmap bm1 = Bitmap.createBitmap(firstPreview.cols(), firstPreview.rows(), Bitmap.Config.ARGB_8888 );
        Bitmap bm2 = Bitmap.createBitmap(secondPreview.cols(), secondPreview.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(firstPreview, bm1);
        Utils.matToBitmap(secondPreview, bm2);

        // The name folder is not created here; if it is missing, opening the stream throws
        // FileNotFoundException, an IOException, which is printed, and that picture is skipped.
        File file = new File(getSaveDirectory() + "/SmartPIV/" + name + "/" + "firstPicture.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The quality value does not matter for PNG, which is lossless.
            bm1.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

        file = new File(getSaveDirectory() + "/SmartPIV/" + name + "/" + "secondPicture.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bm2.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Native methods are resolved from the libraries loaded in configureFlutterEngine; callers
     * pass opticalflow as true when their algorithm is 0.
     */
    private native int configureFFT(int windowSize, int xCount, int yCount, int previewWidth, int previewHeight, float windowDistance, AssetManager assetManager, int frameDiff, boolean opticalflow);
    private native boolean getColorImages(byte[] first, byte[] second);

    /**
     * Forwards to the Result stored by setResultCallback; it starts null, so setResultCallback
     * must come first.
     */
    public static void deliverResult(double res[]){
        resultCallback.success(res);
    }

    public static void setResultCallback(MethodChannel.Result flutterListener){
        resultCallback = flutterListener;
    }

    private final PreviewViewRegistrant.TextureViewListener textureListener = new PreviewViewRegistrant.TextureViewListener() {
        @Override
        public void onTextureViewReady(TextureView textureView) {
            cameraSetup.setTextureView(textureView);
        }
    };

    public static native void setCameraParameters(int resolutionWidth, int resolutionHeight, int fps);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes form one chain: 200 (camera) leads to 100 (audio), which below Android
        // 13 leads to 300 (storage). permissionsGranted becomes true only at the end of that
        // chain, and any denial or empty result ends the process through System.exit(0).
        switch (requestCode) {
            case 100: { //Audio Permission erhalten?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // From Android 13 (API 33) WRITE_EXTERNAL_STORAGE is not requested, audio is
                    // the last step, and the SmartPIV folder is not created here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                    }else{
                        permissionsGranted = true;
                    }
                } else {
                    Log.e("Native Android", "CamPermission denied");
                    System.exit(0);
                }
                break;
            }
            case 200: { //Kamera Permission erhalten?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                } else {
                    Log.e("Native Android", "CamPermission denied");
                    System.exit(0);
                }
                break;
            }
            case 300: { //StoragePermission erhalten?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(getSaveDirectory() + File.separator + "SmartPIV");
                    // mkdirs returns false when the folder already exists, so only a new folder is
                    // logged; the flag is set either way.
                    if (folder.mkdirs()) {
                        Log.d("Native Android", "Ordner erfolgreich angelegt!");
                    }
                permissionsGranted = true;
                } else {
                    Log.e("Native Android", "StoragePermission denied");
                    System.exit(0);
                }
                break;
            }
        }
    }

    private native boolean testCCWithImages(float[] result, float[] first, float[] second);

    /**
     * Decodes the two asset images, turns them into grayscale float frames, configures the native
     * side for a 128-pixel window grid, and times one native cross-correlation pass, printing
     * per-window results and their statistics.
     */
    public void runBenchmark(){
        InputStream path1 = null,path2 = null;
        try {
            path1 = getAssets().open("img20a.png");
            path2 = getAssets().open("img20b.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap img1 = BitmapFactory.decodeStream(path1);
        Bitmap img2 = BitmapFactory.decodeStream(path2);
        try {
            path1.close();
            path2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Utils.bitmapToMat(img1, firstFrame);
        Utils.bitmapToMat(img2, secondFrame);
        Imgproc.cvtColor(firstFrame, firstFrame, Imgproc.COLOR_RGBA2GRAY); // in OpenCV: Grau = 0.299 * Rot + 0.587 * Grün + 0.114 * Blau
        Imgproc.cvtColor(secondFrame, secondFrame, Imgproc.COLOR_RGBA2GRAY);
        firstFrame.convertTo(firstFrame, CvType.CV_32F);
        secondFrame.convertTo(secondFrame, CvType.CV_32F);
        // Whole 128-pixel windows only: a 1024x768 image gives 8 by 6 windows, configured with
        // spacing 1.0, frame difference 0 and the optical-flow flag off.
        int xCount = firstFrame.cols()/128;
        int yCount = firstFrame.rows()/128;
        configureFFT(128, xCount, yCount, firstFrame.cols(), firstFrame.rows(), 1.0f, getResources().getAssets(), 0, false);

        Statistics meanX = new Statistics();
        Statistics meanY = new Statistics();
        Statistics openCVTime = new Statistics();
        Statistics stat_ccTime = new Statistics();
        Mat u_component = new Mat(firstFrame.rows(), firstFrame.cols(), CvType.CV_32F, Scalar.all(0));
        Mat v_component = new Mat(firstFrame.rows(), firstFrame.cols(), CvType.CV_32F, Scalar.all(0));
        List<Mat> f = new ArrayList<Mat>();
        List<Mat> s = new ArrayList<Mat>();
        f.add(firstFrame);
        f.add(u_component);
        s.add(secondFrame);
        s.add(v_component);
        Mat firstAsMat = new Mat();
        Mat secondAsMat = new Mat();
        // Merging each frame with a zero plane gives two float channels per pixel, so the
        // flattened arrays hold interleaved pairs, image value first and zero second, rows*cols*2
        // values each.
        Core.merge(f, firstAsMat);
        Core.merge(s, secondAsMat);
        // Holds a u, v pair per window, read back at even and odd indexes below.
        float result[] = new float[xCount * yCount * 2];//u and v
        float[] firstImage = new float[firstAsMat.rows() * firstAsMat.cols() * 2];
        float[] outImages = new float[xCount * yCount * 5];
        float[] first = new float[firstAsMat.rows() * firstAsMat.cols() * 2];
        float[] second = new float[secondAsMat.rows() * secondAsMat.cols() * 2];
        firstAsMat.get(0,0, first);
        secondAsMat.get(0,0, second);

        // A single iteration; stat_ccTime records its duration in nanoseconds.
        for(int i = 0 ; i < 1 ; i++) {
            long timeCCStart = System.nanoTime();
            testCCWithImages(result, first, second);
            stat_ccTime.add(System.nanoTime() - timeCCStart);
            for(int j = 0 ; j < result.length; j+=2){
                meanX.add(result[j]);
                meanY.add(result[j + 1]);
                // Prints each window's second value, the v component.
                System.out.println(result[j + 1]);
            }
        }
        System.out.println("Mean X: " + meanX.mean());
        System.out.println("Std X: " + meanX.standardDeviation());
        System.out.println("Mean Y: " + meanY.mean());
        System.out.println("Std Y: " + meanY.standardDeviation());
        System.out.println("openCV Time: " + openCVTime.mean());

        System.out.println("Halt");
    }

    public native int initializeVulkan();

    /**
     * Fits a grid of windowSize windows spaced windowSize*windowSpacing apart into the preview,
     * centred by splitting the leftover margin, and passes it to configureFFT with the
     * optical-flow flag set for algorithm 0. It returns false after falling back to a single
     * window with spacing 1.0 when no full row or column fits.
     */
    public boolean reconfigureFFT(int windowSize, Double windowSpacing, int frameDiff, int theAlgorithm){

        Size camSize = cameraSetup.getPreviewSize();
        int xCount = (int) ((double) camSize.getWidth() / windowSize / windowSpacing);
        int yCount = (int) ((double) camSize.getHeight() / windowSize / windowSpacing);
        int windowDistance = (int) (windowSize * windowSpacing);
        int xMargin = camSize.getWidth() - (xCount * windowDistance);
        int yMargin = camSize.getHeight() - (yCount * windowDistance);

        int startX = (xMargin + windowSize) / 2;
        int startY = (yMargin + windowSize) / 2;

        while (startX - windowSize/2 + xCount * windowDistance + windowSize > camSize.getWidth())
            xCount--;

        while (startY - windowSize/2 + yCount * windowDistance + windowSize > camSize.getHeight())
            yCount--;

        // Example with window 512 on 640x480: xCount starts at 1 and yCount at 0; startX is
        // (128+512)/2 = 320, and 320-256+512+512 = 1088 > 640 drops xCount to 0, so this fallback
        // is taken.
        if(xCount < 1 || yCount < 1){
            Log.e("Native Android", "Settings cant be applied. Check for misconfiguration");
            Toast.makeText(this,"Settings cant be applied. Check for misconfiguration", Toast.LENGTH_LONG).show();
            configureFFT(windowSize, 1, 1, camSize.getWidth(), camSize.getHeight(), 1.0f, getResources().getAssets(), frameDiff, theAlgorithm == 0);
            return false;
        }
        configureFFT(windowSize, xCount, yCount, camSize.getWidth(), camSize.getHeight(),windowSpacing.floatValue(), getResources().getAssets(), frameDiff, theAlgorithm == 0);
        Log.e("Native", "Vulkan reconfigured");
        return true;
    }

    public File getSaveDirectory(){
        // API 30 and above use the public Documents folder; older versions use the external
        // storage root, where SmartPIV is created after the storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Creates a new extractor on each call, replacing the static one, and returns its input
     * Surface.
     */
    public Surface startFrameExtractor(int w, int h, int fps, int bitRate){
        frameExtractor = new FrameExtractor(w,h,fps, bitRate, this);
        return frameExtractor.getInputSurface();
    }

    public boolean isPermissionGranted(){
        return permissionsGranted;
    }

    void runOpticalFlow(MethodChannel.Result result, double windowDistance){
        // The preview size and featureParams are read at call time, so the calling branch must
        // fill featureParams first.
        calculator.processImages(this, result::success, featureParams,cameraSetup.getPreviewSize().getWidth(), cameraSetup.getPreviewSize().getHeight(), windowDistance);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // frameExtractor exists only after startFrameExtractor has run, hence the null check.
        cameraSetup.release();
        if(frameExtractor != null)
            frameExtractor.release();
    }

    /**
     * Needs frameExtractor from startFrameExtractor; before that the field is null.
     */
    public void stopFrameExtractor() {
        frameExtractor.startThread();
    }
}
