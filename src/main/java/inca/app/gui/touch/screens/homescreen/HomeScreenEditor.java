/*
 * Lists the carousel's editable "homeScreen" widgets as checkboxes with icon and description,
 * checked by the same visibility rule HomeScreen uses. The title command, id 100059, triggers
 * save, which clears the store's opened list for "homeScreen" and adds the id of each checked
 * widget; HomeScreen reads that list when it next resets its widgets.
 */
package inca.app.gui.touch.screens.homescreen;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

public class HomeScreenEditor extends BaseScreen
{
	ScrollableContainer m_widgetsContainer;
	/**
	 * Parallel to the checkboxes in m_widgetsContainer, in the same order and count; save relies
	 * on index i meaning the same widget in both.
	 */
	Vector/*<Widget>*/ m_widgets;
	public HomeScreenEditor()
	{
		super(Polaris.m_app, 595);
		m_bAddBackToHomeCommand = false;
		
		setUIID("HomeScreenEditor");
		
		setTitle(Translator.getText(971),new Command(null,100059));
		Widget[] widgets = Widget.createWidgetsFromProperties(IncaResourceManager.getInstance().getCarousel().getWidgets("homeScreen"), this, m_app);

		m_widgetsContainer = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true/*vertical*/);
		Vector allOpenedWidgets = m_app.m_carouselStore.getAllOpened("homeScreen");
		m_widgets = new Vector/*<Widget>*/();
		for (int w=0; w < widgets.length; w++)
		{
			Widget currWidget = widgets[w];
			String widgetEditable = (String)currWidget.getProperties().get("EDITABLE");
			// Only editable widgets are listed. Widgets with EDITABLE "false" never enter the
			// stored list, and HomeScreen shows them anyway.
			if (widgetEditable == null || widgetEditable.equals("true"))
			{
				String widgetVisibleByDefault = (String)currWidget.getProperties().get("DEFAULT_VISIBILITY");
				CheckBoxTouch checkBox = new CheckBoxTouch("HomeScreenEditorChkBox", 4);
				TMLabel icon = new TMLabel(Images.getImage((String)currWidget.getProperties().get("EDIT_SCREEN_IMAGE"),true));
				checkBox.addComponent(3,icon);
				// Checked when the store gives no list and DEFAULT_VISIBILITY is absent or "true",
				// or when the stored list holds the widget's id.
				checkBox.setChecked(allOpenedWidgets == null && (widgetVisibleByDefault == null || widgetVisibleByDefault.equals("true")) ||
						  		allOpenedWidgets != null && allOpenedWidgets.contains(currWidget.getId()));
				TMLabel text = new TMLabel(currWidget.getDescription());
				checkBox.addComponent(2,text);
				m_widgetsContainer.addComponent(checkBox);
				m_widgets.addElement(currWidget);
			}
		}
		
		setContentPane(m_widgetsContainer);
	}
	
	private void save()
	{
		m_app.m_carouselStore.removeAllOpened("homeScreen",false);
		int numOfWidgets = m_widgetsContainer.getComponentCount();
		for(int i =0;i<numOfWidgets;i++)
			if(((CheckBoxTouch)m_widgetsContainer.getComponentAt(i)).isChecked())
				m_app.m_carouselStore.addOpened("homeScreen",((Widget)m_widgets.elementAt(i)).getId());
	}
	
	
    public void actionPerformed(ActionEvent evt)
    {
        // Saves before the base class handles the command, so the store is already updated when it
        // does.
        if (evt.getCommand().getId() == 100059)
        	save();
        super.actionPerformed(evt);
    }
}
