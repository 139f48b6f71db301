package inca.app.interfaces;

import inca.app.handlers.LoginHandler;

/**
 * 
 * <p>Description: Interface of the Processor used in login flow</p>. 
 * onReceivedResponseToPreviousStep/onReceivedErrorResponseToPreviousStep should be called, when work on previous step in processor is finished.
 */
public interface ILoginFlowProcessor {
	/**
	 * The LoginHandler is passed so the processor can read the previous step's outcome, such as
	 * m_continueNextStep.
	 */
	void process(LoginHandler loginHandler);
	void onReceivedErrorResponseToPreviousStep(String errMsg);
	void onReceivedResponseToPreviousStep();
	boolean shouldGetNewILoginFlowProcessor();
	boolean skipListener();
}
