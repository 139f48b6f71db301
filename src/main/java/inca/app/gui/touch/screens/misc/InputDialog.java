/*
 * Modal input prompt: a message area sits above a one-line editable text field in a two-row grid.
 * The standard OK command is always present, and a cancel command is added only when asked for.
 * Callers read the typed value with getInputText once the dialog closes.
 */
package inca.app.gui.touch.screens.misc;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

public class InputDialog extends TMDialog {

	private TMTextField m_nameField;
	
	public InputDialog(String text, boolean addCancel) {
		Command negCommand = null;
		if(addCancel){
			// Without addCancel, negCommand stays null and the dialog offers only OK.
			negCommand =  getDialogCommand(2);
		}
		
		Component textArea = TMLookAndFeel.getInstance().createTextArea(text, true, false);
		
		Container internal = new Container();
		internal.setLayout(new GridLayout(2, 1));
		internal.addComponent(textArea);
		m_nameField = new TMTextField();
		// Input is capped at 128 characters.
		m_nameField.setCharLimit(128);
		m_nameField.setUseEllipsisAttEndOfText(false);
		m_nameField.setDisplayInputMode(false);
		m_nameField.setRows(1);
		m_nameField.setEditable(true);
		internal.addComponent(m_nameField);
		
		Command posCommand = DIALOG_OK_COMMAND;
		
		// The internal container and the two commands are handed over together; the last argument
		// is null.
		setInternalVariables(internal, posCommand, negCommand, null);
	}
	
	public String getInputText(){
		return m_nameField.getText();
	}
}
