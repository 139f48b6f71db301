/*
 * Lets the user switch road incident alerts on or off and choose which incident types stay active,
 * with an optional safety cars checkbox. initGui builds the title, the provider logo, the optional
 * safety cars group and the alerts group, which has a toggle button opening a two-option
 * MultiOptionPopup and one checkbox per incident. A popup choice only changes m_roadIncidentsOn
 * and enables or disables the checkboxes; AppSettings is written only when command 1007 runs
 * submitSettingsChange, after which the screen is popped. m_popupInd records whether the popup is
 * showing, so back presses and size changes can be routed to it.
 */
package inca.app.gui.touch.screens.userSettings;

import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.IPopupListener;
import inca.app.gui.touch.screens.misc.MultiOptionPopup;
import inca.app.handlers.IncidentsAuditHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class RoadIncidentsSettingsScreen extends BaseScreen implements IPopupListener {

	/**
	 * Pending alerts state, seeded from AppSettings.s_speedCamAware and written back only by
	 * submitSettingsChange.
	 */
	private boolean m_roadIncidentsOn;
	/**
	 * Parallel to m_incidentsCheckBoxes: checkbox i belongs to incident i, and
	 * submitSettingsChange reads the TYPE of the same index.
	 */
	private Hashtable [] m_incidents;
	private Container m_centralComponent;
	private MultiOptionPopup m_alertsTogglePopup;
	private CheckBoxTouch [] m_incidentsCheckBoxes;
	/**
	 * Created only when AppSettings.V_hasSafetyCars is set; submitSettingsChange checks the same
	 * flag before reading it.
	 */
	private CheckBoxTouch m_displaySafetyCarsChkBox;
	/**
	 * -1 while the alerts popup is closed, 0 once the toggle button has opened it.
	 */
	private byte m_popupInd = -1;
	
	public RoadIncidentsSettingsScreen() {
		super(Polaris.m_app, 581);
		m_roadIncidentsOn = AppSettings.s_speedCamAware;
		
		initGui();
	}
	
	/**
	 * Returns the screen layers in priority order.
	 */
	protected  String[] getLayersPriorities() {
		String [] layers = {
				"Center",
				"Notification",
				"Tooltip",				
				"Widget",
				"Header",
				"Carousel",
				"CarouselOpener",				
				"Banner",
				"PopUp",			
				"Dialog",				
				"CustLayer"
		};
		
		return layers;
	}
	
    /**
     * After the base layout, stretches the alerts popup over the whole screen when its layer's bit
     * is set in bmGenericLayers; the value returned is the base class result.
     */
    public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers){
    	int doLayoutLayers = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);
		LayersContainer cp = getContentPaneLayers();		
    	Component multiOptionPopup = cp.getComponentInLayer("PopUp");
    	if (multiOptionPopup!=null && multiOptionPopup instanceof MultiOptionPopup){
    		int popUp= cp.getLayerNum("PopUp");
        	// Shift binds tighter than &, so if the PopUp layer number is 3 this tests bit value 8
        	// of bmGenericLayers.
        	boolean doLayoutLayer = ((1 << popUp & bmGenericLayers) != 0);
        	
        	if (doLayoutLayer){
        		multiOptionPopup.setWidth(getWidth());
    			multiOptionPopup.setHeight(getHeight());
    			multiOptionPopup.setX(0);
    			multiOptionPopup.setY(0);
    			bmGenericLayers&=~(1<<popUp);
        	}    		
    	}    	
    	return doLayoutLayers;    	
	}	
	private void initGui() {
		String text = IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("CAMERA_REPORT_PROVIDER", AppSettings.V_ugcCurrentRoadIncidentsProvider);
		setTitle(text, new Command(null, 1007));
		setUIID("SettingScreen");
		
		// create the central component
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		setContentPane(m_centralComponent);
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);
		
		m_centralComponent.addComponent(createProviderLogo());
		
		if (AppSettings.V_hasSafetyCars) {
			addSafetyCarsGroup();
		}
			
		addAlertsGroup();
	}
	
	private void addSafetyCarsGroup() {
		m_centralComponent.addComponent(SettingsScreen.getGroupTitle(947));
		
		Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		boolean chkBoxSelected = AppSettings.s_displaySafetyCars;
		m_displaySafetyCarsChkBox = SettingsScreen.createChkBox(Translator.getText(1339), chkBoxSelected);
		cont.addComponent(m_displaySafetyCarsChkBox);
		
		// create the border group container
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(
				cont, "SettingsButtonGroupBox");
		m_centralComponent.addComponent(groupContainer);
	}
	
	private void addAlertsGroup() {
		// create the road incidents alert group title
		m_centralComponent.addComponent(SettingsScreen.getGroupTitle(821));
		
		Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		Vector vec = new Vector();
		vec.addElement(Translator.getText(775));
		vec.addElement(Translator.getText(659));
		// Option 0 means alerts on and option 1 off; popupConsumed maps the selected index back
		// the same way.
		int selectedInd = m_roadIncidentsOn ? 0 : 1;
		m_alertsTogglePopup = new MultiOptionPopup(vec, selectedInd, this);
		
		ExTouchButton touchBtn = new ExTouchButton(new Command(null, 1008), this, "SettingScreenBtn");
		// Linking the button lets popupConsumed find it later and refresh its sub text with the
		// new choice.
		m_alertsTogglePopup.setBtnBelongToThisPopup(touchBtn);
		touchBtn.setText(2, Translator.getText(1373), 1, 1);
		// The sub text shows the option picked at construction, for example the first option when
		// alerts are on.
		String subText = m_alertsTogglePopup.getSelectedString();
		touchBtn.setText(1, subText, 1, 1);
		touchBtn.setContentFromStyle(4);					
		cont.addComponent(touchBtn);
		
		m_incidents = IncaResourceManager.getInstance().getIncidents().getIncidentsByDisplayOrder(AppSettings.s_suppressedRoadIncidents, AppSettings.V_ugcCurrentRoadIncidentsProvider);
		m_incidentsCheckBoxes = new CheckBoxTouch[m_incidents.length]; 
		// When alerts are off the checkboxes are disabled but keep their checked state, so the
		// per-type choices reappear when alerts are turned back on.
		for (int i = 0; i < m_incidents.length; i++) {
			String text = (String)m_incidents[i].get("SETTINGS_TEXT");
			boolean checked = ((Boolean)m_incidents[i].get("ENABLED")).booleanValue();
			CheckBoxTouch chkBox = SettingsScreen.createChkBox(text, checked);
			chkBox.setEnabled(m_roadIncidentsOn);
			m_incidentsCheckBoxes[i] = chkBox;
			cont.addComponent(chkBox);
		}
		
		// create the border group container
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(
				cont, "SettingsButtonGroupBox");
		m_centralComponent.addComponent(groupContainer);
	}
	
		
	private Component createProviderLogo() {
		Image image = null;
		String imageName = IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString(
				"ROAD_INCIDENTS_PROVIDER_ICON", AppSettings.V_ugcCurrentRoadIncidentsProvider);
		if (imageName != null) {
			image = ResourceFiles.getImage(imageName, true, 0);
		}
		String text = IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("CAMERA_REPORT_PROVIDER", AppSettings.V_ugcCurrentRoadIncidentsProvider);
		TMLabel logoLabel = new TMLabel();
		logoLabel.setAlignment(Component.CENTER);
		logoLabel.setUIID("RoadIncidentsScreenProviderLogo");
		logoLabel.setIcon(image);		
		logoLabel.setText(text);

		return logoLabel;
	}
	
	public void actionPerformed(ActionEvent evt) {
		if (!evt.isConsumed()) {
	 		int cmdId = evt.getCommand().getId();
			switch (cmdId) {
			case 1008:
				// The guard keeps a second press of the toggle button from opening the popup again
				// while it is already shown.
				if (m_popupInd == -1) {
					m_alertsTogglePopup.showPopup(this, 1007);
					m_popupInd = 0;
				}					
				break;
				
			case 1007:
				// A back command while the popup is visible goes to the popup first; if the popup
				// consumes it the screen stays open, otherwise the settings are saved and the
				// screen is popped.
				if (m_popupInd != -1 && m_alertsTogglePopup.isVisible()) {
					m_alertsTogglePopup.actionPerformed(evt);
					if (evt.isConsumed()) {
						break;
					}
				}
				setIsBack(true);
				submitSettingsChange();
				ScreenManager.pop(true);
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Each pending value is compared with the stored one, and only a difference sets m_bNeedSave
	 * or sends an audit report; all writes happen under the settings lock.
	 */
	protected void submitSettingsChange() {
		synchronized (AppSettings.m_rmsLock) {
						
			if (AppSettings.V_hasSafetyCars) {
				if (m_displaySafetyCarsChkBox.isChecked() != AppSettings.s_displaySafetyCars) {
					AppSettings.s_displaySafetyCars = m_displaySafetyCarsChkBox.isChecked();
					AppSettings.m_bNeedSave = true;
					if (!AppSettings.s_displaySafetyCars) {
						IncidentsAuditHandler.getInstance().sendSafetyCarDisabledReport();
					}
				}
			}
			
			// Set when alerts were just turned off, so the per-type report below is skipped after
			// the "-1" report has been sent.
			boolean disabledAll = false;
			if (m_roadIncidentsOn != AppSettings.s_speedCamAware) {
				AppSettings.s_speedCamAware = m_roadIncidentsOn;
				AppSettings.m_bNeedSave = true;
				if (!AppSettings.s_speedCamAware) {
					IncidentsAuditHandler.getInstance().sendIncidentsDisabledReport("-1");
					disabledAll = true;
				}
			}
			Vector types = new Vector();
			StringBuffer buffer = new StringBuffer();
			// Builds a space-separated list of the TYPE values of unchecked boxes in display
			// order; with types a, b and c where a and c are unchecked, the result is "a c", and
			// with nothing unchecked it is empty.
			for (int i = 0; i < m_incidentsCheckBoxes.length; i++) {
				if (!m_incidentsCheckBoxes[i].isChecked()) {
					if (buffer.length() > 0) {
						buffer.append(' ');
					}
					String type = (String)m_incidents[i].get("TYPE");
					buffer.append(type);
					types.addElement(type);
				}
			}
			String suppressedRoadIncidents = buffer.toString();
			if (!AppSettings.s_suppressedRoadIncidents.equals(suppressedRoadIncidents)) {					
				if (!disabledAll) {
					// The report gets the old stored string and the new types, so it must run
					// before s_suppressedRoadIncidents is overwritten on the next line.
					IncidentsAuditHandler.getInstance().sendIncidentsDisabledReportIfNeeded(AppSettings.s_suppressedRoadIncidents, types);
				}
				AppSettings.s_suppressedRoadIncidents = suppressedRoadIncidents;
				AppSettings.m_bNeedSave = true;
			}
		}
	}
		
	/** 
	 * @see inca.app.gui.touch.screens.misc.IPopupListener#popupConsumed(inca.app.gui.touch.screens.misc.MultiOptionPopup, boolean)
	 */
	public void popupConsumed(MultiOptionPopup popup, boolean isBack) {
		// Resetting m_popupInd lets the toggle button open the popup again and stops sizeChanged
		// from reshowing it.
		removePopup();
		m_popupInd = -1;
		ExTouchButton touchBtn = popup.getBtnBelongToThisPopup();
		touchBtn.setText(1, popup.getSelectedString(), 1, 1);
		// The choice is read from the popup's selected index whether or not it was closed with
		// back.
		m_roadIncidentsOn = popup.getSelectedIndex() == 0 ? true : false;
		for (int i = 0; i < m_incidentsCheckBoxes.length; i++) {
			m_incidentsCheckBoxes[i].setEnabled(m_roadIncidentsOn);
		}
		
	}	
	
	/** 
	 * Shows the open popup again after the screen size changed.
	 */
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		if (m_popupInd != -1) {
			// A clone of the popup is shown so it is laid out at the new screen size; m_popupInd
			// stays 0.
			m_alertsTogglePopup.clonePopup().showPopup(this, 1007);
		}
		
	}

}
