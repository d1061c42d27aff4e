/*
 * Runs one camera session through the native FosSdkJNI calls for a Cordova plugin. start creates a
 * handle, logs in and opens video on the Cordova thread pool, and reports each outcome through
 * mainPlugin.sendResult. On success a DrawThread polls frames, turns each into a base64 JPEG data
 * URI and sends it the same way. stop ends the draw loop and joins its thread, then logs out and
 * releases the handle. The PTZ and preset methods all act on the handle that start stores, and PTZ
 * commands are only queued once video has opened.
 */
package com.ixrorix.webcam.foscam;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;
import com.fos.sdk.IPInfo;
import com.fos.sdk.ResetPointList;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class webcam {
	public int dlen = 0;
	private FrameData videoData = null;
	private ByteBuffer buffer = null;
	/**
	 * Volatile because a caller thread writes it and the draw thread reads it as its loop
	 * condition.
	 */
	private volatile boolean isDraw = false;
	private Bitmap mBit = null;
	/**
	 * Any value not above zero counts as no handle, since start only goes on when Create2 returns
	 * a positive number.
	 */
	private int mHandlerNo = -3;
	private WebcamFoscamCamera mainPlugin = null;
	private Integer mPermissionFlag = new Integer(-1);
	private int OPEN_VIDEO_STATE = -1;
	private int LOGIN_STATE = -3;
	public boolean isReceiveData = false;
	public int con_type = 1;
	public int PORT = 88;
	public String IP_OR_DNS = "172.16.0.41";
	public String UID = "YOUR_CAMERA_UID";
	public String LOGNAME = "admin";
	public String LOGPD = "YOUR_PASSWORD";

	private ResetPointList presetList = null;
	private webcam _this = null;
	public String myId;
	private DrawThread mDrawThread;

	public webcam(String id, WebcamFoscamCamera wfc) {
		_this = this;
		mainPlugin = wfc;
		myId = id;
		mBit = null;
		videoData = new FrameData();
		mDrawThread = new DrawThread();
	}

	/**
	 * Returns at once after storing the credentials in the public fields, so the caller learns the
	 * outcome only through sendResult from a pool thread.
	 */
	public void start(String UID, String LOGNAME, String LOGPD) {
		this.UID = UID;
		this.LOGNAME = LOGNAME;
		this.LOGPD = LOGPD;
		mainPlugin.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// Overrides the field's default of 1 before Create2 reads it.
					con_type = 0;
					Log.d("WebcamFoscam", "After Init");
					mHandlerNo = FosSdkJNI.Create2("", "", _this.UID,
							_this.LOGNAME, _this.LOGPD, _this.PORT, _this.PORT,
							_this.PORT, _this.PORT, "", 0, _this.con_type);
					// A zero or negative handle skips login and is reported as "Create failed".
					if (mHandlerNo > 0) {
						LOGIN_STATE = FosSdkJNI.Login(mHandlerNo,
								mPermissionFlag, 3000);
						Log.i("jerry",
								"Login State == " + LOGIN_STATE
										+ "privileg == "
										+ String.valueOf(mPermissionFlag));
						// Only login result 0 goes on to open video; any other code is sent back
						// as an error, with the code under the LOGIN_FAILED key.
						switch (LOGIN_STATE) {

						case 0:
							OPEN_VIDEO_STATE = FosSdkJNI.OpenVideo(mHandlerNo,
									1, 1000);
							// isReceiveData is set before drawing starts, so commandPTZ accepts
							// commands from the moment frames begin.
							if (OPEN_VIDEO_STATE == 0) {
								isReceiveData = true;
								_this.startDraw();
								_this.mainPlugin.sendResult(_this,
										PluginResult.Status.OK, "Started");
							} else {
								JSONObject returnInfo = new JSONObject();
								returnInfo.put("msg", "Open video error "
										+ OPEN_VIDEO_STATE);
								returnInfo.put("OPEN_VIDEO_STATE",
										OPEN_VIDEO_STATE);
								_this.mainPlugin.sendResult(_this,
										PluginResult.Status.ERROR, returnInfo);
							}
							Log.i("jerry", "OPEN_VIDEO_STATE------->"
									+ OPEN_VIDEO_STATE);

							break;

						default:
							Log.d("CanvasCamera", "LOGIN_FAILED: "
									+ LOGIN_STATE);
							JSONObject returnInfo = new JSONObject();
							returnInfo.put("msg", "Open login " + LOGIN_STATE);
							returnInfo.put("LOGIN_FAILED", LOGIN_STATE);
							_this.mainPlugin.sendResult(_this,
									PluginResult.Status.ERROR, returnInfo);

							break;
						}
					} else {
						Log.i("sdk", "create failed!");
						_this.mainPlugin.sendResult(_this,
								PluginResult.Status.ERROR, "Create failed");
					}
				} catch (Exception e) {
					Log.e("webcam", "start " + e);
					_this.mainPlugin.sendResult(_this,
							PluginResult.Status.ERROR, "Start error " + e);
				}
			}
		});

	}

	private void startDraw() {
		// A Thread can be started only once, so this check avoids a second start while it runs.
		// Set before the start, or the new thread can see false and end at once.
		isDraw = true;
		if (!mDrawThread.isAlive())
			mDrawThread.start();
	}

	/**
	 * stopDraw joins the draw thread before Logout and Release, so GetVideoData is never called on
	 * a handle that has already been released.
	 */
	public void stop() {
		isReceiveData = false;
		stopDraw();

		FosSdkJNI.Logout(mHandlerNo, 1000);
		FosSdkJNI.Release(mHandlerNo);

	}

	private void stopDraw() {
		isDraw = false;
		if (mDrawThread != null) {
			// Retries the join after each interruption and discards the interrupt, so the loop
			// exits only once the thread has ended.
			while (true)
				try {
					mDrawThread.join();
					break;
				} catch (InterruptedException e) {
				}
		}
		// Cleared only once the draw thread has ended, as it reads videoData until then.
		if (videoData != null) {
			videoData.data = null;
			videoData = null;
		}
	}

	/**
	 * 画图线程
	 */
	class DrawThread extends Thread {
		@Override
		public void run() {
			while (isDraw) {
				try {
					dlen = FosSdkJNI.GetVideoData(mHandlerNo, videoData, 2);
					// A frame with len 0 is skipped, and the loop sleeps 5 ms before polling
					// again.
					if (videoData.len > 0) {
						buffer = ByteBuffer.wrap(videoData.data);
						// The Bitmap is rebuilt only when the frame size changes.
						// copyPixelsFromBuffer needs width*height*4 bytes for ARGB_8888, so a
						// 640x480 frame needs 1,228,800 bytes.
						if (mBit == null
								|| mBit.getWidth() != videoData.picWidth
								|| mBit.getHeight() != videoData.picHeight) {
							mBit = Bitmap
									.createBitmap(videoData.picWidth,
											videoData.picHeight,
											Bitmap.Config.ARGB_8888);
						}
						mBit.copyPixelsFromBuffer(buffer);
						((Buffer) buffer).rewind();
						JSONObject returnInfo = new JSONObject();
						ByteArrayOutputStream blob = new ByteArrayOutputStream();
						synchronized (mBit) {
							mBit.compress(Bitmap.CompressFormat.JPEG, 85,
									blob);
							String base64String = Base64.encodeToString(
									blob.toByteArray(), Base64.NO_WRAP);
							returnInfo.put("imageURI",
									"data:image/jpg;base64," + base64String);

							// isDraw is checked again here, so a frame being encoded while stop
							// runs is dropped rather than sent.
							if (isDraw)
								mainPlugin.sendResult(_this,
										PluginResult.Status.OK, returnInfo);

						}
					}

				} catch (Exception ex) {
					// A failing frame is only printed, and the loop keeps polling.
					ex.printStackTrace();
				}
				SystemClock.sleep(5);
			}
		}
	}

	public boolean isPTZable() {
		return isReceiveData;
	}

	/**
	 * Commands are dropped silently until video has opened, and the command code is passed to
	 * PtzCmd unchanged.
	 */
	public void commandPTZ(int cmd) {
		if (isReceiveData) {
			mainPlugin.cordova.getThreadPool().execute(new PtzTask(cmd));
		}

	}

	class PtzTask implements Runnable {
		int cmd;

		PtzTask(int c) {
			cmd = c;
		}

		public void run() {
			FosSdkJNI.PtzCmd(mHandlerNo, cmd, 50);
		}
	}

	/**
	 * 获取预置位list
	 */
	public String[] getPresetList() {
		String[] ss = null;
		try {
			// Fetched once and cached. Later calls return the cached names, and null is returned
			// on failure, which is not cached, so the next call fetches again.
			if (presetList == null) {
				presetList = new ResetPointList();
				
				int r = FosSdkJNI
						.PTZGetPresetPointList(mHandlerNo, 50, presetList);
				if (r != 0) {
					Log.d("getPresetList", "FAILED " + r);
					presetList = null;
					return ss;
				}
			}
			// Returns the cached presetList.pointName array itself, so the caller shares it with
			// later calls.
			ss = presetList.pointName;
		} catch (Exception e) {
			Log.d("getPresetList ERROR", e.toString());
		}

		return ss;
	}

	/**
	 * 新增一个 预置位
	 */
	public void addPreset(String presetName) {
		// Deleting first makes adding an existing name replace it, and delPreset also loads
		// presetList before it is passed below.
		delPreset(presetName);
		int r;
		// A failure is only logged, and the caller gets no result either way.
		r = FosSdkJNI.PTZAddPresetPoint(mHandlerNo, presetName, 50, presetList);
		if (r != 0) {
			Log.d("addPreset", "FAILED " + r);
			return;
		}

	}

	/**
	 * 删除一个预置位
	 */
	public void delPreset(String presetName) {
		this.getPresetList();
		int r = FosSdkJNI.PTZDelPresetPoint(mHandlerNo, presetName, 50,
				presetList);
		if (r != 0) {
			Log.d("delPreset", "FAILED " + r);
			return;
		}
	}

	/**
	 * 跳转到预置位
	 */
	public void goToPreset(String presetName) {
		// Unlike add and delete, this call does not use or load presetList.
		int r = FosSdkJNI.PTZGoToPresetPoint(mHandlerNo, presetName, 50);
		if (r != 0) {
			Log.d("goToPreset", "FAILED " + r);
			return;
		}
	}

	/**
	 * 获取当前登录ip
	 */
	public String getLocalIP() {
		// A native failure and an exception both yield an empty string, so callers cannot tell
		// them apart.
		try {
			IPInfo infoIP = new IPInfo();
			int r = FosSdkJNI.GetIpInfo(mHandlerNo, 50, infoIP);
			if (r != 0) {
				Log.d("getLocalIP", "FAILED " + r);
				return "";
			}
			return infoIP.ip;
		} catch (Exception e) {
			Log.d("getLocalIP", "ERROR " + e.toString());
			return "";
		}

	}
}
