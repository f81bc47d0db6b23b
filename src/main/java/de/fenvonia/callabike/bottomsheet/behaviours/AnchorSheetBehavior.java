package de.fenvonia.callabike.bottomsheet.behaviours;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheet's states as the map screen numbers them, 5 collapsed and 6 hidden, on the
 * sheet's BottomSheetBehavior, whose numbers from its collapsed state on are one lower.
 */
public class AnchorSheetBehavior {

    public static final int STATE_COLLAPSED = 5;
    public static final int STATE_HIDDEN = 6;

    private final View sheet;
    private final BottomSheetBehavior<View> behavior;

    public AnchorSheetBehavior(View sheet) {
        this.sheet = sheet;
        behavior = BottomSheetBehavior.from(sheet);
    }

    public int getState() {
        int state = behavior.getState();
        return state >= BottomSheetBehavior.STATE_COLLAPSED ? state + 1 : state;
    }

    public void setState(int state) {
        behavior.setState(state >= STATE_COLLAPSED ? state - 1 : state);
    }

    /**
     * The anchor point is the height of the opened sheet, in pixels.
     */
    public void setAnchorPoint(int anchorPoint) {
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        params.height = anchorPoint;
        sheet.setLayoutParams(params);
    }
}
