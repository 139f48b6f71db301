/*
 * Shows a route-overview map with a notification banner pinned under the header while the route is
 * left behind. showOffRoad turns the distance to the route corridor into a clamped zoom radius,
 * centres the map on the given location and then shows the screen. On each GPS update the screen
 * pops itself once the navigation mode is no longer 2. The back command (id 1008) stops the
 * navigation flow. doLayoutLayers runs the parent layout first, then places the banner and moves
 * the find-me button down by the banner's height.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;

import inca.app.gui.shared.map.MapParams;

public class OffRoadScreen extends RouteOverviewScreen
{
	/**
	 * Banner layer built once in the constructor and sized and placed on every doLayoutLayers
	 * pass.
	 */
	private Container m_offRoadNotification;

	public OffRoadScreen()
	{
		super();
		m_id = 546;
		Command backCommand = new Command(Translator.getText(570), 1008);
		setHeader( TouchLookAndFeel.getInstanceTouch().createHeaderComponent("", 
				TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(
                backCommand, this, true), true, true, true));
		setBackCommand(backCommand);
		// Must be created here, before addLayer, because doLayoutLayers reads it without a null
		// check.
		m_offRoadNotification = createGUIComponent();
		addLayer(m_offRoadNotification);
		m_allowedNotifications = 0;
	}

	public Container createGUIComponent()
	{
		Container guiContainer = new Container();
		guiContainer.setSmoothScrolling(false);
		guiContainer.setLayout(new BorderLayout());
		guiContainer.setUIID("NavNotificationPortrait");

		TMLabel offRoadLabel = new TMLabel(Translator.getText(535));
		offRoadLabel.setAlignment(Label.CENTER);
		offRoadLabel.setUIID("NavNotificationText");
		
		guiContainer.addComponent(BorderLayout.CENTER, offRoadLabel);
		
		return guiContainer;
	}

    /**
     * Result is the top plus bottom padding, raised to the sum of the first two border image
     * heights when both images exist. For example, padding 4+4 with images 10 and 12 high gives
     * 22. With no padding and no usable border images it returns 0, which doLayoutLayers treats as
     * a cue to fall back to the preferred height.
     */
    protected int getHeightWithBorder(Container m_guiContainer) 
    {
        Style s = m_guiContainer.getStyle();
        int totalH = s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM);
        Border border = s.getBorder();
        if (border != null && border.images != null && border.images[0] != null && border.images[1] != null) {        	
            totalH = Math.max(totalH, border.images[1].getHeight() + border.images[0].getHeight());
        }
        
        return totalH;
    }
		
	public void showOffRoad(Location loc, int distToCorridor)
	{
		// Clamps the radius to 500..2000 before the zoom is derived: 120 becomes 500, 3500 becomes
		// 2000 and 900 stays 900.
		int radius = distToCorridor;
		if(radius < 500)
			radius = 500;
		else if(radius > 2000)
			radius = 2000;
		int zoom = m_app.calcMapZoomFromRadius(radius);
		m_app.setMapParams(new MapParams(loc, zoom, (byte) 2));

		// The map parameters are set first so the screen opens already framed on the location.
		super.show();
	}
	
	public void onGps()
	{
		// Any mode other than 2 takes this screen off the stack; in mode 2 the base class handles
		// the fix as usual.
		if(m_app.m_navEngine.m_navigationData.getMode() != 2)
		{
			ScreenManager.pop(true);			
		}
		else
		{
			super.onGps();
		}
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		int id = evt.getCommand().getId();
		switch(id)
		{
			case 1008:
				m_app.stopNavFlow(TMLookAndFeel.getInstance().isDayMode());
				// Consumed so the base handler, and any later listener checking the flag, does not
				// act on the back command again.
				evt.consume();
				break;
			default:
				super.actionPerformed(evt);
		}
	}
	
	public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers)
	{
		int doLayoutLayers = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);
		
		final Header header = getHeader(false);
		
		final int headerHeight = (header == null) ? 0 : header.getHeight();
		
		// Keeps the banner just below the header, offset by its own top margin; a missing header
		// counts as height 0.
		m_offRoadNotification.setY(m_offRoadNotification.getStyle().getMargin(Component.TOP) + headerHeight);
		
		if(m_findMeButton != null)
			m_findMeButton.setY(m_findMeButton.getY() + m_offRoadNotification.getHeight());
		
        Style s = m_offRoadNotification.getStyle();
        // The banner spans the full display width less its left and right margins.
        int w = Display.getInstance().getDisplayWidth(this) - s.getMargin(Component.LEFT) - s.getMargin(Component.RIGHT);
        int h = getHeightWithBorder(m_offRoadNotification);
        if(h == 0)
            h = m_offRoadNotification.getPreferredH();  
        m_offRoadNotification.setSize(new Dimension(w, h));        
        m_offRoadNotification.setX(s.getMargin(Component.LEFT));
				
		return doLayoutLayers;
	}
}
