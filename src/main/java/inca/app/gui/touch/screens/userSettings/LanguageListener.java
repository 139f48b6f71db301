/*
 * Callbacks for language loading and change: items added, dialog opening and closing, failures
 * needing a reset, and per-language entries through addItem.
 */
package inca.app.gui.touch.screens.userSettings;

import inca.app.resources.Languages;

public interface LanguageListener
{
	void onItemsAdded();
	void onLoginFaild();
	void onDialogOpened();
	void onDialogClosed(boolean restoreFaild);
	void addItem(final Languages.LanguageRecord languageRecord,String lang,boolean isTTSVoiceSupported);
	void onLanguageChangeFailureNeedReset();
	void onVoiceChangeIrreversibleError();
	void onLanguageChangeCanceledNeedReset();
}
