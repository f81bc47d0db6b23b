/*
 * Runs the login screen. The user enters a customer number or phone number and a password, the
 * entries are written into the shared CustomerData, and a customer-info request is sent through
 * CABServiceHelper. The answer comes back as a local broadcast whose action is the request id. A
 * receiver made for each request turns the result code into leaving the screen, an account-type
 * picker or an error snackbar, while a progress dialog covers the wait. The forgot-password
 * request uses a second receiver in the same way. Touch and focus listeners route taps through
 * invisible focus holders, and the caller extra picks the window flags, toolbar visibility and
 * transitions.
 */
package de.fenvonia.callabike.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;
import com.seltetec.core.ui.StartupActivity;
import com.google.android.material.snackbar.Snackbar;

import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.constants.IntentKeys;
import de.fenvonia.callabike.dialogs.PickAccountTypeDialog;
import de.fenvonia.callabike.dialogs.SimpleMessageDialog;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.tutorial.TutorialActivity;
import de.fenvonia.callabike.tutorial.event.LoginSuccessEvent;
import de.fenvonia.callabike.tutorial.model.TutorialCity;
import de.fenvonia.callabike.util.DialogFactory;
import de.fenvonia.callabike.util.KeyboardViewSpacer;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;
import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import timber.log.Timber;

/**
 * The login screen of the application. <br>
 * It contains: <br>
 * - input field for the customer number or phone nr. <br>
 * - input field for password. <br>
 * - login button <br>
 * - a dialog for requesting a new password with input field for the phone number. <br>
 */
public class LoginActivity extends CABBaseActivity implements PickAccountTypeDialog.IPickAccountType {
    public static final int REQUEST_USER_LOGIN = 1;

    /**
     * Request code for SignupWebActivity, started by signUpUser; onActivityResult matches on it to
     * pick up the newly created customer number.
     */
    public static final int SIGNUP_REQUEST = 2;

    protected TextView forgotPwd;

    EditText customerOrPhoneNrView;

    EditText passwordView;

    protected Button loginButton;

    protected TextView tryOut;

    /**
     * Receiver for the pending login answer; createLoginReceiver unregisters any earlier one
     * before replacing it, and onDestroy removes the last one.
     */
    private BroadcastReceiver loginReceiver;

    /**
     * Receiver for the pending forgot-password answer, replaced and removed the same way as
     * loginReceiver.
     */
    private BroadcastReceiver requestPasswordReveiver;

    /**
     * Holds the dialog from the most recent showProgress call, which is the one hideProgress
     * dismisses.
     */
    private Dialog progressDialog;

    /**
     * Reset to false at the start of each updateLoginButton call, and set to true there when a
     * customer entry exists but the password field is empty.
     */
    protected boolean requestPassword = false;

    protected ImageView loginLogo;

    private View loginLayout;

    /**
     * pwd is shared over config changes
     */
    private String pwdText;

    /**
     * Customer or phone text captured in onSaveInstanceState and written back into its field in
     * onCreate, together with pwdText.
     */
    private String customerPhoneText;

    private View bottomSpacer;

    /**
     * caller info decides about the window flags, the toolbar visibility and the transitions
     */
    private String caller = null;

    /**
     * Transition name given to the background image, so that screens using the same name can run a
     * shared-element transition with it.
     */
    public static final String BACKGROUND = "transition.background";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        // The comparisons below call equals on a class name and pass caller as the argument, so a
        // missing extra (null) simply matches neither caller and takes the default window setup.
        caller = intent.getStringExtra(IntentKeys.CALLER.name());

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setBackgroundResource(0);
        this.setSupportActionBar(toolbar);

        loginLayout = findViewById(R.id.login_layout);
        customerOrPhoneNrView = (EditText) findViewById(R.id.text_customer_phone_nr);
        forgotPwd = (TextView) findViewById(R.id.forgot_password);
        passwordView = (EditText) findViewById(R.id.text_password);
        loginButton = (Button) findViewById(R.id.button_login);
        tryOut = (TextView) findViewById(R.id.textview_try_out);
        loginLogo = (ImageView) findViewById(R.id.login_logo);
        bottomSpacer = findViewById(R.id.login_bottom_spacer);

        // The city name from the intent selects the logo; see setLoginLogoImage for names that are
        // not found.
        setLoginLogoImage(intent.getStringExtra(IntentKeys.CITY_NAME.name()));

        // Coming from the tutorial, the window goes fullscreen and has no exit transition, which
        // matches the zero animations used on the home button in onOptionsItemSelected.
        if (TutorialActivity.class.getCanonicalName().equals(caller)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setExitTransition(null);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // Coming from the startup screen, the toolbar is hidden; every other caller keeps it.
            if (StartupActivity.class.getCanonicalName().equals(caller)) {
                toolbar.setVisibility(View.GONE);
            }
        }

        ViewCompat.setTransitionName(findViewById(R.id.background_image_view), BACKGROUND);

        // setupCallbacks uses the views looked up above, so it must run after them.
        setupCallbacks();

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            pwdText = savedInstanceState.getString("PASSWORD");
            customerPhoneText = savedInstanceState.getString("CUSTOMERPHONE");

            customerOrPhoneNrView.setText(customerPhoneText);
            passwordView.setText(pwdText);
        }

        boolean changeAppMode = getIntent().getBooleanExtra(IntentKeys.LOGIN_CHANGE_APP_MODE.name(), false);
        // showLogin re-enables both fields. It runs before setPreliminaryUserData so that the
        // fields stay disabled while the automatic login below is pending.
        showLogin();
        //Check if this is the case to change the mode
        if (changeAppMode) {
            if (CustomerData.hasValidCredentials()) {
                CustomerData info = CustomerData.getCurrent();

                String custNum = info.getCustomerNumber();
                String pwd = info.getPassword();

                if (TextUtils.isEmpty(custNum)) {
                    // The customer number is preferred; the phone number is only used when no
                    // customer number is stored.
                    custNum = info.getPhoneNumber();
                }

                setPreliminaryUserData(customerOrPhoneNrView, passwordView, custNum, pwd);

                // updateLoginData is not called here, because the stored credentials are already
                // in CustomerData.
                requestLogin();
            }
            // Clearing the extra means a recreated activity, which reads the same intent, does not
            // start the automatic login a second time.
            getIntent().putExtra(IntentKeys.LOGIN_CHANGE_APP_MODE.name(), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered and cleared, so no answer that arrives after destruction
        // reaches this activity.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }

        if (requestPasswordReveiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(requestPasswordReveiver);
            requestPasswordReveiver = null;
        }
    }

    /**
     * Asks the input method to show the keyboard for the given view. Callers pass an invisible
     * pre-focus view, and the real field takes focus a moment later.
     */
    private void showKeyboard(View focusTarget) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusTarget, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The password view's token identifies the whole window, so this closes the keyboard
        // whichever field has focus.
        imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
    }

    private void setLoginLogoImage(String cityName) {
        // A city name that is not in the map leaves the logo set by the layout.
        Map<String, TutorialCity> availableCities = TutorialCity.getAllCities(getApplicationContext());
        TutorialCity city = availableCities.get(cityName);
        if (city != null) {
            loginLogo.setImageResource(city.getIconId());
        }
    }

    /**
     * Set the preliminary user data and make the text fields read only.
     *
     * @param customerNrView customer number text view
     * @param passwordView   password text view
     * @param customerNumber user customer number
     * @param pwd            user password
     */
    private void setPreliminaryUserData(TextView customerNrView, TextView passwordView, String customerNumber, String pwd) {
        customerNrView.setText(customerNumber);
        passwordView.setText(pwd);

        // The fields stay read-only until showLogin enables them again, for example after a failed
        // login.
        customerNrView.setEnabled(false);
        passwordView.setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are read on every save, so pwdText and customerPhoneText are updated even
        // when the bundle stays empty.
        pwdText = passwordView.getText().toString();
        customerPhoneText = customerOrPhoneNrView.getText().toString();
        // If either field is empty, nothing is written to the bundle.
        if (pwdText.equals("") || customerPhoneText.equals("")) {
            return;
        }
        outState.putString("PASSWORD", pwdText);
        outState.putString("CUSTOMERPHONE", customerPhoneText);
    }

    /**
     * Requesting a password
     */
    public void getRequestPassword(String phoneNumber) {
        CABServiceHelper helper = CABServiceHelper.current();
        long stationRequestId;
        // The helper returns an id for the request; the receiver registered next listens only for
        // broadcasts with that id. Unlike requestLogin, no progress dialog is shown.
        stationRequestId = helper.requestNewPassword(phoneNumber);
        createPasswordReceiver(stationRequestId);
    }

    /**
     * Dialog for requesting a password
     */
    public void requestPasswordDialog() {
        final LayoutInflater dialogInflater = LayoutInflater.from(this);
        // The layout is inflated with no parent; the dialog builder's setView places it.
        final View dialogView = dialogInflater.inflate(R.layout.dialog_request_password, null, false);
        DialogFactory.getDialogBuilder(this).setView(dialogView)
                .setTitle(R.string.dialog_request_pwd_title)
                .setNegativeButton(R.string.dialog_request_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogI, int which) {
                        dialogI.dismiss();
                    }
                }).setPositiveButton(R.string.dialog_request_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed first, but dialogView still holds the typed
                        // text, so the field can be read afterwards.
                        EditText phoneNr  = (EditText) dialogView.findViewById(R.id.dialog_phone_nr);
                        //Checks for the length of the phone number & if the input box is empty and will show an error if needed
                        if (phoneNr.getText().length() > 0 && phoneNr.getText().length() > 10) {
                            // Only input of more than 10 characters is sent: an entry of 11
                            // characters is sent, while one of 10 characters or an empty one leads
                            // to the error message below.
                            getRequestPassword(phoneNr.getText().toString());
                        }
                        else {
                            getCABApplication().indicateErrorMessage(LoginActivity.this.getString(R.string.forgot_password_wrong_number));
                        }
                    }
                }).create().show();
        // The analytics screen is reported when the dialog opens, whether or not a request is
        // sent.
        AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(this, "login-forgot");
    }

    /**
     * Creates a receiver for the answer of req new password
     *
     * @param requestId the id of the password request
     */
    private void createPasswordReceiver(final long requestId) {
        // Dropping the old receiver means only the latest password request gets an answer handled.
        if (requestPasswordReveiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(requestPasswordReveiver);
        }

        requestPasswordReveiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress dialog is hidden for every result, whether it succeeded or failed.
                hideProgress();
                // -1 stands for a broadcast that carries no RESULT_CODE extra.
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "station result code " + resultCode);

                if (resultCode != CABService.REQUEST_SUCCEEDED) {
                    // Failures are handed to the inherited handleErrorCases together with the
                    // broadcast intent.
                    handleErrorCases(resultCode, intent, -1);
                } else {
                    TraceLog.Log("hal", "request id " + intent.getLongExtra("REQUEST_ID", -1));

                    // Fetches the raw response bytes that the helper stored for this request id.
                    byte[] ret = CABServiceHelper.current().retrieveResult(requestId);
                    SoapObject soapObject = null;

                    try {
                        soapObject = SoapObject.parseResponse(ret);


                    } catch (SoapFault soapFault) {
                        Timber.e(soapFault);
                        // A SOAP fault is logged and the method returns, so the user sees no
                        // snackbar in this case.
                        return;
                    }
                    String passwordSend = soapObject.getProperty("PasswordSend").toString();
                    // Boolean.valueOf gives true only for the text "true", ignoring case; any
                    // other value, for example "1", shows the failure snackbar.
                    Boolean passwordSent = Boolean.valueOf(passwordSend);


                        if (passwordSent) {
                            Snackbar mySnackbar = Snackbar.make(findViewById(R.id.login_layout),
                                    getResources().getString(R.string.dialog_request_success), Snackbar.LENGTH_LONG);
                            mySnackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary));
                            mySnackbar.show();
                        } else {
                            Snackbar mySnackbar = Snackbar.make(findViewById(R.id.login_layout),
                                    getResources().getString(R.string.dialog_request_pwd_fault), Snackbar.LENGTH_LONG);
                            mySnackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary));
                            mySnackbar.show();
                        }
                        Log.i("Password", passwordSend + "result");


                }
            }
        };

        // The filter action is the request id in decimal. Request id 42, for example, becomes the
        // action "42", so only the answer to this request matches.
        IntentFilter filter = new IntentFilter(String.valueOf(requestId));
        TraceLog.Log("cab", "requestPassword " + requestId);
        LocalBroadcastManager.getInstance(this).registerReceiver(requestPasswordReveiver, filter);
    }

    @Override
    public void clickedOther(int requestId) {
        //in case request password is clicked
        if (requestId == 55555) {
            requestPasswordDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(this, "login");

        // Runs on every return to the screen, such as coming back from signup, so the try-out link
        // and password field match the current CustomerData.
        updateLoginButton();
    }

    protected void signUpUser() {
        // A boolean resource picks between opening an external signup page in a browser and the
        // in-app SignupWebActivity.
        if (getResources().getBoolean(R.bool.external_signup)) {
            String url = getString(R.string.external_signup_url);
            if (IntentStarter.startBrowserIntent(this, url) == false) {
                // When startBrowserIntent returns false, the user gets a dialog that shows the
                // signup URL instead.
                DialogFactory.getDialogBuilder(this)
                        .setTitle(R.string.no_browser)
                        .setMessage(String.format(getString(R.string.no_browser_signup_msg), url))
                        .setPositiveButton(R.string.button_ok, null)
                        .create()
                        .show();
            }
        } else {
            Intent intent = new Intent(this, SignupWebActivity.class);
            // Started for a result, so onActivityResult receives the new customer number under
            // SIGNUP_REQUEST.
            startActivityForResult(intent, SIGNUP_REQUEST);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            if (TutorialActivity.class.getCanonicalName().equals(caller)) {
                // Coming from the tutorial, closing runs with no animation, in line with the exit
                // transition removed in onCreate.
                overridePendingTransition(0, 0);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the login with the entered data.
     */
    private void inputFinished() {
        //Starts the login
        updateLoginData();
        // updateLoginData must run first: getCustomerInfo takes no arguments, so the typed values
        // are passed on through CustomerData.
        requestLogin();
    }

    /**
     * Requests the login at the service, which is an intent service.
     */
    private void requestLogin() {
        // The progress dialog is shown before the request. showLogin hides it on failure, and
        // onPause hides it when the screen leaves the foreground.
        showProgress();

        CABServiceHelper helper = CABServiceHelper.current();

        long stationRequestId = helper.getCustomerInfo();
        // now we register a listener which handles the result
        createLoginReceiver(stationRequestId);
    }

    @Override
    protected void showProgress() {
        // Each call builds a new dialog and keeps only the latest one in progressDialog.
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_please_wait);
        TextView title = (TextView) progressDialog.findViewById(R.id.please_wait_title);
        title.setText(getString(R.string.dialog_login_title));

        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed whenever the screen leaves the foreground, including
        // when a successful login finishes the activity.
        hideProgress();
    }

    private void showLogin() {
        // Returns the screen to its editable state: the form is visible, both fields are enabled
        // and any progress dialog is gone.
        loginLayout.setVisibility(View.VISIBLE);
        customerOrPhoneNrView.setEnabled(true);
        passwordView.setEnabled(true);
        hideProgress();
    }

    /**
     * Using this method the Logindata gets refreshed.
     */
    protected void updateLoginData() {
        String custNumber = "";
        String phoneNumber = "";
        // Entries of up to 10 characters count as a customer number and longer ones as a phone
        // number: "1234567" is stored as the customer number, while a 12-character entry is stored
        // as the phone number. The other value stays an empty string.
        if (customerOrPhoneNrView.getText().toString().length() <= 10) {
            custNumber = customerOrPhoneNrView.getText().toString();
        } else {
            phoneNumber = customerOrPhoneNrView.getText().toString();
        }

        String password = passwordView.getText().toString();

        CustomerData info = CustomerData.getCurrent();
        // Both values are passed on each time, with the unused one left empty.
        info.updateLoginData(custNumber, phoneNumber, password, true);
    }

    /**
     * Updates the login button depending upon the current input data and the current data state.
     */
    protected void updateLoginButton() {
        requestPassword = false;

        // An empty customer field saves the Standard account type and always shows the try-out
        // link. The password rules below are then skipped.
        if (customerOrPhoneNrView.getText().toString().length() == 0) {
            CustomerData info = CustomerData.getCurrent();
            info.saveAccountType(CustomerData.AccountType.Standard);
            tryOut.setVisibility(View.VISIBLE);
            return;
        }

        if (passwordView.getText().toString().length() == 0) {
            // With an empty password, the visibility of the try-out link is left as it was.
            requestPassword = true;
        } else {
            // Only a validated customer hides the try-out link; an unvalidated one keeps it
            // visible.
            if (CustomerData.getCurrent().isValidated()) {
                tryOut.setVisibility(View.GONE);

                // When the app setting says to save passwords, the field is overwritten with the
                // stored password of the validated customer.
                if (getCABApplication().savePassword()) {
                    passwordView.setText(CustomerData.getCurrent().getPassword());
                }
            } else {
                tryOut.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used for setting the callbacks for the views of this activity.
     */
    private void setupCallbacks() {
        //Just a handler for the callbacks
        final Handler handler = new Handler();
        final View focusHolder = findViewById(R.id.invisible_focus_holder);
        final View customerPreFocus = findViewById(R.id.invisible_pre_focus_customer);
        final View loginRoot = findViewById(R.id.login_root_layout);
        // Consumes every touch on the background and moves focus to the invisible holder. The
        // holder's focus listener below then closes the keyboard.
        final View.OnTouchListener blockOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                focusHolder.requestFocus();
                return true;
            }
        };

        focusHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    hideKeyboard();
                }
            }
        });

        setupInputField(findViewById(R.id.input_layout_customer_or_phone_nr), customerOrPhoneNrView, customerPreFocus, handler);
        setupInputField(findViewById(R.id.input_layout_password), passwordView, findViewById(R.id.invisible_pre_focus_password), handler);

        findViewById(R.id.login_content_layout).setOnTouchListener(blockOnTouchListener);
        loginRoot.setOnTouchListener(blockOnTouchListener);
        // KeyboardViewSpacer is given the root, the spacer, the logo, the form layout and the
        // bottom margin in pixels, and is called on each global layout of the root.
        loginRoot.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardViewSpacer(loginRoot, bottomSpacer, (ImageView) findViewById(R.id.login_logo), findViewById(R.id.login_layout), getResources().getDimensionPixelSize(R.dimen.login_margin_bottom)));

        //Request for a new password, dialog for requesting
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestPasswordDialog();

            }
        });


        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Done action is consumed even when a field is empty, so nothing further
                // happens and the keyboard stays open. Other editor actions return false and keep
                // their default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (LoginActivity.this.passwordView.getText().toString().isEmpty() || LoginActivity.this.customerOrPhoneNrView.getText().toString().isEmpty()) {
                        //Just block the funktion to go next step
                    }
                    else {
                        inputFinished();
                    }

                    return true;
                }

                return false;
            }
        });
        customerOrPhoneNrView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // The hint is cleared while the field has focus and restored from resources
                    // when focus leaves; the password field below does the same.
                    customerOrPhoneNrView.setHint("");
                }
                else {
                    customerOrPhoneNrView.setHint(getResources().getString(R.string.login_customer_or_phone_nr));
                }

            };
        });

        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    passwordView.setHint("");
                }
                else {
                    passwordView.setHint(getResources().getString(R.string.password_hint));
                }

            };
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either field is empty, focus goes to the customer field, even when only the
                // password is missing.
                if (passwordView.getText().toString().isEmpty() || customerOrPhoneNrView.getText().toString().isEmpty()) {
                    // The keyboard is first requested against the invisible pre-focus view, and 80
                    // ms later the customer field takes focus from a touch. This is the same
                    // sequence setupInputField uses for taps.
                    customerPreFocus.requestFocus();
                    showKeyboard(customerPreFocus);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            customerOrPhoneNrView.requestFocusFromTouch();
                        }
                    }, 80);
                } else {
                    // With both fields filled, the keyboard is closed before the login starts and
                    // the progress dialog appears.
                    hideKeyboard();
                    inputFinished();
                }
            }
        });

        tryOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try-out opens the main activity without any login request.
                IntentStarter.startMainActivity(LoginActivity.this);
            }
        });
    }

    /**
     * Helper method used to simplify the setup of edittext views in this activity.
     *
     * @param inputLayout the layout containing the field.
     * @param editText    the edittext being setup.
     * @param focusHolder the view holding the focus during action.
     * @param handler     the handler to use for posting.
     */
    private void setupInputField(View inputLayout, final EditText editText, final View focusHolder, final Handler handler) {
        // Moves focus to the field's invisible holder, shows the keyboard for it, and 80 ms later
        // hands focus to the edit text. The listener consumes the touch.
        final View.OnTouchListener gainFocusTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                focusHolder.requestFocus();
                showKeyboard(focusHolder);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocusFromTouch();
                    }
                }, 80);
                return true;
            }
        };

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //Let the field gain focus first if it did not have it before the touch.
                if (!view.hasFocus()) {
                    // The first touch on a field without focus only runs the focus sequence. Once
                    // the field has focus, returning false lets the edit text handle touches
                    // normally, for example to place the cursor.
                    gainFocusTouchListener.onTouch(view, motionEvent);
                    return true;
                }
                return false;
            }
        });

        // A touch anywhere on the surrounding input layout always runs the focus sequence.
        inputLayout.setOnTouchListener(gainFocusTouchListener);
    }

    @Override
    public void switchAccountType(CustomerData.AccountType accountType) {
        // Called after an account type is picked in PickAccountTypeDialog. The customer is marked
        // validated and the screen finishes without sending another login request.
        super.switchAccountType(accountType);
        CustomerData account = CustomerData.getCurrent();

        account.setValidated(true);

        finishWithSuccess();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == SIGNUP_REQUEST && resultCode == RESULT_OK) {
            // The new thread only posts to the UI thread, so all the work below runs on the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String number = data.getStringExtra("number");

                            // Reloads the inherited settings from the preferences file named in
                            // resources, then rebuilds the current CustomerData from them before
                            // it is updated.
                            settings = LoginActivity.this.getSharedPreferences(getString(R.string.pref_filename), MODE_PRIVATE);
                            CustomerData.setupCurrent(settings, LoginActivity.this);

                            // The signup number is stored as the customer number, with phone
                            // number and password passed as null.
                            CustomerData.getCurrent().updateLoginData(number, null, null, true);
                            customerOrPhoneNrView.setText(number);

                            // The field is filled first, so updateLoginButton sees a non-empty
                            // customer entry and an empty password.
                            updateLoginButton();
                            SimpleMessageDialog signupDialog = SimpleMessageDialog.newInstance(DIALOG_CONFIRM_SIGNUP,
                                    getString(R.string.confirm_signup_title), null, getString(R.string.confirm_signup_message),
                                    getString(R.string.ok_label));
                            signupDialog.show(getSupportFragmentManager(), "LOGINDIALOG");
                        }
                    });
                }
            }).start();
        } else {
            // Any other request code or result is passed to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void createLoginReceiver(long requestId) {
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        }

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Check the returned general request code and handle it
                int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                // Extra details, such as the error code and message, are read from this bundle in
                // the cases below.
                Bundle resultBundle = intent.getBundleExtra(CABServiceHelper.RESULT);

                TraceLog.Log("cab", "login result code " + resultCode);
                switch (resultCode) {
                    case CABService.REQUEST_SUCCEEDED:
                        Log.i("Kundennummer", resultBundle.getString("Number") + " aaa");
                        TraceLog.Log("login", "successful");
                        // The success event is posted before the screen closes.
                        EventBus.getDefault().post(new LoginSuccessEvent());

                        CustomerData customerData = CustomerData.getCurrent();
                        customerData.setValidated(true);

                        // When the activity was started for a result, finishWithSuccess already
                        // finishes it. The explicit finish matters for the other path, where
                        // finishWithSuccess only starts the main activity.
                        finishWithSuccess();
                        finish();
                        break;

                    case CABService.REQUEST_LOGIN_FAILED:
                    case CABService.REQUEST_SOAP_FAULT:
                        // showLogin runs first. It re-enables fields that setPreliminaryUserData
                        // disabled and hides the progress dialog.
                        showLogin();

                        CustomerData customerData1 = CustomerData.getCurrent();
                        customerData1.setValidated(false);

                        //The entered authentication data is not valid
                        int errorCode = resultBundle.getInt(CABServiceHelper.RESULT_ERROR_CODE, -1);
                        // A missing usage type opens the account-type picker instead of showing an
                        // error; the user's choice arrives in switchAccountType.
                        if (errorCode == CABServiceHelper.USAGE_TYPE_MISSING) {
                            PickAccountTypeDialog.newInstance().show(getSupportFragmentManager(), "PICKDIALOG");
                        } else {
                            String error = resultBundle.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);
                            // For an unknown customer, the server's message is replaced by a local
                            // text; any other error shows the server's message as it is.
                            if (errorCode == CABServiceHelper.CUSTOMER_NOT_FOUND) {
                                error = getString(R.string.login_check_failed);
                            }
                            Snackbar mySnackbar = Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout),
                                    error, Snackbar.LENGTH_LONG);
                            mySnackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary));
                            mySnackbar.show();
                        }

                        break;

                    // -1 means the broadcast carried no RESULT_CODE extra; the user sees the
                    // generic request error.
                    case -1:
                        showLogin();

                        Snackbar mySnackbar = Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout),
                                getString(R.string.error_request), Snackbar.LENGTH_LONG);
                        mySnackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary));
                        mySnackbar.show();
                        break;

                    case CABService.REQUEST_ERROR:
                        showLogin();

                        Snackbar mySnackbar1 = Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout),
                                getString(R.string.error_request), Snackbar.LENGTH_LONG);
                        mySnackbar1.setActionTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary));
                        mySnackbar1.show();
                        break;

                    // Server overload gets its own message; otherwise it is handled like the other
                    // errors.
                    case CABService.REQUEST_SERVER_OVERLOAD:
                        TraceLog.Log("hal", "request error");
                        showLogin();

                        Snackbar mySnackbar2 = Snackbar.make(LoginActivity.this.findViewById(R.id.login_layout),
                                getString(R.string.error_server_overload), Snackbar.LENGTH_LONG);
                        mySnackbar2.setActionTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary));
                        mySnackbar2.show();
                        break;

                    default:
                        // Any other code changes nothing on screen, so the progress dialog stays
                        // until something else hides it.
                        break;
                }
            }
        };

        // The action is the request id in decimal, so only the answer to this login request
        // matches.
        IntentFilter filter = new IntentFilter(String.valueOf(requestId));
        TraceLog.Log("cab", "registered " + requestId);

        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
    }

    private void finishWithSuccess() {
        // getCallingActivity is null when this screen was not started for a result. In that case
        // the main activity is opened; otherwise RESULT_OK goes back to the caller.
        if (getCallingActivity() == null) {
            IntentStarter.startMainActivity(this);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

}
