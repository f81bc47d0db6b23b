/*
 * Shows a promotional web page in a dialog that can't be cancelled, but only after several checks
 * pass and the page has loaded. showIfAllowed reads the PromotionConfig from the arguments and
 * checks four rules: time since the last display, the time frame, the location radius and the
 * display count, using SharedPreferences. If all pass, a background task requests the URL. On HTTP
 * 200 it builds a WebView bound to the fragment manager. When that WebView finishes loading the
 * start URL, the fragment adds itself under FRAGMENT_TAG. onCreateView then reuses the preloaded
 * WebView. Closing the dialog records the display time and increments the count, which limits
 * later displays.
 */
package de.fenvonia.callabike.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.config.PromotionConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class PromotionDialogFragment extends DialogFragment  {

    /**
     * Used both to look up an existing instance and to add this one, so the same dialog is never
     * added twice.
     */
    public static String FRAGMENT_TAG = "de.fenvonia.callabike.promotion.fragment";
    private static String ARG = "ARG";


    /**
     * The config travels as a parcelable argument; showIfAllowed and onCreateView both read it
     * back, so instances need to come from here.
     */
    public static PromotionDialogFragment newInstance(PromotionConfig config) {
        PromotionDialogFragment promotionDialogFragment = new PromotionDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG, config);
        promotionDialogFragment.setArguments(args);
        return promotionDialogFragment;
    }

    private PromotionConfig config;
    private WebView wbvDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on each view creation so the config survives fragment recreation.
        config = getArguments().getParcelable(ARG);
        View v = inflater.inflate(R.layout.dialog_reward_me, container, false);

        final ViewGroup webViewContainer = (ViewGroup) v.findViewById(R.id.webview_container);
        // The WebView preloaded by showIfAllowed is reused. After recreation it is null and a new
        // one is loaded without a fragment manager, so it can't add the fragment again.
        if (wbvDialog == null) {
            wbvDialog = reloadWebView(getActivity(), config.getUrl());
            // setUpWebView returns null on any exception; the dialog is then dismissed and no view
            // is returned.
            if (wbvDialog == null)
            {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getDialog().dismiss();
                return null;
            }
        }
        webViewContainer.addView(wbvDialog);
        wbvDialog.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        wbvDialog.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Touching outside, cancelling and the back key are all blocked, so the close button is
        // the only way out.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the back key so the dialog ignores it.
                    return true;
                }
                return false;
            }
        });
        ImageView closeButton = (ImageView) v.findViewById(R.id.dialog_reward_me_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State loss is allowed here; afterwards the display time and count are stored so
                // that the frequency and count checks see this display.
                dismissAllowingStateLoss();
                config.setLastDisplayToNow(getActivity());
                config.increaseDisplayCount(getActivity());
            }
        });
        return v;
    }

    private WebView reloadWebView(Activity activity, String url) {
        return setUpWebView(activity, url, null);
    }

    /**
     * A null fragmentManager means the page is only loaded; onPageFinished then never adds the
     * dialog.
     */
    private WebView setUpWebView(final Activity activity, final String startUrl, final FragmentManager fragmentManager) {
        try
        {
            WebView wvd = new WebView(activity);
            wvd.setWebViewClient(new WebViewClient()
            {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // With stayInWebview set, links open inside the view; otherwise they go to an
                    // external ACTION_VIEW intent. That intent needs NEW_TASK because it starts
                    // from the application context. Returning true in both cases stops the
                    // WebView's default handling.
                    if (config.isStayInWebview())
                    {
                        view.loadUrl(url);
                    }
                    else
                    {
                        Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mapCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getAppContext().startActivity(mapCall);
                    }
                    return true;
                }

                @Override public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    Log.i("PromotionDialog", "6a : webpage loading successful");

                    // Shows only when the manager and activity are still alive and the finished
                    // URL equals startUrl exactly, so a load that ends on a different URL does not
                    // show the dialog.
                    if (fragmentManager != null && !fragmentManager.isDestroyed() && activity != null && !activity.isFinishing() && startUrl.equals(url)) // If the page loaded is the one with dynamic content
                    {
                        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
                        // Guards against adding the fragment a second time when the page finishes
                        // loading again.
                        if (fragment == null || !fragment.isAdded()) //Check if the Dialog was already added with the tag
                        {
                            Log.i("PromotionDialog", "7 : showing dialog fragment");
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.add(PromotionDialogFragment.this, FRAGMENT_TAG);
                            transaction.commitAllowingStateLoss();
                        }
                    }
                }

                // Load errors are only logged here.
                @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    Log.i("PromotionDialog", "6b : error loading webview Url");
                    Log.w("PromotionDialog", description);
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }
            });
            wvd.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Log.i("PromotionDialog", "onProgressChanged: " + newProgress);
                }
            });
            // The cache is cleared and disabled so each display fetches fresh content.
            wvd.clearCache(true);
            WebSettings webSettings = wvd.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            wvd.loadUrl(startUrl);
            return wvd;
        }
        catch (Exception e)
        {
            // Any failure while building the WebView becomes null, which callers treat as "cannot
            // show".
            return null;
        }
    }

    /**
     * Forwards the fragment lifecycle to the WebView so it pauses and resumes with the dialog.
     */
    @Override public void onResume() {
        if (wbvDialog != null) {
            wbvDialog.onResume();
        }
        super.onResume();
    }

    @Override public void onPause() {
        if (wbvDialog != null) {
            wbvDialog.onPause();
        }
        super.onPause();
    }

    @Override public void onDestroyView() {
        // Detached from its container before destroy and then nulled, so the next onCreateView
        // builds a fresh WebView.
        if (wbvDialog != null) {
            if (wbvDialog.getParent() instanceof ViewGroup) {
                ((ViewGroup) wbvDialog.getParent()).removeView(wbvDialog);
            }
            wbvDialog.destroy();
            wbvDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Returns true once the checks pass and the availability task has started, not once the dialog
     * is visible; showing happens later and only if the page returns 200 and finishes loading.
     */
    public boolean showIfAllowed(final SharedPreferences preferences, final FragmentManager fragmentManager, final Activity activity)
    {
        final PromotionConfig config = getArguments().getParcelable(ARG);
        this.config = config;
        if (shouldBeShown(config, preferences, config.getLastDisplayKeyName()))
        {
            Log.i("PromotionDialog", "3 : should be shown ok, starting CheckPageAvailabilityTask");
            // onPostExecute runs on the main thread, so the WebView is created there and not in
            // the background.
            new CheckPageAvailabilityTask(new CheckAvailabilityFinishedListener()
            {
                @Override public void onChecked(boolean available) {
                    if (available) {
                        Log.i("PromotionDialog", "4 : Webpage is available : setting webview up");
                        wbvDialog = setUpWebView(activity, config.getUrl(), fragmentManager);
                    }
                }
            }).execute(config.getUrl());
            return true;
        }
        return false;
    }

    /**
     * All four conditions must hold. The location check is skipped when the config isn't located,
     * and the count check is skipped when it isn't count-restricted.
     */
    private boolean shouldBeShown(PromotionConfig config, SharedPreferences preferences, String lastDisplayKeyName) {
        boolean userLocatedEnough = !config.isLocated() || isInPromotionRadius(config);
        boolean nbDisplaysEnough = !config.isCountRestricted() || isCountNotExceeded(config, preferences);
        boolean timeFrequencyOk = timeFrequencyOK(config, preferences, lastDisplayKeyName) && isInTimeFrame(config) && userLocatedEnough && nbDisplaysEnough;

        return timeFrequencyOk;
    }

    /**
     * A missing key reads as 0, so the first display is allowed. Example: last display at
     * 1,000,000 ms with a frequency of 3,600,000 ms allows the next display from 4,600,000 ms
     * onward.
     */
    private boolean timeFrequencyOK(PromotionConfig config, SharedPreferences preferences, String lastDisplayKeyName) {
        long now = System.currentTimeMillis();
        long lastDisplay = 0;
        try {
            lastDisplay = preferences.getLong(lastDisplayKeyName, 0);
        } catch (ClassCastException e) {
            lastDisplay = preferences.getInt(lastDisplayKeyName, 0);
        }
        return lastDisplay + config.getTimeFrequencyInMS() <= now;
    }

    /**
     * Both bounds are inclusive: now equal to first or second still counts as inside the frame.
     */
    private boolean isInTimeFrame(PromotionConfig config) {
        long now = System.currentTimeMillis();

        boolean tooSoon = now < (long) config.getTimeFrame().first;
        boolean tooLate = now > (long) config.getTimeFrame().second;
        return !tooSoon && !tooLate;
    }

    /**
     * Copies the user location and overwrites its coordinates with the promotion center. The check
     * is strict: with a radius of 500 m, a distance of exactly 500 m fails.
     */
    private boolean isInPromotionRadius(PromotionConfig config) {
        Location userLocation = config.getUserLocation();
        Location promotionLocation = new Location(userLocation);
        promotionLocation.setLatitude(config.getPromotionCenterLat());
        promotionLocation.setLongitude(config.getPromotionCenterLon());

        return userLocation.distanceTo(promotionLocation) < config.getPromotionRadiusInM();
    }

    /**
     * A missing key counts as 0. Example: with max 3, a stored count of 2 passes and 3 fails. A
     * value stored as a long is read back and cast to int.
     */
    private boolean isCountNotExceeded(PromotionConfig config, SharedPreferences preferences)
    {
        int displayCount = 0;
        try {
            displayCount = preferences.getInt(config.getDisplayCountKeyName(), 0);
        } catch (ClassCastException e) {
            displayCount = (int) preferences.getLong(config.getDisplayCountKeyName(), 0);
        }
        return displayCount < config.getMaxDisplayCount();
    }

    private class CheckPageAvailabilityTask extends AsyncTask<String, Void, Boolean> {

        private CheckAvailabilityFinishedListener checkedListener;

        public CheckPageAvailabilityTask(CheckAvailabilityFinishedListener listener)
        {
            checkedListener = listener;
        }

        /**
         * Only status 200 counts as available; any other code, such as 204 or 404, and any
         * IOException give false. The connection is always disconnected in finally.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                int code = connection.getResponseCode();
                Log.i("PromotionDialog", Integer.toString(code));
                if (code == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                Timber.e(e);
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null listener just skips the callback.
            if (checkedListener != null) {
                checkedListener.onChecked(result);
            }
        }

    }

    private interface CheckAvailabilityFinishedListener {
        void onChecked(boolean exists);
    }
}
