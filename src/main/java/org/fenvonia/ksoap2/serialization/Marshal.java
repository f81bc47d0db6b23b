package org.fenvonia.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal {
	/**
	 * read an instance serialized by writeInstance
	 */
	Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException;

	/**
	 * register the type mappings handled by this marshal with the envelope
	 */
	void register(SoapSerializationEnvelope cm);

	/**
	 * write an object instance
	 */
	void writeInstance(XmlSerializer writer, Object instance) throws IOException;
}
