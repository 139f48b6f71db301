/*
 * Builds an informational screen from a binary template, filling its placeholders with the app
 * version, the build number, a second app version string and the stored id. Landscape layouts on
 * larger devices use the w_ template, and fall back to the standard one when that loads empty.
 * Hiding the screen calls hideSearchControl(false) on the main screen when that screen is on the
 * stack.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.DeviceConst;
import bradavik.common.component.ContainerNode;

import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.storage.AppSettings;

import java.util.Hashtable;

public class AboutScreen extends ADynamicTemplateScreen{

	public AboutScreen() {
		super(Polaris.m_app, 549, ScreenManager.current());
		initializeScreenContent();
	}

	protected void initializeScreenContent(){
		// The table is filled only once, so later calls keep the first values. The build number
		// gets a "b" prefix, e.g. 42 becomes "b42".
		if (m_dynamicDataHashtable==null){
			m_dynamicDataHashtable = new Hashtable();
			m_dynamicDataHashtable.put("Version", AppSettings.V_appVersion);
	        m_dynamicDataHashtable.put( "Build", "b"+AppSettings.V_buildNumber);
			m_dynamicDataHashtable.put( "OrangeVersionNumber", m_app.getOrangeAppVersion());
	        m_dynamicDataHashtable.put("SerialNumber", ""+AppSettings.s_rmsID );
		}
		ContainerNode contNode = loadContainerNodeFromBinary(getFileName());
		if (contNode.isEmptyContainerNode()) {
			// can not load the portrait or w_ file, use standard template file as default
			contNode = loadContainerNodeFromBinary("TNabout.bin");
		}
		initScreenComponents(contNode);		
		setFixedSelection();
	}

	private String getFileName() {
		if (isPortraitDisplay() == true || DeviceConst.IS_SMALL_DEVICE == true) {
			return "TNabout.bin";
		} else {
			return "w_TNabout.bin";
		}
	}

	public void onHideScreen() {
		super.onHideScreen();
		AScreen scrn = ScreenManager.peek(501);
		if (scrn != null) {
			((MainScreen) scrn).hideSearchControl(false);
		}
	}
}
