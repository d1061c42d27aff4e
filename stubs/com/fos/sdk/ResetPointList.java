// Stand-in for the camera maker's SDK (com.fos.sdk): the names of a camera's preset points.
package com.fos.sdk;

public class ResetPointList {
	public String[] pointName;
}
