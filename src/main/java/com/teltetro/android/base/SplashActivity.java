package com.teltetro.android.base;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.dao.util.Ln;

/**
 * Entry activity that forwards its launch intent to the radio activity and closes once that
 * activity reports back.
 */
public class SplashActivity extends TeltetroActivity {

	static final int CODE = 444;

	/**
	 * Handle custom code results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Ln.v("Activity result : request=%d, code=%d, data=%s", requestCode, resultCode, data);
		switch (requestCode) {
		case CODE:
			// Any result for CODE, including a cancellation, finishes this activity.
			finish();
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startRadio();
	}

	/**
	 * Call the Radio activity with a custom result code
	 */
	private void startRadio() {
		// Copying the launch intent keeps its action, data and extras for the radio activity.
		Intent i = new Intent(getIntent());
		i.setComponent(new ComponentName(this, AbstractRadioActivity.class));
		// Start the radio in a new task placed on top of the home screen
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		startActivityForResult(i, CODE);
	}

}
