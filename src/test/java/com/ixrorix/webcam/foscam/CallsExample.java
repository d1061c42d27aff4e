package com.ixrorix.webcam.foscam;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls in the file named by -Dcalls, one "action JSON-args" a line (or
 * "wait ms"), through CordovaHost, waiting for each call's first answer, and prints each result
 * as it arrives (a frame's image shortened). It asserts
 * nothing, so the plain test run leaves it out; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost(r -> {
            String message = r.message.replaceAll("(base64,.{24})[^\"]*", "$1...");
            System.out.println(r.callbackId + " " + r.status + " " + message);
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "sample-calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] call = line.split("\\s+", 2);
            System.out.println("> " + line);
            if (call[0].equals("wait")) {
                Thread.sleep(Long.parseLong(call[1]));
                continue;
            }
            String callbackId = host.exec(call[0], call.length > 1 ? call[1] : "[]");
            host.await(callbackId, "", 3000);
        }
        Thread.sleep(1000);
    }
}
