// Stand-in for the camera maker's SDK (com.fos.sdk): one video frame, filled by FosSdkJNI.GetVideoData.
package com.fos.sdk;

public class FrameData {
	public byte[] data;
	public int len;
	public int picWidth;
	public int picHeight;
}
