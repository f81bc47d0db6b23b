/*
 * Shows a non-cancelable alert with a title, an optional info line, a message and one or two
 * buttons, and reports each button press to the hosting activity. newInstance packs the texts and
 * a request id into the fragment arguments. onCreateDialog reads them back, inflates the custom
 * layout and wires the buttons to clickedOK or clickedOther. Those forward the stored request id
 * to the activity cast to ISimpleDialog, and the button colors are applied once the dialog is
 * shown.
 */
package de.fenvonia.callabike.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import de.fenvonia.callabike.R;

public class SimpleMessageDialog extends DialogFragment {

	protected String title;
	protected String okLabel;
	protected String otherLabel;
	protected String message;
	/**
	 * Filled from the arguments in onCreateDialog, so it holds the right id only after the dialog
	 * has been built; both click callbacks rely on that.
	 */
	protected int requestId;
	public Button positiveBtn;
	public Button negativeBtn;

	public static SimpleMessageDialog newInstance(int requestId,
			String title, String infoMessage, String message, String okLabel) {
		return newInstance(requestId, title, infoMessage, message, okLabel, null);
	}
	
	public static SimpleMessageDialog newInstance(int requestId,
			String title, String infoMessage, String message, String okLabel, String otherLabel) {
		SimpleMessageDialog instance = new SimpleMessageDialog();
		Bundle args = new Bundle();
		args.putInt("id", requestId);
		args.putString("title", title);
		// Optional texts are only stored when non-null, so onCreateDialog can use containsKey to
		// decide whether to show the info line and the second button.
		if (infoMessage != null)
			args.putString("infomessage", infoMessage);
		args.putString("message", message);
		args.putString("ok", okLabel);
		if (otherLabel != null)
			args.putString("other", otherLabel);
		instance.setArguments(args);
		return instance;
	}
	
	private ISimpleDialog getDialogActivity() {
		// The cast throws ClassCastException if the host activity does not implement
		// ISimpleDialog.
		return (ISimpleDialog)getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With cancel disabled, the back key and taps outside do not close the dialog, so the user
		// has to press a button.
		setCancelable(false);
	}
	
	protected void clickedOK() {
		getDialogActivity().clickedOK(requestId);
	}
	
	protected void clickedOther() {
		getDialogActivity().clickedOther(requestId);
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		Bundle args = getArguments();
		requestId = args.getInt("id");
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_simple_message, null, false);
		builder.setView(v);

		((TextView)v.findViewById(R.id.title)).setText(args.getString("title"));
		// The info view is made visible only when an info text was passed; otherwise it keeps the
		// visibility set in the layout.
		if (args.containsKey("infomessage")) {
			((TextView)v.findViewById(R.id.info_message)).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.info_message)).setText(args.getString("infomessage"));
		}
		((TextView)v.findViewById(R.id.message)).setText(args.getString("message"));
		builder.setPositiveButton(args.getString("ok"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clickedOK();
			}
		});
		if (args.containsKey("other")) {
			builder.setNegativeButton(args.getString("other"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					clickedOther();
				}
			});
		}
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dia) {
				// The fragment may already be detached when the show callback runs; getContext is
				// then null and the buttons keep their default color.
				Context context = getContext();
				if (null == context) {
					return;
				}
				int colorArgb = ContextCompat.getColor(context, R.color.color_primary);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorArgb);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorArgb);
			}
		});
		return dialog;
	}
}
