package inca.app.gui.touch.screens.userSettings;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMDialog;

import inca.app.gui.touch.screens.misc.IPopupListener;
import inca.app.gui.touch.screens.misc.MultiOptionPopup;
import inca.app.resources.Languages;

import java.util.Vector;

/**
 * Shows the languages in a MultiOptionPopup. Item i of m_list and of m_langCodeTranslationVec
 * describe the same language because addItem appends to both.
 */
public class LanguagePopupHandler implements IPopupListener, LanguageListener {
	/** the popup that contains all the languages */
	private MultiOptionPopup m_popup = null;
	/** the current language index in the m_langCodeTranslationVec vector */ 
	private int m_currLangInd = 0;
	/** the index of the next item to be added */ 
	private int m_langInd;
	/** the language records, in list order */
	private Vector m_langCodeTranslationVec = new Vector();
	/** The list of languages  */
	private Vector m_list;
	/** true if called from settings */
	private boolean m_calledFromSettings;
	/** the language manager */
	private LanguageManager m_manager;
	/** the id of the command that returns to the parent screen */
	private int m_backCmdID;
	/** the multi option popup */
	private MultiOptionPopup m_multiOptionPopup;
	/** the parent component */
	private ScreenTouch m_parent;
	/** should the app restart */
	private boolean m_shouldRestart;
	/** the listener notified when the screen closes */
	private LanguageScreenListener m_listener;
	
	public void showPopup(ScreenTouch parent, boolean calledFromSettings) {
		// With -1 and null, a new MultiOptionPopup is built in onItemsAdded.
		showPopup(parent, calledFromSettings, -1, null);
	}
	
	/**
	 * @param parent the parent component
	 * @param calledFromSettings true if called from the settings screen
	 * @param backCmdID the id of the back command
	 * @param multiOptionPopup
	 */
	public void showPopup(ScreenTouch parent, boolean calledFromSettings, int backCmdID, MultiOptionPopup multiOptionPopup) {
		m_parent = parent;
		m_calledFromSettings = calledFromSettings;
		m_backCmdID = backCmdID;
		m_multiOptionPopup = multiOptionPopup;
		
		m_list = new Vector();
		m_langCodeTranslationVec = new Vector();
		m_langInd = 0;
		m_currLangInd = 0;
		m_manager = new LanguageManager(calledFromSettings);
		// This synchronously calls addItem for each language and then onItemsAdded, so the popup
		// is shown before this returns.
		m_manager.addLanguageListener(this);
	}
	
	public void onItemsAdded(){
		if (m_multiOptionPopup == null) {
			// m_currLangInd stays 0 if no item was marked current.
			m_multiOptionPopup = new MultiOptionPopup(m_list, m_currLangInd, this);
		} else {
			m_multiOptionPopup.setParams(m_list, m_currLangInd, this); 
		}
		
		if (!m_calledFromSettings) {
			m_multiOptionPopup.m_backBtnStyle = "TopBarBackBtnClose";
		}
		
		m_multiOptionPopup.showPopup(m_parent, m_backCmdID);	
	}
	
	/** 
	 * @param popup
	 * @param isBack
	 */
	public void popupConsumed(MultiOptionPopup popup, boolean isBack) {
		m_popup = popup;
		if (isBack) {
			// Back closes the popup only from settings with no restart pending. Otherwise the
			// restart message 1714 stays up instead.
			if (m_calledFromSettings && (!m_shouldRestart)) {
				closeDialog(popup);
				return;
			} else {
				// display the restart message 
				TMDialog dialog = new TMDialog(Translator.getText(1714), new Command(Translator.getText(1164), 100077), null);
				dialog.showPacked();
				return;
			}
		}
		// The selected index also indexes the records. Choosing the current index counts as
		// reselecting the current language.
		m_manager.languageSelected(popup.getSelectedIndex() == m_currLangInd, (Languages.LanguageRecord)m_langCodeTranslationVec.elementAt(popup.getSelectedIndex()));
		closeDialog(popup);
	}
	
	/** 
	 * Close the popup dialog
	 * @param popup the popup component
	 */
	public void closeDialog(MultiOptionPopup popup) {
		if (m_parent == null) {
			return;
		}
		m_parent.removePopup();
		m_parent.onHideDialogScreen();
		// The listener is notified and dropped together with the parent, so it hears onScreenClose
		// at most once.
		if (m_listener != null) {
			m_listener.onScreenClose();
			m_listener = null;
			m_parent = null;
		}
	}
	
	public void addItem(Languages.LanguageRecord langRecord, String guiLangCode, boolean isCurrLang){
		// For example, the code "en" gives "/i/languages/lang_en.png".
		Image langImg = Images.getImage("/i/languages/lang_"+guiLangCode+".png", false);
		
		if (isCurrLang){
			// If several items are marked current, the last one wins.
			m_currLangInd = m_langInd; 
		} 
	
		m_langCodeTranslationVec.addElement(langRecord);
		m_list.addElement(langImg);
		m_langInd++;
	}
	
	@Override
	public void onLoginFaild() {
		// do nothing
	}

	@Override
	public void onVoiceChangeIrreversibleError() {
		// do nothing
	}
	
	@Override
	public void onLanguageChangeCanceledNeedReset() {
		// do nothing
	}

	@Override
	public void onLanguageChangeFailureNeedReset() {
		// do nothing
	}
	
	@Override
	public void onDialogOpened() {
		// do nothing
	}
	
	@Override
	public void onDialogClosed(boolean shouldRestart) {
		// Kept so that a later back press shows the restart message instead of closing.
		m_shouldRestart = shouldRestart;
		if (m_calledFromSettings && (!m_shouldRestart)) {
			closeDialog(m_popup);
		}
	}
	
	public void sizeChanged(int w, int h) {
		m_multiOptionPopup.showPopup(m_parent, m_backCmdID);
	}
	
	public void addListener(LanguageScreenListener listener){
		m_listener = listener;
	}
}
