// Stand-in for the camera maker's SDK (com.fos.sdk): the camera's address, filled by FosSdkJNI.GetIpInfo.
package com.fos.sdk;

public class IPInfo {
	public String ip;
}
