package com.seltetec.core.ui.dialog;

/**
 * List dialog of plain strings.
 */
public class SimpleListDialogFragment extends ListDialogFragment<String> {
}
