/*
 * Callback for a host that receives the bike number the user entered.
 */
package de.fenvonia.callabike.dialogs;

public interface IBikeNrEntry
{
	void bikeNrEntered(String bikeNr);
}
