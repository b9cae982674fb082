package com.example.smartpiv.start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android starts it, under Robolectric, and plays the Flutter side: reads the
 * channel calls from the file given as the argument, one a line ("method key=value ...", values
 * typed as int, double, true/false or text), sends each on "CrossCorrelation" and prints it with its
 * answer. A line that ends with " &" does not wait: its answer is printed when it comes. Not a test:
 * JUnit only brings up Robolectric's Android here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("smartpiv.calls", args[0]);
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = Host.start();
        List<Runnable> pending = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("smartpiv.calls")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            boolean wait = !words[words.length - 1].equals("&");
            List<Object> keysAndValues = new ArrayList<>();
            for (int i = 1; i < words.length - (wait ? 0 : 1); i++) {
                String[] pair = words[i].split("=", 2);
                keysAndValues.add(pair[0]);
                keysAndValues.add(value(pair[1]));
            }
            List<Object> answers = host.send(words[0], keysAndValues.toArray());
            Runnable print = () -> System.out.println(words[0] + " -> " + (answers.isEmpty() ? "no answer in time" : text(answers.get(0))));
            if (wait) {
                host.waitFor(() -> !answers.isEmpty());
                print.run();
            } else {
                pending.add(() -> {
                    host.waitFor(() -> !answers.isEmpty());
                    print.run();
                });
            }
        }
        pending.forEach(Runnable::run);
    }

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        }
        return text.matches("-?\\d*\\.\\d+") ? Double.valueOf(text) : text;
    }

    private static String text(Object answer) {
        if (answer instanceof double[] values) {
            return Arrays.toString(values);
        }
        return answer instanceof int[] values ? Arrays.toString(values) : String.valueOf(answer);
    }
}
