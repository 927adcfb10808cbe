/*
 * Runs a sign-up screen that collects an email, forename, last name, a password typed twice, an
 * optional avatar image and a required cgu checkbox. The static show methods first fetch the
 * remote config and launch the activity only when account creation is enabled. Registration starts
 * from the menu item or from the editor action on the second password field. Both paths go through
 * tryRegister, which validates the form, fetches the config again and sends a multipart request
 * through the DAO with the fields and the avatar file. The result is a mail-sent dialog that
 * closes the screen, a mail-domain refusal dialog, or a generic error dialog.
 */
package com.teltetro.android.auth;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.bo.NonValidUserCreationResult;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.ConfigSupport;
import com.teltetro.android.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

/**
 * Register a new user data.
 */
public class RegisterActivity extends AbstractImageActivity {

    /**
     * Avatar button: clicking it calls the inherited requestImage, and updateAvatar later shows
     * the chosen picture on it.
     */
    protected ImageButton avatar;

    protected CheckBox cgu;
    private AppCompatButton cguButton;
    protected EditText email;
    protected TextInputLayout emailTextInputLayout;
    protected EditText forename;
    protected TextInputLayout forenameTextInputLayout;
    /**
     * Temporary copy of the chosen avatar, written by onImageChosen. It stays null until an image
     * is picked, and it is passed to registerMultipart as is.
     */
    protected File imageFile;
    protected EditText lastname;
    protected TextInputLayout lastnameTextInputLayout;
    protected EditText password1;
    protected TextInputLayout password1TextInputLayout;
    protected EditText password2;
    protected TextInputLayout password2TextInputLayout;

    /**
     * Returns true only when the config and its authentication section are both non-null and
     * account creation is enabled, so a null config yields false.
     */
    public static boolean isRegistrationAllowed(RemoteConfig config) {
        return null != config &&
                null != config.getAuthentication() &&
                config.getAuthentication().isAccountCreation();
    }

    /**
     * Shows the registration dialog.
     *
     * @param activity the activity.
     */
    public static void show(final FragmentActivity activity) {
        // Get config provider and check config
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                // A false result means registration is disabled in the config; that case is only
                // logged and nothing is shown to the user.
                if (!RegisterActivity.show(activity, config)) {
                    Ln.e("Register dialog has not been displayed.");
                }
            }

            @Override
            public void onConfigError(@NonNull String errorMsg) {
                // Config failures are reported with an error dialog on the calling activity
                // instead of opening the screen.
                DialogHelper.showError(activity, "Unable to show register dialog: " + errorMsg);
            }
        });
    }

    /**
     * Starts the activity only when isRegistrationAllowed accepts the config; otherwise it returns
     * false without showing anything.
     */
    public static boolean show(final FragmentActivity activity,
                               RemoteConfig config) {
        if (!isRegistrationAllowed(config)) {
            return false;
        }
        // Show dialog as activity.
        activity.startActivity(new Intent(activity, RegisterActivity.class));
        return true;
    }

    protected boolean checkForm() {
        // Uses non-short-circuit & so that every check runs and every field gets its error state
        // set or cleared, even after an earlier check fails. With && the later fields would keep
        // stale error messages.
        boolean isFormOk = checkIsNotNull(email, emailTextInputLayout, getString(R.string.error_mandatory_email))
                & checkIsNotNull(forename, forenameTextInputLayout, getString(R.string.error_mandatory_firstname))
                & checkIsNotNull(lastname, lastnameTextInputLayout, getString(R.string.error_mandatory_lastname))
                & checkPasswords(password1, password2);

        // The cgu check takes precedence. When the box is unchecked the method returns false with
        // a toast, even if every field passed, and the field errors set above stay visible.
        if (!cgu.isChecked()) {
            setCguError();
            Toast.makeText(this, R.string.cgu_accept, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Resets the checkbox colours before the field result is reported, so a previous red state
        // does not persist once the box is checked.
        setCguNoError();
        if (!isFormOk) {
            Ln.w("Pb formulaire");
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null EditText without touching the layout. Only length is tested, so
     * whitespace-only text counts as filled in.
     */
    private boolean checkIsNotNull(EditText editText, TextInputLayout textInputLayout, String messageError) {
        if (null == editText) {
            return false;
        }
        if (editText.getText().toString().length() > 0) {
            textInputLayout.setError(null);
            return true;
        } else {
            textInputLayout.setError(messageError);
            return false;
        }
    }

    /**
     * First sets or clears a per-field "no password" error, then runs the comparison. Any missing
     * value also reaches the mismatch branch, so on failure both layouts end up showing the
     * confirmation message. For example, "abc" and "abd" give false, with that message under both
     * fields.
     */
    private boolean checkPasswords(EditText password1, EditText password2) {
        String password1String = null;
        String password2String = null;
        if (null != password1 && !Misc.isEmpty(password1.getText().toString())) {
            password1String = password1.getText().toString();
            this.password1TextInputLayout.setError(null);
        } else {
            this.password1TextInputLayout.setError(getResources().getString(R.string.error_no_password));
        }
        if (null != password2 && !Misc.isEmpty(password2.getText().toString())) {
            password2String = password2.getText().toString();
            this.password2TextInputLayout.setError(null);
        } else {
            this.password2TextInputLayout.setError(getResources().getString(R.string.error_no_password));
        }
        if(null==password1String ||null== password2String ||!password1String.equals(password2String)){
            this.password1TextInputLayout.setError(getResources().getString(R.string.error_password_confirmation));
            this.password2TextInputLayout.setError(getResources().getString(R.string.error_password_confirmation));
            return false;
        }
        // Both errors are cleared only when both values are non-empty and equal.
        this.password2TextInputLayout.setError(null);
        this.password1TextInputLayout.setError(null);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.register_dialog);
        initToolbar();

        // Home.
        ActionBar actionBar = getSupportActionBar();
        // A missing action bar is only logged; the form setup below still runs.
        if (null == actionBar) {
            Ln.w("No action bar !!!");
        } else {
            // action bar home as up.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Title.
            actionBar.setSubtitle(R.string.register_dialog_title);
            ConfigSupport.updateTitle(this, actionBar);
        }

        // Email
        emailTextInputLayout = findViewById(R.id.email_text_input_layout);
        email = findViewById(R.id.register_dialog_email);
        // LengthFilter caps the input at 64 characters; longer typed or pasted text is cut off.
        // The same limit is applied to each text field below.
        email.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        // Forename
        forenameTextInputLayout = findViewById(R.id.forename_text_input_layout);
        forename = findViewById(R.id.register_dialog_forename);
        forename.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        // Lastname
        lastnameTextInputLayout = findViewById(R.id.lastname_text_input_layout);
        lastname = findViewById(R.id.register_dialog_lastname);
        lastname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        // Password
        password1TextInputLayout = findViewById(R.id.password1_text_input_layout);
        password1 = findViewById(R.id.register_dialog_password1);
        password1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        // The editor action on the first password field only validates the pair. Returning true
        // marks the action as handled, so the default IME behaviour does not run.
        password1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkPasswords(password1, password2);
                return true;
            }
        });
        // Password
        password2TextInputLayout = findViewById(R.id.password2_text_input_layout);
        password2 = findViewById(R.id.register_dialog_password2);
        password2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        password2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden and registration attempted only when the passwords match.
                // tryRegister then re-checks the whole form, including the cgu box.
                if (checkPasswords(password1, password2)) {
                    // Remove keyboard.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password2.getWindowToken(), 0);
                    // Register
                    tryRegister();
                }
                return true;
            }
        });

        // Avatar
        avatar = (ImageButton) findViewById(R.id.avatar);
        // requestImage is inherited; the picked image comes back through onImageChosen.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImage();
            }
        });

        //CGU
        cgu = (CheckBox) findViewById(R.id.register_cgu);
        cguButton = (AppCompatButton) findViewById(R.id.button_show_cgu);
        // Opens CGUActivity on top of this screen; the checkbox keeps its state when the user
        // returns.
        cguButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, CGUActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_register_activity, menu);
        // The register item is handled by its own listener. onOptionsItemSelected only deals with
        // the home button.
        MenuItem menuItem = menu.findItem(R.id.menu_register);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                tryRegister();
                return true;
            }
        });
        return true;
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors androidColors) {
        // The parent colours are applied first, then the text layouts, checkbox and button are
        // tinted with the same AndroidColors.
        super.onCustomColors(androidColors);
        // Text fields
        androidColors.setColor(emailTextInputLayout);
        androidColors.setColor(password1TextInputLayout, password2TextInputLayout, lastnameTextInputLayout, forenameTextInputLayout, emailTextInputLayout);
        androidColors.setColor(cgu);
        androidColors.setColor(cguButton);
    }

    @Override
    void onImageChosen(Uri imageUri) {
        try {
            // Copies the content behind the URI into a new temp file in 4 KB chunks until read
            // returns -1. Each new pick replaces imageFile with a fresh file.
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            imageFile = File.createTempFile("screenshot", ".png");
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            byte[] buffer = new byte[4096];

            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            inputStream.close();
            Ln.d("Avatar file updated");
            // Decodes the copied file into the avatar button once the copy is complete.
            updateAvatar();
        } catch (Exception e) {
            // Any failure while opening or copying is logged and reported through
            // displayImageError.
            Ln.w(e, "Unable to retrieve captured image: ");
            displayImageError();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up/home button closes the screen. Other items return false so the framework can
        // handle them.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // Reads the same four keys written in onSaveInstanceState. password2 and imageFile are not
        // among the saved values.
        email.setText(outState.getString("email"));
        forename.setText(outState.getString("forename"));
        lastname.setText(outState.getString("lastname"));
        password1.setText(outState.getString("password1"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email", email.getText().toString());
        outState.putString("forename", forename.getText().toString());
        outState.putString("lastname", lastname.getText().toString());
        outState.putString("password1", password1.getText().toString());
    }

    private void setCguError() {
        if (null == cgu) {
            return;
        }
        // Red text and hint mark the unchecked box; setCguNoError restores black.
        cgu.setTextColor(ContextCompat.getColor(cgu.getContext(), R.color.RED));
        cgu.setHintTextColor(ContextCompat.getColor(cgu.getContext(), R.color.RED));
    }

    @UiThread
    private void setCguNoError() {
        if (null == cgu) {
            return;
        }
        cgu.setTextColor(ContextCompat.getColor(cgu.getContext(), android.R.color.black));
        cgu.setHintTextColor(ContextCompat.getColor(cgu.getContext(), android.R.color.black));
    }

    private void showErrorDialog(final String reason) {
        // Posted to the UI thread because this is called from network and config callbacks. The
        // reason is inserted into the formatted string resource.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = getResources().getString(R.string.register_dialog_error_registration, reason);
                new MaterialDialog.Builder(RegisterActivity.this)
                        .content(content)
                        .title(R.string.login_password_request_error_title)
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    private void showMailNotAllowed() {
        // Also posted to the UI thread, since it is reached from the Volley error callback through
        // showMailNotAllowedDialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(RegisterActivity.this)
                        .content(R.string.mail_domain_not_valid)
                        .title(R.string.login_password_request_error_title)
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Parses content of the form "<status>-<reason>", split on every '-'. For "403-Mail domain not
     * allowed" the status is 403 and the reason starts with the expected phrase, so the dialog is
     * shown and true is returned. A null content returns false, and a non-numeric first token
     * throws, which is caught and also gives false.
     */
    boolean showMailNotAllowedDialog(String content) {
        if (null == content) {
            //No content
            return false;
        }
        try {
            //Parse response status & cause
            StringTokenizer stringTokenizer = new StringTokenizer(content, "-");

            int status;

            String reason;
            if (stringTokenizer.hasMoreElements()) {
                status = Integer.parseInt(stringTokenizer.nextToken());
                Ln.v("Response status: %s", status);
                // Only a 403 status followed by a second token is examined. Because the tokenizer
                // splits on each '-', the reason is only the text up to the next dash.
                if (status == HttpURLConnection.HTTP_FORBIDDEN && stringTokenizer.hasMoreTokens()) {
                    reason = stringTokenizer.nextToken();
                    Ln.v("Error cause: %s", reason);

                    if (null != reason) {
                        String errorMailReason = "Mail domain not allowed";

                        if (reason.startsWith(errorMailReason)) {
                            Ln.w("Error creating account, mail domain disabled: %s", content);
                            showMailNotAllowed();
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Ln.w(e, "Error handling exception content '" + content + "': ");
        }
        return false;
    }

    protected MaterialDialog showMailSentDialog() {

        // Pressing OK dismisses the dialog and finishes the activity, which ends the registration
        // flow.
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.register_dialog_mail_title)
                .content(R.string.register_dialog_mail_message)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        materialDialog.dismiss();
                        RegisterActivity.this.finish();
                    }
                })
                .show();
        return materialDialog;
    }

    private void tryRegister() {
        // The form is validated before the config is fetched, so no request is made for an invalid
        // form.
        if (!checkForm()) {
            return;
        }
        // Get config provider.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                Ln.v("Registering...");
                try {
                    // imageFile is null when no avatar was picked. The email, names and first
                    // password are read from the fields at the moment the config arrives.
                    DaoFactory.instance().getDao().registerMultipart(RegisterActivity.this, config, email.getText().toString(),
                            forename.getText().toString(), lastname.getText().toString(), null,
                            null, password1.getText().toString(), imageFile, new VolleyListener<NonValidUserCreationResult>() {
                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    // The default message is error_refused. A network response
                                    // with a non-200 status replaces it with the response body,
                                    // decoded with the platform charset. A body containing
                                    // "Already an user with mail" is replaced by a localized
                                    // message that includes the entered email.
                                    String errorMsg = RegisterActivity.this.getString(R.string.error_refused);
                                    if(null !=e){
                                        if(null != e.networkResponse &&
                                                HttpURLConnection.HTTP_OK != e.networkResponse.statusCode) {
                                            //Network error
                                            errorMsg = new String(e.networkResponse.data);
                                            Ln.w(e.getCause(), "Error registering (%s):", errorMsg);
                                            if(errorMsg.contains("Already an user with mail")){
                                                errorMsg = RegisterActivity.this.getString(R.string.error_mail_not_available, email.getText().toString());
                                            }
                                        }
                                    }
                                    // The mail-domain check parses the exception message, not the
                                    // response body. When it matches, the dedicated dialog
                                    // replaces the generic one.
                                    if(showMailNotAllowedDialog(e.getMessage())){
                                        return;
                                    }

                                    showErrorDialog(errorMsg);

                                }

                                @Override
                                public void onResponse(NonValidUserCreationResult result) {
                                    // A non-null result means the account was created, so the
                                    // mail-sent dialog is shown; a null result is treated as a
                                    // refusal.
                                    if (null != result) {
                                        showMailSentDialog();
                                    } else {
                                        showErrorDialog(RegisterActivity.this.getString(R.string.error_refused));
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Exceptions thrown while starting the request are handled like a config
                    // failure: they are logged and the generic refused dialog is shown.
                    onConfigError(e.getMessage());
                }
            }

            @Override
            public void onConfigError(@NonNull String errorMsg) {
                Ln.w("Unable to register: %s", errorMsg);
                showErrorDialog(RegisterActivity.this.getString(R.string.error_refused));
            }
        });
    }

    /**
     * Drawable.createFromPath returns null when the file cannot be decoded, which leaves the
     * button without an image.
     */
    public void updateAvatar() {
        if (imageFile != null) {
            Drawable d = Drawable.createFromPath(imageFile.getAbsolutePath());
            avatar.setImageDrawable(d);
        } else {
            Ln.d("No image file available");
        }
    }
}
