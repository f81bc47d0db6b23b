package de.fenvonia.callabike.feature.help.navigation

/**
 * An entry of the help screen: a title given as a string resource or as text.
 */
internal interface HelpItem {
    val titleResId: Int
    val title: String?
}
