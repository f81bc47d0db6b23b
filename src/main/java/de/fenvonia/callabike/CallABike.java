/*
 * Empty subclass of CABCoreMain that adds no behaviour of its own.
 */
package de.fenvonia.callabike;

import de.fenvonia.callabike.ui.CABCoreMain;

@SuppressWarnings("unused")
public class CallABike extends CABCoreMain {

}
