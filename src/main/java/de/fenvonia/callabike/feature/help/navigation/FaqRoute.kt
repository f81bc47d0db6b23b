package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import de.fenvonia.callabike.R
import kotlinx.serialization.Serializable

/**
 * Route für den Faq Screen.
 */
@Keep
@Serializable
internal data class FaqRoute(
    override val titleResId: Int = R.string.just_faq,
    override val title: String? = null,
    val link: String = ""
): HelpItem
