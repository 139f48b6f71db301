/*
 * Screen whose layout comes from binary templates named by the caller, one for portrait and one
 * for landscape, filled from a caller-supplied property table. initialize stores the names and
 * data and builds the content at once.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.DeviceConst;
import bradavik.common.component.ContainerNode;

import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;

import java.util.Hashtable;

public class SimpleDynamicTemplateScreen extends ADynamicTemplateScreen {

  private String m_portraitTemplateName;
  private String m_landscapeTemplateName;

  public SimpleDynamicTemplateScreen(){
    super(Polaris.m_app, 598, ScreenManager.current());          
  } 

  public boolean initialize(String portraitTemplateName, String landscapeTemplateName, Hashtable properties) {

      // Null names become empty strings so getFileName always yields a String.
      m_portraitTemplateName = (portraitTemplateName == null) ? "" : portraitTemplateName;
      m_landscapeTemplateName = (landscapeTemplateName == null) ? "" : landscapeTemplateName;
      // The inherited dynamic-data table is replaced outright; passing null leaves the screen with
      // no data.
      m_dynamicDataHashtable = properties;

      initializeScreenContent();
      return true;

  }

  protected void initializeScreenContent()
  {
      ContainerNode node = loadContainerNodeFromBinary(getFileName());
      // If the template for the current orientation loads empty, the portrait template is used
      // instead.
      if (node.isEmptyContainerNode()) {
          node = loadContainerNodeFromBinary(m_portraitTemplateName);
      }
    initScreenComponents(node);
    setFixedSelection();
  }

  private String getFileName() {
      // Small devices always use the portrait template, whatever the orientation.
      return ((isPortraitDisplay() || DeviceConst.IS_SMALL_DEVICE) ? m_portraitTemplateName : m_landscapeTemplateName);
  }
}
