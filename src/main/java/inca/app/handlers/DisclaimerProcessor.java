package inca.app.handlers;

import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.touch.screens.login.DisclaimerScreen;
import inca.app.interfaces.ILoginFlowProcessor;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

/**
 *	@brief Implements disclaimer flow (in both Login & Register screens)
 */
public class DisclaimerProcessor implements ActionListener, ILoginFlowProcessor {
	/**
	 * Set only when the message before the disclaimer is shown. Both of its commands are handled
	 * by actionPerformed.
	 */
	TMDialog m_initialDisclaimerDialog;
	
	
	
	public LoginHandler 		m_loginHandler;
    
    private Polaris m_app; 
    private DisclaimerProcessor m_disclaimerProcessor;
    
    AScreen m_disclaimerScreen;
	
	
	
	
	
	public DisclaimerProcessor(Polaris app)
	{
		m_app = app;
		// A self reference handed to the disclaimer screen as its flow processor.
		m_disclaimerProcessor = this;
	}
	
	@Override
	public void process(LoginHandler loginHandler)
    {          
        m_loginHandler = loginHandler;
    	//Save AppSetting
        synchronized( AppSettings.m_rmsLock )
        {
        	// The disclaimer text is stored and flagged for saving before any UI is shown,
        	// whichever path follows.
        	AppSettings.s_disclaimerText = m_loginHandler.m_disclaimerData.m_disclaimerText;
        	AppSettings.m_bNeedSave = true;
        }
        
        //Without internal GPS, the customization may require a message to be accepted before the disclaimer screen.
        if (!Params.HAS_INTERNAL_GPS && 
        		IncaResourceManager.getInstance().getCustomization().isTrue("DISPLAY_MESSAGE_BEFORE_DISCLAIMER_FOR_NON_INTERNAL_GPS")){
        	Command declineCmd = new Command(Translator.getText(1238), 100033);
			Command acceptCmd = new Command(Translator.getText(330), 100034);			
			m_initialDisclaimerDialog = new TMDialog(Translator.getText(350), acceptCmd, declineCmd);
			m_initialDisclaimerDialog.setCommandListener(this);	
			// Any dialog already on screen is closed before the accept/decline dialog is shown.
			ScreenManager.disposeDialog();
			m_initialDisclaimerDialog.showPacked();
        }
        else {
        	showDisclaimerScreen();
        }
    }
	
	private void showDisclaimerScreen() {
		// Screen 525 must be a DisclaimerScreen, or the cast fails.
		// onReceivedErrorResponseToPreviousStep depends on this field, so this must run first.
		m_disclaimerScreen = m_app.getScreen(525);
		((DisclaimerScreen)m_disclaimerScreen).show(m_disclaimerProcessor);
		
	}
    
  //------------------- ILoginFlowProcessor methods -----------------------
    /**
     * If a new ILoginFlowProcessor should be created
     * @return true if a new ILoginFlowProcessor should be created, false otherwise.
     */
    @Override
    public boolean shouldGetNewILoginFlowProcessor() {return true;}
    
    /**
     * If a listener should not be set
     * @return true if a listener should not be set, false otherwise.
     */
    @Override
    public boolean skipListener() {return false;}
    

	@Override
	public void onReceivedResponseToPreviousStep() {
	}

	@Override
	public void onReceivedErrorResponseToPreviousStep(String errMsg) {
		((DisclaimerScreen)m_disclaimerScreen).showDialog(errMsg);
	}
	
	//ActionListener methods
	@Override
    public void actionPerformed(ActionEvent evt)
    {
		int cmdId = evt.getCommand().getId();
		switch (cmdId)
		{
		// Declining the message shown before the disclaimer closes the app at once.
		case 100033: {
			m_app.exitImmediate(false);
		}
		break;
		case 100034: {
			//Initial disclaimer message was accepted
        	m_initialDisclaimerDialog.dispose();
        	// The dialog is cleared after it is disposed, so only a new process() call shows it
        	// again.
        	m_initialDisclaimerDialog = null;
        	showDisclaimerScreen();

			break;
		}
		default:
		// Unknown commands are left unconsumed so other listeners can handle them.
		return; //do not consume the event, I don't know how to handle this command.
		}
		evt.consume();
    }

}
