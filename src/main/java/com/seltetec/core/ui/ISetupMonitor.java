/*
 * Receives progress messages during setup and a final notice when setup completes.
 */
package com.seltetec.core.ui;

public interface ISetupMonitor {

  public void showProgress(String message);

  public void setupFinished();
}
