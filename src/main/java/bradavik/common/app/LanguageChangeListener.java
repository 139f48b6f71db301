/*
 * Callback contract for reacting to a new language id or voice id.
 */
package bradavik.common.app;

public interface LanguageChangeListener {
	public void onLanguageChange(int lang);
	public void onVoiceChange(int voiceId);
}
