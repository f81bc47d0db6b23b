/*
 * Callback an activity implements to learn that its setup has completed.
 */
package com.seltetec.core.ui;

public interface IActivityWithSetup {
    public void setupFinished();
}
