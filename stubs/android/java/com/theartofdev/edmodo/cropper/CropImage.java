/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImage (android-image-cropper, not served by Maven).
 * The picker is a chooser over ACTION_GET_CONTENT image/* (no camera capture), and the crop is
 * CropImageActivity: the centred square of the picked image, at least the minimum size asked.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;

public final class CropImage {
	public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
	public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
	public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011;
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String EXTRA_MIN_SIZE = "CROP_IMAGE_EXTRA_MIN_SIZE";
	static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	public static void startPickImageActivity(Activity activity) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
	}

	public static Uri getPickImageResultUri(Context context, Intent data) {
		return data == null ? null : data.getData();
	}

	/**
	 * The picker takes no photo, so it never needs the camera.
	 */
	public static boolean isExplicitCameraPermissionRequired(Context context) {
		return false;
	}

	/**
	 * True when the image cannot be read without the READ_EXTERNAL_STORAGE permission.
	 */
	public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return false;
		try {
			context.getContentResolver().openInputStream(uri).close();
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/**
	 * @return the result CropImageActivity gave, or null when there is none (e.g. cancelled).
	 */
	public static ActivityResult getActivityResult(Intent data) {
		return data == null ? null : (ActivityResult) data.getSerializableExtra(EXTRA_RESULT);
	}

	/**
	 * Rotation, auto zoom, aspect ratio and guidelines are options of the interactive cropper: the
	 * stand-in always crops the centred square, so it ignores them.
	 */
	public static final class ActivityBuilder {
		private final Uri source;
		private int minSize;

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		public ActivityBuilder setAllowRotation(boolean allowRotation) {
			return this;
		}

		public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
			return this;
		}

		public ActivityBuilder setMinCropResultSize(int minWidth, int minHeight) {
			minSize = Math.max(minWidth, minHeight);
			return this;
		}

		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			return this;
		}

		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			return this;
		}

		public void start(Activity activity) {
			Intent intent = new Intent(activity, CropImageActivity.class)
					.putExtra(EXTRA_SOURCE, source)
					.putExtra(EXTRA_MIN_SIZE, minSize);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static class ActivityResult implements Serializable {
		private final String uri;
		private final Exception error;

		ActivityResult(Uri uri, Exception error) {
			this.uri = uri == null ? null : uri.toString();
			this.error = error;
		}

		public Uri getUri() {
			return uri == null ? null : Uri.parse(uri);
		}

		public Exception getError() {
			return error;
		}
	}
}
