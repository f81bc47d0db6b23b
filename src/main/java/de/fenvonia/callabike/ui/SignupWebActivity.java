/*
 * Runs the sign-up flow as a web page in a WebView with JavaScript enabled. Credentials of the
 * default technical user are filled into the URL when available. Navigation to the app's custom
 * URL scheme ends the activity. Unless that URL mentions "cancel" and as long as it carries a
 * number, the number is returned as a RESULT_OK extra named "number".
 */
package de.fenvonia.callabike.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.TechnicalUser;
import de.fenvonia.callabike.apiclient.lib.CABEndpointProvider;

public class SignupWebActivity extends CABBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		setContentView(R.layout.view_signup_web);
		
		final String signUpUrl = CABEndpointProvider.getSignUpUrl();
		final TechnicalUser user = TechnicalUser.defaultUser();
		final String signUpUrlStr;
		// The sign-up URL is treated as a format string, with the user name and password filling
		// its placeholders. If either is null, the URL is loaded unchanged.
		if (user.getUserName() != null && user.getPassword() != null ) {
			signUpUrlStr = String.format(signUpUrl, user.getUserName(), user.getPassword());
		} else {
			signUpUrlStr = signUpUrl;
		}

		final WebView webView = (WebView) findViewById(R.id.web_view);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL in the custom scheme closes the activity. Only non-cancel URLs can
				// produce a result; otherwise the caller gets the default canceled result.
				if (url.startsWith("callabike:")) {
					if (!url.contains("cancel")) {
						String searchStr = "number=";
						String number = null;

						// For a URL ending "?number=123&x=1", index points at "number=", and the
						// substring runs from 7 chars later up to the next "&", giving "123".
						// Without a "&" it runs to the end.
						int index = url.indexOf(searchStr);
						int toAdd = searchStr.length();
						int endIndex = url.indexOf("&", index);
						if (endIndex < 0) {
							endIndex = url.length();
						}

						// indexOf gives -1 when "number=" is absent, so number stays null and no
						// result is set.
						if (index > 0) {
							number = url.substring(index + toAdd, endIndex);
						}
						Intent signupResult = new Intent();

						if (number != null) {
							signupResult.putExtra("number", number);
							setResult(RESULT_OK, signupResult);
						}
					}
					finish();
					return true;
				}
				// Returning false lets the WebView load every other URL itself.
				return false;
			}

		});

		webView.loadUrl(signUpUrlStr);
		AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(this, "register");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
