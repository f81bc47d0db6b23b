package de.fenvonia.callabikecore.custom;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Must be extended to receive callbacks when a click on an UI element (Button, ImageButton, ImageView, ...)
 * has happened x times in y ms.
 * Can be used for implementing functions such as those usually achieved in standard apps by pressing a button
 * multiple times.
 */
public abstract class OnMultipleFastClicksListener implements View.OnClickListener {

	/**
	 * The counter is shared by every view using this listener, while the last click time is kept
	 * per view.
	 */
	private int clickCounter;
	private int numberOfClicks;
	private long clickTimeMaxInterval;
	private Map<View, Long> lastClickMap;

	public abstract void onMultipleFastClick();

	protected OnMultipleFastClicksListener(int numberOfClicks, long clickTimeMaxIntervalInMs) {
		this.numberOfClicks = numberOfClicks;
		clickTimeMaxInterval = clickTimeMaxIntervalInMs;
		// Weak keys let views be garbage-collected while this listener is still alive.
		lastClickMap = new WeakHashMap<>();
	}

	@Override
	public void onClick(View v) {
		Long lastClickTime = lastClickMap.get(v);
		// Uptime is not affected by wall-clock changes, so intervals stay monotonic.
		long currentClickTime = SystemClock.uptimeMillis();

		// A first click on this view, or a gap longer than the interval, starts a new sequence.
		// Example: with 3 clicks in 500 ms, the third quick click fires the callback. A fourth
		// quick click does not fire it again until a gap resets the counter.
		if (lastClickTime == null || currentClickTime - lastClickTime > clickTimeMaxInterval)
			clickCounter = 1;
		else if (clickCounter++ == numberOfClicks - 1)
			onMultipleFastClick();

		lastClickMap.put(v, currentClickTime);
	}

}
