/*
 * Builds a folder screen that shows up to nine widgets of a named widget set in a scrolling grid.
 * The set name comes from the "WIDGET_SET" property. Each widget becomes a touch button with an id
 * counting up from 1011. The grid's columns follow the last button's preferred width.
 */
package inca.app.gui.touch.screens.homescreen;

import com.sun.lwuit.Container;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.TMGridLayout;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;

public class SubHomeScreen
extends Container
{
    /**
     * Widgets in set order; getWidget indexes this array directly.
     */
    Widget[] m_widgets;
    Container m_widgetsContainer;

    public SubHomeScreen(HomeScreen screen, Hashtable properties)
    {
        super(new BorderLayout());

        setUIID("HomeScreenSubFolder");

        String widgetSetName = (String)properties.get("WIDGET_SET");
        Hashtable[] widgetsProperties = IncaResourceManager.getInstance().getCarousel().getWidgets(widgetSetName);

        ExTouchButton homeScreenWidget = null;
        
        m_widgets = Widget.createWidgetsFromProperties(widgetsProperties, screen, Polaris.m_app);

        m_widgetsContainer = new ScrollableContainer(new TMGridLayout(1, 1, false), true);
        
        if (m_widgets != null)
        {
            int numOfWidgets = 0;
            int componentId = 1011;
            
            for (int i = 0; i < m_widgets.length; i++, componentId++)
            {
                Widget widget = m_widgets[i];
                homeScreenWidget = TouchLookAndFeel.getInstanceTouch().createHomeScreenWidget(componentId, screen, widget.getDescription(), widget.getFocusedImage());
                homeScreenWidget.setUIID("HomeScreenSubComponent");
                
                m_widgetsContainer.addComponent(homeScreenWidget);

                // At most 9 widgets are shown
                if (++numOfWidgets == 9)
                {
                    break;
                }
            }
            
            // homeScreenWidget is non-null only when at least one button was added.
            if (homeScreenWidget != null)
            {
                int numOfColumns = screen.getNumOfColumns(homeScreenWidget.getPreferredW());
                // The row count is the ceiling of widgets divided by columns. Example: 7 widgets
                // in 3 columns gives 2.33 + 0.9999999, which truncates to 3 rows.
                m_widgetsContainer.setLayout(new TMGridLayout((int)(0.9999999 + (double)numOfWidgets / numOfColumns), numOfColumns, false));
                
                HomeScreen.updateFocusOrder(m_widgetsContainer, numOfColumns, true, this);
            }
        }
     
        addComponent(BorderLayout.CENTER, m_widgetsContainer);
    }

    public Widget getWidget(int componentId)
    {
        // componentId here is an array index from zero, not the 1011-based button id.
        return m_widgets[componentId];
    }
}
