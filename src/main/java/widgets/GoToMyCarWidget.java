/*
 * Opens the details screen for the saved car location, or shows a message dialog when no location
 * is saved. init keeps the app and the description, and loads one image twice from the IMAGE
 * prefix, so the focused and disabled states show the same picture.
 */
package widgets;

import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.findmycar.FindMyCarLocationDetailsScreen;
import inca.engines.widgets.findmycar.FindMyCarEngine;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  This widget goes to my car 
 */
public class GoToMyCarWidget extends Widget
{

	private Polaris m_app;
	private String m_imgPrefix;
	private Image m_imageFocus;
	private Image m_imageNonFocus;
	private String m_desc;
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
	 */
	public boolean init(Object app, Hashtable properties)
	{
	
		m_app = (Polaris) app;
		
		m_desc = (String) properties.get("DESC");
			
		m_imgPrefix = (String) properties.get("IMAGE");
		m_imageFocus = getImage(m_imgPrefix + ".png", true);
		m_imageNonFocus = getImage(m_imgPrefix + ".png", true);
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#execute()
	 */
	public boolean execute()
	{		
		 // A null car location from the repository means nothing is saved, so only the dialog is
		 // shown.
		 if(m_app.m_locationRepository.getMyCarLocation() == null){
			 TMDialog dialog = new TMDialog(Translator.getText(724), false);
			 dialog.show();
		 }
		 else
		 {
			 m_app.m_locationRepository.getMyCarLocation();
			 FindMyCarLocationDetailsScreen fmcLocDet = (FindMyCarLocationDetailsScreen) m_app.getScreen(593);
			 // The same id fetches the screen and is recorded as the starting screen, and the
			 // recording happens before the screen is shown.
			 FindMyCarEngine.getInstance().setStartingScreenId(593);
			 fmcLocDet.show(m_app.m_locationRepository.getMyCarLocation());
		 }
		
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getAnchor()
	 */
	public int getAnchor()
	{
		return 0;
	}
	
 
	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getDescription()
	 */
	public String getDescription()
	{
		return m_desc;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getFocusedImage()
	 */
	public Image getFocusedImage()
	{
		return m_imageFocus;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getDisabledImage()
	 */
	public Image getDisabledImage()
	{
		return m_imageNonFocus;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getSelectionFrames()
	 */
	public Vector getSelectionFrames()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getTooltip ()
	 */
	public String getTooltip()
	{
		return null;
	}

}
