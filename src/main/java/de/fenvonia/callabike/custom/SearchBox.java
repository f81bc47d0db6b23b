package de.fenvonia.callabike.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import de.fenvonia.callabike.R;

/**
 * A custom SearchBox view
 */
public class SearchBox extends RelativeLayout {

    /**
     * Interface for  a target to perform a search
     * <p>
     * See searchFor for more details on the search behaviour.
     */
    public interface SearchTarget {
        /**
         * This method is called when the search with given text should be performed.
         *
         * @param searchText The text to search for
         */
        void searchFor(String searchText);
    }

    /**
     * The animation speed of an animation initiated via this view.
     */
    private static long BUTTON_ANIMATION_DURATION = 170L;
    /**
     * The text that is restored when the return button is clicked.
     */
    private String previousText = "";

    /**
     * The target which performs the search with the entered text.
     */
    private SearchTarget searchTarget = null;

    /**
     * The button that should be shown when the box is not in edit mode. This button shows
     * the keyboard on click.
     */
    private ImageButton searchButton;
    /**
     * The button that should be shown when the box is in edit mode. This button reverts
     * the box to the previously set text and hides the box.
     */
    private ImageButton returnButton;
    /**
     * The delete button which is shown at the end of the box.
     */
    private ImageButton deleteButton;
    /**
     * The text field where the actual text input takes place.
     */
    private CustomAutoCompleteTextView searchView;


    /**
     * Construct a new search box.
     *
     * @param context      The current context
     */
    public SearchBox(Context context) {
        this(context, null);
    }

    /**
     * Construct a new search box.
     *
     * @param context      The current context
     * @param attrs        The attribute set of this view
     */
    public SearchBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct a new search box.
     *
     * @param context      The current context
     * @param attrs        The attribute set of this view
     * @param defStyleAttr The definition for the styling of the view
     */
    public SearchBox(Context context, AttributeSet attrs,
                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        searchButton = new ImageButton(context);
        searchButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                R.drawable.image_search, null));
        // Shares R.id.cancel_button with returnButton. Both sit at the same top-left spot, and the
        // text field's RIGHT_OF rule anchors to this id.
        searchButton.setId(R.id.cancel_button);
        searchButton.setBackground(null);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
                searchView.showDropDown();
            }
        });

        returnButton = new ImageButton(context);
        returnButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                R.drawable.image_arrow_back, null));
        returnButton.setId(R.id.cancel_button);
        returnButton.setBackground(null);
        returnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // previousText changes only in setText and completeSearch, so typing since then is
                // discarded.
                searchView.setText(previousText);
                hideKeyboard();
                // Hides the whole box, not just the field.
                setVisibility(View.GONE);
            }
        });

        // Always filtering lets the drop-down open on an empty field, for example after
        // deleteText(). The threshold set below does not gate this check.
        searchView = new CustomAutoCompleteTextView(context) {
            @Override
            public boolean enoughToFilter() {
                return true;
            }
        };
        searchView.setBackground(null);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setSingleLine();
        searchView.setThreshold(1);
        searchView.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Uses the id this view has during construction, such as one from layout XML. An id
        // assigned later is not picked up.
        searchView.setDropDownAnchor(this.getId());
        searchView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The visibility checks keep the swap from re-running when the buttons are
                    // already in the target state.
                    if (searchButton.getVisibility() == View.VISIBLE) {
                        searchView.showDropDown();
                        animateShowView(returnButton);
                        animateHideView(searchButton);
                    }
                } else {
                    if (returnButton.getVisibility() == View.VISIBLE) {
                        animateShowView(searchButton);
                        animateHideView(returnButton);
                    }
                }
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The visibility checks stop the animation from restarting on every keystroke
                // while the text stays empty or non-empty.
                if (s.length() > 0) {
                    if (deleteButton.getVisibility() != View.VISIBLE) {
                        animateShowView(deleteButton);
                    }
                } else {
                    if (deleteButton.getVisibility() == View.VISIBLE) {
                        animateHideView(deleteButton);
                    }
                }
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    completeSearch();
                    // Returning true consumes the search action so the keyboard does not handle it
                    // again.
                    return true;
                }
                return false;
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen suggestion has already replaced the field text, so completeSearch
                // reads that text.
                completeSearch();
            }
        });

        // All three buttons must exist before the tinting below and before the text watcher first
        // runs, since both touch deleteButton.
        deleteButton = new ImageButton(context);
        deleteButton.setId(R.id.ok_button);
        deleteButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                R.drawable.image_close, null));
        deleteButton.setBackground(null);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteText();
            }
        });

        // Tint icons and hint
        setIconColor(getResources().getColor(R.color.drawer_icon_color));
        setHintColor(getResources().getColor(R.color.drawer_icon_color));

        OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener is registered on this box only. It keeps the drop-down as wide as
                // the box after each layout, replacing the initial MATCH_PARENT.
                if (v != SearchBox.this) {
                    return;
                }
                searchView.setDropDownWidth(right - left);
            }
        };
        addOnLayoutChangeListener(layoutChangeListener);

        LayoutParams params;

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
        addView(searchButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
        addView(returnButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        // Fills the space between the left button and the delete button, both referenced by id.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.cancel_button);
        params.addRule(RelativeLayout.LEFT_OF, R.id.ok_button);
        addView(searchView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
        addView(deleteButton, params);

        // Only one of the search and return buttons starts visible, depending on focus. The delete
        // button starts hidden because the field is empty.
        if (searchView.hasFocus()) {
            hideView(searchButton);
        } else {
            hideView(returnButton);
        }
        hideView(deleteButton);
    }

    /**
     * Delete the content of the text field.
     */
    public void deleteText() {
        searchView.clearListSelection();
        showKeyboard();
        // Emptying the text triggers the watcher, which fades the delete button out.
        searchView.setText("");
        searchView.showDropDown();
    }
    /**
     * Set the color of the icons in this box to the given color.
     *
     * @param color The color that the icons should be tinted with
     */
    public void setIconColor(int color) {
        searchButton.setColorFilter(color);
        returnButton.setColorFilter(color);
        deleteButton.setColorFilter(color);
    }
    /**
     * Set the color of the hint of the box to the given color.
     *
     * @param color The color of the hint text
     */
    public void setHintColor(int color) {
        searchView.setHintTextColor(color);
    }


    /**
     * Set the adapter of the used AutoCompleteTextView.
     *
     * @param adapter The adapter to use
     */
    public void setAdapter(final ArrayAdapter<String> adapter) {
        searchView.setAdapter(adapter);
    }
    /**
     * Set the text of the search view.
     *
     * @param text The text that should be viewed
     */
    public void setText(String text) {
        previousText = text;
        searchView.setText(text);
    }

    /**
     * Set the hint of the box.
     *
     * @param hintId The id of the hint text
     */
    public void setHint(int hintId) {
        searchView.setHint(hintId);
    }


    /**
     * Set the search target
     *
     * @param searchTarget The target view
     */
    public void setSearchTarget(SearchTarget searchTarget) {
        this.searchTarget = searchTarget;
    }

    /**
     * Remove the focus from the inner used text view.
     * <p>
     * See android.view.View#clearFocus
     */
    @Override
    public void clearFocus() {
        // Only the inner field loses focus; the focus listener then swaps the buttons back.
        searchView.clearFocus();
    }

    /**
     * Perform a fade in of target view via animation
     * <p>
     * Note that there is no check for the visibility of the given view.
     * <p>
     * See {@link android.view.ViewPropertyAnimator ViewPropertyAnimator} for further details
     * @param target The target view
     */
    private void animateShowView(final View target) {
        target.animate().alpha(1).scaleX(1f).scaleY(1f)
                .setDuration(BUTTON_ANIMATION_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        // The view becomes visible before the fade in, so the animation is seen
                        // from its start.
                        target.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Perform a fade out of target view via animation
     * <p>
     * Note that there is no check for the visibility of the given view.
     * <p>
     * See {@link android.view.ViewPropertyAnimator ViewPropertyAnimator} for further details
     * @param target The targeted view
     */
    private void animateHideView(final View target) {
        target.animate().alpha(0).scaleX(0f).scaleY(0f)
                .setDuration(BUTTON_ANIMATION_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE rather than GONE keeps the button's space, so the field's
                        // RIGHT_OF and LEFT_OF layout does not shift.
                        target.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    /**
     * Hide the given view without any animation.
     *
     * @param target The view to hide
     */
    private void hideView(final View target) {
        // A zero-length animation leaves alpha and scale at 0, so a later animateShowView grows
        // the view from nothing.
        target.animate().alpha(0).scaleX(0f).scaleY(0f)
                .setDuration(0L).start();
        target.setVisibility(View.INVISIBLE);
    }

    /**
     * Requests the focus and opens the keyboard.
     */
    private void showKeyboard() {
        searchView.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);
        // Opening the drop-down from the buttons relies on the field having focus first.
        searchView.performClick();
    }

    /**
     * Performs a hiding of the keyboard.
     */
    public void hideKeyboard() {
        searchView.clearFocus();

        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this box's window token, which exists only while the box is attached to a window.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
    /**
     * Perform the search with the searchFor method of the search target if it's not null.
     */
    private void completeSearch() {
        hideKeyboard();
        String currentSearchText = searchView.getText().toString();
        // Updating previousText before notifying the target makes the return button restore the
        // text just searched for.
        previousText = currentSearchText;
        if (searchTarget != null) {
            searchTarget.searchFor(currentSearchText);
        }
    }
}
