/*
 * Support screen built from a dynamic template, with the device serial number as its only data.
 * Its content loads in the constructor, choosing a wide template in landscape and falling back to
 * the portrait one. Hiding it restores the main screen's search control, and the device call key
 * dials the screen's phone number.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.DeviceConst;
import bradavik.common.component.ContainerNode;
import bradavik.common.util.Translator;

import com.sun.lwuit.Display;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.storage.AppSettings;

import java.util.Hashtable;

public class SupportScreen extends ADynamicTemplateScreen
{
  public SupportScreen() {
    super(Polaris.m_app, 550, ScreenManager.current());          
    initializeScreenContent();
  } 

  protected void initializeScreenContent()
  {
    // The table is created only once; a table that already exists is reused unchanged.
    if (m_dynamicDataHashtable == null) {
        m_dynamicDataHashtable = new Hashtable();
        m_dynamicDataHashtable.put("SerialNumber", ""+AppSettings.s_rmsID);
    }
    
    ContainerNode contNode = loadContainerNodeFromBinary(getFileName());
    // An empty wide template falls back to the portrait template.
    if (contNode.isEmptyContainerNode()) {
        contNode = loadContainerNodeFromBinary("TNsupport.bin");
    }
    initScreenComponents(contNode);

    setFixedSelection();
  }

  public void onHideScreen() {

      super.onHideScreen();

      // The main screen is looked up by id and cast to MainScreen, so any other screen type at
      // that id would fail with ClassCastException.
      AScreen scrn = ScreenManager.peek(501);
      if (scrn != null) {
          ((MainScreen)scrn).hideSearchControl(false);
      }

  }

private String getFileName() {
    // Small devices always get the portrait template.
    return ((isPortraitDisplay() || DeviceConst.IS_SMALL_DEVICE) ? "TNsupport.bin" : "w_TNsupport.bin");
}


public void keyReleased(int keyCode) {
    // Only the call key dials; every other key goes to the parent handling.
    if (keyCode == Display.getInstance().getCallKeyCode()) {
        m_app.m_sysServices.makePhoneCall(m_phoneNumber, Translator.getText(300));
    } else {
        super.keyReleased(keyCode);
    }
  }


}
