package de.fenvonia.callabike.dialogs;

/**
 * Two-button callback; both buttons report the rental id concerned.
 */
public interface ISimpleDialog 
{
	void clickedOK(int rentalId);
	void clickedOther(int rentalId);
}
