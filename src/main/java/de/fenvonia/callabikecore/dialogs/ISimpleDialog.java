package de.fenvonia.callabikecore.dialogs;

/** this interface defines the actions related to a simple alert dialog */
public interface ISimpleDialog {
	/**
	 * Same actions as IReturnBikeDialog, but without a bike.
	 */
	void clickedOK(int whichButton);
	void clickedOther(int whichButton);
}
