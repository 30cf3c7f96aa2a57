/*
 * Wraps a Bitmap in a BitmapDrawable so it can be used where a Drawable is expected.
 */
package com.example.light.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtil {

	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}
}
