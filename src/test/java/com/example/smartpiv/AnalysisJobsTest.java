/*
 * Records a recording named "run" before each test, then sends "analyse" through Host, which hands
 * the decoder the generated frames. Each test checks the answer, the final progress and each line
 * of the written text file. The pause flag is static on MainActivity, so @After clears it to keep
 * one test's pause out of the next.
 */
package com.example.smartpiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.smartpiv.start.Host;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analysing the recording "run", 6 frames of 128 x 96 whose particles move (2, 1) a frame. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisJobsTest {
    private Host host;

    @Before
    public void start() throws Exception {
        Frames.write(6, 128, 96, 2, 1, 2);
        host = Host.start();
        // The first call sets off the permission requests that Host grants, and the second finds
        // them granted.
        host.call("isCameraPermissionGranted");
        host.call("isCameraPermissionGranted");
        Frames.awaitEncoder(host);
        // Recording creates SmartPIV/run, the folder that vectors.txt is written into; the frames
        // analysed come from Host.
        host.call("startrecord", "zoom", 1.0, "unit", "mm/s", "name", "run");
        host.call("stoprecord");
    }

    @After
    public void resume() {
        MainActivity.analysisPaused = false;
    }

    private List<Object> analyse(boolean algo, int frameDiff) {
        // The tests use algo false for optical flow and algo true for window cross-correlation.
        return host.send("analyse", "frameDiff", frameDiff, "windowSize", 32, "algo", algo, "windowSpacing", 1.0,
                "featureCount", 30, "filter", 0, "hoch", 1, "midText", "vectors.txt", "name", "run");
    }

    /** The lines of the text file: the first frame's index, then the vectors. */
    private List<double[]> lines() throws Exception {
        File file = new File(host.activity.getSaveDirectory(), "SmartPIV/run/vectors.txt");
        return Files.readAllLines(file.toPath()).stream()
                .map(line -> Arrays.stream(line.split(" ")).mapToDouble(Double::parseDouble).toArray()).toList();
    }

    private void assertAnalysed(List<Object> answers, int frameDiff) throws Exception {
        // Requires a true answer, full progress and one line for each of the 6 − frameDiff pairs,
        // each line starting with its index and holding vectors moved by (2·frameDiff, frameDiff);
        // frameDiff 2 gives 4 lines moved by (4, 2).
        assertTrue(host.waitFor(() -> !answers.isEmpty()));
        assertEquals(true, answers.get(0));
        assertEquals(100, host.call("getProgress"));
        List<double[]> lines = lines();
        assertEquals(6 - frameDiff, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            assertEquals(i, lines.get(i)[0], 0);
            Frames.assertMoved(Arrays.copyOfRange(lines.get(i), 1, lines.get(i).length), 2 * frameDiff, frameDiff);
        }
    }

    @Test
    public void opticalFlowAnalysisWritesEachPairsVectors() throws Exception {
        assertAnalysed(analyse(false, 1), 1);
    }

    @Test
    public void windowAnalysisPairsFramesFrameDiffApart() throws Exception {
        assertAnalysed(analyse(true, 2), 2);
        // 1 index plus 4 numbers for each of 3 × 2 = 6 vectors gives 25 values.
        assertEquals(3 * 2 * 4 + 1, lines().get(0).length);
    }

    @Test
    public void pausedAnalysisHoldsItsProgressUntilResumed() throws Exception {
        // Paused before the call, so the encoder stops ahead of its first pair.
        assertEquals(true, host.call("pauseAnalysis"));
        List<Object> answers = analyse(true, 1);
        // Gives the worker time; with progress still 0 and no answer, nothing has been written.
        Thread.sleep(300);
        assertEquals(0, host.call("getProgress"));
        assertTrue(answers.isEmpty());
        // Resuming lets the same call run through to its true answer.
        assertEquals(true, host.call("resumeAnalysis"));
        assertAnalysed(answers, 1);
        assertEquals(true, host.call("stopAnalysis"));
    }

    @Test
    public void stoppedAnalysisEndsUnfinished() {
        assertEquals(true, host.call("pauseAnalysis"));
        List<Object> answers = analyse(true, 1);
        // Stopped while still paused: the answer is false and progress never moves.
        assertEquals(true, host.call("stopAnalysis"));
        assertTrue(host.waitFor(() -> !answers.isEmpty()));
        assertEquals(false, answers.get(0));
        assertEquals(0, host.call("getProgress"));
    }

    @Test
    public void missingRecordingAnswersFalse() {
        Map<String, Object> arguments = new HashMap<>(Map.of("frameDiff", 1, "windowSize", 32, "algo", true,
                "windowSpacing", 1.0, "featureCount", 30, "filter", 0, "hoch", 1, "midText", "vectors.txt"));
        arguments.put("name", "missing");
        List<Object> answers = new java.util.ArrayList<>();
        // Sent straight to the messenger, bypassing Host.send, so no recording is registered for
        // "missing" and opening it fails.
        host.activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(Host.CHANNEL, new MethodCall("analyse", arguments), answers::add);
        assertTrue(host.waitFor(() -> !answers.isEmpty()));
        assertEquals(false, answers.get(0));
    }
}
