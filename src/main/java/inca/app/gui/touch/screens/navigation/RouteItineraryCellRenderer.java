/*
 * Renders itinerary steps as list cells using two ItineraryListItem containers: entry 0 for
 * unselected cells and entry 1 for the selected one. setListItem casts each item to ItineraryInfo,
 * asks the app for the instruction icon by the item's icon code, and writes the icon and rich text
 * into the entry matching the selection state. Command ids 1012 and 1013 go to the base renderer.
 */
package inca.app.gui.touch.screens.navigation;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.touch.ShkCellRenderer;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.Polaris;
import inca.app.gui.shared.navigation.ItineraryListItem;
import inca.engines.navigation.ItineraryInfo;

public class RouteItineraryCellRenderer extends ShkCellRenderer
{
	ItineraryListItem[] m_listItem;
	Polaris m_app;

	public RouteItineraryCellRenderer(Polaris app, AScreen screen, TMList list)
    {
		super(screen, list, 1012, 1013);
		m_listItem = new ItineraryListItem[2];
		m_app = app;
    }

	protected Container createCenterComponent(TMList list, Object item)
	{
		m_listItem[0] = new ItineraryListItem();
		return m_listItem[0];
	}

	protected Container createSelectedCenterComponent(TMList list, Object item)
	{
		m_listItem[1] = new ItineraryListItem();
		return m_listItem[1];
	}

	protected void setListItem(TMList list, Container center, Object item, int index, boolean isSelected)
    {
		// Any item that is not an ItineraryInfo fails here with a ClassCastException.
		ItineraryInfo info = (ItineraryInfo)item;
		Image icon = m_app.getInstructionIcon(info.m_iconCode, null, (byte) 0);
		// The index must match the creation methods: 1 for selected, 0 otherwise.
		m_listItem[isSelected ? 1 : 0].setData(icon, info.m_textRich);
	}

	protected boolean isNextVisible(TMList list, Object item, int index, boolean isSelected)
	{
		return false;
	}

	public Component getTickeredFocusComponent()
	{
		return null;
	}
}
