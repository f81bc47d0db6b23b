package org.fenvonia.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.fenvonia.ksoap2.SoapEnvelope;
import org.fenvonia.ksoap2.SoapFault;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP struct: a name in a namespace and an ordered list of named properties, whose values are SoapObjects,
 * SoapPrimitives (parsed text), mapped simple values (String, Integer, Long, Boolean, Date) or null.
 * Serializable, as a request travels as an Intent extra.
 */
public class SoapObject implements KvmSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Charset of the request bytes; null means UTF-8.
	 */
	public static String defaultEncoding;

	final String namespace;

	final String name;

	final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Parses a complete SOAP response and returns its result part, the first child of the response element.
	 * An empty result part (no items) is an object without properties. Returns null when the response
	 * element has no child or the bytes are no SOAP envelope.
	 *
	 * @throws SoapFault when the server answered with a fault
	 */
	public static SoapObject parseResponse(byte[] raw) throws SoapFault {
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		try {
			final XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(raw), null);
			envelope.parse(parser);
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		final Object result = envelope.getResponse();
		return result == null || result instanceof SoapObject ? (SoapObject) result : new SoapObject(null, null);
	}

	public SoapObject addProperty(String name, Object value) {
		final PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		properties.add(info);
		return this;
	}

	@Override
	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	@Override
	public int getPropertyCount() {
		return properties.size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = this.properties.get(index).name;
		info.value = this.properties.get(index).value;
	}

	@Override
	public void setProperty(int index, Object value) {
		properties.get(index).value = value;
	}

	private PropertyInfo find(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.name)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * The value of the first property with that name.
	 *
	 * @throws RuntimeException when there is none
	 */
	public Object getProperty(String name) {
		final PropertyInfo info = find(name);
		if (info == null) {
			throw new RuntimeException("illegal property: " + name);
		}
		return info.value;
	}

	public Object getPropertyOrNull(String name) {
		final PropertyInfo info = find(name);
		return info == null ? null : info.value;
	}

	/**
	 * The text of the property, or null when it is absent or nil.
	 */
	public String getStringProperty(String name) {
		final Object value = getPropertyOrNull(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The text of the property, or null when it is absent, nil or empty.
	 */
	public String getStringPropertyOrNull(String name) {
		final String value = getStringProperty(name);
		return value == null || value.length() == 0 ? null : value;
	}

	/**
	 * 0 when the property is absent, nil or empty.
	 */
	public int getIntProperty(String name) {
		final String value = getStringPropertyOrNull(name);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/**
	 * 0 when the property is absent, nil or empty.
	 */
	public double getDoubleProperty(String name) {
		final String value = getStringPropertyOrNull(name);
		return value == null ? 0 : Double.parseDouble(value);
	}

	/**
	 * True for "true" or "1"; false when absent.
	 */
	public boolean getBooleanProperty(String name) {
		return SoapEnvelope.stringToBoolean(getStringProperty(name));
	}

	/**
	 * The items listed under a name, never null. Takes both shapes of a list: one property holding the items
	 * as its children (all of them objects), or the property repeated once per item. An empty property holds
	 * no item.
	 */
	public List<SoapObject> getPropertyList(String name) {
		final List<SoapObject> list = new ArrayList<SoapObject>();
		int count = 0;
		for (PropertyInfo info : properties) {
			if (name.equals(info.name)) {
				count++;
			}
		}
		for (PropertyInfo info : properties) {
			if (name.equals(info.name) && info.value instanceof SoapObject) {
				final SoapObject object = (SoapObject) info.value;
				if (object.holdsObjectsOnly() && (count == 1 && object.holdsOneNameOnly() || object.properties.isEmpty())) {
					for (PropertyInfo item : object.properties) {
						list.add((SoapObject) item.value);
					}
				} else {
					list.add(object);
				}
			}
		}
		return list;
	}

	private boolean holdsObjectsOnly() {
		for (PropertyInfo info : properties) {
			if (!(info.value instanceof SoapObject)) {
				return false;
			}
		}
		return true;
	}

	private boolean holdsOneNameOnly() {
		for (PropertyInfo info : properties) {
			if (!info.name.equals(properties.get(0).name)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder().append(name).append('{');
		for (PropertyInfo info : properties) {
			buf.append(info.name).append('=').append(info.value).append("; ");
		}
		return buf.append('}').toString();
	}
}
