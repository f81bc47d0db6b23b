/*
 * Confirmation dialog for renting a given bike, whose buttons depend on the login state.
 * newInstance puts the bike in the arguments, and onCreateDialog reads it back.
 * configureDialogForBike then picks one of three button sets. A Standard account gets confirm,
 * damage and cancel. Other account types get private or company confirm buttons on a custom
 * layout. Without valid credentials the user gets call, login and cancel. Every action goes to the
 * host activity through IRentBike.
 */
package de.fenvonia.callabikecore.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.CustomerData;

public class RentBikeConfirmDialog extends DialogFragment {

	private static final String ARG_BIKE = "BIKE";
	/**
	 * Read from the arguments bundle, which newInstance fills and a restored dialog gets back.
	 */
	private Bike bike;
	/**
	 * Empty until setDialogTitle is called; onCreateDialog reads it, so the title must be set
	 * before the dialog is created to appear.
	 */
	private String title = "";

	/**
	 * Convenience constructor to show this dialog via {@link DialogFragment#show(FragmentManager, String)}
	 *
	 * @param rentBike bike to rent
	 * @return new instance of the dialog.
	 */
	public static RentBikeConfirmDialog newInstance(Bike rentBike) {
		RentBikeConfirmDialog rentDialogFrag = new RentBikeConfirmDialog();
		Bundle args = new Bundle();
		args.putSerializable(ARG_BIKE, rentBike);
		rentDialogFrag.setArguments(args);
		return rentDialogFrag;
	}

	/**
	 * Gets the host IRentBike.
	 */
	private IRentBike getRentBikeActivity() {
		// A host activity that does not implement IRentBike makes this cast throw
		// ClassCastException on the first button action.
		return (IRentBike) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bike = (Bike) getArguments().getSerializable(ARG_BIKE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
		configureDialogForBike(builder);
		builder.setTitle(title);
		return builder.create();
	}

	/** send an analytics event and rent the bike online */
	private void rentBikeOnlineAndSendEvent() {
		// Used by the single confirm button and by the private and company buttons, so each online
		// rental sends the same fixed event before the host is asked to rent.
		AnalyticsApplication.getCurrent().sendEvent("booking", "created", "From station list: station");
		getRentBikeActivity().rentBikeOnline(bike.getBikeNumber());

	}

	private void reportDamage() {
		getRentBikeActivity().reportDamage(bike);
	}

	private void login() {
		getRentBikeActivity().login();
	}

	/**
	 * pass the call on to CallABike Rental Center
	 *
	 * @param bike available bike
	 */
	private void callIn(Bike bike) {
		// build the call-in uri from the configured prefix and the bike number
		Uri phoneNr = Uri.parse(getString(R.string.callin) + bike.getBikeNumber());

		// ACTION_VIEW with the built uri leaves it to the system to pick an app that handles it.
		if (phoneNr != null) {
			Intent callIntent = new Intent(Intent.ACTION_VIEW);
			callIntent.setData(phoneNr);
			startActivity(callIntent);
		}
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	protected void configureDialogForBike(AlertDialog.Builder b) {

		// Without valid credentials the user can only call in or log in; with them, the account
		// type decides between one confirm button and the private/company choice.
		if (CustomerData.hasValidCredentials()) {
			// standard login allowed for standard accounts only
			final boolean isStandard = (CustomerData.getCurrent().getAccountType() == CustomerData.AccountType.Standard);

			if (isStandard) {
				setupRentalConfirm(b, bike);
			} else
				setupRentalConfirmSwitchable(b, bike);
		} else
			setupCallToRent(b, bike);

		String messageTemplate = getResources().getString(R.string.call_to_rent_dialog_message);
		// The template is filled with the bike number in all three cases.
		String message = String.format(messageTemplate, bike.getBikeNumber());

		b.setTitle(title).setMessage(message);
	}

	private void setupRentalConfirm(final AlertDialog.Builder b, final Bike bike) {
		// AlertDialog builder buttons close the dialog on their own after the handler runs, so the
		// damage and confirm handlers need no dismiss.
		b.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		})
				.setNeutralButton(R.string.damage_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						reportDamage();
					}
				})
				.setPositiveButton(R.string.confirm_rental_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						rentBikeOnlineAndSendEvent();
					}
				});
	}

	private void setupRentalConfirmSwitchable(AlertDialog.Builder b, final Bike bike) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View customView = inflater.inflate(R.layout.custom_dialog_rent_confirmation, null, false);

		b.setView(customView)
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});

		View confirmPriv = customView.findViewById(R.id.confirm_rental_private_button);
		View confirmComp = customView.findViewById(R.id.confirm_rental_company_button);
		View dmg = customView.findViewById(R.id.damage_button);

		// Buttons in the custom view do not close the dialog themselves, so each handler calls
		// dismiss first; the host switches the account type before the rental is requested.
		confirmPriv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				getRentBikeActivity().switchAccountType(CustomerData.AccountType.Private);
				rentBikeOnlineAndSendEvent();
			}
		});

		confirmComp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				getRentBikeActivity().switchAccountType(CustomerData.AccountType.Business);
				rentBikeOnlineAndSendEvent();
			}
		});

		dmg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				reportDamage();
			}
		});
	}

	private void setupCallToRent(AlertDialog.Builder b, final Bike bike) {
		// Here cancel is the neutral button, calling in the negative button and login the positive
		// button.
		b.setNeutralButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		})
				.setNegativeButton(R.string.confirm_call_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						callIn(bike);
					}
				})
				.setPositiveButton(R.string.login_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						login();
					}
				});
	}
}
