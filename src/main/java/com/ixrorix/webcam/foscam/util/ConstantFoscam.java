package com.ixrorix.webcam.foscam.util;

public class ConstantFoscam {
	/*
	 * 上下左右 左上 左下 右上 右下
	 */
	public static enum PTZ {
		/**
		 * Ordinals follow the declaration order, so inserting a constant shifts every later one.
		 */
		UP, DOWN, LEFT, RIGHT, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN, CENTER, STOP
	}

}
