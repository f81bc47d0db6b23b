package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Navigation Route für den Help Feature Navigation Graph.
 */
@Keep
@Serializable
internal data object HelpNavigation
