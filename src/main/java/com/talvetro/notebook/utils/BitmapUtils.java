package com.talvetro.notebook.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {

	/**
	 * Decodes the image scaled so that its longer side is at most maxSize pixels. Returns null
	 * when the file can't be decoded.
	 */
	public static Bitmap getThumbnail(File file, int maxSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int longest = Math.max(opts.outWidth, opts.outHeight);
		if (longest <= 0)
			return null;

		// 先按2的幂缩小解码，再精确缩放
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (longest / (opts.inSampleSize * 2) >= maxSize)
			opts.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		if (bitmap == null)
			return null;

		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (Math.max(w, h) <= maxSize)
			return bitmap;
		float scale = (float) maxSize / Math.max(w, h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
	}
}
