/*
 * Shows the customer account screen with the identity line, balance, number of rentable bikes, a
 * coupon button, a change-data link and logout. After binding its views it checks whether the
 * current CustomerData is validated. If it is, the screen is filled from the cached CustomerInfo,
 * or a service request is started for it. If it is not, login is requested once per saved fragment
 * state. A code entered in the coupon dialog arrives through codeEntered and is sent to the
 * service, and a local broadcast receiver keyed by the request ID waits for the reply and
 * refreshes the saldo. Logout clears the stored login and customer info before asking for login
 * again.
 */
package de.fenvonia.callabike.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.CustomerData;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.data.CustomerSaldo;
import de.fenvonia.callabike.apiclient.data.Price;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.dialogs.CouponEntryDialog;
import de.fenvonia.callabike.dialogs.ICodeEntry;
import de.fenvonia.callabike.dialogs.ISimpleDialog;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.ui.CABCoreMain;
import de.fenvonia.callabike.util.DialogFactory;

import org.fenvonia.ksoap2.SoapFault;

import timber.log.Timber;

public class CustomerAccountFragment extends CABBaseFragment implements ICodeEntry, ISimpleDialog {

	private TextView saldoText;
	private TextView rentText;
	private TextView saldoPreview;
	private TextView userAccountText;

	private Button couponButton;
	/**
	 * Customer info used by updateSaldoInfo and the saldo result handler; it is taken from
	 * CustomerInfo.getCurrent() or built from a fresh service response.
	 */
	private CustomerInfo customerInfo;

	private TextView detailedInfoText;

	private Button logoutBtn;

	private ImageButton infoButton;

	/**
	 * Holds at most one pending coupon receiver; createCouponReceiver unregisters the previous one
	 * before replacing it, and onDestroy unregisters whatever is left.
	 */
	private BroadcastReceiver couponReceiver;

	/**
	 * Request code passed through ISimpleDialog; clickedOK acts only on this value.
	 */
	private final int LOGOUT_REQUEST = 40000;

	/**
	 * Last code given to codeEntered and returned by getCouponCode; it stays empty until the first
	 * entry.
	 */
	private String couponCode = "";

	/**
	 * Set once login has been requested so a recreated view does not request it again; it survives
	 * recreation under LOGIN_SHOWN_KEY.
	 */
	private boolean showedLogin = false;

	private final String LOGIN_SHOWN_KEY = "LOGIN_SHOWN";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(LOGIN_SHOWN_KEY, showedLogin);
	}

	@Override
	public void clickedOK(int requestCode) {
		// Any other request code is ignored.
		if (requestCode == LOGOUT_REQUEST) {
			logoutUser();
			requestUserLogin();
		}
	}

	@Override
	public void clickedOther(int requestCode) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_customer_account,
				container, false);

		userAccountText = view.findViewById(R.id.text_user);

		if (savedInstanceState != null){
			// A missing key defaults to true, so a restored fragment without the flag does not
			// reopen login.
			showedLogin = savedInstanceState.getBoolean(LOGIN_SHOWN_KEY, true);
		}

		couponButton = (Button) view.findViewById(R.id.button_coupon);
		saldoText = (TextView) view.findViewById(R.id.text_saldo);
		rentText = (TextView) view.findViewById(R.id.text_rent);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.title_account);

		saldoPreview = (TextView) view.findViewById(R.id.saldo_preview);
		// The preview is only filled when cached info exists; otherwise onResume fills it later
		// once info is available.
		if (CustomerInfo.getCurrent() != null) {
			saldoPreview.setText(CustomerInfo.getCurrent().getSaldo().balanceInvoice.symbolString());
		}

		logoutBtn = (Button) view.findViewById(R.id.logout_user);

		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutDialog();
			}
		});

		initProgressBar((ProgressBar) view.findViewById(R.id.progressBar));

		if (couponButton != null){
			couponButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enterCouponCode();
				}
			});
		}

		final String changeDataUrl = getString(R.string.change_data_url);
		Button button = (Button) view.findViewById(R.id.button_change_data);
		// An empty change_data_url resource hides the button, so the click handler is only
		// attached when there is a URL to open.
		if (changeDataUrl.equals("")) {
			button.setVisibility(View.GONE);
		} else {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean ok = IntentStarter.startBrowserIntent(getActivity(), changeDataUrl);
					// If startBrowserIntent reports failure, a dialog shows the URL formatted into
					// the no-browser message.
					if (!ok) {
						DialogFactory.getDialogBuilder(getActivity())
								.setTitle(R.string.no_browser)
								.setMessage(String.format(getString(R.string.no_browser_account_msg), changeDataUrl))
								.setPositiveButton(R.string.button_ok, null).create().show();
					}
				}
			});
		}

		// Runs after every view is bound, because updateCustomerInfo writes into the identity,
		// rent and saldo texts and the coupon button.
		checkLoginState();

		return view;
	}

	/**
	 * Asks for confirmation first. Confirming clears the login, switches the main activity to
	 * search and then requests login; cancelling only dismisses the dialog.
	 */
	public void logoutDialog() {
		DialogFactory.getDialogBuilder(getActivity())
				.setTitle(getString(R.string.dialog_logout_confirm))
				.setMessage(R.string.dialog_logout_text)
				.setPositiveButton(R.string.logout_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logoutUser();
						((CABCoreMain) getActivity()).switchToSearch();
						requestUserLogin();
					}
				})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();

	}

	public void logoutUser() {
		CustomerData.logout();
		CustomerInfo.resetCurrent();
	}

	protected void checkLoginState(){
		// Validated users get their info loaded. For everyone else, showedLogin makes sure the
		// login request runs only once per fragment state.
		if (CustomerData.getCurrent().isValidated()) {
			updateCustomerInfo();
		} else {

			if (!showedLogin) {
				requestUserLogin();

				showedLogin = true;
				Log.i("BookingFragment", "login()");
			}
			Log.i("CustomerAccount", "login()");
		}
	}

	private void updateCustomerInfo() {
		updateLoginStatus();
		customerInfo = CustomerInfo.getCurrent();
		if (customerInfo == null){
			// With no cached info, the ID returned by getCustomerInfo is handed to
			// createCustomerInfoReceiver to wait for the reply. The saldo fields stay unset until
			// that reply arrives.
			long requestID = CABServiceHelper.current().getCustomerInfo();
			createCustomerInfoReceiver(requestID);
		} else {
			updateSaldoInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code 1 is the login screen
		if (requestCode == 1) {
			TraceLog.Log("search", "start search after login regardless of result");
			// RESULT_OK from the login screen loads the account. Any other result, such as a
			// cancelled login, sends the user back to search.
			if (resultCode == Activity.RESULT_OK){
				updateCustomerInfo();
			} else {
				((CABCoreMain) getActivity()).switchToSearch();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering here keeps a late coupon reply from reaching a destroyed fragment.
		if (couponReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
			couponReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume because login state may have changed while the fragment was
		// hidden.
		updateLoginStatus();

		AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(getActivity(), "account");
		if (CustomerInfo.getCurrent() != null) {
			saldoPreview.setText(CustomerInfo.getCurrent().getSaldo().balanceInvoice.symbolString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void infoButtonClicked() {

		String saldoFormat = getString(R.string.saldo_format);
		CustomerSaldo saldo = customerInfo.getSaldo();
		// The five amounts fill saldo_format in this order: balanceInvoice, balanceOpen, credit,
		// creditOpen, creditUsed.
		String formattedText = String.format(saldoFormat, saldo.balanceInvoice.symbolString(),
				saldo.balanceOpen.symbolString(), saldo.credit.symbolString(),
				saldo.creditOpen.symbolString(), saldo.creditUsed.symbolString());

		detailedInfoText.setText(formattedText);
		detailedInfoText.setVisibility(View.VISIBLE);
	}

	private void updateSaldoInfo() {
		// The coupon button is enabled only when current customer info exists and allows credit.
		checkCreditEntry();

		String style;
		int bikesAllowed = CustomerInfo.getCurrent().getBikesAllowed() ;
		// Exactly one bike gets the singular label. Any other count, zero included, is formatted
		// into account_available_bikes; for example, 3 is inserted into that format string.
		if (bikesAllowed == 1){
			style = getString(R.string.label_rent_one);
		} else {
			style = getString(R.string.account_available_bikes);
			style = String.format(style, bikesAllowed);
		}

		rentText.setText(style);
		rentText.setVisibility(View.VISIBLE);

		// The main saldo text shows balance, while the preview shows balanceInvoice.
		Price saldo = customerInfo.getSaldo().balance;
		saldoText.setText(saldo.symbolString());
	}

	@Override
	protected void processCustomerInfoResult(byte[] responseData, long requestId) {

		customerInfo = null;
		try {
			customerInfo = new CustomerInfo();
			customerInfo.readFromRawResponse(responseData);
			// The info is published as current and saved to file only after a successful parse. On
			// SoapFault neither happens and the screen is not refreshed.
			CustomerInfo.setCurrent(customerInfo);
			getCABApplication().saveCustomerInfoToFile();
		} catch (SoapFault e) {
			Timber.e(e);
			return;
		}

		updateSaldoInfo();
	}

	@SuppressWarnings("unused")
	protected void processCustomerSaldoResult(byte[] responseData,
			long requestId) {

		try {
			CustomerSaldo freshSaldo = new CustomerSaldo();
			freshSaldo.readFromRawResponse(responseData);
			// Only the saldo part of the held info is replaced; on SoapFault the previous saldo
			// stays shown.
			customerInfo.setSaldo(freshSaldo);
		} catch (SoapFault e) {
			Timber.e(e);
			return;
		}
		updateSaldoInfo();
	}

	public void updateLoginStatus() {
		CustomerData customerData = CustomerData.getCurrent();
		if (customerData == null) {
			// With no stored data the screen shows not-logged-in and hides the rent count.
			userAccountText.setText(R.string.not_logged_in_label);
			rentText.setVisibility(View.INVISIBLE);
		} else {
			// The customer number is preferred over the phone number. Unvalidated users see the
			// bare value, while validated users get a label prefix such as customer_nr_label
			// followed by ": 12345".
			String textToUse = customerData.getCustomerNumber() == null ? customerData
					.getPhoneNumber() : customerData.getCustomerNumber();
			userAccountText.setText(textToUse);
			if (CustomerData.getCurrent().isValidated()) {
				if (CustomerData.getCurrent().getCustomerNumber() != null) {
					userAccountText.setText(getResources().getString(
							R.string.customer_nr_label)
							+ ": "
							+ CustomerData.getCurrent().getCustomerNumber());
				} else if (CustomerData.getCurrent().getPhoneNumber() != null) {
					userAccountText
							.setText(getResources().getString(
									R.string.phone_nr_label)
									+ ": "
									+ CustomerData.getCurrent()
											.getPhoneNumber());
				}
			}
		}
	}

	private void checkCreditEntry() {
		if (CustomerInfo.getCurrent() != null) {
			couponButton.setEnabled(CustomerInfo.getCurrent().creditAllowed());
		} else {
			couponButton.setEnabled(false);
		}
	}

	private void enterCouponCode() {
		CouponEntryDialog dialog = CouponEntryDialog.newInstance();
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		transaction.add(dialog, "ENTERCROUPONCODE");
		// commitAllowingStateLoss lets the dialog be added even after state was saved, for example
		// when the coupon receiver reopens it after a failed redemption.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void codeEntered(String code) {
		couponCode  = code;
		// The ID returned by redeemCoupon becomes the broadcast action the coupon receiver listens
		// for.
		long requestID = CABServiceHelper.current().redeemCoupon(code);
		createCouponReceiver(requestID);

	}

	@Override
	public String getCouponCode() {
		return couponCode;
	}

	protected void createCouponReceiver(long requestID) {
		// A pending coupon request's receiver has its progress hidden and is unregistered, so only
		// the newest request is handled.
		if(couponReceiver!=null) {
			// Cancel the running broadcast receiver with a waiting Progress Dialoge
			hideProgress(couponReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
		}
		couponReceiver = getCouponReceiver();
		showProgress(couponReceiver);

		// The action string is the request ID in decimal; for example, ID 42 gives the action
		// "42".
		IntentFilter filter = new IntentFilter(String.valueOf(requestID));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(couponReceiver, filter);
	}

	private BroadcastReceiver getCouponReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering first makes the receiver one-shot.
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
				hideProgress(this);

				int errorCode = intent.getIntExtra("RESULT_CODE", -1);
				TraceLog.Log("hal", "coupon result code " + errorCode);
				// Any result other than REQUEST_SUCCEEDED, including a missing extra read as -1,
				// goes to handleErrorCases and reopens the coupon dialog for another try.
				if (errorCode != CABService.REQUEST_SUCCEEDED) {
					handleErrorCases(errorCode, intent, -1);
					enterCouponCode();
				} else {
					// recreate result
					Toast.makeText(getActivity(), R.string.coupon_used, Toast.LENGTH_LONG).show();
					long requestID = intent.getLongExtra("REQUEST_ID", -1);

					// The response bytes are fetched from the helper using the request ID carried
					// in the broadcast, then parsed as a fresh saldo.
					byte[] responseData = CABServiceHelper.current().retrieveResult(requestID);
					processCustomerSaldoResult(responseData, requestID);
				}
			}
		};
	}

}
