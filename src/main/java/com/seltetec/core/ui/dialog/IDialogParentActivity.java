/*
 * Host activities implement this to wire listeners into dialogs by id.
 */
package com.seltetec.core.ui.dialog;

import androidx.fragment.app.DialogFragment;

public interface IDialogParentActivity {
    public void connectDialogListeners(DialogFragment dialog, int dialogId);
}
