package de.fenvonia.callabike.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

import de.fenvonia.callabike.R
import de.fenvonia.callabike.apiclient.data.RentLocation

/**
 * Class for creating markers on a map with a rent location.
 */
open class RentMarkerFactory {

    private val stationCABIcon = R.drawable.pin_station_callabike
    private val stationEbikeIcon = R.drawable.pin_station_ebike
    private val stationRegioRadSIcon = R.drawable.pin_station_regiorad_stuttgart
    private val stationBerlinBikeIcon = R.drawable.pin_station_berlin

    private val freeCABIcon = R.drawable.pin_freefloat_callabike
    private val freeRegioRadSIcon = R.drawable.pin_freefloat_regiorad_stuttgart

    private val emptyStationIcon = R.drawable.pin_station_empty
    private val emptyCargoStationIcon = R.drawable.pin_station_cargo_empty
    private val emptyBerlinStationIcon = R.drawable.marker_station_berlin_grey

    private val stationCargoCABIcon = R.drawable.pin_station_cargo_cab
    private val stationCargoRegioRadSIcon = R.drawable.pin_station_cargo_regiorad
    private val stationECargoIcon = R.drawable.pin_station_cargo_pedelec

    /**
     * Creates a marker for the specified Location and puts it on the map.
     * The marker icon depends on the [RentLocation].
     *
     * @param bikeLocation The location where the marker is to be created.
     * @param mapFragment The map on which the marker will be placed.
     */
    fun addMarker(bikeLocation: RentLocation, mapFragment: MapControl): Marker {
        val markerLocation = LatLng(bikeLocation.posLat, bikeLocation.posLong)
        val iconResource = getIconResource(bikeLocation)
        // The snippet is always an empty string; only the description is shown.
        return mapFragment.addMarker(markerLocation, bikeLocation.getDescription(), "", iconResource)
    }

    /** Selects an icon for the [RentLocation] based on the system of the location, the (e-)bike
     * availabilities and the location type (station or free-floating)
     *
     * @param bikeLocation the bike location
     * @return An icon resource id fitting the data of the location.
     */
    fun getIconResource(bikeLocation: RentLocation): Int {
        // Stations pick by availability, cargo and system; free-floating markers pick by system
        // only.
        return if (bikeLocation.isStationMarker) {
            when {
                // The empty check comes first, so an empty station always gets a grey icon,
                // whatever its system or e-bikes. Among empty ones, cargo wins over Berlin.
                bikeLocation.nrOfFreeBikes() == 0 -> {
                    when {
                        bikeLocation.isCargo -> {
                            emptyCargoStationIcon
                        }
                        bikeLocation.isBerlin -> {
                            emptyBerlinStationIcon
                        }
                        else -> {
                            emptyStationIcon
                        }
                    }
                }
                bikeLocation.isCargo -> {
                    when {
                        // A RegioRadS cargo station with a free e-bike gets the pedelec cargo
                        // icon; every non-RegioRadS cargo station gets the Call a Bike cargo icon.
                        bikeLocation.isRegioRadS && bikeLocation.hasFreeEBikes() -> {
                            stationECargoIcon
                        }
                        bikeLocation.isRegioRadS -> {
                            stationCargoRegioRadSIcon
                        }
                        else -> {
                            stationCargoCABIcon
                        }
                    }
                }
                // E-bikes are checked before the system, so any non-cargo station with a free
                // e-bike shows the e-bike icon, Berlin included.
                bikeLocation.hasFreeEBikes() -> stationEbikeIcon
                bikeLocation.isCallaBike -> {
                    stationCABIcon
                }
                bikeLocation.isRegioRadS -> {
                    stationRegioRadSIcon
                }
                bikeLocation.isBerlin -> stationBerlinBikeIcon
                else -> {
                    // Any other system falls back to the Call a Bike icon.
                    stationCABIcon
                }
            }
        } else when {
            bikeLocation.isCallaBike -> {
                freeCABIcon
            }
            bikeLocation.isRegioRadS -> {
                freeRegioRadSIcon
            }
            else -> freeCABIcon
        }
    }

}
