/*
 * Shows MainActivity's exit dialog, and is posted to the UI thread by the JavaScript bridge.
 */
package com.rennozo.spark;

public final class ExitRunnable implements Runnable {
  private final MainActivity activity;

  public ExitRunnable(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.showExitDialog();
  }
}
