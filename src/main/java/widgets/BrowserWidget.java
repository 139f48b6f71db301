/*
 * A carousel entry that opens a configured URL through the app's URL connection when executed. It
 * extends CarouselWidget but overrides execute, so it never swaps in a nested carousel.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;

import java.util.Hashtable;
import java.util.Vector;

public class BrowserWidget extends CarouselWidget
{
	private String  m_imgPrefix  ;
	private Image   m_imageFocus  ;

	private String m_URL;
	private String m_description ;

	private Image m_imageNonFocus;
	
	
	/**
	 * Reads IMAGE rather than IMAGE_PREFIX and does not call super.init, so the carousel timeout
	 * and provider check are never set up. Always reports available.
	 */
	public boolean init(Object app,Hashtable properties)  {

		m_app = (Polaris)app ;
		m_properties = properties;

		m_URL = (String) properties.get("URL");
		m_description = (String) properties.get("DESC");

		m_imgPrefix = (String)properties.get("IMAGE"); 	

		m_imageFocus = getImage(m_imgPrefix + ".png",true);
		m_imageNonFocus = Images.NULL_IMAGE ;
		
		return true ;
	} 
	
	public int getAnchor() {
		return 0;
	}
	
	public String getDescription() {
		return m_description ;
	}

	public Image getDisabledImage()	{
		return m_imageNonFocus ;
	}

	public Image getFocusedImage() {
		return m_imageFocus ;
	}

	public Vector getSelectionFrames() {
		// Selection frames are built from the IMAGE prefix, where the parent returns null.
		return Widget.createImagesVector(this,m_imgPrefix);
	}

	public String getTooltip() {
		return null ;
	}

	public boolean execute()
	{ 
		((Polaris)m_app).makeURLConnection(m_URL,Translator.getText(1713) ,true);
		return false ;
	}
}
