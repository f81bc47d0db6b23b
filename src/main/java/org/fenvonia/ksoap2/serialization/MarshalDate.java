/*
 * Converts xsd:dateTime values to and from java.util.Date. register adds the mapping to the
 * envelope's class table, writeInstance formats a Date as element text, and readInstance parses
 * the text of the element the parser stands on.
 */
package org.fenvonia.ksoap2.serialization;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshal for xsd:dateTime, written and read as ISO 8601 in UTC, e.g. 2025-01-31T09:15:00.000Z.
 */
public class MarshalDate implements Marshal {

	public static Class DATE_CLASS = Date.class;

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		try {
			// The text must match the pattern exactly, so a value without milliseconds or with a
			// numeric offset such as +01:00 fails to parse.
			return isoFormat().parse(parser.nextText());
		} catch (ParseException e) {
			// The cause is kept, and the exception carries the parser's position.
			throw new XmlPullParserException(e.getMessage(), parser, e);
		}
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		// Example: 10:15:00 in a UTC+1 zone is written as T09:15:00.000Z.
		writer.text(isoFormat().format((Date) instance));
	}

	@Override
	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping(cm.xsd, "dateTime", DATE_CLASS, this);
	}

	/**
	 * A new format each time, as SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat isoFormat() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// Without this, local time would be formatted but still end in the literal Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
