/*
 * Lets the user save where the car is, taken either from the current GPS fix or from a place
 * picked on another screen, with an optional note. The constructor clears the engine's car
 * location and builds one of two layouts: the GPS layout when the last packet has status 1,
 * otherwise the no-signal layout with a waiting banner. Reverse geocoding results come back
 * through the listener callbacks, which store the location in the shared FindMyCarEngine and
 * refresh the button text. The save command writes the location to the repository and My Places,
 * then replaces this screen with the details screen.
 */
package inca.app.gui.touch.screens.findmycar;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.planning.RoutePlannerChooseLocationScreen;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.engines.widgets.findmycar.FindMyCarEngine;

public class SaveMyLocationScreen extends BaseScreen implements IReverseGeoCodingListener {
	
    private TMLabel m_carLocationLabel;
    private ExTouchButton m_carLocationButton;
    private TMTextField m_noteText;
    private ExTouchButton m_okButton;
    private ExTouchButton m_selectLocationButton;
    private String m_selectLocationString;
    /**
     * Waiting-for-GPS banner, added only on the first build of the no-signal layout; onShowScreen
     * removes it once a car location exists.
     */
    private Component m_waitingGpsComponent;
    /**
     * Maximum note length, applied to the text field in both layouts.
     */
    private final int NOTE_CHAR_LIMIT = 160;
    
	/**
	 * 0 means the no-signal layout and 1 the GPS layout. It is -1 before the first build, so
	 * initScreen always builds one.
	 */
	private int m_screenType = -1;
	/**
	 * Static because createWaitDialogComponent is static. It holds the spinner of the latest
	 * banner, so onShowScreen can restart or drop it.
	 */
	private static TMSprite m_waitingForGpsSprite;

	/**
	 * Singleton engine shared with other screens; it carries the car location, the GPS flag and
	 * the override flag between this screen and the location chooser.
	 */
	private FindMyCarEngine m_findmycarEngine;

	public SaveMyLocationScreen()
	{
		super(Polaris.m_app, 592);
		m_findmycarEngine = FindMyCarEngine.getInstance();	
		// Clearing first means that a save with no new fix or pick shows the no-location dialog
		// instead of reusing an older location.
		m_findmycarEngine.setCarLocation(null);
		initScreen();
	}

	// ----------------------------------------------------------------
	// Screen init
	// ----------------------------------------------------------------
	private void initScreen()
	{
		m_findmycarEngine = FindMyCarEngine.getInstance();
		setContentPane(new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS),true));
		setUIID("FindMyCarScreen");
		// Set screen title
		setTitle(Translator.getText(1539), true);
		m_selectLocationString = Translator.getText(514);
		// The Location is built before the null check. Reverse geocoding starts only for a packet
		// with status 1, and its result returns later through onRevGeoCode.
		GPSPacket gpsPacket = m_app.m_posEngine.getLastGpsPacket();
		Location carLocation = new Location(gpsPacket);

		if (gpsPacket != null && gpsPacket.m_status == 1)
		{
			m_findmycarEngine.setGpsLocation(true);
			m_app.reverseGeoCode(carLocation);
			// m_screenType is still -1 on this first build, so the layout is always built here
			// with isFirstTime true.
			if (m_screenType != 1)
				setScreenType(1, true);
		}else
		{
			m_findmycarEngine.setGpsLocation(false);
			if (m_screenType != 0)
				setScreenType(0, true);
		}
	}
	
	// ----------------------------------------------------------------
	// Location from gps screen
	// ----------------------------------------------------------------
	private void createLocationFromGpsScreen()
	{		
		m_screenType = 1;
		// Each layout builder replaces the whole content pane, so calling setScreenType again
		// throws away the earlier components and the fields point to the new ones.
		setContentPane(new ScrollableContainer(new BorderLayout(),true));
		setUIID("FindMyCarScreen");
		
		setTitle(Translator.getText(1539), true);
		
		Container localContentPane = new Container(new BorderLayout());
		localContentPane.setUIID("FindMyCarSaveLocation");
		
		Container myCarLocationPane = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		// Car location  
		m_carLocationLabel = new TMLabel(Translator.getText(365));
		m_carLocationLabel.setUIID("PangoChooseVehicleLabel");
		m_carLocationLabel.setAlignment(Component.LEFT);
		myCarLocationPane.addComponent(m_carLocationLabel);

		// Location button
		m_carLocationButton = new ExTouchButton(new TMCommand(m_selectLocationString, 1009), this, "RoutePlannerFromLocationCommand_L");
		m_carLocationButton.setContentFromStyle(4);
		myCarLocationPane.addComponent(m_carLocationButton);

		// Note Text Area
		TMLabel noteText = new TMLabel(Translator.getText(1200));
		noteText.setUIID("PangoChooseVehicleLabel");
		noteText.setAlignment(Component.LEFT);
		myCarLocationPane.addComponent(noteText);
		
		m_noteText = new TMTextField();
		m_noteText.setUseEllipsisAttEndOfText(false);
		m_noteText.setDisplayInputMode(false);
		m_noteText.setGrowByContent(false);
		m_noteText.setRows(6);
		m_noteText.setCharLimit(NOTE_CHAR_LIMIT);
		m_noteText.scrollableY(true);
		// Pointing focus-down at the field itself keeps the down key from moving focus out of the
		// note; only the GPS layout sets this.
		m_noteText.setNextFocusDown(m_noteText);
		m_noteText.setHint(Translator.getText(522));
		myCarLocationPane.addComponent(m_noteText);
		localContentPane.addComponent(BorderLayout.CENTER, myCarLocationPane);

		// Button Bar
		Container buttonBarPane = new Container(new GridLayout(1, 2));

		// Save button
		m_okButton = new ExTouchButton(new TMCommand(Translator.getText(1010), 1007), this, "FindMyCarDetailsScreenBtnRegularSmall");
		m_okButton.setText(2, Translator.getText(1010), 1);																
		buttonBarPane.addComponent(m_okButton);

		// Exit button
		ExTouchButton exitButton = new ExTouchButton(new TMCommand(Translator.getText(295), 1008), this, "FindMyCarDetailsScreenBtnRegularSmall");
		exitButton.setText(2, Translator.getText(295), 1);									
		buttonBarPane.addComponent(exitButton);

		localContentPane.addComponent(BorderLayout.SOUTH, buttonBarPane);

		addComponent(BorderLayout.CENTER, localContentPane);
	}
	
	// ----------------------------------------------------------------
	// No gps signal screen
	// ----------------------------------------------------------------
	private void createNoGpsSignalScreen(boolean isFirstTime)
	{
		m_screenType = 0;
		setContentPane(new ScrollableContainer(new BorderLayout(),true));
		setUIID("FindMyCarScreen");
		
		setTitle(Translator.getText(1539), true);
		
		// A later rebuild of this layout does not add the banner again.
		if(isFirstTime){
			m_waitingGpsComponent = createWaitDialogComponent();
			getContentPane().addComponent(BorderLayout.NORTH, m_waitingGpsComponent);
		}

		Container localContentPane = new Container(new BorderLayout());
		localContentPane.setUIID("FindMyCarSaveLocation");
		Container locationNoteContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		// Car location 
		m_carLocationLabel = new TMLabel(Translator.getText(365));		
		m_carLocationLabel.setUIID("PangoChooseVehicleLabel");
		m_carLocationLabel.setAlignment(Component.LEFT);
		locationNoteContainer.addComponent(m_carLocationLabel);

		// Location button
		if(isFirstTime){
			// On the first build the button shows the current string, or the default prompt if
			// that string is blank. On a rebuild it prefers the description of a resolved car
			// location; for example, after returning from the chooser with a resolved place, the
			// button shows that place's description.
			m_selectLocationButton = new ExTouchButton(new TMCommand(m_selectLocationString, 1009), this, "RoutePlannerFromLocationCommand_L");
			if (m_selectLocationString.trim().length() == 0)
				m_selectLocationButton.setText(3, Translator.getText(514), 1);
			else
				m_selectLocationButton.setText(3, m_selectLocationString, 1);
		}else{
			if(m_findmycarEngine.getCarLocation() != null && m_findmycarEngine.getCarLocation().m_isResolved){
				m_selectLocationString = m_findmycarEngine.getCarLocation().getDescription();
			}else if(m_selectLocationString.trim().length() == 0){
				m_selectLocationString = Translator.getText(514);
			}
			m_selectLocationButton = new ExTouchButton(new TMCommand(m_selectLocationString, 1009), this, "RoutePlannerFromLocationCommand_L");
			m_selectLocationButton.setText(3, m_selectLocationString, 1);
		}
		m_selectLocationButton.setContentFromStyle(4);
		locationNoteContainer.addComponent(m_selectLocationButton);

		// Note Text Area
		TMLabel noteText = new TMLabel(Translator.getText(1200));
		noteText.setUIID("PangoChooseVehicleLabel");
		noteText.setAlignment(Component.LEFT);
		locationNoteContainer.addComponent(noteText);
		
		m_noteText = new TMTextField();
		m_noteText.setUseEllipsisAttEndOfText(false);
		m_noteText.setDisplayInputMode(false);
		m_noteText.setGrowByContent(false);
		m_noteText.setRows(6);
		m_noteText.setCharLimit(NOTE_CHAR_LIMIT);
		m_noteText.scrollableY(true);
		m_noteText.setHint(Translator.getText(522));
		locationNoteContainer.addComponent(m_noteText);
		localContentPane.addComponent(BorderLayout.CENTER, locationNoteContainer);

		// Button Bar
		Container buttonBarPane = new Container(new GridLayout(1, 2));

		// Ok button
		m_okButton = new ExTouchButton(new TMCommand(Translator.getText(1010), 1007), this, "FindMyCarDetailsScreenBtnRegularSmall");				
		m_okButton.setText(2, Translator.getText(1010), 1);
		m_okButton.setShouldCalcPreferredSizefForInerComponent(false);
		buttonBarPane.addComponent(m_okButton);

		// Exit button
		ExTouchButton exitButton = new ExTouchButton(new TMCommand(Translator.getText(295), 1008), this, "FindMyCarDetailsScreenBtnRegularSmall");		
		exitButton.setText(2, Translator.getText(295), 1);		
		exitButton.setShouldCalcPreferredSizefForInerComponent(false);
		buttonBarPane.addComponent(exitButton);
		localContentPane.addComponent(BorderLayout.SOUTH, buttonBarPane);

		this.addComponent(BorderLayout.CENTER, localContentPane);
	}

	/**
	 * Command ids: 1007 saves, 1008 exits and 1009 opens the location chooser. The base class sees
	 * the event first, and if it consumed the event nothing here runs. Otherwise the event is
	 * consumed after handling, except in the no-location branch.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		super.actionPerformed(ev);

		if (!ev.isConsumed())
		{
			Command cmd = ev.getCommand();

			if (cmd != null)
			{
				switch (cmd.getId())
				{
				case 1007:
					Location carLocation = m_findmycarEngine.getCarLocation();
					if (carLocation != null)
					{
						String note = m_noteText.getText();
						// A blank or whitespace-only note is not stored, so the "AD" entry is
						// added only when there is real text.
						if(note.trim().length() > 0)
							carLocation.m_locationParamsHash.put("AD",m_noteText.getText());
						// The repository's car location is set before addLocationToMyPlaces, which
						// pops this screen.
						m_app.m_locationRepository.setMyCarLocation(carLocation);
						addLocationToMyPlaces(carLocation);
					} // if
					else
					{
						// No location yet: show a dialog and leave the event unconsumed
						TMCommand okCmd = new TMCommand(Translator.getText(1247), 1010);
						TMDialog dlg = new TMDialog(Translator.getText(246), okCmd, null);
						dlg.show();
						return;
					}
					break;
				case 1008:
					// Exit clears both the car location and the GPS flag in the shared engine
					// before the screen is popped.
					m_findmycarEngine.setCarLocation(null);
					m_findmycarEngine.setGpsLocation(false);
					ScreenManager.pop(true);
					break;
				case 1009:					
					// With the override flag set, onGps ignores new fixes, so a fix arriving while
					// the user picks a place cannot overwrite the choice. onShowScreen clears the
					// flag again if no location was chosen.
					m_findmycarEngine.setOverrideGpsLocation(true);
					RoutePlannerChooseLocationScreen chooseFromLocation = (RoutePlannerChooseLocationScreen)m_app.getScreen(560);
					chooseFromLocation.show(true, (byte)0, 1);
					break;
				default:
					break;
				}// switch
			} // if				
			ev.consume();
		}
	}
	
	/**
	 * Replaces any earlier car entry in list 60 with this one, tracked by the id stored in the
	 * repository. If the list has no space left, the location is not added, but its client id is
	 * still recorded as the car entry. This screen is then popped and the details screen is shown
	 * for the saved location.
	 */
	private void addLocationToMyPlaces(Location carLocation)
	{
		carLocation.setSavedName(Translator.getText(1719));
		
		// -1 means no car entry has been recorded yet.
		if(m_app.m_locationRepository.getMyPlacesCarLocationId() != -1){
			m_app.m_locationRepository.removeFromList(Integer.toString(m_app.m_locationRepository.getMyPlacesCarLocationId()), (byte) 60);
		}
		
		if (m_app.m_locationRepository.spaceLeftAtSavedLoc() > 0)
		{
			// Add the location to the location repository:
			m_app.m_locationRepository.add(carLocation, (byte) 60);
		} // if 				
		// getClientID must return a decimal integer string, or parseInt throws
		// NumberFormatException.
		m_app.m_locationRepository.setMyPlacesCarLocationId(Integer.parseInt(carLocation.getClientID()));
		ScreenManager.pop(false);
		((FindMyCarLocationDetailsScreen)m_app.getScreen(593)).show(carLocation);
	}
	
	/**
	 * The engine's GPS flag decides which button gets the text: the car location button of the GPS
	 * layout or the select button of the no-signal layout. The string is kept so that a rebuild of
	 * the no-signal layout can reuse it.
	 */
	public void setSelectLocationString(String str)
	{
		m_selectLocationString = str;
		if (m_findmycarEngine.isGpsLocation())
		{
			m_carLocationButton.setText(3, str, 1);
		}
		else
		{
			m_selectLocationButton.setText(3, str, 1);
		}	
		repaint();
	}

	// ----------------------------------------------------------------
	// Override Base Screen Methods
	// ----------------------------------------------------------------
	public void onShowScreen()
	{
		// Passes the current display size to sizeChanged so the layout fits before the state
		// checks below run.
		super.onShowScreen();
		Display d = Display.getInstance();		
		sizeChanged(d.getDisplayWidth(this),d.getDisplayHeight(this));
		
		// Registers for reverse geocoding callbacks each time the screen appears.
		m_app.m_locationRepository.setRgcListener(this);
		// Rebuilds the layout if the engine's GPS flag changed while the screen was hidden, with
		// isFirstTime false so no banner is added.
		if (m_findmycarEngine.isGpsLocation() && m_screenType == 0){
			setScreenType(1,false);
		}
		if(!m_findmycarEngine.isGpsLocation() && m_screenType == 1){
			setScreenType(0,false);
		}
		// A pick that produced no location clears the override, so GPS fixes can update the car
		// location again.
		if(m_findmycarEngine.getCarLocation() == null && m_findmycarEngine.isOverrideGpsLocation())
			m_findmycarEngine.setOverrideGpsLocation(false);
		// Syncs the button text with the engine's location description, unless the button shows
		// the error text that checkLocationName sets when a failed lookup returned an empty
		// description.
		if(m_selectLocationString != null && m_findmycarEngine.getCarLocation() != null && !m_selectLocationString.equals(m_findmycarEngine.getCarLocation().getDescription()) && !m_selectLocationString.equals(Translator.getText(1098)))
			setSelectLocationString(m_findmycarEngine.getCarLocation().getDescription());
		
		// Once a car location exists in the no-signal layout, the banner and the spinner reference
		// are dropped; otherwise any remaining spinner is restarted.
		if(m_findmycarEngine.getCarLocation() != null && m_screenType == 0){
			if(getContentPane().contains(m_waitingGpsComponent))
				getContentPane().removeComponent(m_waitingGpsComponent);
			if(m_waitingForGpsSprite != null )
				m_waitingForGpsSprite = null;	
		}
		if (m_waitingForGpsSprite != null)
			m_waitingForGpsSprite.startAnimation(true);
	} // method onShowScreen()

	/**
	 * The layout is matched to the GPS flag before the location is stored, because initFromText
	 * writes into the button of the current layout.
	 */
	public void onRevGeoCode(Location location) {
		
		if (m_findmycarEngine.isGpsLocation() && m_screenType == 0){
			setScreenType(1, false);
		}
		if(!m_findmycarEngine.isGpsLocation() && m_screenType == 1){
			setScreenType(0, false);
		}
		
		m_findmycarEngine.setCarLocation(location);
		finishLoadingLocation();
		initFromText(false);
		
		revalidate();
	}

	/**
	 * A failure still stores the location passed in and re-enables OK. initFromText(true) makes an
	 * empty description show the error text instead of the loading text.
	 */
	public void onRevGeoCodeError(Location location, byte error, String errorStr){	
			
		m_findmycarEngine.setCarLocation(location);
		finishLoadingLocation();			
		initFromText(true);
	}
	
	/**
	 * The GPS and non-GPS branches differ only in the fallback used when there is no location:
	 * with GPS it is the loading text that setLoadingLocation shows, and without GPS it is the
	 * select prompt that initScreen starts with.
	 */
	private void initFromText(boolean error)
	{		
		if (m_findmycarEngine.isGpsLocation())
		{
			if (m_findmycarEngine.getCarLocation() != null)
			{
				String description = m_findmycarEngine.getCarLocation().getDescription();
				description = checkLocationName(description,error);
				setSelectLocationString(description);
			}
			else
			{
				setSelectLocationString(Translator.getText(131));
			}
		} // if GPS
		else
		{
			if (m_findmycarEngine.getCarLocation() != null)
			{
				String description = m_findmycarEngine.getCarLocation().getDescription();
				description = checkLocationName(description,error);
				setSelectLocationString(description);
			} // if
			else
			{
				setSelectLocationString(Translator.getText(514));
			}
		} // NOT GPS
	}
	
	/**
	 * Only a null or empty description is replaced; whitespace-only text passes unchanged.
	 * Example: "" with error true gives the error text, and "" with error false gives the loading
	 * text.
	 */
	private String checkLocationName(String description, boolean error)
	{
		if(description == null || description.length() == 0)
		{
			if(error)
				description = Translator.getText(1098);
			else
				description = Translator.getText(131);
		}
		return description;
	}
	
	/**
	 * Ignored while the override flag is set. Otherwise, for a status-1 packet, the first fix
	 * after no signal switches to the GPS layout, and any fix that differs from the stored
	 * location replaces it and starts reverse geocoding.
	 */
	public void onGps()
	{
		if(m_findmycarEngine.isOverrideGpsLocation()){ //Gps location overridden
			//Do nothing
		}
		else{
			//Update our car location as well
			GPSPacket gpsPacket = m_app.m_posEngine.getLastGpsPacket();
			if ((gpsPacket != null) && (gpsPacket.m_status == 1)) {
				Location carLocation = new Location(gpsPacket);				
				if (carLocation != null)
				{
					boolean isGpsLocation = m_findmycarEngine.isGpsLocation();
	
					if (!isGpsLocation){
						m_findmycarEngine.setGpsLocation(true);
						m_app.reverseGeoCode(carLocation);
						setScreenType(1,false);
					}			
					if (m_findmycarEngine.getCarLocation() == null ||
							!m_findmycarEngine.getCarLocation().equals(carLocation))
					{
						m_findmycarEngine.setCarLocation(carLocation);
						m_findmycarEngine.setGpsLocation(true);
	
						// Issue reverse GeoCode request
						m_app.reverseGeoCode(carLocation);
					} // if New location
				} // if (carLocation != null)					
			} // if valid status
		}
	}
	
	public void onHideScreen()
	{
		super.onHideScreen();
	}

	/**
	 * Type 0 builds the no-signal layout and 1 the GPS layout; any other value does nothing.
	 */
	public void setScreenType(int type,boolean isFirstTime)
	{
		switch(type)
		{
		case 0:
			createNoGpsSignalScreen(isFirstTime);
			break;
		case 1:
			createLocationFromGpsScreen();
			break;
		}
	}	
	
	//static part of the screen
	public static Component createWaitDialogComponent()
	{
		// Builds a banner from a header, a message and an animated sprite. Each call replaces the
		// static sprite reference with the new sprite.
		TMLabel m_waitingForGpsHeader = new TMLabel(Translator.getText(166));
		m_waitingForGpsHeader.setUIID("RoutePlannerWaitingForGpsHeader");
		TMLabel m_waitingForGpsMgs = new TMLabel(Translator.getText(1507));
		m_waitingForGpsMgs.setUIID("RoutePlannerWaitingForGpsMgs");
		
		Container m_waitingForGpsTxtContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		m_waitingForGpsTxtContainer.setUIID("RoutePlannerWaitingForGpsTxtContainer");
		
		m_waitingForGpsTxtContainer.addComponent(m_waitingForGpsHeader);			
		m_waitingForGpsTxtContainer.addComponent(m_waitingForGpsMgs);			
		
		m_waitingForGpsSprite = new TMSprite(0);
		m_waitingForGpsSprite.setUIID("RoutePlannerWitingForGpsSprite");
		
		Container m_waitingForGpsContainer = new Container(new BorderLayout());
		m_waitingForGpsContainer.setUIID("RoutePlannerWaitingForGpsContainer");
		m_waitingForGpsContainer.addComponent(BorderLayout.CENTER, m_waitingForGpsTxtContainer);
		m_waitingForGpsContainer.addComponent(BorderLayout.EAST, m_waitingForGpsSprite);						
		m_waitingForGpsSprite.startAnimation(true);
		
		return m_waitingForGpsContainer;
	}
	
	/**
	 * Shows the loading text and disables OK until finishLoadingLocation runs from a geocoding
	 * callback.
	 */
	public void setLoadingLocation()
	{
		setSelectLocationString(Translator.getText(131));
		m_okButton.setEnabled(false);
	}
	
	/**
	 * Called from both geocoding callbacks, so OK becomes usable whether the lookup succeeded or
	 * failed.
	 */
	public void finishLoadingLocation()
	{
		 if (!m_okButton.isEnabled())
			 m_okButton.setEnabled(true);
	}
}
