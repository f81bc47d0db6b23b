/*
 * Serializable result and timestamp strings, both required; @Keep stops shrinking from removing
 * it.
 */
package de.fenvonia.callabike.core.model.register

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class NotifyData(
    val result: String,
    val timestamp: String,
)
