/*
 * Actions a host carries out for a bike: rent, reserve, report damage, log in, switch account.
 */
package de.fenvonia.callabike.dialogs;

import de.fenvonia.callabike.apiclient.data.CustomerData;

public interface IRentBike 
{
	void rentBikeOnline(String bikeNumber);
	void login();
	void switchAccountType(CustomerData.AccountType accountType);
	void reserveBike(String bikeNumber);
	void reportDamage(String bikeNumber);
}
