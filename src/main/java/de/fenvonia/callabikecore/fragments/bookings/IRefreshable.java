/*
 * Lets the bookings host ask any page to reload its data.
 */
package de.fenvonia.callabikecore.fragments.bookings;

public interface IRefreshable {
    void refresh();
}
