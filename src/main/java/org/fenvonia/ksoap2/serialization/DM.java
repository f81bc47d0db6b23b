/*
 * Reads and writes the xsd int, long, string and boolean types for a SoapSerializationEnvelope,
 * registering itself as the marshal for all four.
 */
package org.fenvonia.ksoap2.serialization;

import java.io.IOException;

import org.fenvonia.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshal for the simple xsd types int, long, string and boolean, picked by the first letter of the type name.
 */
class DM implements Marshal {

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		String text = parser.nextText();
		// Dispatches on the first letter of the element name: for "int" with text "42", the 'i'
		// branch returns Integer 42. An empty name throws StringIndexOutOfBoundsException, and any
		// other letter throws a RuntimeException with no message.
		switch (name.charAt(0)) {
		case 'i':
			return new Integer(Integer.parseInt(text));
		case 'l':
			return new Long(Long.parseLong(text));
		case 'b':
			return new Boolean(SoapEnvelope.stringToBoolean(text));
		case 's':
			return text;
		default:
			throw new RuntimeException();
		}
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		// Writes the value's toString text, so Boolean true becomes "true".
		writer.text(instance.toString());
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(envelope.xsd, "int", PropertyInfo.INTEGER_CLASS, this);
		envelope.addMapping(envelope.xsd, "long", PropertyInfo.LONG_CLASS, this);
		envelope.addMapping(envelope.xsd, "string", PropertyInfo.STRING_CLASS, this);
		envelope.addMapping(envelope.xsd, "boolean", PropertyInfo.BOOLEAN_CLASS, this);
	}
}
