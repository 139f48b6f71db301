/*
 * Callbacks a TouchButton's owner gets on press and release.
 */
package com.welrevia.dalranor.touch;

public interface IPressed
{
    void pressed(TouchButton button);
    void released(TouchButton button, boolean doFireEvent);
}
