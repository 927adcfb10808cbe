package com.teltetro.android.auth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.dao.util.Ln;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * Base for screens that let the user pick an image and crop it. Storage or camera permission is
 * requested when needed. The cropped URI goes to onImageChosen.
 */
public abstract class AbstractImageActivity extends TeltetroActivity {

	/**
	 * Used for photo taking.
	 */
	private Uri mCropImageUri;

	/**
	 * Display a message to the user after a failed attempt to fetch picture during the registration phase.
	 */
	protected void displayImageError() {
		Toast.makeText(this, R.string.profile_dialog_no_pick, Toast.LENGTH_SHORT).show();
	}

	/**
	 * When the cropping activity has been launched, we get the return values here.
	 */
	private void handleCropResult(final int resultCode, final Intent data) {
		final CropImage.ActivityResult result = CropImage.getActivityResult(data);
		// Only success and crop errors are handled. Any other result code, such as a cancel, is
		// ignored.
		if (resultCode == RESULT_OK) {
			onImageChosen(result.getUri());
		} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
			final Exception error = result.getError();
			Ln.e(error,"Error cropping image:");
			Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * When the image picker activity has been launched, we get the image URI here.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
			final Uri imageUri = CropImage.getPickImageResultUri(this, data);
			// The URI is kept so the crop can resume after storage permission is granted in
			// onRequestPermissionsResult.
			if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
				// request permissions and handle the result in onRequestPermissionsResult()
				mCropImageUri = imageUri;
				// Runtime permission requests exist only from API 23. Below that, nothing is
				// requested on this path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
				}
			} else {
				startCropImageActivity(imageUri);
			}
		} else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			handleCropResult(resultCode, data);
		}
	}

	/**
	 * Handle permission requests.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,@NonNull final String[] permissions, @NonNull final int[] grantResults) {
		if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
			// Empty grantResults means the request was interrupted, and it is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				CropImage.startPickImageActivity(this);
			} else {
				Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
			// The crop starts only when a URI was saved before the permission request.
			if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCropImageActivity(mCropImageUri);
			} else {
				Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ask the user to pick an image, requesting the camera permission first when needed.
	 */
	protected void requestImage() {
		try {
			// When camera permission is required, the picker starts only after the grant, from
			// onRequestPermissionsResult.
			if (CropImage.isExplicitCameraPermissionRequired(this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
				}
			} else {
				CropImage.startPickImageActivity(this);
				Ln.v("Requesting image...");
			}
		} catch (final Exception e) {
			Ln.e(e,"Error: ");
		}
	}

	abstract void onImageChosen(Uri imageUri);

	/**
	 * Starting the cropping activity.
	 */
	private void startCropImageActivity(final Uri imageUri) {
		Ln.v("Cropping %s...", imageUri);
		final Uri out = Uri.fromFile(new File(getCacheDir(), "cropped"));
		// The crop is square, with a fixed aspect ratio, and at least 512x512.
		CropImage
				.activity(imageUri)
				.setAllowRotation(true)
				.setAutoZoomEnabled(true)
				.setMinCropResultSize(512, 512)
				.setFixAspectRatio(true)
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

}
