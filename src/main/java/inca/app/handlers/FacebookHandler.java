package inca.app.handlers;

import bradavik.common.UserConst;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.shared.myprofile.IMyProfileListener;
import inca.app.interfaces.IChooseLocationListener;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.interfaces.ISocialPostReplyScreen;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.widgets.KeyValueRequest;
import inca.engines.widgets.KeyValueResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import widgets.SearchResultsWaiterWidget;

/**
 * Singleton for Facebook login, sign-out and posting over "socialnet" requests. m_faecBookState is
 * 1 after a profile image arrives and 2 when login is needed. It is 0 after the login page is
 * opened.
 */
public class FacebookHandler extends AbstractSocialHandler implements IResponseListener, ActionListener, IReverseGeoCodingListener {


	
	
	private boolean m_showLocAsAddress;
	private int m_screenTypeToOpen;
	private boolean m_useLocationBtn;
	private Location m_locToPost;
	private int m_screenAuditType;
	private SearchResultsWaiterWidget m_searchWidget;

	/**
	 * Step to run after the next endOfResponse: 1 opens the post screen, 2 resumes the nearby
	 * search, 0 does nothing.
	 */
	private int m_nextStepAfterEndOfResponce;

	private String m_loginUrl;
	
	public static String FB_USER;
	
	private static FacebookHandler s_instance;
	private String m_presetText;
	
	
	
	/**
	 * a private Constructor prevents any other
	 * class from instantiating.
	 */
	private FacebookHandler() {
		
	}

	/**
	 * Static 'instance' method
	 */
	public static FacebookHandler getInstance() {
		if(s_instance == null) {
			s_instance = new FacebookHandler();
		}
		return s_instance;
	}
	
	
	
	/**
	 * This is invoked whenever a response to server's request is returned <br>
	 * TODO: should we switch from Engine to Handler logic ?
	 */
	@Override
	public boolean responseReceived(Request request, byte type, byte[] chunk) {
		// Requests without "service_request_type" go to the general parser. Every request built in
		// this class sets it to "facebook".
		String serviceRequestType = ((KeyValueRequest)request).getStringParam("service_request_type");
		boolean ret;
		if (serviceRequestType == null)
			ret = parseGeneralNetworkRequest(request, type, chunk);
		else 
			ret = parseFBresponce(request, type, chunk);
		
		return ret;
	}
	
	@Override
	public void endOfResponse(Request request) {
		super.endOfResponse(request);
		// The loading dialog is closed before the deferred step, so a screen it opens is not
		// covered.
		disposeDialog();
		continueFlowAfterEndOfResponce();
	}
	
	//continue flow is needed, after we have asked network and came back as response.
	private void continueFlowAfterEndOfResponce() {
		switch (m_nextStepAfterEndOfResponce) {
		case 1:
			openPostScreen(m_useLocationBtn, m_locToPost, m_screenTypeToOpen, m_screenAuditType,
					m_showLocAsAddress, null);
			break;
		case 2:
			searchNearByWidgetWasPressed(m_searchWidget);
			break;
		default:
			break;
		} 
		// Reset after each response so a later response does not repeat the step.
		m_nextStepAfterEndOfResponce = 0;	
	}

	//parses the given response from the NavServer
	private boolean parseFBresponce(Request request, byte type, byte[] chunk) {
		//TODO: currenty the failed code is ignored
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		//read the reply
		KeyValueResponse response = new KeyValueResponse();
		if (response.readBytes(dis) == true) {
			//What response was it?
			int responseType = Integer.parseInt(response.getStringParam("response_type"));
			// 0 means the login state arrived, 1 means login is required, and 2 means the server
			// reported an error. 3 pops the top screen when screen 567 is on the stack.
			switch (responseType) {
			case 0:
				byte[] profileImage = response.getBufferParam("facebook_profile_image");
				if (profileImage != null){
					m_faecBookState = 1;
					m_facebookProfileImage = Image.createImage (profileImage, 0, profileImage.length);
				}
				else{
					m_faecBookState = 2;
					//Login procedure failed, get login url from responce and pass it to the screen
					String loginUrl = response.getStringParam("login_url");
					if (loginUrl != null)
						setLoginUrl(loginUrl);					
				}
				
				if (m_profilesScreenListener != null)
					m_profilesScreenListener.netsWereUpdated();
				break;
				
			case 1:
				m_faecBookState = 2;
				if (m_profilesScreenListener != null) {
					disposeDialog();
					m_profilesScreenListener.netsWereUpdated();
					}

				String loginUrl = response.getStringParam("login_url");
				if (loginUrl == null)
					showErrorDialog(22);
				else 
					setLoginUrl(loginUrl);
				
				break;
			case 2:
				Logger.error("Error recieved with code=" + response.getStringParam("error_code"));
				int errorCode = Integer.parseInt(response.getStringParam("error_code"));
				String errorStr = translateError(errorCode);
				if (errorStr.length()>0){
					TMDialog.show(errorStr, false);
				}
				break;
			case 3:
				disposeDialog();
				if ((ScreenManager.peek(567) != null) ) {
					ScreenManager.pop(true);					
				} 
				break;
			}

			
		}
		// Returns false whatever the response contains.
		return false;
	}
	
	@Override
	public void setLoginUrl(String loginUrl) {
		// The user found for the current server URL is appended after a '-'. For example, a login
		// URL "X" with user "4" becomes "X-4".
		FB_USER = getFBUserFromUrl(AppSettings.s_navServerUrl);
		String user;
		if (FB_USER != "0")
			user = FB_USER;
		else
		{
			//Use the default one on failure
			switch(3)
			{       
				case 3:
					user = "4";
					break;
				case 4:
					user = "3";
					break;
				case 5:
					user = "5";
					break;
				default:
					Logger.info("FacebookEngine: env 3 not recognized. Sending default 4");
					user = "4"; 
					break;
			}
		}	
		m_loginUrl = loginUrl + "-" + user;
	}

	/**
	 * This is invoked whenever a request has timed out or send failed <br> 
	 * TODO: should we switch from Engine to Handler logic ?
	 */
	@Override
	public void requestCancelled(Request request, boolean resend) {
	}

	/*
	 * commands actions are handled here
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (!evt.isConsumed()) {
			int cmdId = evt.getCommand().getId();	
			switch (cmdId) {
			// OK in the error dialog. It also stops the error or response from showing on the next
			// network reply.
			case 1000: //ok was pressed in error dialog -> dispose it
				disposeDialog();
				m_showErrorOrResponceOnNetworkResponce = false;
				evt.consume();
				break;
			}
		}
	}

	public boolean isSocialNetworkAvilable(){
		return IncaResourceManager.getInstance().getCustomization().isTrue("FACEBOOK_ENABLED");
	}
	
	public void logInToSocialNetwork(boolean showError){
		// A login request is sent only while m_initialRequest is null.
		if (m_initialRequest == null) {
		m_initialRequest = new KeyValueRequest("socialnet", (byte)1);		
		m_initialRequest.addStringParam("service_request_type", "facebook");
		m_initialRequest.addStringParam("request_type", Integer.toString(0));
		NetworkManager.getInstance().sendRequest(m_initialRequest, this,50);	
		}
	}

	public void myProfilesScreenCommandWasPressed(IMyProfileListener listener){
		m_profilesScreenListener = listener;
		
		// When logged in, the command signs out and shows a loading dialog with a 30000 limit. In
		// any other state it opens the login page.
		if (m_faecBookState == 1){
			//Make sign out request to server
			m_loadingDialog =TMLookAndFeel.getInstance().createLoadingDialog(true, Translator.getText(447), 30000);
			m_loadingDialog.show();
			makeSignOutRequest();
		}
		else {
			openFaceBookLogInScreen(false);
		}
	}
	
	/*
	 * opens url to Facebook allowing log in
	 */
	public void openFaceBookLogInScreen(boolean fromWidget) {
		if (m_loginUrl != null){
			String FBUser = getFBUserFromUrl(AppSettings.s_navServerUrl);
			// setLoginUrl always adds a '-', so the suffix after the last '-' is the user. If the
			// server has changed since, the URL is rebuilt from the part before it. For example,
			// "X-4" with current user "3" becomes "X-3".
			if (!m_loginUrl.substring(m_loginUrl.lastIndexOf(("-").charAt(0)) + 1, m_loginUrl.length()).equals(FBUser)){
				setLoginUrl(m_loginUrl.substring(0, m_loginUrl.lastIndexOf(("-").charAt(0))));
			}
			// The state goes back to 0, so later calls wait for a fresh login reply.
			m_faecBookState = 0;
			Polaris.getInstance().m_sysServices.makeURLConnection(m_loginUrl, Translator.getText(748));
			if (!fromWidget)
				ScreenManager.pop(true);	
		}
		else{
			TMDialog errorDialog = new TMDialog(translateError(22), false);
			errorDialog.show();
			Logger.error("FACEBOOK ERROR");
		}
	}

	public void makeSignOutRequest() {
		KeyValueRequest request = new KeyValueRequest("socialnet", (byte)1);
		request.addStringParam("service_request_type", "facebook");
		request.addStringParam("request_type", Integer.toString(1));
		NetworkManager.getInstance().sendRequest(request, this,50);	
	}
	
	/**
	 * Returns the facebook state from the last http request
	 */
	public int getSocialNetworkState() {
		return m_faecBookState;
	}
	
	/**
	 * Returns if social networks states were already initialized
	 */
	public boolean isSocialNetsStateWasInitialized(){
		return !isSocialNetworkAvilable() || ( m_faecBookState != 0);
	}
	/**
	 * prepare all necessary parts (take gps-location, create post screen)<br> 
	 * and then open the screen<br>
	 * This function opens the screen if the network responded<br>
	 * if the network didn't responded open login screen until login has finished
	 * ,then open the post screen.
	 */
	public void openPostScreen(boolean useLocationBtn, Location loc, int screenType, int screenAuditType, 
			boolean showLocAsAddress, String presetText) {
		// The stored preset text is replaced only when none is stored or a different non-null text
		// is given. A null argument keeps the previous text.
		if ( (m_presetText == null) || ((!m_presetText.equals(presetText))&& (presetText != null))) 
			m_presetText = presetText;
		if (m_faecBookState == 1) {
			preparePostScreen(useLocationBtn, loc, screenType, screenAuditType, showLocAsAddress);
		} else if (m_faecBookState  == 2) {
			openFaceBookLogInScreen(true);
		} else {
			// The arguments are kept so continueFlowAfterEndOfResponce can open the screen after
			// the reply. It passes null preset text, which keeps the stored one.
			m_nextStepAfterEndOfResponce = 1;
			m_screenTypeToOpen = screenType;
			m_screenAuditType = screenAuditType;
			m_locToPost = loc;
			m_useLocationBtn = useLocationBtn;
			m_showLocAsAddress = showLocAsAddress;
			if (m_initialRequest == null) logInToSocialNetwork(true);
			showLoadingDialog();
		}
	}
	
	protected void showLoadingDialog(){
		m_showErrorOrResponceOnNetworkResponce = true;
		String loadingStr = Translator.getText(131);
		m_loadingDialog = 
				TMLookAndFeel.getInstance().createSearchingDialog(true, 1000, loadingStr);
		m_loadingDialog.show();
	}
	
	//prepare all necessary parts for post screen and open the screen
	private void preparePostScreen(boolean useLocationBtn, Location loc, int screenType, int screenAuditType, 
			boolean showLocAsAddress){
		Polaris app = Polaris.getInstance();
		//try to get the GPS Position
		GPSPacket packet = app.m_posEngine.getValidPosition(30000, false);
		
		// Only with the location button. A GPS fix replaces a null loc and is reverse geocoded,
		// and the result arrives later in onRevGeoCode. Without a fix, loc is used as given.
		if (useLocationBtn)
			if (packet != null){
				Location locToSend = new Location(packet);
				if (loc == null)
					loc = locToSend;
				app.reverseGeoCode(locToSend, this);
			}
		
		//Open post screen and load graphics
		m_postScreen = (ISocialPostReplyScreen)app.getScreen(567);	
		m_postScreen.setUserIcon(m_facebookProfileImage);
		m_postScreen.setPostHintText(Translator.getText(1030));
		// 2 is a check-in. 6 shows the preset text with a 5000 character limit.
		switch (screenType) {
			case 2:
				m_postScreen.setTitleText(Translator.getText(526));
				m_postScreen.setButtonText(Translator.getText(526));
				break;
			case 6:
				m_postScreen.setTitleText(Translator.getText(1891));
				m_postScreen.setButtonText(Translator.getText(256));
				m_postScreen.setPostText(m_presetText);
				m_postScreen.setCharLimit(5000);
				break;
			default:
				m_postScreen.setTitleText(Translator.getText(1109));
				m_postScreen.setButtonText(Translator.getText(256));
				break;
		}

		m_postScreen.setShowLocAsAddress(showLocAsAddress);
		m_postScreen.show(screenType, screenAuditType, loc, this);
		
	}

	/**
	 * Callback to reverseGeoCodes requests
	 * if the returned location is not null and the screen not disposed,<br>
	 * send the location to screen to be filled and updated
	 */
	@Override
	public void onRevGeoCode(Location loc) {
		// A late result is ignored if the post screen was never created or the lookup found
		// nothing.
		if (m_postScreen != null && loc != null)
			((IChooseLocationListener)m_postScreen).setLocation(loc, true);
	}

	/*
	 * Tells the last reverseGeoCode failed
	 */
	@Override
	public void onRevGeoCodeError(Location loc, byte errID, String errMsg) {		
	}
	
	//Posts the  given text to facebook
	@Override
	public void postMessageToSocialNetwork(int screenType, String postText, boolean sendMap, int postAditType, Location loc) {
		// loc must not be null, since its address and coordinates are always read.
		if (validatePostText(postText, screenType)){
			String PID = null;
			int postActionType = 2;
			String postWaitText;
			if (screenType == 6)
				postWaitText = Translator.getText(1890);
			else
				postWaitText = Translator.getText(1091);
			if (screenType == 2){
				//This is Facebook places check in
				PID = (String)loc.m_locationParamsHash.get("FB_PID");
				postActionType = 3;
			}
			m_loadingDialog =TMLookAndFeel.getInstance().createLoadingDialog(true, postWaitText, 30000);
			m_loadingDialog.show();
			String address = loc.getFullDescription();
			if (address == null)
				address = Translator.getText(1098);
			//Post the update to the given net
			postUpdateToNet(sendMap, address, ""+loc.m_latitude, ""+loc.m_longitude, postText, (byte)postAditType, PID, postActionType);
		}
		else{
			m_loadingDialog =new TMDialog(Translator.getText(1599), false);
			m_loadingDialog.show();
		}
	}

	public void postUpdateToNet(boolean sendUserMap, String address, String latitude, String longitude, String text, byte postType, String FBPID, int postActionType) {
		KeyValueRequest request = new KeyValueRequest("socialnet", (byte)1); 
		request.addStringParam("service_request_type", "facebook");
		request.addStringParam("request_type", Integer.toString(postActionType));
		if (text != null && text.length() > 0){
			request.addStringParam("message", text);
		}
		request.addStringParam("lat", latitude);
		request.addStringParam("long", longitude);
		// Check-ins send checkin_type and always send the address. Other posts send show_map and
		// post_type, and send the address only with the map.
		if (postActionType != 3){
			request.addStringParam("show_map", ""+sendUserMap);
		}
		if (postActionType == 3){
			request.addStringParam("checkin_type", String.valueOf(postType));
		}
		else{
			request.addStringParam("post_type", String.valueOf(postType));
		}
		if (FBPID != null)
			request.addStringParam("FB_PID", FBPID);
		
		if ((sendUserMap != false) || (postActionType == 3))
			request.addStringParam("address", address);
		
		NetworkManager.getInstance().sendRequest(request, this,50);	
	}
	
	//validates if we can post the current text
	private boolean validatePostText(String postText, int screenType){
		// A check-in may have empty text. Any other post needs non-blank text, and postText must
		// not be null.
		if (screenType == 2)
			return true;
		else
			if (postText.trim().length()>0)
				return true;
		return  false;
	}

	/*
	 * Returns the external command audit type
	 */
	public String getExternalCommandAuditParamImpl(String externalCommandParams, Location loc) {
		String retAuditType = "1";
		// The type is the text after the first ';'. For example, "l;facebook_checkIn" gives "2".
		// Without a ';' the whole string is compared.
		String type = externalCommandParams.substring(externalCommandParams.indexOf(";")+1, externalCommandParams.length());
		if (type.equals("facebook_checkIn")) {
			retAuditType = "2";
		}
		return retAuditType;
	}

	/*
	 * External command arrived
	 */
	public void handleExternalCommandImpl(String externalCommandParams, Location loc, AScreen detailsScreen) {
		boolean showAsAddress = false;
		// externalCommandParams must contain ';', or substring(0, -1) throws.
		String parent = externalCommandParams.substring(0, externalCommandParams.indexOf(";"));
		String type = externalCommandParams.substring(externalCommandParams.indexOf(";")+1, externalCommandParams.length());
		int screenAuditType = 2;
		int screenType = 1;
		
		//should we show location as address (instead of fixed string name)
		if (!parent.equals("l")){
			showAsAddress = true;
		}
		// Type 15 gives audit type 1. The check-in branch below overrides it for Facebook check-in
		// or Places locations.
		if (loc.m_type == 15)
			screenAuditType = 1;
		
		if (type.equals("facebook_checkIn")) {
			screenType = 2;
			if (loc.isFaceBookCheckin())
				screenAuditType = 5;
			else if (loc.isFaceBookPlaces())
				screenAuditType = 7;
		}
		openPostScreen(false, loc, screenType , screenAuditType, showAsAddress, null);
	}

	/*
	 * was the search nearby action was pressed
	 */
	public void searchNearByWidgetWasPressed(SearchResultsWaiterWidget widget) {
		if (m_faecBookState == 1) {
			//Login was done -> start search nearby
			widget.doSearchNearby();
			m_searchWidget = null;
		} else if (m_faecBookState  == 2) {
			//Login button was pressed -> open log in screen
			openFaceBookLogInScreen(true);
			m_searchWidget = null;
		} else {
			//Login not done -> make login request, and wait for it to finish
			m_nextStepAfterEndOfResponce = 2;
			m_searchWidget = widget;
			if (m_initialRequest == null) logInToSocialNetwork(true);
			showLoadingDialog();
		}
	}
	
	public static String getFBUserFromUrl(String navUrl) {		
		// Anything from "redirect" on is dropped before matching.
		int redirectIndex = navUrl.indexOf("redirect");
		if (redirectIndex != -1){
			navUrl = navUrl.substring(0, redirectIndex);
		}
		// SERVER_URLS is read in groups of three: index 3i+1 is the server name and 3i+2 is the
		// user. Its length must be a multiple of 3. A name that contains navUrl matches, and "0"
		// means no match.
		for (int i=0; 3*i < UserConst.SERVER_URLS.length ; ++i) {
			String serverName = UserConst.SERVER_URLS[3*i+1];
			if (serverName.indexOf(navUrl) != -1) {
				return UserConst.SERVER_URLS[3*i + 2];
			}
		}
		return "0";
	}



	
}
