/*
 * Click listener that calls onMultipleFastClick once a run of clicks reaches numberOfClicks, where
 * each click comes within clickTimeMaxInterval ms of the previous click on the same view.
 * Timestamps are kept per view, but the run counter is shared by every view using this listener.
 */
package de.fenvonia.callabike.custom;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class OnMultipleFastClicksListener implements View.OnClickListener {
	private int numberOfClicks;
	private long clickTimeMaxInterval;
	private int clickCounter;
	/**
	 * The WeakHashMap keys let views be collected while their last click times are still stored.
	 */
	private Map<View, Long> lastClickMap;

	protected OnMultipleFastClicksListener(int numberOfClicks, long clickTimeMaxInterval) {
		this.numberOfClicks = numberOfClicks;
		this.clickTimeMaxInterval = clickTimeMaxInterval;
		this.lastClickMap = new WeakHashMap<>();
	}

	@Override public void onClick(View v) {
		Long lastClickTimestamp = lastClickMap.get(v);
		long now = SystemClock.uptimeMillis();
		if (lastClickTimestamp != null && now - lastClickTimestamp <= clickTimeMaxInterval) {
			// The post-increment compares the old count. Example with numberOfClicks 3: the first
			// click sets 1, the second compares 1, and the third compares 2 and fires; a fourth
			// fast click compares 3 and does not fire again.
			if (clickCounter++ == numberOfClicks - 1) {
				onMultipleFastClick();
			}
		} else {
			// A first click or a slow one starts a new run at 1.
			clickCounter = 1;
		}
		lastClickMap.put(v, now);
	}

	public abstract void onMultipleFastClick();
}
