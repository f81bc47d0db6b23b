/*
 * Minimal ItemViewBuilder that shows each list item, which must be a String, in one text view
 * inflated from list_item_text.
 */
package com.seltetec.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seltetec.core.R;

public class SimpleViewBuilder implements NonScrollingListView.ItemViewBuilder {

  private LayoutInflater inflater;

  public SimpleViewBuilder(LayoutInflater inflater){
    this.inflater = inflater;
  }
  /**
   * Creates a view for a single item in the list.
   */
  @Override
  public View createView(Object item) {
    View view = inflater.inflate(R.layout.list_item_text, null);
    TextView textView = (TextView)view.findViewById(R.id.text_content);
    // A non-String item makes this cast throw ClassCastException.
    textView.setText((String) item);
    return view;
  }

  /**
   * Does nothing, so updateItems leaves these views unchanged.
   */
  public void updateView(View v, Object item){}

}
