/*
 * Takes frames drawn on the encoder's input surface, encodes them to AVC and feeds each encoded
 * buffer straight into an AVC decoder that renders to a surface from the native side; while
 * recording, the same buffers also go to an MP4 file. The constructor sets up and starts both
 * codecs, startThread runs transcodeLoop on a new thread, and release ends that loop, which then
 * frees the codecs. startRecording needs outputFormat, which only the running loop sets. The
 * recording flag and the muxer are shared between threads under this object's monitor.
 */
package com.example.smartpiv.cameraControl;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FrameExtractor {
    /**
     * Frame period in whole milliseconds, truncated: 30 fps gives 1000/30 = 33.3, stored as 33.
     */
    private final int frameInterval;
    /**
     * Monitor the loop waits on while paused.
     */
    private final Object lock = new Object();

    private MediaCodec encoder;
    private MediaCodec decoder;
    private Surface inputSurface;

    private volatile boolean running = false;
    private boolean recording = false;
    private boolean paused = false;

    private MediaMuxer muxer;
    private int trackIndex;
    /**
     * Volatile because the loop thread writes it and startRecording reads it on the caller's
     * thread.
     */
    private volatile MediaFormat outputFormat;

    /**
     * @param width  Video breite
     * @param height Video höhe
     * @param fps    Frames pro Sekunde
     */
    public FrameExtractor(int width, int height, int fps, int bitRate, Activity act) {
        this.frameInterval =   (int) ((1.0/fps)*1000);
        System.out.println(this.frameInterval);

        List<String> allVideoCodec = new ArrayList<>();
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.contains("video")) {
                    allVideoCodec.add(type);
                }
            }
        }

        // The HashSet drops types listed by more than one codec; the loop then stops at the first
        // attempt that sets up both codecs.
        List<String> list1 = new ArrayList<>(new HashSet<>(allVideoCodec));
        for ( int i = 0; i < list1.size(); i++) {
            if (list1.get(i).equals("video/x-vnd.on2.vp8") || list1.get(i).equals("video/x-vnd.on2.vp9")) {
                continue;
            }
            try {
                // Each attempt builds the same AVC formats whatever type the list holds, so the
                // list only bounds how many attempts are made.
                MediaFormat flows = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // COLOR_FormatSurface lets the encoder take its input from the surface created
                // below rather than from byte buffers.
                flows.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                flows.setInteger(MediaFormat.KEY_BIT_RATE, 2406);
                flows.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                // An I-frame interval of 0 asks for every frame to be a key frame.
                flows.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);


                MediaFormat mediaFormatOut = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                mediaFormatOut.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                mediaFormatOut.setInteger(MediaFormat.KEY_BIT_RATE, 2406);
                mediaFormatOut.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                mediaFormatOut.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);

                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(flows, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // createInputSurface must come after configure and before start.
                inputSurface = encoder.createInputSurface();
                encoder.start();

                decoder.configure(mediaFormatOut, getHighSpeedSurface(), null, 0);
                decoder.start();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                // The failed attempt's codecs are released before the next attempt replaces them.
                releaseCodecs();
                inputSurface = null;
            }
        }
    }

    private void transcodeLoop() {
        while (running) {
            try {
                // While paused the loop blocks on lock until notified, then continues with one
                // dequeue pass.
                if (paused) {
                    synchronized (lock) {
                        lock.wait();
                    }
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The timeout is in microseconds, so 12 ms; negative results such as try-again
                // skip the block below.
                int encode = encoder.dequeueOutputBuffer(bufferInfo, 12000);

                if (encode == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = encoder.getOutputFormat();
                }

                if (encode >= 0) {
                    ByteBuffer encodedData = encoder.getOutputBuffer(encode);
                    // stopRecording waits for a write under way before it stops the muxer.
                    synchronized (this) {
                        if (recording) {
                            encodedData.position(bufferInfo.offset);
                            encodedData.limit(bufferInfo.offset + bufferInfo.size);
                            muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        }
                    }

                    // A timeout of -1 blocks until the decoder frees an input buffer, so a stalled
                    // decoder also stalls the encoder side.
                    int decodeID = decoder.dequeueInputBuffer(-1);
                    ByteBuffer decode = decoder.getInputBuffer(decodeID);
                    decode.clear();
                    decode.put(encodedData);
                    // The encoder's flags are passed on, so codec-config and end-of-stream buffers
                    // reach the decoder as such.
                    decoder.queueInputBuffer(decodeID, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

                    // The encoder buffer is released only after its data was copied, since its
                    // contents are not valid after release.
                    encoder.releaseOutputBuffer(encode, false);
                    int frame = decoder.dequeueOutputBuffer(bufferInfo, 12000);
                    if (frame >= 0) {
                        // Passing true renders the decoded frame to the decoder's output surface.
                        decoder.releaseOutputBuffer(frame, true);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // A codec in its error state throws at every call, so the loop ends.
                if (throwable instanceof IllegalStateException) running = false;
            }
        }
        // Released here, once the loop no longer uses them.
        releaseCodecs();
    }

    private void releaseCodecs() {
        // Null checks cover a constructor attempt that failed before creating every codec or the
        // surface.
        if (encoder != null) encoder.release();
        if (decoder != null) decoder.release();
        if (inputSurface != null) inputSurface.release();
    }

    private native Surface getHighSpeedSurface();

    public void startThread() {
        running = true;
        new Thread(this::transcodeLoop).start();
    }

    /** Ends the loop, which then releases the codecs and the input surface. */
    public void release() {
        running = false;
    }

    File getOutputDirectory() {
        // From Android 11 the public Documents folder is used, before that the external storage
        // root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public synchronized void startRecording(String name, float zoom, String unit, int fps, int rotation) {
        // The muxer's track needs the format that the encoder reports once its loop runs.
        if (outputFormat == null) throw new IllegalStateException("The encoder has not reported its output format yet");
        // A name of "run1" gives <dir>/SmartPIV/run1, and the file below is run1/Video.mp4.
        String path = getOutputDirectory().getAbsolutePath() + "/SmartPIV/" + name;
        File filenew = new File(path);
        // mkdirs also returns false when the folder already exists, so the message does not stop
        // the recording.
        boolean bool = filenew.mkdirs();
        if (!bool) {
            System.out.println("Fehler!");
        }

        try {
            muxer = new MediaMuxer(path + "/Video.mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioException) {
            throw new RuntimeException("MediaMuxer creation failed", ioException);
        }

        // A unit not listed keeps the code 1, the same as mm/s.
        float unitCode = 1;
        switch (unit) {
            case "mm/s" -> unitCode = 1;
            case "cm/s" -> unitCode = 2;
            case "m/s" -> unitCode = 3;
        }
        // The unit code and the scaled value are stored in the muxer's location metadata
        float unitAndFps;
        // cm/s at 240 fps gives 2 + 0.24 = 2.24. setLocation accepts latitude in [-90,
        // 90] and longitude in [-180, 180], otherwise it throws.
        unitAndFps = (float) (unitCode + (fps / 1000.0));
        // The zoom is stored negated as the latitude, so zoom 2 is written as -2.
        muxer.setLocation(zoom * -1, unitAndFps);

        muxer.setOrientationHint(rotation);
        // The track must be added before start; the format comes from the encoder's format-changed
        // output.
        trackIndex = muxer.addTrack(outputFormat);
        muxer.start();
        // Set last, under the monitor, so the loop writes only to a started muxer.
        recording = true;
    }

    public synchronized void stopRecording() {
        // Cleared first under the same monitor as the loop's write, so no sample is written after
        // the muxer stops.
        recording = false;
        muxer.stop();
        muxer.release();
    }
}
