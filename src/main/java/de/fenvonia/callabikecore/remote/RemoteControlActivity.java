/*
 * Entry point for deep links: it sets RemoteController.remoteInvocation, forwards the Uri as the
 * uri extra to the main activity named by a string resource, and finishes itself whether or not a
 * Uri arrived.
 */
package de.fenvonia.callabikecore.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike2core.R;

public class RemoteControlActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_control);

        Uri uri = getIntent().getData();
        TraceLog.Log("uri", uri!=null?uri.toString():"no uri");
        if (uri != null) {
            RemoteController.remoteInvocation = true;
            launchMain(uri);
        }
        finish();
    }

    private void launchMain(Uri uri) {
        try {
            // The class is resolved by name at run time; if it is not found, the stack trace is
            // printed and nothing is started.
            Intent i = new Intent(this, Class.forName(getString(R.string.main_activity_name)));
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("uri", uri);
            startActivity(i);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }
}
