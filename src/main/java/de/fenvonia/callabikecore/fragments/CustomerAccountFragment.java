/*
 * Shows the customer's account: the account number or phone, how many bikes they may rent, the
 * balance, and buttons for coupons, changing data and logging out. On view creation it checks the
 * login state. A validated customer gets the cached CustomerInfo, or a service request is made
 * whose reply is parsed in processCustomerInfoResult. A customer who is not validated is sent to
 * login once, tracked by showedLogin across saved state. A coupon code goes from CouponEntryDialog
 * through codeEntered to the service, and a local broadcast receiver keyed by the request id
 * refreshes the balance on success or reopens the dialog on failure; customerInfo and
 * couponReceiver are the state these paths share.
 */
package de.fenvonia.callabikecore.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.AnalyticsApplication;
import de.fenvonia.callabikecore.dialogs.CouponEntryDialog;
import de.fenvonia.callabikecore.dialogs.ICodeEntry;
import de.fenvonia.callabikecore.dialogs.ISimpleDialog;
import de.fenvonia.callabikecore.nav.IntentStarter;
import de.fenvonia.callabikecore.ui.CABCoreMain;
import de.fenvonia.callabikecore.util.DialogFactory;
import de.fenvonia.callabikelib.data.CustomerData;
import de.fenvonia.callabikelib.data.CustomerInfo;
import de.fenvonia.callabikelib.data.CustomerSaldo;
import de.fenvonia.callabikelib.data.Price;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

import org.fenvonia.ksoap2.SoapFault;

public class CustomerAccountFragment extends CABBaseFragment implements ICodeEntry, ISimpleDialog {

	private Button couponButton;
	private TextView saldoText;
	private TextView rentText;
	private TextView userAccountText;
	private CustomerInfo customerInfo;
	private TextView detailedInfoText;
	private ImageButton infoButton;
	private Button logoutBtn;
	private BroadcastReceiver couponReceiver;
	/**
	 * Request id checked in clickedOK; a confirmed dialog carrying this id logs out and asks for
	 * login again.
	 */
	private final int LOGOUT_REQUEST = 40000;
	private String couponCode = "";
	/**
	 * Set once login has been requested, so checkLoginState does not prompt again; saved and
	 * restored under LOGIN_SHOWN_KEY.
	 */
	private boolean showedLogin = false;
	private final String LOGIN_SHOWN_KEY = "LOGIN_SHOWN";
	private TextView saldoPreview;
	
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(LOGIN_SHOWN_KEY, showedLogin);
	}
	
	public void clickedOther(int requestID) {
    }

	public void clickedOK(int requestID) {
		if (requestID == LOGOUT_REQUEST) {
			logoutUser();
			requestUserLogin();
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_customer_account, container, false);

		userAccountText = (TextView) rootView.findViewById(R.id.text_user);
		if (savedInstanceState != null) {
			// A bundle without the key yields true, so a restored fragment is treated as having
			// already prompted for login.
			showedLogin = savedInstanceState.getBoolean(LOGIN_SHOWN_KEY, true);
		}
		couponButton = (Button) rootView.findViewById(R.id.button_coupon);
		saldoText = (TextView) rootView.findViewById(R.id.text_saldo);
		rentText = (TextView) rootView.findViewById(R.id.text_rent);
		
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_account);
		
		
		saldoPreview = (TextView) rootView.findViewById(R.id.saldo_preview);
		// The preview uses the invoice balance of the cached info; it is skipped when nothing is
		// cached, and onResume repeats it.
		if (CustomerInfo.getCurrent() != null) {
			saldoPreview.setText(CustomerInfo.getCurrent().getSaldo().balanceInvoice.symbolString());
		}
		
		logoutBtn = (Button) rootView.findViewById(R.id.logout_user);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logoutDialog();
			}
		});
		
		initProgressBar((ProgressBar) rootView.findViewById(R.id.progressBar));
		
		if(couponButton != null) {
			couponButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					enterCouponCode();
				}
			});
		}
	
		final String changeDataUrl = getString(R.string.change_data_url);
		Button changeDataButton = (Button) rootView.findViewById(R.id.button_change_data);
		// An empty change_data_url resource hides the button instead of opening a browser with no
		// address.
		if (!changeDataUrl.equals("")) {
			changeDataButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					IntentStarter.startBrowserIntent(getActivity(), changeDataUrl);
				}
			});
		} else {
			changeDataButton.setVisibility(View.GONE);
		}
	
		// Runs after all views are found, since updateLoginStatus and updateSaldoInfo write to
		// them.
		checkLoginState();
		
		return rootView;
	}
	
	public void logoutDialog() {
		AlertDialog dialog = DialogFactory.getDialogBuilder(getActivity())
	   			.setTitle(getString(R.string.dialog_logout_confirm))
	   			.setMessage(R.string.dialog_logout_text)
	   			.setPositiveButton(R.string.logout_label, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   
		        		// Order matters: clear the stored customer, leave this screen for search,
		        		// then ask for a new login.
		        		logoutUser();
		        		CABCoreMain activity = (CABCoreMain) CustomerAccountFragment.this.getActivity();
		        		activity.switchToSearch();
		        		requestUserLogin();
		        	}
	   			})
	   			.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int id) {
	   					dialog.dismiss();
	   				}
	   			})
	   			.create();
		dialog.show();
	}
	
	public void logoutUser() {
		CustomerData.logout();
	}
	
	protected void checkLoginState() {
		if (CustomerData.getCurrent().isValidated()) {
			updateCustomerInfo();
		} else {
			// Only the first unvalidated check prompts; later calls, such as after a restore with
			// the flag set, only log.
			if(!showedLogin) {
				requestUserLogin();
				showedLogin = true;
				Log.i("BookingFragment", "login()");
			}
			Log.i("CustomerAccount", "login()");
		}
	}

	/**
	 * The customer info is reused when it is cached; otherwise it is requested from the service,
	 * and the receiver created here passes the reply on to processCustomerInfoResult.
	 */
	private void updateCustomerInfo() {
		updateLoginStatus();
		customerInfo = CustomerInfo.getCurrent();
		if (customerInfo == null) {
			long customerInfoRequest = CABServiceHelper.current().getCustomerInfo();
	 		createCustomerInfoReceiver(customerInfoRequest);
		} else {
			updateSaldoInfo();
		}
	}

	// this is triggered by the login activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			TraceLog.Log("search", "start search after login regardless of result");
			if (resultCode == Activity.RESULT_OK) {
				updateCustomerInfo();
			} else {
				// go to search if we did not login
				CABCoreMain activity = (CABCoreMain) getActivity();
				activity.switchToSearch();
			}
		} else {
			// Request codes other than 1 are left to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupFromPrefs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes a coupon receiver still waiting for a reply, so it is not called after the
		// fragment is gone.
		if (couponReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
			couponReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the account label and the balance preview every time the screen resumes.
		updateLoginStatus();
		AnalyticsApplication.getCurrent().sendScreen(getCABApplication().GA_ACCOUNT);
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
		CustomerSaldo s = customerInfo.getSaldo();
		String saldoString = String.format(saldoFormat,
				s.balanceInvoice.symbolString(),
				s.balanceOpen.symbolString(),
				s.credit.symbolString(),
				s.creditOpen.symbolString(),
				s.creditUsed.symbolString());

		detailedInfoText.setText(saldoString);
		detailedInfoText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs both CustomerInfo.getCurrent() and the customerInfo field to be non-null: the bike
	 * count comes from the former, the balance from the latter.
	 */
	private void updateSaldoInfo() {
		checkCreditEntry();
		String rentBikeString;
		
		int bikesAllowed = CustomerInfo.getCurrent().getBikesAllowed();
		
		// Example: 1 gives label_rent_one; 3 is formatted into account_available_bikes as 3, and 0
		// also takes that format branch.
		if(bikesAllowed == 1) {
			rentBikeString = getString(R.string.label_rent_one);
		} else {
			String rentBikeFormat = getString(R.string.account_available_bikes);
			rentBikeString = String.format(rentBikeFormat, bikesAllowed);
		}
		
		rentText.setText(rentBikeString);
		rentText.setVisibility(View.VISIBLE);

		Price balance = customerInfo.getSaldo().balance;
		saldoText.setText(balance.symbolString());
	}

	@Override
	protected void processCustomerInfoResult(byte[] resultRaw, long requestID) {
		// Cleared first so a parse failure leaves no half-read object; on SoapFault the message is
		// shown as a toast and the display is not updated.
		customerInfo = null;
		try {
			customerInfo = new CustomerInfo();
			customerInfo.readFromRawResponse(resultRaw);
			// Made current so CustomerInfo.getCurrent() returns it, then written to file by the
			// application.
			CustomerInfo.setCurrent(customerInfo);
			getCABApplication().saveCustomerInfoToFile();
		} catch (SoapFault e) {
			e.printStackTrace();
			customerInfo = null;
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		updateSaldoInfo();
	}

	/**
	 * Handles the saldo reply after a redeemed coupon and replaces only the saldo of customerInfo,
	 * which must already be set. A SoapFault is printed and the display is left unchanged.
	 */
	protected void processCustomerSaldoResult(byte[] resultRaw, long requestID) {
		CustomerSaldo customerSaldo;
		try {
			customerSaldo = new CustomerSaldo();
			customerSaldo.readFromRawResponse(resultRaw);
			customerInfo.setSaldo(customerSaldo);
		} catch (SoapFault e) {
			e.printStackTrace();
			return;
		}
		updateSaldoInfo();
	}

		
	public void updateLoginStatus() {
		CustomerData customer = CustomerData.getCurrent();
		// No customer means the not-logged-in label is shown and the rent line is hidden.
		if (customer == null) {
			userAccountText.setText(R.string.not_logged_in_label);
			rentText.setVisibility(View.INVISIBLE);
		} else {
			String accountString;
			// The customer number is preferred over the phone number; for a validated customer the
			// text is rewritten with a label prefix, as label + ": " + number.
			if (customer.getCustomerNumber() == null) {
				accountString = customer.getPhoneNumber();
			} else {
				accountString = customer.getCustomerNumber();
			}
			
			userAccountText.setText(accountString);
			
			if (CustomerData.getCurrent().isValidated()){
				if (CustomerData.getCurrent().getCustomerNumber() != null){
					userAccountText.setText(getResources().getString(R.string.customer_nr_label) + ": " + CustomerData.getCurrent().getCustomerNumber());
				} else if (CustomerData.getCurrent().getPhoneNumber() != null){
					userAccountText.setText(getResources().getString(R.string.phone_nr_label) + ": " + CustomerData.getCurrent().getPhoneNumber());
				}
			}
		}
	}

	public void setupFromPrefs() {
	}

	/**
	 * Coupon entry is enabled only when cached info exists and allows credit.
	 */
	private void checkCreditEntry() {
		if (CustomerInfo.getCurrent() != null) {
			couponButton.setEnabled(CustomerInfo.getCurrent().creditAllowed());	
		} else {
			couponButton.setEnabled(false);
		} 
	}

	private void enterCouponCode() {
		CouponEntryDialog couponEntryDialog = CouponEntryDialog.newInstance();
		// The dialog gets this fragment as its target; codeEntered and getCouponCode here are the
		// ICodeEntry methods.
		couponEntryDialog.setTargetFragment(this, 0);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(couponEntryDialog, "ENTERCROUPONCODE");
		// Committing while allowing state loss lets the dialog open even after state was saved, as
		// when it is reopened from a failed coupon reply.
		ft.commitAllowingStateLoss();
	}

	public void codeEntered(String couponCode) {
		// Kept so that getCouponCode returns the last entered code.
		this.couponCode = couponCode;
		long couponRequest = CABServiceHelper.current().redeemCoupon(couponCode);
		createCouponReceiver(couponRequest);
	}
	
	@Override
	public String getCouponCode() {
		return couponCode;
	}

	protected void createCouponReceiver(long requestId) {
		// there can be only one
		if (couponReceiver != null) {
			hideProgress(couponReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
		}
		// The filter action is the request id as text, e.g. id 17 listens for action "17", so only
		// the reply to this request is received.
		couponReceiver = getCouponReceiver();
		showProgress(couponReceiver);
		IntentFilter intentFilter = new IntentFilter(String.valueOf(requestId));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(couponReceiver, intentFilter);
	}

	private BroadcastReceiver getCouponReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters and hides progress first so each reply is handled once. Result code
				// 0 means success; a missing extra gives -1 and counts as an error.
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(couponReceiver);
				hideProgress(this);
				int resultCode = intent.getIntExtra("RESULT_CODE", -1);
				TraceLog.Log("hal", "coupon result code " + resultCode);
				switch (resultCode) {
				case 0:
					Toast.makeText(getActivity(), R.string.coupon_used, Toast.LENGTH_LONG).show();
					// update credit info
					long requestId = intent.getLongExtra("REQUEST_ID", -1);
					// The raw reply is fetched by the request id carried in the intent and parsed
					// as a new saldo.
					byte[] resultRaw = CABServiceHelper.current().retrieveResult(requestId);
					CustomerAccountFragment.this.processCustomerSaldoResult(resultRaw, requestId);
					break;
				default:
					// Failures go to the base error handler, after which the coupon dialog opens
					// again.
					handleErrorCases(resultCode, intent, -1);
					// try again
					enterCouponCode();
				}
			}
		};
	}
}
