/*
 * Changes the app language or voice on a background thread. changeLanguage stores the target
 * language and voice, sets the running mode and starts a thread, and run dispatches on that mode.
 * The language path syncs every resource through the shared SyncManager and turns the sync result
 * into a status code. On status 0 it saves the new settings, and it always reports the status to
 * the listener. The voice path syncs only sounds with a new SyncManager and reports a voice
 * status.
 */
package inca.app.handlers;

import bradavik.common.app.AResource;
import bradavik.common.app.LanguageChangeListener;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.SyncManager;
import inca.app.storage.AppSettings;

public class CompleteInstallHandler implements Runnable {

    private Polaris m_app;
    byte m_runningMode;
    private String m_targetLang;
    private String m_targetVoice;
    
    private SyncManager m_syncManager = null;
    /**
     * Stays 3 until a sync or a cancel overwrites it.
     */
    int m_languageChangeStatus = 3;
    private LanguageChangeListener m_listener = null;
    
    
    public CompleteInstallHandler(Polaris app) {
        init(app);
        m_listener = app;
    }
    
    public CompleteInstallHandler(Polaris app, LanguageChangeListener listener) {
        init(app);
        m_listener = listener;
    }
    
    private void init(Polaris app) {
        m_app = app;
        m_syncManager = new SyncManager(app);
    }
    
    /**
     * Gives 4 if resources had already changed before the cancel and 5 otherwise, the same codes
     * as a sync result of 1.
     */
    public void cancelRequest() {
        m_syncManager.cancelSync();
        if (m_syncManager.m_areResourcesChanged) {
            m_languageChangeStatus = 4;
        } else {
            m_languageChangeStatus = 5;
        }
    }
    
    /**
     * Maps the sync result and stores it in the field. 0 gives 1 if resources changed, else 2. 1
     * gives 4 or 5 the same way. 3 gives 0, and any other value gives 3. For example, a result of
     * 3 yields 0, which makes changeLanguage save the new language.
     */
    public int syncResources(String targetLang, String targetVoice)   {
        int ret = m_syncManager.syncResources(m_app.getNetworkManager(), AResource.ALL_RESOURCES, true, targetLang, targetVoice);
        if (ret == 0) 
        {
            if (m_syncManager.m_areResourcesChanged) {
                m_languageChangeStatus = 1;
            } else {
                m_languageChangeStatus = 2;
            }
        }
        else if (ret == 1) 
        {
            if (m_syncManager.m_areResourcesChanged) {
                m_languageChangeStatus = 4;
            } else {
                m_languageChangeStatus = 5;
            }
        }
        else if (ret == 3) 
        {
            m_languageChangeStatus = 0;
        } 
        else
        {
            m_languageChangeStatus = 3;
        }
        return m_languageChangeStatus;
    }

    public void changeLanguage(String targetLang, String targetVoice)
    {
        m_targetLang = targetLang;
        m_targetVoice = targetVoice;
        // The mode must be set before start, because run reads it on the new thread.
        m_runningMode = 3;
        new Thread(this, "changeLanguage").start();
    }

    @Override
    public void run()
    {
        if (m_runningMode == 2) {
            changeVoice();
        }
        else if (m_runningMode == 3) {
            changeLanguage();
        }
    }

    private void changeLanguage() {
        
        int languageChangeStatus = syncResources(m_targetLang, m_targetVoice);       
        if (languageChangeStatus == 0)
        {
            //Save new language id and sub id.
            synchronized (AppSettings.m_rmsLock) {
                AppSettings.s_uiLanguage = m_targetLang;
                AppSettings.s_uiLangVoice = m_targetVoice;
                AppSettings.m_bNeedSave = true;
            }
        }
        // Called for every outcome, including failure codes.
        m_listener.onLanguageChange(languageChangeStatus);
    }

    private void changeVoice() {
        SyncManager syncManager = new SyncManager(m_app);
        String[] resources = {"sounds"};
        int voiceChangeStatus = 3;
        int ret = syncManager.syncResources(m_app.getNetworkManager(), resources, true, m_targetLang, m_targetVoice);        
        // A sync result of 3 gives voice status 0. Results 0 and 1 give 1 or 2, depending on
        // whether resources changed. Any other result keeps 3.
        if (ret == 3) {
            m_app.setCurrVoice(m_targetVoice);
            //Save new voice sub id.
            synchronized (AppSettings.m_rmsLock) {
                AppSettings.s_uiLangVoice = m_targetVoice;
                AppSettings.m_bNeedSave = true;
            }

           voiceChangeStatus = 0;
           IncaResourceManager.getInstance().reloadSounds();
        }
        else if ((ret == 1)||(ret == 0)) {
            if (syncManager.m_areResourcesChanged) 
            {
                voiceChangeStatus = 1;
            }
            else 
            {
                voiceChangeStatus = 2;
            }            
        }
       if (m_listener != null) {
           m_listener.onVoiceChange(voiceChangeStatus);
       }
    }
}
