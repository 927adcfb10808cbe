/*
 * Turns phone call state changes into audio focus events on the application's state machine: an
 * idle line regains focus, a ringing call loses it with false, and an off-hook call loses it with
 * true. onCreate starts listening for call states and onDestroy stops it, so they are meant to be
 * called as a pair with the same instance.
 */
package com.teltetro.android.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class Telephony extends PhoneStateListener {

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				TeltetroApplication.getInstance().getMachine().onAudioFocusGained();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				TeltetroApplication.getInstance().getMachine().onAudioFocusLost(false);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				TeltetroApplication.getInstance().getMachine().onAudioFocusLost(true);
				break;
			default:
				break;
		}
	}

	public void onCreate(@NonNull Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			manager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	public void onDestroy(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			manager.listen(this, PhoneStateListener.LISTEN_NONE);
		}
	}
}
