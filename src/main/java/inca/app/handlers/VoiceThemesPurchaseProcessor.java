/*
 * Finishes the login-flow step of a voice theme purchase. process() either confirms the purchase
 * and activates the theme through the shared details handler, or closes the current dialog and
 * navigates back. An error response closes the prompt and shows an error dialog. That dialog's
 * single command reaches actionPerformed, which closes it and pops one screen.
 */
package inca.app.handlers;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.interfaces.ILoginFlowProcessor;
import inca.app.resources.IncaResourceManager;

public class VoiceThemesPurchaseProcessor implements ActionListener,ILoginFlowProcessor {
	private VoiceThemePackageDetailsHandler m_voiceHandler;
	
	public VoiceThemesPurchaseProcessor(VoiceThemePackageDetailsHandler handler) {
		m_voiceHandler = handler;
	}
	    
	public void process(LoginHandler loginHandler) {
		// Any value other than 1 takes the navigation-back branch below.
		if (loginHandler.m_continueNextStep == 1) {
			// we are ready to send the command
			m_voiceHandler.launchPurchaseSuccessfulDialog();
			m_voiceHandler.activateVoiceTheme();			
		}
		else {
			ScreenManager.disposeDialog();

			// With the customization flag on, the stack unwinds to screen 529 when peek finds it,
			// otherwise to the home screen; with the flag off, only the top screen is popped.
			if(IncaResourceManager.getInstance().getCustomization().isTrue("GO_TO_MAIN_MENU_AFTER_VOICE_THEME_DOWNLOAD_FINISH")){
				AScreen hasNavigationScreen = ScreenManager.peek(529);
				if(hasNavigationScreen!=null){
					ScreenManager.popUntil(529, true);
				}
				else {
					Polaris.getInstance().popToHomeScreen(true);
				}
			}
			else {
				ScreenManager.pop(true);				
			}			
		}
	}
	
	public void onReceivedResponseToPreviousStep(){
		// first close promt
		ScreenManager.disposeDialog();	 
	}
		
	public void onReceivedErrorResponseToPreviousStep(String errMsg){
		// first close promt
		ScreenManager.disposeDialog();	 		 
		Command posCommand = new Command(Translator.getText(1247), 0);
		// show error dialog without timeout
		TMDialog selectionDialog = new TMDialog(errMsg, posCommand, null);
		selectionDialog.setCommandListener(this);
		// A timeout of -1 keeps the dialog open until its command is pressed, which then reaches
		// actionPerformed through the listener set above.
		selectionDialog.setTimeout(-1);
		selectionDialog.show();	
	}
	
	public void actionPerformed(ActionEvent evt) {
		ScreenManager.disposeDialog();	 	
		ScreenManager.pop(true);
	}
	
	public boolean shouldGetNewILoginFlowProcessor(){
		return false;
	}

	public boolean skipListener() {
		return true;
	}         
}
