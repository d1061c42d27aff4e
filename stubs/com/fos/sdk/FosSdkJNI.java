// Stand-in for the camera maker's native SDK (com.fos.sdk) and the camera it reaches: a simulated
// pan/tilt camera in this process. Each frame is a plain picture in RGBA bytes, as a device's
// Bitmap takes them: a red square on a white background, placed by the pan and tilt. The camera's
// account and address are settings: the system properties fos.user (default admin), fos.password
// (default camera1) and fos.ip (default 127.0.0.1). Every call answers 0 on success, or one of the
// ERR_ codes below.
package com.fos.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps sessions by handle, as Create2 returns them, and cameras by uid, so sessions opened on one
 * uid share the same pan, tilt and presets; an empty or null uid gives handle 0 and makes no
 * session. A session must pass Login before any call other than Login, Logout and Release
 * succeeds, and must pass OpenVideo before GetVideoData gives frames. GetVideoData releases the
 * class lock while it sleeps until the session's next frame time, which moves FRAME_MS later on
 * each call. It then draws the square offset from the centre by pan or tilt times STEP: with pan
 * 2, the left edge is 40 + 8 - 8 = 40.
 */
public class FosSdkJNI {
	public static final int ERR_HANDLE = -1;
	public static final int ERR_ACCOUNT = 1;
	public static final int ERR_NOT_LOGGED_IN = 2;
	public static final int ERR_NO_VIDEO = 3;
	public static final int ERR_NO_PRESET = 4;
	public static final int ERR_COMMAND = 5;

	public static final int WIDTH = 80, HEIGHT = 60, SQUARE = 16, STEP = 4;
	public static final long FRAME_MS = 100;

	/** One camera, found by its uid; its pan, tilt and presets outlive the sessions on it. */
	static class Camera {
		int pan, tilt;
		final Map<String, int[]> presets = new LinkedHashMap<String, int[]>();
	}

	static class Session {
		Camera camera;
		String user, pwd;
		boolean loggedIn, videoOpen;
		long nextFrame;
	}

	private static final Map<String, Camera> cameras = new HashMap<String, Camera>();
	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static int lastHandle = 0;

	public static int ReInitP2P() {
		return 0;
	}

	public static synchronized int Create2(String ip, String ddns, String uid, String user,
			String pwd, int webPort, int mediaPort, int httpsPort, int onvifPort, String mac,
			int productType, int conType) {
		if (uid == null || uid.isEmpty())
			return 0;
		Session s = new Session();
		s.camera = cameras.get(uid);
		if (s.camera == null) {
			s.camera = new Camera();
			cameras.put(uid, s.camera);
		}
		s.user = user;
		s.pwd = pwd;
		sessions.put(++lastHandle, s);
		return lastHandle;
	}

	public static synchronized int Login(int handle, Integer permission, int timeout) {
		Session s = sessions.get(handle);
		if (s == null)
			return ERR_HANDLE;
		s.loggedIn = System.getProperty("fos.user", "admin").equals(s.user)
				&& System.getProperty("fos.password", "camera1").equals(s.pwd);
		return s.loggedIn ? 0 : ERR_ACCOUNT;
	}

	public static synchronized int OpenVideo(int handle, int stream, int timeout) {
		Session s = sessions.get(handle);
		int r = check(s);
		if (r == 0)
			s.videoOpen = true;
		return r;
	}

	/** Waits for the camera's next frame (FRAME_MS apart) and fills frame with it. */
	public static int GetVideoData(int handle, FrameData frame, int timeout) {
		long wait;
		synchronized (FosSdkJNI.class) {
			Session s = sessions.get(handle);
			int r = check(s);
			if (r != 0)
				return r;
			if (!s.videoOpen || frame == null)
				return ERR_NO_VIDEO;
			long now = System.currentTimeMillis();
			s.nextFrame = Math.max(s.nextFrame, now);
			wait = s.nextFrame - now;
			s.nextFrame += FRAME_MS;
		}
		try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
			return ERR_NO_VIDEO;
		}
		synchronized (FosSdkJNI.class) {
			Session s = sessions.get(handle);
			if (s == null || !s.videoOpen)
				return ERR_NO_VIDEO;
			int n = WIDTH * HEIGHT * 4;
			if (frame.data == null || frame.data.length < n)
				frame.data = new byte[n];
			int left = WIDTH / 2 + s.camera.pan * STEP - SQUARE / 2;
			int top = HEIGHT / 2 + s.camera.tilt * STEP - SQUARE / 2;
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					boolean in = x >= left && x < left + SQUARE && y >= top && y < top + SQUARE;
					int i = (y * WIDTH + x) * 4;
					frame.data[i] = (byte) 255;
					frame.data[i + 1] = (byte) (in ? 0 : 255);
					frame.data[i + 2] = (byte) (in ? 0 : 255);
					frame.data[i + 3] = (byte) 255;
				}
			}
			frame.len = n;
			frame.picWidth = WIDTH;
			frame.picHeight = HEIGHT;
			return 0;
		}
	}

	/** cmd: 0 up, 1 down, 2 left, 3 right, 4 left-up, 5 left-down, 6 right-up, 7 right-down, 8 centre, 9 stop. */
	public static synchronized int PtzCmd(int handle, int cmd, int timeout) {
		Session s = sessions.get(handle);
		int r = check(s);
		if (r != 0)
			return r;
		if (cmd < 0 || cmd > 9)
			return ERR_COMMAND;
		Camera c = s.camera;
		if (cmd == 8) {
			c.pan = 0;
			c.tilt = 0;
		} else if (cmd != 9) {
			int[] pan = { 0, 0, -1, 1, -1, -1, 1, 1 };
			int[] tilt = { -1, 1, 0, 0, -1, 1, -1, 1 };
			c.pan = Math.max(-7, Math.min(7, c.pan + pan[cmd]));
			c.tilt = Math.max(-5, Math.min(5, c.tilt + tilt[cmd]));
		}
		return 0;
	}

	public static synchronized int PTZGetPresetPointList(int handle, int timeout, ResetPointList list) {
		Session s = sessions.get(handle);
		int r = check(s);
		if (r == 0)
			list.pointName = new ArrayList<String>(s.camera.presets.keySet()).toArray(new String[0]);
		return r;
	}

	public static synchronized int PTZAddPresetPoint(int handle, String name, int timeout, ResetPointList list) {
		Session s = sessions.get(handle);
		int r = check(s);
		if (r != 0)
			return r;
		s.camera.presets.put(name, new int[] { s.camera.pan, s.camera.tilt });
		return PTZGetPresetPointList(handle, timeout, list);
	}

	public static synchronized int PTZDelPresetPoint(int handle, String name, int timeout, ResetPointList list) {
		Session s = sessions.get(handle);
		int r = check(s);
		if (r != 0)
			return r;
		if (s.camera.presets.remove(name) == null)
			return ERR_NO_PRESET;
		return PTZGetPresetPointList(handle, timeout, list);
	}

	public static synchronized int PTZGoToPresetPoint(int handle, String name, int timeout) {
		Session s = sessions.get(handle);
		int r = check(s);
		if (r != 0)
			return r;
		int[] place = s.camera.presets.get(name);
		if (place == null)
			return ERR_NO_PRESET;
		s.camera.pan = place[0];
		s.camera.tilt = place[1];
		return 0;
	}

	public static synchronized int GetIpInfo(int handle, int timeout, IPInfo info) {
		int r = check(sessions.get(handle));
		if (r == 0)
			info.ip = System.getProperty("fos.ip", "127.0.0.1");
		return r;
	}

	public static synchronized int Logout(int handle, int timeout) {
		Session s = sessions.get(handle);
		if (s == null)
			return ERR_HANDLE;
		s.loggedIn = false;
		s.videoOpen = false;
		return 0;
	}

	public static synchronized int Release(int handle) {
		return sessions.remove(handle) == null ? ERR_HANDLE : 0;
	}

	private static int check(Session s) {
		if (s == null)
			return ERR_HANDLE;
		return s.loggedIn ? 0 : ERR_NOT_LOGGED_IN;
	}
}
