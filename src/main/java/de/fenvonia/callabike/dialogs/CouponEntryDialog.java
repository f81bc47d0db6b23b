/*
 * Shows an alert dialog with one text field for a coupon code and passes the typed text to an
 * ICodeEntry host when OK is pressed. The host is the parent fragment if it implements ICodeEntry,
 * and the activity otherwise. The soft keyboard is opened when the dialog appears and closed again
 * on dismiss.
 */
package de.fenvonia.callabike.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seltetec.core.ui.dialog.ConnectingDialogFragment;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.util.DialogFactory;

public class CouponEntryDialog extends ConnectingDialogFragment
{
	public static CouponEntryDialog newInstance()
	{
		return new CouponEntryDialog();
	}

	EditText input;

	/**
	 * The parent fragment takes priority; if it doesn't implement ICodeEntry, the activity is
	 * cast, which throws ClassCastException if the activity doesn't implement it either.
	 */
	private ICodeEntry getCodeEntryActivity()
	{
		Fragment parent = getParentFragment();
		if (parent instanceof ICodeEntry)
			return (ICodeEntry) parent;

		return (ICodeEntry) getActivity();
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final AlertDialog.Builder builder = DialogFactory.getDialogBuilder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_entry_coupon, null, false);
		builder.setView(view);
		builder.setTitle(R.string.enter_coupon_title);

		// Kept in a field so the OK listener and the keyboard show and hide code can reach it.
		input = view.findViewById(R.id.input);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// The text is passed on unchanged, so an empty field yields an empty code.
				codeEntered(input.getText().toString());
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
		{
			// Cancel adds no action of its own; AlertDialog closes itself on the button press.
			@Override public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		final AlertDialog dialog = builder.create();

		// Dialog buttons exist only once the dialog is shown, so their colors and the keyboard
		// request are applied here rather than at build time.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				final Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				cancel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_primary));

				final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				ok.setTextColor(ContextCompat.getColor(getContext(), R.color.color_primary));

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
			}
		});


		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Routes the dialog's dismissal back to this fragment's onDismiss so the keyboard is
		// hidden however the dialog closes.
		getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				CouponEntryDialog.this.onDismiss(dialogInterface);
			}
		});

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Uses the input field's window token, so it depends on onCreateDialog having set input.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	private void codeEntered(String code)
	{
		getCodeEntryActivity().codeEntered(code);
	}
}
