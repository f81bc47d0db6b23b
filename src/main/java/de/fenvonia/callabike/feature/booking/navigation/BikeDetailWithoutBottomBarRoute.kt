/*
 * Holds the same five fields as BikeDetailWithBottomBarRoute; a missing locationName decodes to
 * its null default.
 */
package de.fenvonia.callabike.feature.booking.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class BikeDetailWithoutBottomBarRoute(
    val method:String?,
    val rentalObject:String,
    val showBackBtn:Boolean,
    val showScanBtn:Boolean,
    val locationName: String? = null
)
