/*
 * A generic list-picking dialog. setOptions stores the items, and addArguments saves them into the
 * arguments bundle. retrieveArguments restores them when the dialog is created. onClick turns the
 * clicked position into an item and passes both to the listener, which is not saved in the bundle.
 */
package com.seltetec.core.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class AbstractListDialogFragment<T> extends ConnectingDialogFragment implements DialogInterface.OnClickListener {
    protected static final String ARG_OPTIONS = "argOptions";
    protected ArrayList<T> options;
    protected OnListItemPickedListener<T> onListItemPickedListener;

    @Override
    protected void addArguments(Bundle bundle) {
        super.addArguments(bundle);
        // With null options nothing is stored, so retrieveArguments later sets options to null.
        if (options != null)
            bundle.putSerializable(ARG_OPTIONS, options);
    }

    @SuppressWarnings("unchecked") @Override
    protected void retrieveArguments() {
        super.retrieveArguments();
        options = (ArrayList<T>) getArguments().getSerializable(ARG_OPTIONS);
    }

    public void setOnListItemPickedListener(OnListItemPickedListener<T> onListItemPickedListener) {
        this.onListItemPickedListener = onListItemPickedListener;
    }

    public void setOptions(ArrayList<T> options) {
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onListItemPickedListener != null)
            onListItemPickedListener.onListItemPicked(which, options.get(which));
    }

    public static interface OnListItemPickedListener<T> {

        public void onListItemPicked(int index, T item);
    }
}
