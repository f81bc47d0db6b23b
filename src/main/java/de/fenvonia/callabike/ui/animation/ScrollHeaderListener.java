/*
 * Collapses a header view as content scrolls down and expands it again as content scrolls up,
 * driven by a NestedScrollView or by a ListView or GridView. Every scroll delta goes into
 * heightOffset, which is clamped to 0..originalHeight. The header height is then set to
 * originalHeight minus heightOffset. For example, with a height of 200 and an offset of 150,
 * scrolling down 80 more clamps the offset to 200 and the header to 0.
 */
package de.fenvonia.callabike.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.core.widget.NestedScrollView;

public class ScrollHeaderListener implements NestedScrollView.OnScrollChangeListener, AbsListView.OnScrollListener {
    private int heightOffset = 0;
    private int columnCount = -1;
    private View header;
    private int originalHeight;

    private int oldScrollY = 0;
    private boolean scrolling = false;

    public ScrollHeaderListener(View header) {
        this.header = header;
        // Before layout this can be 0. The listener below replaces it with the first positive
        // laid-out height and then removes itself, so later shrinking never changes the reference
        // height.
        originalHeight = header.getHeight();
        header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = bottom - top;
                if (newHeight > 0) { // remember the first real header height
                    originalHeight = newHeight;
                    header.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        scrollHeader(scrollY, oldScrollY);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View topChild = view.getChildAt(0);

        if (topChild == null || firstVisibleItem < 0) {
            return;
        }

        // The column count is read once on the first usable callback. It is assumed that all rows
        // are as tall as the top child.
        if (columnCount < 0) {
            if (view instanceof GridView) {
                columnCount = ((GridView) view).getNumColumns();
            } else {
                columnCount = 1;
            }
        }

        // Estimates the absolute scroll offset. With 8 padding, a top child at -20, first item 7,
        // 3 columns and a child height of 100: 8 + 20 + 2 * 100 = 228.
        int y = view.getPaddingTop() -
                topChild.getTop() +
                (firstVisibleItem / columnCount) *
                        topChild.getHeight();

        // follow only active scrolling or a return to the top
        if (scrolling || y == 0) {
            // AbsListView does not report a previous offset, so the last computed y is kept here
            // to form the delta.
            scrollHeader(y, this.oldScrollY);
            this.oldScrollY = y;
        }
    }

    private void scrollHeader(int newScrollY, int oldScrollY) {
        int dy = newScrollY - oldScrollY;

        if (dy == 0) {
            return;
        }

        heightOffset += dy;

        if (heightOffset > originalHeight) {
            heightOffset = originalHeight;
        } else if (heightOffset < 0) {
            heightOffset = 0;
        }

        // Posting defers the height change out of the scroll callback to a later pass on the
        // view's UI thread.
        header.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = header.getLayoutParams();
                lp.height = originalHeight - heightOffset;
                header.setLayoutParams(lp);
            }
        });
    }

}
