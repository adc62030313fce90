/*
 * Dismisses the exit confirmation dialog and leaves the app running.
 */
package com.rennozo.spark;

import android.content.DialogInterface;

public final class ExitNegativeListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
