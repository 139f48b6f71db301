/*
 * Carousel widget that runs a nearby places search built from its configuration properties and
 * shows the results on a map screen. execute may first send an ad selection report. It then
 * searches directly, goes through a provider-permission check with a teaser or upgrade flow, or
 * hands off to the Facebook handler. sendSearchRequest copies the properties into a new Location,
 * picks a search position, remembers focus and registers the widget as result listener.
 * onResultReceived, errorReceived and onCancelPressed all call cleanup, which restores the tooltip
 * and focus. m_prop, stored in init, is read by every later step.
 */
package widgets;

import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.Tooltip;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.gui.touch.screens.results.IResultListener;
import inca.app.gui.touch.screens.results.SearchResultsOnMapScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.handlers.FacebookHandler;
import inca.app.handlers.LoginHandler;
import inca.app.handlers.MultipleSearchResultsHandler;
import inca.app.handlers.TwitterHandler;
import inca.app.interfaces.ISearch;
import inca.app.protocol.search.SearchResponsePage;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.advertise.BannerAdvertiseEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchResultsWaiterWidget extends TeaserWidget implements ActionListener, IResultListener {
	private String m_description;
	protected Image m_imageFocus;
	protected Image m_imageNonFocus;
	private String m_imgPrefix;
	private String m_searchCategory;
	private Polaris m_app = null;
	protected Tooltip m_prevToolTip;
	protected Component m_focusedComp;
	protected Object[] m_menuCommands = null;
	protected int m_numMenuCommands = 0;
	SearchResponsePage m_searchResponsePage = null;
	private String m_locManipulationMode = null; 
	private Location m_locationForSearch = null;
	private boolean m_isAdvertised;
	private boolean m_advertiseReportingDisabled;
	private Hashtable m_prop;

	public boolean init(Object app, Hashtable properties) {
		m_app = (Polaris)app;
		m_prop = properties;
		try {
			boolean ret = true;
			initTeaserProperties(properties);
			m_description = (String)properties.get("DESC");
			m_imgPrefix = (String)properties.get("IMAGE");
			String searchCategory = (String)properties.get("SEARCH_CATEGORY");
			// A missing or empty SEARCH_CATEGORY falls back to the description text.
			if(searchCategory == null || searchCategory.length() <= 0){
				searchCategory = m_description;
			}
			m_searchCategory = searchCategory;
			this.m_imageFocus = getImage(m_imgPrefix + ".png",true);
			m_imageNonFocus = Images.NULL_IMAGE;
			m_locManipulationMode = (String)properties.get("LOC_MANIPULATION_MODE");
			// Only the text "true", in any case, marks the widget as advertised, while ADV_RD
			// disables reporting by merely being present, whatever its value.
			m_isAdvertised = "true".equalsIgnoreCase((String)properties.get("ADV_WIDGET"));
			m_advertiseReportingDisabled = (String)properties.get("ADV_RD") != null;
			m_provider = (String)properties.get("PROVIDER_ID");
			String providerPermissions = (String)properties.get("PROVIDER_PERMISSIONS_EXISTS");
			// A missing PROVIDER_PERMISSIONS_EXISTS counts as true; any value other than "true"
			// counts as false.
			m_providerPermissionsExists =  providerPermissions == null || providerPermissions.equalsIgnoreCase("true") ? true : false;  
			// When both fields are set and checkProviderPermissions returns true, init returns
			// false.
			if(m_provider != null && m_providerPermissions != null) { 	
				if(checkProviderPermissions()) { 
					ret = false;
				}
			} 
			return ret;
		} catch (Exception e) { // for null properties
			e.printStackTrace();
			return false;
		}
	}

	public void paintOnCarousel(Graphics g, boolean isFocused, Rectangle bounds) {
		// Impressions are reported only while shownAfterCarouselOpened is false. The last argument
		// evaluates to "REPORT_KEYS", since substring(4) drops "ADV_".
		if (m_isAdvertised && !shownAfterCarouselOpened && !m_advertiseReportingDisabled){
			String providerId = (String)m_prop.get("ADV_PROVIDER_ID");
			String poiChainName = (String)m_prop.get("ADV_POI_CHAIN_NAME");
			AdvertisingReportsHandler.getInstance().sendNearbyWidgetReport(providerId, poiChainName, getAdvertiseReportProperties(), AdvertisingReportsHandler.AD_ACTION_IMPRESSION, "ADV_REPORT_KEYS".substring("ADV_".length()));
		}
		super.paintOnCarousel(g, isFocused, bounds);
	}

	public boolean execute() {
		// Unlike the impression report, the selection report is sent on every execute.
		if (m_isAdvertised && !m_advertiseReportingDisabled){
			String providerId = (String)m_prop.get("ADV_PROVIDER_ID"); 
			String poiChainName = (String)m_prop.get("ADV_POI_CHAIN_NAME");
			AdvertisingReportsHandler.getInstance().sendNearbyWidgetReport(providerId, poiChainName, getAdvertiseReportProperties(), AdvertisingReportsHandler.AD_ACTION_SELECTED, "ADV_REPORT_KEYS".substring("ADV_".length()));
		}
		
		// this is search that maybe require permissions
		if(!AppSettings.V_isHappyMode && m_provider != null && m_provider.length() > 0) {
			boolean hasProviderPermission = checkProviderPermissions();
			// Without permission, the teaser dialog is shown with this widget as listener, so its
			// id 1 command reaches onCommandYes; with no teaser, onCommandYes runs at once.
			if (hasProviderPermission)	doSearchNearby();
			else {
				if (m_showTeaser)
					showTeaserDialog(Translator.getText(1796), this);
				else
					onCommandYes();
			}
		} else {
			// containsKey is checked first so equals is never called on a missing ID.
			if (m_prop.containsKey("ID") && m_prop.get("ID").equals("facebook"))
				FacebookHandler.getInstance().searchNearByWidgetWasPressed(this);
			else
				doSearchNearby();
		}
		return false;
	}

	public void doSearchNearby() {
		BannerAdvertiseEngine.getInstance().clearAdvertiseData();
		sendSearchRequest();
		// The tooltip is saved after the request is sent so cleanup can put it back when results,
		// an error or a cancel arrive.
		m_prevToolTip = m_screen.getToolTip();
	}
	
	public void cleanup(){
		if (m_screen != null){
			m_screen.removeTooltip();
			// The saved tooltip is cleared after it is restored, so a second cleanup does not
			// reapply it.
			if (m_prevToolTip != null){
				m_screen.setTooltip(m_prevToolTip);
				m_prevToolTip = null;
			}
			// Focus is restored when the saved component is still on this screen, and also when it
			// is null, in which case null is passed to setFocused.
			if ((m_focusedComp == null) || (m_focusedComp.getComponentForm() == m_screen)){
				m_screen.setFocused(m_focusedComp);
			}
		}
	}
	
	public Dimension calcPreferredSize() {
		return new Dimension(0, 0);
	}

	public void sendSearchRequest() {
		if (m_screen instanceof ISearch) m_app.setSearchFlowListener((ISearch) m_screen);

		/* A simple nearby search */
		Location poiGroupLocation = new Location(true);
		Hashtable hash = poiGroupLocation.m_locationParamsHash;
		Enumeration e = m_prop.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// Keys DESC, IMAGE, CLASS, ID and any key starting with ADV_ are skipped; all others
			// become search parameters. For example, {DESC, ADV_PROVIDER_ID, SEARCH_CATEGORY,
			// NO_RES} passes only SEARCH_CATEGORY and NO_RES.
			if (!key.equals("DESC") && !key.equals("IMAGE") && !key.equals("CLASS") && !key.equals("ID") && !key.startsWith("ADV_"))
				hash.put(key, m_prop.get(key));
		}
		// The audit flow type is set to 10 only when getAuditFlowType returns null.
		if (poiGroupLocation.getAuditFlowType() == null)
			poiGroupLocation.setAuditFlowType(10);

		MultipleSearchResultsHandler requestPlaces = new MultipleSearchResultsHandler(this.m_searchCategory, poiGroupLocation); 
		Component focusedFromScreen = m_screen.getFocused();
		if(focusedFromScreen != null){
			// When the carousel itself has focus, its last focused component is stored instead, so
			// cleanup refocuses that component. With nothing focused, m_focusedComp keeps its
			// earlier value.
			m_focusedComp = (focusedFromScreen == m_carousel) ? m_carousel.m_lastFocused : m_screen.getFocused();
		}
		requestPlaces.showCancelDialog(true);
		requestPlaces.setResultListener(this);
		if(m_locManipulationMode != null && m_locManipulationMode.equals("twitter")) {
			requestPlaces.m_isTweetSearch = true;
		}
		Location location = null;
		// A location from setLocationForSearch takes priority and is never reset here, so it is
		// reused for every later search. Without it, a GPS fix is used while navigating in
		// non-pedestrian mode, and the map center is used otherwise.
		if (m_locationForSearch != null){
			location = m_locationForSearch;
		}else{
			if (m_app.m_navEngine.isNavigating() && !m_app.m_navEngine.isPedestrian()) {
				GPSPacket packet = m_app.m_posEngine.getValidPosition(30000);
				if (packet != null) location = new Location(packet);					
			}
			if (location == null) location = m_app.getMapCenter();
		}
		requestPlaces.setDayMode(getIsDayMode());
		requestPlaces.execute(location);
	}

	public void actionPerformed(ActionEvent evt) {
		Command cmd = evt.getCommand();
		if(cmd!= null) {
			// Only command id 1 acts; any other id is ignored.
			switch (cmd.getId()){
			case 1:
				onCommandYes();
				break;
			default:break;
			}
		}
	}
	
    private void onCommandYes(){
		// Active navigation is stopped before any purchase flow starts.
		if (m_app.m_navEngine.isNavigating())
			m_app.stopNavigateConfirmed(true);
		// Selected packages are added to the login handler as extra parameter 50. The package
		// details screen opens only for a single package with details enabled; otherwise the
		// generic upgrade runs.
		if(m_selectedPackages!= null) {
			LoginHandler loginHandler = m_app.getLoginHandler();
			loginHandler.addExtraRequestParam((short) 50, m_selectedPackages);
			if (m_isSinglePackage && m_showPackageDetails) {
				Polaris.getInstance().openPackageDetailsScreen(m_packageId);
			} else
				m_app.handleUpgradePackage(false, (byte) 0, "");
		} else {
			// The WiFi purchase screen needs WiFi in use, the customization flag, and server param
			// 32 either absent or equal to "true". For example, if param 32 is "false", the
			// upgrade flow for m_provider runs instead.
			if (m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") && (!(Params.isServerParamExist((short) 32)) || ((Params.isServerParamExist((short) 32)) && (Params.getServerParam((short) 32).equals("true"))))){   
			    WifiPurchaseLoginScreen loginScreen=new WifiPurchaseLoginScreen();
				loginScreen.show();
			}else {
				m_app.handleUpgradePackage((byte)1, m_provider);	
			}
		}
	}

	public int getAnchor() {return 0;}
	public String getDescription() {return m_description;}
	public Image getFocusedImage() {return m_imageFocus;}
	public Image getDisabledImage() {return m_imageNonFocus;}
	public Vector getSelectionFrames() {return Widget.createImagesVector(this,m_imgPrefix);}
	public String getTooltip() {return null;}

	private Hashtable getAdvertiseReportProperties(){
		Hashtable ret = new Hashtable();
		Enumeration e = m_prop.keys();
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();
			if(key.startsWith("ADV_")){
				// The ADV_ prefix is stripped, so ADV_PROVIDER_ID is reported as PROVIDER_ID;
				// ADV_WIDGET and ADV_RD are included as well.
				ret.put(key.substring("ADV_".length()), m_prop.get(key));
			}
		}
		return ret;
	}

	public void onResultReceived(MultipleSearchResultsHandler handler, Vector locations) {
		// Focus and tooltip are restored before the results screen is shown.
		cleanup();
		if (m_screen instanceof ISearch) m_app.setSearchFlowListener((ISearch) m_screen);
		String noResultsTip = null;
		if(m_prop != null){
			// A missing NO_RES leaves the no-results message null.
			noResultsTip = (String)m_prop.get("NO_RES");
		}
		m_app.clearSavedSearchStack();
		SearchResultsOnMapScreen resultsMapScreen = (SearchResultsOnMapScreen)m_app.getScreen(544);
		if(m_locManipulationMode != null && m_locManipulationMode.equals("twitter")){
			// Twitter-mode results are handed to the Twitter handler before the map screen (544)
			// shows them.
			TwitterHandler.getInstance().handleLocationResults(locations);
		}
		resultsMapScreen.setNoResultsMessages(noResultsTip);
		resultsMapScreen.show(handler, locations, (byte) 1);
	}

	public void errorReceived(Request request, byte responseCode, String errorString) {
		// Errors and cancels only run cleanup; no results screen is shown.
		cleanup();
	}

	public void onCancelPressed() {
		cleanup();
	} 
	
	public void setLocationForSearch(Location location){
		m_locationForSearch = location;
	}
}
