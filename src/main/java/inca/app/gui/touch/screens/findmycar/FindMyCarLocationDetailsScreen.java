/*
 * Shows the details of the saved car location by reusing the general location details screen. It
 * supplies its own template file name and forces the screen to reset each time it appears.
 */
package inca.app.gui.touch.screens.findmycar;

import bradavik.common.DeviceConst;
import bradavik.common.location.Location;
import bradavik.common.util.ResourceFiles;

import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;

import java.util.Hashtable;

public class FindMyCarLocationDetailsScreen extends LocationDetailsScreen 
{
	
    public FindMyCarLocationDetailsScreen()
	{
		super(Polaris.m_app, 593, ScreenManager.current());
		m_editComponentsBindKeysHash = new Hashtable();
		m_receivedWeatherDataStructs = null;
	}
	
	protected String getBinaryTemplatePath(Location loc)
	{		
		m_templateNameForAudit = "fmc_loct";
		String binaryFileName = m_templateNameForAudit + ".bin";		
		// A wide-layout variant, prefixed with "w_", is used only in landscape on devices that are
		// not small, and only if that resource file exists; otherwise the plain name is returned.
		if (!isPortraitDisplay() && !DeviceConst.IS_SMALL_DEVICE)
		{
			String tempBinName = "w_" + binaryFileName;
			if (ResourceFiles.getFile(tempBinName, 0) != null)
				binaryFileName = tempBinName;
		}
		return binaryFileName;
	}
	
	public void onShowScreen()
	{
		// The reset is requested before the base class shows the screen, so each appearance is
		// built from the current location.
		super.resetScreenOnNextShow();
		super.onShowScreen();
	}
}
