/*
 * Shows the signed-in user's profile: email (read-only), forename, lastname and avatar. The user
 * can edit the names, change the password and upload a new image. onCreate binds the views, caps
 * both name fields at 64 characters, and calls requestUser. requestUser fetches the authenticated
 * user and fills the form on the UI thread. Menu items start updateUser or PasswordDialog. A tap
 * on the image starts requestImage, and the chosen Uri returns through onImageChosen for upload.
 * Each server call first obtains the RemoteConfig from the application's config provider and
 * reports any failure through its own error path.
 */
package com.teltetro.android.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.NetworkCircleImageView;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.ConfigSupport;

public class ProfileActivity extends AbstractImageActivity  {
	protected EditText formEmail;
	protected EditText formForename;
	protected EditText formLastname;

	protected NetworkCircleImageView image;

	protected TextInputLayout layoutEmail;
	protected TextInputLayout layoutForename;
	protected TextInputLayout layoutLastname;

	/**
	 * setFilters replaces every existing input filter on the field with this single length cap. A
	 * null field is ignored.
	 */
	static void setMaxLength(final EditText editText, final int maxLength) {
		if(editText == null) return;
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public static void show(FragmentActivity activity) {
		final Intent intent = new Intent(activity, ProfileActivity.class);
		activity.startActivity(intent);
	}

	@UiThread
	protected void fillFrom(final User user) {
		// The form is cleared first, so a null user leaves the fields empty. The layout setError
		// calls are not null-guarded, so the views must already be bound.
		resetForm();

		if(user == null) return;

		if(formEmail != null) formEmail.setText(user.getEmail());
		layoutEmail.setError(null);

		if(formForename != null) formForename.setText(user.getForename());
		layoutForename.setError(null);

		if(formLastname != null) formLastname.setText(user.getLastname());
		layoutLastname.setError(null);

		// The avatar is loaded by user.getId().
		ImageHelper.loadUserImage(image, user.getId());
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_dialog);

		initToolbar();

		final ActionBar actionBar = getSupportActionBar();

		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			ConfigSupport.updateTitle(this, actionBar);
			actionBar.setSubtitle(R.string.profile_dialog_title);
		}
		else {
			Ln.w("No action bar !!!");
		}

		image = (NetworkCircleImageView)findViewById(R.id.profile_dialog_current_user_image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestImage();
			}
		});

		layoutEmail = (TextInputLayout)findViewById(R.id.email_layout);
		formEmail = (EditText)findViewById(R.id.email_text);
		// The email is only displayed. updateUser sends null in the email position rather than
		// this text.
		formEmail.setEnabled(false);

		layoutForename = (TextInputLayout)findViewById(R.id.forename_layout);
		formForename = (EditText)findViewById(R.id.forename_text);
		setMaxLength(formForename, 64);

		layoutLastname = (TextInputLayout)findViewById(R.id.lastname_layout);
		formLastname = (EditText)findViewById(R.id.lastname_edit);
		setMaxLength(formLastname, 64);

		// This runs last because resetForm and fillFrom dereference the fields bound above.
		requestUser();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile_activity, menu);

		// Each item gets its own click listener, so onOptionsItemSelected only needs to handle
		// home.
		final MenuItem update = menu.findItem(R.id.menu_profile_update);
        update.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                updateUser();
                return true;
            }
        });

		final MenuItem password = menu.findItem(R.id.menu_profile_change_password);
		password.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				PasswordDialog.show(ProfileActivity.this);
				return true;
			}
		});

		return true;
	}

	@Override
	@CallSuper
	public void onCustomColors(@NonNull final AndroidColors colors) {
		super.onCustomColors(colors);

		// Tints the three input layouts and the avatar after the base class applies its colors.
		colors.setColor(layoutEmail, layoutForename, layoutLastname);
		colors.setColor(image);
	}

	private void onError(final String message) {
		// Posted to the UI thread because it is called from the config and network callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ProfileActivity.this, "Impossible d'obtenir le profil!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onImageChosen(final Uri uri) {
		// A null Uri is logged and no upload is started.
		if(uri == null) {
			Ln.w("unable to post image : null uri.");
			return;
		}

		final User user = AuthData.getUser(this);

		if(user == null) {
			Ln.e("No authenticated user while editing profile !!!");
			return;
		}

		// The user id is captured before the asynchronous config call, which uploads for that id.
		final long userId = user.getUserId();

		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(final RemoteConfig config) {
				final VolleyListener<String> listener = new VolleyListener<String>() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						onImageUploadError(error.getLocalizedMessage());
					}

					@Override
					public void onResponse(final String response) {
						onImageUploaded(response);
					}
				};

				// Exceptions thrown while starting the upload are reported through the same path
				// as network failures.
				try {
					DaoFactory.instance().getDao().uploadUserImage(ProfileActivity.this, config, userId, uri, listener);
				} catch (final Exception e) {
					Ln.e(e, "Unable to upload image: ");
					onImageUploadError(e.getLocalizedMessage());
				}
			}

			@Override
			public void onConfigError(final String error) {
				onImageUploadError(error);
			}
		});
	}

	private void onImageUploadError(final String error) {
		Ln.e("Unable to upload image: %s", error);

		displayImageError();
	}

	private void onImageUploaded(final String message) {
		// The image is made clickable again whatever the result.
		image.setClickable(true);

		// A null response body counts as a failed upload.
		if(message == null) {
			onImageUploadError("Null result");
			return;
		}

		Toast.makeText(ProfileActivity.this,
				R.string.profile_dialog_upload_ok, Toast.LENGTH_SHORT).show();

		DaoFactory.instance().reset();

		final AuthData authData = AuthData.load(this);

		// The avatar is reloaded from the stored auth data's user id. Without stored auth data it
		// is left as is.
		if(authData != null) {
			final long userId = authData.getUserId().longValue();

			ImageHelper.loadUserImage(image, userId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		// Returning false lets the item fall through to any other handling. The update and
		// password items already return true from their own listeners.
		return false;
	}

	private void onUpdateError(final String error) {
		Ln.e("Error updating user: %s", error);

		Toast.makeText(ProfileActivity.this,
				R.string.profile_dialog_update_ko, Toast.LENGTH_SHORT).show();

		// Both name layouts show the failure. The errors remain until fillFrom runs after a
		// successful update or reload.
		layoutForename.setError(getString(R.string.profile_dialog_update_ko));
		layoutLastname.setError(getString(R.string.profile_dialog_update_ko));
	}

	private void onUpdateSuccess(@NonNull final User user) {
		Ln.i("Updated: %s", user);

		// Assumes stored auth data exists. The returned user replaces the stored one and is saved
		// before listeners are notified.
		final AuthData authData = AuthData.load(this);
		authData.user = user;
		authData.saveOrUpdate(this);

		AuthSchemeFactory.instance().notifyAuthenticationChanged(this);

		Toast.makeText(this, R.string.profile_dialog_update_ok, Toast.LENGTH_SHORT).show();

		// Refilling the form also clears the errors left by an earlier failed update.
		fillFrom(user);
	}

	private void requestUser() {
		// Cleared before the request so that old values do not show while the user loads.
		resetForm();

		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(final RemoteConfig config) {
				final VolleyListener<User> listener = new VolleyListener<User>() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						onError(error.getMessage());
					}

					@Override
					public void onResponse(User user) {
						// fillFrom is marked @UiThread, so the response is posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fillFrom(user);
							}
						});
					}
				};

				DaoFactory.instance().getDao().getAuthenticatedUser(config, listener);
			}

			@Override
			public void onConfigError(final String error) {
				onError(error);
			}
		});
	}

	private void resetForm() {
		formEmail.setText(null);
		formForename.setText(null);
		formLastname.setText(null);
	}

	protected void updateUser() {
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull final RemoteConfig config) {
				final VolleyListener<User> callback = new VolleyListener<User>() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						onUpdateError(error.getLocalizedMessage());
					}

					@Override
					public void onResponse(final User response) {
						if (response == null) {
							onUpdateError("Null response");
						} else {
							onUpdateSuccess(response);
						}
					}
				};

				// Only the forename and lastname come from the form, read when the config arrives.
				// The other user fields are passed as null.
				DaoFactory.instance().getDao().updateCurrentUser(config, null,
						formForename.getText().toString(), formLastname.getText().toString(),
						null, null, callback);
			}

			@Override
			public void onConfigError(@NonNull final String error) {
				// The config error text is wrapped so that the log shows the failure happened
				// before any update request.
				onUpdateError("No config (" + error + ")");
			}
		});
	}

}
