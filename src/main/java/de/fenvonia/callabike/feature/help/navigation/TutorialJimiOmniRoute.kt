package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Route für den TutorialJimiOmni Screen.
 */
@Keep
@Serializable
internal data object TutorialJimiOmniRoute
