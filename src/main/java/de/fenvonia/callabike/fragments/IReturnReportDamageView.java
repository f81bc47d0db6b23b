package de.fenvonia.callabike.fragments;

/** Interface to connect all Activities and Dialogs of the return report damage workflow
 */

 public interface IReturnReportDamageView {
	 /**
	  * Callback for the other-trip choice. Implementers decide how the flow continues.
	  */
	 void onOtherTripClicked();
}
