/*
 * A LinearLayout that inflates a header text, a detail text and a toggle from info_card_view into
 * itself. All three constructors run the same setup, so the card works when built in code or from
 * XML. Checking the toggle shows the detail text and unchecking it hides the text, with no
 * animation.
 */
package com.seltetec.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.seltetec.core.R;

public class InfoCardView extends LinearLayout {

  public InfoCardView(Context context) {
    super(context);
    setupViews(context);
  }

  public InfoCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupViews(context);
  }

  public InfoCardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setupViews(context);
  }

  public void setupViews(Context context) {
    LayoutInflater
            .from(context)
            .inflate(R.layout.info_card_view, this, true);

    ToggleButton toggle = (ToggleButton) findViewById(R.id.toggle_detail);
    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          slideDownDetail();
        } else {
          slideUpDetail();
        }
      }
    });
  }

  public void setHeader(String header){
    TextView headerView = (TextView) findViewById(R.id.text_header);
    headerView.setText(header);
  }

  public void setDetail(String detail){
    TextView detailView = (TextView) findViewById(R.id.text_detail);
    detailView.setText(detail);
  }

  private void slideDownDetail() {

    View view = findViewById(R.id.text_detail);
    view.setVisibility(View.VISIBLE);
  }

  private void slideUpDetail() {
    View view = findViewById(R.id.text_detail);
    // GONE rather than INVISIBLE, so the hidden detail takes no space and the card shrinks.
    view.setVisibility(View.GONE);
  }


}
