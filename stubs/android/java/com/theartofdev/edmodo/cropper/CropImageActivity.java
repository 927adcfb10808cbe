/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (android-image-cropper, not served by
 * Maven). It shows nothing: it crops the centred square of the source image, scales it up to the
 * minimum size if smaller, writes it as a PNG in the cache dir and returns its Uri (RESULT_OK), or
 * the error with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CropImage.ActivityResult result;
		try {
			result = new CropImage.ActivityResult(crop((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE),
					getIntent().getIntExtra(CropImage.EXTRA_MIN_SIZE, 0)), null);
			setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
		} catch (Exception e) {
			result = new CropImage.ActivityResult(null, e);
			setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
		}
		finish();
	}

	private Uri crop(Uri source, int minSize) throws IOException {
		Bitmap image;
		try (InputStream in = getContentResolver().openInputStream(source)) {
			image = BitmapFactory.decodeStream(in);
		}
		if (image == null)
			throw new IOException("Unable to read the image " + source);
		int side = Math.min(image.getWidth(), image.getHeight());
		Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
		if (side < minSize)
			square = Bitmap.createScaledBitmap(square, minSize, minSize, true);
		File file = File.createTempFile("cropped", ".png", getCacheDir());
		try (OutputStream out = new FileOutputStream(file)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}
}
