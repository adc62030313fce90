/*
 * Handles the exit dialog's confirm button: it dismisses the dialog, finishes this activity and
 * those below it with the same affinity, then moves the task to the back.
 */
package com.rennozo.spark;

import android.content.DialogInterface;

public final class ExitPositiveListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  public ExitPositiveListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    activity.finishAffinity();
    activity.moveTaskToBack(true);
  }
}
