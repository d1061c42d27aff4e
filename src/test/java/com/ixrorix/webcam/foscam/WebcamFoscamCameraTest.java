/*
 * Drives each plug-in action through CordovaHost, and so through PluginManager and the simulated
 * FosSdkJNI camera, then checks each answer's status and JSON text. Each test builds a new host.
 * start records ids so that tearDown stops them, and the static counter gives every start its own
 * uid, so pan, tilt and presets kept by the simulator never carry over between tests. Frames are
 * checked by decoding the base64 JPEG in imageURI and locating the dark square along the middle
 * row, whose x follows the pan. Timing rests on WAIT and on short sleeps measured against the
 * simulator's frame period.
 */
package com.ixrorix.webcam.foscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import com.fos.sdk.FosSdkJNI;
import com.ixrorix.webcam.foscam.util.ConstantFoscam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each action as an app calls it, through Cordova's PluginManager and the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class WebcamFoscamCameraTest {
    /**
     * Milliseconds each await allows for an answer before the test fails.
     */
    private static final long WAIT = 5000;
    /**
     * Static, so the uid numbers keep rising from test to test while the class stays loaded.
     */
    private static int cameras = 0;

    private CordovaHost host;
    private final List<String> started = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost(r -> { });
    }

    @After
    public void tearDown() throws Exception {
        // Sends the stops without waiting for their answers.
        for (String id : started)
            host.exec("stopCamera", "[{\"id\":\"" + id + "\"}]");
    }

    private String startArgs(String id, String pwd) {
        // With the counter at 0, startArgs("cam", "camera1") gives
        // [{"id":"cam","code":"UID-1","login":"admin","pwd":"camera1"}]. By default only
        // admin/camera1 logs in, so passing "wrong" makes the login fail.
        return "[{\"id\":\"" + id + "\",\"code\":\"UID-" + (++cameras) + "\",\"login\":\"admin\",\"pwd\":\"" + pwd + "\"}]";
    }

    /** Starts a camera of its own and returns the start's callback id once it answered "Started". */
    private String start(String id) throws Exception {
        String callbackId = host.exec("startCamera", startArgs(id, "camera1"));
        assertNotNull(host.await(callbackId, "Started", WAIT));
        started.add(id);
        return callbackId;
    }

    /** Calls an action and returns its first answer. */
    private CordovaHost.Result call(String action, String args) throws Exception {
        // The empty text matches any message, so this returns the first answer on the call's own
        // callback id.
        CordovaHost.Result r = host.await(host.exec(action, args), "", WAIT);
        assertNotNull(action + " answered nothing", r);
        return r;
    }

    private static BufferedImage picture(CordovaHost.Result frame) throws Exception {
        String uri = new JSONObject(frame.message).getString("imageURI");
        assertTrue(uri.startsWith("data:image/jpg;base64,"));
        byte[] jpeg = Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
        // A JPEG starts with the bytes FF D8; & 0xFF turns each signed byte into 0 to 255 before
        // the comparison.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /** Whether a pixel is of the square, not of the white background (colour aside: hosts read RGBA bytes differently). */
    private static boolean inSquare(int rgb) {
        // White background pixels have all three channels near 255, while the square has channels
        // near 0, whichever order a host puts them in. For example, 0xFFFFFF gives a minimum of
        // 255 and counts as background, while 0xFF0000 or 0x0000FF gives 0 and counts as square.
        // The threshold of 100 leaves room for JPEG blurring.
        return Math.min(rgb & 0xFF, Math.min((rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF)) < 100;
    }

    /** The x of the middle of the square in the newest frame, a few frames from now. */
    private int squareX(String startCallbackId) throws Exception {
        // 400 ms is four of the simulator's 100 ms frame periods, so frames taken after a
        // preceding move have arrived by then.
        Thread.sleep(400);
        List<CordovaHost.Result> frames = host.results(startCallbackId);
        // Frames keep arriving on the start's callback id, so its last result is the newest
        // picture.
        BufferedImage image = picture(frames.get(frames.size() - 1));
        int sum = 0, n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            // Averages the square's columns along the middle row. With an 80-pixel-wide picture at
            // pan 0, the square covers columns 32 to 47: 632 / 16 gives 39 after integer division.
            if (inSquare(image.getRGB(x, image.getHeight() / 2))) {
                sum += x;
                n++;
            }
        }
        assertTrue("no square", n > 0);
        return sum / n;
    }

    @Test
    public void startCameraSendsStartedThenFramesOfTheCamera() throws Exception {
        String callbackId = host.exec("startCamera", startArgs("cam", "camera1"));
        started.add("cam");
        CordovaHost.Result first = host.await(callbackId, "", WAIT);
        // The start's first answer is OK with msg Started, and it comes before any frame.
        assertEquals("OK", first.status);
        assertEquals("Started", new JSONObject(first.message).getString("msg"));
        CordovaHost.Result frame = host.await(callbackId, "imageURI", WAIT);
        assertEquals("cam", new JSONObject(frame.message).getString("id"));
        BufferedImage image = picture(frame);
        // At pan and tilt 0 the square is centred, so the middle pixel lies inside it and the
        // corner pixel (1,1) lies outside.
        assertTrue(inSquare(image.getRGB(image.getWidth() / 2, image.getHeight() / 2)));
        assertTrue(!inSquare(image.getRGB(1, 1)));
    }

    @Test
    public void stopCameraStopsEachAndDeinitsAfterTheLast() throws Exception {
        start("a");
        start("b");
        // Cleared because this test stops a and b itself, and tearDown must not stop them again.
        started.clear();
        String stopA = host.exec("stopCamera", "[{\"id\":\"a\"}]");
        // Stopping answers onStopping first and Stopped second.
        assertEquals("{\"msg\":\"onStopping\",\"id\":\"a\"}", host.await(stopA, "", WAIT).message);
        assertNotNull(host.await(stopA, "\"Stopped\",\"id\":\"a\"", WAIT));
        // After waiting, exactly two answers on stopA show that stopping a sent no Deinit while b
        // still runs.
        Thread.sleep(300);
        assertEquals(2, host.results(stopA).size());
        assertTrue(call("getLocalIP", "[{\"id\":\"b\"}]").message.contains("127.0.0.1"));

        String stopB = host.exec("stopCamera", "[{\"id\":\"b\"}]");
        // Stopping the last running camera adds Deinit after Stopped, on the same callback id.
        assertNotNull(host.await(stopB, "Deinit", WAIT));
        List<CordovaHost.Result> results = host.results(stopB);
        assertTrue(results.get(results.size() - 2).message.contains("Stopped"));
        assertEquals("{\"msg\":\"Deinit\"}", results.get(results.size() - 1).message);
        // After Deinit, every command answers Not started, even for an id that had been started.
        assertTrue(call("getLocalIP", "[{\"id\":\"b\"}]").message.contains("Not started"));
    }

    @Test
    public void ptzCameraMovesTheCamera() throws Exception {
        String callbackId = start("cam");
        int before = squareX(callbackId);
        CordovaHost.Result r = call("ptzCamera", "[{\"id\":\"cam\",\"ptz\":\"" + ConstantFoscam.PTZ.RIGHT.ordinal() + "\"}]");
        assertEquals("OK {\"id\":\"cam\"}", r.status + " " + r.message);
        // A RIGHT move must shift the square to a larger x in newer frames.
        assertTrue(squareX(callbackId) > before);
    }

    @Test
    public void getPresetListListsTheCamerasPresets() throws Exception {
        start("cam");
        CordovaHost.Result r = call("getPresetList", "[{\"id\":\"cam\"}]");
        // Each test's fresh uid starts with no presets, so the list is empty.
        assertEquals("OK {\"id\":\"cam\",\"list\":[]}", r.status + " " + r.message);
    }

    @Test
    public void presetListAskedBeforeLoginIsFetchedAgainOnceStarted() throws Exception {
        String callbackId;
        CordovaHost.Result r;
        // All of FosSdkJNI's synchronized methods lock this class object, so holding it blocks the
        // start's login. getPresetList is retried until the plugin knows cam, and from then on it
        // must answer List error rather than wait.
        synchronized (FosSdkJNI.class) { // holds the camera's answers back, as a slow camera would
            callbackId = host.exec("startCamera", startArgs("cam", "camera1"));
            started.add("cam");
            do
                r = call("getPresetList", "[{\"id\":\"cam\"}]");
            while (r.message.contains("Not started") || r.message.contains("No WEBCAM"));
            assertEquals("ERROR \"List error\"", r.status + " " + r.message);
        }
        // Releasing the lock lets the login finish; a later getPresetList must then give the real
        // list.
        assertNotNull(host.await(callbackId, "Started", WAIT));
        r = call("getPresetList", "[{\"id\":\"cam\"}]");
        assertEquals("OK {\"id\":\"cam\",\"list\":[]}", r.status + " " + r.message);
    }

    @Test
    public void addPresetAddsToTheList() throws Exception {
        start("cam");
        assertEquals("{\"id\":\"cam\"}", call("addPreset", "[{\"id\":\"cam\",\"preset\":\"door\"}]").message);
        // A second add of the same name leaves a single entry, since the camera keeps presets by
        // name.
        call("addPreset", "[{\"id\":\"cam\",\"preset\":\"door\"}]");
        assertEquals("{\"id\":\"cam\",\"list\":[\"door\"]}", call("getPresetList", "[{\"id\":\"cam\"}]").message);
    }

    @Test
    public void delPresetRemovesFromTheList() throws Exception {
        start("cam");
        call("addPreset", "[{\"id\":\"cam\",\"preset\":\"door\"}]");
        call("addPreset", "[{\"id\":\"cam\",\"preset\":\"gate\"}]");
        assertEquals("{\"id\":\"cam\"}", call("delPreset", "[{\"id\":\"cam\",\"preset\":\"door\"}]").message);
        assertEquals("{\"id\":\"cam\",\"list\":[\"gate\"]}", call("getPresetList", "[{\"id\":\"cam\"}]").message);
    }

    @Test
    public void goToPresetTurnsTheCameraBack() throws Exception {
        String callbackId = start("cam");
        // home is saved at the starting position. The LEFT move shifts the square left, and
        // goToPreset must bring it back to exactly the same x.
        int centre = squareX(callbackId);
        call("addPreset", "[{\"id\":\"cam\",\"preset\":\"home\"}]");
        call("ptzCamera", "[{\"id\":\"cam\",\"ptz\":\"" + ConstantFoscam.PTZ.LEFT.ordinal() + "\"}]");
        assertTrue(squareX(callbackId) < centre);
        assertEquals("{\"id\":\"cam\"}", call("goToPreset", "[{\"id\":\"cam\",\"preset\":\"home\"}]").message);
        assertEquals(centre, squareX(callbackId));
    }

    @Test
    public void getLocalIPGivesTheCamerasAddress() throws Exception {
        start("cam");
        CordovaHost.Result r = call("getLocalIP", "[{\"id\":\"cam\"}]");
        assertEquals("OK {\"id\":\"cam\",\"ip\":\"127.0.0.1\"}", r.status + " " + r.message);
    }

    @Test
    public void failedStartsReportTheirError() throws Exception {
        String callbackId = host.exec("startCamera", startArgs("cam", "wrong"));
        CordovaHost.Result r = host.await(callbackId, "", WAIT);
        assertEquals("ERROR", r.status);
        JSONObject message = new JSONObject(r.message);
        assertTrue(message.getString("msg").startsWith("Open login "));
        assertTrue(message.getInt("LOGIN_FAILED") != 0);
        assertEquals("cam", message.getString("id"));

        // An empty code makes the SDK's create call fail, which is answered as Create failed. The
        // id is still recorded so that tearDown stops it.
        callbackId = host.exec("startCamera", "[{\"id\":\"nocode\",\"code\":\"\",\"login\":\"admin\",\"pwd\":\"camera1\"}]");
        started.add("nocode");
        r = host.await(callbackId, "", WAIT);
        assertNotNull("no answer to a start that the SDK refused", r);
        assertEquals("ERROR {\"msg\":\"Create failed\",\"id\":\"nocode\"}", r.status + " " + r.message);
    }

    @Test
    public void camerasStartedAtOnceEachLogInWithTheirOwnAccount() throws Exception {
        List<String> callbackIds = new ArrayList<String>();
        // Thirty starts run at once, alternating the right and the wrong password; each camera
        // must answer according to its own account.
        for (int i = 0; i < 30; i++) {
            callbackIds.add(host.exec("startCamera", startArgs("c" + i, i % 2 == 0 ? "camera1" : "wrong")));
            started.add("c" + i);
        }
        long end = System.currentTimeMillis() + WAIT;
        for (int i = 0; i < 30; i++) {
            // For example, i = 3 expects "LOGIN_FAILED":1,"id":"c3" and i = 4 expects
            // "Started","id":"c4".
            String expected = (i % 2 == 0 ? "\"Started\"" : "\"LOGIN_FAILED\":1") + ",\"id\":\"c" + i + "\"";
            boolean answered;
            // Matches on any callback id, so this checks only that each camera's answer arrives.
            // All thirty share one deadline.
            while (!(answered = callbackIds.stream().anyMatch(c -> host.results(c).stream().anyMatch(r -> r.message.contains(expected))))
                    && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(expected, answered);
        }
    }

    @Test
    public void sameIdStartedTwiceAnswersAlreadyStarted() throws Exception {
        start("cam");
        // The running camera's frames go to the newest start callback, so one may come before the answer.
        String callbackId = host.exec("startCamera", startArgs("cam", "camera1"));
        // Waits for a result with a msg field, which skips frames of the running camera that may
        // land on this callback first.
        CordovaHost.Result r = host.await(callbackId, "\"msg\"", WAIT);
        assertNotNull("no answer to the second start", r);
        assertEquals("ERROR {\"msg\":\"Already Started\",\"id\":\"cam\"}", r.status + " " + r.message);
    }

    @Test
    public void commandsWithoutAnIdAnswerNoId() throws Exception {
        start("cam");
        CordovaHost.Result noArgs = call("ptzCamera", "[]");
        assertEquals("ERROR \"No Id\"", noArgs.status + " " + noArgs.message);
        // A missing id inside a non-empty argument object is answered with No Id followed by the
        // JSON exception text.
        assertTrue(call("goToPreset", "[{\"preset\":\"home\"}]").message.startsWith("\"No Id org.json.JSONException"));
        CordovaHost.Result stop = call("stopCamera", "[{}]");
        // stopCamera reports No Id as an object with msg, where the other commands answer a bare
        // string.
        assertEquals("ERROR {\"msg\":\"No Id\"}", stop.status + " " + stop.message);
    }

    @Test
    public void commandsBeforeAnyStartAnswerNotStarted() throws Exception {
        CordovaHost.Result r = call("addPreset", "[{\"id\":\"cam\",\"preset\":\"home\"}]");
        // With no camera ever started, any command answers Not started.
        assertEquals("ERROR \"Not started\"", r.status + " " + r.message);
    }

    @Test
    public void commandsForAnUnknownIdAnswerNoWebcam() throws Exception {
        start("cam");
        CordovaHost.Result r = call("getPresetList", "[{\"id\":\"other\"}]");
        // Once some camera runs, an id that was never started answers No WEBCAM instead.
        assertEquals("ERROR \"No WEBCAM\"", r.status + " " + r.message);
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        CordovaHost.Result r = call("zoomCamera", "[{\"id\":\"cam\"}]");
        // An action the plugin doesn't handle gets status INVALID_ACTION.
        assertEquals("INVALID_ACTION \"Invalid action\"", r.status + " " + r.message);
    }
}
