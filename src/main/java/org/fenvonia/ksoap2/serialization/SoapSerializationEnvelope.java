package org.fenvonia.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;

import org.fenvonia.ksoap2.SoapEnvelope;
import org.fenvonia.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a SoapObject request in SOAP encoding and reads the response into SoapObjects: an element with
 * element children becomes a SoapObject, any other element a SoapPrimitive, a nil element null.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** When true, no xsi:type attributes are written. */
	public boolean implicitTypes;

	private boolean addAdornments = true;

	/** Class of a simple value to {type namespace, type name, Marshal}. */
	private final Hashtable<Class, Object[]> classToQName = new Hashtable<Class, Object[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
		new DM().register(this);
	}

	/**
	 * Whether the request element carries the id and root attributes of SOAP encoding.
	 */
	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		classToQName.put(clazz, new Object[] { namespace, name, marshal });
	}

	/**
	 * The first child of the response element, or null when it has none.
	 *
	 * @throws SoapFault when the response is a fault
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		return bodyIn instanceof SoapObject ? ((SoapObject) bodyIn).getProperty(0) : null;
	}

	@Override
	public void write(XmlSerializer writer) throws IOException {
		final SoapObject request = (SoapObject) bodyOut;
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		writer.startTag(request.namespace, request.name);
		if (addAdornments) {
			writer.attribute(null, "id", "o0");
			writer.attribute(ENC, "root", "1");
		}
		writeProperties(writer, request);
		writer.endTag(request.namespace, request.name);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/**
	 * Each property as an unqualified element: objects nested, simple values through their Marshal, null as a
	 * nil element.
	 */
	private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
		final PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, null, info);
			writer.startTag("", info.name);
			if (info.value == null) {
				writer.attribute(xsi, "nil", "true");
			} else if (info.value instanceof SoapObject) {
				final SoapObject child = (SoapObject) info.value;
				if (!implicitTypes) {
					writer.attribute(xsi, "type", writer.getPrefix(child.namespace, true) + ":" + child.name);
				}
				writeProperties(writer, child);
			} else {
				final Object[] qName = classToQName.get(info.value.getClass());
				if (!implicitTypes) {
					writer.attribute(xsi, "type", writer.getPrefix((String) qName[0], true) + ":" + qName[1]);
				}
				((Marshal) qName[2]).writeInstance(writer, info.value);
			}
			writer.endTag("", info.name);
		}
	}

	/**
	 * Reads Envelope, an optional Header (dropped) and Body; a Fault becomes a SoapFault in bodyIn, anything
	 * else the object read from it.
	 */
	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("Header")) {
			read(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("Fault")) {
			final SoapFault fault = new SoapFault();
			fault.parse(parser);
			bodyIn = fault;
		} else if (parser.getEventType() == XmlPullParser.START_TAG) {
			bodyIn = read(parser);
		}
	}

	/**
	 * Reads the element the parser stands on, up to its end tag.
	 */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		final boolean nil = stringToBoolean(parser.getAttributeValue(xsi, "nil"));
		final SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		final StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				object.addProperty(parser.getName(), read(parser));
			} else {
				text.append(parser.getText());
			}
		}
		return nil ? null : object.getPropertyCount() > 0 ? object : new SoapPrimitive(text.toString());
	}
}
