package de.fenvonia.callabike.ui.animation;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class receives key press events from numeric virtual keyboards and animates them.
 */
public class AnimatedEditNumbers extends LinearLayout {
    // Animation duration for a single transition.
    static public int ANIMATION_DURATION = 170;

    // Use this when view is created manually
    public AnimatedEditNumbers(Context context) {
        super(context);
        init();
    }

    // Use this when view is created with inflation from layout files
    public AnimatedEditNumbers(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // Use this when view is created with inflation from layout files
    public AnimatedEditNumbers(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    public AnimatedEditNumbers(Context context, AttributeSet attrs, int defStyle, int defStyleResources) {
        super(context, attrs, defStyle, defStyleResources);
        init();
    }

    /**
     * Common initializing routine
     */
    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This enables animation of rearranged elements.
        final LayoutTransition transition = new LayoutTransition();
        transition.setDuration(ANIMATION_DURATION);
        // Zero start delays let new digits and the shift on removal animate immediately, without
        // the transition's default waits.
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        setLayoutTransition(transition);
    }

    public interface TextChangeListener {
        /**
         * Notify that text inside animated view changed.
         * Use {@link de.fenvonia.callabike.ui.animation.AnimatedEditNumbers#toString()} to get current content
         */
        void textChanged(String content);
    }

    /**
     * Current position in a buffer where the change happens.
     */
    private int mCurrentIndex = 0;

    /**
     * Storage for received numbers. Content of this StringBuilder mirrors the one in child elements.
     */
    private StringBuilder mNumbers;

    /**
     * Resource id to be used in child views.
     */
    private int mResource;

    /**
     * Callback called when content changed.
     */
    private TextChangeListener mTextChangeListener;

    /**
     * Layout inflater for creating views out of resource.
     */
    private LayoutInflater mInflater;

    /**
     * Set the listener on text change events
     */
    public void setTextChangedListener(TextChangeListener listener) {
        mTextChangeListener = listener;
    }

    /**
     * Setup view to work with input data constraints
     *
     * @param size  max capacity
     */
    public void setInputData(int size, int resId) {
        // The builder's capacity serves as the maximum digit count. This must be called before
        // setNumbers, onKeyPress or onDelete, because mNumbers is null until then.
        mNumbers = new StringBuilder(size);
        mResource = resId;
    }

    /**
     * Preset text to animated numbers
     *
     * @param s a string to be set
     */
    public void setNumbers(String s) {
        // Replaces everything and fires the listener once at the end, also for null or empty
        // input. Characters are not checked for being digits. Input beyond capacity is dropped:
        // with capacity 4, "123456" keeps "1234".
        removeAllViews();
        mNumbers.delete(0, mNumbers.length());
        mCurrentIndex = 0;
        final char[] chars = s != null ? s.toCharArray() : new char[0];
        for (char number : chars) {
            transitToNextView(String.valueOf(number));
            mNumbers.append(number);
            if (mCurrentIndex >= mNumbers.capacity()) {
                break;
            }
        }

        if (mTextChangeListener != null) {
            mTextChangeListener.textChanged(toString());
        }
    }

    /**
     * Get current text from view.
     *
     * @return A digit string
     */
    public String toString() {
        return mNumbers.toString();
    }


    /**
     * Listen to key events from several "numeric" key pads.
     * <p/>
     * This call has following effects:
     * <ul>
     * <li>Adds number to collection of output numbers</li>
     * <li>Limit number of outputs if it is longer than a buffer</li>
     * <li>Animate changes in line with this view</li>
     * <li>Fire listener if present and pass total result to it</li>
     * </ul>
     *
     * @param keyCode a key code that defines the value of the pressed key
     */
    public void onKeyPress(int keyCode) {
        if (
                (KeyEvent.KEYCODE_0 <= keyCode) && (KeyEvent.KEYCODE_9 >= keyCode) // 0..9 digits
                ) {

            // A full buffer ignores further digits without notifying the listener.
            if (mCurrentIndex >= mNumbers.capacity()) return;

            // KEYCODE_0 to KEYCODE_9 are consecutive, so the offset is the digit itself.
            final int i = (keyCode - KeyEvent.KEYCODE_0);
            transitToNextView(String.valueOf(i));
            mNumbers.append(i);

            if (mTextChangeListener != null) {
                mTextChangeListener.textChanged(toString());
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            onDelete();
        }
    }

    /**
     * Delete button press was detected.
     */
    public void onDelete() {
        // mCurrentIndex equals the number of digits. It is decremented first, so it then points at
        // the last character to delete.
        if (mCurrentIndex <= 0) return;
        transitToPreviousView();
        mNumbers.deleteCharAt(mCurrentIndex);
        if (mTextChangeListener != null) {
            mTextChangeListener.textChanged(toString());
        }
    }

    /**
     * Transit view one cell forward and display number
     *
     * @param number a digit to display
     */
    public void transitToNextView(CharSequence number) {
        final TextView animatedNumber = (TextView) mInflater.inflate(mResource, this, false);
        animatedNumber.setText(number);

        // The insert position equals the current child count, so every new view goes at the end,
        // keeping views and mNumbers in the same order.
        addView(animatedNumber, mCurrentIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCurrentIndex++;
    }

    /**
     * Remove effect of {@link #transitToNextView(CharSequence)}.
     */
    public void transitToPreviousView() {
        mCurrentIndex--;
        removeViewAt(mCurrentIndex);
    }

}
