/*
 * Turns network responses for social requests into state, listener callbacks and error dialogs,
 * and routes external commands to the Facebook or Twitter singleton handler. The handler issues
 * m_initialRequest and watches it by identity: errorReceived, endOfResponse and
 * parseGeneralNetworkRequest each clear it, so only the first outcome reaches the profiles
 * listener. Network states and profile images stay in fields for the screens to read.
 * m_showErrorOrResponceOnNetworkResponce decides whether failures surface as dialogs, and
 * errorReceived clears it after one non-initial error.
 */
package inca.app.handlers;

import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.gui.shared.myprofile.IMyProfileListener;
import inca.app.interfaces.ISocialPostReplyScreen;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.engines.widgets.KeyValueRequest;
import inca.engines.widgets.KeyValueResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Base handler for social networks; also dispatches external commands to the matching network handler */
public abstract class AbstractSocialHandler {

	/**
	 * facebook state: 0 - not configured, 1 - registered (a profile exists for this device),
	 * 2 - configured but not registered for this device.
	 */
	protected static int m_faecBookState = 0;
	/**
	 * Static like the Facebook state, so every subclass instance shares one value; nothing in this
	 * class changes it.
	 */
	protected static int m_twitterState = 0;
	/**
	 * Compared by reference against incoming requests; set back to null once its error, end or
	 * parsed response is handled, so a later callback for the same object is treated as an
	 * ordinary request.
	 */
	KeyValueRequest m_initialRequest; //assist handling the initial network status request
	protected ISocialPostReplyScreen m_postScreen;	
	
	protected IMyProfileListener m_profilesScreenListener;
	protected Image m_facebookProfileImage;
	protected Image m_twitterProfileImage;
	protected TMDialog m_loadingDialog;
	
	/**
	 * When false, errors on non-initial requests and unreadable responses stay silent.
	 */
	protected boolean m_showErrorOrResponceOnNetworkResponce = false;
	
	
	protected AbstractSocialHandler() {
	}
	
	
	public void requestCancelled(Request request, boolean wasPending) {
	}
	

	/**
	 * The loading dialog is dismissed first. An error on the initial request goes to the profiles
	 * listener when one is registered, and to a dialog only if the flag allows it. Any other error
	 * shows a dialog only while the flag is set, and the flag is then cleared.
	 */
	public void errorReceived(Request request, byte reasonCode, String aux) {
		if(m_loadingDialog != null)
			m_loadingDialog.dispose();
		
		if(request == m_initialRequest){
			m_initialRequest = null;
			if(m_profilesScreenListener != null) {
				m_profilesScreenListener.showErrorDialog(reasonCode);
			}else{
				if( m_showErrorOrResponceOnNetworkResponce ){
					showErrorDialog(reasonCode);
				}
			}

		} else if (m_showErrorOrResponceOnNetworkResponce) {
			showErrorDialog(reasonCode);
			//after the dialog of the error was displayed , it is set to false.
			//meaning , if the network from which we received the response did not have
			//a dialog listening, we don't want any other network we will query after the first one
			//to display a dialog with responce/error
			m_showErrorOrResponceOnNetworkResponce = false;
		}
	}

	
	/**
	 * Overridable hook; returning false here means nothing is consumed.
	 */
	public boolean responseReceived(Request request, byte reasonCode, byte[] response) {
		return false;
	}
	
	
	/**
	 * Only the initial request triggers netsWereUpdated; ends of other requests are ignored.
	 */
	public void endOfResponse(Request request) {
		if(request == m_initialRequest)	{
			m_initialRequest = null;		
			if(m_profilesScreenListener != null) {
				m_profilesScreenListener.netsWereUpdated();
			}
		}
	}
	
	
 
	 /**
	  * Codes that translateError does not map come back as an empty string and fall back to the
	  * text for code 22. For example, code 99 hits the default branch, returns "", and the dialog
	  * shows Translator.getText(1178).
	  */
	 protected void showErrorDialog(int errorMessage) {
		 String errorStr = translateError(errorMessage);
		if(errorStr.length()>0){
		TMDialog errorDialog = new TMDialog(errorStr, false) ;
						
			errorDialog.show();
		 } else {
			 TMDialog errorDialog = new TMDialog(translateError(22), false) ;
				errorDialog.show();
		 }
	}

	/**
	 * Maps codes 16–18 and 20–28 to translated texts, with several codes sharing one text. Any
	 * other code, 19 included, returns "".
	 */
	public String translateError(int errorCode) {
		String toReturn = "";
		
		switch (errorCode) {
			case 16:
				toReturn = Translator.getText(748); break;
			case 17:
				toReturn = Translator.getText(748); break;
			case 18:
				toReturn = Translator.getText(595); break;
			case 20:
				toReturn = Translator.getText(595);
				break;
			case 21:
				toReturn = Translator.getText(1803);
				break;
			case 22:
				toReturn = Translator.getText(1178);
				break;
			case 23:
				toReturn = Translator.getText(374);
				break;
			case 24:
				toReturn = Translator.getText(309);
				break;
			case 25:
				toReturn = Translator.getText(309);
				break;
			case 26:
				toReturn = Translator.getText(1544);
				break;
			case 27:
				toReturn = Translator.getText(494);
				break;
			case 28:
				toReturn = Translator.getText(15);
				break;
			default:
				break;
		}
		
		return toReturn;
	}
	
	
	public abstract void postMessageToSocialNetwork(int messageType, String message, boolean isPrivate, int id, Location l);
	
	
	public void setLoginUrl(String loginUrl) {
		
	}
	
	
	/**
	 * One listener slot: adding replaces any previous listener.
	 */
	public final void addMeyProfilesScreenListener(IMyProfileListener upListener) {
		m_profilesScreenListener = upListener;
	}
	
	
	/**
	 * Clears the slot only for the same instance, so an older screen cannot detach a newer one's
	 * listener.
	 */
	public final void removeMeyProfilesScreenListener(IMyProfileListener upListener) {
		if(m_profilesScreenListener == upListener) {
			m_profilesScreenListener = null;
		}
	}
	
	
	public static void handleExternalCommand(String line, Location loc, AScreen warningTxtScreen) {
		
		// Provider is everything after the first ';'; with no ';' indexOf gives -1, so the whole
		// line is used. "x;facebook" goes to Facebook, and anything not starting with "facebook"
		// goes to Twitter.
		String provider = line.substring(line.indexOf(";") + 1, line.length());
		if(provider.startsWith("facebook")){
			FacebookHandler.getInstance().handleExternalCommandImpl(line, loc, warningTxtScreen);
			
		} else {
			TwitterHandler.getInstance().handleExternalCommandImpl(line, loc, warningTxtScreen);
		}
	}
	
	
	/**get the parameters that need to be sent on audit request for the given command*/
	public static String getExternalCommandAuditParam(String line, Location loc) {
		// Same provider parsing as handleExternalCommand, so the audit parameters come from the
		// handler that runs the command.
		String provider = line.substring(line.indexOf(";") + 1, line.length());

		if(provider.startsWith("facebook")){
			return FacebookHandler.getInstance().getExternalCommandAuditParamImpl(line, loc);
		} else
			return TwitterHandler.getInstance().getExternalCommandAuditParamImpl(line, loc);
		
	}
	
	
	
	
	public void actionPerformed(ActionEvent evt) {
	}

	
	/**
	 * Check if facebook or twitter or community is available
	 */
	public static boolean areNetworksAvilable() {
		// True if either network is enabled in the customization or the community is available.
		Customization cust = IncaResourceManager.getInstance().getCustomization();
		if(cust.isTrue("FACEBOOK_ENABLED") || cust.isTrue("TWITTER_ENABLED")
				|| CommunityHandler.getInstance().isCommunityAvilable())
			return true;
		else
			return false;
	}
	
	/**
	 * Always returns false, and clears m_initialRequest whether or not the bytes parse.
	 * response_type 3 shows the error dialog when allowed. response_type 2 updates the network
	 * state and then notifies the listener.
	 */
	protected final boolean parseGeneralNetworkRequest(Request r, byte reasonCode, byte[] response) {

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
		KeyValueResponse res = new KeyValueResponse();
		boolean readSucceeded = res.readBytes(dis);
		m_initialRequest = null;
		if(readSucceeded ) {
			// parseInt throws NumberFormatException when the value is not numeric.
			int responseType = Integer.parseInt(res.getStringParam("response_type"));
			switch(responseType) {
				case 3: // error
					if( m_showErrorOrResponceOnNetworkResponce ) {
						int errorMessage = Integer.parseInt(res.getStringParam("error_message"));
						ScreenManager.disposeDialog();
						showErrorDialog(errorMessage);
					}
					break;

				case 2: { // login url and network status
					
					String[] socialNetworks = res.getListParam("socialnets");
					String network;
					// The list holds name/value pairs, so i steps by two: ["facebook","false"]
					// sets state 2 and stores login_url for registration.
					for (int i = 0; i < socialNetworks.length; i++, i++) {
						network = socialNetworks[i];
						if(network.equals("facebook")) {
							if(socialNetworks[i + 1].equals("false")) {  //facebook state
								m_faecBookState = 2;
								setLoginUrl(res.getStringParam("login_url")); //store the url given by the engine for facebook registration.
							}else{
								// Any value other than "false" counts as registered; the profile
								// image is decoded only when the buffer is present.
								m_faecBookState = 1;
								byte[] image = res.getBufferParam("facebook_profile_image");
								if((image != null)) {
									m_facebookProfileImage = Image.createImage(image, 0, image.length);
								}
							}
						} else if(network.equals("twitter")){
							// twitter network status is not parsed
						}
					}
					
					if(m_profilesScreenListener != null)
						m_profilesScreenListener.netsWereUpdated();
					
				} break;

				default:
					break;
			}
		} else {
			// Unreadable bytes get the same text as error code 22.
			if(m_showErrorOrResponceOnNetworkResponce ) {
				
				TMDialog errorDialog = new TMDialog(Translator.getText(1178), false) ;
				errorDialog.show();
			}
		}
		return false;
		
	}
	
	/**
	 * Nulling the field after dispose stops errorReceived from disposing the same dialog again.
	 */
	protected void disposeDialog(){
		if(m_loadingDialog != null)	{
			m_loadingDialog.dispose();
			m_loadingDialog = null;
		}		
	}
	
	
}
