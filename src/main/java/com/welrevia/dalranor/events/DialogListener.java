package com.welrevia.dalranor.events;

import com.sun.lwuit.Command;
import com.welrevia.dalranor.TMDialog;

/**
 * Receives open and close events for a TMDialog. Both are reported only after the dialog's
 * animation has finished.
 */
public interface DialogListener {
  /**
   * Called after the Dialog was opened (after the animation).
   * 
   * @param dialog
   *          the modified dialog instance.
   */
  void dialogOpened(TMDialog dialog);

  /**
   * Called after the Dialog was closed (after the animation). If the dialog was
   * closed using a command, the command is supplied.
   * 
   * @param dialog
   *          the modified dialog instance.
   * @param cmd
   *          the command used to close the dialog.
   */
  void dialogClosed(TMDialog dialog, Command cmd);

}
