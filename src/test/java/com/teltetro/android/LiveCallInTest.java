package com.teltetro.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.player.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calling in to the live show, with the phone permission refused, then given. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveCallInTest extends LiveRadioBase {

	@Test
	public void callsTheShowOnceThePermissionIsGiven() throws Exception {
		open(null);
		waitState(States.PLAYING_LIVE);
		StartApp.waitFor(() -> string(R.string.participate_participate).equals(liveText(R.id.element_action_button)), 30000);

		// Refused: the not-allowed message, and no call.
		ShadowActivity.PermissionsRequest request = participate();
		shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		StartApp.settle();
		assertTrue(StartApp.texts(StartApp.dialog().getWindow().getDecorView()).contains(string(R.string.not_allowed)));
		assertNull(call());
		StartApp.dialog().dismiss();

		// Given: the phone calls the French number with the show's queue code.
		request = participate();
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("tel:+33199001234;17", call().getData().toString());
	}

	/** The call the app started, if any (the system's permission screen is started too). */
	private Intent call() {
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
			if (Intent.ACTION_CALL.equals(i.getAction()))
				return i;
		return null;
	}

	/** Taps the participate button and OK in its dialog: the app asks for the phone permission. */
	private ShadowActivity.PermissionsRequest participate() {
		liveTab().findViewById(R.id.element_action_button).performClick();
		StartApp.waitFor(() -> StartApp.dialog() instanceof MaterialDialog, 30000);
		((MaterialDialog) StartApp.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
		StartApp.settle();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
		return request;
	}
}
