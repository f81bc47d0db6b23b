/*
 * Models a location with rentable bikes and fills it from a SOAP response. readFromResponse builds
 * and sorts the free-bike list, and it takes the station flavor from the MarkeID of the first bike
 * if no flavor is set yet. It also records whether a virtStationRadius primitive is present. The
 * flavor drives the isCallaBike, isRegioRadS, isBerlin and isCargo flags, while maxSlots and the
 * return-location flag decide isStationMarker. The bike count and the pedelec check read
 * freeBikes, so readFromResponse must have filled it first.
 */
package de.fenvonia.callabike.apiclient.data

import de.fenvonia.callabike.apiclient.lib.CABServiceHelper.STATION_FLAVOR
import de.fenvonia.callabike.util.sortingTrueFirst
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.fenvonia.ksoap2.serialization.SoapObject
import org.fenvonia.ksoap2.serialization.SoapPrimitive

/**
 * Data class for the locations with bikes to rent.
 */
class RentLocation : BikeLocation {
  var freeBikes: ArrayList<Bike>? = null
    private set
  private var isReturnLocation = false

  constructor(response: SoapObject) : super(response)

  val isCallaBike: Boolean
    get() = locationFlavor == STATION_FLAVOR.CALLABIKE
  val isRegioRadS: Boolean
    get() = locationFlavor == STATION_FLAVOR.REGIORADS
  val isBerlin: Boolean
    get() = locationFlavor == STATION_FLAVOR.BERLIN
  val isCargo: Boolean
    get() {
      // A location counts as cargo only if it is REGIORADS and the first space-separated token of
      // its description is in this list, e.g. "70202 Foo" gives "70202".
      val cargoStationNumbers =
          listOf("70202", "70203", "70303", "70305", "70405", "70401",
              "70301", "70014", "70001", "70103")
      val stationNumber = description.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
      return stationNumber.isNotEmpty() && isRegioRadS && stationNumber[0] in cargoStationNumbers
    }
  val isStationMarker: Boolean
    get() = maxSlots > 0 || isReturnLocation

  private fun extractMarkerIdFromSoap(response: SoapObject): STATION_FLAVOR {
    // A missing MarkeID or an unlisted value falls back to CALLABIKE, and a non-numeric value
    // makes toInt throw.
    return when (response.getStringProperty("MarkeID")?.toInt()) {
      MarkeIds.CAB_MARKER_ID -> STATION_FLAVOR.CALLABIKE
      MarkeIds.BERLIN_BIKE_MARKER_ID -> STATION_FLAVOR.BERLIN
      MarkeIds.REGOIORADS_MARKER_ID -> STATION_FLAVOR.REGIORADS
      else -> STATION_FLAVOR.CALLABIKE
    }
  }

  override fun readFromResponse(response: SoapObject) {
    super.readFromResponse(response)
    freeBikes = ArrayList(0)
    val bikesObject = response.getPropertyList("FreeBikes")

    for (bikeObject in bikesObject) {
      freeBikes!!.add(Bike(bikeObject))
      if (locationFlavor == null)
        locationFlavor = extractMarkerIdFromSoap(bikeObject)
    }
    sortBikes()

    // We use the virtstationradius tag of the RentLocation here to determine
    // if a entry is a real station, or if it is a breaking point.
    // REGIORADS TODO: This is not a good way of doing it.
    isReturnLocation = response.getPropertyOrNull("virtStationRadius") is SoapPrimitive
  }

  /**
   * Replaces freeBikes with a sorted copy, keyed on the cargo-pedelec flag, then the pedelec flag
   * (each through sortingTrueFirst), then the bike number.
   */
  private fun sortBikes() {
    freeBikes?.let { bikes ->
      freeBikes = ArrayList(bikes.sortedWith(compareBy({ it.isCargoPedelec.sortingTrueFirst() }, { it.isPedelec.sortingTrueFirst() }, { bike -> bike.bikeNumber })))
    }
  }

  override fun nrOfFreeBikes(): Int {
    return freeBikes!!.size
  }

  override fun hasFreeEBikes(): Boolean {
    for (bike in freeBikes!!) {
      if (bike.isPedelec)
        return true
    }
    return false
  }

  /**
   * Equality uses only the coordinates, and hashCode hashes the same two fields, so equal
   * locations hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    } else if (other !is RentLocation) {
      return false
    }

    return posLat == other.posLat && posLong == other.posLong
  }

  override fun hashCode(): Int {
    return HashCodeBuilder(17, 37).append(posLat).append(posLong).build()!!
  }

}
