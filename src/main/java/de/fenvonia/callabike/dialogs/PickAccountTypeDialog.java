/*
 * Lets the user pick a private or business account using two buttons in a custom layout. The
 * choice is passed to the host activity, the current CustomerData account type is saved, and the
 * dialog closes. Cancel closes it without any change. The layout and buttons are added in
 * configureDialog, after the base class has set up the builder.
 */
package de.fenvonia.callabike.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.seltetec.core.ui.dialog.ConnectingDialogFragment;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.CustomerData;

public class PickAccountTypeDialog extends ConnectingDialogFragment 
{
	public static PickAccountTypeDialog newInstance()
	{
		return new PickAccountTypeDialog();
	}

	public interface IPickAccountType
	{
		void switchAccountType(CustomerData.AccountType type);
	}

	/**
	 * Throws ClassCastException if the host activity doesn't implement IPickAccountType.
	 */
	private IPickAccountType getPickActivity()
	{
		return (IPickAccountType)getActivity(); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The host is told first. saveAccountType takes no argument, so what it stores is whatever the
	 * current CustomerData holds after the host call.
	 */
	private void switchAccountType(CustomerData.AccountType type)
	{
		getPickActivity().switchAccountType(type);
		CustomerData.getCurrent().saveAccountType();
	}
	
	@Override protected void configureDialog(AlertDialog.Builder builder) 
	{
		super.configureDialog(builder);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_pick_account, null, false);
		builder.setView(view);

		
		// Both account buttons dismiss the dialog themselves, since they are plain views inside
		// the layout and not dialog buttons.
		View privatButton = view.findViewById(R.id.button_private);
		privatButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{
				switchAccountType( CustomerData.AccountType.Private );
				dismiss();
			}
		});

		View businessButton = view.findViewById(R.id.button_business);
		businessButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{
				switchAccountType( CustomerData.AccountType.Business );
				dismiss();
			}
		});
		
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
		{
			@Override public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}
}
