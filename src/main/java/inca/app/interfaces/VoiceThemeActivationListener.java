package inca.app.interfaces;

/**
 * 
 * Listener interface contract interested objects about voice theme switch finished
 */
public interface VoiceThemeActivationListener {
	
	/**
	 * Informs interested object, that voice change was accordingly finished
	 * @param requestId - id of the request
	 */
	void voiceChangedFinished(int requestId);	   
}
