/*
 * Holds tutorial slides as arrays of Android resource ids and offers several fixed slide
 * sequences. Each item's array is [drawable, title string, text string]; partner items made by
 * IMAGE_SLIDE_HAS_PARTNER append a partner name id and a station name id, five entries in all.
 * IllustrationAdapter tells the two shapes apart by array length, measured against the first
 * ICE_STANDORT_IMAGE_SLIDE item, and shows entry 0 as the image and entries 1 and 2 as title and
 * text.
 */
package de.fenvonia.callabike.tutorial;

import de.fenvonia.callabike.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageSliderItem {

    /**
     * The array is stored and returned as is, with no copy, so any change a caller makes to it
     * shows in every list holding this item.
     */
    private final int[] resources;

    public ImageSliderItem(int[] resources) {
        this.resources = resources;
    }

    public int[] getResources() {
        return resources;
    }


    /**
     * Seven slides: map, bike number, opening code, drive, pause, return to station and ICE. All
     * the lists here come from Arrays.asList, so they are fixed-size: add or remove throws
     * UnsupportedOperationException while set works. The fields are static and not final, so
     * reassigning one changes it for every caller.
     */
    public static List<ImageSliderItem> STATION_IMAGE_SLIDE = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_1___usemap, R.string.slider_title_map, R.string.slider_text_map}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___openingcode, R.string.slider_title_code, R.string.slider_text_code}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return, R.string.slider_title_return_station, R.string.slider_text_return_station}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_10___ice, R.string.slider_title_ICE, R.string.slider_text_ICE})
    );

    /**
     * Eight slides, and the only list with the terminal slide; its third slide uses the
     * rent-without-code image and strings in place of the opening code ones.
     */
    public static List<ImageSliderItem> STATION_TERMINAL_IMAGE_SLIDE = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_1___usemap, R.string.slider_title_map, R.string.slider_text_map}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___rent_without_code, R.string.slider_title_code_rent, R.string.slider_text_code_rent}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_4___terminal, R.string.slider_title_terminal, R.string.slider_text_terminal}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return, R.string.slider_title_return_station, R.string.slider_text_return_station}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_10___ice, R.string.slider_title_ICE, R.string.slider_text_ICE})
    );

    /**
     * Same as STATION_TERMINAL_IMAGE_SLIDE minus the terminal slide, seven slides in all.
     */
    public static List<ImageSliderItem> STATION_TERMINAL_WITH_KEY_IMAGE_SLIDE = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_1___usemap, R.string.slider_title_map, R.string.slider_text_map}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___rent_without_code, R.string.slider_title_code_rent, R.string.slider_text_code_rent}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return, R.string.slider_title_return_station, R.string.slider_text_return_station}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_10___ice, R.string.slider_title_ICE, R.string.slider_text_ICE})
    );

    /**
     * Same as STATION_IMAGE_SLIDE except the return slide, which keeps the return drawable but
     * uses the return_zone title and text.
     */
    public static List<ImageSliderItem> FREE_FLOAT_RETURN_ZONE_IMAGE_SLIDE = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_1___usemap, R.string.slider_title_map, R.string.slider_text_map}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___openingcode, R.string.slider_title_code, R.string.slider_text_code}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return, R.string.slider_title_return_zone, R.string.slider_text_return_zone}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_10___ice, R.string.slider_title_ICE, R.string.slider_text_ICE})
    );

    /**
     * Same as STATION_IMAGE_SLIDE except that the return slide uses the plain return title and
     * text.
     */
    public static List<ImageSliderItem> FREE_FLOAT_IMAGE_SLIDE = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_1___usemap, R.string.slider_title_map, R.string.slider_text_map}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___openingcode, R.string.slider_title_code, R.string.slider_text_code}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return, R.string.slider_title_return, R.string.slider_text_return}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_10___ice, R.string.slider_title_ICE, R.string.slider_text_ICE})
    );

    /**
     * Six slides, starting at bike number with no map slide. Its first item also sets the
     * three-entry length that IllustrationAdapter compares against, so giving that item more
     * entries would stop partner items from being told apart.
     */
    public static List<ImageSliderItem> ICE_STANDORT_IMAGE_SLIDE = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___openingcode, R.string.slider_title_code, R.string.slider_text_code}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return, R.string.slider_title_return_station, R.string.slider_text_return_station}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_10___ice, R.string.slider_title_ICE, R.string.slider_text_ICE})
    );

    /**
     * Six slides that use the _new rent and return resources and have no ICE slide.
     */
    public static List<ImageSliderItem> NEW_LIST_HAMBURG_STUTTGART = Arrays.asList(
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_1___usemap, R.string.slider_title_map, R.string.slider_text_map}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_2___bikenumber, R.string.slider_title_number, R.string.slider_text_number}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_3___rent_without_code_new, R.string.slider_title_code_rent_new, R.string.slider_text_code_rent_new}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_6___drive, R.string.slider_title_bike, R.string.slider_text_bike}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_7___pause, R.string.slider_title_break, R.string.slider_text_break}),
            new ImageSliderItem(new int[]{R.drawable.appstart_icon_8___return_new, R.string.slider_title_return_station_new, R.string.slider_text_return_station_new})
    );


    /**
     * Impl. to create a different list of slider infos
     *
     * @param inputList list to extend
     * @param partnerNameResource string resource stored with the partner slide
     * @param stationNameResource string resource used as format argument of the partner title and text
     * @return new list with the partner slide in front of the given slides
     */
    public static List<ImageSliderItem> IMAGE_SLIDE_HAS_PARTNER(List<ImageSliderItem> inputList, int partnerNameResource, int stationNameResource) {
        // Entries 3 and 4 are the given ids; the adapter formats the partner title and text with
        // entry 4.
        ImageSliderItem partner = new ImageSliderItem(new int[]{R.drawable.appstart___icon_11___partner, R.string.slider_title_partner, R.string.slider_text_partner, partnerNameResource, stationNameResource});
        // A fresh ArrayList, unlike the fixed lists, so the result can grow. inputList itself is
        // left unchanged, but its items are shared rather than copied. For example,
        // STATION_IMAGE_SLIDE gives eight slides, with the partner slide first.
        List<ImageSliderItem> list = new ArrayList<>();
        list.add(partner);
        list.addAll(inputList);
        return list;
    }
}
