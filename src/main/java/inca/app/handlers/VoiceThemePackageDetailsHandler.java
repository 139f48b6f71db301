/*
 * Drives a voice theme's details: it downloads the preview image and sample sound, plays the
 * sample, purchases the package and activates the theme with progress and result dialogs.
 * Downloaded files arrive through the ResourceDownloadListener callbacks and are passed on to the
 * preview listener. IncaTimer alarms time the sample: alarm 1 polls for the end of playback, alarm
 * 2 sets a minimum play time before a stop is honoured, and alarm 3 swaps the purchase-success
 * dialog for the downloading dialog. Activation results arrive in voiceChangedFinished, and dialog
 * commands in actionPerformed.
 */
package inca.app.handlers;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.shared.voicethemes.VoiceThemesDialog;
import inca.app.interfaces.IVoiceThemePackagePreviewListener;
import inca.app.interfaces.VoiceThemeActivationListener;
import inca.app.protocol.RegisterPackage;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.ResourceDownloadListener;
import inca.app.resources.ResourceDownloader;
import inca.app.storage.AppSettings;

public class VoiceThemePackageDetailsHandler implements IAlarmWaiter, ActionListener, VoiceThemeActivationListener, ResourceDownloadListener
{
    private byte[] m_soundSample;
    private ResourceDownloader m_resourceDownloader;
    /**
     * m_alarmCheckPlaying is non-null while a sample is playing; m_alarmCanStop is non-null during
     * the first 200 ms, when stopSound is ignored.
     */
    private IncaAlarm m_alarmCheckPlaying, m_alarmCanStop;
    private IVoiceThemePackagePreviewListener m_previewListener;
    private Image m_previewImage;
    private String m_voiceNameId;
    private VoiceThemeActivationHandler m_activationHandler;
    private String m_voiceLanguage;
    private byte m_reportsActionOrigin;
    /**
     * Pending alarm that replaces the purchase-success dialog; null when none is scheduled.
     */
    private IncaAlarm m_alarmDisplayPurchased;

    public VoiceThemePackageDetailsHandler(String voiceNameId, String voiceLanguage, Polaris app, byte reportsActionOrigin, IVoiceThemePackagePreviewListener previewListener)
    {
        m_previewListener = previewListener;
        m_voiceNameId = voiceNameId;
        m_voiceLanguage = voiceLanguage;
        m_resourceDownloader = new ResourceDownloader(app, this);
        m_reportsActionOrigin = reportsActionOrigin;
    }

    public void downloadPreviewData()
    {
        m_resourceDownloader.downloadResources("voice_themes", AppSettings.s_uiLanguage, "voice_sample", m_voiceNameId);
    }

    public void playSampleSound()
    {
        Polaris app = Polaris.getInstance();
        // Sound is unmuted before the check; if there is no sample or canPlaySound is false,
        // nothing plays and the sound stays unmuted.
        app.muteSound(false);
        if (m_soundSample != null && app.canPlaySound())
        {
            app.playSound(m_soundSample);
            if (m_previewListener != null)
                m_previewListener.soundStarted();
            // Alarm 1 fires after 500 ms to check whether playback ended; alarm 2 clears
            // m_alarmCanStop after 200 ms.
            m_alarmCheckPlaying = IncaTimer.setAlarm(1, this, 500);
            m_alarmCanStop = IncaTimer.setAlarm(2, this, 200);
        }
    }

    public Image getPreviewImage()
    {
        return m_previewImage;
    }

    // implement ResourceDownloadListener interface
    @Override
    public void resourceDownloaded(String fileName, byte[] fileData)
    {
        // Files are matched by name prefix: "image_" plus the voice ID becomes the preview image,
        // and any name starting with "sound" becomes the sample. Other files are ignored.
        if (fileName.startsWith("image_" + m_voiceNameId))
        {
            m_previewImage = Image.createImage(fileData, 0, fileData.length);
            m_previewListener.previewImageDownloaded();
        }
        else if (fileName.startsWith("sound"))
        {
            m_soundSample = fileData;
            m_previewListener.sampleSoundDownloaded();
        }
    }

    @Override
    public void resourceDownloadFailed()
    {
        m_previewListener.downloadError();
    }

    @Override
    public void resourceDownloadCanceled() { }

    // implement IAlarmWaiter
    @Override
    public boolean doAlarm(int alarmID)
    {
        // Returning true asks the timer to retry alarm 1 while sound is still busy. canPlaySound
        // turning true is taken as the end of the sample. That ends the preview, cancels a pending
        // alarm 2 and restores the user's mute setting.
        boolean retry = false;
        switch (alarmID)
        {
            case 1:
                Polaris app = Polaris.getInstance();
                if (app.canPlaySound())
                {
                    if (m_previewListener != null)
                        m_previewListener.soundEnded();
                    m_alarmCheckPlaying = null;
                    if (m_alarmCanStop != null)
                    {
                        IncaTimer.cancelAlarm(m_alarmCanStop);
                        m_alarmCanStop = null;
                    }
                    app.muteSound(AppSettings.V_soundMute);
                }
                else retry = true;
                break;
            case 2:
                m_alarmCanStop = null;
                break;
            case 3:
                // Alarm 3 acts only if cancelBuyDialogAlarm has not cleared the field in the
                // meantime.
                if(m_alarmDisplayPurchased != null)
                {
                    launchDownloadingDialog();
                    m_alarmDisplayPurchased = null;
                }
                break;
        }
        return retry;
    }

    /**
     * Ignored while alarm 2 is pending, so a stop request within the first 200 ms of playback has
     * no effect.
     */
    public void stopSound()
    {
        if (m_alarmCanStop == null)
            cancelSound();
    }

    public void cancelSound()
    {
        if (m_alarmCanStop != null)
        {
            IncaTimer.cancelAlarm(m_alarmCanStop);
            m_alarmCanStop = null;
        }
        if (m_alarmCheckPlaying != null)
        {
            Polaris app = Polaris.getInstance();
            // While sound is still busy, mute is switched on and then back to the saved setting
            // before the listener hears that playback ended.
            if (!app.canPlaySound())
            {
                boolean mute = AppSettings.V_soundMute;
                app.muteSound(true);
                app.muteSound(mute);
            }
            if (m_previewListener != null)
                m_previewListener.soundEnded();
            IncaTimer.cancelAlarm(m_alarmCheckPlaying);
            m_alarmCheckPlaying = null;
        }
    }

    /**
     * Shows a waiting dialog with no timeout and marks the package as registered in the login
     * handler. It then sends a login request of kind 4 whose outcome goes to a
     * VoiceThemesPurchaseProcessor built around this handler, and reports action 3.
     */
    public void purchase(RegisterPackage pack)
    {
        TMDialog tmDialog = new TMDialog(Translator.getText(437), null, null );
        tmDialog.setTimeout( -1 );
        tmDialog.show();
        VoiceThemesPurchaseProcessor processor = new VoiceThemesPurchaseProcessor(this);
        Polaris.getInstance().getLoginHandler().updateRegisteredPackagesIds(pack.m_ID, true);
        Polaris.getInstance().getLoginHandler().sendLoginRequest((byte) 4, processor);
        VoiceThemesReportsHandler.getInstance().sendReport(m_voiceNameId, 3, m_reportsActionOrigin);
    }

    // VoiceThemeActivationListener implementation
    @Override
    public void voiceChangedFinished(int result)
    {
        // Result 1 means activated: the open dialog is closed and, if the customization flag is
        // set, the app pops back to screen 529 when it is on the stack, otherwise to the home
        // screen. Without the flag it pops one screen. Other results show the failure dialog. The
        // purchase alarm is cancelled either way so it cannot reopen the downloading dialog.
        if (result == 1)
        {
            ScreenManager.disposeDialog();
            if(IncaResourceManager.getInstance().getCustomization().isTrue("GO_TO_MAIN_MENU_AFTER_VOICE_THEME_DOWNLOAD_FINISH"))
            {
                AScreen hasNavigationScreen = ScreenManager.peek(529);
                if(hasNavigationScreen != null)
                    ScreenManager.popUntil(529, true);
                else Polaris.getInstance().popToHomeScreen(true);
            }
            else ScreenManager.pop(true);
           VoiceThemesReportsHandler.getInstance().sendReport(m_voiceNameId, 1, m_reportsActionOrigin);
        }
        else
        {
           handleDownloadFailed(result);
        }
        cancelBuyDialogAlarm();
        m_activationHandler = null;
    }

   private void handleDownloadFailed(int status)
   {
       String title = null;
       String text = null;
       String style = null;
       byte reportErrorType = -1;
       // Statuses 2 and 3 share the failure texts and differ only in the reported error type,
       // while status 4 uses a normal-styled title. Any other status leaves the texts null and
       // reports error type -1.
       switch (status)
       {
           case 2:
               title = Translator.getText(371);
               style = "VoiceDetailsDialogTitleFail";
               text = Translator.getText(870);
               reportErrorType = 1;
               break;
           case 3:
               title = Translator.getText(371);
               style = "VoiceDetailsDialogTitleFail";
               text = Translator.getText(870);
               reportErrorType = 2;
               break;
           case 4:
               title = Translator.getText(65);
               style = "VoiceDetailsDialogTitleNormal";
               text = Translator.getText(1557);
               reportErrorType = 3;
               break;
       }

       VoiceThemesReportsHandler.getInstance().sendReport(m_voiceNameId, 2, m_reportsActionOrigin, reportErrorType);
       ScreenManager.disposeDialog();

       // Command id 1 leads to actionPerformed, which navigates the same way as a successful
       // activation.
       Command cmd = new Command(Translator.getText(1247), 1);

       TMDialog dialog = new VoiceThemesDialog(title, style, text, null, cmd);
       dialog.setCommandListener(this);
       dialog.setTimeout(-1);
       dialog.show();
   }

    public void activateVoiceTheme()
    {
        m_activationHandler = new VoiceThemeActivationHandler(m_voiceNameId, m_voiceLanguage, this);
        m_activationHandler.execute();
        // Reported after execute returns; with an empty voice ID the listener callback has already
        // run by then.
        VoiceThemesReportsHandler.getInstance().sendReport(m_voiceNameId, 5, m_reportsActionOrigin);
    }

    // implement ActionListener
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Command command = evt.getCommand();
        int id = command.getId();
        // Id 0 comes from the downloading dialog's cancel command and stops the running sync; id 1
        // comes from the failure dialog's close command.
        if( id == 0 )
        {
            m_activationHandler.cancel();  
        }
        else if(id == 1)
        {
            ScreenManager.disposeDialog();
            if(IncaResourceManager.getInstance().getCustomization().isTrue("GO_TO_MAIN_MENU_AFTER_VOICE_THEME_DOWNLOAD_FINISH"))
            {
                AScreen hasNavigationScreen = ScreenManager.peek(529);
                if(hasNavigationScreen != null)
                    ScreenManager.popUntil(529, true);
                else Polaris.getInstance().popToHomeScreen(true);
            }
            else ScreenManager.pop(true);
        }

    }

    private void cancelBuyDialogAlarm()
    {
        if( m_alarmDisplayPurchased != null )
        {
            IncaTimer.cancelAlarm(m_alarmDisplayPurchased);
            m_alarmDisplayPurchased = null;
        }
    }

    public void launchDownloadingDialog()
    {
        if(!m_voiceNameId.equals(""))
        {
            ScreenManager.disposeDialog();
            int cancelDownloadKey = 1313;

            // Command id 0 sends the cancel button to actionPerformed, which cancels the
            // activation's sync.
            Command command = new Command( Translator.getText(cancelDownloadKey), 0);

            TMDialog dialog = new VoiceThemesDialog(Translator.getText(314), null, Translator.getText(636), command);
            dialog.setCommandListener(this);
            dialog.setTimeout(-1);
            dialog.show();
        }
    }

    public void launchPurchaseSuccessfulDialog()
    {
        if(!m_voiceNameId.equals(""))
        {
            TMDialog dialog = new VoiceThemesDialog( Translator.getText(88), "VoiceDetailsDialogGreenTitle", Translator.getText(138), null, null );
            dialog.setTimeout(-1);
            ScreenManager.showTop();
            dialog.show();

            // The customization value is in seconds and the alarm takes milliseconds, so 3 gives
            // 3000.
            int timeout = IncaResourceManager.getInstance().getCustomization().getInt("VOICE_THEME_BUY_SUCCESS_DIALOG_TIMEOUT_SECONDS") * 1000;
            m_alarmDisplayPurchased = IncaTimer.setAlarm(3, this, timeout);
        }
    }
}
