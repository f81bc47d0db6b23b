package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Route für den TutorialNils Screen.
 */
@Keep
@Serializable
internal data object TutorialNilsRoute
