/*
 * A minimal widget that keeps the app, a description and one image read from the init properties;
 * the same image serves both focused and disabled states, and init always reports the widget
 * available.
 */
package widgets;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;

import java.util.Hashtable;
import java.util.Vector;

public class BaseWidget extends Widget {
	protected Polaris m_app ; 
	
	private String m_description;
	private Image m_image;

	public boolean init(Object app,Hashtable properties)
	{
		m_app = (Polaris)app ;
		m_description = (String) properties.get("DESC");

		String image = (String) properties.get("IMAGE") ; 	
		// Without IMAGE the image stays null, so both image getters return null.
		if (image!=null)
			m_image = getImage(image + ".png",true);
		
		return true;		
	} 
	
	public int getAnchor()	{
		return 0;
	}
	
	public String getDescription()	{
		return m_description ;
	}
	
	public String getTooltip()	{
		return null ;
	}
	
	public Image getFocusedImage()	{
		return m_image;
	}
	
	public Image getDisabledImage()	{
		return m_image ;
	}
	
	public Vector getSelectionFrames()	{
		return null;
	}

}
