/*
 * Serializable navigation destination without arguments, kept by @Keep from code shrinking.
 */
package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
internal data object TariffDirectoryRoute
