/*
 * Shows a damage report form from a bundled HTML asset in a WebView, passing credentials,
 * customer, bike number and account type as URL query parameters. On view creation it reads the
 * optional bike number argument, then loads the page if the customer is validated, or asks for
 * login once. The login request's result arrives in onActivityResult, which loads the page on
 * success and otherwise finishes the activity. Links to a special scheme either switch to search
 * or simulate a back press, and the back key walks WebView history first. The soft input mode is
 * switched to adjust-resize while the fragment lives and restored in onDestroy.
 */
package de.fenvonia.callabikecore.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.util.ActivityUtils;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.TechnicalUser;

import java.net.URLEncoder;

public class ReportDamageFragment extends CABBaseFragment {

    /**
     * Argument key for the optional bike number included in the form URL.
     */
    public static final String BIKE_NUMBER_KEY = "de.fenvonia.callabikecore.fragments.ReportDamageFragment.bikeNr";

    private WebView webView;

    private String bikeNr;

    /**
     * Ensures login is requested at most once per fragment, including across recreation through
     * the saved state.
     */
    private boolean showedLogin = false;

    private final String LOGIN_SHOWN_KEY = "LOGIN_SHOWN";

    private ActivityUtils.SoftInputManager softInputManager;

    private ProgressBar progressBar;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean(LOGIN_SHOWN_KEY, showedLogin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.report_damage_web_view, container, false);

        webView = (WebView) viewRoot.findViewById(R.id.web_view);

        progressBar = (ProgressBar) viewRoot.findViewById(R.id.progressBarDamage);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_damage);
        }

        // hide this fragment's toolbar
        viewRoot.findViewById(R.id.tool_bar).setVisibility(View.GONE);

        if (savedInstanceState != null) {
            // Defaults to true when the key is absent, so a restored fragment does not ask for
            // login again.
            showedLogin = savedInstanceState.getBoolean(LOGIN_SHOWN_KEY, true);
        }

        bikeNr = null;
        if (getArguments() != null) {
            bikeNr = getArguments().getString(BIKE_NUMBER_KEY);
        }

        // Must follow reading bikeNr, because createUrl includes it in the page URL.
        checkLoginState();

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean keyHandled = false;
                // Only the key-up of back is consumed; key-down returns false. With no WebView
                // history left, the press goes to the activity.
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {

                    if (webView.canGoBack()) {
                        webView.goBack();
                    }else{

                        getActivity().onBackPressed();
                    }

                    keyHandled = true;
                }
                return keyHandled;
            }
        });

        return viewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        softInputManager = new ActivityUtils.SoftInputManager(getActivity());
        softInputManager.mementoChangeSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        softInputManager.restoreSoftInputMode();
    }

    /**
     * If the customer is unvalidated and login was already requested, nothing is loaded here;
     * onActivityResult loads the page instead.
     */
    protected void checkLoginState() {

        if (CustomerData.getCurrent().isValidated()) {

            setupWebView();

        } else if (!showedLogin) {

            requestUserLogin();
            showedLogin = true;

            Log.i("BookingFragment", "login()");
        }
    }

    public String createUrl() {
        String url = "file:///android_asset/schaden/schaden.html";
        CustomerData currentData = CustomerData.getCurrent();
        String cUser;
        // The phone number stands in when there is no customer number.
        if (currentData.getCustomerNumber() == null) {
            cUser = currentData.getPhoneNumber();
        } else {
            cUser = currentData.getCustomerNumber();
        }
        TechnicalUser techUser = TechnicalUser.defaultUser();
        // Positional placeholders are filled in order: technical user, technical password, encoded
        // customer id, encoded customer password.
        String params = "?os=android" + "&tuser=%1$s&tpass=%2$s" + "&cuser=%3$s&cpass=%4$s";
        String cUserEncoded = "";
        String cPassword = "";
        try {
            cUserEncoded = URLEncoder.encode(cUser, "ISO-8859-1");

            cPassword = CustomerData.getCurrent().getPassword();
            cPassword = URLEncoder.encode(cPassword, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        params = String.format(params, techUser.getUserName(), techUser.getPassword(), cUserEncoded, cPassword);

        if (bikeNr != null) {
            // Example: bike "1234" appends "&bike=1234"; the number is not URL-encoded.
            params += String.format("&bike=%s", bikeNr);
        }

        // usagetype is only sent for accounts other than Standard.
        if (CustomerData.getCurrent().getAccountType() != CustomerData.AccountType.Standard)  {
            params += String.format("&usagetype=%s", CustomerData.getCurrent().accountTypeString());
        }

        return url + params;
    }

    @Override
    public void onResume() {

        super.onResume();

        Activity activity = getActivity();
        // The toolbar is only shown when the host is CABCoreMain.
        if (activity instanceof CABCoreMain) {
            ((CABCoreMain) activity).showToolBar();
        }

        AnalyticsApplication analytics = AnalyticsApplication.getCurrent();
        getCABApplication();
        analytics.sendScreen("report-problem");
    }

    public void setupWebView() {

        final String url = createUrl();

        WebSettings settings = webView.getSettings();
        // JavaScript is enabled for the form page.
        settings.setJavaScriptEnabled(true);

        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        webView.setWebViewClient(new WebViewClient() {
            // Handle special callbacks from the page
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                final String SPECIAL_URI = "callabike:";
                boolean redirect = false;

                // Special-scheme URIs containing "cancel" switch to search; all others simulate
                // back. Returning true stops the WebView from loading them, while any other URL
                // returns false and loads normally.
                if (url.startsWith(SPECIAL_URI)) {
                    if (url.contains("cancel")) {
                        ((CABCoreMain) getActivity()).switchToSearch();
                    } else {
                        // any other callabike: uri navigates back
                        goBack();
                    }

                    redirect =  true;
                }

                // Otherwise let the WebView load the url
                return redirect;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(webView, url);

                // The progress bar gives way to the WebView only once the page has loaded.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                Log.i("WebCLient", "finished");
            }
        });

        webView.loadUrl(url);
    }

    protected void goBack() {

        // Sending both down and up events makes a complete back press. The up event can reach the
        // WebView's key listener, which goes back in history or calls onBackPressed.
        this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is handled as the login result; -1 equals Activity.RESULT_OK, and any
        // other result closes the activity.
        if (requestCode == 1) {

            TraceLog.Log("search", "start search after login regardless of result");
            if (resultCode == -1)
                setupWebView();
            else {
                getActivity().finish();
            }

        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
