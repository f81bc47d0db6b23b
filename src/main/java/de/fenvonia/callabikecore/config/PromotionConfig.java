package de.fenvonia.callabikecore.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.util.Utils;

/**
 * Provides information for the display of a promotional webview.
 */
public class PromotionConfig implements Parcelable {
    private String url;
    private Pair<Long, Long> timeFrame;
    private int timeFrequencyInMS;
    private String lastDisplayKeyName;
    private String displayCountKeyName;
    private Integer maxDisplayCount;

    private Double promotionCenterLat;
    private Double promotionCenterLon;
    private Long promotionRadiusInM;
    private Location userLocation;

    private boolean stayInWebview = false;

    /**
     * Reads values in exactly the order writeToParcel writes them. Reordering either side shifts
     * every later value. The location restriction is not part of the parcel.
     */
    protected PromotionConfig(Parcel in) {
        url = in.readString();
        timeFrequencyInMS = in.readInt();
        lastDisplayKeyName = in.readString();
        displayCountKeyName = in.readString();
        // Read as a primitive int, so after unparceling this is never null. isCountRestricted then
        // depends only on the key name.
        maxDisplayCount = in.readInt();
        long firstTimestamp = in.readLong();
        long secondTimestamp = in.readLong();
        timeFrame = new Pair<>(firstTimestamp, secondTimestamp);
        // Must stay paired with Utils.writeBooleanToParcel, because both sides agree on how the
        // flag is encoded.
        stayInWebview = Utils.readBooleanFromParcel(in);
    }

    /**
     * After calling the constructor, one can setup location-based or
     * count-based restrictions, with {@link #setLocationRestriction} and
     * {@link #setCountRestriction} respectively.
     * <p>
     * <p>
     * By default, stayInWebview is false, i.e. the user can leave the
     * webview by regular actions. These include clicks on links
     * within the page, or a press on the back button.
     *
     * @param url                the promotion's url
     * @param timeFrame          popup will be displayed between the given start
     *                           and end
     * @param timeFrequencyInMS  shortest time that must pass between two
     *                           displays of the promotion
     * @param lastDisplayKeyName is used within shared preferences to store
     *                           the time of the last display
     */
    public PromotionConfig(String url,
                           Pair<Long, Long> timeFrame,
                           int timeFrequencyInMS,
                           String lastDisplayKeyName) {
        this.url = url;
        this.timeFrame = timeFrame;
        this.timeFrequencyInMS = timeFrequencyInMS;
        this.lastDisplayKeyName = lastDisplayKeyName;
    }

    /**
     * After calling the constructor, one can setup location-based or
     * count-based restrictions, with {@link #setLocationRestriction} and
     * {@link #setCountRestriction} respectively.
     * <p>
     * <p>
     * If stayInWebview is false, the user can leave the
     * webview by regular actions. These include clicks on links
     * within the page, or a press on the back button.
     * <p>
     * <p>
     * If stayInWebview is true, the webview handles all interactions
     * itself, i.e. it will not respond to regular actions.
     *
     * @param url                the promotion's url
     * @param timeFrame          popup will be displayed between the given start
     *                           and end
     * @param timeFrequencyInMS  shortest time that must pass between two
     *                           displays of the promotion
     * @param lastDisplayKeyName is used within shared preferences to store
     *                           the time of the last display
     * @param stayInWebview      defines whether the user can leave the
     *                           webview via regular actions.
     */
    public PromotionConfig(String url,
                           Pair<Long, Long> timeFrame,
                           int timeFrequencyInMS,
                           String lastDisplayKeyName,
                           boolean stayInWebview) {
        this(url, timeFrame, timeFrequencyInMS, lastDisplayKeyName);

        this.stayInWebview = stayInWebview;
    }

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
     * Unboxes the Integer, so call it only when isCountRestricted() is true.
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

    /**
     * Required by Parcelable to rebuild instances through the parcel constructor.
     */
    public static final Creator<PromotionConfig> CREATOR = new Creator<PromotionConfig>() {

        @Override
        public PromotionConfig createFromParcel(Parcel source) {
            return new PromotionConfig(source);
        }

        @Override
        public PromotionConfig[] newArray(int size) {
            return new PromotionConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(timeFrequencyInMS);
        dest.writeString(lastDisplayKeyName);
        dest.writeString(displayCountKeyName);
        dest.writeInt(maxDisplayCount == null ? 0 : maxDisplayCount);
        // Needs a non-null timeFrame whose start and end are both set, since each is written as a
        // primitive long.
        dest.writeLong(timeFrame.first);
        dest.writeLong(timeFrame.second);
        Utils.writeBooleanToParcel(dest, stayInWebview);
    }

    /**
     * Sets up a location-restriction.
     */
    public void setLocationRestriction(double promotionCenterLat,
                                       double promotionCenterLon,
                                       long promotionRadiusInM,
                                       Location userLocation) {
        this.promotionCenterLat = promotionCenterLat;
        this.promotionCenterLon = promotionCenterLon;
        this.promotionRadiusInM = promotionRadiusInM;
        this.userLocation = userLocation;
    }

    /**
     * Sets up a count-restriction.
     */
    public void setCountRestriction(String displayCountKeyName, int maxDisplayCount) {
        this.displayCountKeyName = displayCountKeyName;
        this.maxDisplayCount = maxDisplayCount;
    }

    /**
     * True only when all four values are set. setLocationRestriction sets them together, so this
     * needs that call with a non-null user location.
     */
    public boolean isLocated() {
        return !(promotionCenterLat == null || promotionCenterLon == null ||
                promotionRadiusInM == null || userLocation == null);
    }

    /**
     * True only after setCountRestriction, or after unparceling with a non-null key name.
     */
    public boolean isCountRestricted() {
        return !(displayCountKeyName == null || maxDisplayCount == null);
    }

    /**
     * Stores the current wall-clock time in milliseconds under lastDisplayKeyName in the app's
     * private preference file. apply() commits to disk asynchronously.
     */
    public void setLastDisplayToNow(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.pref_filename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long now = System.currentTimeMillis();
        editor.putLong(lastDisplayKeyName, now);
        editor.apply();
    }

    /**
     * A missing key counts as 0, so the first call stores 1.
     */
    public void increaseDisplayCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.pref_filename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int displayCount = preferences.getInt(displayCountKeyName, 0);
        editor.putInt(displayCountKeyName, displayCount+1);
        editor.apply();
    }
}
