/*
 * Builds a settings screen with a checkbox that turns speed-limit display on or off, a button that
 * opens a popup of tolerance values, and a checkbox for the notification sound. The controls only
 * hold the user's choices until the back command (id 1007) runs. At that point
 * submitSettingsChange compares each control with AppSettings under m_rmsLock, writes only the
 * values that changed, sends reports for display and tolerance changes, and flags a save before
 * the screen is popped. While the popup is open, m_toleranceTogglePopupActive routes the back
 * command to the popup first and makes a resize show the popup again.
 */
package inca.app.gui.touch.screens.userSettings;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.IPopupListener;
import inca.app.gui.touch.screens.misc.MultiOptionPopup;
import inca.app.handlers.SpeedLimitReportsHandler;
import inca.app.storage.AppSettings;

import java.util.Vector;

public class SpeedLimitSettingsScreen extends BaseScreen implements IPopupListener
{
  private CheckBoxTouch m_displaySpeedLimit;
  private CheckBoxTouch m_playSpeedLimitNotificationSound;
  private MultiOptionPopup m_speedLimitToleranceTogglePopup;
  /**
   * True from the moment the tolerance button opens the popup until popupConsumed runs.
   */
  private boolean m_toleranceTogglePopupActive = false;

  public SpeedLimitSettingsScreen()
  {
    super(Polaris.m_app, 601);

    initGui();
  }

  private void initGui()
  {
    setTitle(Translator.getText(1758), new Command(null, 1007));
    setUIID("SettingScreen");

    ScrollableContainer centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
    setContentPane(centralComponent);
    centralComponent.setScrollable(true);
    centralComponent.setIsScrollVisible(true);
    centralComponent.setSmoothScrolling(true);
    centralComponent.setScrollableX(false);

    TMLabel dummySectionTitle = new TMLabel(" ");
    dummySectionTitle.setUIID("SettingScreenTitleGroupLabel");
    centralComponent.addComponent(dummySectionTitle);

    // group - speed limit settings
    Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    {
      // Display speed limit
      m_displaySpeedLimit = SettingsScreen.createChkBox(Translator.getText(834), AppSettings.s_displaySpeedLimit);
      m_displaySpeedLimit.addActionListener(new DisplaySpeedLimitCheckboxListener(this));
      cont.addComponent(m_displaySpeedLimit);
      // Building this button also creates m_speedLimitToleranceTogglePopup, so this call must come
      // before the setEnabled on the popup just below, which would otherwise hit a null field.
      cont.addComponent(createToleranceMultiOptionBtn());

      m_speedLimitToleranceTogglePopup.setEnabled(AppSettings.s_displaySpeedLimit);

      // Speed limit notification sound.
      m_playSpeedLimitNotificationSound = SettingsScreen.createChkBox(Translator.getText(170), AppSettings.s_notifySpeedLimit);
      // The tolerance popup and the sound checkbox start enabled only when speed-limit display is
      // on, which matches what the checkbox listener does later.
      m_playSpeedLimitNotificationSound.setEnabled(AppSettings.s_displaySpeedLimit);
      cont.addComponent(m_playSpeedLimitNotificationSound);
    }
    Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(cont, "SettingsButtonGroupBox");
    centralComponent.addComponent(groupContainer);
  }

  /////////////////////////////////////////// speed limit tolerance popup
  private ExTouchButton createToleranceMultiOptionBtn()
  {
    String units;
    // When s_units is 0 one unit label is used, and any other value selects the other label.
    if (AppSettings.s_units == 0)
    {
      units = Translator.getText(1660);
    }
    else
    {
      units = Translator.getText(1095);
    }

    ExTouchButton touchBtn = new ExTouchButton(new Command(null, 1008), this, "SettingScreenBtn");

    Vector toleranceValues = new Vector();
    int toleranceValuesArray[] = AppSettings.getSpeedLimitToleranceValues();

    // Each value becomes "value units", so {5, 10} gives "5 U" and "10 U". The list keeps the
    // array order, so a popup index is the same as the index stored in s_speedLimitToleranceIndex.
    for (int i = 0; i < toleranceValuesArray.length; i++)
    {
      int value = toleranceValuesArray[i];
      toleranceValues.addElement(String.valueOf(value) + " " + units);
    }

    // Create the tolerance options popup
    m_speedLimitToleranceTogglePopup = new MultiOptionPopup(toleranceValues, AppSettings.s_speedLimitToleranceIndex, this);
    m_speedLimitToleranceTogglePopup.setBtnBelongToThisPopup(touchBtn);
    // Text index 1 holds the current tolerance, and popupConsumed later overwrites that slot with
    // the chosen string.
    touchBtn.setText(2, Translator.getText(1542), 1, 1);
    String speedLimitTolerance;
    speedLimitTolerance = AppSettings.getSpeedLimitToleranceValue() + " " + units;
    touchBtn.setText(1, speedLimitTolerance, 1, 1);
    touchBtn.setContentFromStyle(4);

    return touchBtn;
  }

  /////////////////////////////////////////////////////////////////////////////////// Commands ////////////////////////////////////////////////////////////////////////////////
  
  public void actionPerformed(ActionEvent evt)
  {
    if (!evt.isConsumed())
    {
      int cmdId = evt.getCommand().getId();
    
      switch (cmdId)
      {
        // Back command. If the popup is tracked as open and is visible, it gets the event first.
        // If the popup consumes it, only the popup closes and the screen stays.
        case 1007:
          if (m_toleranceTogglePopupActive)
          {
            if (m_speedLimitToleranceTogglePopup.isVisible())
            {
              m_speedLimitToleranceTogglePopup.actionPerformed(evt);
              if (evt.isConsumed())
              {
                break;
              }
            }
          }
          setIsBack(true);
          submitSettingsChange();
          ScreenManager.pop(true);
          break;
          
        case 1008:
          // The popup is shown with 1007, the same id this screen handles as back.
          m_speedLimitToleranceTogglePopup.showPopup(this, 1007);
          m_toleranceTogglePopupActive = true;
          break;                    
      }
    }
  }

  /**
   * Each setting is written only when its control differs from the stored value, so an unchanged
   * screen sends no reports and leaves m_bNeedSave untouched.
   */
  protected void submitSettingsChange()
  {
    synchronized (AppSettings.m_rmsLock)
    {      
      // Display speed limit
      if (m_displaySpeedLimit.isChecked() != AppSettings.s_displaySpeedLimit)
      {
        AppSettings.s_displaySpeedLimit = m_displaySpeedLimit.isChecked();
        SpeedLimitReportsHandler.getInstance().sendSpeedLimitEnabledReport(AppSettings.s_displaySpeedLimit);
        AppSettings.m_bNeedSave = true;
      }        

      if (m_playSpeedLimitNotificationSound.isChecked() != AppSettings.s_notifySpeedLimit)
      {
        AppSettings.s_notifySpeedLimit = m_playSpeedLimitNotificationSound.isChecked();
        AppSettings.m_bNeedSave = true;
      }        

      // Speed limit tolerance
      int toleranceSelectedIndex = m_speedLimitToleranceTogglePopup.getSelectedIndex();
      if (toleranceSelectedIndex != AppSettings.s_speedLimitToleranceIndex)
      {
        // The index is stored before the report is sent, so getSpeedLimitToleranceValue reports
        // the newly chosen tolerance.
        AppSettings.s_speedLimitToleranceIndex = toleranceSelectedIndex;
        SpeedLimitReportsHandler.getInstance().sendSpeedLimitToleranceReport(AppSettings.getSpeedLimitToleranceValue());
        AppSettings.m_bNeedSave = true;
      }        
    }
  }  

  /**
   * Static nested listener that holds the screen and reads its private controls, which the
   * enclosing class allows.
   */
  static class DisplaySpeedLimitCheckboxListener implements ActionListener
  {
    private SpeedLimitSettingsScreen parent;

    public DisplaySpeedLimitCheckboxListener(SpeedLimitSettingsScreen parent)
    {
      this.parent = parent;
    }

    /**
     * Only the enabled state changes; checked states stay as they are, and submitSettingsChange
     * still saves the sound checkbox even while it is disabled.
     */
    public void actionPerformed(ActionEvent evt)
    {
      boolean speedLimitEnabled = parent.m_displaySpeedLimit.isChecked();
      parent.m_speedLimitToleranceTogglePopup.setEnabled(speedLimitEnabled);
      parent.m_playSpeedLimitNotificationSound.setEnabled(speedLimitEnabled);
    }
  }

  /**
   * Closes the popup and clears the active flag. The button text is updated only when an index is
   * selected, and the setting itself waits for submitSettingsChange.
   */
  public void popupConsumed(MultiOptionPopup popup, boolean isBack)
  {
    removePopup();
    m_toleranceTogglePopupActive = false;

    if (popup.getSelectedIndex() != -1)
    {
      ExTouchButton touchBtn = popup.getBtnBelongToThisPopup();
      touchBtn.setText(1, popup.getSelectedString(), 1, 1);
    }    
  }

  public void sizeChanged(int w, int h)
  {
    super.sizeChanged(w, h);
    
    // After a resize the open popup is shown again so it is laid out for the new size.
    if (m_toleranceTogglePopupActive)
    {
      m_speedLimitToleranceTogglePopup.showPopup(this, 1007);
      m_toleranceTogglePopupActive = true;
    }
  }
}
