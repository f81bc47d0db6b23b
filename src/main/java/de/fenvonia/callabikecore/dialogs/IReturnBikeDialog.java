package de.fenvonia.callabikecore.dialogs;

import de.fenvonia.callabikelib.data.Bike;

/** this interface defines the actions related to the return bike dialog */
public interface IReturnBikeDialog {
	/**
	 * Each callback receives the clicked button's id and the bike concerned.
	 */
	void clickedOK(int whichButton, Bike bike);
	void clickedOther(int whichButton, Bike bike);
}
