/*
 * Serializable route carrying a tariff's name, subtitle and description lines; none has a default.
 */
package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
internal data class TariffRoute(
    val name: String,
    val subtitle: String,
    val descriptions: List<String>
)
