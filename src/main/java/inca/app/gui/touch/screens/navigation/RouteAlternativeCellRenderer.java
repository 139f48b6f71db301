/*
 * Renders route alternatives as list cells, keeping two label sets: slot 0 for the selected cell
 * and slot 1 for the others. The base renderer builds the containers through the two create
 * methods. setListItem then fills the slot matching the selection state with the alternative's
 * description, traffic delay text and its 1-based position. Only the selected container gets the
 * settings icon on the right, and neither a next arrow nor a ticker focus component is offered.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.util.Images;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.ShkCellRenderer;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.engines.navigation.RouteAlternative;

public class RouteAlternativeCellRenderer extends ShkCellRenderer
{
	/**
	 * Each array has two entries indexed by slot; building a slot's container again replaces that
	 * slot's labels.
	 */
	TMLabel[] m_distanceTime;
	TMLabel[] m_trafficTime;
	TMLabel[] m_selectionNumberL;
	TMLabel m_selectImgL;

	public RouteAlternativeCellRenderer(AScreen screen, TMList list, int selectId, int nextId)
	{
		super(screen, list, selectId, nextId);
		m_distanceTime = new TMLabel[2];
		m_trafficTime = new TMLabel[2];
		m_selectionNumberL = new TMLabel[2];
		// One icon label shared by all cells, added only to the selected container.
		m_selectImgL = new TMLabel(Images.getImage("/i/settings/settings_btn_icon.png"));
		m_selectImgL.setUIID("TrafficAltListimg");
	}

	protected Container createCenterComponent(TMList list, Object item)
	{
		return createCenterComponent(1);
	}
	
	protected Container createSelectedCenterComponent(TMList list, Object item) 
	{
		return createCenterComponent(0);
	}
	
	// slot 0 holds the selected item's labels, slot 1 the unselected ones
	private Container createCenterComponent(int selected)
	{
		Container mainCont = new Container(new BorderLayout());
		
		m_selectionNumberL[selected] = new TMLabel();
		m_selectionNumberL[selected].setAlignment(Component.CENTER);
		m_selectionNumberL[selected].setUIID("TrafficAltSelectionNumber");
		
		Container centerCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		centerCont.setUIID("TrafficAltListItem");
		m_distanceTime[selected] = new TMLabel();
		m_distanceTime[selected].setUIID("TrafficAltListItemCount");
		m_trafficTime[selected] = new TMLabel();
		m_trafficTime[selected].setUIID("TrafficAltListItemTimeDelay");
		
		centerCont.addComponent(m_distanceTime[selected]);
		centerCont.addComponent(m_trafficTime[selected]);
		mainCont.addComponent(BorderLayout.CENTER, centerCont);
		mainCont.addComponent(BorderLayout.WEST, m_selectionNumberL[selected]);
		
		if(selected == 0)
			mainCont.addComponent(BorderLayout.EAST, m_selectImgL);
		
		return mainCont;
	}
	
	protected boolean isNextVisible(TMList list, Object item, int index, boolean isSelected) 
	{
		return false;
	}
	
	protected void setListItem(TMList list, Container center, Object item, int index, boolean isSelected) 
	{
		// Items of other types leave the labels showing their previous values.
		if(item instanceof RouteAlternative)
		{
			int slot = isSelected ? 0 : 1;
			
			RouteAlternative alternative = (RouteAlternative)item;
			m_distanceTime[slot].setText(alternative.getDescription());
			m_trafficTime[slot].setText(alternative.getTrafficDelayText());
			// Positions are shown 1-based, so index 0 reads "1".
			m_selectionNumberL[slot].setText(""+(index+1));
		}
	}
	
	public Component getTickeredFocusComponent() 
	{
		return null;
	}

}
