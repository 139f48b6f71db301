package inca.app.gui.touch.screens.userSettings;

/**
 * Notified by LanguagePopupHandler.closeDialog when the language popup closes.
 */
public interface LanguageScreenListener {

	/**
	 * Called when the language screen is closed.
	 */
	void onScreenClose();
}
