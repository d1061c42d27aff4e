/*
 * Runs the plug-in inside a JVM test the way a Cordova app would host it. The constructor reads
 * plugin.xml from the working directory into plugin entries and starts Cordova's PluginManager
 * with a proxy web view whose sendPluginResult feeds receive. exec numbers each call and hands it
 * to PluginManager.exec. Results then reach receive on whichever thread the plugin sends them
 * from; receive stores them, tells the listener and wakes any waiters. results and await read the
 * stored list, and everything shares the lock of that list. The activity, context and permission
 * methods do nothing or return null, and hasPermission grants every permission.
 */
package com.ixrorix.webcam.foscam;

import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Cordova app's part, as far as this plug-in needs it: a thread pool, a web view that receives
 * each plugin result, and Cordova's own PluginManager loaded with the features plugin.xml
 * registers. Actions go through PluginManager.exec as the JS bridge sends them.
 */
public class CordovaHost implements CordovaInterface {
    /**
     * Serves as the service name of every exec and as the prefix of callback ids, so the first
     * call gets WebcamFoscamCamera1.
     */
    public static final String SERVICE = "WebcamFoscamCamera";

    /** One result as the web view receives it. */
    public static class Result {
        public final String callbackId;
        public final String status;
        public final String message;

        Result(String callbackId, String status, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " " + message;
        }
    }

    /**
     * A cached pool starts a new thread whenever none is idle, so a long-running task handed out
     * by getThreadPool doesn't hold up the others.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Every result received, in arrival order and never trimmed; it is also the lock and monitor
     * for lastCallbackId, receive, results and await.
     */
    private final List<Result> results = new ArrayList<Result>();
    private final Consumer<Result> listener;
    private final PluginManager pluginManager;
    private int lastCallbackId = 0;

    public CordovaHost(Consumer<Result> listener) throws Exception {
        this.listener = listener;
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        try (Reader in = new FileReader("plugin.xml")) {
            xml.setInput(in);
            config.parse(xml);
        }
        // Only sendPluginResult does anything; every other CordovaWebView method called on this
        // proxy gets null back.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
                    // The arguments come in sendPluginResult's order: the PluginResult first, then
                    // the callback id.
                    if (method.getName().equals("sendPluginResult"))
                        receive((PluginResult) args[0], (String) args[1]);
                    return null;
                });
        pluginManager = new PluginManager(webView, this, config.getPluginEntries());
        pluginManager.init();
    }

    /** Calls an action as the JS bridge does and returns the callback id that its results carry. */
    public String exec(String action, String rawArgs) {
        String callbackId;
        synchronized (results) {
            // Ids are made under the results lock, so calls from several threads still get
            // distinct ids.
            callbackId = SERVICE + (++lastCallbackId);
        }
        // The plugin may answer before exec returns; await still finds that result because it
        // scans stored results before it waits.
        pluginManager.exec(SERVICE, action, callbackId, rawArgs);
        return callbackId;
    }

    private void receive(PluginResult r, String callbackId) {
        // getStatus is an ordinal of PluginResult.Status, so values() turns it back into a name
        // such as OK or ERROR.
        Result result = new Result(callbackId, PluginResult.Status.values()[r.getStatus()].name(), r.getMessage());
        synchronized (results) {
            results.add(result);
            // The listener runs while holding the lock, so a slow listener delays every other
            // result and waiter.
            listener.accept(result);
            // notifyAll wakes every await, and each one rechecks for its own callback id.
            results.notifyAll();
        }
    }

    /** The results received so far on callbackId, oldest first. */
    public List<Result> results(String callbackId) {
        List<Result> found = new ArrayList<Result>();
        synchronized (results) {
            for (Result r : results)
                if (r.callbackId.equals(callbackId))
                    found.add(r);
        }
        return found;
    }

    /** Waits up to timeoutMs for the first result on callbackId whose message holds text; null if none came. */
    public Result await(String callbackId, String text, long timeoutMs) throws InterruptedException {
        // The deadline is fixed once, so wake-ups caused by other calls' results don't stretch the
        // total wait.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (results) {
            while (true) {
                // Re-entering the same monitor through results is allowed; an empty text matches
                // any message, so await(id, "", t) gives the first result on id.
                for (Result r : results(callbackId))
                    if (r.message.contains(text))
                        return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                // wait releases the lock so receive can add results. For example, with a 3000 ms
                // timeout and an unrelated result arriving at 1200 ms, the loop waits again for
                // the remaining 1800 ms.
                results.wait(left);
            }
        }
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, android.content.Intent intent, int requestCode) {
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return null;
    }

    @Override
    public android.content.Context getContext() {
        return null;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
