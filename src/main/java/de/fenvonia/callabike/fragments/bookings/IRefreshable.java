/*
 * Callback that booking tabs implement so their host can make them reload.
 */
package de.fenvonia.callabike.fragments.bookings;

public interface IRefreshable {
    void refresh();
}
