/*
 * Shows a server-selection screen whose combo box lists the names in UserConst.SERVER_URLS. That
 * array is read as triples, with the name at i*3 and the navigation URL at i*3+1. Approve (1007)
 * turns the three "force" checkboxes into customization overrides and stores the chosen navigation
 * URL and a derived help URL under m_rmsLock. It then clears s_showUrlSelectionScreen, pops the
 * screen and calls selectUrl, which starts one thread running m_app.finishBasicInit. Exit (1008)
 * quits at once. The static helpers map between server names and URLs in the same triple layout.
 */
package inca.app.gui.touch.screens.userSettings;

import bradavik.common.UserConst;
import bradavik.common.util.Params;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMComboBox;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.WebControlScreen;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Vector;

public class UrlSelectionScreen extends BaseScreen implements Runnable
{
  private TMComboBox m_url;
  private TMComboBox m_enforceLang;
  private CheckBoxTouch m_useVirtualGateway;
  private TMSprite m_waitSprite;
  private ExTouchButton m_okButton = null;
  private ExTouchButton m_exitButton = null;
            
  /**
   * Guards selectUrl so the init thread starts once per screen instance.
   */
  private boolean m_alreadySelected = false;
  
  private CheckBoxTouch m_forceUsingHomescreen;
  private CheckBoxTouch m_forceUsingNewLogin;
  private CheckBoxTouch m_forceUsingNewSearch;
  
  public UrlSelectionScreen()
  {    
    super(Polaris.m_app, 577);

    m_bAddBackToHomeCommand = false;
    
    setLayout(new BorderLayout());
    setUIID("SettingScreen");
    setTitle("URL Selection", false, "TopBarBackBtn");
    addComponent(BorderLayout.CENTER, getCenterContainer());
    addComponent(BorderLayout.SOUTH, getButtonsContainer());
  }

  private Container getCenterContainer()
  {
    ScrollableContainer centerContainer = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
        
    centerContainer.addComponent(getGroupTitle("Server"));
    
    // group - Server
    Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    {
      m_useVirtualGateway = new CheckBoxTouch();
      m_useVirtualGateway.setText("Use Virtual GateWay", 2);
      m_useVirtualGateway.setChecked(false);
      container.addComponent(m_useVirtualGateway);
      
      Vector serversVector = new Vector();
      // Steps through the triples and collects only the names; a length of 6 gives i = 0 and 1, so
      // the names come from indexes 0 and 3.
      for (int i = 0; (i * 3) < UserConst.SERVER_URLS.length; i++)
      {
        serversVector.addElement(UserConst.SERVER_URLS[i * 3]);
      }

      m_url = new TMComboBox(serversVector, (byte) 1);
      m_url.setRTL(false);
      m_url.setInstructionText("select url");      
      // Starting with no selection means Approve does nothing until the user picks a server,
      // because of the selIndex > -1 check.
      m_url.getModel().setSelectedIndex(-1);
      container.addComponent(m_url);
      
      
      // The language combo is created only for one PROJECT_NAME value; otherwise m_enforceLang
      // stays null, which the Approve handler checks.
      if(IncaResourceManager.getInstance().getCustomization().getCustomizationField("PROJECT_NAME").equals("orange_group")){
        Vector langsVector = new Vector();
        for (int i = 0; i < UserConst.LANGUAGES.length; i++)
        {
          langsVector.addElement(UserConst.LANGUAGES[i]);
        }

        m_enforceLang = new TMComboBox(langsVector, (byte) 1);
        m_enforceLang.setRTL(false);
        m_enforceLang.setInstructionText("select language");      
        container.addComponent(m_enforceLang);
      }
      
      // The three force options all default to checked.
      m_forceUsingHomescreen = new CheckBoxTouch();
      m_forceUsingHomescreen.setText("Force using Homescreen", 2);
      m_forceUsingHomescreen.setChecked(true);
      container.addComponent(m_forceUsingHomescreen);
      
      m_forceUsingNewLogin = new CheckBoxTouch();
      m_forceUsingNewLogin.setText("Force using new login", 2);
      m_forceUsingNewLogin.setChecked(true);
      container.addComponent(m_forceUsingNewLogin);
      
      m_forceUsingNewSearch = new CheckBoxTouch();
      m_forceUsingNewSearch.setText("Force using new search", 2);
      m_forceUsingNewSearch.setChecked(true);
      container.addComponent(m_forceUsingNewSearch);
      
      
    }
    centerContainer.addComponent(TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, "SettingsButtonGroupBox"));
    
    return centerContainer;
  }
    
  /**
   * Builds the approve and exit buttons together with the wait sprite.
   */
  private Container getButtonsContainer()
  {
    // One row with two equal cells, one for Approve and one for Exit.
    Container buttonsContainer = new Container(new GridLayout(1, 2));// create buttons container
    buttonsContainer.setUIID("DisclaimerButtonsPane");

    // approve button
    m_okButton = new ExTouchButton(new TMCommand("Approve", 1007), this, "DisclaimerScreenBtn");
    m_okButton.setText(2, "Approve", 1);
    buttonsContainer.addComponent(m_okButton);

    // exit button
    m_exitButton = new ExTouchButton(new TMCommand("Exit", 1008), this, "DisclaimerScreenBtn");
    m_exitButton.setText(2, "Exit", 1);
    buttonsContainer.addComponent(m_exitButton);

    // Hidden until Approve shows it and starts the animation.
    m_waitSprite = new TMSprite(1);
    m_waitSprite.setVisible(false);

    Container bottom = new Container(new BorderLayout());
    bottom.addComponent(BorderLayout.NORTH, m_waitSprite);
    bottom.addComponent(BorderLayout.SOUTH, buttonsContainer);

    return bottom;
  }  
 
  public void actionPerformed(ActionEvent evt)
  {
    super.actionPerformed(evt);

    if (!evt.isConsumed())
    {
      String navUrl;
      String helpUrl;
      int selIndex;
      
      switch (evt.getCommand().getId())
      {
        case 1007:
          selIndex = m_url.getModel().getSelectedIndex();

          if ((selIndex > -1))
          {
            // Combo index k selects URL index k*3+1; for example k = 2 reads index 7.
            navUrl = UserConst.SERVER_URLS[selIndex * 3 + 1];
            helpUrl = null;
            
            // in case we are using virtual gateway - we have an assumption on the search url - it always should be
            // ..../handset/...
            if (navUrl != null && navUrl.indexOf("handset") != -1)
            {
              // Keeps everything before "handset" and appends "gethelp", so "root/handset/api"
              // becomes "root/gethelp".
              helpUrl = navUrl.substring(0, navUrl.indexOf("handset")) + "gethelp";
            }
            
            if (m_useVirtualGateway.isChecked())
            {
              // Rewrites "root/handset/api" to "root/redirect". isUsingVirtualGateway later
              // recognises that form by its "redirect" suffix.
              navUrl  = navUrl.substring(0, navUrl.indexOf("handset")) + "redirect";
            }
            
            if (navUrl != null)
            {
              
              // The overrides are applied before the URL is saved and outside the lock. The
              // homescreen option sets two fields together.
              if(m_forceUsingHomescreen.isChecked()){
                AppSettings.setCustomizationOverrideField("USE_HOME_SCREEN", "true");
                AppSettings.setCustomizationOverrideField("SHOW_SEARCH_ON_MAP_BUTTON", "true");
              }else{
                AppSettings.setCustomizationOverrideField("USE_HOME_SCREEN", "false");
                AppSettings.setCustomizationOverrideField("SHOW_SEARCH_ON_MAP_BUTTON", "false");
              }
              
              if(m_forceUsingNewLogin.isChecked()){
                AppSettings.setCustomizationOverrideField("USE_QUICK_STARTUP", "true");
                Params.m_UseNewLoginProtocols = true;
              }else{
                AppSettings.setCustomizationOverrideField("USE_QUICK_STARTUP", "false");
                Params.m_UseNewLoginProtocols = false;
              }
              
              if(m_forceUsingNewSearch.isChecked()){
                AppSettings.setCustomizationOverrideField("USE_NEW_SEARCH", "true");                
              }else{
                AppSettings.setCustomizationOverrideField("USE_NEW_SEARCH", "false");
              }
              
              synchronized (AppSettings.m_rmsLock)
              {
                AppSettings.s_navServerUrl = navUrl;
                // If no help URL could be derived, the stored help URL is kept.
                AppSettings.V_helpServerUrl = (helpUrl != null ? helpUrl : AppSettings.V_helpServerUrl);                
                AppSettings.s_showUrlSelectionScreen = false;
                AppSettings.m_bNeedSave = true;
              }
              
              // The screen is popped before its controls are disabled; onShowScreen enables them
              // again if the screen returns.
              ScreenManager.pop(true);

              m_url.setEnabled(false);
              m_okButton.setEnabled(false);

              if (m_exitButton != null)
              {
                m_exitButton.setEnabled(false);
              }              
    
              selectUrl();              
            }
            // The language combo was filled in LANGUAGES order, so its selected index reads the
            // matching entry directly.
            if(m_enforceLang!=null && m_enforceLang.getModel().getSelectedIndex() >-1){
              String lang = UserConst.LANGUAGES[m_enforceLang.getModel().getSelectedIndex()];
              m_app.setEnforceLanguage(lang);
            }
            
            // Whenever a server is chosen, Approve stays disabled and the wait sprite runs while
            // initialization continues on the thread.
            m_okButton.setEnabled(false);
            m_waitSprite.setVisible(true);
            m_waitSprite.startAnimation(true);
          }
          break;

        case 1008:
          // quit midlet
          m_app.exitImmediate(false);
          break;
          
        case 1009:
          ((WebControlScreen)m_app.getScreen(599)).show("Server Test", "http://servertest.example/servertest/");          
          break;          
        default:
          // Unknown commands return without being consumed, so other handlers can still see them.
          return;
      }      
    
      evt.consume();
    } 
  }
  
  public void onShowScreen()
  {
    super.onShowScreen();
    
    m_url.setEnabled(true);
    m_okButton.setEnabled(true);

    if (m_exitButton != null)
    {
      m_exitButton.setEnabled(true);
    }
  }  
    
  public static String getServerNameAcordingToUrl(String url)
  {
    String serverName;
    // Drops the last path segment and then returns the first server whose URL starts with that
    // prefix. "root/redirect" becomes "root", which matches "root/handset/api". Returns "" when
    // nothing matches.
    url = url.substring(0, url.lastIndexOf('/'));
    for (int i = 0; (i * 3) < UserConst.SERVER_URLS.length; i++)
    {
      serverName = UserConst.SERVER_URLS[i * 3];
      String serverUrl = UserConst.SERVER_URLS[i * 3 + 1];
      if (serverUrl.startsWith(url))
      {
        return serverName;        
      }
    }
    return "";
  }

  /**
   * The name comparison ignores case, and the first matching triple wins; returns "" when no name
   * matches.
   */
  public static String getServerUrlAcordingToServerName(String name)
  {
    String serverUrl;
    for (int i = 0; (i * 3) < UserConst.SERVER_URLS.length; i++)
    {
      String serverName = UserConst.SERVER_URLS[i * 3];
      serverUrl = UserConst.SERVER_URLS[i * 3 + 1];
      
      if (serverName.equalsIgnoreCase(name))
      {
        return serverUrl;        
      }
    }
    return "";
  }

  public static boolean isUsingVirtualGateway(String url)
  {
    return url.endsWith("redirect");
  }
  
  /**
   * Synchronization together with m_alreadySelected makes sure that repeated calls start at most
   * one thread.
   */
  public synchronized void selectUrl()
  {
    if(!m_alreadySelected)
    {
      m_alreadySelected = true;
      Thread thread = new Thread(this);
      thread.start();
    }
  }
  
  /**
   * Runs finishBasicInit on the new thread, so actionPerformed returns while initialization goes
   * on.
   */
  public void run()
  {
    m_app.finishBasicInit();    
  }

  private TMLabel getGroupTitle(String titleName)
  {
    TMLabel title = new TMLabel(titleName);
    title.setRTL(false);
    title.setAlignment(Component.CENTER);
    title.setUIID("SettingScreenTitleGroupLabel");
    // This later call replaces the CENTER alignment set above, so the title ends up left aligned.
    title.setAlignment(Component.LEFT);
     
    return title;
  }
}
