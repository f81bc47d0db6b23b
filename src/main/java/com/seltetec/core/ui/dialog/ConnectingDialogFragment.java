/*
 * A base dialog that carries an int id and a title through its arguments. Callers set dialogId and
 * setTitle, then call setupArguments before showing. onCreateDialog reads them back and builds an
 * AlertDialog through the configureDialog hook. On attach, the fragment hands itself and its id to
 * a host activity that implements IDialogParentActivity, so listeners get wired again after
 * recreation.
 */
package com.seltetec.core.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ConnectingDialogFragment extends DialogFragment {

    private static final String ARG_DIALOG_ID = "argDialogId";
    protected static final String ARG_TITLE = "argTitle";
    private int dialogId;
    private String title;

    public void dialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    /**
     * Subclasses extend this and call super so the id and title are kept.
     */
    protected void addArguments(Bundle bundle) {
        bundle.putInt(ARG_DIALOG_ID, dialogId);
        if (title != null)
            bundle.putString(ARG_TITLE, title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected void retrieveArguments() {
        if (getArguments() != null) {
            dialogId = getArguments().getInt(ARG_DIALOG_ID);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    public void setupArguments() {
        Bundle args = new Bundle();
        addArguments(args);
        setArguments(args);
    }

    /**
     * Hook for subclasses to add content. Overrides should call super to keep the title.
     */
    protected void configureDialog(AlertDialog.Builder builder) {
        builder.setTitle(title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        retrieveArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        configureDialog(builder);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null)
            dialogId = getArguments().getInt(ARG_DIALOG_ID, dialogId);
        if (activity instanceof IDialogParentActivity) {
            ((IDialogParentActivity)activity).connectDialogListeners(this, dialogId);
        }
    }
}
