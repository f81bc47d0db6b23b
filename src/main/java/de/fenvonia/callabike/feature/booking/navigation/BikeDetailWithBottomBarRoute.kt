/*
 * Serializable data: a required rental object, nullable method, back and scan button flags, and an
 * optional location name.
 */
package de.fenvonia.callabike.feature.booking.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class BikeDetailWithBottomBarRoute(
    val method:String?,
    val rentalObject:String,
    val showBackBtn:Boolean,
    val showScanBtn:Boolean,
    val locationName: String? = null
)
