/*
 * Lets a user sign in with a customer or phone number and a password, ask for a new password, or
 * sign up. A login tap stores the typed credentials in CustomerData, starts an asynchronous
 * customer-info request through CABServiceHelper, and registers a LocalBroadcastManager receiver
 * whose filter action is the returned request id; that receiver finishes with success or shows an
 * error. The password request follows the same pattern with its own receiver. Pending request ids
 * are kept in fields and written to the saved instance state, so a recreated activity re-registers
 * receivers for them in onCreate, and onDestroy unregisters both.
 */
package de.fenvonia.callabikecore.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.constants.IntentKeys;
import de.fenvonia.callabikecore.dialogs.PickAccountTypeDialog;
import de.fenvonia.callabikecore.dialogs.SimpleMessageDialog;
import de.fenvonia.callabikecore.nav.IntentStarter;
import de.fenvonia.callabikecore.util.DialogFactory;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * Implements PickAccountTypeDialog.IPickAccountType so the account-type dialog, shown by the login
 * receiver for result error code 40255, can call back into switchAccountType.
 */
public class LoginActivity extends CABBaseActivity implements PickAccountTypeDialog.IPickAccountType {
    /**
     * Controls the visibility of menu_try in onPrepareOptionsMenu; updateLoginButton sets it and
     * then invalidates the menu so the new value takes effect.
     */
    private boolean showTryButton = false;
    /**
     * Reset to false on every updateLoginButton call; set to true only when a number is entered
     * but the password field is empty.
     */
    protected boolean requestPassword = false;

    EditText customerOrPhoneNrView;
    EditText passwordView;

    protected Button loginButton;
    protected Button signupButton;
    protected Button forgotPwd;

    public static final int REQUEST_USER_LOGIN = 1;
    /**
     * Request code that signUpUser passes to startActivityForResult and that onActivityResult
     * matches to handle the sign-up result.
     */
    public static final int SIGNUP_REQUEST = 2;

    /**
     * Snapshots of the two input fields: onSaveInstanceState writes them and onCreate reads them
     * back from the bundle.
     */
    private String customerPhoneText;
    private String pwdText;


    private View loginLayout;
    private Dialog progressDialog;
    private BroadcastReceiver loginReceiver;
    private Toolbar toolbar;
    private BroadcastReceiver requestPasswordReveiver;
    /**
     * Ids of the login and password requests whose result broadcasts are still awaited, or null
     * when none is pending. Each is set when its receiver is registered, cleared when the result
     * arrives, and saved only while non-null.
     */
    private Long loginRequestId;
    private Long passwordRequestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);

        loginLayout = findViewById(R.id.login_layout);
        customerOrPhoneNrView = (EditText) findViewById(R.id.text_customer_phone_nr);
        forgotPwd = (Button) findViewById(R.id.forgot_password);
        passwordView = (EditText) findViewById(R.id.text_password);
        loginButton = (Button) findViewById(R.id.button_login);
        signupButton = (Button) findViewById(R.id.signup_button);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Must run after the views are looked up, because it attaches listeners to them.
        setupCallbacks();

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            pwdText = savedInstanceState.getString("PASSWORD");
            // The two strings are present only if both fields were non-empty when the state was
            // saved; otherwise getString returns null for both.
            customerPhoneText = savedInstanceState.getString("CUSTOMERPHONE");
            customerOrPhoneNrView.setText(customerPhoneText);
            passwordView.setText(pwdText);
            // A request that was still pending when the old instance was destroyed gets a fresh
            // receiver, so its result broadcast reaches this instance.
            if (savedInstanceState.containsKey("LOGIN_REQUEST_ID")) {
                createLoginReceiver(savedInstanceState.getLong("LOGIN_REQUEST_ID"));
            }
            if (savedInstanceState.containsKey("PASSWORD_REQUEST_ID")) {
                createPasswordReceiver(savedInstanceState.getLong("PASSWORD_REQUEST_ID"));
            }

        }
        // login for changing between the main modes
        boolean isAppModeChanged = getIntent().getBooleanExtra(IntentKeys.LOGIN_CHANGE_APP_MODE
                .name(), false);

        // Enables both fields and dismisses any progress dialog; it runs before the mode-change
        // branch, which may disable the fields again.
        showLogin();

        if (isAppModeChanged) {
            // Logs in automatically only with stored valid credentials; the customer number is
            // preferred, and the phone number is used when the customer number is empty.
            if (CustomerData.hasValidCredentials()) {
                // is used to display username before request is sent
                CustomerData customerData = CustomerData.getCurrent();

                String number = customerData.getCustomerNumber();
                String pw = customerData.getPassword();
                if (TextUtils.isEmpty(number)) {
                    number = customerData.getPhoneNumber();
                }
                // The fields are filled and disabled while the request runs; showLogin re-enables
                // them if the login result is an error.
                setPreliminaryUserData(customerOrPhoneNrView, passwordView, number, pw);
                requestLogin();
            }

            // mode change has to be reseted, so it is not executed twice
            getIntent().putExtra(IntentKeys.LOGIN_CHANGE_APP_MODE.name(), false);
        }
    }

    /* set the view to the user data on request*/
    private void setPreliminaryUserData(TextView customerOrPhoneNrView, TextView passwordView,
                                        String number, String pw) {
        customerOrPhoneNrView.setText(number);
        passwordView.setText(pw);
        customerOrPhoneNrView.setEnabled(false);
        passwordView.setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        pwdText = passwordView.getText().toString();
        customerPhoneText = customerOrPhoneNrView.getText().toString();
        if (!pwdText.equals("") && !customerPhoneText.equals("")) {
            outState.putString("PASSWORD", pwdText);
            outState.putString("CUSTOMERPHONE", customerPhoneText);
        }
        if (loginRequestId != null) {
            outState.putLong("LOGIN_REQUEST_ID", loginRequestId);
        }
        if (passwordRequestId != null) {
            outState.putLong("PASSWORD_REQUEST_ID", passwordRequestId);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers so no result broadcast reaches a destroyed activity; a
        // still-pending request survives only through its id in the saved state.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        }
        if (requestPasswordReveiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(requestPasswordReveiver);
        }
        super.onDestroy();
    }

    /**
     * Starts the new-password request and registers a receiver keyed on the id it returns.
     */
    public void getRequestPassword(String phoneNumber) {

        long rentRequestId = CABServiceHelper.current().requestNewPassword(phoneNumber);
        createPasswordReceiver(rentRequestId);

    }

    /**
     * Builds the request-password dialog. The positive button reads dialog_phone_nr and either
     * sends the request or shows the wrong-number error; the negative button only dismisses. The
     * screen is also reported to analytics.
     */
    public void requestPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View customView = inflater.inflate(R.layout.dialog_request_password, null, false);

        final android.support.v7.app.AlertDialog dialog = DialogFactory.getDialogBuilder(this)
                .setView(customView).setTitle(R.string.dialog_request_pwd_title).
                        setNegativeButton(R.string.dialog_request_cancel, new DialogInterface
                                .OnClickListener () {
                            @Override
                            public void onClick(DialogInterface
                                                        dialogInterface, int i) {
                                dialogInterface
                                        .dismiss();

                            }
                        }).setPositiveButton(R.string.dialog_request_send, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        EditText phonenr = (EditText) customView.findViewById(R.id.dialog_phone_nr);

                        // Only input longer than 10 characters is sent. An 11-digit number passes;
                        // a 10-character entry shows forgot_password_wrong_number.
                        if (phonenr.getText().length() > 0 && phonenr.getText().length() > 10) {
                            getRequestPassword(phonenr.getText().toString());
                        } else
                            getCABApplication().indicateErrorMessage(
                                    getString(R.string.forgot_password_wrong_number));


                    }
                }).create();

        dialog.show();
        AnalyticsApplication.getCurrent().sendScreen("login-forgot");

    }

    /**
     * Replaces any earlier password receiver, so only one password request is watched at a time.
     * The receiver hides the progress dialog, clears passwordRequestId and handles the result
     * code.
     */
    private void createPasswordReceiver(final long requestId) {

        if (requestPasswordReveiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    requestPasswordReveiver);
        }

        requestPasswordReveiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();
                passwordRequestId = null;
                // A missing RESULT_CODE defaults to -1 and, like every code other than 0, goes to
                // handleErrorCases.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);
                switch (resultCode) {
                    case 0:
                        long id = intent.getLongExtra("REQUEST_ID", -1);

                        TraceLog.Log("hal", "request id " + id);
                        // The result bytes are fetched by the captured requestId; the REQUEST_ID
                        // extra read above is only logged.
                        byte[] bytes = CABServiceHelper.current().retrieveResult(requestId);


                        SoapObject stationResponse = null;
                        // If parsing raises a SoapFault, the stack trace is printed and the case
                        // ends without any message to the user.
                        try {
                            stationResponse =SoapObject.parseResponse(bytes);
                        } catch (SoapFault e) {
                            e.printStackTrace();
                            break;
                        }

                        //display Message in Snackbar
                        String sendPwd = stationResponse.getProperty("PasswordSend").toString();
                        boolean isPwdSend = Boolean.valueOf(sendPwd);
                        if(isPwdSend){
                            Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout),
                                    LoginActivity.this.getResources().getString(R.string.dialog_request_success),
                                    Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(LoginActivity.this.getApplicationContext(), R.color.color_primary)).show();

                        }
                        else{
                            Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout), LoginActivity.this.getResources().getString(R.string.dialog_request_pwd_fault),
                                    Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(LoginActivity.this.getApplicationContext(), R.color.color_primary)).show();

                        }

                        Log.i("Password", sendPwd + "result");

                        break;

                    default:
                        handleErrorCases(resultCode, intent, -1);
                        break;
                }
            }
        };

        // The filter action is the request id as a decimal string, for example 42 becomes "42", so
        // broadcasts for other requests are not delivered here.
        IntentFilter filter = new IntentFilter(String.valueOf(requestId));
        TraceLog.Log("cab", "requestPassword " + requestId);
        // Recorded before registering so onSaveInstanceState can persist it while the request is
        // pending.
        passwordRequestId = requestId;
        LocalBroadcastManager.getInstance(this).registerReceiver(requestPasswordReveiver, filter);

    }

    @Override
    public void clickedOther(int requestId) {
        switch (requestId) {
            case 55555:
                requestPasswordDialog();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsApplication.getCurrent().sendScreen("login");
        updateLoginButton();
    }

    /**
     * The external_signup resource chooses the flow: open the sign-up URL in a browser with no
     * result expected, or start SignupWebActivity for a result that onActivityResult handles.
     */
    protected void signUpUser() {
        boolean externalSignUp = getResources().getBoolean(R.bool.external_signup);
        if (externalSignUp) {
            String url = getString(R.string.external_signup_url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else {
            Intent intent = new Intent(this, SignupWebActivity.class);
            startActivityForResult(intent, SIGNUP_REQUEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    // Google analytics
    @Override
    public void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_try).setVisible(showTryButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.menu_try) {
            // just try
            IntentStarter.startMainActivity(this);
            finish();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * called when everything (username, password) is entered to update data
     * and go further
     */
    private void inputFinished() {
        updateLoginData();
        requestLogin();
    }

    /**
     * Shows the progress dialog, starts the customer-info request and registers the login receiver
     * for the returned id.
     */
    private void requestLogin() {
        showProgress();
        long requestId = CABServiceHelper.current().getCustomerInfo();
        createLoginReceiver(requestId);
    }

    @Override
    protected void showProgress() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_please_wait);
        ((TextView) progressDialog.findViewById(R.id.please_wait_title)).setText(getString(R.string
                .dialog_login_title));
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // The null check covers calls made before any progress dialog has been created, such as
        // from showLogin in onCreate.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        // Dismisses the progress dialog when leaving the foreground; the receivers stay registered
        // until onDestroy, so a result that arrives while paused is still handled.
        super.onPause();
        hideProgress();
    }

    /**
     * Restores the editable login form after an automatic login or a failed result, and dismisses
     * the progress dialog.
     */
    private void showLogin() {
        loginLayout.setVisibility(View.VISIBLE);
        customerOrPhoneNrView.setEnabled(true);
        passwordView.setEnabled(true);
        hideProgress();
    }

    /**
     * check if required fields are non-empty, then enable login.
     */
    private void quickLoginStateCheck() {
        if (customerOrPhoneNrView.getText().toString().length() == 0 ||
                passwordView.getText().toString().length() == 0) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
    }

    // Update the cab data object
    protected void updateLoginData() {
        String newPhoneNr = "";
        String newCustomerNr = "";
        if (customerOrPhoneNrView.getText().toString().length() <= 10) {
            newCustomerNr = customerOrPhoneNrView.getText().toString();
        } else {
            newPhoneNr = customerOrPhoneNrView.getText().toString();
        }
        String newPassword = passwordView.getText().toString();
        CustomerData.getCurrent().updateLoginData(newCustomerNr, newPhoneNr, newPassword, true);
    }

    @TargetApi(11)
    protected void updateLoginButton() {
        requestPassword = false;
        loginButton.setEnabled(true);

        if (customerOrPhoneNrView.getText().toString().length() == 0) {
            CustomerData.getCurrent().saveAccountType(CustomerData.AccountType.Standard);
            loginButton.setEnabled(false);
            showTryButton = true;
            // invalidateOptionsMenu exists from API 11; it makes onPrepareOptionsMenu run again
            // with the current showTryButton.
            if (Build.VERSION.SDK_INT >= 11) {
                invalidateOptionsMenu();
            }
        } else {
            if (passwordView.getText().toString().length() == 0) {
                requestPassword = true;
                if (Build.VERSION.SDK_INT >= 11) {
                    invalidateOptionsMenu();
                }
            } else {
                if (Build.VERSION.SDK_INT >= 11) {
                    invalidateOptionsMenu();
                }
                if (CustomerData.getCurrent().isValidated()) {
                    showTryButton = false;
                    if (getCABApplication().savePassword()) {
                        // Changing the text fires the shared TextWatcher, which runs
                        // quickLoginStateCheck again.
                        passwordView.setText(CustomerData
                                .getCurrent().getPassword());
                    }
                } else {
                    showTryButton = true;
                }
                invalidateOptionsMenu();
            }
        }
    }

    private void setupCallbacks() {
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordDialog();
            }
        });
        // The editor action on the password field only hides the keyboard and consumes the event
        // by returning true; it does not start a login.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
                return true;
            }
        });
        // One watcher serves both fields, so an edit in either one re-evaluates the login button.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                quickLoginStateCheck();

            }
        };
        customerOrPhoneNrView.addTextChangedListener(textWatcher);
        passwordView.addTextChangedListener(textWatcher);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpUser();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard after typing
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

                // Checks both fields again before logging in, independent of the button's enabled
                // state.
                if (!passwordView.getText().toString().isEmpty()
                        && !customerOrPhoneNrView.getText().toString().isEmpty()) {
                    inputFinished();
                }
            }
        });
    }

    @Override
    public void switchAccountType(CustomerData.AccountType accountType) {
        super.switchAccountType(accountType);
        CustomerData.getCurrent().setValidated(true);
        finishWithSuccess();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == SIGNUP_REQUEST) {
            if (resultCode == RESULT_OK) {
                new Thread(new Runnable() {
                    public void run() {
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                final String number = data.getStringExtra("number");

                                // The preferences are re-read and CustomerData is set up again
                                // before the new number is written into it.
                                LoginActivity.this.settings =
                                        LoginActivity.this.getSharedPreferences(getString(R.string.pref_filename), Context.MODE_PRIVATE);
                                CustomerData.setupCurrent(LoginActivity.this.settings, LoginActivity.this);

                                CustomerData.getCurrent().updateLoginData(number, null, null, true);

                                customerOrPhoneNrView.setText(number);
                                // This sets the password
                                updateLoginButton();

                                SimpleMessageDialog confirmSignupDialog = SimpleMessageDialog.newInstance(3,
                                        getString(R.string.confirm_signup_title),
                                        null,
                                        getString(R.string.confirm_signup_message),
                                        getString(R.string.ok_label));
                                confirmSignupDialog.show(getSupportFragmentManager(), "LOGINDIALOG");
                            }
                        });
                    }
                }).start();
                return;
            } else {
                signupButton.setEnabled(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same pattern as createPasswordReceiver. Code 0 marks the customer validated and finishes.
     * Codes -1 and -3 show a generic error, and -5 shows a server-overload message. Codes -2 and
     * -4 mark the customer not validated and show either the account-type picker or the server's
     * error text. Any other code is ignored; every error case first restores the editable form
     * through showLogin.
     */
    private void createLoginReceiver(final long requestId) {

        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    loginReceiver);
        }

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginRequestId = null;
                // A missing RESULT_CODE defaults to -1 and is handled like -1.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                Bundle resultBundle = intent.getBundleExtra(CABServiceHelper.RESULT);
                TraceLog.Log("cab", "login result code " + resultCode);
                switch (resultCode) {
                    case 0:
                        // The customer number from the result bundle is only written to the log.
                        String kundennummer = resultBundle.getString("Number");


                        Log.i("Kundennummer", kundennummer + " aaa");
                        TraceLog.Log("login", "successful");
                        CustomerData.getCurrent().setValidated(true);
                        finishWithSuccess();
                        break;
                    case -3:
                    case -1:
                        showLogin();
                        Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout), getString(R.string.error_request), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(LoginActivity.this.getApplicationContext(), R.color.color_primary)).show();
                        break;
                    case -5:
                        TraceLog.Log("hal", "request error");
                        showLogin();
                        Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout), getString(R.string.error_server_overload), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(LoginActivity.this.getApplicationContext(), R.color.color_primary)).show();
                        break;
                    case -4:
                    case -2:
                        showLogin();
                        CustomerData.getCurrent().setValidated(false);
                        int resultErrorCode =
                                resultBundle.getInt(CABServiceHelper.RESULT_ERROR_CODE, -1);
                        if (resultErrorCode == 40255) {
                            // it could be a private or company account
                            PickAccountTypeDialog pickDialog =
                                    PickAccountTypeDialog.newInstance();
                            pickDialog.show(getSupportFragmentManager(), "PICKDIALOG");
                        } else {
                            // The server's error text is shown, except for code 40206, which uses
                            // the localized login_check_failed string instead.
                            String errorMessage =
                                    resultBundle.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);
                            if (resultErrorCode == 40206) {
                                errorMessage = getString(R.string.login_check_failed);
                            }
                            Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout), errorMessage, Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(LoginActivity.this.getApplicationContext(), R.color.color_primary)).show();
                        }

                        break;

                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter(String.valueOf(requestId));
        TraceLog.Log("cab", "registered " + requestId);
        loginRequestId = requestId;
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
    }

    /**
     * If the activity was started for a result, it returns RESULT_OK to the caller and finishes.
     * Otherwise it starts the main activity and does not finish itself here.
     */
    private void finishWithSuccess() {
        if (getCallingActivity() == null) {
            IntentStarter.startMainActivity(this);
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}
