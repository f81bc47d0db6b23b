/*
 * Deprecated enum of two preference key names that new code should avoid.
 */
package de.fenvonia.callabike.constants;

@Deprecated
public enum LegacyPrefKeys {
	EM_PROMOTION_LAST_DISPLAY,
	FF_PROMOTION_LAST_DISPLAY,
}
