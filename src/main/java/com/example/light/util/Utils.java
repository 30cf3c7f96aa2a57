/*
 * Computes a touch point's angle about a centre; since screen y grows downward, a point straight
 * below the centre gives atan2(positive, 0) = 90.
 */
package com.example.light.util;

public class Utils {

	/**
	 * The angle in degrees, from -180 to 180, of the point (x, y) around the centre, clockwise
	 * on screen from the positive x axis.
	 */
	public static float getAngle(float centerX, float centerY, float x, float y) {
		return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
	}
}
