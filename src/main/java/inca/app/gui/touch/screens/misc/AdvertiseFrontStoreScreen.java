/*
 * Shows an advertisement for one or more locations, using a binary template chosen by the first
 * location's "xdt" parameter and by the display orientation. show stores the ad data. onShowScreen
 * then builds the content when it is not yet built or the orientation has changed. The template is
 * fed the first location's parameters plus a single-or-multiple-location flag and a formatted
 * distance. Menu commands save that location, open all ad locations on a results map, or report a
 * route action, and each map action re-marks the pins with the ad's intro icon.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.DeviceConst;
import bradavik.common.component.ContainerNode;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.imageDownloader.ImgWrapper;
import bradavik.common.location.Location;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;
import inca.app.gui.touch.screens.locations.LocationProcessedActionScreen;
import inca.app.gui.touch.screens.locations.SaveShareLocBubble;
import inca.app.gui.touch.screens.results.SearchResultsOnMapScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.storage.AppSettings;
import inca.engines.advertise.AdvertiseData;

import java.util.Vector;

public class AdvertiseFrontStoreScreen extends ADynamicTemplateScreen {
    /**
     * Must be set through show(AdvertiseData) before content is built, because
     * initializeScreenContent reads its fields directly.
     */
    private AdvertiseData m_adData;
	
	public AdvertiseFrontStoreScreen() {
        super(Polaris.m_app,
        		535,
        		ScreenManager.current());
    }

    public void show(AdvertiseData adData){
        m_adData = adData;
        super.show();
    }
    
    public void onShowScreen() {
        removeBanner(true);
        boolean isPortrait = isPortraitDisplay();
        // Rebuilds when the content was never built or the orientation flipped, since the template
        // file depends on orientation. The old container is removed first so the screen never
        // holds two template trees.
        if (m_screenContentInitialized==false || isPortrait!=m_lastOrientationPortrait){
        	if(m_templateBasedGuiContainer!=null){
        		removeComponent(m_templateBasedGuiContainer);
        		m_templateBasedGuiContainer=null;
        	}
            initializeScreenContent();
        }
        m_lastOrientationPortrait = isPortrait;
        super.onShowScreen();
    }

    protected void initializeScreenContent(){
        boolean isSingleLocationDisplay;
        if(m_adData.m_numOfRelevantLocations==1){
        	isSingleLocationDisplay = true;
        }
        else{
        	isSingleLocationDisplay = false;
        }
        // Only the first relevant location supplies the parameters, distance and template, even
        // for multi-location ads. The list therefore needs at least one entry.
        m_location = m_adData.m_relevantLocationsList[0];
        boolean isDistanceMetric = AppSettings.isMetricUnits();
        String distStr = null;
        int distance = m_location.getDistance(); 
        // A negative distance leaves distStr null, so no FORMATTED_DISTANCE entry is added in
        // either branch below.
        if (distance>=0)
        	distStr = GuiUtil.convertDistance(isDistanceMetric, distance, (byte) 1, '\0',false);
        

        m_dynamicDataHashtable = cloneHash(m_location.m_locationParamsHash);
        
        if (isSingleLocationDisplay) {
            m_dynamicDataHashtable.put("SINGLE_LOCATION_AD", "SINGLE_LOCATION_AD");
            if (distStr!=null)
            	m_dynamicDataHashtable.put( "FORMATTED_DISTANCE", distStr);
        }
        else{
            m_dynamicDataHashtable.put("MULTIPLE_LOCATION_AD", "MULTIPLE_LOCATION_AD");
            if (distStr!=null){
            	// For several locations the distance is prefixed with translated text 1842 and a
            	// space.
            	distStr = Translator.getText(1842) + " " + distStr;
                m_dynamicDataHashtable.put( "FORMATTED_DISTANCE", distStr);
            }
        }
        
        String binaryTemplatePath = getBinaryTemplatePath(m_location);
        ContainerNode contNode = loadContainerNodeFromBinary(binaryTemplatePath);
        initScreenComponents(contNode);
        addMenuCommands();
        bringUrlBasedImages();
    	setFixedSelection();
    	m_screenContentInitialized = true;
    }
    
    private String getBinaryTemplatePath(Location location){
        String binTemplateNameFromLocationObject = (String)m_dynamicDataHashtable.get("xdt");
        String binTemplatePath;
        // For example, xdt "promo" gives "promo.bin" in portrait or on a small device, and
        // "w_promo.bin" otherwise. A missing xdt gives "adv.bin" or "w_adv.bin".
        if (binTemplateNameFromLocationObject==null){
            binTemplatePath = "adv" +".bin";
        }else{
            binTemplatePath = binTemplateNameFromLocationObject + ".bin";
        }
        
        // in portrait (or on small devices) the template name is taken as is,
        // otherwise the wide w_ template file is used
        if (isPortraitDisplay()==false && DeviceConst.IS_SMALL_DEVICE==false) {
            binTemplatePath = "w_" + binTemplatePath;
        }
        return binTemplatePath;
    }

    public void addAdvertiseImageForComponentBuilder(Label imgLabel) {
        if (m_adData!=null && m_adData.m_mainImage!=null){
            // Decodes the ad's raw image bytes from offset 0 for m_mainImageSize bytes. Nothing is
            // set when there is no ad data or no image.
            Image adImg = Image.createImage(m_adData.m_mainImage,0, m_adData.m_mainImageSize);
            if (adImg!=null)
                imgLabel.setIcon(adImg);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        boolean navigationError = false;
        String startNavError=null;
        super.actionPerformed(evt);
        // The superclass handles its commands first, and only commands it left unconsumed are
        // dispatched here.
        if(!evt.isConsumed()){
            switch (evt.getCommand().getId()) {
                case 11:
                    int space = m_app.m_locationRepository.spaceLeftAtSavedLoc();
                    // Saving needs at least one free slot. Otherwise the dialog's <num> is 1 -
                    // space, e.g. space 0 shows 1 and space -2 shows 3.
                    if (space>0){
						// The template is removed and marked uninitialized so the next show
						// rebuilds it. The save screen receives a clone of the first location with
						// m_isResolved set to false.
						removeComponent(m_templateBasedGuiContainer);
						m_templateBasedGuiContainer=null;
						m_screenContentInitialized = false;
                		Location locationToSave = m_adData.m_relevantLocationsList[0].cloneLoc();
                		locationToSave.m_isResolved = false;
                    	SaveShareLocBubble saveShareLocBubble = new SaveShareLocBubble(locationToSave, (byte) 0);
                    	LocationProcessedActionScreen locationProcessedActionScreen =
                    	(LocationProcessedActionScreen)m_app.getScreen(515);
                        locationProcessedActionScreen.show(locationToSave, saveShareLocBubble);
                    }
                    else{
                		TMDialog.show(Translator.getText(1627,
			    							"<num>", ""+(1 -space)),false);
                    }
                    evt.consume();
                    break;
                case 19:
                	// Clears the saved search stack and reports the map action before handing all
                	// relevant locations, as a Vector, to the results map screen.
                	m_app.clearSavedSearchStack();
                    AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_adData.m_relevantLocationsList, AdvertisingReportsHandler.AD_ACTION_MAP);
                    showAdLocationsOnMap(m_adData.m_relevantLocationsList);
                    SearchResultsOnMapScreen resultsMapScreen = (SearchResultsOnMapScreen) m_app.getScreen(544);
                    resultsMapScreen.disableAdvertseOnScreen();
                    resultsMapScreen.show(m_location, "", toVector(m_adData.m_relevantLocationsList), (byte) 2);
                    evt.consume();
                    break;
                case 100006:
                	AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_location, AdvertisingReportsHandler.AD_ACTION_ROUTE_PED);
                    showAdLocationsOnMap(m_adData.m_relevantLocationsList);
                    // Route commands mark the pins and return without consuming the event, unlike
                    // the two cases above.
                    return;
                case 100007:
                	AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_location, AdvertisingReportsHandler.AD_ACTION_ROUTE_NAV);
                    showAdLocationsOnMap(m_adData.m_relevantLocationsList);
                    return;
                default:
                    return;
            }
            if (navigationError)
                TMDialog.show(startNavError, false);
        }
    }
    
    private Vector toVector(Object[] obj){
        Vector res;
        // A null array yields null rather than an empty Vector.
        if (obj==null)
            res = null;
        else{
        	res = new Vector(obj.length);
        	for (int i=0; i<obj.length; i++){
        		res.addElement(obj[i]);
        	}
        }
        return res;
    }
    
    private void showAdLocationsOnMap(Location[] locationList){
        Location mapCenter = m_app.getMapCenter();
        int size = locationList.length;
        // Changes the ad's own Location objects in place, setting the intro icon and type 18 on
        // each. The map parameters are then rebuilt from the current map center.
        for (int i=0; i<size; i++){
            Location tmpLocation = locationList[i];
            tmpLocation.setIconByteArray(m_adData.m_introIcon); // use the ad intro icon for ad pins
            tmpLocation.m_type = 18;
        }
        m_app.setMapParams(new MapParams(mapCenter, (byte) 1));
    }
    
    public void addUrlBasedImageComponentForComponentBuilder(Label imgLabel, String url){
        // Marks that the screen has URL images and queues a download that targets imgLabel,
        // passing this screen along with it.
        m_hasUrlImageComponent = true;
        ImageDownloader.getInstance(m_app.getAppServices()).addToDownloadQueue(new ImgWrapper(url,imgLabel,this,1,false));
    }
}
