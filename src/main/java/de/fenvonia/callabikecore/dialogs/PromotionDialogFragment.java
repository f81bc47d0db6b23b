/*
 * Shows a promotional web page in a dialog that can't be cancelled, but only when the promotion's
 * rules allow it and the page answers. showIfAllowed checks interval, time frame, location and
 * display count, then probes the URL in the background. On HTTP 200 it builds a WebView, and once
 * the start page has loaded, this fragment adds itself under FRAGMENT_TAG. onCreateView then puts
 * that preloaded WebView into the layout, and onDestroyView destroys it.
 */
package de.fenvonia.callabikecore.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABCoreApplication;
import de.fenvonia.callabikecore.config.PromotionConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The dialog can be told to not show if any of the following apply:
 * - interval: was shown again too soon last time
 * - display-count: the number of times it was displayed has been exceeded
 * - time-frame: not inside the configured time frame
 * - location: not in the radius of the center
 */
public class PromotionDialogFragment extends DialogFragment {
	/**
	 * Arguments key under which newInstance stores the PromotionConfig; onCreateView and
	 * showIfAllowed both read it back, so instances must come from newInstance.
	 */
	private static String ARG = "ARG";
	private PromotionConfig config;
    /**
     * Shared state: showIfAllowed preloads it, onCreateView reuses it if set, and onDestroyView
     * nulls it.
     */
    private WebView webView;
    private View rootView;
	private static final String TAG = "PromotionDialog";
	public static String FRAGMENT_TAG = "de.fenvonia.callabikecore.promotion.fragment";

	public static PromotionDialogFragment newInstance(PromotionConfig config) {
		PromotionDialogFragment dialog = new PromotionDialogFragment();
		Bundle extras = new Bundle();
		extras.putParcelable(ARG, config);
		dialog.setArguments(extras);

		return dialog;
	}

	/** {@inheritDoc } */
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		config = getArguments().getParcelable(ARG);
        rootView = inflater.inflate(R.layout.dialog_reward_me, container, false);
        ViewGroup webviewContainer = (ViewGroup) rootView.findViewById(R.id.webview_container);

        // Null here means nothing was preloaded (for example after onDestroyView); reloadWebView
        // then builds a view without a FragmentManager, so its page load never adds the fragment
        // again.
        if (webView == null)
            webView = reloadWebView(getActivity(), config.getUrl());

        webviewContainer.addView(webView);

        // set webview size to fill container
        webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        getDialog().setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        // set dialog background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // disable back button while dialog is shown
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the back key, so it neither cancels nor dismisses; other
				// keys keep their default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) 
					return true;
				return false;
			}
        });

        ImageView close_btn = (ImageView) rootView.findViewById(R.id.dialog_reward_me_close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                dismissAllowingStateLoss();
                config.setLastDisplayToNow(getActivity());
                config.increaseDisplayCount(getActivity());
			}
		});

        return rootView;
    }
	
	@Override
	public void onDestroyView() {
		if (webView != null) {
			// The view is detached from its parent before destroy, and the field is nulled so a
			// later onCreateView builds a fresh one.
			if (webView.getParent() instanceof ViewGroup)
				((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}

	private WebView reloadWebView(Activity activity, String startUrl) {
		// With no FragmentManager the self-show in onPageFinished is skipped, so a rebuilt view
		// only loads the page.
		return setUpWebView(activity, startUrl, null);
	}
	
	private WebView setUpWebView(Activity activity, String startUrl, FragmentManager fragmentManager) {
		
		WebView newWebView = new WebView(activity);
		newWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With stay-in-webview set, links load in the same view; otherwise they go to
				// ACTION_VIEW from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
				// Returning true stops the WebView's own load in both cases.
				if (config.isStayInWebview())
					view.loadUrl(url);
				else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
					CABCoreApplication.getAppContext().startActivity(i);
				}
				
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i(TAG, "6a : webpage loading successful");

				// Shows the dialog only if a manager was given, manager and activity are alive,
				// and the finished URL equals the start URL, so later link loads don't trigger it;
				// the tag lookup stops a second copy from being added.
				if (fragmentManager != null && !fragmentManager.isDestroyed() &&
						activity != null && !activity.isFinishing() && startUrl.equals(url)) {
					Fragment promoFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
					if (promoFragment == null || !promoFragment.isAdded()) {
						Log.i(TAG, "7 : showing dialog fragment");
						FragmentTransaction ft = fragmentManager.beginTransaction();
						ft.add(PromotionDialogFragment.this, FRAGMENT_TAG);
						ft.commitAllowingStateLoss();
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "6b : error loading webview Url");
				Log.w("webview", description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		// set a webchromeclient to show page loading progress
		newWebView.setWebChromeClient(new WebChromeClient() {
			   public void onProgressChanged(WebView view, int progress) {
			       Log.i(TAG, "onProgressChanged: " +progress);
			   }
		});

        // enable javascript for the webview
        newWebView.getSettings().setJavaScriptEnabled(true);
        Log.i(TAG, "5 : loading webview Url");
        newWebView.loadUrl(startUrl);
        return newWebView;
	}

	public void showIfAllowed(SharedPreferences preferences, FragmentManager fragmentManager, Activity activity) {
		// The config is also kept in the field because the WebView client reads it later for link
		// handling.
		PromotionConfig config = getArguments().getParcelable(ARG);
		this.config = config;
		String lastDisplayKeyName = config.getLastDisplayKeyName();

		if (shouldBeShown(config, preferences, lastDisplayKeyName)) {
			Log.i(TAG, "3 : should be shown ok, starting CheckPageAvailabilityTask");
			// The probe runs off the main thread; the callback builds the WebView only for an
			// available page and does nothing otherwise.
			CheckPageAvailabilityTask task = new CheckPageAvailabilityTask(new CheckAvailabilityFinishedListener() {
				@Override
				public void onChecked(boolean isAvailable) {
					if (isAvailable) {
						Log.i(TAG, "4 : Webpage is available : setting webview up");
						webView = setUpWebView(activity, config.getUrl(), fragmentManager);
					}
				}
			});
			task.execute(config.getUrl());
		}
	}

	private boolean shouldBeShown(PromotionConfig config, SharedPreferences preferences, String lastDisplayKeyName) {
		// An unlocated promotion passes the location check and an uncounted one passes the count
		// check; all four checks must hold.
		boolean locationOk = ((!config.isLocated()) || (config.isLocated() && isInPromotionRadius(config)));
		boolean displayCountOk = ((!config.isCountRestricted()) || (config.isCountRestricted() && isCountNotExceeded(config, preferences)));

		return (timeFrequencyOK(config, preferences, lastDisplayKeyName) && isInTimeFrame(config) && locationOk && displayCountOk);
	}

	private boolean timeFrequencyOK(PromotionConfig config, SharedPreferences preferences, String lastDisplayKeyName) {
		long now = System.currentTimeMillis();
		long lastTime = preferences.getLong(lastDisplayKeyName, 0L);
		long timeFrequencyInMs = config.getTimeFrequencyInMS();

		// A missing key reads as 0, so a promotion never shown passes; e.g. last 1,000,000 ms and
		// frequency 3,600,000 ms allow showing from now = 4,600,000 ms on.
		return (lastTime + timeFrequencyInMs <= now);
	}

	private boolean isInTimeFrame(PromotionConfig config){
		long now = System.currentTimeMillis();
		// Both bounds are inclusive, compared with the current epoch milliseconds.
		return (now >= config.getTimeFrame().first) && (now <= config.getTimeFrame().second);
	}

	private boolean isInPromotionRadius(PromotionConfig config) {
		Location userLocation = config.getUserLocation();
		// The center copies the user location and only swaps in the promotion coordinates;
		// distanceTo gives meters, and a distance equal to the radius counts as outside.
		Location promotionCenter = new Location(userLocation);
		promotionCenter.setLatitude(config.getPromotionCenterLat());
		promotionCenter.setLongitude(config.getPromotionCenterLon());
		return userLocation.distanceTo(promotionCenter) < config.getPromotionRadiusInM();
	}

	private boolean isCountNotExceeded(PromotionConfig config, SharedPreferences preferences){
		int displayCount = preferences.getInt(config.getDisplayCountKeyName(), 0);
		// A missing count reads as 0; with a maximum of 3 the dialog may show at counts 0, 1 and 2
		// only.
		return displayCount < config.getMaxDisplayCount();
	}

	private interface CheckAvailabilityFinishedListener{
		void onChecked(boolean isAvailable);
	}
	private class CheckPageAvailabilityTask extends AsyncTask<String, Void, Boolean> {
		private CheckAvailabilityFinishedListener checkedListener;
		public CheckPageAvailabilityTask(CheckAvailabilityFinishedListener checkedListener){
			this.checkedListener = checkedListener;
		}

		protected Boolean doInBackground(String... urls) {

			boolean isAvailable = false;
			HttpURLConnection connection = null;
			try {
				URL testURL = new URL(urls[0]);
				connection = (HttpURLConnection) testURL.openConnection();
				connection.setRequestMethod("GET");
				int responseCode = connection.getResponseCode();
				Log.i("webview", Integer.toString(responseCode));

				// Only an exact 200 counts; redirects, other codes, or an IOException (which
				// leaves the flag false) all mean unavailable.
				isAvailable = (responseCode == 200) ? true : false;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return isAvailable;
		}

		protected void onPostExecute(Boolean result) {
			if (checkedListener != null)
				checkedListener.onChecked(result);
		}
	}
}
