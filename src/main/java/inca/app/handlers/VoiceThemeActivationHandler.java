/*
 * Switches the app's voice theme. An empty voice ID restores the default theme at once, while any
 * other ID is downloaded through a SyncManager on a worker thread and then stored as the current
 * theme. The same Runnable runs twice, with m_task selecting the step. Step 1 downloads on the
 * worker thread, and step 2 is queued through Display.callSerially to release the backlight hold
 * and report m_status. A failed download falls back to the default theme.
 */
package inca.app.handlers;

import com.sun.lwuit.Display;

import inca.app.Polaris;
import inca.app.interfaces.VoiceThemeActivationListener;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.SyncManager;
import inca.app.resources.SyncResource;
import inca.app.storage.AppSettings;

public class VoiceThemeActivationHandler implements Runnable
{
    private VoiceThemeActivationListener m_voiceDownloadListener;

    private String m_voiceId;
    private String m_voiceLanguage;
    private byte   m_task;
    /**
     * Result passed to the listener: 1 activated, 2 sync result 0 without a save error, 3 sync
     * result 0 with a save error, 4 sync result 1.
     */
    private int    m_status;

    private SyncManager m_syncManager;

    public void activateDefaultVoiceTheme()
    {
        // Settings writes hold AppSettings.m_rmsLock, and sounds are reloaded after the write so
        // they follow the new theme.
        synchronized(AppSettings.m_rmsLock)
        {
            AppSettings.setCrtVoiceTheme("", m_voiceLanguage);
        }
        // reload the sounds
        IncaResourceManager.getInstance().reloadSounds();
    }

    public VoiceThemeActivationHandler(String voiceId, String voiceLanguage, VoiceThemeActivationListener voiceDownloadListener)
    {
        m_voiceId = voiceId;
        m_voiceLanguage = voiceLanguage;
        m_voiceDownloadListener = voiceDownloadListener;
    }

    public void execute()
    {
        if(m_voiceId.equals(""))
        {
            //set the Default theme
            activateDefaultVoiceTheme();
            m_voiceDownloadListener.voiceChangedFinished(1);
        }
        else
        {
            m_task = 1;
            Polaris.getInstance().forceBackLight("voice_theme_download", true);
            m_syncManager = new SyncManager(Polaris.getInstance(),false);
            new Thread (this, "VoiceThemeDownloadHandler").start();
        }
    }

    public void cancel()
    {
        // Requires a prior execute with a non-empty voice ID; only that path creates
        // m_syncManager.
        m_syncManager.cancelSync();
    }

    private void downloadVoiceTheme()
    {
        SyncResource resource = new SyncResource("voice_themes");
        resource.addSubcategory("voice", m_voiceId);
        int ret = m_syncManager.syncResources(Polaris.getInstance().getNetworkManager(), resource, true, AppSettings.s_uiLanguage);
        // Sync results 2 and 3 both count as success; result 1 maps to status 4, and result 0 maps
        // to status 2 or 3 depending on m_saveResourceError.
        if(ret == 3 || ret == 2)
        {
            synchronized(AppSettings.m_rmsLock)
            {
                AppSettings.setCrtVoiceTheme(m_voiceId, m_voiceLanguage);
            }
            IncaResourceManager.getInstance().reloadSounds();
            m_status = 1;
        }
        else if(ret == 1)
        {
            m_status = 4;
            activationFailed();
        }
        else if(ret == 0)
        {
            if(!m_syncManager.m_saveResourceError)
                m_status = 2;
            else
                m_status = 3;
            activationFailed();
        }
        // Step 2 is handed to Display.callSerially, so the listener callback runs on the display's
        // serial queue rather than the download thread.
        m_task = 2;
        Display.getInstance().callSerially(this);
    }

    private void activationFailed()
    {
        activateDefaultVoiceTheme();
    }

    @Override
    public void run()
    {
        switch(m_task)
        {
            case 1:
                downloadVoiceTheme();
                break;
            case 2:
                Polaris.getInstance().forceBackLight("voice_theme_download", false);
                m_voiceDownloadListener.voiceChangedFinished(m_status);
                break;
        }
    }
}
