/*
 * Screen that asks for an access key and has KeyChecker verify it before the app goes on. show
 * starts it for a result; the typed key, or on each start the key saved in the AUTH_FILE
 * preferences, is sent for checking. On success the key is stored, the process-wide success flag
 * is set, AuthSchemeFactory is told and the activity ends with RESULT_OK. On failure an error
 * appears, the flag is cleared and the stored key is removed. Pressing back twice ends it with
 * RESULT_FINISH instead.
 */
package com.teltetro.android.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.Dao;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

public class KeyAuthActivity extends TeltetroActivity {
	/**
	 * Shared preference file name for authentication keys.
	 */
	public static final String AUTH_FILE = "authentication.key.pref";

	public static final String AUTH_KEY_SUCCESS = "authentication.key.success";
	private static final String AUTH_KEY = "auth_key";
	private static final String REMOTE_CONFIG = "RCONFIG";
	public static final String SAVED_KEY = "SAVED_KEY";
	public static final String KEY_INTENT_ACTION = "KEY_RESULT_OK";
	/**
	 * Result code for leaving through the back button, distinct from RESULT_OK, which only key
	 * success sets.
	 */
	public static final int RESULT_FINISH = 1024;
	/**
	 * Request code passed to startActivityForResult in show.
	 */
	public static final int REQUEST_CODE = 22222;
	protected TextInputEditText passwordET;

	protected TextInputLayout passwordLayout;
	protected CheckBox showPassword;
	protected AppCompatButton checkButton;
	private KeyChecker checker;
	/**
	 * Counts back presses over the activity's whole life; it is never reset.
	 */
	private int backpress = 0;

	/**
	 * Returns false without starting anything when config or activity is null, so the caller can
	 * deny access itself.
	 */
	static boolean show(Activity activity, final RemoteConfig config) {
		if (config == null || activity == null) {
			return false;
		}
		// The remote config travels as an intent extra under REMOTE_CONFIG.
		Intent i = new Intent(activity, KeyAuthActivity.class);
		i.putExtra(REMOTE_CONFIG, config);
		activity.startActivityForResult(i, REQUEST_CODE);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Example: the first press makes the count 1 and only shows a toast; the second makes it
		// 2, sets RESULT_FINISH and closes.
		backpress++;
		if (backpress > 1) {
			setResult(RESULT_FINISH);
			super.onBackPressed();
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.auth_key_exit, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Held in a static field rather than in the preferences, so it lasts only as long as the
     * process and is shared by every caller; the context parameters of the two methods below are
     * not read.
     */
    private static boolean authSuccess = false;

	public static boolean isAuthenticationKeySuccess(@NonNull Context context) {

		return authSuccess;
	}

	public static void setAuthenticationKeySuccess(@NonNull Context context, boolean isSuccess) {
        authSuccess = isSuccess;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (passwordET != null) {
			outState.putCharSequence(SAVED_KEY, passwordET.getText().toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dao.initAsyncTasks();
		setContentView(R.layout.key_auth_dialog);

		initToolbar();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setIcon(R.mipmap.ic_launcher);
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(R.string.key_dialog_title);
		}

		// The listener field is initialized when the instance is built, so it is already set when
		// the checker receives it here.
		checker = new KeyChecker(this).listener(listener);
		getIntent();
		passwordET = (TextInputEditText) findViewById(R.id.key_password);
		passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
				checker.checkKeyRestriction(passwordET.getEditableText().toString());
				return true;
			}
		});
		passwordLayout = (TextInputLayout) findViewById(R.id.key_password_layout);
		if (savedInstanceState != null) {
			String cs = savedInstanceState.getString(SAVED_KEY);
			if (cs != null) {
				passwordET.setText(cs);
			}
		}

		showPassword = (CheckBox) findViewById(R.id.key_checkbox);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChangeLostPasswordDialog.updateVisibility(passwordET, isChecked);

			}
		});
		// On Lollipop and later, the layout's own visibility toggle replaces the checkbox.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			showPassword.setVisibility(View.GONE);
			passwordLayout.setPasswordVisibilityToggleEnabled(true);
			passwordLayout.setErrorEnabled(true);

		}
		checkButton = (AppCompatButton) findViewById(R.id.splash_check);
		checkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checker.checkKeyRestriction(passwordET.getEditableText().toString());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so a key that passed before is checked again without input; a
		// failure clears it, so the next start does not retry it.
		String cachedKey = readAuthKey();
		if (cachedKey != null) {
			Ln.v("Auth key verification...");
			passwordET.setText(cachedKey);
			checker.checkKeyRestriction(cachedKey);
		}
	}

	/**
	 * Callbacks from KeyChecker; dialog holds the progress dialog between setUiEnabled(false) and
	 * setUiEnabled(true).
	 */
	private final IKeyResultListener listener = new IKeyResultListener() {

		ProgressDialog dialog;

		@UiThread
		@Override
		public void onSuccess() {
			Ln.i("Authentication Key accepted, acces granted");
			TeltetroApplication.getInstance().showInfo(R.string.auth_ok);

			passwordLayout.setError(null);
			// The key comes from the field, which holds either the typed key or the cached one
			// placed there by onStart.
			storeAuthKey(passwordET.getEditableText().toString());
			setAuthenticationKeySuccess(KeyAuthActivity.this, true);
			AuthSchemeFactory.instance().notifyAuthenticationChanged(KeyAuthActivity.this);

			setResult(Activity.RESULT_OK);
			finish();

		}

		@UiThread
		@Override
		public void onFailure() {
			Ln.w("Wrong Authentication Key accepted, acces refused");
			passwordLayout.setError(getResources().getString(R.string.key_dialog_wrong_password));
			setAuthenticationKeySuccess(KeyAuthActivity.this, false);
			// Clearing the stored key stops onStart from resubmitting a rejected key.
			storeAuthKey(null);
		}

		@Override
		public void setUiEnabled(boolean flag) {
			// false shows a progress dialog and locks input; true closes the dialog if one is
			// open. Both branches set the field and the button to the flag.
			if (!flag) {
				dialog = ProgressDialog.show(KeyAuthActivity.this, getResources().getString(R.string.check_key), getResources().getString(R.string.profile_dialog_please_wait));
			}
			else if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			passwordET.setEnabled(flag);
			checkButton.setEnabled(flag);
		}
	};

	/**
	 * Returns null when no key has been stored or the entry was removed.
	 */
	protected String readAuthKey() {
		return getSharedPreferences(AUTH_FILE, Context.MODE_PRIVATE).getString(AUTH_KEY, null);
	}

	/**
	 * apply writes in the background; putting null removes the entry, so readAuthKey then returns
	 * null.
	 */
	protected void storeAuthKey(String cachedKey) {
		SharedPreferences.Editor editor = getSharedPreferences(AUTH_FILE, Context.MODE_PRIVATE).edit();
		editor.putString(AUTH_KEY, cachedKey);
		editor.apply();
	}
}
