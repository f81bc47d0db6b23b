/*
 * Subclass of PropertyInfo that adds no fields or methods of its own.
 */
package org.fenvonia.ksoap2.serialization;

public class AttributeInfo extends PropertyInfo {
}
