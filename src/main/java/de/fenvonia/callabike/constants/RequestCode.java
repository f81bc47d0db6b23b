/*
 * Enum declared with no constants, so it offers no values.
 */
package de.fenvonia.callabike.constants;

public enum RequestCode {
	;
}
