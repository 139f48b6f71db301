package com.welrevia.dalranor.controls;

import com.sun.lwuit.TextArea;

/**
 * Notified by TMTextArea right after its commitChange has run.
 */
public interface CommitChangeListener
{
    /**
     * When commit change is called
     * @param tf the source text area
     */
    void onCommitChange(TextArea tf);

    
}
