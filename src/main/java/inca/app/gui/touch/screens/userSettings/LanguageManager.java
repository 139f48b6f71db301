package inca.app.gui.touch.screens.userSettings;

import bradavik.common.app.ILoginListener;
import bradavik.common.app.LanguageChangeListener;
import bradavik.common.app.Request;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.DialogListener;

import inca.app.Polaris;
import inca.app.handlers.CompleteInstallHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.Languages;
import inca.app.resources.SyncManager;
import inca.app.storage.AppSettings;

/**
 * Drives a language change. It feeds the language records to a LanguageListener, starts a
 * CompleteInstallHandler, shows the result in a dialog and can exit the app once that dialog is
 * closed.
 */
public class LanguageManager implements ILoginListener, LanguageChangeListener,ITMDoRun ,ActionListener, DialogListener {
	
	private Languages.LanguageRecord[] m_langList;
	private LanguageListener m_listener;
	private String m_selectedLangCode;
	private String m_selectedVoice;
	
	/** unique ID for backlight */
	private final String BACKLIGHT_ID = "LanguageManager";
	/** the ID of the cancel button.*/
	private final int CANCEL_CMD = 1;
	
	private boolean m_restartDialog = false; 
	
	private Polaris m_app;
	private boolean m_calledFromSettings = false;
	private boolean m_isPreviousRequestCanceledIrreversibly = false; 
	
	public LanguageManager(boolean calledFromSettings){
		m_calledFromSettings = calledFromSettings;
		m_app = Polaris.getInstance();
	}
	
	/**
	 * Sets the listener, passes it all the language items and notifies it when done.
	 * @param listener
	 */
	public void addLanguageListener(LanguageListener listener){ 
		// The listener must be set before initItems, because initItems calls m_listener.addItem.
		// onItemsAdded is called even when no language was added.
		m_listener = listener;
		initItems();
		m_listener.onItemsAdded();
	}
    
	private void initItems(){
		Languages allLanguages = IncaResourceManager.getInstance().getLanguages();
		if (allLanguages!=null){		
			// If getLanguages returns null, no item is added and the listener still gets
			// onItemsAdded.
			m_langList = allLanguages.m_langList;
					
			String currGuiLangCode = m_app.getGuiLangCode();
			for (int i=0;i<m_langList.length;i++){			
				boolean isCurrLang = false;
				String [] voices = m_langList[i].m_voices;
				String code = m_langList[i].m_guiLangCode;
								
				if (code.equals(currGuiLangCode)){
					isCurrLang = true;
				}
				// An item is added once per voice, so a record with three voices gives three
				// items. An empty voices array gives no item for that record, while a null array
				// gives one.
				if (voices!=null){
					String currVoice = m_app.getCurrVoice();
					for (int j=0;j<voices.length;j++){
						// The voice match is checked per voice; the current language's first voice
						// stands in when none matches, and addItem keeps the last item marked. For
						// example, if the current voice is the second of three, the items are true,
						// true, false.
						boolean isCurrItem = isCurrLang && j == 0;
						if (voices[j].equals(currVoice)){
							isCurrItem = true;
						}					
						m_listener.addItem(m_langList[i], code, isCurrItem);
					}
				}else{
					m_listener.addItem(m_langList[i], code, isCurrLang);
				}			
			}		
		}
	}
	
    /**
	 * dismiss the message dialog handling any required handling 
	 * @param d - the requesting dialog 
	 * @param e - the created event.
	 */
	public void dialogClosed(TMDialog d, Command e) {
		// The listener learns the sticky irreversible flag before any restart happens.
		m_listener.onDialogClosed (m_isPreviousRequestCanceledIrreversibly);
		
		// This is true only after onLanguageChangeSuccess, so a successful change exits the app
		// once the user dismisses the message.
		if (m_restartDialog)
		{
			m_app.unsetQuickStartupFlag();
			m_app.exitImmediate(false, true);
		}
	}
	public void dialogOpened (TMDialog d) {
		m_listener.onDialogOpened();
	}
	
	
	 /**
	  * Status 0 is success, 1 is a failure needing reset and 4 is a cancel needing reset. Statuses
	  * 2 and 3 show text 1714 without marking the request irreversible. Any other status only
	  * disposes the open dialog. The backlight is released even when no listener is set.
	  */
	 public void onLanguageChange(int status){
    	if (m_listener!=null){
    		m_app.m_installHdlr=null; // free resources.
    		switch(status){
    		case 0:
    			onLanguageChangeSuccess();
    			break;
    			
    		case 1:
    			onLanguageChangeFailureNeedReset();
    			break;
    			
    		case 2:
    		case 3:
    			callSeriallyAndWaitSafe(Translator.getText(1714), false, false);
    			break;
    			
    		case 4:
    			onLanguageChangeCanceledNeedReset();
    			break;
    			
    		default:
    			onLanguageChangeRecoverableCancelStayInCurrentScreen();
    			break;
    		}
    	}else{
    		Logger.info("Language Manager Listen is null!");
    	}
    	
    	m_app.forceBackLight(BACKLIGHT_ID, false);
    }
    
	/**
	 * The irreversible flag is sticky: a later call with false never clears it. The restart flag,
	 * by contrast, is overwritten on every call.
	 */
	private void callSeriallyAndWaitSafe( String message, boolean isPreviousRequestCanceledIrreversibly, boolean shouldRestartAfterDialogClosed) {
		if (m_isPreviousRequestCanceledIrreversibly == false)
			m_isPreviousRequestCanceledIrreversibly = isPreviousRequestCanceledIrreversibly;
		
		m_restartDialog = shouldRestartAfterDialogClosed;
		// id 0 opens the message dialog on the UI thread
		m_app.callSeriallyAndWaitSafe(new TMRunnable(0 ,this,message));
	}


	 
	 /**
	  * This runs through callSeriallyAndWaitSafe. The open dialog, such as the progress dialog, is
	  * disposed first. A null message only disposes it and shows nothing.
	  */
	 public void doRun (int threadID,Object refData){
		 
		 switch(threadID){
		 case 0:
			
			 ScreenManager.disposeDialog();
			 TMDialog dialog = refData!=null ? new TMDialog((String)refData,false):null;
			 if (dialog!=null)
			 {
				 dialog.addDialogListener(this);
				 dialog.showPacked();
			 }
			 
			 break;
			 default:
				 break;
		 }

		 
	 }
	
	/**
	 * 
	 * @param currLangSelectedAgain
	 * @param languageRecord
	 */
	public void languageSelected(boolean currLangSelectedAgain, Languages.LanguageRecord languageRecord){
		m_selectedVoice = null;
		m_selectedLangCode = languageRecord.m_guiLangCode;
			
		// Set back-light
		m_app.forceBackLight(BACKLIGHT_ID, true);
		
		// If this happens, restart is not required.
		if (m_calledFromSettings && currLangSelectedAgain && (!m_isPreviousRequestCanceledIrreversibly)){
			// If a different voice has been selected then show the voice change dialog.
			if ((m_selectedVoice != null) && (!m_selectedVoice.equals(AppSettings.s_uiLangVoice))){
				TMDialog.show(Translator.getText(544), true);//true Modal.
				m_app.m_installHdlr = new CompleteInstallHandler(m_app,this);
			}
			else{
				TMDialog.show(Translator.getText(439), false);//false not Modal.
			}
		}
		// Otherwise show a progress dialog and change the language.
		else{
			// This path is taken for a different language, when not called from settings, or after
			// an irreversible cancel.
			String targetLangName = languageRecord.m_guiCurrLangName;
			
			// Progress dialog with a cancel button
			TMCommand synchCancelCommand = new TMCommand(Translator.getText(1444), CANCEL_CMD);
			// Pressing cancel comes back to actionPerformed with id CANCEL_CMD.
			synchCancelCommand.setActionListener(this);
			
			String msg = Translator.getText(1179, "<language>" ,targetLangName);
			TMDialog.showPacked(msg, null, synchCancelCommand);
			
			// Tell the completeInstallHandler to change language
			if (!m_calledFromSettings){
				m_app.m_installHdlr = new CompleteInstallHandler(m_app);
			}else{
				// Only the settings path passes this manager to the handler.
				m_app.m_installHdlr = new CompleteInstallHandler(m_app,this);
			}
			m_app.m_installHdlr.changeLanguage(m_selectedLangCode,m_selectedVoice);
		}	
	}
	
	
	
	public void actionPerformed(ActionEvent evt) {
		
		// Only the cancel command is handled. The event is consumed so it goes no further.
		if (evt.getCommand() != null && (evt.getCommand().getId() == CANCEL_CMD)){
			m_app.forceBackLight(BACKLIGHT_ID, false);
			SyncManager.m_canceled = true;
			
			// The handler can already be null, because onLanguageChange clears it.
			if (m_app.m_installHdlr != null)
				m_app.m_installHdlr.cancelRequest();
			ScreenManager.disposeDialog();
			evt.consume();
		}		
	}

	/**
	 * The listener is told first, then the reset message is shown. The request is marked
	 * irreversible, so picking the current language again still goes through the progress path.
	 */
	public  void onLanguageChangeCanceledNeedReset() {
		
		m_listener.onLanguageChangeCanceledNeedReset();
		callSeriallyAndWaitSafe(Translator.getText(1714), true, false);
	}
	public void onLanguageChangeFailureNeedReset() {
		m_listener.onLanguageChangeFailureNeedReset();
		callSeriallyAndWaitSafe(Translator.getText(1714), true, false);
	}
	
	/**
	 * These three flags are written together under m_rmsLock so that a save sees them all or none.
	 */
	public void onLanguageChangeSuccess() 
	{		
		// set a member indicating the language has been changed and changing language should be saved (to settings)
		synchronized (AppSettings.m_rmsLock) {
			AppSettings.s_languageChanged = true;
			AppSettings.s_writingLanguage = null;
			AppSettings.m_bNeedSave = true;
		}
		m_app.getLoginHandler().resetSavedLoginRequest();
		
		// Passing true, true marks the request irreversible and exits the app when the dialog
		// closes.
		callSeriallyAndWaitSafe(
				Translator.getText(387, "<app_name>", Params.APP_NAME),
				true, true);
	}

	// Language change operation canceled. App should continue in current screen.
	public void onLanguageChangeRecoverableCancelStayInCurrentScreen() {		
		// A null message means doRun only disposes the progress dialog.
		callSeriallyAndWaitSafe(null, false, false);
	}
	
	/**
	 * Status 0 starts a login, whose result arrives in loginOK or loginFaild. Statuses 2 and 3
	 * skip the irreversible-error callback but show the same text.
	 */
	public void onVoiceChange(int status){
		ScreenManager.pop(true); // pop the voice selection screen.
		if (status==0){
			m_app.getLoginHandler().onLogin(this);
			
		}else if (status!=2 && status!=3) {
			
			m_listener.onVoiceChangeIrreversibleError();
			System.out.println("IRREVERSIBLE ERROR: Voice not changed");
			TMDialog.show(Translator.getText(18), false); //not modal.
		} else{
			TMDialog.show(Translator.getText(18), false); //not modal.
		}
	}

	public void loginFaild(Request req, byte errno, String text) {
		m_listener.onLoginFaild();
		TMDialog.show(Translator.getText(18), false);
	}
	
	public void loginOK() {
		ScreenManager.pop(true); // pop the voice selection screen.
		TMDialog.show(Translator.getText(835), false);
		
	}
}
