/*
 * Trampoline activity for deep links. It reads the incoming data URI, marks the app as remotely
 * invoked, and forwards the URI as the "uri" extra to the main activity. That activity's class
 * name comes from a string resource. The trampoline then finishes at once, whether or not a URI
 * arrived.
 */
package de.fenvonia.callabike.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.R;

import timber.log.Timber;

/**
 * To avoid a double startup of the MainActivity, we receive intents.
 */
public class RemoteControlActivity extends Activity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.remote_control);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        TraceLog.Log("uri", uri != null ? uri.toString() : "no uri");
        if (uri != null) {
            // The flag is set before launching, so the main activity can already see it when it
            // handles the forwarded URI.
            RemoteController.remoteInvocation = true;
            launchMain(uri);
        }
        finish();
    }

    private void launchMain(Uri uri) {
        Class<?> c = null;

        try {
            // The target class is resolved by name at runtime. If the name is wrong, the error is
            // only logged and no screen is started.
            c = Class.forName(getString(R.string.main_activity_name));
            Intent intent = new Intent(this, c);

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // REORDER_TO_FRONT brings a running main activity forward instead of stacking a second
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("uri", uri);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            Timber.e(e);
        }
        finish();
    }
}
