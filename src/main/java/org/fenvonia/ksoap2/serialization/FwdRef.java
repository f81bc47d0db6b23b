package org.fenvonia.ksoap2.serialization;

/**
 * Structure used to implement forward references
 */
class FwdRef {

	/** index into obj table */

	int index;

	/** referenced value */

	Object obj;

	/** next fwd ref */

	FwdRef next;

}
