/*
 * Serializable, @Keep-protected pair of bike number and booking id, both required non-null
 * strings.
 */
package de.fenvonia.callabike.feature.booking.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class BikePauseRoute(
    val bikeNumber: String,
    val bookingId: String
)
