/*
 * Builds a message dialog with one or two buttons and reports button clicks back to the hosting
 * activity. The newInstance factories pack the request id, texts and button labels into the
 * fragment's argument bundle. onCreateDialog reads them back, fills a custom layout, and wires the
 * buttons to clickedOK and clickedOther. Those two methods forward the stored request id to the
 * activity through ISimpleDialog. The host activity must implement ISimpleDialog, and the request
 * id is set only once onCreateDialog has run.
 */
package de.fenvonia.callabikecore.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.fenvonia.callabike2core.R;

public class SimpleMessageDialog extends DialogFragment {

    protected String title = null;
    protected String message = null;
    protected String okLabel = null;
    protected String otherLabel = null;
    protected int requestId = 0;

    public Button negativeBtn;
    public Button positiveBtn;

    /**
     * Create a new dialog fragment to display a simple informational message with a
     * single button.
     */
    public static SimpleMessageDialog newInstance(int requestId, String title, String infoMessage, String message,
                                                  String okLabel){
        // Passing null as the other label leaves the "other" key out of the bundle, so no negative
        // button is added.
        return newInstance(requestId,title,infoMessage,message,okLabel,null);
    }

    /**
     * Create a new dialog fragment to display a simple informational message with
     * two buttons.
     */
    public static SimpleMessageDialog newInstance(int requestId, String title, String infoMessage,
                                                  String message, String okLabel, String otherLabel){

        SimpleMessageDialog simpleDialogFrag = new SimpleMessageDialog();

        Bundle args = new Bundle();
        args.putInt("id", requestId);
        args.putString("title", title);
        // Optional texts are stored only when non-null, because onCreateDialog checks for them
        // with containsKey rather than testing for null values.
        if( infoMessage != null )
            args.putString("infomessage", infoMessage);
        args.putString("message", message);
        args.putString("ok", okLabel);
        if( otherLabel != null )
            args.putString("other", otherLabel);
        simpleDialogFrag.setArguments(args);
        return simpleDialogFrag;
    }

    private ISimpleDialog getDialogActivity(){
        // Throws ClassCastException if the hosting activity does not implement ISimpleDialog.
        return ((ISimpleDialog)getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void clickedOK(){
        getDialogActivity().clickedOK(requestId);
    }

    protected void clickedOther(){
        getDialogActivity().clickedOther(requestId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();

        // Kept in the field so the click callbacks can report which request the dialog belonged
        // to; for example, id 7 passed to newInstance reaches the activity as clickedOK(7).
        requestId = args.getInt("id");

        // Inflate our custom view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customView = inflater.inflate(R.layout.dialog_simple_message, null, false);
        builder.setView(customView);

        ((TextView) customView.findViewById(R.id.title)).setText(args.getString("title"));
        // The info message view is made visible only when an info text was supplied.
        if( args.containsKey("infomessage") ) {
            ((TextView) customView.findViewById(R.id.info_message)).setVisibility(View.VISIBLE);
            ((TextView) customView.findViewById(R.id.info_message)).setText(args.getString("infomessage"));
        }
        ((TextView) customView.findViewById(R.id.message)).setText(args.getString("message"));

        builder.setPositiveButton(args.getString("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                clickedOK();
            }
        });

        if( args.containsKey("other") ) {
            builder.setNegativeButton(args.getString("other"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    clickedOther();
                }
            });
        }

        final AlertDialog dialog = builder.create();

        // Button colours are set on show because the AlertDialog creates its buttons only when it
        // is displayed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                final Context context = getContext();
                // Context is null if the fragment has been detached by the time the dialog shows;
                // in that case the default button colours remain.
                if (context != null) {
                    int color = ContextCompat.getColor(context, R.color.color_primary);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
                }
            }
        });

        return dialog;
    }
}
