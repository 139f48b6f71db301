package inca.app.gui.touch.screens.details;

import bradavik.common.DeviceConst;
import bradavik.common.app.IResponseListener;
import bradavik.common.component.ContainerNode;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.imageDownloader.ImgWrapper;
import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.FlowLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.shared.misc.ACommonCommands;
import inca.app.gui.shared.misc.GenericExtendedCommand;
import inca.app.gui.touch.screens.locations.LocationProcessedActionScreen;
import inca.app.gui.touch.screens.locations.SaveShareLocBubble;
import inca.app.gui.touch.screens.results.SearchResultsOnMapScreen;
import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.gui.touch.screens.userSettings.DeveloperScreen;
import inca.app.handlers.MultipleSearchResultsHandler;
import inca.app.interfaces.ISearch;
import inca.app.storage.AppSettings;
import inca.engines.weather.IWeatherUpdateListener;
import inca.engines.weather.Weather;
import inca.engines.weather.WeatherEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import widgets.WeatherComponent;


public class LocationDetailsScreen extends ADynamicTemplateScreen implements IResponseListener, IWeatherUpdateListener
{

  private TMDialog m_dialogCancel;
  private WeatherEngine m_weatherEng = null;
  private Container m_weatherComponents = null;	// The widget component container
  private Container m_weatherComponentsContainer = null; // The widget place holder container
  private Component m_weatherComponentsPlaceHolder = null; // The temp place holder icon for weather
  private AScreen m_callerScreen = null;
  protected Hashtable m_editComponentsBindKeysHash = null;
  // Hold all the input text field components for easy save & restore on sizeChanged() in case of landscape/portrait change
  private Hashtable m_savedBindKeysHash = null;
  protected String m_templateNameForAudit = null;
  // the received structures for the weather forecast
  protected Weather[] m_receivedWeatherDataStructs = null;
  // true if we got the widget components from the server, false otherwise
  private boolean m_weatherComponentsInitializedFromServer = false;
  private boolean m_isPortraitOnHide;


  public LocationDetailsScreen()
  {
    // Screen id 540, with the currently shown screen as the previous one.
    super(Polaris.m_app, 540, ScreenManager.current());
    m_editComponentsBindKeysHash = new Hashtable();
    m_receivedWeatherDataStructs = null;
    m_isPortraitOnHide = isPortraitDisplay();
    m_lastOrientationPortrait = m_isPortraitOnHide;
  }


  public LocationDetailsScreen(Polaris app, int sId, AScreen previous)
  {
    super(app, sId, previous);
    m_editComponentsBindKeysHash = new Hashtable();
    m_receivedWeatherDataStructs = null;
  }

  
  /**
   * Retrieve the appropriate help id that will be used when the user presses the help button.
   *
   * @return     The help id.
   */
  public String getHelpId()
  {
    // Check if we have what to return from the parent
    if (m_templateNameForAudit == null)
    {
      // No template has been chosen yet, so the parent's help id is used.
      return super.getHelpId();
    }

    // The help id combines the screen id and the template name, for example 540 with "poit" gives
    // "540_poit".
    return String.valueOf(m_id) + "_" + m_templateNameForAudit;

  }

  
  public Painter getMapPainterForComponentBuilder()
  {
    m_app.setMapParams(new MapParams(m_location, 3), true);
    return m_app.getMapPainter();
  }


  public Component addWeatherComponentForComponentBuilder(Component comp)
  {
    if (comp != null && comp instanceof Container)
    {
      if (m_weatherComponents == null)
      {
        m_weatherComponents = (Container)comp;
      }

      // if this is the first time a component was passed, create a container and add
      // a place holder icon to it
      if (m_weatherComponentsPlaceHolder == null)
      {
        m_weatherComponentsContainer = new Container(new FlowLayout(Component.CENTER));
        m_weatherComponentsContainer.setUIID("WeatherComponentsContainer");
        m_weatherComponentsPlaceHolder = new TMLabel(Images.NULL_IMAGE);
        m_weatherComponentsPlaceHolder.setUIID("DetailsScreenPlaceHolder");
        m_weatherComponentsContainer.addComponent(m_weatherComponentsPlaceHolder);
      }
      else
      {
        // On later calls the same container is returned again, so it is first detached from the
        // template container of the previous build to avoid adding it twice.
        Container previousParent = m_weatherComponentsContainer.getParent();
        if (previousParent != null)
        {
          previousParent.removeComponent(m_weatherComponentsContainer);
        }
      }

      return m_weatherComponentsContainer;
    }
    return null;
  }


  public void addUrlBasedImageComponentForComponentBuilder(Label imgLabel, String url)
  {
    m_hasUrlImageComponent = true;
    ImageDownloader.getInstance(m_app.getAppServices()).addToDownloadQueue(new ImgWrapper(
        // our url address
        url,
        // label which image is set on
        imgLabel, this, 1, false));
  }


  public void addKeyBindComponent(Component editComponent, String keyBind)
  {
    m_editComponentsBindKeysHash.put(keyBind, editComponent);
  }


  public void show(Location location)
  {
    show(location, null);
  }

  
  protected String getBinaryTemplatePath(Location location)
  {
	   
	    // If we have an xdt key in the dynamic data, then use it
	    String binTemplateNameFromLocationObject = (String) m_dynamicDataHashtable.get("xdt");
	    // This setting forces the test template regardless of any "xdt" value.
	    if (AppSettings.V_TestDetailsActions)
	    {
		    binTemplateNameFromLocationObject = "TestDetailsActions";
	    }
	    
	    String binTemplatePath;
	    if (binTemplateNameFromLocationObject == null)
	    {
	      // Check for facility. It can be in the location.m_type field or in the
	      // FT parameter of the location (for responses from the server).
	      boolean facilityTypeFoundInLocationParamsHash = false;
	      if (location.getRepType() == 64)
	      {
	        facilityTypeFoundInLocationParamsHash = location.m_locationParamsHash.containsKey("FT");
	      }

	      // A location is shown as a POI when its type is 15 or when a server result (rep type 64)
	      // carries an "FT" facility parameter; otherwise the location template is used.
	      if (location.m_type != 15 && facilityTypeFoundInLocationParamsHash == false)
	      {
	        m_templateNameForAudit = "loct";
	        binTemplatePath = "loct.bin";
	      } 
	      else
	      {
	        m_templateNameForAudit = "poit";
	        binTemplatePath = "poit.bin";
	      }

	    } 
	    else
	    {
	      m_templateNameForAudit = binTemplateNameFromLocationObject;
	      binTemplatePath = binTemplateNameFromLocationObject + ".bin";
	    }
	    // In landscape on larger devices a "w_" template is preferred only if that file exists,
	    // for example "poit.bin" becomes "w_poit.bin".
	    if (!isPortraitDisplay() && !DeviceConst.IS_SMALL_DEVICE)
	    {
	      // Check if we have a binary template for the screen in wide width
	      if (ResourceFiles.getFile("w_" + binTemplatePath, 0) != null)
	      {
	        binTemplatePath = "w_" + binTemplatePath;
	      }
	    }
	    return binTemplatePath;
 }
  
  
 private String getDefaultPOITemplatePath()
 {
	 
     m_templateNameForAudit = "poit";
     String binTemplatePath =  "poit.bin";

	    if (!isPortraitDisplay() && !DeviceConst.IS_SMALL_DEVICE)
	    {
	      // Check if we have a binary template for the screen in wide width
	      if (ResourceFiles.getFile("w_" + binTemplatePath, 0) != null)
	      {
	        binTemplatePath = "w_" + binTemplatePath;
	      }
	    }
	    return binTemplatePath;
	 
 }
 

  public void show(Location location, Hashtable dynamicDataHash)
  {
    m_dynamicDataHashtable = dynamicDataHash;
    m_location = location;
    // Dereferences the location at once, so a null location cannot be shown here.
    m_location.setUsedDateNow();

    // 100017 is the call command id
    setCallCommand(ACommonCommands.getInstance().getCommandById(100017, 
    		null, 
    		null, 
    		m_location, 
    		m_location!=null ? m_location.getPhoneNumber() : null));
    
    super.show();
  }


  public void show(Location location, Hashtable dynamicDataHash, AScreen callerScreen)
  {
    m_callerScreen = callerScreen;
    show(location, dynamicDataHash);
  }
  
  
    
  public void resetDynamicDataHashtable()
  {	
	 m_dynamicDataHashtable = null;  
  }
  

  public void onShowScreen()
  {
	  
	  
   
	m_lastOrientationPortrait = isPortraitDisplay();
	
	// The orientation changed while hidden, so the content built for the old orientation,
	// including a possible "w_" wide template, must be rebuilt.
	if (m_isPortraitOnHide != m_lastOrientationPortrait)
    {
	    resetScreenOnNextShow();
    }	
	  
	// If requested, bring the report.url more info value and add it to the location
	if (m_app.getUseReportUrlMoreInfo())
	{
	  // The flag is cleared first so the report URL "more info" request is sent only once.
	  m_app.setUseReportUrlMoreInfo(false);
	  // To activate more info
	  m_location.m_locationParamsHash.put("MINF", String.valueOf(true));
	  
	  m_app.setLocationMoreInfoListener(this);
	  m_app.getLocationMoreInfo(m_location);
	  m_moreInfoRequestWasSentAndResponseIsOnTheWay = true;
	} 
	else
	{
	  // Content already built is reused as is; this path skips the revalidate at the end of the
	  // method.
	  if (m_screenContentInitialized)
	  {	
	    super.onShowScreen();
		
		return;
	  }

	  if (m_location != null && m_location.hasMoreInfo())
	  {
	    m_app.setLocationMoreInfoListener(this);
	    m_app.getLocationMoreInfo(m_location);
	    m_moreInfoRequestWasSentAndResponseIsOnTheWay = true;
	  }

	  initializeScreenContent();
	}

    super.onShowScreen();

    this.revalidate();
  }


  protected void initializeScreenContent()
  {
    // Update the dynamic data hashtable so it will have all the latest data related to the current location
    if (m_dynamicDataHashtable != null)
    {
      // Initialize the dynamic data hashtable in case we have some fresh data from the location-more-info
      // that we should handle and render.
      Hashtable locHash = m_location.m_locationParamsHash;

      Enumeration enumOfKeys = locHash.keys();
  
      while (enumOfKeys.hasMoreElements())
      {
        String currKey = (String) enumOfKeys.nextElement();
        Object currVal = locHash.get(currKey);
        Object origVal = m_dynamicDataHashtable.get(currKey);

        // If the current key value is different than what we have, and it is not null and not xdt, replace
        // the dynamic data hashtable. It's ok to do it in this loop, because currVal exists for sure, and 
        // we don't access the hash with a non-existing key.
        if (currVal != null && currVal.equals(origVal) == false && currKey.equals("xdt") == false)
        {
          // Replace (or add if it doesn't exist already)
          m_dynamicDataHashtable.put(currKey, currVal);
        }
        
      }
    }
    else
    {
      // With no caller data, work on a copy so the keys added below (latlon, RLN, FD, isSaved, SN)
      // are never written into the location's own params hash.
      m_dynamicDataHashtable = cloneHash(m_location.m_locationParamsHash);
    }
    
    // Check if we want to show latitude/longitude in the template.
    if (DeveloperScreen.s_showLatLon && m_location != null)
    {
      String locationLatLon = "LAT=" + m_location.m_latitude + ",\nLON=" + m_location.m_longitude + "\nZOOM=" + m_app.getMapZoomLevel();
      final String LAT_LON_KEY = "latlon";
      m_dynamicDataHashtable.put(LAT_LON_KEY, locationLatLon);
    }

	// For server search result POIs add the received location name as "RLN"
    if (m_location.getRepType() == 64)
    {
    	String receivedLocName = m_location.getName();
        m_dynamicDataHashtable.put("RLN", receivedLocName);
    }
    
	// Set "FD" only if the current location is not resolved.
	if (!m_location.m_isResolved)
	{
		m_dynamicDataHashtable.put("FD", Translator.getText(1098));
	}
    // Clear the flag before the rep type check so that rebuilding after a delete, when the rep
    // type is no longer 60, does not keep a stale saved marker.
    m_dynamicDataHashtable.remove("isSaved");
    	
	// Saved location
	if (m_location.getRepType() == 60)
	{
		m_dynamicDataHashtable.put("isSaved", "isSaved");
		m_dynamicDataHashtable.put("SN", m_location.getName());
	}

    // First of all, check if we have a matching bin template for the current screen
    String binaryTemplatePath = getBinaryTemplatePath(m_location);

    // Load the appropriate container node
    ContainerNode contNode = loadContainerNodeFromBinary(binaryTemplatePath);
    // A template named by the server through "xdt" may have no matching binary, which loads as an
    // empty node; fall back to the default POI template so the screen is never left without
    // content.
    if (contNode.isEmptyContainerNode())
    {
      // Load default POI template for case template we got from server isn't exists.
      contNode = loadContainerNodeFromBinary(getDefaultPOITemplatePath());
    }

    // Initialize the components
    initScreenComponents(contNode);

    // Add the menu commands
    addMenuCommands();

    // Initial weather info
    initWeather();

    bringUrlBasedImages();

    m_screenContentInitialized = true;
    // Fixed Selection
    setFixedSelection();

    this.revalidate();
  }

  
  public byte getBannerAdvertiseScreenType()
  {
    return 4;
  }

  
  protected void initWeather() 
  {
    // If we have widget components from the server which were successfully drawn
    // we don't need to initialize them again
    // The flag m_weatherComponentsInitializedFromServer becomes true when there is at least 
    // one "not Not available" item from the server (valid weather data).
    // If the boolean is false, it means that we don't have this data N.A / and we
    // can use it for a valid request
    // m_receivedWeatherDataStructs != null is a case where on the last update all the responses
    // were N.A , it means the we already have the N.A weatherComp for 3 Days reagrdless the time
    if (!m_weatherComponentsInitializedFromServer && m_receivedWeatherDataStructs == null) 
    {
      m_weatherEng = WeatherEngine.getInstance();
      m_weatherEng.getWeatherUpdate(m_location, (byte) 3, this);
    }
  }


  public void handleWeatherUpdate(Weather[] weatherItems)
  {
    if (m_weatherComponents != null)
    {
      // Nothing to show
      if ((weatherItems == null || weatherItems.length == 0) && 
          m_receivedWeatherDataStructs == null)
      {
        return;
      }

      // Assume only once we will enter this if, it only gives us the first 3 one but if not enough for 3 it will put all it has
      if (m_receivedWeatherDataStructs == null)
      {
        // Keep at most the first 3 forecasts: 5 received gives 3, 2 received gives 2. This runs
        // only while nothing is stored; later updates re-render the stored array and ignore the
        // new items.
        int minWeatherSize = Math.min(3, weatherItems.length);
        Weather[] firstWeatherItems = new Weather[minWeatherSize];
        for (int i = 0; i < minWeatherSize; i++)
        {
          // Store data
          firstWeatherItems[i] = weatherItems[i];
        }

        m_receivedWeatherDataStructs = firstWeatherItems;
      }

      if (m_receivedWeatherDataStructs != null && m_receivedWeatherDataStructs.length > 0)
      {
        int numOfItemsToFill = Math.min(m_receivedWeatherDataStructs.length, m_weatherComponents.getComponentCount());
        boolean RTL = isRTL();
        boolean hasResult = true;
        for (int i = 0; i < numOfItemsToFill; i++)
        {
          WeatherComponent currentComp = (WeatherComponent) m_weatherComponents.getComponentAt(i);
          int currIntex;
          if (RTL)
          {
            // Mirror the slot order for right-to-left layouts. With 3 slots, i = 0 shows forecast
            // index 2 and i = 2 shows index 0, so the first day is always the one passed true to
            // setWeather.
            currIntex = numOfItemsToFill - i - 1;
          }
          else
          {
            currIntex = i;
          }

          // IF hasResult was not set to false and we have a N.A coming its a N.A for 3 Days forcast
          // for 0-min means the user will check again if he wants
          if (hasResult && m_receivedWeatherDataStructs[currIntex].iconName.equals("0"))
          {
            hasResult = false;
          }

          if (hasResult)
          {
            currentComp.setWeather(m_receivedWeatherDataStructs[currIntex], currIntex == 0);
            currentComp.setVisible(true);
          }
        }

        if (hasResult)
        {
          // The placeholder is swapped for the real widgets only once; later updates find them
          // already in the container and only refresh them.
          if (!m_weatherComponentsContainer.contains(m_weatherComponents))
          {
            m_weatherComponentsContainer.replace(m_weatherComponentsPlaceHolder, m_weatherComponents, null);
            m_weatherComponentsContainer.setUIID("WeatherComponentsContainer");
          }

          m_weatherComponentsInitializedFromServer = true;
        }
      }
      this.revalidate();
    }
  }


  public void actionPerformed(ActionEvent evt)
  {
    super.actionPerformed(evt);

    if (!evt.isConsumed())
    {
      Command srcCmd = evt.getCommand();
      boolean consumed = true;
      switch (srcCmd.getId())
      {
        case 11: // save location
        	int space = m_app.m_locationRepository.spaceLeftAtSavedLoc();
        	if (space > 0)
            {	
        		resetScreenOnNextShow();
        		((LocationProcessedActionScreen)m_app.getScreen(515)).
        				show(m_location, new SaveShareLocBubble(m_location, (byte)0));
            }
            else
            {
        		TMDialog.show(
        				Translator.getText(1627, 
                        "<num>", "" + (1-space)), false);

            }
        	break;


        case -123456:
          consumed = true;
          break;

        case 21: // submit
          if (m_callerScreen != null && m_callerScreen instanceof SearchScreen
              && ((SearchScreen) m_callerScreen).isMandatoryFieldsFilled(m_editComponentsBindKeysHash))
          {

            boolean callerSearchScreenVisible;

            if (ScreenManager.getScreenIndex(m_callerScreen) >= 0)
            {
              callerSearchScreenVisible = true;
            }
            else
            {
              callerSearchScreenVisible = false;
            }

            if (callerSearchScreenVisible)
            {

              // The caller is still on the stack: return to it before submitting. Otherwise a
              // searching dialog is shown while the form is submitted.
              ScreenManager.pop(true);
            }
            else
            {
              showCancelDialog();
            }

            ((SearchScreen) m_callerScreen).submitSearchForm(m_editComponentsBindKeysHash);
            // The reference is dropped only when the screen popped back to the caller. Otherwise
            // it is still needed as the cancel dialog's command listener.
            if (callerSearchScreenVisible)
            {
              m_callerScreen = null;

            }
          }
          break;

        case 24: // delete
          if (m_app.m_locationRepository.getMyPlacesCarLocationId() == Integer.parseInt(m_location.getClientID()))
          {
            m_app.m_locationRepository.setMyCarLocation(null);
            m_app.m_locationRepository.setMyPlacesCarLocationId(-1);
          }

          if (m_location.isHomeLocation())
          {
            m_app.m_locationRepository.setHomeLocation(null);
            m_app.getAppServices().removeApplicationShortcut(Translator.getText(228), m_location);
          }

          else if (m_location.isWorkLocation())
          {
            m_app.m_locationRepository.setWorkLocation(null);
            m_app.getAppServices().removeApplicationShortcut(Translator.getText(648), m_location);
          }
          else
          {
            m_app.m_locationRepository.removeFromList(m_location.getClientID(), m_location.getRepType());
            m_app.m_locationRepository.sendUdmRequest(m_location, (byte) 3);
          }

          // Reset the saved name
          m_location.resetSavedName();
          m_dynamicDataHashtable.remove("SN");

          // After removal the location is treated as rep type 3. Showing it again rebuilds the
          // screen without the saved-location entries, which are added only for rep type 60.
          m_location.setRepType((byte) 3);
          resetScreenOnNextShow();
          onShowScreen();
          this.revalidate();
          break;


        case 10: // find nearby
        	
      	  handleFindNearbyFlow((GenericExtendedCommand)srcCmd);

          break;

        default:
          consumed = false;
          break;
      }

      if (consumed)
      {
        evt.consume();
      }
    }
  }

  /**
   * When the caller search screen has been removed from the stack, this screen
   * removes itself as well.
   */
  public void onHideScreen()
  {
    // Recorded here and compared in onShowScreen to detect a rotation that happened while this
    // screen was hidden.
    m_isPortraitOnHide = isPortraitDisplay();
    if (m_callerScreen != null && m_callerScreen.m_id == 553)
    {
      if (ScreenManager.getScreenIndex(m_callerScreen) < 0)
      { //the searchScreen has been removed from the stack
        if (m_dialogCancel != null)
        {
          m_dialogCancel.dispose();
          m_dialogCancel = null;
        }

        // The search screen this form belongs to is gone, so this screen removes itself too, after
        // closing any pending searching dialog.
        ScreenManager.removeScreen(this,true);
      }
    }
    super.onHideScreen();
  }

  
  private void showCancelDialog()
  {
    m_dialogCancel = TMLookAndFeel.getInstance().creatSearchingDialog(
        	true, 
        	1032);
    
    m_dialogCancel.setCommandListener(m_callerScreen);
    m_dialogCancel.show();
  }


  public void onCancelPressed()
  {
    m_app.setLocationMoreInfoListener(null);
    removeWaitTooltipAndRestoreMenu();
  }
  
  
  public void sizeChanged(int w, int h)
  {
	  // Input must be copied before the parent rebuilds the layout, because the rebuild
	  // re-registers new edit components under the same bind keys. restoreUserInput then copies
	  // text and check state from the old components into the new ones.
	  saveUserInput();
	  super.sizeChanged(w, h);
	  restoreUserInput();
  }

	  private void saveUserInput()
	  {
	    if (m_editComponentsBindKeysHash != null && m_editComponentsBindKeysHash.size() > 0)
	    {
	      m_savedBindKeysHash = cloneHash(m_editComponentsBindKeysHash);
	      }
	  }

	  private void restoreUserInput()
	  {
	    if (m_savedBindKeysHash != null && m_savedBindKeysHash.size() > 0)
	    {
	      Enumeration keys = m_savedBindKeysHash.keys();
	      while (keys.hasMoreElements())
	      {
	        Object key = keys.nextElement();
	        Object oldVal = m_savedBindKeysHash.get(key);
	        Object newVal = m_editComponentsBindKeysHash.get(key);
	        if (newVal != null)
	        {
	          // Values are copied only when old and new components under a key have the same type;
	          // keys missing after the rebuild are skipped.
	          if (oldVal instanceof TMTextField && newVal instanceof TMTextField)
	          {
	            TMTextField oldTF = (TMTextField) oldVal;
	            TMTextField newTF = (TMTextField) newVal;
	            newTF.setText(oldTF.getText());
	          }
	          else if (oldVal instanceof CheckBoxTouch && newVal instanceof CheckBoxTouch)
	          {
	            CheckBoxTouch oldCB = (CheckBoxTouch) oldVal;
	            CheckBoxTouch newCB = (CheckBoxTouch) newVal;
	            newCB.setChecked(oldCB.isChecked());
	          }
	        }
	      }
	    }
	    // Drop the snapshot so a later resize cannot restore input from components that are no
	    // longer shown.
	    m_savedBindKeysHash = null;
	  }
	  

	  public void onResultReceived(MultipleSearchResultsHandler handler, Vector locations)
	  {
		removeDialog();  
		
		// The saved search stack is cleared before the results are shown.
		m_app.clearSavedSearchStack();
	    ((SearchResultsOnMapScreen) m_app.getScreen(544)).show(handler, locations, (byte) 1);
	  }

	  
	  private void handleFindNearbyFlow(GenericExtendedCommand findNearByCmd)
	  {
		  handleDetailsLooping();
		  String searchParams = (String)findNearByCmd.m_genericParamsObject;
		  String category = findNearByCmd.getCommandName();
		
		  MultipleSearchResultsHandler requestPlaces = new MultipleSearchResultsHandler(category, searchParams, 2);
		  requestPlaces.setResultListener(this);
		  requestPlaces.execute(m_location);
		
		  // Only a previous screen that implements ISearch is registered as the search flow
		  // listener.
		  if (m_previousScreen instanceof ISearch)
		  {
			  // Notify the previous screen search that we are in the middle of a search flow
			  m_app.setSearchFlowListener((ISearch)m_previousScreen);
		  }
	  }

	  protected void cleanUp()
	  {
		  super.cleanUp();
		  // Cleared after the parent cleanup so the next onShowScreen builds the content again.
		  m_screenContentInitialized = false;
	  }
	  
	  public void endOfResponce()
	  {
	  }
 

}
