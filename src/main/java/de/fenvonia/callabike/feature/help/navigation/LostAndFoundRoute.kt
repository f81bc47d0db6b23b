/*
 * Serializable HelpItem route whose title defaults to a string resource, with no explicit title
 * text.
 */
package de.fenvonia.callabike.feature.help.navigation

import androidx.annotation.Keep
import de.fenvonia.callabike.R
import kotlinx.serialization.Serializable

@Keep
@Serializable
internal data class LostAndFoundRoute(
    override val titleResId: Int = R.string.lufb_title,
    override val title: String? = null,
): HelpItem
