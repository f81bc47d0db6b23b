package de.fenvonia.callabike.bottomsheet.behaviours;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import de.fenvonia.callabike.R;

/**
 * Shows the backdrop (the station's map at the top of the screen) only while the bottom sheet
 * stands higher than the peek height above the bottom, that is, while the sheet is opened.
 */
public class BackdropBottomSheetBehavior extends CoordinatorLayout.Behavior<View> {

    private int peekHeight;

    public BackdropBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        peekHeight = context.getResources().getDimensionPixelSize(R.dimen.backdrop_map_peek_height);
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency.getId() == R.id.bottom_sheet_layout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        child.setVisibility(parent.getHeight() - dependency.getTop() > peekHeight ? View.VISIBLE : View.INVISIBLE);
        return false;
    }
}
