/*
 * Lays out a fixed set of items as direct child views of a LinearLayout, so nothing is recycled or
 * scrolled by this view. addItems copies the items into an array and asks the ItemViewBuilder for
 * one view each. It also inserts a separator before every item but the first, when enabled, and
 * records each item's child index for click lookup. updateItems refreshes the views in place and
 * clearItems removes everything; a builder must be set before addItems runs.
 */
package com.seltetec.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.seltetec.core.R;
import com.seltetec.core.debug.TraceLog;

import java.util.Collection;

public class NonScrollingListView extends LinearLayout {

  ItemViewBuilder viewBuilder;

  private OnItemClickListener onItemClickListener;

  private Object[] itemList;
  /**
   * Child index of each item's view, parallel to itemList, so clicks can skip over separators.
   */
  private int[] itemIndices;

  /**
   * Read when addItems builds the views; updateItems relies on addSeparators still holding the
   * same value.
   */
  public boolean addSeparators = true;
  public int spacing = 0;

  public NonScrollingListView(Context context) {
    super(context);
  }

  public NonScrollingListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  public void setViewBuilder(ItemViewBuilder viewBuilder) {
    this.viewBuilder = viewBuilder;
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public void addItems(Collection<?> items, ItemViewBuilder viewBuilder, OnItemClickListener listener){
    setViewBuilder(viewBuilder);
    setOnItemClickListener(listener);
    addItems(items);
  }

  public void clearItems(){
    TraceLog.Log("ui", "clear items");
    removeAllViews();
    itemList = null;
    itemIndices = null;

  }

  public void updateItems(){
    if (itemList == null){
      TraceLog.Log("ui", "no items");
      return;
    }
    TraceLog.Log("ui", "updating items");
    int viewIndex = 0;
    for (int itemIndex = 0; itemIndex < itemList.length; ++itemIndex) {
      View view = this.getChildAt(viewIndex);
      Object item = itemList[itemIndex];
      viewBuilder.updateView(view, item);

      // With separators the children alternate item, separator, item, so item views sit at 0, 2,
      // 4; without them they sit at 0, 1, 2. This assumes the layout held no other children when
      // addItems ran.
      viewIndex += addSeparators ? 2 : 1;
    }
  }

  public void addItems(Collection<?> items) {

    TraceLog.Log("ui", "add items");
    // The arrays are replaced, but existing child views are not removed, so call clearItems first
    // when replacing the list.
    itemList = new Object[items.size()];
    itemIndices = new int[items.size()];


    int i = 0;
    for (Object item : items) {
      itemList[i] = item;
      ++i;
    }

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View.OnClickListener clickListener = null;

    // One listener instance serves all item views; it finds the item by matching the clicked
    // view's child index against itemIndices.
    if (onItemClickListener != null) {
      clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          int viewIndex = indexOfChild(v);
          for (int itemIndex = 0; itemIndex < itemList.length; ++itemIndex) {
            if (itemIndices[itemIndex] == viewIndex) {
              onItemClickListener.onItemClicked(v, itemList[itemIndex]);
              return;
            }
          }
        }
      };
    }

    boolean first = true;
    for (int index = 0; index < itemList.length; ++index) {

      if (first || !addSeparators) {
        first = false;

      } else {
        View separator = inflater.inflate(R.layout.separator, null);
        addView(separator);
      }

      View view = viewBuilder.createView(itemList[index]);
      if (clickListener != null) {
        view.setOnClickListener(clickListener);
      }
      // Spacing becomes a top margin on every item view, the first included; separators get none.
      if (spacing != 0){
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, spacing,0,0);
        addView(view, lp);
      } else {
        addView(view);
      }

      // Read back after adding: with separators, the third item's view is at child index 4.
      itemIndices[index] = indexOfChild(view);

    }
  }

  public interface ItemViewBuilder {
    public View createView(Object item);
    public void updateView(View v, Object item);
  }

  public interface OnItemClickListener {
    public void onItemClicked(View v, Object item);
  }
}
