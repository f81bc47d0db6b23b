/*
 * Creates alert dialog builders that all share the app's dialog style, so callers only add
 * content.
 */
package de.fenvonia.callabikecore.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import de.fenvonia.callabike2core.R;

public class DialogFactory
{
    public static AlertDialog.Builder getDialogBuilder(final Context context)
    {
        return new AlertDialog.Builder(context, R.style.AlertDialogStyle);
    }
}
