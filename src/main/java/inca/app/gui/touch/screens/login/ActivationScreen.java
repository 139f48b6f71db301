/*
 * Collects an activation code and starts an activation login with it. The constructor stacks a
 * prompt label, a text field and an activate button (command id 1007) vertically under a header
 * that carries the back command. show(ActivationProcessor) must run before the button is used,
 * because onActivationCode reads the login handler from the stored processor. actionPerformed lets
 * the base class act first, then either closes any dialog and exits on back, or validates the text
 * and submits it. The progress dialog that onActivationCode opens is kept in m_dialog until
 * hideDialog disposes it.
 */
package inca.app.gui.touch.screens.login;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.ActivationProcessor;
import inca.app.handlers.LoginHandler;

public class ActivationScreen extends BaseScreen
{
	/**
	 * Set only by show; onActivationCode takes the login handler from it and passes it to
	 * sendLoginRequest.
	 */
	private ActivationProcessor m_activationProcessor;

	private TMTextField m_activationCodeTextField;
	/**
	 * Progress dialog opened by showDialog; null when none is open, and hideDialog disposes it and
	 * clears it.
	 */
	private TMDialog m_dialog;
	private Command m_cmdBack;
	
	public ActivationScreen()
	{
		super(Polaris.m_app, 528);
		
		//Do not add the back-to-home command.
		m_bAddBackToHomeCommand = false;
		
		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		
		// Back has a command of its own: BACK_COMMAND pops and consumes before actionPerformed runs.
		m_cmdBack = new Command(Translator.getText(1625));
		setHeader(getHeader(Translator.getText(1734), m_cmdBack, true, true, this, false, "TopBarBackBtnClose"));
		setBackCommand(m_cmdBack);
        TMLabel label = new TMLabel(Translator.getText(766));
        addComponent(label);
        
		m_activationCodeTextField = new TMTextField();
		m_activationCodeTextField.setUseEllipsisAttEndOfText(false);
		m_activationCodeTextField.setDisplayInputMode(false);
		m_activationCodeTextField.setFocus(true);
		m_activationCodeTextField.setUIID("ShareLocationTextField");
		addComponent(m_activationCodeTextField);
        // The id 1007 on this command is what actionPerformed matches to submit the code.
        ExTouchButton buttonActivate = new ExTouchButton(new Command(null, 1007), this, "NavScreenOptionsCloseBtn");
        buttonActivate.setText(2, Translator.getText(1065), 1);
        addComponent(buttonActivate);
	}
	
	public void show(ActivationProcessor activationProcessor)
	{
		m_activationProcessor = activationProcessor;
		super.show();
	}

	public void actionPerformed(ActionEvent evt)
	{
        super.actionPerformed(evt);

        // Events the base class has already consumed are left alone.
        if (evt.isConsumed() == false)
        {
            Command cmd = evt.getCommand();

            if (cmd == m_cmdBack)
            {
                ScreenManager.disposeDialog();
                m_app.exitImmediate(false);
            }
            else if (cmd.getId() == 1007)
            {
	            String activationCode = m_activationCodeTextField.getText();
	            
	            // Only null or zero length is rejected here. A code made only of spaces passes and
	            // reaches onActivationCode, where trim leaves it empty.
	            if (activationCode == null || activationCode.length() == 0)
	            {
	            	TMDialog dialog = new TMDialog(Translator.getText(1389), false);
	            	dialog.show();
	            }
	            else
	            {
	            	onActivationCode(activationCode);
	            }
            }

            // Consumed whether or not the command matched, so nothing after this screen acts on
            // it.
            evt.consume();
        } 
    }

	public void onActivationCode(String activationCode)
	{
	    showDialog(Translator.getText(437));
		
		// The trimmed code is stored on the handler before sendLoginRequest is called, so it is
		// already in place when the request goes out.
		LoginHandler loginHandler = m_activationProcessor.m_loginHandler; 
		loginHandler.m_activationCode = activationCode.trim();
		
		//Init purchaseTrigger
		loginHandler.setPurchaseTrigger((byte) 0, "");
		
		// Request type 3, with the processor passed along with the request.
		loginHandler.sendLoginRequest((byte) 3, m_activationProcessor);
	}

    public void hideDialog()
    {
        // A second call, or a call with no dialog open, does nothing.
        if (m_dialog != null)
        {
            m_dialog.dispose();
            m_dialog = null;
        }
    }

    public void showDialog(String message)
    {
        // The reference is kept so that hideDialog can dispose this dialog later.
        m_dialog = new TMDialog(message, false);
        m_dialog.show();
    }
}
