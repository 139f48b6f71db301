/*
 * A carousel entry with no images, selection frames or action of its own. init skips the parent
 * setup and only keeps the properties table, and the description and tooltip are a fixed name.
 */
package widgets;

import com.sun.lwuit.Image;

import java.util.Hashtable;
import java.util.Vector;

public class EmptyWidget extends CarouselWidget
{

	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
	 */
	public boolean init(Object app, Hashtable properties)
	{
		m_properties = properties;
		return true;
	}

	
	public int getAnchor()
	{
		return 0;
	}


	public String getDescription()
	{
		return "EmptyWidget"; 
	}

	public String getTooltip()
	{
		return "EmptyWidget";
	}

	public Image getFocusedImage()
	{
		return null;
	}

	public Image getDisabledImage()
	{
		return null;
	}

	public Vector getSelectionFrames()
	{
	    return null;
	}
	

	
	
}
