package de.fenvonia.callabike.feature.help.feedback

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Route für den Feedback Screen.
 */
@Keep
@Serializable
internal data object FeedbackRoute
