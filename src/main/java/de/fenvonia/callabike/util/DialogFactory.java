/*
 * Creates AlertDialog builders that already carry the app's AlertDialogStyle theme.
 */
package de.fenvonia.callabike.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.fenvonia.callabike.R;

public class DialogFactory {

    public static AlertDialog.Builder getDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.AlertDialogStyle);
    }

}
