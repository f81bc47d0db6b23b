/*
 * A concrete list dialog that inherits all of its behavior unchanged.
 */
package com.seltetec.core.ui.dialog;

public class ListDialogFragment<T> extends AbstractListDialogFragment<T> {
}
