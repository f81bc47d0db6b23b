package de.fenvonia.callabikecore.constants;

/**
 * Collection of {@code requestCode}s
 *
 * Please extend this collection without conflict to keep IDs unique
 */
public enum RequestCode {
	/**
	 * The lone semicolon keeps this enum empty while still allowing members to be added.
	 */
	;
}
