package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Route für den Damage Screen.
 */
@Keep
@Serializable
internal data class DamageRoute(
    val bikeNumber: String = ""
)
