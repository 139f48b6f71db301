/*
 * An empty settings-styled screen that hosts the language popup and listens for it to close. show
 * records the caller and opens the popup before showing the screen itself.
 */
package inca.app.gui.touch.screens.userSettings;

import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;

public class LanguageDummyScreen extends BaseScreen implements LanguageScreenListener
{
	private boolean m_calledFromSettings;

    public LanguageDummyScreen()
    {
    	super(Polaris.m_app,565);
  	    setUIID("SettingScreen");
    }
   
    protected String[] getLayersPriorities() {
    	String [] layerArr = {"Center", "Notification", "Header", "Tooltip", "Widget", "Carousel", "Banner", "PopUp", "Dialog", "CustLayer"};
    	return layerArr;
    }

    public void show(boolean calledFromSettings)
	{
    	m_calledFromSettings = calledFromSettings;
    	showLangPopUp();
    	super.show();
	}

	private void showLangPopUp()
	{
		LanguagePopupHandler langHandler = new LanguagePopupHandler();
		langHandler.showPopup(this, m_calledFromSettings);
		langHandler.addListener(this);
	}

	public void onScreenClose()
	{
		if (m_calledFromSettings){
			setIsBack(true);
			ScreenManager.pop(true);
		}
		else
		{
			showLangPopUp();
		}
	}
}
