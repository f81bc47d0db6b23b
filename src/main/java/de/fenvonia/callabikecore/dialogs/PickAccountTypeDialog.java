/*
 * Dialog that lets the user choose a private or business account type and passes the choice to its
 * host activity. The configureDialog hook puts a custom layout with two buttons into the builder.
 * Each button tells the host through IPickAccountType, asks the current customer data to save the
 * account type, then closes the dialog. The cancel button only closes it.
 */
package de.fenvonia.callabikecore.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.seltetec.core.ui.dialog.ConnectingDialogFragment;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikelib.data.CustomerData;

public class PickAccountTypeDialog extends ConnectingDialogFragment {

	/** Callback interface for the host activities *. */
	public interface IPickAccountType {
		/** Called when the user picks a new accountType */
		void switchAccountType(CustomerData.AccountType accountType);
	}

	/** Convenience constructor to show this dialog via {@link DialogFragment#show(FragmentManager, String)}
	 * @return new instance of the dialog. */
	public static PickAccountTypeDialog newInstance() {
		PickAccountTypeDialog pickDialogFrag = new PickAccountTypeDialog();
		return pickDialogFrag;
	}

	/** Gets the host IPickAccountType. */
	private IPickAccountType getPickActivity() {
		// Throws ClassCastException on a pick if the host activity does not implement
		// IPickAccountType.
		return (IPickAccountType) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** we ought to save the selected AccountType */
	private void switchAccountType(CustomerData.AccountType accountType) {
		// The host is told before the save is requested, and both finish before the button handler
		// dismisses the dialog.
		getPickActivity().switchAccountType(accountType);
		CustomerData.getCurrent().saveAccountType();
	}

	@Override
	protected void configureDialog(AlertDialog.Builder b) {
		super.configureDialog(b);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View customView = inflater.inflate(R.layout.dialog_pick_account, null, false);

		b.setView(customView);

		customView.findViewById(R.id.button_private).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAccountType(CustomerData.AccountType.Private);
				dismiss();
			}
		});

		customView.findViewById(R.id.button_business).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAccountType(CustomerData.AccountType.Business);
				dismiss();
			}
		});

		b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		});
	}
}
