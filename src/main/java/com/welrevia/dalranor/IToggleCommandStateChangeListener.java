/*
 * Callback interface that is told a toggle command's new state, along with the command involved.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Command;

public interface IToggleCommandStateChangeListener
{
    public void onToggleStateChanged(int state, TMToggleCommand source, Command param_cmd);
}
