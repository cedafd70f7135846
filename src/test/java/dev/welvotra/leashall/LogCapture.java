/*
 * Runs an action with System.err swapped for an in-memory UTF-8 stream and returns whatever was
 * written during it.
 */
package dev.welvotra.leashall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import lombok.experimental.UtilityClass;

// What the loggers print while the action runs (slf4j-simple writes to System.err).
@UtilityClass
public class LogCapture {

    public static String captureStderr(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
