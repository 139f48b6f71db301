package inca.app.handlers;

import inca.app.Polaris;
import inca.app.interfaces.ILoginFlowProcessor;

public class LoginFlowProcessorFactory {

	private static LoginFlowProcessorFactory m_singletoneInstance = null;
	
	private Polaris m_app;
	
	//------------------------------------------------------
    // Construction
    //------------------------------------------------------

	private LoginFlowProcessorFactory(Polaris app)
	{
		m_app = app;
	}
	
	public static void initLoginFlowProcessorFactory(Polaris app) 
	{
		// Only the first call's app is kept. Later calls are ignored.
		if (m_singletoneInstance == null) {
			m_singletoneInstance = new LoginFlowProcessorFactory(app);
		}
	}

	/**
	 * static accessor to the singleton instance
	 *
	 * @return loginFlowProcessorFactory
	 */
	public static LoginFlowProcessorFactory getInstance() 
	{
		// Returns null until initLoginFlowProcessorFactory has been called.
		return m_singletoneInstance;
	}
	
	/**
	 * Creates the login flow processor of the given type.
	 * @param processorType
	 * @return the new processor, or null for an unknown type
	 */
	public ILoginFlowProcessor getILoginFlowProcessor(byte processorType)
	{
		ILoginFlowProcessor processor;
		
		// A new processor is built on every call. Types other than 2, 7 and 3 return null, so
		// callers must check.
		switch(processorType)
		{
			case 2:
				processor = new ActivationProcessor(m_app);
				break;
			case 7:
				processor = new DisclaimerProcessor(m_app);
				break;
			case 3:
				processor = new PackagesProcessor(m_app);
				break;
			default:
				processor = null;
		}
		
		return processor;
	}
}
