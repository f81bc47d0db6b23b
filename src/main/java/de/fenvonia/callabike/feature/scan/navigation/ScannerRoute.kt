/*
 * Serializable navigation route with no arguments, preserved by @Keep.
 */
package de.fenvonia.callabike.feature.scan.navigation

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data object ScannerRoute
