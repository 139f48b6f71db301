/*
 * Builds a scrollable settings screen and applies the user's changes to the static AppSettings
 * values. The constructor first fills four option popups from the current settings and then adds
 * an about header and groups of buttons and check boxes, several of them shown only when
 * customization flags or permissions allow. Every control reports back to actionPerformed by
 * command id, which opens popups, dialogs or other screens. Units and the privacy choice are
 * applied as soon as they are picked, while check boxes and the other popups are compared with
 * AppSettings and written back only on the back command, just before the screen is popped.
 * m_popupInd tracks the open popup, and map reset hands its completion to doRun through
 * onTileDeletionFinished.
 */
package inca.app.gui.touch.screens.userSettings;

import bradavik.common.app.ITileStorageListener;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Params;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.misc.IPopupListener;
import inca.app.gui.touch.screens.misc.MultiOptionPopup;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.IncidentsAuditHandler;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.storage.TilesStorage;

import java.util.Vector;

/**
 * Registers itself as the listener for every button, popup, dialog and tile-storage callback it
 * creates, so all results come back to this one instance.
 */
public class SettingsScreen extends BaseScreen 
		implements ITileStorageListener, ITMDoRun, ActionListener,
		IPopupListener {

	/**
	 * Rebuilt on each privacy button tap. Its commands 1016 and 1017 set the cell-id permission.
	 */
	private TMDialog m_privacyDialog;

	/**
	 * Delay in milliseconds passed to deleteStorage when the cancelable wait dialog is used; the
	 * immediate path passes 0 instead.
	 */
	private long MINIMUM_TIME_TO_SHOW_MAP_RESET_DIALOG = 1500;

	// when set to true we care less about the results of the tile deletion
	private boolean m_mapResetCanceled;

	// reste map button and reste all button
	private Component m_resteMapButton;
	/**
	 * Kept so sizeChanged can swap both reset buttons between portrait and landscape styles. Each
	 * is null-checked because createTouchBtn returns null for ids it does not handle.
	 */
	private Component m_resteAllButton;

	/**
	 * Exists only when createPrivacyGroup found server param 27. Its text shows the current
	 * cell-id choice and is rewritten by commands 1016 and 1017.
	 */
	private ExTouchButton m_privacyTouchBtn;

	/**
	 * Index into m_multiOptionPopup of the popup now open, or -1 when none is open; doPopUp will
	 * not open another while this is not -1.
	 */
	private byte m_popupInd = -1;
	/**
	 * Slots are fixed: 0 route calculation, 1 units, 2 language, 3 temperature.
	 * getBtnIDFromPopupID, actionPerformed and submitSettingsChange all rely on these positions.
	 */
	private MultiOptionPopup [] m_multiOptionPopup;
	
	/**
	 * Created anew on each command 1007 and cleared in onHideDialogScreen. sizeChanged forwards
	 * resizes to it while slot 2 is open.
	 */
	private LanguagePopupHandler m_langPopupHandler;

	/**
	 * Null unless V_speedLimitEnabled was set when the screen was built.
	 */
	private ExTouchButton  m_speedLimitButton;

	/**
	 * These flags are read from the customization in addElements before any group is built. The
	 * same flag decides whether a check box is created and whether submitSettingsChange reads it,
	 * which keeps null boxes from being dereferenced.
	 */
	private boolean m_show_avoid_highways;

	private boolean m_useProvideSuggestions;

	private boolean m_useTTS;

	private boolean m_usePrivacy;

	private boolean m_showPA;

	private boolean m_showFerries;

	//special case only for the debug
	private byte developerScreenIndexSequence = 0; 

	// check boxes
	private CheckBoxTouch m_trafficPolyChBox, m_speedCamChBox, m_streetNamChBox, m_tollwayChBox, m_motorwayChBox, m_ferriesChBox, 
			m_PAChBox, m_cnTorvoDorIsOpen, m_allowLocationServices, m_provideSuggestionsChBox, m_useExternalSpeakersChBox;

	/**
	 * Root vertical container; refresh replaces it with a new one through init.
	 */
	private Container m_centralComponent;

	/**
	 * Created only when USE_VOICE_THEMES is set and drive permissions exist; onShowScreen checks
	 * the same condition before it touches this button.
	 */
	private ExTouchButton m_voiceThemeButton;

			
	public SettingsScreen(){
		super(Polaris.m_app, 513);
		m_bAddBackToHomeCommand = true;
		setUIID("SettingScreen");
		// Command 1011 is the id that actionPerformed treats as back.
		setTitle(Translator.getText(1550), new Command(null,1011));	
		// Must run before init, because addElements builds its option buttons from the popups
		// already stored in m_multiOptionPopup.
		createPopup();
		init(); 
	}

	@Override
	protected String[] getLayersPriorities()
	{
		// A new array is returned on each call, so callers cannot change a shared copy.
		String[] layers = { "Center", 
							"Notification", 
							"Tooltip", 
							"Widget", 
							"Header", 
							"Carousel", 
							"CarouselOpener", 
							"Banner" , 
							"PopUp", 
							"Dialog", 
							"CustLayer" };
		return layers;
	}

	private void createPopup() {
		// Slots are filled by index, not in call order, so the order of these assignments does not
		// matter.
		m_multiOptionPopup = new MultiOptionPopup[4];// 4 multioption btn on this screen
		m_multiOptionPopup[0] = createMultiOptionPopupForCalculationType();
		m_multiOptionPopup[1] = createMultiOptionPopupForUnit();
		m_multiOptionPopup[3] = createTempatureUnitPopup();
		m_multiOptionPopup[2] = createLanguagePopup();	
	}

	private void init() {
		// The true argument and the settings below give vertical-only smooth scrolling; horizontal
		// scrolling is turned off explicitly.
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		setContentPane(m_centralComponent);
		// Repeated here because refresh calls init without going through the constructor.
		setUIID("SettingScreen");

		// init Central comp
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);

		addElements();
	}

	private Component createAboutHeader() {
		Container aboutCont = new Container(new FlowLayout(CENTER));
		aboutCont.setUIID("SettingScreenAbout");
		// The theme may supply no image for this style, and the image label is added only when it
		// does.
		Image image = (Image) UIManager.getInstance().getTypeOfStyle("SettingScreenAboutImage", 0, 7);
		if( image != null ){
			TMLabel imageLabel = new TMLabel();      
			imageLabel.setUIID("SettingScreenAboutImage");
			imageLabel.setIcon(image); 
			aboutCont.addComponent(imageLabel);
		}
		Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		TMLabel upperLabel = new TMLabel();
		upperLabel.setUIID("SettingScreenAboutUpperText");
		upperLabel.setText(IncaResourceManager.getInstance().getCustomization().getCustomizationField("APPLICATION_NAME"));
		center.addComponent(upperLabel);
		TMLabel lowerLabel = new TMLabel();
		lowerLabel.setUIID("SettingScreenAboutLowerText");
		// Fills two placeholders in turn: <app_version> is replaced inside text 1682, then
		// <build_bumber>, spelled as the text uses it, with the build number.
		lowerLabel.setText(Translator.replaceText(Translator.getText(1682, "<app_version>", AppSettings.V_appVersion),
				"<build_bumber>", AppSettings.V_buildNumber));
		center.addComponent(lowerLabel);
		aboutCont.addComponent(center);
		aboutCont.revalidate();

		return aboutCont;
	}

	private void addElements() {
		// The order of the calls below sets the top-to-bottom order of the groups on screen.
		m_centralComponent.addComponent(createAboutHeader());		

		Customization cust = IncaResourceManager.getInstance().getCustomization();
		// Cached in fields because both the group builders and submitSettingsChange read them.
		m_showFerries = cust.isTrue("SHOW_AVOID_FERRIES");
		m_showPA = cust.isTrue("SHOW_AVOID_PA");
		m_useTTS = cust.isTrue("USE_TTS");
		m_usePrivacy = cust.isTrue("USE_PRIVACY");
		m_show_avoid_highways = cust.isTrue("SHOW_AVOID_HIGHWAYS");
		m_useProvideSuggestions = cust.isTrue("USE_NAVIGATION_END_DIALOG");

		// Without this flag m_allowLocationServices stays null, and submitSettingsChange skips it.
		if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_LOCATION_DISCLAMER"))
			createLocationServicesGroup();
		// Adds nothing: the method body is empty.
		createDevGroup();
		createNevigationSettingGroup();
		createGeneralSettingGroup();
		createInternationalGroup();
		createExtrasGroup();
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_VOICE_THEMES") && Polaris.hasDrivePermissions())
			createVoiceGroup();

		if (m_usePrivacy)
			createPrivacyGroup();

		// The restore group is always added, as the last entry on the screen.
		createRestoreDefaultGroup();
	}

	private void createDevGroup() {
	}

	private void createVoiceGroup() {
		// Group pattern used throughout: the title label goes straight into the central container,
		// and the controls go into a vertical container that is decorated as a group and then
		// added.
		m_centralComponent.addComponent(getGroupTitle(1191));
		Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		m_voiceThemeButton = new ExTouchButton(new Command(null,  1020), this, "SettingScreenBtn");
		m_voiceThemeButton.setText(2, Translator.getText(266), Container.LEFT, Component.LEFT);
		// Puts the active voice package name in the first text slot, under the title set in slot
		// 2.
		setupVoiceThemeButtonHint();
		m_voiceThemeButton.setContentFromStyle(4);
		cont.addComponent(m_voiceThemeButton);

		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(cont, "SettingsButtonGroupBox");
		m_centralComponent.addComponent(groupContainer);
	}

	private void setupVoiceThemeButtonHint() {
		m_voiceThemeButton.setText(1, Polaris.getInstance().getActiveVoicePackageName(), Container.LEFT, Component.LEFT);
	}

	private void createRestoreDefaultGroup() {
		m_centralComponent.addComponent(getGroupTitle(1395));
		// The reset buttons are added directly, without the group decoration used elsewhere.
		m_resteMapButton = createTouchBtn(809);
		if(m_resteMapButton != null)
			m_centralComponent.addComponent(m_resteMapButton);
		m_resteAllButton=createTouchBtn(1534);
		if(m_resteAllButton != null)
			m_centralComponent.addComponent(m_resteAllButton);
	}

	private void createPrivacyGroup() {
		//if privacy terms exist in parameters table
		if (Params.isServerParamExist((short) 27) ){
			m_centralComponent.addComponent(getGroupTitle(1558));//Privacy setting
			m_privacyTouchBtn = new ExTouchButton(new Command(null, 1015), this, "SettingScreenBtn2");
			boolean privacyStatus = AppSettings.s_allowCellId;
			// Text 330 means allowed and text 1238 means not allowed; the privacy dialog uses the
			// same two texts as its commands.
			String s =  (privacyStatus ? Translator.getText(330) : Translator.getText(1238));
			m_privacyTouchBtn.setText(2, s, Container.LEFT, Component.CENTER);
			m_centralComponent.addComponent(m_privacyTouchBtn);
		}
	}

	private void createLocationServicesGroup() {
		m_centralComponent.addComponent(getGroupTitle(1306));//Location Services group
		Container locationDisclaimerContainer= new Container(new BoxLayout(BoxLayout.Y_AXIS));
		// Starts from the stored value, and the change is applied only on back in
		// submitSettingsChange.
		m_allowLocationServices = createChkBox(Translator.getText(1458), AppSettings.s_allowLocationServices); // Allow Location Services
		locationDisclaimerContainer.addComponent(m_allowLocationServices);
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(locationDisclaimerContainer, "SettingsButtonGroupBox");
		m_centralComponent.addComponent(groupContainer);
	}

	private MultiOptionPopup createTempatureUnitPopup(){
		Vector vec = new Vector();
		vec.addElement(Translator.getText(1683));
		vec.addElement(Translator.getText(1716));
		// Index 0 means Celsius; submitSettingsChange turns index 0 back into true.
		int i = AppSettings.s_temperatureUnitsCelsius ? 0 : 1;
		return new MultiOptionPopup(vec,i ,this);// i is place of selected strin 
	}

	private MultiOptionPopup createMultiOptionPopupForCalculationType() {		
		Vector vec = new Vector();
		vec.addElement(Translator.getText(104));
		vec.addElement(Translator.getText(1567));
		// A stored 1 selects index 1 and any other value selects index 0. On back, index 0 is
		// saved as 0, so a stored 2 would be saved back as 0.
		int i = (AppSettings.s_routeAlgoritm == 1 ? 1 : 0);
		return new MultiOptionPopup(vec,i ,this);// i is place of selected strin 	
	}

	private MultiOptionPopup createMultiOptionPopupForUnit() {		
		Vector unitVector = new Vector();
		// Only the label of the first entry depends on whether convertUnits returns 3.
		// popupConsumed maps index 0 to that convertUnits value and index 1 to 0.
		if(IncaResourceManager.getInstance().getCustomization().convertUnits("IMPERIAL_UNITS")==3)
		{
			unitVector.addElement(Translator.getText(706));
		}
		else
		{
			unitVector.addElement(Translator.getText(507));
		}		
		unitVector.addElement(Translator.getText(1383));
		// Stored units 0 selects index 1; any other value selects index 0.
		int selectedIndex= AppSettings.s_units == 0?1:0;
		return new MultiOptionPopup(unitVector, selectedIndex, this);// selectedIndex is place of selected strin 	
	}

	private MultiOptionPopup createLanguagePopup() { 		
		Vector vec = new Vector();
		// A single entry, always selected, that shows the GUI language and, when one is set, the
		// current voice. The list is shown through LanguagePopupHandler rather than doPopUp.
		String currVoice = m_app.getCurrVoice();
		String str;
		if (currVoice != null)
			str = m_app.getGuiLangName() + " - " + currVoice; 
		else
			str = m_app.getGuiLangName();
		vec.addElement(str);
		int i = 0;
		return new MultiOptionPopup(vec, i ,this);// i is place of selected strin 	
	}

	private void createInternationalGroup() {		

		m_centralComponent.addComponent(getGroupTitle(381));
		Container internationalGroupContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		// The language button depends on this flag; the unit and temperature buttons are always
		// added.
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_LANG_BUTTON_IN_SETTING_SCREEN"))
			internationalGroupContainer.addComponent(createMultiOptionBtn(1668));
		internationalGroupContainer.addComponent(createMultiOptionBtn(1775));
		internationalGroupContainer.addComponent(createMultiOptionBtn(515));
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(internationalGroupContainer, "SettingsButtonGroupBox");
		m_centralComponent.addComponent(groupContainer);
	}

	private void createExtrasGroup() {
		CommunityHandler communityHandler = CommunityHandler.getInstance();
		Container  cont= new Container(new BoxLayout(BoxLayout.Y_AXIS));

		// The title appears only if one of the two features is on. When both are on, the community
		// button is chosen over the incidents provider button.
		if (AppSettings.V_hasRoadIncidents || communityHandler.isCommunityAvilable()){
			m_centralComponent.addComponent(getGroupTitle(1434));

			if(CommunityHandler.getInstance().isCommunityAvilable()){
				ExTouchButton touchBtn = new ExTouchButton( new Command( null, 1019), this, "RoadIncidentsSettingsBtn");
				touchBtn.setText(2, Translator.getText(1094),Container.LEFT,Component.LEFT);
				touchBtn.setContentFromStyle(4);
				cont.addComponent(touchBtn);
			}

			else{
				ExTouchButton touchBtn = new ExTouchButton( new Command( null, 1018), this, "RoadIncidentsSettingsBtn");			
				// The button text is the CAMERA_REPORT_PROVIDER attribute of the current provider;
				// its icon is set only when the provider has one.
				String text=IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("CAMERA_REPORT_PROVIDER", AppSettings.V_ugcCurrentRoadIncidentsProvider);
				touchBtn.setText(2, text,Container.LEFT,Container.LEFT);
				touchBtn.setContentFromStyle(4);
				String iconStr=IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("ROAD_INCIDENTS_PROVIDER_ICON",AppSettings.V_ugcCurrentRoadIncidentsProvider);	
				if(iconStr!=null)
				{
					Image image = ResourceFiles.getImage(iconStr,false, 0);
					touchBtn.setImage(3, image);									
				}
				cont.addComponent(touchBtn);				
			}
		}		
		// The container gets a button exactly when the title above was added, so a title is never
		// left without its group.
		if(cont.getComponentCount()>0)
		{
			Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(cont, "SettingsButtonGroupBox");
			m_centralComponent.addComponent(groupContainer);
		}
	}	

	private void createGeneralSettingGroup() {
		// Each check box inside is created under the same condition that submitSettingsChange
		// checks before reading it.
		if (AppSettings.V_trafficPermit || m_useProvideSuggestions ){
			m_centralComponent.addComponent(getGroupTitle(1185));
			Container generalSettingsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
			if (AppSettings.V_trafficPermit) {
				boolean chkBoxSelected = AppSettings.s_showTrafficPolylinesAlways;
				m_trafficPolyChBox = createChkBox(Translator.getText(296), chkBoxSelected);
				generalSettingsContainer.addComponent(m_trafficPolyChBox);
			}
			if (m_useProvideSuggestions){
				boolean chkBoxSelected = AppSettings.s_provideSuggestions;
				m_provideSuggestionsChBox = createChkBox(Translator.getText(1944), chkBoxSelected);
				generalSettingsContainer.addComponent(m_provideSuggestionsChBox);
			}
			Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(generalSettingsContainer, "SettingsButtonGroupBox");
			m_centralComponent.addComponent(groupContainer);
		}
	}

	private void createNevigationSettingGroup() {
		m_centralComponent.addComponent(getGroupTitle(757));
		Container navigationSettingsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		// The route calculation button is always first in the navigation group.
		navigationSettingsContainer.addComponent( createMultiOptionBtn(185));
		if (AppSettings.V_speedLimitEnabled){			
			m_speedLimitButton = new ExTouchButton(new Command(null,  1021), this, "SettingScreenBtn");
			m_speedLimitButton.setText(2, Translator.getText(1758), Container.LEFT, Component.LEFT);
			setSpeedLimitButtonHint();
			navigationSettingsContainer.addComponent(m_speedLimitButton);			
		}

		// The box is checked only when both the permit and the stored setting are true, and it is
		// disabled without the permit. submitSettingsChange ignores it when it is null or the
		// permit is missing.
		if (!AppSettings.V_hasRoadIncidents && IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_SPEED_CAM_IN_SETTING_SCREEN")) {// show check box for speed cams only if we have no road incidents solution
			boolean z=true;
			if (!AppSettings.V_speedCamPermit || !AppSettings.s_speedCamAware)
				z=false;
			m_speedCamChBox = createChkBox(Translator.getText(692),z);
			m_speedCamChBox.setEnabled(AppSettings.V_speedCamPermit);
			navigationSettingsContainer.addComponent(m_speedCamChBox);				
		}
		if (m_useTTS) {
			boolean chkBoxSelected =  AppSettings.s_sayStreetNames;
			m_streetNamChBox = createChkBox(Translator.getText(915), chkBoxSelected);
			navigationSettingsContainer.addComponent(m_streetNamChBox);
		}
		
		// Avoid boxes map to mask bits: tollway 1, motorway 2, ferries 4, and 16 for the box
		// below. submitSettingsChange flips these same bits.
		boolean chkBoxSelected = getSelectedStatus(1);
		m_tollwayChBox = createChkBox(Translator.getText(485, "<type>", Translator.getText(503)), chkBoxSelected);
		navigationSettingsContainer.addComponent(m_tollwayChBox);
		if (m_show_avoid_highways) {
			chkBoxSelected = getSelectedStatus(2);
			m_motorwayChBox = createChkBox(Translator.getText(485, "<type>", Translator.getText(1508)), chkBoxSelected);
			navigationSettingsContainer.addComponent(m_motorwayChBox);
		}
		if (m_showFerries) {
			chkBoxSelected = getSelectedStatus(4);
			m_ferriesChBox = createChkBox(Translator.getText(485, "<type>", Translator.getText(215)), chkBoxSelected);
			navigationSettingsContainer.addComponent(m_ferriesChBox);
		}
		
		if (m_showPA) {
			String text = Translator.getText(485, "<type>", Translator.getText(941));
			// With USE_POSITIVE_AVOIDS_IN_SETTINGS the label is plain text 941 instead of the
			// formatted text 485. getSelectedStatus does not invert bit 16 in either case.
			if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_POSITIVE_AVOIDS_IN_SETTINGS"))
				text = Translator.getText(941);
			chkBoxSelected = getSelectedStatus(16);
			m_PAChBox = createChkBox(text, chkBoxSelected);
			navigationSettingsContainer.addComponent(m_PAChBox);
		}
		// created but not added to the group
		m_useExternalSpeakersChBox = createChkBox(Translator.getText(1341), AppSettings.s_useExternalSpeakers);
		Container groupContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(navigationSettingsContainer, "SettingsButtonGroupBox");
		m_centralComponent.addComponent(groupContainer);
	}

	private void setSpeedLimitButtonHint() {
		// The null check is needed because onShowScreen and popupConsumed call this method even
		// when no speed limit button was built.
		if( m_speedLimitButton != null ){
			String speedLimitTolerance;
			// The hint is the tolerance value, a space and a unit word: text 1660 when s_units is
			// 0, otherwise text 1095. When speed limit display is off, the hint is text 858.
			if( AppSettings.s_displaySpeedLimit )
				speedLimitTolerance = AppSettings.getSpeedLimitToleranceValue() + " "
						+ (AppSettings.s_units == 0 ? 
								Translator.getText(1660) : Translator.getText(1095));
			else
				speedLimitTolerance = Translator.getText(858);

			m_speedLimitButton.setText(1, speedLimitTolerance, Container.LEFT, Component.LEFT);
			m_speedLimitButton.setContentFromStyle(4);
		}
	}

	/**
	 * Get the selected status of a check box in the nevigation group (calculation preferences group)
	 * @param avoidFlag - the avoid mask bit of the check box
	 * @return true if the checkbox is selected, false otherwise 
	 */
	private boolean getSelectedStatus(int avoidFlag)
	{
		boolean ret;
		// The masked value must equal the whole flag. For example, mask 5 with flag 4 gives true
		// and mask 5 with flag 2 gives false.
		if ((AppSettings.s_avoidMask & avoidFlag) == avoidFlag)// bit-wise comparison to know if the check box is checked
			ret = true;
		else
			ret = false;
		// Under this flag, every bit except 16 is inverted, so mask 5 with flag 2 gives true.
		// submitSettingsChange uses this same method, so its comparison works in both modes.
		if(avoidFlag != 16 && IncaResourceManager.getInstance().getCustomization().isTrue("USE_POSITIVE_AVOIDS_IN_SETTINGS"))
		{
			if(!ret)
				ret = true;
			else
				ret = false;
		}
		return ret;
	}

	/**
	 * Static and public so other screens can build check boxes in the same style. The text goes in
	 * slot 2.
	 */
	public static CheckBoxTouch createChkBox( String text, boolean selectBit) {
		String styleName = "SettingScreenChkBox";
		CheckBoxTouch checkBox = new CheckBoxTouch( styleName );
		checkBox.setText(text, 2);
		checkBox.setChecked(selectBit);
		return checkBox;
	}

	/**
	 * Maps each of the four text ids used here to its popup slot and button command. Any other id
	 * returns null and sets no popup.
	 */
	private ExTouchButton createMultiOptionBtn( int txtID) {
		String text = Translator.getText(txtID);
		String styleName = "SettingScreenBtn";
		MultiOptionPopup popup;
		ExTouchButton touchBtn = null;

		switch( txtID ){
		case 185:
			popup = m_multiOptionPopup[0];// MULTI OPTION - 0
			touchBtn = new ExTouchButton(new Command(null, getBtnIDFromPopupID(0)), this, styleName);
			break;
		case 1775:
			popup = m_multiOptionPopup[1];// MULTI OPTION - 1
			touchBtn = new ExTouchButton(new Command(null, getBtnIDFromPopupID(1)), this, styleName);
			break;
		case 1668:
			popup = m_multiOptionPopup[2];// MULTI OPTION - 2
			touchBtn = new ExTouchButton(new Command(null, getBtnIDFromPopupID(2)), this, styleName);
			break;
		case 515:
			popup = m_multiOptionPopup[3];// MULTI OPTION - 3
			touchBtn = new ExTouchButton(new Command(null, getBtnIDFromPopupID(3)), this, styleName);
			break;
		default:
			popup = null;
			break;
		}

		if( popup != null ){
			// Links the button to its popup so popupConsumed can update this button's hint once a
			// choice is made.
			popup.setBtnBelongToThisPopup(touchBtn);
			touchBtn.setText(2, text, Container.LEFT, Component.LEFT);
			String subText = popup.getSelectedString();
			touchBtn.setText(1, subText, Container.LEFT, Component.LEFT);
			touchBtn.setContentFromStyle(4);
		}

		return touchBtn;
	}

	private Component createTouchBtn( int txtID) {
		String text = Translator.getText(txtID);
		ExTouchButton touchBtn = null;

		// Landscape means height is less than width, so a square display gets the portrait style;
		// sizeChanged uses the matching w > h test.
		boolean isLandscape = Display.getInstance().getFullScreenHeight() < Display.getInstance().getFullScreenWidth();
		String styleName = isLandscape ? "SettingScreenBtn2Landscape" : "SettingScreenBtn2";


		// Only 809 (map reset, command 1008) and 1534 (reset all, command 1013) are handled.
		switch( txtID ){
		case 809:
			touchBtn = new ExTouchButton(new Command(null, 1008), this, styleName);

			break;
		case 1534:
			touchBtn = new ExTouchButton(new Command(null, 1013), this, styleName);
			break;

		}

		if( touchBtn != null ){
			touchBtn.setText(2, text, Container.LEFT, Component.CENTER);
		}
		return touchBtn;
	}	
	
	/**
	 * The inverse of the popup cases in actionPerformed: 1009 opens slot 0, 1010 slot 1, 1007 slot
	 * 2 and 1014 slot 3. Change both places together.
	 */
	private int getBtnIDFromPopupID( int popupID )// relate the ID of the button with the ID of a popup 
	{
		int i;
		switch( popupID) {
		case 0:
			i = 1009;
			break;
		case 1:
			i = 1010;
			break;
		case 2:
			i = 1007;
			break;
		case 3:
			i = 1014;
			break;
		default	:
			i = -1;
		}

		return i;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Events already consumed, such as a back command taken by an open popup, are ignored
		// here.
		if( evt.isConsumed() )
			return;
		
		Command cmd = evt.getCommand();
		int id = cmd.getId();
		// Every handled id consumes the event; only the default branch lets unknown ids pass on.
		boolean consume = true;

		switch(id) {
		case 1009:
			doPopUp((byte)0);
			break;
		case 1010:
			doPopUp((byte)1);
			break;
		case 1007:
			// The language popup goes through its own handler and sets m_popupInd directly,
			// without the -1 check in doPopUp.
			m_langPopupHandler=new LanguagePopupHandler();
			m_langPopupHandler.showPopup(this,true,1011,m_multiOptionPopup[2]);
			m_popupInd=2;
			break;
		case 1014:
			doPopUp((byte)3);
			break;		
		case 1011:
			// If a popup is open and visible, back goes to it first. When the popup consumes it,
			// only the popup closes and the screen stays.
			if( m_popupInd != -1 && m_multiOptionPopup[m_popupInd].isVisible() ){
				m_multiOptionPopup[m_popupInd].actionPerformed(evt);// let the open popup handle the back command first
				if(evt.isConsumed()){
					return;
				}	
			}
			setIsBack(true);
			// Must run before the pop, while the check boxes still hold the user's choices.
			submitSettingsChange();
			ScreenManager.pop(true);
			AScreen scrn = ScreenManager.current();//restor search box
			// Screen 501 is cast to MainScreen, and its search control is shown again.
			if (scrn != null && scrn.m_id == 501){
				((MainScreen)scrn).hideSearchControl(false);
			}				
			break;
		case 1008:
			// reset map
			// clear all tiles from the internal storage
			m_app.getOGLMap().clearTilesStorage();
			m_mapResetCanceled = false;
			if (TilesStorage.getTilesStorage(m_app).isDeletionOfAllStorageReturnsImmediately())
			{
				// the deletion completes immediately.
				// just call onComplete. No point in showing extra dialogs.
				TilesStorage.getTilesStorage(m_app).deleteStorage(this,0);
				onTileDeletionFinished(true);
				break;
			}
			
			m_mapResetCanceled = false;
			
			// create a dialog that enables cancellation of map reset
			Command cancelCommand = new Command(Translator.getText(1444), 1012);
			TMDialog waitForMapsResetDialog = new TMDialog(Translator.getText(880), null, cancelCommand);			
			waitForMapsResetDialog.setCommandListener(this);
			waitForMapsResetDialog.showPacked();
			// start the storage reset
			TilesStorage.getTilesStorage(m_app).deleteStorage(this,MINIMUM_TIME_TO_SHOW_MAP_RESET_DIALOG);
			break;
		case 1013:

			// Clears the loaded flag and resets values to the customization defaults. refresh then
			// rebuilds every control, so the screen and a later back command both start from the
			// new values.
			AppSettings.m_loadedFromRms = false;  // Take the customization defaults
			AppSettings.setCustomizationValues();
			AppSettings.setDefaultValues();	
			refresh();
			break;
		case 1012:
			// Set before cancelDelete, so a completion reported afterwards does not show the
			// success message.
			m_mapResetCanceled = true;
			ScreenManager.disposeDialog();
			// cancel the reset process.
			TilesStorage.getTilesStorage(m_app).cancelDelete();			
			break;
		case 1015:
			// Any open dialog is disposed first; the new dialog's body is server parameter 27.
			ScreenManager.disposeDialog();
			m_privacyDialog = new TMDialog(Params.getServerParam((short) 27),
					new Command(Translator.getText(330), 1016), 
					new Command(Translator.getText(1238), 1017));
			m_privacyDialog.setCommandListener(this);
			m_privacyDialog.show();
			break;
		case 1016:
			// Privacy choices take effect at once and set m_bNeedSave, unlike check boxes, which
			// wait for back.
			AppSettings.s_allowCellId = true;
			AppSettings.m_bNeedSave = true;
			m_privacyTouchBtn.setText(2, Translator.getText(330), Container.LEFT, Component.CENTER);
			break;
		case 1017:
			AppSettings.s_allowCellId = false;
			AppSettings.m_bNeedSave = true;
			m_privacyTouchBtn.setText(2, Translator.getText(1238), Container.LEFT, Component.CENTER);
			break;
		case 1019:
			CommunityHandler.getInstance().setCameFrom(2);
			CommunityHandler.getInstance().openCommunitySettingsScreen();			
			break;
		case 1018:
		{
			m_app.getScreen(581).show();
			IncidentsAuditHandler.getInstance().sendRoadIncidentsSettingsAccessReport();
			break;
		}
		case 1020:
			m_app.openAvailableVoicesScreen((byte) 2);
			break;
		case 1021:
			m_app.getScreen(601).show();
			break;
		case 1022:
		{
			m_app.getScreen(578).show();
			break;
		}
		default:
			consume = false;
			break;
		}

		if( consume )
			evt.consume();
	}

	/**
	 * Opens a popup only when none is open, then records which slot it was.
	 */
	private void doPopUp(byte popUpId) {
		if( m_popupInd == -1 ){
			popup(m_multiOptionPopup[popUpId]);
			m_popupInd = popUpId;
		}
	}

	private void popup(Component popup){
		// Passes 1011 as the popup's back command, which is how a later back reaches the popup
		// branch in actionPerformed.
		if( popup instanceof MultiOptionPopup )
			((MultiOptionPopup)popup).showPopup(this, 1011);
	}

	/**
	 * Repeats the constructor's steps after removeAll, so new popups and controls replace the old
	 * ones and read the current AppSettings.
	 */
	private void refresh(){
		removeAll();
		setTitle(Translator.getText(1550), new Command(null, 1011));	
		createPopup();
		init();
	}

	@Override
	public void onTileDeletionFinished(boolean allTilesDeleted) {
		// Wraps the result with id 0 and this object as the ITMDoRun, so doRun gets it through
		// m_app.callSeriallyAndWaitSafe. The immediate reset path also calls this method directly.
		m_app.callSeriallyAndWaitSafe(new TMRunnable(0, this, new Boolean(allTilesDeleted)));
	}

	protected void submitSettingsChange() {
		// Every AppSettings read and write below runs while holding m_rmsLock. The units and
		// language popups are not read here: units are applied in popupConsumed.
		synchronized (AppSettings.m_rmsLock) {
			byte selected_val;
			// Index 0 is saved as 0 and any other index as 1.
			int selected_ind = m_multiOptionPopup[0].getSelectedIndex();
			if( selected_ind == 0 )
				selected_val = 0;
			else
				selected_val = 1;
			if ( selected_val != AppSettings.s_routeAlgoritm) {									// Route Mode
				AppSettings.s_routeAlgoritm = selected_val;
				AppSettings.m_bNeedSave = true;
			}
			// avoid mask
			boolean isSelectedInSettings = getSelectedStatus(1);
			if (m_tollwayChBox.isChecked() != isSelectedInSettings ){
				AppSettings.s_avoidMask ^= 1;
				AppSettings.m_bNeedSave = true;
			}
			if (m_show_avoid_highways) {
				isSelectedInSettings = getSelectedStatus(2);
				if (m_motorwayChBox.isChecked() != isSelectedInSettings ){
					AppSettings.s_avoidMask ^= 2;
					AppSettings.m_bNeedSave = true;
				}
			}
			if (m_showFerries) {
				isSelectedInSettings = getSelectedStatus(4);
				if (m_ferriesChBox.isChecked() != isSelectedInSettings ){
					AppSettings.s_avoidMask ^= 4;
					AppSettings.m_bNeedSave = true;
				}
			}
			if (m_showPA) {
				isSelectedInSettings = getSelectedStatus(16);
				if (m_PAChBox.isChecked() != isSelectedInSettings ){
					AppSettings.s_avoidMask ^= 16;
					AppSettings.m_bNeedSave = true;
				}
			}
			// The app's traffic polylines are toggled as well, so the map follows the new setting
			// right away.
			if (AppSettings.V_trafficPermit &&  m_trafficPolyChBox.isChecked() != AppSettings.s_showTrafficPolylinesAlways) {	// Show polylines
				AppSettings.s_showTrafficPolylinesAlways = !AppSettings.s_showTrafficPolylinesAlways;
				AppSettings.m_bNeedSave = true;
				m_app.toggleTrafficPolylines();
			}
			if (m_speedCamChBox != null && AppSettings.V_speedCamPermit && m_speedCamChBox.isChecked() != AppSettings.s_speedCamAware) {
				AppSettings.s_speedCamAware = !AppSettings.s_speedCamAware;
				AppSettings.m_bNeedSave = true;
			}
			if (m_useTTS && m_streetNamChBox.isChecked() != AppSettings.s_sayStreetNames ) {  // TTS
				AppSettings.s_sayStreetNames = !AppSettings.s_sayStreetNames;
				AppSettings.m_bNeedSave = true;
			}
			
			// This box is always created in createNevigationSettingGroup, so it is never null
			// here.
			if (m_useExternalSpeakersChBox.isChecked() != AppSettings.s_useExternalSpeakers){  // external speakers
				AppSettings.s_useExternalSpeakers  = !AppSettings.s_useExternalSpeakers ;
				AppSettings.m_bNeedSave = true;
			}
			
			// Index 0 of the temperature popup stands for Celsius.
			boolean isSelected = (m_multiOptionPopup[3].getSelectedIndex() == 0 ? true : false);
			if (isSelected != AppSettings.s_temperatureUnitsCelsius) {		// temperature  
				AppSettings.s_temperatureUnitsCelsius = isSelected;
				AppSettings.m_bNeedSave = true;
			}
			if ( m_allowLocationServices != null && m_allowLocationServices.isChecked() != AppSettings.s_allowLocationServices) {  // Location services 
				// The position engine is switched before the new value is stored.
				m_app.m_posEngine.useGpsReader(m_allowLocationServices.isChecked());
				AppSettings.s_allowLocationServices  = m_allowLocationServices.isChecked();
				AppSettings.m_bNeedSave = true;
			}
			if( m_cnTorvoDorIsOpen != null ) //ion road
				AppSettings.s_torvodor_open = m_cnTorvoDorIsOpen.isChecked();
			if ( m_useProvideSuggestions && m_provideSuggestionsChBox.isChecked() != AppSettings.s_provideSuggestions) {  // Provide suggestions 
				AppSettings.s_provideSuggestions  = !AppSettings.s_provideSuggestions ? true : false;	
				AppSettings.m_bNeedSave = true;
			}
		}
	}

	@Override
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		// Keeps the open popup on screen after a resize: the language handler resizes itself, and
		// other popups are shown again as clones. m_popupInd is left unchanged.
		if( m_popupInd != -1 ){
			if (m_popupInd==2) //language popup
				m_langPopupHandler.sizeChanged(w, h);
			else
				popup(m_multiOptionPopup[m_popupInd].clonePopup());
		}

		// change the styles of the reset buttons according to orientation
		String s = (w > h ? "SettingScreenBtn2Landscape" : "SettingScreenBtn2");
		// The style is changed only when it differs, using the same orientation test as
		// createTouchBtn.
		if (m_resteAllButton != null && m_resteAllButton.getUIID() != s)
			m_resteAllButton.setUIID(s);
		if (m_resteMapButton != null && m_resteMapButton.getUIID() != s)
			m_resteMapButton.setUIID(s);
	} 

	@Override
	public void onHideDialogScreen() {
		// Clears the open-popup state and drops the language handler when a dialog screen hides,
		// so the next tap can open a popup.
		m_popupInd = -1;
		m_langPopupHandler=null;
		super.onHideDialogScreen();
	}

	@Override
	public void popupConsumed( MultiOptionPopup popup, boolean isBack ){
		// Only the units popup is applied here, and only when it was not dismissed with back. The
		// route and temperature choices stay in their popups until submitSettingsChange reads
		// them.
		if( !isBack ){
			if( popup == m_multiOptionPopup[1] ){						// UNITS
				byte selectedValue = 0;										
				int selectedIndex = m_multiOptionPopup[1].getSelectedIndex();
				if(selectedIndex == 0)
				{
					// Index 0 takes the customization's unit value and index 1 means 0. On a
					// change, the units are stored, the speed limit hint and zoom bar units are
					// refreshed, and a save is flagged.
					selectedValue = IncaResourceManager.getInstance().getCustomization().convertUnits("IMPERIAL_UNITS");
				}
				else if( selectedIndex == 1 )
					selectedValue = 0;
				
				
				if (selectedValue != AppSettings.s_units){
					AppSettings.setUnits(selectedValue);
					setSpeedLimitButtonHint();
					AppSettings.m_bNeedSave = true;
					m_app.reSetZoomBarUnits();

				}
			}
		}

		// The popup is removed and the index cleared in every case, and the button's hint then
		// shows the popup's current selection, even after back.
		removePopup();
		m_popupInd = -1;

		ExTouchButton touchBtn = popup.getBtnBelongToThisPopup();
		touchBtn.setText(1, popup.getSelectedString(), Container.LEFT, Component.LEFT);
	}

	@Override
	public void onPointerPressed( int x, int y) {
		super.onPointerPressed(x, y);
		pointerPressedForDeveloperScreen(x,y);
	}
	
	@Override
	public void onPointerDragged( int x, int y) {
		super.onPointerDragged(x, y);	
	}

	// four taps in the top area, alternating center and right, open the developer screen
	private void pointerPressedForDeveloperScreen(int x, int y) {
		// A four-state counter. A miss in state 1 or 2 resets it to 0, and a miss in state 0 or 3
		// leaves it unchanged. A hit in state 3 opens screen 578 and restarts at 0.
		switch(developerScreenIndexSequence) {
		case 0:
			if(inDeveloperRange(x,y))
				developerScreenIndexSequence = 1;	
			break;
		case 1:
			if(inDeveloperRange(x,y))
				developerScreenIndexSequence = 2;	
			else
				developerScreenIndexSequence = 0;	
			break;
		case 2:
			if(inDeveloperRange(x,y))
				developerScreenIndexSequence = 3;	
			else
				developerScreenIndexSequence = 0;	
			break;
		case 3:
			if(inDeveloperRange(x,y)) {
				DeveloperScreen dev = (DeveloperScreen)m_app.getScreen(578);
				dev.show(false);
				developerScreenIndexSequence = 0;
			}
			break;
			
		default:
			developerScreenIndexSequence = 0;
		}
	}

	private boolean inDeveloperRange(int x, int y) {
		boolean z = true;
		// Even states need y < 75 and x strictly within 75 px of the center; odd states need y <
		// 75 and x > width - 75. For width 480, even means 165 < x < 315 and odd means x > 405.
		if(developerScreenIndexSequence % 2 == 0) {   
			if( x <= Display.getInstance().getDisplayWidth(this) / 2 - 75 || // check left	
					x >= Display.getInstance().getDisplayWidth(this) / 2 + 75 || // check right	
					y >= 75 ) //check top
				z = false;
		} else {
			if( x <= Display.getInstance().getDisplayWidth(this) - 75 || // check right	
					y >= 75 ) //check top
				z = false;
		}
		return z;
	}

	@Override
	public void doRun(int id, Object refData) {
		if (id == 0) {
			// Closes the wait dialog; on the immediate path no dialog was shown. The success
			// message appears only when every tile was deleted and the reset was not canceled.
			ScreenManager.disposeDialog();
			// when this dialog appears we are not wait for a confirmation. It
			// only enables cancel.
			boolean finalAllTilesDeleted = ((Boolean) refData).booleanValue();
			if (finalAllTilesDeleted && !m_mapResetCanceled) {
				String text = Translator.getText(585);
				TMDialog.showPacked(text, TMDialog.getDialogCommand(1), null);
			}
		}
	}

	public static TMLabel getGroupTitle(int titleKey) {
		TMLabel title = new TMLabel(Translator.getText(titleKey));
		// Overridden by the setAlignment(LEFT) below, so group titles end up left-aligned.
		title.setAlignment(Container.CENTER);
		title.setUIID("SettingScreenTitleGroupLabel");
		title.setAlignment(LEFT);
		return title;
	}

	@Override
	public void onShowScreen() {
		super.onShowScreen();
		// Both hints are rebuilt each time the screen is shown, not only when it is first built.
		setSpeedLimitButtonHint();
		
		// Same condition as in addElements, so m_voiceThemeButton exists whenever its hint is set.
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_VOICE_THEMES") && Polaris.hasDrivePermissions())
			setupVoiceThemeButtonHint();
	}
	
}
