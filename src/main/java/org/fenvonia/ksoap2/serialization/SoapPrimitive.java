package org.fenvonia.ksoap2.serialization;

/**
 * A response element that holds text only; toString gives the text.
 */
public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
