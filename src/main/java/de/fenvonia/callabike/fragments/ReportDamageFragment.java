/*
 * Shows a damage-report HTML page bundled in the app's assets inside a WebView. The page gets the
 * technical user, the current customer's login, an optional bike number, a non-standard account
 * type and an optional server override as query parameters. The page talks back through
 * "callabike:" links, which the WebViewClient intercepts to leave the screen. The back key first
 * steps through the WebView history. onActivityCreated switches the window to resize for the soft
 * keyboard and onDestroy restores the earlier mode, so the two calls belong together.
 */
package de.fenvonia.callabike.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.TechnicalUser;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.util.ActivityUtils;

import java.net.URLEncoder;

import timber.log.Timber;

public class ReportDamageFragment extends CABBaseFragment {
	
	/**
	 * Argument key for the bike number. Without it the URL carries no bike parameter.
	 */
	public static final String BIKE_NUMBER_KEY = "de.fenvonia.callabike.fragments.ReportDamageFragment.bikeNr";
	private WebView webView;
	private String bikeNr;
	private ProgressBar progressBar;
	private ActivityUtils.SoftInputManager softInputManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_report_damage_web, container, false);
		
		webView = rootView.findViewById(R.id.web_view);
		progressBar = rootView.findViewById(R.id.progressBarDamage);
		
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) actionBar.setTitle(R.string.title_damage);
		
		rootView.findViewById(R.id.tool_bar).setVisibility(View.GONE);
		
		// Reset before reading the arguments so a recreated view never keeps an earlier number.
		bikeNr = null;
		if (getArguments() != null) {
			bikeNr = getArguments().getString(BIKE_NUMBER_KEY);
		}
		
		setupWebView();
		
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up event acts, so one back press takes one step. Other keys and the
				// key-down return false and go on to other handlers.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						getActivity().onBackPressed();
					}
					return true;
				}
				return false;
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The null check keeps one manager for the fragment's life, the one whose saved mode
		// onDestroy restores.
		if (softInputManager == null) {
			softInputManager = new ActivityUtils.SoftInputManager(getActivity());
			softInputManager.mementoChangeSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		softInputManager.restoreSoftInputMode();
	}
	
	/**
	 * If the customer value or the password is null, cuser and cpass are sent empty. An encoding
	 * exception is logged and leaves the values not yet encoded empty.
	 */
	public String createUrl() {
		String customer, password;
		String encodedCustomer = "";
		String encodedPassword = "";
		
		CustomerData customerData = CustomerData.getCurrent();
		
		// Prefer the customer number, fall back to the phone number
		String customerNumber = customerData.getCustomerNumber();
		if (customerNumber == null)
			customer = customerData.getPhoneNumber();
		else
			customer = customerData.getCustomerNumber();
		
		
		password = CustomerData.getCurrent().getPassword();
		
		TechnicalUser tUser = TechnicalUser.defaultUser();
		try {
			if (isLoginAvailable(customer, password)) {
				encodedCustomer = URLEncoder.encode(customer, "ISO-8859-1");
				encodedPassword = URLEncoder.encode(password, "ISO-8859-1");
			}
		} catch (Exception e) {
			Timber.e(e);
		}
		
		// The positional indexes fix the order tuser, tpass, cuser, cpass.
		String urlParameters = String.format("?os=android&tuser=%1$s&tpass=%2$s&cuser=%3$s&cpass=%4$s",
				tUser.getUserName(), tUser.getPassword(), encodedCustomer, encodedPassword);
		
		if (bikeNr != null) {
			urlParameters += String.format("&bike=%s", bikeNr);
		}
		
		// usagetype is added only for accounts whose type is not Standard.
		if (CustomerData.getCurrent().getAccountType() != CustomerData.AccountType.Standard) {
			urlParameters += String.format("&usagetype=%s", CustomerData.getCurrent().accountTypeString());
		}
		
		// The setting callabike.server points the page at another backend.
		if (System.getProperty("callabike.server") != null) {
			urlParameters += String.format("&server=%s", System.getProperty("callabike.server"));
		}
		
		// Builds a file URL into the app's assets with all query parameters appended.
		return "file:///android_asset/schaden/schaden.html" + urlParameters;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		
		if (activity instanceof CABCoreMain) {
			((CABCoreMain) activity).showToolbar();
		}
		
		AnalyticsStaticInjectionTarget.getAnalytics()
				.sendScreen(getActivity(), "report-problem");
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView() {
		// The URL is rebuilt on each call. After a successful login, onActivityResult calls this
		// again so the page gets the new credentials.
		String url = createUrl();
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// callabike: links are commands from the page and are never loaded. In the main
				// screen a URL containing "cancel" returns to search; any other acts as a back press.
				if (url.startsWith("callabike:")) {
					// Without CABCoreMain even a cancel link falls back to goBack.
					if (url.contains("cancel") && getActivity() instanceof CABCoreMain)
						((CABCoreMain) getActivity()).switchToSearch();
					else
						goBack();
					
					return true;
				}
				
				// Any other link is loaded by the WebView itself.
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(webView, url);
				
				// The progress bar hides and the WebView appears once a page has finished; later
				// pages repeat this without effect.
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				
				Log.i("WebCLient", "finished");
			}
		});
		// The query holds credentials, so only the page itself is logged
		TraceLog.Log("url", url.split("\\?")[0]);
		webView.loadUrl(url);
	}
	
	/**
	 * Sends both down and up events so handlers that react on either one see a full back press.
	 */
	protected void goBack() {
		getActivity().dispatchKeyEvent(new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		
		getActivity().dispatchKeyEvent(new KeyEvent(
				KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 1 the trace is written whatever the result. OK reloads the page with
		// fresh credentials, and any other result finishes the activity.
		if (requestCode == 1) {
			TraceLog.Log("search", "start search after login regardless of result");
			
			if (resultCode == Activity.RESULT_OK) {
				setupWebView();
			} else {
				getActivity().finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private boolean isLoginAvailable(String user, String password) {
		// Both values must be non-null for the customer credentials to be encoded into the URL.
		return (user != null && password != null);
	}
	
	
}
