/*
 * Host actions the rental dialog calls back: switch account type, rent online, report damage, log
 * in.
 */
package de.fenvonia.callabikecore.dialogs;

import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.CustomerData;

public interface IRentBike {
	void switchAccountType(CustomerData.AccountType accountType);
	void rentBikeOnline(String bikeNr);
	void reportDamage(Bike bike);
	void login();
}
