/*
 * Exposes camera control to a Cordova web app: execute picks a handler by action name, and each
 * handler reads its options from the first element of args. Started cameras are webcam objects
 * kept in mapWebcam under the id string the caller supplies. startCapture and stopCapture do their
 * work on the Cordova thread pool while holding the plugin's monitor, which is the same lock
 * execute takes, and they report through the callback contexts saved from the latest start and
 * stop calls. The PTZ, preset and local-IP handlers look a camera up by id and answer their own
 * callback once. A camera must be started under an id before the other actions can reach it; the
 * map is created on the first start and dropped when the last camera stops.
 */
package com.ixrorix.webcam.foscam;

import android.util.Log;

import com.fos.sdk.FosSdkJNI;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebcamFoscamCamera extends CordovaPlugin {

    public static final int OPNE_VIDEO_SUC = 10;
    public static final int OPNE_VIDEO_FAILED = 11;
    public static final int LOGIN_FAILED = 12;
    public static final int  LOGIN_SUCCESS = 22;
    public static int PORT = 88;
    public static String IP_OR_DNS = "172.16.0.41";
    /**
     * These credentials are static, so all instances of the plugin share them, and each start task
     * overwrites them before it hands them to webcam.start.
     */
    public static String UID = "";
    public static String LOGNAME = "";
    public static String LOGPD ="";
    public static int STREAM_TYPE = 0;
    public static int CONNET_TYPE = 1;
    public static int con_type = CONNET_TYPE;
    public static int vvport = 1;
    /**
     * 1024 * 512 gives 524288, so each plugin instance allocates a 524288-byte snapData array when
     * it is constructed.
     */
    public static Integer dataLen = 1024 * 512;
    public byte[] snapData= new byte[dataLen];

    /**
     * Set to this in startCapture so the nested StartTask can pass the plugin to each new webcam.
     */
    private WebcamFoscamCamera plugin;
    /**
     * Only the most recent startCamera call's context is kept, and sendResult with startCall true
     * writes to it; a second start replaces it for every camera.
     */
    private CallbackContext startCallback;
    /**
     * Holds the latest stopCamera context; sendResult with startCall false writes here, including
     * the "onStopping", "Stopped" and "Deinit" messages.
     */
    private CallbackContext stopCallback;

    private static final int CANVAS_CAMERA = 2;

    /**
     * Maps caller ids to running cameras. It is null before the first start and after the last
     * stop, and the other actions answer "Not started" in that state.
     */
    private HashMap<String, webcam> mapWebcam = null;

    public boolean isRun = false;

    public int OPEN_VIDEO_STATE = -1;
    public int LOGIN_STATE = -3;

    private Integer mPermissionFlag = new Integer(-1);

    private Integer mGetDataLength = new Integer(-1);

    /**
     * Being synchronized, it shares the plugin's monitor with StartTask and StopTask, so a command
     * cannot read mapWebcam while a start or stop task is changing it.
     */
    @Override
    public synchronized boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d("WebcamFoscamCamera","Action call : "+action);

        boolean retour = true;

        // Start and stop only save the callback here and answer later, possibly several times; the
        // other actions answer on the callback they are given.
        if ("startCamera".equals(action)) {
            this.startCallback = callbackContext;
            this.startCapture(args);
        }
        else if ("stopCamera".equals(action)) {
            this.stopCallback = callbackContext;
            this.stopCapture(args);
        }
        else if ("ptzCamera".equals(action)) {
            ptzCommand(args, callbackContext);
        }
        else if ("getPresetList".equals(action)) {
           getPresetList(args, callbackContext);
        }
        else if ("addPreset".equals(action)) {
           addPreset(args, callbackContext);
        }
        else if ("delPreset".equals(action)) {
           delPreset(args, callbackContext);
        }
        else if ("goToPreset".equals(action)) {
           goToPreset(args, callbackContext);
        }
        else if ("getLocalIP".equals(action)) {
           getLocalIP(args, callbackContext);
        }
        else {

            // Returning false tells Cordova that the action is not handled by this plugin.
            retour = false;
        }
        return retour;
    }

    /**
     * Creates the map lazily and returns true only when it was null; calling it again while
     * cameras exist leaves the map as it is.
     */
    private boolean initSdk(){
        boolean isInit = false;
        if (mapWebcam==null){
            mapWebcam = new HashMap<String, webcam>();
            isInit = true;
        }
        return isInit;
    }

    /**
     * Drops the map only when it exists and is empty, so a camera that is still registered keeps
     * it alive; returns true just in that case.
     */
    private boolean deInitSdk(){
        boolean isDeInit = false;
        if (mapWebcam !=null){
            if (mapWebcam.isEmpty()){
                mapWebcam = null;
                isDeInit = true;
            }
        }
        return isDeInit;
    }

    /**
     * The P2P re-init runs at once on the calling thread, while parsing and registration are
     * deferred to a pool thread, so the caller gets its answers through startCallback.
     */
    private void startCapture(final JSONArray args){

        int ret = FosSdkJNI.ReInitP2P();
        Log.d("WebcamFoscamCamera","ReInitP2P "+ret);

        // The local class cannot use this for the outer plugin without qualifying it, so the
        // reference is stored in a field for the webcam constructor.
        plugin = this;
        class StartTask implements Runnable{
            JSONArray args;

            StartTask(JSONArray arg){
                args =arg;
            }

            public void run() {
                // Holds the plugin's lock, as execute and StopTask do, so that mapWebcam and the
                // shared credentials below are used by one start or stop at a time.
                synchronized (WebcamFoscamCamera.this) {
                    Log.d("WebcamFoscamCamera","startCapture");
                    if (mapWebcam==null){
                        initSdk();
                    }
                    // Clearing the shared credentials first stops a value from an earlier start
                    // from carrying over when this call leaves a key out.
                    UID = "";
                    LOGNAME = "";
                    LOGPD = "";
                    // Used as the map key when args is empty or "id" is missing, so two such
                    // starts collide on this one key.
                    String id = "bidon";

                    if (args.length() > 0) {
                        try {
                            JSONObject jsonData = args.getJSONObject(0);
                            String value = jsonData.getString("id");
                            if (value != null) {
                                id = value;
                            }
                            value = jsonData.getString("code");
                            if (value != null) {
                                UID = value;
                            }
                            value = jsonData.getString("login");
                            if (value != null) {
                                LOGNAME = value;
                            }
                            value = jsonData.getString("pwd");
                            if (value != null) {
                                LOGPD = value;
                            }
                        } catch (Exception e) {
                            // getString throws when a key is absent, which ends parsing early; the
                            // values read before it stay. For example, a missing "login" keeps id
                            // and UID but leaves LOGNAME and LOGPD empty, and the start still goes
                            // ahead.
                            Log.d("WebcamFoscamCamera", "Parsing options error : " + e.getMessage());
                        }
                    }
                    // A duplicate id leaves the running camera untouched and only sends an error
                    // carrying that id to startCallback.
                    if(mapWebcam.get(id) != null){
                        sendResult(mapWebcam.get(id),PluginResult.Status.ERROR,"Already Started");
                    }
                    else{
                        webcam webcamTmp = new webcam(id,plugin);
                        // The camera is registered before start runs, so the map already holds its
                        // id while start is in progress.
                        mapWebcam.put(id, webcamTmp);
                        webcamTmp.start(UID, LOGNAME, LOGPD);
                    }
                }
            }
        };

        cordova.getThreadPool().execute(new StartTask(args));
    }


    /**
     * This runs inside execute's lock, so the immediate "onStopping" reply and its map lookup
     * happen on the caller's thread; the removal is left to StopTask.
     */
    private void stopCapture(final JSONArray args){
        // With no args the id stays empty, and StopTask then finds no camera and answers "No
        // WEBCAM".
        String idStopTmp = "";
        if (args.length() > 0) {
          try{
                   JSONObject jsonData=args.getJSONObject(0);
                   String value = jsonData.getString("id");
                    if(value !=null){
                        idStopTmp =value;
                    }
            }
           catch(Exception e){
              // A missing "id" key ends the stop here: no task is queued and stopCallback gets an
              // error with no id.
              sendResult(null,PluginResult.Status.ERROR,"No Id",false);
              return;
            }
        }

        // keepCallback is set by sendResult, so this same stop callback can later also receive
        // "Stopped" or "No WEBCAM" from the task.
        sendResult(mapWebcam != null ? mapWebcam.get(idStopTmp) : null,PluginResult.Status.OK,"onStopping",false);

        class StopTask implements Runnable{
            String  idStop;

            StopTask(String idS){
                idStop=idS;
            }

            public void run() {
                synchronized (WebcamFoscamCamera.this) {
                    try {
                        // For an unknown or empty id, or before any start, w or mapWebcam is null
                        // and this throws. The catch below then answers "No WEBCAM".
                        webcam w = mapWebcam.get(idStop);
                        // The entry is removed only after stop returns; if stop throws, the camera
                        // stays in the map and the catch answers "No WEBCAM".
                        w.stop();
                        mapWebcam.remove(idStop);
                        Log.d("WebcamFoscam", "Stopped " + idStop);
                        sendResult(w, PluginResult.Status.OK, "Stopped", false);
                        // Clearing w means the "Deinit" message is sent without an id field.
                        w=null;
                        // When the last camera is removed, the map is dropped and a second OK
                        // result, "Deinit", follows "Stopped" on the stop callback.
                        if (mapWebcam.isEmpty()) {
                            deInitSdk();
                            sendResult(w, PluginResult.Status.OK, "Deinit", false);
                        }
                    }catch (Exception e){
                        Log.e("WebcamFoscamCamera","StopTask "+e);
                        sendResult(null,PluginResult.Status.ERROR,"No WEBCAM",false);
                    }
                }
            }
        };

        cordova.getThreadPool().execute(new StopTask(idStopTmp));

    }

    /**
     * When args is present, both "id" and "ptz" must parse or the call returns early, so
     * commandPTZ receives a parsed value and never the -1 default.
     */
    private void ptzCommand(final JSONArray args, final CallbackContext   callbackContext){
        try{
            String idTmp  = "";
            int cmd = -1;
            if (args.length() > 0) {
                try{
                    JSONObject jsonData=args.getJSONObject(0);
                    String value = jsonData.getString("id");
                    if(value !=null){
                        idTmp =value;
                    }
                    value = jsonData.getString("ptz");
                    if(value !=null){
                        // A non-numeric "ptz" string throws NumberFormatException, which the inner
                        // catch reports as "No Id" plus the exception text.
                        cmd = Integer.parseInt(value);
                    }
                }
                catch(Exception e){
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id "+e));
                    return;
                }
            }

            // Checks run in order: empty id, then no map, then unknown id, so with no args the
            // reply is "No Id" even before any start.
            if(idTmp.equals("")){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id"));
            }
            else if(mapWebcam ==null){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"Not started"));
            }
            else {
                webcam w = mapWebcam.get(idTmp);
                if (w != null) {
                    // The OK reply only echoes the id; whatever commandPTZ does with the command
                    // is not reflected in the result.
                    w.commandPTZ(cmd);
                    JSONObject jo = new JSONObject();
                    jo.put("id", w.myId);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
                }
                else {
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No WEBCAM"));
                }
            }
        }catch(Exception e){
            // An exception here, such as from building the reply JSON, is only logged, and the
            // callback gets no answer.
            Log.e("WebcamFoscamCamera","ptzCommand "+e);
        }

    }

    /**
     * Same flow as ptzCommand, with the "preset" string passed to webcam.addPreset; without the
     * key the call returns early with a "No Id" error.
     */
    private void addPreset(final JSONArray args, final CallbackContext   callbackContext){
        try{
            String idTmp  = "";
            String presetName = "";
            if (args.length() > 0) {
                try{
                    JSONObject jsonData=args.getJSONObject(0);
                    String value = jsonData.getString("id");
                    if(value !=null){
                        idTmp =value;
                    }
                    value = jsonData.getString("preset");
                    if(value !=null){
                        presetName = value;
                    }
                }
                catch(Exception e){
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id "+e));
                    return;
                }
            }

            if(idTmp.equals("")){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id"));
            }
            else if(mapWebcam ==null){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"Not started"));
            }
            else {
                webcam w = mapWebcam.get(idTmp);
                if (w != null) {
                    w.addPreset(presetName);
                    JSONObject jo = new JSONObject();
                    jo.put("id", w.myId);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
                }
                else {
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No WEBCAM"));
                }
            }
        }catch(Exception e){
            Log.e("WebcamFoscamCamera","addPreset "+e);
        }

    }

    /**
     * Same parse-and-lookup flow as addPreset, but it calls webcam.delPreset with the given name.
     */
    private void delPreset(final JSONArray args, final CallbackContext   callbackContext){
        try{
            String idTmp  = "";
            String presetName = "";
            if (args.length() > 0) {
                try{
                    JSONObject jsonData=args.getJSONObject(0);
                    String value = jsonData.getString("id");
                    if(value !=null){
                        idTmp =value;
                    }
                    value = jsonData.getString("preset");
                    if(value !=null){
                        presetName = value;
                    }
                }
                catch(Exception e){
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id "+e));
                    return;
                }
            }

            if(idTmp.equals("")){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id"));
            }
            else if(mapWebcam ==null){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"Not started"));
            }
            else {
                webcam w = mapWebcam.get(idTmp);
                if (w != null) {
                    w.delPreset(presetName);
                    JSONObject jo = new JSONObject();
                    jo.put("id", w.myId);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
                }
                else {
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No WEBCAM"));
                }
            }
        }catch(Exception e){
            Log.e("WebcamFoscamCamera","addPreset "+e);
        }

    }

    /**
     * Same parse-and-lookup flow as addPreset, but it calls webcam.goToPreset with the given name.
     */
    private void goToPreset(final JSONArray args, final CallbackContext   callbackContext){
        try{
            String idTmp  = "";
            String presetName = "";
            if (args.length() > 0) {
                try{
                    JSONObject jsonData=args.getJSONObject(0);

                    String value = jsonData.getString("id");
                    if(value !=null){
                        idTmp =value;
                    }
                    value = jsonData.getString("preset");
                    if(value !=null){
                        presetName = value;
                    }
                }
                catch(Exception e){
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id "+e));
                    return;
                }
            }

            if(idTmp.equals("")){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id"));
            }
            else if(mapWebcam ==null){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"Not started"));
            }
            else {
                webcam w = mapWebcam.get(idTmp);
                if (w != null) {
                    w.goToPreset(presetName);
                    JSONObject jo = new JSONObject();
                    jo.put("id", w.myId);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
                }
                else {
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No WEBCAM"));
                }
            }
        }catch(Exception e){
            Log.e("WebcamFoscamCamera","addPreset "+e);
        }

    }


    /**
     * Needs only "id"; it answers with the camera's id and its preset names as a JSON array.
     */
    private void getPresetList(final JSONArray args, final CallbackContext   callbackContext){
        try{
            String idTmp  = "";
            if (args.length() > 0) {
                try{
                    JSONObject jsonData=args.getJSONObject(0);
                    String value = jsonData.getString("id");
                    if(value !=null){
                        idTmp =value;
                    }
                }
                catch(Exception e){
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id "+e));
                    return;
                }
            }

            if(idTmp.equals("")){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id"));
            }
            else if(mapWebcam ==null){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"Not started"));
            }
            else {
                webcam w = mapWebcam.get(idTmp);
                if (w != null) {
                    String[] list = w.getPresetList();

                    JSONObject jo = new JSONObject();
                    jo.put("id", w.myId);
                    // A null list from the camera becomes the "List error" reply, which does not
                    // include the id.
                    if(list !=null) {
                        jo.put("list", new JSONArray(list));
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
                    }
                    else{
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "List error"));
                    }
                }
                else {
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No WEBCAM"));
                }
            }
        }catch(Exception e){
            Log.e("WebcamFoscamCamera","addPreset "+e);
        }

    }


    /**
     * Needs only "id"; the reply holds the camera id and the string returned by webcam.getLocalIP.
     */
    private void getLocalIP(final JSONArray args, final CallbackContext   callbackContext){
        try{
            String idTmp  = "";
            if (args.length() > 0) {
                try{
                    JSONObject jsonData=args.getJSONObject(0);

                    String value = jsonData.getString("id");
                    if(value !=null){
                        idTmp =value;
                    }
                }
                catch(Exception e){
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id "+e));
                    return;
                }
            }

            if(idTmp.equals("")){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No Id"));
            }
            else if(mapWebcam ==null){
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"Not started"));
            }
            else {
                webcam w = mapWebcam.get(idTmp);
                if (w != null) {
                    String  ip = w.getLocalIP();
                    JSONObject jo = new JSONObject();
                    jo.put("id", w.myId);
                    // With org.json, putting a null value removes the key, so a null IP gives a
                    // reply that has only "id".
                    jo.put("ip", ip);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
                }
                else {
                    callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR,"No WEBCAM"));
                }
            }
        }catch(Exception e){
            Log.e("WebcamFoscamCamera","addPreset "+e);
        }

    }


    /**
     * Defaults to the start callback, so a webcam calling this reports on the startCamera context.
     */
    public void sendResult(final webcam w,PluginResult.Status s,String msg){
        sendResult(w,s,msg,true);
    }

    /**
     * Wraps the text as {"msg": msg}; for example, "Stopped" for camera "cam1" becomes
     * {"msg":"Stopped","id":"cam1"}.
     */
    public void sendResult(final webcam w,PluginResult.Status s,String msg,boolean startCall){
        try{
            JSONObject jo = new JSONObject();
            jo.put("msg",msg);
            sendResult(w,s,jo,startCall);
        }catch(Exception e){

        }
    }

    public void sendResult(final webcam w,PluginResult.Status s,JSONObject jo){
        sendResult(w,s,jo,true);
    }

    /**
     * When w is given, its id is added so the web side can tell cameras apart on the one shared
     * callback; any exception, including a callback that was never set, is swallowed without a
     * result being sent.
     */
    public void sendResult(final webcam w,PluginResult.Status s,JSONObject jo,boolean startCall){
        try{
            if(w!=null) {
                jo.put("id", w.myId);
            }
            PluginResult result = new PluginResult(s,jo);
            // Keeping the callback open lets one start or stop context receive a stream of results
            // instead of only the first.
            result.setKeepCallback(true);
            if(startCall){
                startCallback.sendPluginResult(result);
            }
            else {
                stopCallback.sendPluginResult(result);
            }
        }catch (Exception e){

        }
    }

}
