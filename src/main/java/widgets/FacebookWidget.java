/*
 * A widget that opens the Facebook post screen through the handler singleton. init takes the
 * focused image from IMAGE and the description from DESC. The disabled state uses
 * Images.NULL_IMAGE, and the widget has no selection frames or tooltip.
 */
package widgets;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.Widget;

import inca.app.handlers.FacebookHandler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This widget opens the Facebook post screen
 */
public class FacebookWidget extends Widget
{
	private Image m_imageFocus;
	private Image m_imageNonFocus;
	private String m_description;
	
	
	/** 
	 * Initialize the widget
	 */
	@Override
	public boolean init(Object app, Hashtable properties)
	{
		
		// The file name is the IMAGE value plus .png, so a missing property gives the name
		// "null.png".
		m_imageFocus = getImage((String)properties.get("IMAGE") +".png", true);
		m_imageNonFocus = Images.NULL_IMAGE;
		m_description = (String) properties.get("DESC");
		return true;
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
		return m_description;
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

	/*
	 * (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#execute()
	 */
	public boolean execute()
	{
		FacebookHandler.getInstance().openPostScreen(true, null, 0, 2, true, null);
		return false;
	}
}
