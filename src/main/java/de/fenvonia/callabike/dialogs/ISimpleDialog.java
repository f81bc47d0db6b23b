package de.fenvonia.callabike.dialogs;

/**
 * Two-button callback; both buttons report the dialog's request id.
 */
public interface ISimpleDialog 
{
	void clickedOK(int requestId);
	void clickedOther(int requestId);
}
