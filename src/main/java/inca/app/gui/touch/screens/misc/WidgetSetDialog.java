/*
 * Shows a carousel widget set as a dialog: a description, up to four widget buttons in a 2x2 grid,
 * an opt-out checkbox and a close button. displayWidget builds the content through
 * createInternalContainer and shows the dialog only when the bundle yields widgets.
 * actionPerformed maps a button's command id back to an index in m_myWidgets, disposes the dialog
 * and runs that widget. Both closing by command and doAlarm first pass through
 * processProvideSuggestions, which turns suggestions off when the checkbox is ticked. Showing,
 * opting out and running a widget each queue an audit report.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.TMGridLayout;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import widgets.CarouselWidget;

/**
 * WidgetSetDialog is used to display a temporary widget set as part of carousel navigation.
 */
public class WidgetSetDialog extends TMDialog
{
	
	protected static Command WS_DIALOG_CLOSE_COMMAND = new Command(Translator.getText(570));
	
	/**
	 * Filled by createInternalContainer; actionPerformed indexes it by command id minus
	 * 1000000000, so only the first four entries can be reached.
	 */
	private Widget[] m_myWidgets;

	/**
	 * Created in createInternalContainer; sizeChanged switches its orientation on each resize.
	 */
	private TMGridLayout m_gridLayout = null;

	private CheckBoxTouch m_checkBox = null;

	/**
	 * Bundle id, kept so the opt-out audit report can name the dialog.
	 */
	private String m_dialogId = null;

	@Override
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);

		// True when the screen is taller than wide, e.g. w=480, h=800 gives true.
		m_gridLayout.setOrientation(h > w);
	}

	@Override
	protected String getMarginStyle()
	{
		return "WidgetSetDialog";
	}
	
	public void displayWidget(CarouselWidget widgetBundle, int timeout)
	{
		// Null means the bundle produced no widgets, and then the dialog is never shown.
		Container internal = createInternalContainer(widgetBundle);
		if (internal != null)
		{
			setInternalVariables(internal, null, null, null);
			setTimeout(timeout);
			// The content is new on every call, so the preferred size has to be recomputed before
			// showing.
			setShouldCalcPreferredSize(true);
			super.show();
		}
	}
	
	private Container createInternalContainer(CarouselWidget widgetBundle)
	{
		// first let's populate the widgets
		AScreen screenForWidget = getScreen();
		Container internalContainer;
		// The bundle's "WIDGET_SET" property names the widget list to look up in the carousel
		// resources.
		final String bundleName = (String)widgetBundle.getProperties().get("WIDGET_SET");
		m_myWidgets = Widget.createWidgetsFromProperties(IncaResourceManager.getInstance().getCarousel().getWidgets(bundleName), screenForWidget, Polaris.getInstance());
		if( m_myWidgets == null || m_myWidgets.length == 0)
			return null;
		
		Container widgetContainer = new Container();
		internalContainer = new Container();
		m_gridLayout = new TMGridLayout(2,2, 1, 4, getScreen().isPortraitDisplay(), true);
		m_gridLayout.setLayoutAlign(1);
		widgetContainer.setLayout(m_gridLayout);
		final String selectedText = widgetBundle.getDescription();
		m_dialogId = widgetBundle.getId();
		// The dialog is reported with action "2", the same code used below for each widget button
		// shown.
		addAuditReport("navEndDialog", widgetBundle.getId(), "2");
		// widget buttons use command ids starting at 1000000000, offset by the widget index
		for( int w=0; w<m_myWidgets.length && w<4; w++)
		{
			// Command id 1000000000 + w; the third widget gets 1000000002, which actionPerformed
			// maps back to m_myWidgets[2].
			final ExTouchButton widgetButton = TouchLookAndFeel.getInstanceTouch().createWidgetSetDialogWidget( 1000000000 + w, this, m_myWidgets[w].getDescription(), m_myWidgets[w].getFocusedImage());
			widgetContainer.addComponent(widgetButton);
			// Widgets without an id get a button but no audit report.
			if(m_myWidgets[w].getId() != null){
				addAuditReport("navEndWidget", m_myWidgets[w].getId(), "2");
			}
		}
		internalContainer.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		TMTextArea textArea = new TMTextArea(selectedText, 4);
		textArea.setUIID("WidgetSetDialogMainText");
        textArea.setGrowByContent(true);
        textArea.setEditable(false);
        textArea.setFocusable(true);
        internalContainer.addComponent(textArea);
        
		internalContainer.addComponent(widgetContainer);
		
		// add checkbox and button saying don't show suggestions anymore
		
		m_checkBox = new CheckBoxTouch("WidgetSetDialogCheckBox");
		// Starts unticked; its state is read only when the dialog closes.
		m_checkBox.setChecked(false);
		m_checkBox.setText(Translator.getText(1942),
				1);
		internalContainer.addComponent(m_checkBox);
		
		// add close button
		
		ExTouchButton closeButton = new ExTouchButton(WS_DIALOG_CLOSE_COMMAND, this, "WidgetSetDialogButton");
		closeButton.setText(2, Translator.getText(1941),
				1);
		internalContainer.addComponent(closeButton);
		
		return internalContainer;
	}
	
	private void executeWidget(Widget widget)
	{
		// The widget runs first and is then reported with action "0", only when it has an id.
		widget.execute();
		
		if(widget.getId() != null){
			addAuditReport("navEndWidget", widget.getId(), "0");
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		int id = evt.getCommand().getId();
		
		// Runs before the branch so the opt-out is honoured whichever command closed the dialog.
		processProvideSuggestions();
		
		if (id >= 1000000000)
		{
			// The widget is fetched and the dialog disposed before execution, so the dialog is
			// gone when the widget acts.
			final Widget w = m_myWidgets[id - 1000000000];
			dispose();
			executeWidget(w);
		}
		else
			dispose();
	}

	@Override
	public boolean doAlarm(int alarmID)
	{
		// An alarm close also honours the checkbox before the default alarm handling.
		processProvideSuggestions();
		return super.doAlarm(alarmID);
	}
	
	private void processProvideSuggestions()
	{
		if(m_checkBox.isChecked())
		{
			AppSettings.s_provideSuggestions = false;
			// Marks the settings as changed so the new flag gets saved.
			AppSettings.m_bNeedSave = true;
			addAuditReport("navEndDialog", m_dialogId, "3");
		}			
	}
	
	/**
	 * Each report carries three string parameters in slots 1 to 3 and is queued on the
	 * ReportingEngine singleton.
	 */
	private void addAuditReport(String carouselId, String widgetId, String widgetAction){
		DynamicReport report = new DynamicReport(16,
	                0,
			true, 
	                600000, 0L );
        report.addReportParam(1, carouselId);
        report.addReportParam(2, widgetId);
        report.addReportParam(3, widgetAction);
        ReportingEngine.getInstance().addReport(report);
	}
	
}
