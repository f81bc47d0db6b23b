package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Route für den Help Screen.
 */
@Keep
@Serializable
internal data object HelpRoute
