/*
 * Shows the page from the info_url resource in a WebView with JavaScript enabled, making the
 * WebView visible and hiding the progress bar once loading passes 95 percent. Views are found in
 * onCreateView, and the page is set up and loaded in onActivityCreated, which relies on them
 * already being set.
 */
package de.fenvonia.callabikecore.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.ui.CABCoreMain;

public class InfoFragment extends CABBaseFragment {

	WebView webView;
	ProgressBar progressBar;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		// The fragment instance is kept when the activity is recreated after a configuration
		// change.
		setRetainInstance(true);
		
		webView = (WebView) rootView.findViewById(R.id.web_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarInfo);
		
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_info);
		
		return rootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final String url = getString(R.string.info_url);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is handled on key release: it steps back in the web history if possible,
				// else switches the activity to search. Returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					if(webView.canGoBack()) {
						webView.goBack();
					} else {
						CABCoreMain c = (CABCoreMain) getActivity();
						c.switchToSearch();
					}
					return true;
				}
				return false;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			public void onProgressChanged(WebView view , int newProgress) {
				// A threshold of 95 rather than 100 shows the page just before loading completes;
				// e.g. progress 96 reveals it.
				if(newProgress > 95) {
					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		webView.loadUrl(url);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsApplication.getCurrent().sendScreen("infos");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
