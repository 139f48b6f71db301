/*
 * Renders each Location row of a touch list as an icon on the west beside a two-line description:
 * a name label over a non-editable text area. Two sets of row components are kept, slot 0 for the
 * selected row and 1 for the others. createCenterComponent builds a slot once, and setListItem
 * refills it for every row it draws, so a slot must be built before it is refilled. getLines
 * chooses the text and getIcon the image, both by the location's repository type. A home or work
 * entry whose repository slot is still empty is drawn with only its first line, centred, with no
 * next indicator.
 */
package inca.app.gui.touch.screens.locations;

import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.ShkCellRenderer;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.storage.LocationRepository;

public class MyPlacesCellRenderer extends ShkCellRenderer
{
	private TMLabel[] m_firstLineLabel = new TMLabel[2]; 
    private TMTextArea[] m_secondLineLabel = new TMTextArea[2]; 
    private TMLabel[] m_icon = new TMLabel[2];
    private Container[] m_locationDescriptionContainers = new Container[2];
    /**
     * One flag per slot, true while that slot's container holds only the first-line label,
     * centred.
     */
    private boolean[] m_locationDescriptionContainersSetForComuteEmpty = new boolean[2];
	/**
	 * Consulted for whether a home and a work location are already stored, which decides icons,
	 * layout and the right-hand button.
	 */
	public LocationRepository m_locRep;

	public MyPlacesCellRenderer(MyPlacesScreen screen) 
	{
		super(screen, screen.m_list, 
				1013, 
				1012);
		m_locRep = screen.m_app.m_locationRepository;
	}

	/**
	 * Returns {firstLine, secondLine}. Either entry can be null: firstLine in the repType 62
	 * branch for a resolved location, secondLine for an unset home or work entry.
	 */
	public String[] getLines(Location loc, byte repType)
    {
        String firstLine = null;
        String secondLine = null;
        
        // Facebook locations (unless received by SMS) and saved locations
        if ((loc.m_type == 15 || 
				loc.getFaceBookPID() != null) &&
                repType != 64 || repType == 60)
        {
        	firstLine = loc.getName();
        	secondLine = loc.getActualAddress();
        	// Home and work entries of type 15 show their single-line POI name in place of the
        	// address.
        	if((loc.isHomeLocation() || loc.isWorkLocation()) && loc.m_type == 15)
        		secondLine = loc.getSingleLinePoiName();
        	if(secondLine==null || secondLine.length()==0)
                secondLine = loc.getFullDescription();
        	if(secondLine==null || secondLine.length()==0)
        		secondLine=Translator.getText(1098);
        } 
        else if(repType == 62)
		{
			secondLine = loc.getActualAddress();
			if(secondLine==null || secondLine.length()==0)
        		secondLine = loc.getFullDescription();
			if(secondLine==null || secondLine.length()==0)
        		secondLine=Translator.getText(1098);
		}
        else if (repType == 64)
		{
			firstLine = loc.getName();

			secondLine=loc.getSenderPhoneNumber();
			// With no sender number, secondLine stays null and later becomes a single space.
			if(secondLine!=null && secondLine.length()>0)
				secondLine=Translator.getText(1150)+" "+secondLine;
		}
        else
        {
        	firstLine = loc.getName();
        	if(firstLine==null || firstLine.length()==0)
        		firstLine=Translator.getText(1098);
        	secondLine = loc.getActualAddress();
        	if(secondLine==null || secondLine.length()==0)
                secondLine = loc.getFullDescription();
        	if(secondLine==null || secondLine.length()==0)
        		secondLine=Translator.getText(1098);
        }
        
    	// An unresolved location with no name gets the fallback text, including in the repType 62
    	// branch, which never sets firstLine.
    	if(!loc.m_isResolved && (firstLine == null || firstLine.length()==0))
			firstLine=Translator.getText(1098);
			
        // Blank text becomes a single space, so only the unset-home-or-work case below hands the
        // text area a null.
        if(secondLine == null || secondLine.length()<1)
            secondLine=" ";
        
        String[] s = new String[2];
        s[0] = firstLine;
        
        if(isComuteNotSetItem(loc))
        {
        	s[1] = null;
        }
        else
        {
        	s[1] = secondLine;
        }
        
        return s;
    }

	public Image getIcon(Location loc, boolean isSelected)
	{
		String iconStr = null;
		
		// -1 and 62 share the "recent" icon, 64 gets "received", and 60 picks home, work or saved.
		// Any other type returns null, so the icon label shows no image. Paths starting with pbtn
		// are the selected variants.
		final byte repType = loc.getRepType();
		switch (repType)
		{
		case -1:
		case 62:
			if(isSelected)
				iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_recent.png";
			else
				iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_recent.png";
			break;
		case 64:
			if(isSelected)
				iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_received.png";
			else
				iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_received.png";
			break;
		case 60:
			if(loc.isHomeLocation())
			{
				// Home entry with nothing stored shows the "add" variant, matching the centred
				// one-line layout setListItem gives it.
				if(m_locRep.isHomeLocationSet())
				{
					if(isSelected)
						iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_home.png";
					else
						iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_home.png";
				}
				else
				{
					if(isSelected)
						iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_home_add.png";
					else
						iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_home_add.png";
				}
			}
			else
				if(loc.isWorkLocation())
				{
					if(m_locRep.isWorkLocationSet())
					{
						if(isSelected)
							iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_work.png";
						else
							iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_work.png";
					}
					else
					{
						if(isSelected)
							iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_work_add.png";
						else
							iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_work_add.png";
					}
				}
				else
				{
					if(isSelected)
						iconStr = "/i/myplaces_filter/myplaces_filter_common/pbtn_icon_saved.png";
					else
						iconStr = "/i/myplaces_filter/myplaces_filter_common/btn_icon_saved.png";
				}
			break;
		default:
			break;
		}
		
		return iconStr != null ? Images.getImage(iconStr, true) : null;
	}

	@Override
	protected void setListItem(TMList list, Container item, Object value,
			int index, boolean isSelected)
	{
		// Index 0 matches createSelectedCenterComponent and 1 matches createCenterComponent.
		int selected = isSelected ? 0 : 1;
		Location loc = (Location) value;
		
		// The swap happens only on a change of state, tracked by the slot flag, so ordinary rows
		// reuse the container without removeAll. Example: an unset home row sets the flag for slot
		// 1, and the next ordinary row drawn in slot 1 restores the north/south pair and clears
		// it.
		if(isComuteNotSetItem(loc))
		{
			m_locationDescriptionContainers[selected].removeAll();
			m_locationDescriptionContainers[selected].addComponent(BorderLayout.CENTER, m_firstLineLabel[selected]);
			m_locationDescriptionContainersSetForComuteEmpty[selected] = true;
		}
		else if(m_locationDescriptionContainersSetForComuteEmpty[selected])
		{
			m_locationDescriptionContainers[selected].removeAll();
			m_locationDescriptionContainers[selected].addComponent(BorderLayout.NORTH, m_firstLineLabel[selected]);
			m_locationDescriptionContainers[selected].addComponent(BorderLayout.SOUTH, m_secondLineLabel[selected]);
			m_locationDescriptionContainersSetForComuteEmpty[selected] = false;
		}
		
		m_firstLineLabel[selected].setText(loc.getName());
		m_secondLineLabel[selected].setText(loc.getActualAddress());
		
		final byte repType = loc.getRepType();

		m_icon[selected].setIcon(getIcon(loc, isSelected));
		String[] lines = getLines(loc, repType);
		m_firstLineLabel[selected].setText(lines[0]);
		// When getLines gives no first line, the second line gets two rows to fill the space.
		m_secondLineLabel[selected].setRows(lines[0]==null ? 2 : 1);
		m_secondLineLabel[selected].setText(lines[1]);
	}

	@Override
	protected Container createCenterComponent(TMList list, Object value)
	{
		return createCenterComponent(1, value);
	}

	@Override
	protected Container createSelectedCenterComponent(TMList list, Object value)
	{
		return createCenterComponent(0, value);
	}

	protected Container createCenterComponent(int selected, Object value)
	{
		Container centerContainer = null;

		Location l = (Location) value;

		// A null value yields no center component, and no slot is built for it.
		if (l == null)
		{
			centerContainer = null;
		} else
		{
			// Components are stored by slot so setListItem can later change their text and layout
			// without rebuilding them.
			m_firstLineLabel[selected] = new TMLabel();
			m_firstLineLabel[selected].setUIID("MyPlacesFirstLineItem");
	        m_secondLineLabel[selected] = new TMTextArea("");
	        m_secondLineLabel[selected].setRows(1);
	        m_secondLineLabel[selected].setIsScrollVisible(false);
	        m_secondLineLabel[selected].setGrowByContent(false);
			m_secondLineLabel[selected].setEditable(false);
			m_secondLineLabel[selected].setUIID("MyPlacesSecondLineItem");
			centerContainer = new Container(new BorderLayout());
			m_locationDescriptionContainers[selected] = new Container(new BorderLayout());

			m_locationDescriptionContainers[selected].addComponent(BorderLayout.NORTH, m_firstLineLabel[selected]);
			m_locationDescriptionContainers[selected].addComponent(BorderLayout.SOUTH, m_secondLineLabel[selected]);
			m_icon[selected] = new TMLabel();
			centerContainer.addComponent(BorderLayout.CENTER, m_locationDescriptionContainers[selected]);
			centerContainer.addComponent(BorderLayout.WEST, m_icon[selected]);
		}
		
		return centerContainer;
	}

	@Override
	public Component getTickeredFocusComponent()
	{
		return null;
	}

	@Override
	protected boolean isNextVisible(TMList list, Object value , int index,
			boolean isSelected)
	{
		final Location l = (Location) value;
		// Unset home or work rows hide the next indicator. A null value keeps it visible.
		return (l == null || !isComuteNotSetItem(l));
	}

	@Override
	protected void setListItemRightComponent(Component cmp1, Object value)
	{
        Location l = (Location) value;
        ExTouchButton b = ((ExTouchButton)cmp1);
        
        // Only a stored home or work location gets its own button style and text 55. Every other
        // row, including a null value, uses the superclass setup.
        if (l != null && (l.isHomeLocation() || l.isWorkLocation()) && !isComuteNotSetItem(l))
        {
        	b.setUIID("MyPlacesRightBtn");
            b.setText(2, Translator.getText(55), 1); 
        }
        else
        {
        	super.setListItemRightComponent(cmp1,value);
        }
        
        Display d = Display.getInstance();
        // Whichever branch ran, the button is then given the current display width and height.
        b.sizeChanged(d.getDisplayWidth(null), d.getDisplayHeight(null));
	}
	
	/**
	 * True for a home location when no home is stored, or a work location when no work is stored.
	 */
	private boolean isComuteNotSetItem(Location loc)
	{
		return loc.isHomeLocation() && !m_locRep.isHomeLocationSet()
		|| loc.isWorkLocation() && !m_locRep.isWorkLocationSet();
	}
}
