package com.teltetro.android.auth;

import android.support.annotation.UiThread;

public interface IKeyResultListener {

	/** Key authentication success */
	@UiThread
	void onSuccess();

	/** Key authentication failure */
	@UiThread
	void onFailure();

	void setUiEnabled(boolean flag);
}
