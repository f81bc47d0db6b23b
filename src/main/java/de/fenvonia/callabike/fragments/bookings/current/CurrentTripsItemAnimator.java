/*
 * Slides each newly added current-trips card up from one screen height below, using the fragment's
 * easing factor and duration. A counter limits this entry animation to positions beyond those
 * already animated, and any other add is reported finished at once.
 */
package de.fenvonia.callabike.fragments.bookings.current;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import de.fenvonia.callabike.util.Utils;

class CurrentTripsItemAnimator extends DefaultItemAnimator {

    /**
     * Starts at -2 and grows by one per animated add: adds at 0, 1, 2 move it to -1, 0, 1, so a
     * later reload animates position 2 again but not 0 or 1.
     */
    private int lastAddAnimatedItem = -2;

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder pHolder) {

        int lCurrentPosition = pHolder.getLayoutPosition();

        if (lCurrentPosition > lastAddAnimatedItem) {
            lastAddAnimatedItem++;
            runEnterAnimation(pHolder);
            // False because the animation starts here rather than waiting for
            // runPendingAnimations; dispatchAddFinished is sent when it ends.
            return false;
        } else {
            // Positions already animated are reported finished at once and appear without motion.
            dispatchAddFinished(pHolder);
            return false;
        }
    }

    private void runEnterAnimation(final RecyclerView.ViewHolder pHolder) {

        // Get the size of the screen.
        Context lContext = pHolder.itemView.getContext();
        int screenHeight = Utils.getScreenHeight(lContext);

        pHolder.itemView.setTranslationY(screenHeight);
        pHolder.itemView.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator(CurrentTripsFragment.DECELERATE_FACTOR))
                        .setDuration(CurrentTripsFragment.ANIMATION_DURATION_IN_MS)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                dispatchAddFinished(pHolder);
                            }
                        })
                        .start();
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        // True lets change animations reuse the same holder instead of a separate copy.
        return true;
    }
}
