/*
 * Collects an email and password, checks that neither is empty, then fetches the remote
 * configuration and asks the DAO to log in, returning the outcome to the launching activity as a
 * result code. show() starts the screen for a result from the current radio activity and prefills
 * the email. On success the login, password and User go back as extras with LOGIN_OK, while back
 * and the home button return LOGIN_CANCELED. Sign-in and password-request callbacks change the UI
 * only through runOnUiThread. The lost-password and register links branch on a freemium check:
 * freemium opens a URL, otherwise the in-app password request or registration screen runs.
 */
package com.teltetro.android.auth;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.freemium.Freemium;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.ConfigSupport;
import com.teltetro.android.util.Misc;

public class LoginActivity extends TeltetroActivity {
    /**
     * Extra keys under which onSigninSuccess puts the login, password and User into the result
     * Intent; LoginContext.onActivityResult reads them back with the same keys.
     */
    public final static String LOGIN_SUCCESS_LOGIN    = "LOGIN";
    public final static String LOGIN_SUCCESS_PASSWORD = "PASSWORD";
    public final static String LOGIN_SUCCESS_USER     = "USER";
    /**
     * Request code handed to startActivityForResult by show(), so the parent can match the
     * returning result.
     */
    public static final    int LOGIN_REQUEST = 44444;
    /**
     * Custom result codes for setResult: LOGIN_OK is set only by a successful sign-in,
     * LOGIN_CANCELED by the back key and the home arrow.
     */
    public static final    int LOGIN_OK = 5;
    public static final    int LOGIN_CANCELED = 20;
    /**
     * Extra key carrying the email to prefill; it holds the same text as LOGIN_SUCCESS_LOGIN, but
     * the two travel in different Intents.
     */
    protected static final String LOGIN    = "LOGIN";
    protected TextInputEditText emailET;
    protected TextInputEditText passwordET;
    protected AppCompatButton signinButton;
    protected TextInputLayout emailTextInputLayout;
    protected TextInputLayout passwordTextInputLayout;
    private TextView register;
    private TextView passwordLost;
    /**
     * Underlined label built first for the lost-password link in onCreate, then replaced by the
     * register label when onConfig enables account creation.
     */
    private SpannableString content;

    /**
     * Returns false and launches nothing when there is no radio activity instance; LoginContext
     * reacts to false by failing authentication or finishing the application. With CLEAR_TOP, if a
     * LoginActivity is already in the task, the activities above it are closed instead of a second
     * login screen being stacked.
     */
    public static boolean show(final String login) {
        AbstractRadioActivity parent = AbstractRadioActivity.instance();
        if(AbstractRadioActivity.instance() == null) {
            Ln.e("Unable to start login activity : null radio activity !");
            return false;
        }
        final Intent toLaunch = new Intent(parent, LoginActivity.class);
        toLaunch.putExtra(LOGIN, login);
        toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.startActivityForResult(toLaunch, LOGIN_REQUEST);
        return true;
    }

    /**
     * Null only while emailET is unbound; after onCreate this is the raw field text, which may be
     * empty.
     */
    public String getEmail() {
        if(emailET == null) return null;
        return emailET.getText().toString();
    }

    public String getPassword() {
        if(passwordET == null) return null;
        return passwordET.getText().toString();
    }

    @Override
    public void onBackPressed() {
        Ln.v("LoginActivity onBackPressed with code %d", LOGIN_CANCELED);
        // The code is set before super finishes the activity, so the caller receives
        // LOGIN_CANCELED rather than a default result.
        setResult(LOGIN_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onConfig(@NonNull RemoteConfig config) {
        super.onConfig(config);
        if(config.getAuthentication() == null || !config.getAuthentication().isAccountCreation()){
            Ln.v("Account creation is disabled.");
            register.setVisibility(View.GONE);
        } else{
            Ln.v("Account creation is enabled.");
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    register.setVisibility(View.VISIBLE);
                    content = new SpannableString(getResources().getString(R.string.login_password_register));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    register.setText(content);
                    register.setOnClickListener(registerListener);
                }
            });
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog);
        initToolbar();
        final ActionBar bar = getSupportActionBar();
        if(bar == null) Ln.w("No action bar !!!");
        else{
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            ConfigSupport.updateTitle(this, bar);
            bar.setSubtitle(R.string.login_password_sign_in);
        }

        emailTextInputLayout = (TextInputLayout)findViewById(R.id.email_text_input_layout);
        emailET = (TextInputEditText)findViewById(R.id.login_activity_email);
        // Prefills the email with the LOGIN extra from show(); when that key is absent, getString
        // yields null and the field stays empty.
        if(getIntent() !=null) {
            final String email = getIntent().getExtras().getString(LOGIN);
            emailET.setText(email);
        }

        passwordTextInputLayout = (TextInputLayout)findViewById(R.id.password_text_input_layout);
        passwordET = (TextInputEditText)findViewById(R.id.login_activity_password);
        // The keyboard's action key on the password field hides the soft keyboard and then signs
        // in. Returning true consumes the action, so the IME does nothing else with it.
        passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int id, final KeyEvent event) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
                signIn();
                return true;
            }
        });
        final CheckBox showPasswordCb = (CheckBox)findViewById(R.id.login_activity_show_password);
        showPasswordCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Toggling the checkbox shows or masks the password through
                // ChangeLostPasswordDialog.updateVisibility.
                ChangeLostPasswordDialog.updateVisibility(passwordET,isChecked);
            }

        });

        // On API 21 and later the checkbox is hidden and the TextInputLayout's own visibility
        // toggle is used instead, so only one control is ever shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            showPasswordCb.setVisibility(View.GONE);
            passwordTextInputLayout.setPasswordVisibilityToggleEnabled(true);
        }

        signinButton = (AppCompatButton)findViewById(R.id.signin);
        signinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                signIn();
            }
        });

        passwordLost = (TextView) findViewById(R.id.password_lost);
        passwordLost.setOnClickListener(recoveryListener);
        content = new SpannableString(getResources().getString(R.string.login_password_password_lost));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        passwordLost.setText(content);

        // Only looked up here, with no text or listener; onConfig later fills in the register link
        // or hides it.
        register = (TextView)findViewById(R.id.register);

    }

    /**
     * Freemium.checkFreemium picks the path: freemium users get the password-recovery URL, others
     * trigger requestPasswordChange with the typed email.
     */
    private final View.OnClickListener recoveryListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Freemium.checkFreemium(new Freemium.IFreemiumListener() {
                @Override
                public void onFreemium() {
                    Freemium.showPasswordRecoveryUrl(LoginActivity.this);
                }

                @Override
                public void onNotFreemium() {
                    requestPasswordChange();
                }
            });
        }
    };

    /**
     * Same split as recoveryListener: freemium users get the registration URL, others open
     * RegisterActivity.
     */
    private final View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Freemium.checkFreemium(new Freemium.IFreemiumListener() {
                @Override
                public void onFreemium() {
                    Freemium.showRegisterUrl(LoginActivity.this);
                }

                @Override
                public void onNotFreemium() {
                    RegisterActivity.show(LoginActivity.this);
                }
            });
        }
    };

    @Override
    public void onCustomColors(@NonNull final AndroidColors colors) {
        super.onCustomColors(colors);
        colors.setColor(emailTextInputLayout);
        colors.setColor(passwordTextInputLayout);
        colors.setColor(emailET);
        colors.setColor(passwordET);
        colors.setColor(register);
        colors.setColor(passwordLost);
        colors.setColor(signinButton);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow behaves like the back key, reporting LOGIN_CANCELED before finishing; other
        // menu items are left unhandled by returning false.
        if(item.getItemId() == android.R.id.home){
            Ln.v("Home pressed, terminating with %d", LOGIN_CANCELED);
            setResult(LoginActivity.LOGIN_CANCELED);
            finish();
            return true;
        } else return false;
    }

    /**
     * Config failures and login failures end up here alike. The text shown under the password is
     * always the generic failure string, while the message is only logged. The email error is
     * cleared and listeners are told that authentication changed.
     */
    private void onSigninError(final String message) {
        Ln.w("Signin in error :%s", message);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                passwordTextInputLayout.setError(getResources().getString(R.string.login_password_failure));
                emailTextInputLayout.setError(null);
                AuthSchemeFactory.instance().notifyAuthenticationChanged(LoginActivity.this);
            }
        });
    }

    /**
     * Runs on the UI thread: a toast greets the user by full name, then the result Intent gets the
     * login, password and User under the LOGIN_SUCCESS_* keys with LOGIN_OK, and the activity
     * finishes.
     */
    private void onSigninSuccess(final User user, final String login, final String password) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_password_signed_in, user.getFullName()), Toast.LENGTH_SHORT).show();
                final Intent result = new Intent();
                result.putExtra(LOGIN_SUCCESS_LOGIN,login);
                result.putExtra(LOGIN_SUCCESS_PASSWORD,password);
                result.putExtra(LOGIN_SUCCESS_USER,user);
                setResult(LOGIN_OK,result);
                finish();
            }
        });


    }

    private String readEmail() {
        final String email = getEmail();
        if(Misc.isEmpty(email)) {
            emailTextInputLayout.setError(getResources().getString(R.string.error_no_mail));
            return null;
        } else{
            emailTextInputLayout.setError(null);
            return email;
        }
    }

    /**
     * Same contract as readEmail for the password field, using the no-password error.
     */
    private String readPassword() {
        final String password = getPassword();
        if(Misc.isEmpty(password)) {
            passwordTextInputLayout.setError(getResources().getString(R.string.error_no_password));
            return null;
        } else{
            passwordTextInputLayout.setError(null);
            return password;
        }

    }
    /**
     * Returns early if the views are not bound yet, or if readEmail rejects the email, in which
     * case the field's error is already set. Otherwise it fetches the config, then asks the DAO
     * for a password change. Only a non-null true answer shows the check-mail dialog; false, null,
     * a DAO error and a config error all show the error dialog.
     */
    protected void requestPasswordChange() {
        if(emailET == null) {
            Ln.w("Unable to request password change : no login !");
            return;
        }
        final String login = readEmail();
        if(login==null)
            return;

        Ln.v("Requesting password change...");
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                DaoFactory.instance().getDao().requestPasswordChange(config, login,
                        new VolleyListener<Boolean>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Ln.w("Unable to request password change: %s", error.getMessage());
                        showNoRequestSend(error.getMessage());

                    }

                    @Override
                    public void onResponse(final Boolean response) {
                        if (response != null && response) {
                            showCheckMail();
                        } else  showNoRequestSend("Null or false response");
                    }
                });
            }

            @Override
            public void onConfigError(@NonNull String message) {
                Ln.w("Unable to request password change: %s", message);
                showNoRequestSend(message);
            }
        });
    }

    /**
     * Success dialog telling the user to check their mail. It is shown with builder.show(), unlike
     * the error dialog, which goes through AndroidColors.
     */
    protected void showCheckMail() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MaterialDialog.Builder successD = new MaterialDialog.Builder(LoginActivity.this);
                successD.positiveText(android.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                });
                successD.content(R.string.login_password_request_mail_message);
                successD.title(R.string.login_password_request_mail_title);
                successD.show();
            }
        });
    }

    /**
     * The message is only logged; the dialog always shows the fixed request-error title and text.
     */
    protected void showNoRequestSend(final String message) {
        Ln.w("Password change request failed: %s", message);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MaterialDialog.Builder d = new MaterialDialog.Builder(LoginActivity.this);
                d.positiveText(android.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                });
                d.content(R.string.login_password_request_error_message);
                d.title(R.string.login_password_request_error_title);
                AndroidColors.setColorAndShow(d);
            }
        });
    }

    @UiThread
    protected void signIn() {
        // Both fields are read before either result is checked, so empty email and empty password
        // get their error markers in the same tap instead of one per attempt.
        final String login = readEmail();
        final boolean loginError = login == null;
        final String password = readPassword();
        final boolean passwordError = password == null;
        if(passwordError || loginError) return;

        // The config is fetched first because the DAO login call needs it; a config error goes to
        // onSigninError just like a rejected login.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                DaoFactory.instance().getDao().login(config, login, password, new VolleyListener<User>() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onSigninError(error.getMessage());
                            }

                            @Override
                            public void onResponse(User response) {
                                onSigninSuccess(response, login, password);
                            }
                        });
            }

            @Override
            public void onConfigError(@NonNull String message) {
                onSigninError(message);
            }
        });
    }
}
