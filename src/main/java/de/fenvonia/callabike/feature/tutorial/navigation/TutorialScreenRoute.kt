/*
 * Serializable navigation route carrying a toggle-visibility flag and an optional name.
 */
package de.fenvonia.callabike.feature.tutorial.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class TutorialScreenRoute(
    val isTutorialToggleVisible: Boolean,
    val name: String?,
)
