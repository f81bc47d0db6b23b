package de.fenvonia.callabikecore.constants;

/**
 * @deprecated A collection of legacy Preference keys. Do not use or add Preference keys without consulting the guideline
 * in {@link PrefKeys}.
 */
@Deprecated
public enum LegacyPrefKeys {
	/** EM promotion last time of display */
	EM_PROMOTION_LAST_DISPLAY,
	/** Free-floating promotion last time of display */
	FF_PROMOTION_LAST_DISPLAY
}
