/*
 * CoordinatorLayout behaviour that hides a floating action button when a dependent LinearLayout
 * moves above a screen-height threshold, and shows it again when the layout drops back. The
 * threshold comes from a styled attribute at construction or from setThreshold. A one-time offset
 * taken from an app bar tagged modal-appbar shifts that threshold down.
 */
package de.fenvonia.callabikecore.bottomsheet.behaviours;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.util.Utils;

public class LayoutPositionDependentFABBehaviour extends FloatingActionButton.Behavior {

    private int yThreshold;
    private Context context;
    /**
     * Zero means not yet measured, so onDependentViewChanged measures again on each call while it
     * stays zero.
     */
    float offset = 0;


    public LayoutPositionDependentFABBehaviour(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
        TypedArray styled_attrs = context.obtainStyledAttributes(attrs, R.styleable.LayoutPositionDependentFABBehaviour_Params);

        int heightThreshold = styled_attrs.getDimensionPixelSize(R.styleable.LayoutPositionDependentFABBehaviour_Params_behavior_height_threshold, 0);

        // Example: a 1920 px screen and a 600 px attribute give 1320, the y position above which
        // the button hides.
        yThreshold = Utils.getScreenHeight(context) - heightThreshold;
        styled_attrs.recycle();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // AppBarLayout extends LinearLayout, so it has to be excluded explicitly.
        return (dependency instanceof LinearLayout && !(dependency instanceof AppBarLayout));
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        //Get the offset value of the bottomsheets appbar (if there is one appbar)
        if (offset  == 0 ) {
            setOffsetValue(parent);
        }

            // The visibility checks make sure hide and show are issued only on a change. Returning
            // false tells the parent that the child's own layout was not changed.
            if (dependency.getY() < (offset + yThreshold) && child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.INVISIBLE);

            } else if (dependency.getY() >= (offset + yThreshold) && child.getVisibility() != View.VISIBLE) {
                child.show();
            }

        return false;
    }


    public void setThreshold(int screenHeight, int heightThreshold){
        yThreshold = screenHeight - heightThreshold;
    }

    private void setOffsetValue(CoordinatorLayout coordinatorLayout) {
        for (int i = 0; i < coordinatorLayout.getChildCount(); i++) {
            View v = coordinatorLayout.getChildAt(i);

            //add property offset to be a more or less constant value, so offset won't change on gesture down
            if (v instanceof AppBarLayout && v.getTag() != null && v.getTag().toString().contentEquals("modal-appbar")) {
                // The offset is the bottom edge of the tagged app bar. If no such bar exists, the
                // offset stays 0.
                offset = v.getY() + v.getHeight() ;
                break;
            }
        }

    }
}
