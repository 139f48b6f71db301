package inca.app.handlers;

import com.welrevia.dalranor.AScreen;

import inca.app.Polaris;
import inca.app.gui.touch.screens.login.ActivationScreen;
import inca.app.interfaces.ILoginFlowProcessor;

/** Login flow step that shows the activation screen */
public class ActivationProcessor implements ILoginFlowProcessor {

	private Polaris m_app;
	public LoginHandler m_loginHandler;
	AScreen m_activationScreen;
	
	public ActivationProcessor(Polaris app) {
		m_app = app;
	}
	
	@Override
	public void process(LoginHandler loginHandler) {
		m_loginHandler = loginHandler;
		// Screen 528 is cast to ActivationScreen. The callbacks below use m_activationScreen, so
		// process must run before them.
		m_activationScreen = m_app.getScreen(528); // activation screen

		((ActivationScreen)m_activationScreen).show(this);
	}
	
	@Override
	public void onReceivedResponseToPreviousStep() {
		((ActivationScreen)m_activationScreen).hideDialog();
	}

	@Override
	public void onReceivedErrorResponseToPreviousStep(String errMsg) {
		((ActivationScreen)m_activationScreen).showDialog(errMsg);
		
	}
	
	@Override
	public boolean shouldGetNewILoginFlowProcessor() {
		// Always true, so the login flow asks for a new processor after this step.
		return true;
	}

	/**
	 * returns true if this processor should skip listener and should 
	 * not  be added to loginwizard  listeners in login overall flow  
	 */
	@Override
	public boolean skipListener(){
		return false;
	}
}
