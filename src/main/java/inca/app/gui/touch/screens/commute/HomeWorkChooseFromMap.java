package inca.app.gui.touch.screens.commute;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.interfaces.IDefineHomeWorkListener;

/**
 *	Screen that defines a map for choosing home/work location from         
 */

public class HomeWorkChooseFromMap extends AMapScreen 
{
	
	/**Interface that recieves the result of the chosen location*/
	private IDefineHomeWorkListener m_locationDefinedListener;
	
	/**The type of the screen, Can be home or work*/
	private int m_homeWorkScreenType;
	
	/**
	 * Map screen where a tap reports the chosen location to the listener.
	 */
	public HomeWorkChooseFromMap()
	{
		super( Polaris.m_app  , 606);
		m_mapComp.setInterActiveMode((byte) 2,false);
		m_mapComp.setMapType((byte) 1);
	}
	
	/**
	 * Set the interface that recieves the result of the chosen location
	 * @param listener the interface that recieves the result of the chosen location
	 */
	public void setLocationDefinedListener(IDefineHomeWorkListener listener)
	{
		m_locationDefinedListener = listener;
	}
	
	/**
	 * sets the type of the map screen. can be home or work
	 * @param homeWorkScreenTtype the type of the map screen.
	 */
	public void setHomeWorkScreenParameters(int homeWorkScreenTtype)
	{
		// The type values follow HomeWorkDefineScreen: 1 and 2 are initial home and work, 3 and 4
		// are editing. Any other value leaves the title empty.
		m_homeWorkScreenType = homeWorkScreenTtype;
		
		String title = "";
		switch(m_homeWorkScreenType)
		{
		case 1:
			title = Translator.getText(1643);
			break;
		case 2:
			title = Translator.getText(1644);
			break;
		case 3:
			title = Translator.getText(672);
			break;
		case 4:
			title = Translator.getText(811);
			break;
		};
		
		// Command 100059 on the title is handled in actionPerformed to pop this screen.
		setTitle(title , new Command(null , 100059));
	}

	@Override
	public void actionPerformed(ActionEvent evt) 
	{
		// The base class runs first, and if it consumes the event the local handling is skipped.
		super.actionPerformed(evt);
		
		if(!evt.isConsumed())
		{	
			int commandId = evt.getCommand().getId();
			
			switch(commandId)
			{	
			case 100059:
			{
				ScreenManager.pop(true);
				break;
			}
			}
		}
	}
	
	@Override
	public boolean onMapTap(Location loc, boolean confirmed)
	{
		boolean result = false;
		
		// Any existing location bubble is removed on every tap, even a null one.
		removeLocBubble(true,true);
		
		if(loc != null)
		{
			// Type 20 locations get the default map-tap handling. Any other location goes to the
			// listener, and the method returns false.
			if(loc.m_type == 20)
			{
				result = super.onMapTap(loc , confirmed);
			}
			else
			{
				if(m_locationDefinedListener != null)
					m_locationDefinedListener.onHomeWorkLocationDefined(loc , m_homeWorkScreenType);
			}
		}
		
		return result;
	}
}
