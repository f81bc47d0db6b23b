package org.fenvonia.ksoap2.serialization;

import java.io.Serializable;

/**
 * A named property value of a SoapObject. Serializable, as requests travel as Intent extras.
 */
public class PropertyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Class STRING_CLASS = String.class;

	public static final Class INTEGER_CLASS = Integer.class;

	public static final Class LONG_CLASS = Long.class;

	public static final Class BOOLEAN_CLASS = Boolean.class;

	public String name;

	public Object value;
}
