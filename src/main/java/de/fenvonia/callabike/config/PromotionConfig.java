/*
 * Holds the settings for a promotion: a URL, a pair of long time bounds, a frequency in
 * milliseconds and preference key names, plus an optional count limit and an optional location
 * restriction. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order, and the location fields are not part of that sequence. setLastDisplayToNow and
 * increaseDisplayCount record each display in the app's private preference file under the
 * configured keys.
 */
package de.fenvonia.callabike.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.util.Utils;

public class PromotionConfig implements Parcelable {
	/**
	 * Reads fields in the exact order writeToParcel writes them, and rebuilds timeFrame from its
	 * two longs.
	 */
	protected PromotionConfig(Parcel in) {
		url = in.readString();
		timeFrequencyInMS = in.readInt();
		lastDisplayKeyName = in.readString();
		displayCountKeyName = in.readString();
		// readValue gives back null when no count limit was set, so isCountRestricted stays false
		// after a round trip.
		maxDisplayCount = (Integer) in.readValue(Integer.class.getClassLoader());
		long timeFrameFirst = in.readLong();
		long timeFrameSecond = in.readLong();
		timeFrame = new Pair<>(timeFrameFirst, timeFrameSecond);
		stayInWebview = Utils.readBooleanFromParcel(in);
	}

	/**
	 * Count and location fields stay null, so isCountRestricted and isLocated return false until
	 * their setters run.
	 */
	public PromotionConfig(String url, Pair<Long, Long> timeFrame, int timeFrequencyInMS, String lastDisplayKeyName) {
		this.url = url;
		this.timeFrame = timeFrame;
		this.timeFrequencyInMS = timeFrequencyInMS;
		this.lastDisplayKeyName = lastDisplayKeyName;
	}

	public PromotionConfig(String url, Pair<Long, Long> timeFrame, int timeFrequencyInMS, String lastDisplayKeyName,boolean stayInWebview) {
		this(url, timeFrame, timeFrequencyInMS, lastDisplayKeyName);
		this.stayInWebview = stayInWebview;
	}

	private String url;
	private Pair<Long, Long> timeFrame;
	private int timeFrequencyInMS;
	private String lastDisplayKeyName;
	private String displayCountKeyName;
	private Integer maxDisplayCount;
	//Location Restriction
	private Double promotionCenterLat;
	private Double promotionCenterLon;
	private Long promotionRadiusInM;
	private Location userLocation;
	private boolean stayInWebview = false;

	public String getUrl() {
		return url;
	}

	public Pair<Long, Long> getTimeFrame() {
		return timeFrame;
	}

	public int getTimeFrequencyInMS() {
		return timeFrequencyInMS;
	}

	public String getLastDisplayKeyName() {
		return lastDisplayKeyName;
	}

	public String getDisplayCountKeyName() {
		return displayCountKeyName;
	}

	/**
	 * Unboxes maxDisplayCount, so calling this before setCountRestriction throws
	 * NullPointerException; check isCountRestricted first.
	 */
	public int getMaxDisplayCount() {
		return maxDisplayCount;
	}

	public Double getPromotionCenterLat() {
		return promotionCenterLat;
	}

	public Double getPromotionCenterLon() {
		return promotionCenterLon;
	}

	public Long getPromotionRadiusInM() {
		return promotionRadiusInM;
	}

	public Location getUserLocation() {
		return userLocation;
	}

	public boolean isStayInWebview() {
		return stayInWebview;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(url);
		parcel.writeInt(timeFrequencyInMS);
		parcel.writeString(lastDisplayKeyName);
		parcel.writeString(displayCountKeyName);
		// writeValue rather than writeInt lets a null count survive parcelling.
		parcel.writeValue(maxDisplayCount);
		// timeFrame and both of its values must be non-null here, since unboxing a null Long
		// throws.
		parcel.writeLong(timeFrame.first);
		parcel.writeLong(timeFrame.second);
		Utils.writeBooleanToParcel(parcel, stayInWebview);
	}

	public void setLocationRestriction(double promotionCenterLat, double promotionCenterLon, long promotionRadiusInM, Location userLocation) {
		this.promotionCenterLat = promotionCenterLat;
		this.promotionCenterLon = promotionCenterLon;
		this.promotionRadiusInM = promotionRadiusInM;
		this.userLocation = userLocation;
	}

	public void setCountRestriction(String displayCountKeyName, int maxDisplayCount) {
		this.displayCountKeyName = displayCountKeyName;
		this.maxDisplayCount = maxDisplayCount;
	}

	/**
	 * True only when all four values were supplied, which setLocationRestriction does in one call.
	 */
	public boolean isLocated() {
		return promotionCenterLat != null && promotionCenterLon != null && promotionRadiusInM != null && userLocation != null;
	}

	public boolean isCountRestricted() {
		return displayCountKeyName != null && maxDisplayCount != null;
	}

	public static final Parcelable.Creator<PromotionConfig> CREATOR = new Parcelable.Creator<PromotionConfig>() {
		@Override
		public PromotionConfig createFromParcel(Parcel in) {
			return new PromotionConfig(in);
		}

		@Override
		public PromotionConfig[] newArray(int size) {
			return new PromotionConfig[size];
		}
	};

	/**
	 * Stores the current wall-clock milliseconds under lastDisplayKeyName; apply() writes in the
	 * background.
	 */
	public void setLastDisplayToNow(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_filename), Context.MODE_PRIVATE).edit();
		long now = System.currentTimeMillis();
		editor.putLong(lastDisplayKeyName, now);
		editor.apply();
	}

	public void increaseDisplayCount(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_filename), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		int count;
		try {
			// The stored count may be an int or a long. getInt throws ClassCastException for a
			// long, so the fallback reads it as a long and narrows it. Example: a stored long 3 is
			// read as 3 and written back as the int 4, so later reads take the getInt path.
			count = sharedPref.getInt(getDisplayCountKeyName(), 0);
		} catch (ClassCastException ignored) {
			count = (int) sharedPref.getLong(getDisplayCountKeyName(), 0);
		}
		// The pre-increment stores count plus one. A missing key reads as 0, so the first call
		// stores 1.
		editor.putInt(displayCountKeyName, ++count);
		editor.apply();
	}
}
