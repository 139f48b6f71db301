/*
 * Connects the app to Twitter through a key-value network driver named "twitter". It builds
 * requests for session check, login, sign-out, posting and nearby tweets, sends them through
 * NetworkManager with itself as the listener, and acts on each reply according to its
 * response_type. A login state (0 before any reply, 1 once user data is read, 2 after response
 * types 8 or 11) decides whether a post screen opens at once, after the login screen, or after the
 * pending reply ends. The file also converts "value#unit" time strings from tweet data into
 * minutes-ago counts or absolute timestamps.
 */
package inca.app.handlers;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.list.DefaultListModel;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.shared.myprofile.IMyProfileListener;
import inca.app.gui.touch.screens.social.SocialShowMoreTweetsScreen;
import inca.app.interfaces.ISocialPostReplyScreen;
import inca.app.resources.IncaResourceManager;
import inca.engines.widgets.KeyValueRequest;
import inca.engines.widgets.KeyValueResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * There is one shared instance, created on the first getInstance call because the constructor is
 * private.
 */
public class TwitterHandler extends AbstractSocialHandler implements IResponseListener, ActionListener {

	private static TwitterHandler s_instance = null;
	/**
	 * Set by readUserParams, where any geo_enabled value other than "false" enables it. It decides
	 * whether posts carry coordinates and whether post screen type 3 or 4 is used.
	 */
	private boolean m_twitterGeoEnabled = false;
	/**
	 * 0 means nothing is pending. 1 makes endOfResponse open the saved post screen, and 2 waits
	 * for the OK command 1001 in actionPerformed. endOfResponse clears every value except 2.
	 */
	private int m_nextStepAfterEndOfResponce;
	/**
	 * This field and the next five hold the post-screen arguments that openPostScreen saves when
	 * it has to defer. showMoreTweetsScreen also reuses m_locToPost and m_showLocAsAddress.
	 */
	private int m_screenTypeToOpen;
	private int m_screenAuditType;
	private boolean m_fromWidget = false;
	private Location m_locToPost = null;
	private boolean m_showLocAsAddress = false;
	private String m_replyUserName = null;
	
	private TwitterHandler(){};

	public static TwitterHandler getInstance() {
		if (s_instance == null) {
			s_instance = new TwitterHandler();
		}

		return s_instance;
	}
	
	/**
	 * Twitter driver replies go to parseTwitterResponce, which always returns false. Replies from
	 * any other driver go to the shared general parser.
	 */
	public boolean responseReceived(Request request, byte type, byte[] chunk) {
		boolean ret = false;
		if (((KeyValueRequest) request).getDriverName().equals("twitter")) {
			ret = parseTwitterResponce(request, type, chunk);
		}
		else {
			ret = parseGeneralNetworkRequest(request, type, chunk);
		}
		return ret;
	}
	
	/**
	 * The dialog is disposed before any deferred post screen opens, so the loading dialog does not
	 * stay over it.
	 */
	public void endOfResponse(Request request) {
		super.endOfResponse(request);
		
		disposeDialog();
		
		switch (m_nextStepAfterEndOfResponce) {
			case 1:
				openPostScreen(m_fromWidget, m_locToPost, m_screenTypeToOpen, m_screenAuditType, m_showLocAsAddress, m_replyUserName);
				break;
			default:
				break;
		}
		
		// Step 2 must survive here because it is consumed only when the user presses OK on the
		// login-success dialog.
		if (m_nextStepAfterEndOfResponce != 2) {
			m_nextStepAfterEndOfResponce = 0;
		}
	}

	// Parses a twitter driver response and acts on its response type
	private boolean parseTwitterResponce(Request request, byte type, byte[] chunk) {
		// copy the data
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		
		// build the msg
		KeyValueResponse response = new KeyValueResponse();

		// read the chunk into the response
		boolean readOk = response.readBytes(dis);
		
		// If the chunk cannot be read, nothing happens and false is returned. A non-numeric
		// response_type makes parseInt throw out of this method.
		if (readOk) {
			int responseType = Integer.parseInt(response.getStringParam("response_type"));
			String errorStr;
			
			switch (responseType){
				case 3:
					Logger.error("Error recieved with code=" + response.getStringParam("error_code"));
					int errorCode = Integer.parseInt(response.getStringParam("error_code"));
					errorStr = translateError(errorCode);
					disposeDialog();
					// An empty translated error string suppresses the dialog entirely.
					if (errorStr.length() > 0)	{
						TMDialog.show(errorStr, false);
					}
					break;
					
				case 4:
					// The flag is set by showLoadingDialog and logInToSocialNetwork(true), and
					// cancel command 1000 clears it. This keeps a cancelled tweet search from
					// opening the list.
					if (m_showErrorOrResponceOnNetworkResponce) {
						prepareAndShowTweetsScreen(response);
					}
					break;
				case 2:
					ScreenManager.pop(true);
					break;

				case 8:
					// !!!!! case doesn't break but flows on to then next case = these cases must stay one after another!!! 
				case 11:
					// Reached by both 8 and 11, which mark the network as known but not logged in.
					m_twitterState = 2;
					if (m_profilesScreenListener != null) {
						m_profilesScreenListener.netsWereUpdated();
					}
					break;
				case 7:
					disposeDialog();
					TMCommand okCommand = new TMCommand(Translator.getText(1065), 1001);
					okCommand.setActionListener(this);
					// The message shows only while screen 569, the login screen opened by
					// openTwitterLogInScreen, is on top. Its OK command (id 1001) is handled in
					// actionPerformed.
					if (m_showErrorOrResponceOnNetworkResponce && ScreenManager.peek().m_id == 569) {
						TMDialog messageDialog = new TMDialog(Translator.getText(519, "<project_name>", Params.APP_NAME), okCommand, null);
						messageDialog.show();
					}
					// Runs whether or not the dialog was shown, so the state becomes 1 in both
					// cases.
					readUserParams(response);
					break;
				case 10:
					readUserParams(response);
					break;
				default:
					break;
			}
		}
		return false;
	}

	private void prepareAndShowTweetsScreen(KeyValueResponse response) {
		String[] tweets = response.getListParam("tweet_list");
		DefaultListModel model = new DefaultListModel();
		
		// Create the twitter tweets locations
		for (int i = 0; i < tweets.length ; i++) {
			String username = tweets[i];
			String text = tweets[++i];
			// The time is stored as absolute epoch milliseconds, turned into a string in the
			// location params.
			long date = calculateTimeAgo(tweets[++i]);
			String imageUrl = tweets[++i];
			
			Location tweetLoc = new Location();
			tweetLoc.m_type = 22;
			
			tweetLoc.m_locationParamsHash.put("TWEET_LOCATION_TEXT",text);
			tweetLoc.m_locationParamsHash.put("TWEET_LOCATION_USER",username);
			tweetLoc.m_locationParamsHash.put("TWEET_LOCATION_TIME", ""+date);
			tweetLoc.m_locationParamsHash.put("ICN_URL", imageUrl);
			
			model.addItem(tweetLoc);
		}
		// Screen 568 must be a SocialShowMoreTweetsScreen. It receives the location and address
		// flag saved by showMoreTweetsScreen.
		SocialShowMoreTweetsScreen listScreen = ((SocialShowMoreTweetsScreen)Polaris.getInstance().getScreen(568));
		listScreen.show(model, m_locToPost, m_showLocAsAddress);
	}

	private void readUserParams(KeyValueResponse response) {
		// The state is set to logged in first, so a failure in image decoding below does not undo
		// it.
		m_twitterState = 1;

		m_twitterGeoEnabled = !response.getStringParam("geo_enabled").equals("false");

		byte[] profileImage = response.getBufferParam("user_image");
		// Any decoding failure, including a null buffer, is only logged, and m_twitterProfileImage
		// keeps its previous value.
		try {
			Image profileImageChecked = Image.createImage(profileImage, 0, profileImage.length);
			m_twitterProfileImage =  checkImageSize(profileImageChecked);
		} catch (Exception ioe) {
			Logger.debug("Exception when trying to retrieve the image:" + ioe.getMessage());
		}
		
		
		if (m_profilesScreenListener != null) {
			m_profilesScreenListener.netsWereUpdated();
		}
	}

	/**
	 * Keeps the image only if both sides are at most 73 pixels: 73x73 is kept, while 74x10 is
	 * replaced. A null or oversized image is replaced by the bundled default avatar, and null is
	 * returned if that resource fails to load.
	 */
	public Image checkImageSize(Image src) {
		if (src != null) {
			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			if ((srcWidth <= 73) && (srcHeight <= 73)) {
				return src;
			}
		}
		
		// Missing or oversized avatar: fall back to the default one
		try {
			src = Image.createImage("/ctemplate/twitter_avatar_default.png");
		} catch (IOException e) {
			e.printStackTrace();
			src = null;
		}
		
		return src;
	}

	public void requestCancelled(Request request, boolean resend) {
		
	}
	
	/** (non-Javadoc)
	 * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.events.ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		// Events already consumed by another listener are ignored.
		if (!evt.isConsumed()) {
			switch (evt.getCommand().getId()){
			// Cancelling the loading dialog also clears the show flag, so a reply that arrives
			// later is handled silently.
			case 1000:
				if (m_loadingDialog != null) {
					m_loadingDialog.dispose();
				}
				m_showErrorOrResponceOnNetworkResponce = false;
				evt.consume();
				break;
			case 1001:
				// After popping the screen, a post deferred with step 2 is reopened. By then
				// readUserParams has set the state to 1, so openPostScreen goes straight to
				// preparePostScreen.
				ScreenManager.pop(true);
				if (m_nextStepAfterEndOfResponce == 2) {
					m_nextStepAfterEndOfResponce = 0;
					openPostScreen(m_fromWidget , m_locToPost, m_screenTypeToOpen, m_screenAuditType, m_showLocAsAddress, m_replyUserName);
				}
				evt.consume();
				break;
			default:
				break;
			}
		}
	}
	
	public boolean isSocialNetworkAvilable() {
		return IncaResourceManager.getInstance().getCustomization().isTrue("TWITTER_ENABLED");
	}
	
	public void logInToTwitter(boolean showError, String userName, String pwd, boolean rememberMe){
		try {
			// Any failure to hide the virtual keyboard is ignored so that login still proceeds.
			Display.getInstance().getImplementation().setShowVirtualKeyboard(false);
		}catch(Exception err){}
		// Both the user name and the password must be non-empty. Otherwise error dialog 24 is
		// shown and nothing is sent.
		if ((userName != null) && (userName.length() > 0) && (pwd != null) && (pwd.length() > 0)) {
			showLoadingDialog(Translator.getText(1222));
			
			// Login is request type 5. It replaces m_initialRequest, which also sends the display
			// size so the driver can scale the user image.
			super.m_initialRequest = new KeyValueRequest("twitter", (byte) 1);
			m_initialRequest.addStringParam("request_type", Integer.toString(5));
			m_initialRequest.addStringParam("user", userName);
			m_initialRequest.addStringParam("pass", pwd);
			m_initialRequest.addStringParam("remember_me", !rememberMe ? "false" : "true");
			m_initialRequest.addStringParam("device_w_threshld", Integer.toString(Display.getInstance().getDisplayWidth(null)));
			m_initialRequest.addStringParam("device_h_threshld", Integer.toString(Display.getInstance().getDisplayHeight(null)));
			
			// Send request to check validation
			NetworkManager.getInstance().sendRequest(m_initialRequest, this, 50);
		} else {
			showErrorDialog(24);
		}

	}

	public void myProfilesScreenCommandWasPressed(IMyProfileListener listener) {
		m_profilesScreenListener = listener;
		
		// A logged-in user is signed out behind a 30-second loading dialog. Any other state opens
		// the login screen.
		if (m_twitterState == 1) {
			m_loadingDialog = TMLookAndFeel.getInstance().createLoadingDialog(true, Translator.getText(447), 30000);
			
			m_loadingDialog.show();
			
			makeSignOutRequest();
		} else {
			openTwitterLogInScreen(false);
		}
	}
	
	public void openTwitterLogInScreen(boolean fromWidget){
		Polaris.getInstance().getScreen(569).show();
	}
	
	public void makeSignOutRequest() {
		final KeyValueRequest requestSignOut = new KeyValueRequest("twitter", (byte) 1);
		// Sign-out is request type 6, and its reply goes through parseTwitterResponce like every
		// other reply.
		requestSignOut.addStringParam("request_type", Integer.toString(6));
		
		// Send request
		NetworkManager.getInstance().sendRequest(requestSignOut, this, 50);
	}

	public int getSocialNetworkState() {
		return m_twitterState;
	}

	public boolean isSocialNetsStateWasInitialized() {
		// Any state other than 0 means at least one reply has set the state.
		return m_twitterState != 0;
	}

	public void openPostScreen(boolean fromWidget, Location loc, int screenType, int screenAuditType, boolean showLocAsAddress) {
		openPostScreen(fromWidget, loc, screenType, screenAuditType, showLocAsAddress, null);
	}
	
	/**
	 * There are three paths. Logged in (1) opens the post screen now. Known but logged out (2)
	 * opens the login screen and defers with step 2. Unknown state defers with step 1 until the
	 * session-check reply ends.
	 */
	public void openPostScreen(boolean fromWidget, Location loc, int screenType, int screenAuditType, boolean showLocAsAddress,String replyUserName) {
		
		if (m_twitterState == 1) {
			preparePostScreen(fromWidget,loc,screenType,screenAuditType,showLocAsAddress,replyUserName);
		}
		else if (m_twitterState == 2) {
			openTwitterLogInScreen(true);
			m_nextStepAfterEndOfResponce = 2;
			m_screenTypeToOpen = screenType;
			m_screenAuditType = screenAuditType;
			m_locToPost = loc;
			m_fromWidget = fromWidget;
			m_showLocAsAddress = showLocAsAddress;
			m_replyUserName = replyUserName;
		}
		else {
			m_nextStepAfterEndOfResponce = 1;
			m_screenTypeToOpen = screenType;
			m_screenAuditType = screenAuditType;
			m_locToPost = loc;
			m_fromWidget = fromWidget;
			m_showLocAsAddress = showLocAsAddress;
			m_replyUserName = replyUserName;
			
			// The session check is sent only if no initial request exists yet. That way a login
			// already in flight is not duplicated, and its end still triggers step 1.
			if(m_initialRequest == null){
				logInToSocialNetwork(true);
			}
			
			showLoadingDialog(Translator.getText(131));
		}
	}
	
	protected void showLoadingDialog(String loadingStr) {
		// Setting this flag makes later replies show their errors or results. The dialog's
		// commands are routed to actionPerformed.
		m_showErrorOrResponceOnNetworkResponce = true;
		
		m_loadingDialog = TMLookAndFeel.getInstance().createSearchingDialog(true, 1000, loadingStr);
		
		// Show dialog
		m_loadingDialog.setCommandListener(this);
		m_loadingDialog.show();
	}
	
	private void preparePostScreen(boolean fromWidget, Location loc, int screenType, int screenAuditType, boolean showLocAsAddress, String replyUserName) {

		Polaris app = Polaris.getInstance();
		
		//Adjust the twitter type if necessary.
		if (screenType == 4 && m_twitterGeoEnabled) {
			screenType = 3;
		}
		else if (m_twitterGeoEnabled == false && screenType == 3) {
			screenType = 4;
		}

		m_postScreen = (ISocialPostReplyScreen) app.getScreen(567);
		m_postScreen.setUserIcon(m_twitterProfileImage);
		// Every branch below sets its own hint, so this default is always overwritten.
		m_postScreen.setPostHintText(Translator.getText(1030));
		switch (screenType) {
			case 3:
				m_postScreen.setPostHintText(Translator.getText(920));
				m_postScreen.setButtonText(Translator.getText(284));
				m_postScreen.setTitleText(Translator.getText(889));
				m_postScreen.setCharLimit(140);
				break;
			case 5:
				m_postScreen.setPostHintText(Translator.getText(1765));
				m_postScreen.setButtonText(Translator.getText(75));
				m_postScreen.setTitleText(Translator.getText(75));
				m_postScreen.setReplyUserName(replyUserName);
				if (replyUserName != null) {
					// A reply also reserves the name's length plus two characters. For example,
					// replying to a 3-letter name leaves 140-3-2 = 135.
					m_postScreen.setCharLimit(140 - replyUserName.length() - 2);
				}
				else {
					m_postScreen.setCharLimit(140);
				}
				break;
			default:
				m_postScreen.setTitleText(Translator.getText(889));
				m_postScreen.setPostHintText(Translator.getText(920));
				m_postScreen.setButtonText(Translator.getText(284));
				m_postScreen.setCharLimit(140);
		}
		
		m_postScreen.setShowLocAsAddress(showLocAsAddress);
		m_postScreen.show(screenType, screenAuditType, loc, this);
		
	}
	
	public void postMessageToSocialNetwork(int screenType, String postText, boolean sendMap, int postAditType, Location loc) {
		// postText must be non-null and contain a non-whitespace character. loc must be non-null
		// because its coordinates are read.
		if (validatePostText(postText, screenType)){
			m_showErrorOrResponceOnNetworkResponce = true;
			String s = (screenType == 5) ? Translator.getText(38) : Translator.getText(1293);
			m_loadingDialog = TMLookAndFeel.getInstance().createLoadingDialog(true, s, 30000);
			
			m_loadingDialog.show();
			// The audit type is narrowed to a byte and sent as post_type.
			postUpdateToNet("" + loc.m_latitude, "" + loc.m_longitude, postText, (byte) postAditType);
		} else {
			m_loadingDialog = new TMDialog(Translator.getText(553), false);
			
			m_loadingDialog.show();
		}
	}
	
	private void postUpdateToNet(String latitude, String longitude, String text, byte postType) {
		// Set request
		final KeyValueRequest request = new KeyValueRequest("twitter", (byte) 1);
		// Posting a status is request type 0.
		request.addStringParam("request_type", Integer.toString(0));
		request.addStringParam("status", text);
		request.addStringParam("post_type", String.valueOf(postType));
		// Coordinates are added only for geo-enabled accounts, even though callers always pass
		// them.
		if (m_twitterGeoEnabled) {
			request.addStringParam("lat", latitude);
			request.addStringParam("long", longitude);
		}
		
		// Send request
		NetworkManager.getInstance().sendRequest(request, this, 50);
	}
	
	private boolean validatePostText(String postText, int screenType) {
		return postText.trim().length() > 0;
	}
	
	/**
	 * The params have the form "parent;type", and the text after the first ';' picks the audit
	 * code. For example, "l;reply" gives "5", "x;moretweets" gives "4", and anything else gives
	 * "3".
	 */
	public String getExternalCommandAuditParamImpl(String externalCommandParams, Location loc) {
		String retAuditType = "3";
		String type = externalCommandParams.substring(externalCommandParams.indexOf(";") + 1, externalCommandParams.length());
		if (type.equals("moretweets")) {
			retAuditType = "4";
		}
		else if (type.equals("reply")) {
			retAuditType = "5";
		}
		
		return retAuditType;
	}
	
	public void handleExternalCommandImpl(String externalCommandParams, Location loc, AScreen detailsScreen) {
		boolean showAsAddress = false;

		// A ';' must be present, or substring(0, -1) throws here. Any parent other than "l" shows
		// the location as an address.
		String parent = externalCommandParams.substring(0, externalCommandParams.indexOf(";"));
		String type = externalCommandParams.substring(externalCommandParams.indexOf(";") + 1, externalCommandParams.length());
		if (type.equals("moretweets")) {
			if (!parent.equals("l")) {
				showAsAddress = true;
			}
			showMoreTweetsScreen(loc, showAsAddress);
		}
		else {
			String replyUserName = null;
			// Defaults are audit type 2 and post type 3 or 4 depending on geo. A reply switches to
			// audit 3 and type 5 with the from_user name. A non-Twitter location of type 15 gets
			// audit 1.
			int screenAuditType = 2;
			int screenType;
			if (m_twitterGeoEnabled) {
				screenType = 3;
			}
			else {
				screenType = 4;
			}
			if (!parent.equals("l")) {
				showAsAddress = true;
			}
			//Check if it was reply.
			if (type.equals("reply")) {
				replyUserName = (String) loc.m_locationParamsHash.get("from_user");
				screenAuditType = 3;
				screenType = 5;
			}
			else if (loc.m_type == 15 && !loc.isTwitterLocation()) {
				screenAuditType = 1;
			}
			
			openPostScreen(false, loc, screenType, screenAuditType, showAsAddress, replyUserName);
		}
	}
	
	private void showMoreTweetsScreen(Location loc, boolean showAsAddress) {
		// A null location is ignored. Otherwise the location and address flag are kept for the
		// tweets screen opened when the reply arrives.
		if(loc != null) {
			sendShowTweetsResuest(loc);
			
			m_locToPost = loc;
			m_showLocAsAddress = showAsAddress;
		}
	}
	
	private void sendShowTweetsResuest(Location loc) {
		showLoadingDialog(Translator.getText(35));

		final KeyValueRequest request = new KeyValueRequest("twitter", (byte) 1);
		// A nearby-tweets search is request type 1, sent with the location's coordinates.
		request.addStringParam("request_type", Integer.toString(1));
		request.addStringParam("lat", "" + loc.m_latitude);
		request.addStringParam("long", "" + loc.m_longitude);
		NetworkManager.getInstance().sendRequest(request, this, 50);
	}
		
	public void logInToSocialNetwork(boolean showError) {
		// This runs only once per handler, because m_initialRequest is not cleared in this class.
		// Request type 9 checks for an existing session.
		if(m_initialRequest == null){
			m_showErrorOrResponceOnNetworkResponce = showError;
			// Set request
			m_initialRequest = new KeyValueRequest("twitter", (byte) 1);
			m_initialRequest.addStringParam("request_type", Integer.toString(9));
			m_initialRequest.addStringParam("device_w_threshld", Integer.toString(Display.getInstance().getDisplayWidth(null)));
			m_initialRequest.addStringParam("device_h_threshld", Integer.toString(Display.getInstance().getDisplayHeight(null)));
			
			// Send request to check validation
			NetworkManager.getInstance().sendRequest(m_initialRequest, this, 50);
		}
	}
	
	/**
	 * The input is "value#unit". Unit 1 (seconds) gives 0, 2 gives the value as minutes, 3
	 * multiplies by 60, 4 by 1440 and 5 by 43200 (30-day months). For example, "3#3" gives 180.
	 * Unit 0, unknown units or non-numeric parts give 0, but a string with no '#' throws.
	 */
	public int calculateTimeMinAgo(String dateString){
		int toReturn = 0;
		if(dateString != null && !dateString.equals("")){
			String date = dateString.substring(0, dateString.indexOf('#'));
			String typeStr = dateString.substring(dateString.indexOf('#') + 1, dateString.length());
			try {
				int type = Integer.parseInt(typeStr);
				if(type != 0) {
					int time = Integer.parseInt(date);
					
					switch (type){
						case 1:
							toReturn = 0;
							break;
						case 2:
							toReturn = time;
							break;
						case 3:
							toReturn = time * 60;
							break;
						case 4:
							toReturn = time * 24 * 60;
							break;
						case 5:
							toReturn = time * 30 * 24 * 60;
							break;
						default:
							break;
					}
				}
			} catch (NumberFormatException nfe){}
		}
		return toReturn;
	}

	/**
	 * Uses the same "value#unit" format but returns the epoch milliseconds that far before now.
	 * The long cast avoids int overflow: "2#5" subtracts 2*30*24*3600*1000 = 5,184,000,000 ms,
	 * which is beyond the int range. Unknown or zero units return 0.
	 */
	public long calculateTimeAgo(String dateString){
		long toReturn = 0;
		if(dateString != null && !dateString.equals("")){
			String date = dateString.substring(0, dateString.indexOf('#'));
			String typeStr = dateString.substring(dateString.indexOf('#') + 1, dateString.length());
			try {
				int type = Integer.parseInt(typeStr);
				if(type != 0) {
					int time = Integer.parseInt(date);
					
					switch (type){
						case 1:
							toReturn = System.currentTimeMillis() - (long) time * 1000;
							break;
						case 2:
							toReturn = System.currentTimeMillis() - (long) time * 60 * 1000;
							break;
						case 3:
							toReturn = System.currentTimeMillis() - (long) time * 60 * 60 * 1000;
							break;
						case 4:
							toReturn = System.currentTimeMillis() - (long) time * 24 * 60 * 60 * 1000;
							break;
						case 5:
							toReturn = System.currentTimeMillis() - (long) time * 30 * 24 * 60 * 60 * 1000;
							break;
						default:
							break;
					}
				}
			} catch (NumberFormatException nfe){}
		}
		return toReturn;
	}

	public void handleLocationResults(Vector locations) {
		for(int i = 0; i < locations.size(); i++){
			Location loc = (Location)locations.elementAt(i);
			Hashtable hash = loc.m_locationParamsHash;
			
			// Locations that already have MGO only get an absolute report time if ART is missing.
			// Locations without MGO get it computed from created_at, and are skipped when
			// created_at is absent.
			if(!hash.containsKey("MGO")) {
				String rawTime = (String)hash.get("created_at");
				if (rawTime == null){
					continue;
				}
				
				int timeAgoNewFormat = TwitterHandler.getInstance().calculateTimeMinAgo(rawTime);
				// Only negative parsed values fail this check, so those locations get neither MGO
				// nor an absolute time.
				if(timeAgoNewFormat >= 0) {
					hash.put("MGO", "" + timeAgoNewFormat);
					loc.setAbsulutReportTime();
				}
			} else {
				if(!hash.containsKey("ART")) {
					loc.setAbsulutReportTime();
				}
			}
		}
	}
}
