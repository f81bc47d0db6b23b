package org.fenvonia.ksoap2.serialization;

import java.util.Hashtable;

/**
 * Object-model for ksoap2.<p> This interface declares how the various components of a SoapObject are accessed. A KvmSerializable type can contain (public)
 * properties accessible via 'getProperty' and 'setProperty', and also must provide 'meta' property type information so the marshalling code can determine how
 * to create the property Objects from the SOAP response, and how to write them out again in
 * a following request.</p>
 */
public interface KvmSerializable {
	/**
	 * Get the Object property with the defined index.
	 *
	 * @return property
	 */
	Object getProperty(int index);

	/**
	 * Return the number of properties of this Object. Used to process the complete Object tree.
	 *
	 * @return property count
	 */
	int getPropertyCount();

	/**
	 * Get the property metadata.
	 */
	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info); // used for serialization

	/**
	 * Set the property with a known index.
	 */
	void setProperty(int index, Object value);
}
