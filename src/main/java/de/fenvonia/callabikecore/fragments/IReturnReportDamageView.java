/*
 * Declares one callback, onOtherTripClicked, for implementing views.
 */
package de.fenvonia.callabikecore.fragments;

public interface IReturnReportDamageView {
	public void onOtherTripClicked();
}
