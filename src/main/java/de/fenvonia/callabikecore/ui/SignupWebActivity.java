/*
 * Loads the sign-up web page in a WebView with JavaScript enabled, pre-filled with the technical
 * user's credentials when both are present. The page ends the flow by navigating to a "callabike:"
 * URL. The activity then closes, returning the "number" parameter as RESULT_OK when one is present
 * and the URL does not contain "cancel". The home button closes the activity without setting a
 * result.
 */
package de.fenvonia.callabikecore.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikelib.data.TechnicalUser;
import de.fenvonia.callabikelib.lib.CABEndpointProvider;

public class SignupWebActivity extends CABBaseActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.signup_web_view);

        // The endpoint URL is used as a String.format template only when both user name and
        // password are non-null. Otherwise it is loaded unchanged.
        final String signupUrl = CABEndpointProvider.getSignUpUrl();
        String url = signupUrl;
        TechnicalUser tu = TechnicalUser.defaultUser();
        if (tu.getUserName() != null && tu.getPassword() != null)
        {
            url = String.format(signupUrl, tu.getUserName(), tu.getPassword());
        }
        WebView myWebView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        myWebView.setWebChromeClient(new WebChromeClient()
        {
            // Alerts fall back to the default WebChromeClient handling.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });

        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean handled = false;

                // Any "callabike:" URL closes the activity. A URL containing "cancel" anywhere
                // closes it without setting a result.
                if (url.startsWith("callabike:"))
                {
                    if (!url.contains("cancel"))
                    {
                        String lastNumber = null;
                        String key = "number=";
                        // Example: for "callabike:done?number=123&x=1", pos points at "number="
                        // and ext at the following "&", so the substring is "123". With no "&"
                        // after the key, ext becomes the URL length, so the number runs to the
                        // end.
                        int pos = url.indexOf(key);
                        int ext = url.indexOf("&", pos);
                        // the number may be the last parameter of the url
                        if (ext < 0)
                        {
                            ext = url.length();
                        }
                        // indexOf returns -1 when the key is absent, and position 0 is taken by
                        // the scheme. So pos > 0 means the key is present, and otherwise no result
                        // is set.
                        if (pos > 0)
                        {
                            lastNumber = url.substring(pos + key.length(), ext);
                        }
                        Intent resultIntent = new Intent();

                        if (lastNumber != null)
                        {
                            resultIntent.putExtra("number", lastNumber);
                            setResult(RESULT_OK, resultIntent);
                        }
                    }
                    finish();
                    // Returning true keeps the WebView from loading the custom scheme. All other
                    // URLs return false and load normally.
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {

            }
        });
        myWebView.loadUrl(url);
        // Reports the sign-up screen view once the page load has been started.
        AnalyticsApplication.getCurrent().sendScreen("register");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // Closing through home sets no result, so the caller sees RESULT_CANCELED.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
