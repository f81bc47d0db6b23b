/*
 * TutorialCity holds one selectable city for the tutorial: a string resource id for its name, an
 * icon resource id, and the list of image slider items shown for it. getAllCities builds the fixed
 * catalogue of these cities from the app's resources, keyed by each city's resolved name in
 * insertion order. Instances can be passed between Android components as a Parcelable, with
 * writeToParcel and the Parcel constructor writing and reading the same three fields in the same
 * order.
 */
package de.fenvonia.callabike.tutorial.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.tutorial.ImageSliderItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TutorialCity implements Parcelable {

    /**
     * String resource id of the city name, not the text itself; callers resolve it through
     * Resources to display it.
     */
    private final int cityName;
    /**
     * Drawable resource id; every city entry built in getAllCities uses the same logo, while the
     * first entry passes 0.
     */
    private final int iconId;
    /**
     * Kept as the exact list reference given, so entries built from the same ImageSliderItem
     * constant share one list object and a change through one city's getter is seen by all of
     * them.
     */
    private final List<ImageSliderItem> imageSliderItems;

    /**
     * Stores the arguments without copying or null checks.
     */
    public TutorialCity(int cityName, int iconId, List<ImageSliderItem> imageSliderItems) {
        this.cityName = cityName;
        this.iconId = iconId;
        this.imageSliderItems = imageSliderItems;
    }

    public int getCityName() {
        return cityName;
    }

    public int getIconId() {
        return iconId;
    }

    public List<ImageSliderItem> getImageSliderItems() {
        return imageSliderItems;
    }

    /**
     * Returns all tutorial cities in display order, keyed by their localized name.
     */
    public static Map<String, TutorialCity> getAllCities(Context context) {
        // A LinkedHashMap keeps the order of the put calls below, so iterating the result lists
        // the location entry first and then the cities in the order written.
        Map<String, TutorialCity> cities = new LinkedHashMap<>();
        // Each key is resolved in the context's current locale, so the keys can differ between
        // languages while the stored resource ids stay the same.
        Resources resources = context.getResources();
        // This entry uses the same map and class as the cities but has icon id 0 instead of a
        // drawable.
        cities.put(resources.getString(R.string.use_my_location), new TutorialCity(R.string.use_my_location, 0, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        // If two of these resource strings resolved to the same text, the later put would replace
        // the earlier city while keeping the first one's position in the order, and the map would
        // have one entry fewer than the 43 put calls.
        cities.put(resources.getString(R.string.city_name_Aschaffenburg), new TutorialCity(R.string.city_name_Aschaffenburg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Baden_Baden), new TutorialCity(R.string.city_name_Baden_Baden, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Bamberg), new TutorialCity(R.string.city_name_Bamberg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Berlin), new TutorialCity(R.string.city_name_Berlin, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Bielefeld), new TutorialCity(R.string.city_name_Bielefeld, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Bonn), new TutorialCity(R.string.city_name_Bonn, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Braunschweig), new TutorialCity(R.string.city_name_Braunschweig, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Bremen), new TutorialCity(R.string.city_name_Bremen, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Darmstadt), new TutorialCity(R.string.city_name_Darmstadt, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Düsseldorf), new TutorialCity(R.string.city_name_Düsseldorf, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Erlangen), new TutorialCity(R.string.city_name_Erlangen, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Frankfurt), new TutorialCity(R.string.city_name_Frankfurt, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Freiburg), new TutorialCity(R.string.city_name_Freiburg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Fulda), new TutorialCity(R.string.city_name_Fulda, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Göttingen), new TutorialCity(R.string.city_name_Göttingen, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Gütersloh), new TutorialCity(R.string.city_name_Gütersloh, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Halle), new TutorialCity(R.string.city_name_Halle, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Hanau), new TutorialCity(R.string.city_name_Hanau, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Hannover), new TutorialCity(R.string.city_name_Hannover, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Heidelberg), new TutorialCity(R.string.city_name_Heidelberg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Hennef), new TutorialCity(R.string.city_name_Hennef, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Ingolstadt), new TutorialCity(R.string.city_name_Ingolstadt, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Kaiserslautern), new TutorialCity(R.string.city_name_Kaiserslautern, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Karlsruhe), new TutorialCity(R.string.city_name_Karlsruhe, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Köln), new TutorialCity(R.string.city_name_Köln, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Lübeck), new TutorialCity(R.string.city_name_Lübeck, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        // Lüneburg is the only entry that uses this slider list.
        cities.put(resources.getString(R.string.city_name_Lüneburg), new TutorialCity(R.string.city_name_Lüneburg, R.drawable.login_logo, ImageSliderItem.STATION_TERMINAL_WITH_KEY_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Magdeburg), new TutorialCity(R.string.city_name_Magdeburg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Mainz), new TutorialCity(R.string.city_name_Mainz, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Mannheim), new TutorialCity(R.string.city_name_Mannheim, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        // München is the only entry that uses this slider list.
        cities.put(resources.getString(R.string.city_name_München), new TutorialCity(R.string.city_name_München, R.drawable.login_logo, ImageSliderItem.FREE_FLOAT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Oberhausen), new TutorialCity(R.string.city_name_Oberhausen, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Offenbach), new TutorialCity(R.string.city_name_Offenbach, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Oldenburg), new TutorialCity(R.string.city_name_Oldenburg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Rostock), new TutorialCity(R.string.city_name_Rostock, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Saarbrücken), new TutorialCity(R.string.city_name_Saarbrücken, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        // Stuttgart is the only entry whose slider list comes from a method call instead of a
        // shared constant, so this call runs again each time getAllCities is called.
        cities.put(resources.getString(R.string.city_name_Stuttgart), new TutorialCity(R.string.city_name_Stuttgart, R.drawable.login_logo, ImageSliderItem.IMAGE_SLIDE_HAS_PARTNER(ImageSliderItem.NEW_LIST_HAMBURG_STUTTGART, R.string.city_name_Stuttgart, R.string.partner_city_name_Stuttgart)));
        cities.put(resources.getString(R.string.city_name_Troisdorf), new TutorialCity(R.string.city_name_Troisdorf, R.drawable.login_logo, ImageSliderItem.STATION_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Warnemünde), new TutorialCity(R.string.city_name_Warnemünde, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Weimar), new TutorialCity(R.string.city_name_Weimar, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Wiesbaden), new TutorialCity(R.string.city_name_Wiesbaden, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        cities.put(resources.getString(R.string.city_name_Würzburg), new TutorialCity(R.string.city_name_Würzburg, R.drawable.login_logo, ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE));
        // A new map is built on every call, so callers may modify it without affecting later
        // calls, although the slider lists inside are still shared.
        return cities;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (name id, icon id, list) must match the read order in
        // TutorialCity(Parcel), since a Parcel is read back by position.
        dest.writeInt(this.cityName);
        dest.writeInt(this.iconId);
        // writeList writes each element through Parcel.writeValue, so every ImageSliderItem must
        // be a type that Parcel can write.
        dest.writeList(this.imageSliderItems);
    }

    /**
     * Used only by CREATOR; it reads the fields back in the order writeToParcel wrote them.
     */
    protected TutorialCity(Parcel in) {
        this.cityName = in.readInt();
        this.iconId = in.readInt();
        // A fresh ArrayList is filled here, so an unparcelled city no longer shares its list with
        // other cities.
        this.imageSliderItems = new ArrayList<>();
        // ImageSliderItem's class loader is passed so that Parcel can rebuild the list elements.
        in.readList(this.imageSliderItems, ImageSliderItem.class.getClassLoader());
    }

    /**
     * Android finds this public static field named CREATOR by reflection when unparcelling, so
     * renaming or removing it breaks reading TutorialCity from a Parcel or Bundle.
     */
    public static final Parcelable.Creator<TutorialCity> CREATOR = new Parcelable.Creator<TutorialCity>() {
        @Override
        public TutorialCity createFromParcel(Parcel source) {
            return new TutorialCity(source);
        }

        @Override
        public TutorialCity[] newArray(int size) {
            // Returns an array of the requested size with every slot null; Parcel fills it in when
            // reading typed arrays.
            return new TutorialCity[size];
        }
    };
}
