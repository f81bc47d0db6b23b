/*
 * Holds the numeric MarkeID constants and a check that matches the REGOIORADS id.
 */
package de.fenvonia.callabike.apiclient.data

object MarkeIds {
  const val CAB_MARKER_ID = 1312
  const val BERLIN_BIKE_MARKER_ID = 3914
  const val REGOIORADS_MARKER_ID = 3936

  fun isRegioRad(marke: Int): Boolean {
    return marke == REGOIORADS_MARKER_ID
  }
}
