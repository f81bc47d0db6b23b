/*
 * Pager adapter that builds one tutorial page per ImageSliderItem. For each position it inflates
 * item_pager, fills the image, title and text from the item's resource ids, adds the page to the
 * container and returns the view itself as the page key. destroyItem removes that same view, and
 * isViewFromObject matches by identity because key and view are one object.
 */
package de.fenvonia.callabike.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import de.fenvonia.callabike.R;

import java.util.List;

public class IllustrationAdapter extends PagerAdapter {

    private final List<ImageSliderItem> items;

    public IllustrationAdapter(List<ImageSliderItem> list) {
        this.items = list;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.item_pager, container, false);

        ImageView image = (ImageView) layout.findViewById(R.id.pager_image);
        TextView title = (TextView) layout.findViewById(R.id.pager_title);
        TextView text = (TextView) layout.findViewById(R.id.pager_text);



        int[] resources = items.get(position).getResources();

        // Entry 0 is always the drawable; entries 1 and 2 are the title and text string ids.
        image.setImageResource(resources[0]);

        // partner items carry two extra string resources; the last one is a format argument
        if (resources.length > ImageSliderItem.ICE_STANDORT_IMAGE_SLIDE.get(0).getResources().length) {
            // The threshold is the length of the first ICE_STANDORT_IMAGE_SLIDE item, which is 3,
            // so only five-entry items from IMAGE_SLIDE_HAS_PARTNER reach this branch. For
            // [drawable, title, text, partner, station], both title and text are formatted with
            // the station name string.
            String partnerName = context.getResources().getString(resources[3]);
            String stationName = context.getResources().getString(resources[4]);
            String stringTitle = context.getResources().getString(resources[1], stationName);
            String stringText = context.getResources().getString(resources[2], stationName);
            title.setText(stringTitle);
            text.setText(stringText);
        } else {
            // Plain items pass the ids straight to setText, which resolves them as string
            // resources.
            title.setText(resources[1]);
            text.setText(resources[2]);
        }

        // The page has to be added here; the returned view becomes the object that destroyItem and
        // isViewFromObject later receive.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
