package de.fenvonia.callabikecore.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.seltetec.core.ui.dialog.ConnectingDialogFragment;

import de.fenvonia.callabike2core.R;

/**
 * Offers signing up or logging in. The host activity must implement ISignupPrompt.
 */
public class SignupPromptDialog extends ConnectingDialogFragment {

	/** Callback interface for the host activities *. */
	public interface ISignupPrompt {
		/** Called when the user picks the signup option */
		void pickedSignup();
	}

	/** Convenience constructor to show this dialog via {@link DialogFragment#show(FragmentManager, String)}
	 * @return new instance of the dialog. */
	public static SignupPromptDialog newInstance() {
		SignupPromptDialog signupDialogFrag = new SignupPromptDialog();
		return signupDialogFrag;
	}

	/** Gets the host ISignupPrompt. */
	private ISignupPrompt getPickActivity() {
		// This throws ClassCastException if the host activity does not implement ISignupPrompt.
		return (ISignupPrompt) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** notifies the host that the signup option was picked */
	private void pickedSignup() {
		getPickActivity().pickedSignup();
	}

	@Override
	protected void configureDialog(AlertDialog.Builder b) {
		super.configureDialog(b);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View customView = inflater.inflate(R.layout.dialog_signup_prompt, null, false);

		b.setView(customView);

		((Button) customView.findViewById(R.id.signup_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickedSignup();
				dismiss();
			}
		});

		((Button) customView.findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login button only closes the dialog. The host is not notified.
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
