/*
 * Shows the page from the info_url resource in a WebView with JavaScript enabled, keeping the
 * progress bar until loading passes 95 percent. Links are not followed inside the view: mailto,
 * tel and Play Store links go to matching intents, and every other link goes to an external app.
 * The back key steps back through WebView history, and when there is no history left it leaves for
 * the search screen.
 */
package de.fenvonia.callabike.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.ui.CABCoreMain;

import timber.log.Timber;

public class InfoFragment extends CABBaseFragment {

	WebView webView;
	ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_info, container, false);

		// The fragment instance is kept across configuration changes.
		setRetainInstance(true);

		webView = (WebView) view.findViewById(R.id.web_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarInfo);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.title_info);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Setup happens here because webView is only assigned in onCreateView.
		super.onActivityCreated(savedInstanceState);
		String infoUrl = getString(R.string.info_url);		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the back key's ACTION_UP is consumed, so one press acts once; every other
				// key event passes through.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						((CABCoreMain) getActivity()).switchToSearch();
					}
					return true;
				}
				return false;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When the fragment is not attached, returning false lets the WebView load the URL
				// itself instead of starting an intent from a detached fragment.
				if(!isAdded()) {
					return false;
				}
				if (url.startsWith("mailto:")) {
					IntentStarter.mailTo(getContext(), url);
					return true;
				} else if (url.startsWith("tel:")) {
					handleTel(url);
					return true;
				} else if (url.startsWith("https://play.google.com/store/apps/")) {
					handleMarket(url);
					return true;
				}
				// Every remaining link opens externally and returns true, so the WebView never
				// navigates away itself.
				openExternalBrowser(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The view is revealed near the end of loading; for example, progress 96 shows the
				// page while 95 keeps the spinner.
				if (progress > 95) {

					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		webView.loadUrl(infoUrl);
	}

	private void openExternalBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Timber.e(anfe);
		}
	}

	private void handleMarket(String url) {
		// open the store entry directly in the market app
		try {			
			Uri uri = Uri.parse(url);
			String packageName = uri.getQueryParameter("id");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(marketIntent);
		} catch (ActivityNotFoundException anfe) {
			Timber.e(anfe);
		}

	}

	private void handleTel(String url) {

		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(url));
		// ACTION_DIAL only pre-fills the number in a dialer chosen by the user; it does not place
		// the call.
		startActivity(Intent.createChooser(intent, "Make call"));
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(getActivity(),
				"infos");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
