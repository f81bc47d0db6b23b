/*
 * Callback receiving the rental id and bike for either dialog button.
 */
package de.fenvonia.callabike.dialogs;

import de.fenvonia.callabike.apiclient.data.Bike;

public interface IReturnBikeDialog
{
	void clickedOK(int rentalId, Bike bike);

	void clickedOther(int rentalId, Bike bike);
}
