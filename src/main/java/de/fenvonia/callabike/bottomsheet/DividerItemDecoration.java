/*
 * Paints one divider drawable beneath every attached child of a RecyclerView. Each divider spans
 * the list's width inside its horizontal padding. The drawable comes either from the theme's
 * listDivider attribute or from a given drawable resource id.
 */
package de.fenvonia.callabike.bottomsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single-entry attribute array, so index 0 of the styled result holds the listDivider
     * drawable.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // A TypedArray must be recycled after reading so the framework can reuse it.
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Context context, int divider_id) {
        this.divider = ContextCompat.getDrawable(context, divider_id);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // Only children currently attached to the RecyclerView are counted, so off-screen items
        // get no divider.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Draw the divider directly below the child
            final int top = child.getBottom() + params.bottomMargin;
            // For example, a child bottom of 200, a bottom margin of 8 and an intrinsic height of
            // 2 give top 208 and bottom 210.
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
