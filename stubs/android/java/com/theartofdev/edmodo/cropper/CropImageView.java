/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (android-image-cropper, not served by
 * Maven): only the Guidelines option the app passes to CropImage.ActivityBuilder.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
	public enum Guidelines {
		OFF, ON_TOUCH, ON
	}
}
