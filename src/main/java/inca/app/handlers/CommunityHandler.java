/*
 * Runs the app's community features: it builds CommunityRequest objects for registration, sign-in,
 * sign-out, password recovery and settings updates, and sends them through the NetworkManager with
 * itself as the response listener. Replies are routed by request subversion to screen navigation,
 * dialogs or listener callbacks. Parsed replies are compared field by field with the static
 * AppSettings values, copied into them and flagged for saving, and the last received values are
 * kept so needToUpdateSettings can tell whether a local change must be sent back. The single
 * lazily created instance is also the alarm waiter: alarm 100 holds the progress dialog up for at
 * least a second, 102 closes the sign-in popup, and the repeating 101 flushes audit reports that
 * are counted per key in two hashtables. Other helpers validate email, nickname and password input
 * and build avatar, rank and report-detail components.
 */
package inca.app.handlers;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Logger;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExBoxLayout;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.controls.TMComboBox;

import inca.app.Polaris;
import inca.app.gui.touch.screens.community.AvatarComp;
import inca.app.gui.touch.screens.community.CommunityMyProfilesScreen;
import inca.app.gui.touch.screens.community.CommunityOpeningScreen;
import inca.app.gui.touch.screens.community.CommunityScreen;
import inca.app.gui.touch.screens.community.CommunitySettingsScreen;
import inca.app.gui.touch.screens.homescreen.HomeScreen;
import inca.app.interfaces.ICommunityHandlerListener;
import inca.app.protocol.CommunityRequest;
import inca.app.resources.AvatarLayer;
import inca.app.resources.AvatarsResource;
import inca.app.resources.GenericLayersResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Community Handler
 */
public class CommunityHandler implements IAlarmWaiter, IResponseListener, ActionListener, DialogListener
{
	/**
	 * Period in milliseconds of the repeating audit flush alarm; the constructor reads it from the
	 * customization and raises it to at least 120000.
	 */
	public static int AUDIT_ALARM_TIME;

	/**
	 * Origin code set through setCameFrom; responseReceived, handleDoneRegFlow,
	 * openCommunityOpeningScreen and setTouchHeader branch on it, testing the values 1 to 5.
	 */
	public int m_cameFrom;

	/**
	 * Screen told about settings, rank and password results; set by the send methods and by
	 * openCommunityScreen, and set back to null by endOfResponse when a request finishes.
	 */
	private ICommunityHandlerListener m_communityHandlerListener = null;

	/**
	 * Shared back command built in the constructor with this handler as its action listener;
	 * actionPerformed closes a popup on the current screen or else pops the screen.
	 */
	public static TMCommand COMMUNITY_BACK_COMMAND;

	/**
	 * Progress dialog with a cancel command (id 100040) shown while a request that interacts with
	 * the user runs; removeCancelDialog disposes it.
	 */
	private TMDialog m_dialogCancel;

	/**
	 * Non-alphanumeric characters accepted in an email local part by checkLocalPart; letters and
	 * digits are tested separately by isChar and isDigit.
	 */
	public final static char[] EMAIL_VALID_CHARS =
		{'!',
			'#',
			'$',
			'%',
			'&',
			'\'',
			'*',
			'+',
			'-',
			'/',
			'=',
			'?',
			'^',
			'_',
			'`',
			'{',
			'|',
			'}',
			'~',
			'.'};

	private final boolean DEBUG = false;

	/**
	 * One-second alarm (id 100) started with m_dialogCancel; while it is non-null, a non-immediate
	 * removal of the dialog is deferred.
	 */
	private IncaAlarm m_dialogCancelAlarm;

	/**
	 * Set when removal was asked for before the one-second alarm fired; doAlarm then removes the
	 * dialog.
	 */
	private boolean m_needToRemoveDialog = false;

	private boolean m_comboHeightWasCalculated = false;

	/**
	 * Cached combo height from the border image; 0 until getcomboHeight finds that image.
	 */
	private int m_comboHeight = 0;

	private Polaris m_app;

	/**
	 * Most recent request sent; each send method overwrites it, and the cancel command cancels it
	 * on the network manager.
	 */
	private CommunityRequest m_request;

	static CommunityHandler s_instance;

	//Last recived variables
	private String m_lastReceivedNickName;

	private String m_lastReceivedEmail;

	private boolean m_lastReceivedAliasVisible;

	private boolean m_lastReceivedShowMe;

	private int m_lastReceivedRank;

	private boolean m_lastReceivedShareWithTwitter;

	private boolean m_lastReceivedShareWithFaceBook;

	/**
	 * Truncated to the avatar resource's layer count; when a reply carries no attributes it keeps
	 * its previous value, which starts as null.
	 */
	private int[] m_lastReceivedAvatarAttributesArray;

	private int m_lastReceivedUserID;

	/**
	 * Only the sign is used: above zero means reports are shown on the map, zero or less means
	 * they are not.
	 */
	private int m_lastReceivedMapLayers;

	private boolean m_lastReceivedAllowReceivingEmail;

	/**
	 * Repeating audit alarm (id 101) started in the constructor; doAlarm returns true for it so it
	 * fires again.
	 */
	protected IncaAlarm m_timeouteAlarm;

	/**
	 * Pending audit reports keyed by the Integer value of their parameter 600; parameter 602 of
	 * each entry counts the repeats since the last flush.
	 */
	protected Hashtable m_auditReportHash;

	/**
	 * Pending bubble reports keyed by strings of the form eventType_subType, for example "7_3".
	 */
	protected Hashtable m_auditReportBubbleHash;

	/**
	 * Integer keys used to read parameters 600 and 602 through getReportParam; the add calls pass
	 * the same numbers as plain ints.
	 */
	final Integer COMMUNITY_AUDIT_EVENT_KEY;

	final Integer NUMBER_OF_OCCURRENCES_KEY;

	/**
	 * Percentage by which rank stars overlap, read from the theme's CommunityScreen extension and
	 * passed to getRankAsContainer.
	 */
	public static int RATING_OVERLAP = UIManager.getInstance().getExtensionInt("CommunityScreen","RATING_OVERLAP");

	private TMDialog m_dialogSuccessfulSignIn;
	/**
	 * Auto-close alarm (id 102, 5000 ms) for the sign-in popup; the popup's command id 1 closes it
	 * earlier and cancels this alarm.
	 */
	private IncaAlarm m_dialogSuccessfulSignInAlarm;
	/**
	 * Sign-out confirmation dialog; its command id 2 signs out and id 3 only dismisses it.
	 */
	private TMDialog m_dialogSignOut;
	

	/**
	 * Runs once through getInstance: reads the audit period, starts the repeating audit alarm,
	 * creates both report tables and their keys, and builds the back command.
	 */
	private CommunityHandler()
	{
		m_app = Polaris.getInstance();
		AUDIT_ALARM_TIME = IncaResourceManager.getInstance().getCustomization().getInt("COMMUNITY_AUDIT_ALARM_TIME");
		// Values at or below 120000 become 120000: 60000 gives 120000, while 300000 is kept.
		AUDIT_ALARM_TIME = AUDIT_ALARM_TIME > 120000 ? AUDIT_ALARM_TIME : 120000;
		m_timeouteAlarm = IncaTimer.setAlarm(101/* AUDIT_ALARM_ID*/, this, AUDIT_ALARM_TIME);//at least 2min
		m_auditReportHash = new Hashtable();
		m_auditReportBubbleHash = new Hashtable();
		COMMUNITY_AUDIT_EVENT_KEY = new Integer(600);
		NUMBER_OF_OCCURRENCES_KEY = new Integer(602);
		
		COMMUNITY_BACK_COMMAND = new TMCommand(Translator.getText(1625));
		COMMUNITY_BACK_COMMAND.setActionListener(this);
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized CommunityHandler getInstance()
	{
		if (s_instance == null)
			s_instance = new CommunityHandler();
		return s_instance;
	}

	/**
	 * Called when a request finishes; for user-visible requests it removes the progress dialog,
	 * deferred if its one-second alarm is still pending, and it drops the listener so the next
	 * request's results reach a screen only if one registers again.
	 */
	public void endOfResponse(Request request)
	{
		CommunityRequest communityRequest = (CommunityRequest) request;
		if (communityRequest.m_requestInteractWithUser)
			removeCancelDialog(false);
		m_communityHandlerListener = null;
	}

	public void errorReceived(Request request, byte code, String message)
	{
		CommunityRequest communityRequest = (CommunityRequest) request;

		// A failed silent sign-in (subversion 2 without user interaction) turns auto log-in off,
		// so isUserConnectedToCommunity returns false afterwards.
		if (communityRequest.getsubVersion() == 2
			&& !communityRequest.m_requestInteractWithUser)
		{
			// silent sign in failed: disconnect from community
			AppSettings.s_communityAutoLogIn = false;
			AppSettings.m_bNeedSave = true;
		}

		if (communityRequest.m_requestInteractWithUser)
		{
			// The dialog is removed at once, even inside its first second, so the error dialog
			// does not stack on top of it.
			removeCancelDialog(true);

			if (m_dialogCancelAlarm != null)
			{
				IncaTimer.cancelAlarm(m_dialogCancelAlarm);
				m_dialogCancelAlarm = null;
			}
			// Codes of 0x14 and above show the text sent by the server; lower codes show a fixed
			// translated message.
			if (code >= 0x14)
				showDialog(message);
			else
				showDialog(Translator.getText(802));
		}
	}

	public void requestCancelled(Request request, boolean resend)
	{

	}

	/**
	 * Parses the reply when the request asks for it, separately parses subversion 7 for the rank,
	 * then acts by subversion only if the first parse succeeded; a failed parse skips navigation
	 * and dialogs but the method still returns true.
	 */
	public boolean responseReceived(Request request, byte type, byte[] chunk)
	{
		boolean parseSuccess;
		CommunityRequest communityRequest = (CommunityRequest) request;

		if (communityRequest.needParseOnResponce())
			parseSuccess = parseCommunitytResponce(chunk, (CommunityRequest) request);
		else
			parseSuccess = true;

		// Subversion 7 is the request built by sendUserSettingsUpdsateFromDB; only the rank is
		// taken from its reply.
		if (communityRequest.getsubVersion() == 7)
			parseCommunityResponceGetLatestSettings(chunk, (CommunityRequest) request);

		if (parseSuccess)
		{
			switch(communityRequest.getsubVersion())
			{
				// Subversion 1 is the type sent by register; on success the community screen opens
				// as coming from registration.
				case 1 :
					openCommunityScreen(true, false);
					break;

				// Subversion 2 is sign-in; navigation happens only when the user took part, and
				// the target depends on m_cameFrom: 1 home screen plus success popup, 2 back to
				// screen 513 then settings, 3 main screen then community screen marked as from the
				// widget, 4 back to screen 570 then profiles, any other value home then community
				// screen.
				case 2 :
					if (communityRequest.m_requestInteractWithUser)//already shown interaction with user
					{
						switch(getCameFrom())
						{
							case 1:
								m_app.popToHomeScreen();
								createSignInSuccessPopup();
								break;
							case 2:
								ScreenManager.popUntil(513, false);
								openCommunitySettingsScreen();
								break;
							case 3:
								m_app.popToMainScreen(false);
								openCommunityScreen(false, false,true);
								break;
							case 4:
								ScreenManager.popUntil(570, false);
								openCommunityMyProfilesScreen();
								break;
							default:
								m_app.popToHomeScreen();
								openCommunityScreen(false, false);
						}
					}
					break;

				// Subversion 3 is a settings update: the progress dialog is removed, deferred
				// within its first second, before the listener is told.
				case 3 :
					removeCancelDialog(false);
					if (m_communityHandlerListener != null)
						m_communityHandlerListener.onSettingsUpdated();
					break;

				// Subversion 5 is the password request sent by sendPasswordrequest; success shows
				// a confirmation dialog.
				case 5 :
					showDialog(Translator.getText(352));
					break;

				case 6 :
					if (m_communityHandlerListener != null)
						m_communityHandlerListener.onPWDChanged();
					break;
			}
		}
		return true;
	}

	/**
	 * Shows the sign-in success popup whose OK command has id 1 for actionPerformed, and starts
	 * alarm 102 so doAlarm disposes it after 5000 ms.
	 */
	private void createSignInSuccessPopup()
	{
		TMCommand okCommand = new TMCommand(Translator.getText(1247), 1);
					
		m_dialogSuccessfulSignIn = new TMDialog(Translator.getText(383) , okCommand, null);
				
		m_dialogSuccessfulSignIn.setCommandListener(this);
		m_dialogSuccessfulSignIn.show();
		m_dialogSuccessfulSignInAlarm = IncaTimer.setAlarm(102, this, 5000);
	}

	/**
	 * Reads the same layout as parseCommunitytResponce but keeps only the rank; the other fields
	 * are still read so the stream reaches the rank, and the avatar values and trailing fields are
	 * consumed the same way. On IOException it logs and returns without changing anything.
	 */
	private void parseCommunityResponceGetLatestSettings(byte[] chunk, CommunityRequest request)
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		int rank;
		try
		{
			// Field order: email, nickname, alias visible, show me, map layers, Twitter, Facebook,
			// then the rank; it must match parseCommunitytResponce.
			dis.readUTF();
			dis.readUTF();
			dis.readBoolean();
			dis.readBoolean();
			dis.readInt();
			dis.readBoolean();
			dis.readBoolean();
			rank = dis.readInt();
			int avatarAttributes = dis.readInt();

			// Only as many values as the avatar resource has layers are kept and the rest are read
			// and dropped; for example a count of 7 with 5 layers reads 5 and skips 2.
			if (avatarAttributes > 0)
			{
				int maxNumberOfavatarAttributes = IncaResourceManager.getInstance().getAvatars().getNumberOfLayers();
				boolean haveExtraAttributes = (avatarAttributes > maxNumberOfavatarAttributes) ? true : false;
				int avatarAttributesToRead = haveExtraAttributes ? maxNumberOfavatarAttributes : avatarAttributes;
				int[] avatarAttributesArray = new int[avatarAttributesToRead];
				for (int i = 0; i < avatarAttributesToRead; i++)
					avatarAttributesArray[i] = dis.readInt();
				if (haveExtraAttributes)// skip unnecessary data
				{
					int extraAttributesNumber = avatarAttributes - maxNumberOfavatarAttributes;
					for (int i = 0; i < extraAttributesNumber; i++)
					{
						dis.readInt();
					}
				}

			}
			dis.readInt();// communityUserID
			dis.readBoolean();// m_communityUserAllowReceivingEmail
		}
		catch(IOException e)
		{
			Logger.error("CommunityHandler Falied to read responce from server");
			e.printStackTrace();
			return;
		}
		// The stored rank changes only when a listener is waiting and the value differs from the
		// last received rank; the listener is then told through onRankChanged.
		if ((m_communityHandlerListener != null) && rank != m_lastReceivedRank)
		{
			AppSettings.s_communityRank = rank;
			AppSettings.m_bNeedSave = true;
			m_lastReceivedRank = rank;
			m_communityHandlerListener.onRankChanged();
		}
	}

	/**
	 * Reads every field into the m_lastReceived fields, then copies each value that differs into
	 * AppSettings and sets m_bNeedSave if any changed. Returns false only on IOException; fields
	 * read before the failure keep their new values but AppSettings is not touched, since the
	 * comparison runs after all reads.
	 */
	private boolean parseCommunitytResponce(byte[] chunk, CommunityRequest request)
	{
		boolean ret = true;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		try
		{
			m_lastReceivedEmail = dis.readUTF();
			m_lastReceivedNickName = dis.readUTF();
			m_lastReceivedAliasVisible = dis.readBoolean();
			m_lastReceivedShowMe = dis.readBoolean();
			m_lastReceivedMapLayers = dis.readInt();
			m_lastReceivedShareWithTwitter = dis.readBoolean();
			m_lastReceivedShareWithFaceBook = dis.readBoolean();
			m_lastReceivedRank = dis.readInt();

			int avatarAttributes = dis.readInt();

			boolean haveExtraAttributes =true;
			int avatarAttributesToRead =0;
			int maxNumberOfavatarAttributes =0;
			int extraAttributesNumber =0;
			// A count of zero or less reads no avatar values and leaves
			// m_lastReceivedAvatarAttributesArray as it was.
			if (avatarAttributes > 0)
			{
				AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
				maxNumberOfavatarAttributes = res.getNumberOfLayers();
				haveExtraAttributes = (avatarAttributes > maxNumberOfavatarAttributes) ? true : false;
				avatarAttributesToRead = haveExtraAttributes ? maxNumberOfavatarAttributes: avatarAttributes;
				m_lastReceivedAvatarAttributesArray = new int[avatarAttributesToRead];
				for (int i = 0; i < avatarAttributesToRead; i++)
					m_lastReceivedAvatarAttributesArray[i] = dis.readInt();
				if (haveExtraAttributes)// skip unnecessary data
				{
					extraAttributesNumber = avatarAttributes - maxNumberOfavatarAttributes;
					for (int i = 0; i < extraAttributesNumber; i++)
						dis.readInt();
				}
			}
			m_lastReceivedUserID = dis.readInt();
			m_lastReceivedAllowReceivingEmail = dis.readBoolean();
			
			boolean settingsChanged = false;

			// A null received array still counts as a change but leaves the stored array in place;
			// otherwise the values are copied into a new array, so AppSettings does not share the
			// received one.
			if (hasAvatarAttributesChanged(m_lastReceivedAvatarAttributesArray, AppSettings.s_communityAvatarAttributes))
			{
				settingsChanged = true;
				if (m_lastReceivedAvatarAttributesArray != null)
				{
					AppSettings.s_communityAvatarAttributes = new int[m_lastReceivedAvatarAttributesArray.length];
					for (int i = 0; i < m_lastReceivedAvatarAttributesArray.length; i++)
						AppSettings.s_communityAvatarAttributes[i] = m_lastReceivedAvatarAttributesArray[i];
				}
			}
			// AppSettings.s_communityUserNickName must not be null here, since equals is called on
			// it; signOut resets it to an empty string.
			if (!AppSettings.s_communityUserNickName.equals(m_lastReceivedNickName))
			{
				settingsChanged = true;
				AppSettings.s_communityUserNickName = m_lastReceivedNickName;
			}
			if (AppSettings.s_communityAliasVisible != m_lastReceivedAliasVisible)
			{
				settingsChanged = true;
				AppSettings.s_communityAliasVisible = m_lastReceivedAliasVisible;
			}

			// The sign of the received layer mask is turned into the show-reports-on-map flag, and
			// the flag is written only when it disagrees.
			if (m_lastReceivedMapLayers <= 0 && AppSettings.getCommunityShowReportsOnMap())
			{
				AppSettings.setCommunityShowReportsOnMap(false);
				settingsChanged = true;
			} else if (m_lastReceivedMapLayers > 0 && !AppSettings.getCommunityShowReportsOnMap())
			{
				AppSettings.setCommunityShowReportsOnMap(true);
				settingsChanged = true;
			}
			if (AppSettings.s_communityShowMe != m_lastReceivedShowMe)
			{
				settingsChanged = true;
				AppSettings.s_communityShowMe = m_lastReceivedShowMe;
			}
			if (AppSettings.s_communityRank != m_lastReceivedRank)
			{
				settingsChanged = true;
				AppSettings.s_communityRank = m_lastReceivedRank;
			}
			if (AppSettings.s_communityShareWithTwitter != m_lastReceivedShareWithTwitter)
			{
				settingsChanged = true;
				AppSettings.s_communityShareWithTwitter = m_lastReceivedShareWithTwitter;
			}
			if (AppSettings.s_communityShareWithFaceBook != m_lastReceivedShareWithFaceBook)
			{
				settingsChanged = true;
				AppSettings.s_communityShareWithFaceBook = m_lastReceivedShareWithFaceBook;
			}
			// A parsed reply means the user is signed in, so auto log-in is turned on.
			if (!AppSettings.s_communityAutoLogIn)
			{
				AppSettings.s_communityAutoLogIn = true;
				settingsChanged = true;
			}
			if (AppSettings.s_communityUserID != m_lastReceivedUserID)
			{
				AppSettings.s_communityUserID = m_lastReceivedUserID;
				settingsChanged = true;
			}
			if (AppSettings.s_communityAllowReceivingEmail != m_lastReceivedAllowReceivingEmail)
			{
				AppSettings.s_communityAllowReceivingEmail = m_lastReceivedAllowReceivingEmail;
				settingsChanged = true;
			}
			
			if (settingsChanged)
				AppSettings.m_bNeedSave = true;
		}
		catch(IOException e)
		{
			ret = false;
			Logger.error("CommunityHandler Falied to read responce from server");
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Both arrays null gives false; one null or different lengths gives true; otherwise the
	 * elements are compared and the loop stops at the first difference. For example {1,2} against
	 * {1,3} is true and {1,2} against {1,2,0} is true.
	 */
	private boolean hasAvatarAttributesChanged(int[] avatarAttributesArray, int[]communityAvatarAttributes)
	{
		boolean ret = false;
		if ((avatarAttributesArray != null) && (communityAvatarAttributes != null)
			&& (avatarAttributesArray.length == communityAvatarAttributes.length))
		{
			for (int i = 0; i < communityAvatarAttributes.length && (!ret); i++)
			{
				if (communityAvatarAttributes[i] != avatarAttributesArray[i])
					ret = true;
			}
		} else if ((avatarAttributesArray != null) || (communityAvatarAttributes != null))
			ret = true;

		return ret;
	}

	public boolean validateEmail(String email)
	{
		if (email == null)
			return false;
		String tmpEmail = email.trim();
		if (tmpEmail.length() <= 2)
			return false;
		boolean ret = true;
		boolean domainValid =false;
		boolean localPartValid = false;
		int indexOfAt = tmpEmail.indexOf('@');
		if ((indexOfAt <= 0) || (tmpEmail.length() > 254))
			ret = false;
		else
		{
			localPartValid = validateLocalPartValid(tmpEmail.substring(0, indexOfAt));
			domainValid = validateDomain(tmpEmail.substring(indexOfAt + 1, tmpEmail.length()));
		}
		return ret && domainValid && localPartValid;
	}

	/**
	 * The local part is never empty here, because validateEmail requires the '@' past index 0, so
	 * charAt(0) always has a character. It rejects more than 64 characters, "..", and a leading
	 * dot.
	 */
	private boolean validateLocalPartValid(String localPart)
	{
		if ((localPart.length() > 64) || (localPart.indexOf("..") > -1) || (localPart.charAt(0) == '.'))
			return false;
		boolean ret;
		// quoted local part may also contain spaces
		if ((localPart.charAt(0) == '"') && (localPart.charAt(localPart.length() - 1) == '"') && (localPart.length() > 2))
		{
			String name = localPart.substring(1, localPart.length() - 1);
			ret = checkLocalPart( name, true);
		}
		else 
			ret = checkLocalPart( localPart, false);
		return ret;
	}

	/**
	 * Returns false at the first character that is not a letter, a digit, one of EMAIL_VALID_CHARS
	 * or, when addSpace is set, a space; an empty string returns true.
	 */
	private boolean checkLocalPart(String localPart, boolean addSpace)
	{
		boolean valid = false;
		int size = localPart.length();
		for (int i = 0; i < size; i++)
		{
			boolean charValid = false;
			char ch = localPart.charAt(i);
			if (isChar(ch) || isDigit(ch))
				charValid = true;
			else
			{
				for (int j = 0; j < EMAIL_VALID_CHARS.length && !charValid; j++)
				{
					if (ch == EMAIL_VALID_CHARS[j])
						charValid = true;
				}
				if (!charValid && addSpace)
				{
					if (ch == ' ')
						charValid = true;
					else
						charValid = false;
				}
			}
			if (!charValid)
				return valid;
		}			
		valid = true;
		return valid;
	}

	/**
	 * Rejects domains outside 2 to 253 characters, without a dot, with "..", or starting or ending
	 * with a dot. A bracketed domain is checked as a dotted address; any other must end in two
	 * letters and contain only letters, digits, dots and hyphens, so "mail.example.com" passes and
	 * "host.c1" fails.
	 */
	private boolean validateDomain(String domain)
	{
		boolean ret = true;
		if (domain.length() > 253 || (domain.length() < 2) || (domain.indexOf("..")>-1) || (domain.indexOf(".") < 0)
			|| (domain.charAt(0) == '.') || (domain.charAt(domain.length() - 1) == '.'))
			return false;

		if ((domain.charAt(0) == '[') && (domain.charAt(domain.length() - 1) == ']'))
			ret = validateDomainAsIP(domain.substring(1, domain.length() - 1));
		else
		{
			if (!isChar(domain.charAt(domain.length() - 1)) || !isChar(domain.charAt(domain.length() - 2)))
				return false;
			else
			{
				int size = domain.length();
				for (int i = 0; i < size && ret; i++)
				{
					char ch = domain.charAt(i);
					if (isChar(ch) || (ch == '.') || (ch == '-') || isDigit(ch))
						ret = true;
					else
						ret = false;
				}
			}

		}
		return ret;
	}

	private boolean validateDomainAsIP(String domain)
	{
		boolean ret = true;
		int size = domain.length();

		int numberOfDots = 0;

		for (int i = 0; i < size && ret; i++)
		{
			char ch = domain.charAt(i);
			if (!isDigit(ch) && (ch != '.'))
				ret = false;
			if (ch == '.')
				numberOfDots++;
		}
		return ret && (numberOfDots == 3);
	}

	/**
	 * ASCII letters only; accented letters return false.
	 */
	private boolean isChar(char ch)
	{
		return ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'));
	}

	private boolean isDigit(char ch)
	{
		return ((ch >= '0') && (ch <= '9'));
	}

	/**
	 * The nickname is trimmed before its length is checked, so it must have 1 to 20 non-edge-space
	 * characters; the alert appears only when showError is set.
	 */
	public boolean validateUserNickName(String nickNmae, boolean showError)
	{
		boolean nickNameValid = false;
		String tmpNick = nickNmae.trim();
		if ((tmpNick.length() >= 1) && (tmpNick.length() <= 20))
			nickNameValid = true;
		if (!nickNameValid && showError)
		{
			String error = Translator.getText(698);
			m_app.showAlertScreen(error, 4, -1);
		}
		return nickNameValid;
	}

	public boolean validateUserNickName(String nickNmae)
	{
		return validateUserNickName(nickNmae, false);
	}

	/**
	 * An invalid address shows a dialog and sends nothing; a valid one sends type 5 with a
	 * progress dialog, and its success is handled under case 5 in responseReceived.
	 */
	public void sendPasswordrequest(String email)
	{

		if (!validateEmail(email))
			showDialog(Translator.getText(1237));
		else {
			m_request = new CommunityRequest();
			m_request.setRequestType(5);
			m_request.setRequestEmail(email);
			m_request.m_requestInteractWithUser = true;
			sendRequest(m_request, Translator.getText(1756), true);
		}
	}

	/**
	 * Sends type 2 without setting an email or password on the request; when showError is false
	 * the failure path in errorReceived turns auto log-in off.
	 */
	public void signIn(boolean showError)
	{
		m_request = new CommunityRequest();
		m_request.setRequestType(2);
		m_request.m_requestInteractWithUser = showError;
		sendRequest(m_request, Translator.getText(1691), showError);
	}

	/**
	 * Checks the email, then the password, each with its own message when showError is set; only
	 * then is the email stored in AppSettings and a type 2 request sent with user ID -1.
	 */
	public void signIn( String email, String password, boolean showError)
	{		
		if (!validateEmail(email))
		{
			if (showError)
				showDialog(Translator.getText(1549));
		}
		else {
			if (!validatePassword(password))
			{
				if (showError)
					showDialog(Translator.getText(403));
			}
		
			else {
				AppSettings.s_communityUserEmail = email;
				m_request = new CommunityRequest();
				m_request.setRequestType(2);
				m_request.setRequestEmail(email);
				m_request.setRequestPWD(password);
				m_request.m_communityUserID = -1;
				m_request.m_requestInteractWithUser = showError;
				sendRequest(m_request, Translator.getText(1691), showError);
			}
		}
	}

	/**
	 * Drops the reference to the progress dialog without disposing it and cancels the one-second
	 * alarm, so a later doAlarm or removeCancelDialog does not act on that dialog.
	 */
	public void showDialog(String message)
	{
		m_dialogCancel = null;
		TMDialog errorDialog = new TMDialog(message, false);
		errorDialog.show();
		errorDialog.addDialogListener(this);
		
		if (m_dialogCancelAlarm != null)
		{
			IncaTimer.cancelAlarm(m_dialogCancelAlarm);
			m_dialogCancelAlarm = null;
		}
	}

	/**
	 * Returns five error flags filled by validateUserInput at indexes 0 to 3; index 4 is not set
	 * here. When input is valid, the email is stored and a type 1 request is sent with the current
	 * show-me setting and the full map layer mask.
	 */
	public boolean[] register(
		String email,
		String nickNmae,
		String password,
		String passwordConfirm,
		int[]communityAvatarAttributes,
		boolean AliasVisible,
		boolean allowSendEmail)
	{
		boolean[] ret = { false, false, false, false, false };
		for (int i = 0; i < ret.length; i++)
			ret[i] = false;
		String errorMassge =
			validateUserInput(ret, email, nickNmae, password, passwordConfirm, communityAvatarAttributes, AliasVisible);
		if (errorMassge == null)
		{
			AppSettings.s_communityUserEmail = email;
			m_request = new CommunityRequest();
			m_request.setRequestParams(
				1,
				email,
				password,
				nickNmae,
				communityAvatarAttributes,
				AliasVisible,
				AppSettings.s_communityShowMe,
				AppSettings.getFullGenericMapLayerMask(1), allowSendEmail);

			sendRequest(m_request, Translator.getText(1731), true);
		}
		else if (errorMassge != null)
		{
			showDialog(errorMassge);
		}
		return ret;
	}

	/**
	 * Starts alarm 100 after one second together with the dialog, so a removal asked for earlier
	 * is deferred and the dialog stays up for at least a second.
	 */
	private void createCancelDialog(String text)
	{
		m_dialogCancel = TMLookAndFeel.getInstance().createSearchingDialog(TMLookAndFeel.getInstance().isDayMode(), 100040, text);
		m_dialogCancel.setCommandListener(this);
		m_dialogCancel.show();
		m_dialogCancelAlarm = IncaTimer.setAlarm(100, this, 1000);
	}

	/**
	 * The back command closes a popup first and pops the screen only when there was none; other
	 * commands are handled by id.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Command cmd = evt.getCommand();
		if (cmd == COMMUNITY_BACK_COMMAND)
		{
			AScreen screen = ScreenManager.current();
			boolean popUpDisplayed = false;

			if (screen.hasPopup())
			{
				screen.removePopup();
				popUpDisplayed = true;
			}
			if (!popUpDisplayed)
			{
				ScreenManager.pop(true);
			}
			evt.consume();
		} else
		{
			int cmdId = cmd.getId();
			switch(cmdId)
			{
				case 1:
					// Id 1 is the sign-in popup's OK; its auto-close alarm is cancelled so doAlarm
					// does not dispose the popup a second time.
					IncaTimer.cancelAlarm(m_dialogSuccessfulSignInAlarm);
					m_dialogSuccessfulSignIn.dispose();
					break;
					
				case 2:
					// Id 2 is the sign-out confirmation; the dialog closes before signOut pops the
					// screen.
					m_dialogSignOut.dispose();
					signOut();
					break;
					
				case 3:
					m_dialogSignOut.dispose();
					break;
					
				// Id 100040 is the progress dialog's cancel command: the pending request is
				// cancelled on the network manager and the dialog is removed at once.
				case 100040:
					if (m_request != null)
					{
						m_app.getNetworkManager().cancelRequest(m_request, false);
						m_request = null;
					}
					removeCancelDialog(true);
					evt.consume();
					break;
			}
			evt.consume();
		}
	}

	/**
	 * A non-immediate removal within the dialog's first second only sets m_needToRemoveDialog;
	 * otherwise it disposes the dialog, clears the flag and cancels the alarm.
	 */
	private void removeCancelDialog(boolean immediately)
	{
		if ((m_dialogCancelAlarm != null) && !immediately)
		{
			m_needToRemoveDialog = true;// removed when the dialog alarm fires
		} else
		{
			if (m_dialogCancel != null)
			{
				m_dialogCancel.dispose();
				m_dialogCancel = null;
			}
			m_needToRemoveDialog = false;
			if (m_dialogCancelAlarm != null)
			{
				IncaTimer.cancelAlarm(m_dialogCancelAlarm);
				m_dialogCancelAlarm = null;
			}
		}
	}

	/**
	 * The length is checked untrimmed, so spaces count: the password must be 1 to 20 characters.
	 */
	public boolean validatePassword(String password)
	{
		boolean ret = false;
		if ((password.length() >= 1) && (password.length() <= 20))
			ret = true;
		return ret;
	}

	/**
	 * Sets flag 0 for the email, 1 for the nickname, 2 for the password and 3 for the
	 * confirmation, and returns the message of the first failing check in that order, or null if
	 * all pass. The confirmation is flagged whenever the password is invalid; for example a bad
	 * email and an empty password set flags 0, 2 and 3 and return the email message.
	 */
	public String validateUserInput(
		boolean[]testResult,
		String email,
		String nickNmae,
		String password,
		String passwordConfirm,
		int[]communityAvatarAttributes,
		boolean AliasVisible)
	{
		String ret = null;
		if (!validateEmail(email))
		{
			testResult[0] = true;
			ret = Translator.getText(1549);
		}
		if (!validateUserNickName(nickNmae))
		{
			testResult[1] = true;
			if (ret == null)
				ret = Translator.getText(698);
		}
		if (!validatePassword(password))
		{
			testResult[2] = true;
			if (ret == null)
				ret = Translator.getText(403);
		}
		if ((passwordConfirm == null) || (testResult[2]) || (!password.equals(passwordConfirm)))
		{
			testResult[3] = true;
			if (ret == null)
				ret = Translator.getText(1015);
		}
		return ret;
	}

	/**
	 * Returns the password message, else the mismatch message, else null; the alert appears only
	 * when showError is set.
	 */
	public String validatePWDAndConfirem(String password, String passwordConfirm, boolean showError)
	{
		String ret = null;

		if (!validatePassword(password))
			ret = Translator.getText(403);
		else if ((passwordConfirm == null) || (!password.equals(passwordConfirm)))
			ret = Translator.getText(1015);
		if ((ret != null) && (showError))
		{
			m_app.showAlertScreen(ret, 4, -1);
		}
		return ret;
	}

	/**
	 * An invalid nickname sends nothing and shows no message; otherwise a type 3 request carries
	 * the trimmed nickname, an empty password and the current stored settings.
	 */
	public void sendNickNameUpdateRequest(String newNickName, ICommunityHandlerListener communitySettingsScreen)
	{
		String newNickNametrimed = null;
		if (validateUserNickName(newNickName))
			newNickNametrimed = newNickName.trim();

		if (newNickNametrimed != null)
		{
			m_communityHandlerListener = communitySettingsScreen;
			m_request = new CommunityRequest();
			m_request.setRequestParams(
				3,
				AppSettings.s_communityUserEmail,
				"",
				newNickNametrimed,
				getAvatarAttributes(),
				AppSettings.s_communityAliasVisible,
				AppSettings.s_communityShowMe,
				AppSettings.getLayerActiveMask(1),
				AppSettings.s_communityAllowReceivingEmail);
			sendRequest(m_request, Translator.getText(167), true);
		}
	}

	/**
	 * The old password goes in the password field and the new one through
	 * setCommunityUserNewPassword; nothing is validated here, and the reply reaches onPWDChanged
	 * under case 6.
	 */
	public void sendPWDUpdateRequest(String oldPWD, String newPWD, ICommunityHandlerListener communitySettingsScreen)
	{
		m_communityHandlerListener = communitySettingsScreen;
		m_request = new CommunityRequest();
		m_request.setRequestParams(
			6,
			AppSettings.s_communityUserEmail,
			oldPWD,
			AppSettings.s_communityUserNickName,
			getAvatarAttributes(),
			AppSettings.s_communityAliasVisible,
			AppSettings.s_communityShowMe,
			AppSettings.getLayerActiveMask(1),
			AppSettings.s_communityAllowReceivingEmail);
		m_request.setCommunityUserNewPassword(newPWD);

		sendRequest(m_request, Translator.getText(167), true);
	}

	/**
	 * The progress dialog with cancelStr appears only when showError is set; silent requests pass
	 * an empty string.
	 */
	private void sendRequest(CommunityRequest request, String cancelStr, boolean showError)
	{
		NetworkManager.getInstance().sendRequest(request, this, 10);
		if (showError)
			createCancelDialog(cancelStr);
	}

	/**
	 * Returns true only for alarm 101, so only the audit flush repeats.
	 */
	public boolean doAlarm(int id)
	{
		boolean again = false;
		switch(id)
		{
			case 100 :
				// The reference is cleared first so removeCancelDialog(false) takes its dispose
				// branch instead of deferring again.
				m_dialogCancelAlarm = null;
				if (m_needToRemoveDialog)
				{
					removeCancelDialog(false);
					m_needToRemoveDialog = false;
				}
				break;
				
				case 102:
					m_dialogSuccessfulSignIn.dispose();
				break;

			case 101 :
				flushAuditReport();
				again = true;
				break;
		}
		return again;
	}

	/**
	 * Counts only location type 21 with event types 7, 8 or 13 and a known sub-type; a new key
	 * gets a type 11 report with parameter 600 the event, 601 the sub-type and 602 the count "1".
	 */
	public synchronized void sendBubbleAuditReport(Location loc, int eventType)
	{
		if (loc.m_type == 21)
		{
			if ((eventType == 7)
				|| (eventType == 8)
				|| (eventType == 13))
			{
				int layerSubType = loc.getUgcGenericLayerSubType();
				
				if (layerSubType != -1)
				{
					String eventKey = eventType + "_" + layerSubType;

					synchronized (m_auditReportBubbleHash)
					{
						if (m_auditReportBubbleHash.containsKey(eventKey))// if exist get report and update number of events
						{
							DynamicReport oldReport = (DynamicReport) m_auditReportBubbleHash.get(eventKey);
							String numOfOccurrencesStr = (String) oldReport.getReportParam(NUMBER_OF_OCCURRENCES_KEY);
							if (numOfOccurrencesStr != null)
							{
								// The count is stored as text and increased by one, so "3" becomes
								// "4".
								int numOfOccurrencesInt = Integer.valueOf(numOfOccurrencesStr).intValue();
								numOfOccurrencesInt++;
								oldReport.addReportParam(602, "" + numOfOccurrencesInt);
							} else
							{
								// A report with no count has been seen once already, so the second
								// occurrence sets "2".
								oldReport.addReportParam(602, "2");
							}

						} else// else create new report
						{
							DynamicReport report = new DynamicReport(11, 0);
							report.addReportParam(600, "" + eventType);
							report.addReportParam(601, "" + layerSubType);
							report.addReportParam(602, "1");
							m_auditReportBubbleHash.put(eventKey, report);
						}
					}
				}
			}
		}
	}

	/**
	 * Null reports and reports without parameter 600 are ignored; a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException. The first report of a type is stored itself
	 * with count "1", and later ones of that type only raise the count, so their other parameters
	 * are dropped.
	 */
	public synchronized void sendAuditReport(DynamicReport report)
	{
		String newReprotTypeStr;
		Integer newReprotTypeInt;
		if (report != null)
		{
			newReprotTypeStr = (String) report.getReportParam(COMMUNITY_AUDIT_EVENT_KEY);
			if (newReprotTypeStr != null)
			{
				newReprotTypeInt = Integer.valueOf(newReprotTypeStr);

				synchronized (m_auditReportHash)
				{
					if (m_auditReportHash.containsKey(newReprotTypeInt))// if exist get report and update number of events
					{
						DynamicReport oldReport = (DynamicReport) m_auditReportHash.get(newReprotTypeInt);
						String numOfOccurrencesStr = (String) oldReport.getReportParam(NUMBER_OF_OCCURRENCES_KEY);
						if (numOfOccurrencesStr != null)
						{
							int numOfOccurrencesInt = Integer.valueOf(numOfOccurrencesStr).intValue();
							numOfOccurrencesInt++;
							oldReport.addReportParam(602, "" + numOfOccurrencesInt);
						} else
						{
							oldReport.addReportParam(602, "2");
						}

					} else// else create new report
					{
						report.addReportParam(602, "1");
						m_auditReportHash.put(newReprotTypeInt, report);
					}
				}

			}
		}
	}

	/**
	 * Hands every pending report of both tables to the ReportingEngine, logs it and clears the
	 * table; each table is locked on its own.
	 */
	private void flushAuditReport()
	{
		synchronized (m_auditReportHash)
		{
			Enumeration keysEnumeration = m_auditReportHash.keys();
			Integer currentKey;
			DynamicReport currentReport;

			while (keysEnumeration.hasMoreElements())
			{
				currentKey = (Integer)keysEnumeration.nextElement();
				currentReport = (DynamicReport) m_auditReportHash.get(currentKey);
				ReportingEngine.getInstance().addReport(currentReport);
				Logger.info(currentReport.toString());
			}
			m_auditReportHash.clear();
		}
		synchronized (m_auditReportBubbleHash)
		{
			Enumeration keysEnumeration = m_auditReportBubbleHash.keys();
			String currentKey;
			DynamicReport currentReport;

			while (keysEnumeration.hasMoreElements())
			{
				currentKey = (String) keysEnumeration.nextElement();
				currentReport = (DynamicReport) m_auditReportBubbleHash.get(currentKey);
				ReportingEngine.getInstance().addReport(currentReport);
				Logger.info(currentReport.toString());
			}
			m_auditReportBubbleHash.clear();
		}
	}

	/**
	 * Returns null for a negative rank or a missing filled-star image. Stars advance by the image
	 * width times (100 minus overlap) / 100; with width 20 and overlap 25 the step is 15, so rank
	 * 3 left-to-right puts filled stars at 0, 15, 30 and empty ones at 45, 60, and right-to-left
	 * places the filled ones at 60, 45, 30.
	 */
	public Container getRankAsContainer(int rank, String imageNameOne, String imageNameZero, int overlap)
	{
		Container ret = null;
		if (rank >= 0)
		{
			Image ratingImage = Images.getImage(imageNameOne, true);

			if (ratingImage != null)
			{
				ret = new Container(new XYLayout());
				float imageW = ratingImage.getWidth();
				imageW *= ((float) (100 - overlap) / 100.0f);

				boolean RTL = Polaris.getInstance().isUiRTL();
				int xPos;

				TMLabel star;
				for (int i = 0; i < rank; i++)
				{
					star = new TMLabel(Images.getImage(imageNameOne, true));
					ret.addComponent(star);
					if (RTL)
						xPos = (int) ((4 - i) * imageW);
					else
						xPos = (int) (i * imageW);
					star.setX(xPos);
					star.setY(0);
				}
				// Empty stars fill the five slots; a rank above 5 gives a negative limit, so only
				// filled stars are drawn.
				int limit = 5 - rank;
				for (int i = 0; i < limit; i++)
				{
					star = new TMLabel(Images.getImage(imageNameZero, true));
					ret.addComponent(star);
					xPos = (RTL ? (int) ((4 - (i + rank)) * imageW) : (int) ((i + rank) * imageW));
					star.setX(xPos);
					star.setY(0);
				}
			}
		}
		return ret;
	}

	/**
	 * Records an audit report with event "9" when signed in or "10" when not, then opens the
	 * community screen with a settings fetch or the opening screen.
	 */
	public void openCommunity()
	{
		if (isUserConnectedToCommunity())
		{
			DynamicReport report = new DynamicReport(11, 0);
			report.addReportParam(600, "9");
			sendAuditReport(report);			
			openCommunityScreen(false, true);
		} else
		{
			DynamicReport report = new DynamicReport(11, 0);
			report.addReportParam(600, "10");
			sendAuditReport(report);			
			openCommunityOpeningScreen(false, true);
		}
	}

	public void openCommunityScreen(boolean fromRegistrationScreen, boolean sendUserSettingsRequest)
	{
		openCommunityScreen(fromRegistrationScreen, sendUserSettingsRequest, false);
	}

	/**
	 * Shows screen 585; when a settings fetch is asked for, that screen becomes the listener
	 * before the type 7 request is sent, so the rank reply can reach it.
	 */
	public void openCommunityScreen(boolean fromRegistrationScreen, boolean sendUserSettingsRequest, boolean fromWidgetSignInScreen)
	{
		CommunityScreen communityScreen = (CommunityScreen) m_app.getScreen(585);
		communityScreen.show(fromRegistrationScreen, fromWidgetSignInScreen);

		if (sendUserSettingsRequest)
		{
			m_communityHandlerListener = communityScreen;
			sendUserSettingsUpdsateFromDB();
		}
	}

	/**
	 * Does nothing while m_cameFrom is 5.
	 */
	public void openCommunityOpeningScreen(boolean showSkip, boolean showShowOnMapCB)
	{
		if (getCameFrom() != 5)
		{
			CommunityOpeningScreen signIn = (CommunityOpeningScreen) m_app.getScreen(582);
			signIn.show(showSkip, showShowOnMapCB);
		}
	}

	/**
	 * Sets m_cameFrom to 4 before choosing a screen, so a sign-in from the opening screen returns
	 * to the profiles through case 4 in responseReceived and handleDoneRegFlow.
	 */
	public void openCommunityMyProfilesScreen()
	{
		setCameFrom(4);
		if (isUserConnectedToCommunity())
		{
			CommunityMyProfilesScreen communityMyProfilesScreen =
				(CommunityMyProfilesScreen) m_app.getScreen(586);
			communityMyProfilesScreen.show();
		} 
		else		
			 openCommunityOpeningScreen(false, false);
	}

	/**
	 * Sets m_cameFrom to 2 for the same return path through screen 513.
	 */
	public void openCommunitySettingsScreen()
	{
		setCameFrom(2);
		if (isUserConnectedToCommunity())
		{
			CommunitySettingsScreen communitySettingsScreen =
				(CommunitySettingsScreen) m_app.getScreen(587);
			communitySettingsScreen.show();
		} else
			openCommunityOpeningScreen(false, false);
	}

	/**
	 * Sends a silent type 4 request, then resets all community settings to their signed-out
	 * defaults and pops the screen without waiting for the reply.
	 */
	public void signOut()
	{
		m_request = new CommunityRequest();
		m_request.setRequestType(4);
		m_request.m_requestInteractWithUser = false;
		sendRequest(m_request, "", false);

		AppSettings.s_communityAutoLogIn = false;
		AppSettings.s_communityUserID = -1;
		AppSettings.s_communityUserEmail = "";
		AppSettings.s_communityUserNickName = "";
		AppSettings.s_communityAvatarAttributes = null;
		AppSettings.s_communityAliasVisible = true;
		AppSettings.s_communityShowMe = true;
		AppSettings.s_communityRank = 0;
		AppSettings.s_communityShareWithTwitter = true;
		AppSettings.s_communityShareWithFaceBook = true;
		AppSettings.s_communityNumberOfSignInShown = 0;
		AppSettings.setCommunityShowReportsOnMap(true);
		AppSettings.s_communityAllowReceivingEmail=true;

		AppSettings.m_bNeedSave = true;
		ScreenManager.pop(true);
	}
	
	public void createSignOutPopup()
	{
		TMCommand okCommand = new TMCommand(Translator.getText(776), 2);
			
		TMCommand cancelCommand = new TMCommand(Translator.getText(1723), 3);
			
		m_dialogSignOut = new TMDialog(Translator.getText(580), okCommand, cancelCommand);
		m_dialogSignOut.setCommandListener(this);
		
		m_dialogSignOut.show();
	}

	public void dialogClosed(TMDialog dialog, Command cmd)
	{

	}

	public void dialogOpened(TMDialog dialog)
	{
	}

	/**
	 * The provider setting is parsed as a number, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public boolean isCommunityAvilable()
	{
		return (AppSettings.V_ugcCurrentProvider!=null && Integer.parseInt(AppSettings.V_ugcCurrentProvider)== 140);
	}

	public AvatarComp getSelectedAvatarImage()
	{
		return getAvatarImage(getAvatarAttributes(), false);
	}

	/**
	 * The dynamic flag is passed to the AvatarComp constructor; the layers are the given attribute
	 * values.
	 */
	public AvatarComp getAvatarImage(int[] AvatarAttributes, boolean dynamicAvatar)
	{
		AvatarComp comboAvatar = new AvatarComp( dynamicAvatar);
		comboAvatar.setUIID("CommunityAvatarImage");
		comboAvatar.setLayers(AvatarAttributes);
		return comboAvatar;
	}

	/**
	 * Prefers a display variant built by replacing the last four characters of the sub-layer image
	 * name, so "hat.png" is looked up as "hat_display.png", and falls back to the plain image when
	 * the variant is missing or empty. Returns null without the resource or layer, or when the
	 * index is at or past the layer size.
	 */
	public Image getAvatarLyerIcon(int layerId, int Index)
	{
		Image ret = null;
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		if (res != null)
		{
			AvatarLayer layer = res.getLayer(layerId);
			if (layer != null)
			{
				if (Index < layer.getLayerSize())
				{
					String imgName = layer.getSubLayerImageName(Index);
					String tmpImageName = imgName.substring(0, imgName.length() - ".png".length());
					ret = res.getImageInLayer(layerId, tmpImageName + "_display.png");
					if ((ret == null) || (ret == Images.NULL_IMAGE)|| (ret.getImage() == null))
						ret = res.getImageInLayer(layerId, imgName);
				}
			}
		}
		return ret;
	}

	/**
	 * Sends a type 3 request with the stored settings only when needToUpdateSettings finds a
	 * difference from the last reply.
	 */
	public void sendSettingsUpdate(boolean showError)
	{
		if (needToUpdateSettings())
		{
			m_request = new CommunityRequest();
			m_request.setRequestParams(
				3,
				AppSettings.s_communityUserEmail,
				"",//pwd
				AppSettings.s_communityUserNickName,//nickNmae
				getAvatarAttributes(),//communityAvatarAttributes
				AppSettings.s_communityAliasVisible,
				AppSettings.s_communityShowMe,
				AppSettings.getLayerActiveMask(1),
				AppSettings.s_communityAllowReceivingEmail);
			
			m_request.m_requestInteractWithUser = showError;
			sendRequest(m_request, Translator.getText(167), showError);
		}
	}

	/**
	 * The map flag is checked on its own; the other fields form an else-if chain that stops at the
	 * first difference. Before any reply is parsed the received nickname is null, so any stored
	 * nickname counts as a change.
	 */
	private boolean needToUpdateSettings()
	{
		boolean settingsChanged = false;
		if (m_lastReceivedMapLayers <= 0 && AppSettings.getCommunityShowReportsOnMap())
			settingsChanged = true;
		else if (m_lastReceivedMapLayers > 0 && !AppSettings.getCommunityShowReportsOnMap())
			settingsChanged = true;
		if (hasAvatarAttributesChanged(m_lastReceivedAvatarAttributesArray, AppSettings.s_communityAvatarAttributes))
			settingsChanged = true;
		else if (!AppSettings.s_communityUserNickName.equals(m_lastReceivedNickName))
			settingsChanged = true;
		else if (AppSettings.s_communityAliasVisible != m_lastReceivedAliasVisible)
			settingsChanged = true;
		else if (AppSettings.s_communityShowMe != m_lastReceivedShowMe)
			settingsChanged = true;
		else if (AppSettings.s_communityRank != m_lastReceivedRank)
			settingsChanged = true;
		else if (AppSettings.s_communityShareWithTwitter != m_lastReceivedShareWithTwitter)
			settingsChanged = true;
		else if (AppSettings.s_communityShareWithFaceBook != m_lastReceivedShareWithFaceBook)
			settingsChanged = true;
		else if (AppSettings.s_communityUserID != m_lastReceivedUserID)
			settingsChanged = true;
		else if (AppSettings.s_communityAllowReceivingEmail != m_lastReceivedAllowReceivingEmail)
			settingsChanged = true;
		
		return settingsChanged;
	}

	/**
	 * Sends a silent type 7 request filled with placeholder values and a zeroed avatar; its reply
	 * is read by parseCommunityResponceGetLatestSettings.
	 */
	public void sendUserSettingsUpdsateFromDB()
	{
		m_request = new CommunityRequest();
		m_request.setRequestParams(7,
		"",//email
		"",//pwd
		"",//nickNmae
		getDefaultAvatarAttributes(),//communityAvatarAttributes
		true,//AliasVisible
		true,//m_communityUserShowMeOnMap
		AppSettings.getLayerActiveMask(1),//m_communityUserMapLayerMask
		AppSettings.s_communityAllowReceivingEmail);//m_communityUserAllowReceivingEmail
		m_request.m_requestInteractWithUser = false;
		sendRequest(m_request, "", false);
	}

	public boolean isUserConnectedToCommunity()
	{
		return AppSettings.s_communityAutoLogIn;
	}

	/**
	 * Fits the stored attributes to the current layer count and writes the result back to
	 * AppSettings: with 4 layers {3,1} becomes {3,1,0,0}, and with 2 layers {3,1,2} becomes {3,1};
	 * null becomes all zeros.
	 */
	public int[] getAvatarAttributes()
	{
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		int avatarSize = res.getNumberOfLayers();
		if (AppSettings.s_communityAvatarAttributes == null)
		{
			AppSettings.s_communityAvatarAttributes = new int[avatarSize];
			for (int i = 0; i < AppSettings.s_communityAvatarAttributes.length; i++)
				AppSettings.s_communityAvatarAttributes[i] = 0;
		} else if (AppSettings.s_communityAvatarAttributes.length != avatarSize)
		{
			int[] tmp = new int[avatarSize];
			int i = 0;
			for (i = 0; i < tmp.length && i < AppSettings.s_communityAvatarAttributes.length; i++)
				tmp[i] = AppSettings.s_communityAvatarAttributes[i];
			// Starts at the old length, so when the array shrinks this loop does nothing.
			for (i = AppSettings.s_communityAvatarAttributes.length; i < tmp.length; i++)
				tmp[i] = 0;
			AppSettings.s_communityAvatarAttributes = tmp;
		}
		return AppSettings.s_communityAvatarAttributes;
	}

	public int[] getDefaultAvatarAttributes()
	{
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		int avatarSize = res.getNumberOfLayers();
		int[] ret = new int[avatarSize];
		for (int i = 0; i < ret.length; i++)
			ret[i] = 0;
		return ret;
	}

	public void setTouchHeader(ScreenTouch communityScreen)
	{
		setTouchHeader(communityScreen, false);
	}

	/**
	 * The back button is left out when asked for, or when m_cameFrom is 1 and the screen under
	 * this one is the HomeScreen.
	 */
	public void setTouchHeader(ScreenTouch communityScreen, boolean removeBackButton)
	{
		boolean addBack=true;
		if (removeBackButton||(getCameFrom() == 1
			&&ScreenManager.peek() instanceof HomeScreen))
					addBack=false;
		communityScreen.setTitle(Translator.getText(1094), addBack);
	}

	public Component createAvatarBtn(SelectionListener listener)
	{
		TMComboBox avatarMoodCombo = new TMComboBox();

		avatarMoodCombo.addSelectionListener(listener);

		avatarMoodCombo.setUIID("CommunityAvatarCombo");
		
		// combo height is taken from the border image
		int comboHeight = getcomboHeight(avatarMoodCombo);
		if (comboHeight > 0)
			avatarMoodCombo.setPreferredH(comboHeight);

		return avatarMoodCombo;
	}

	/**
	 * Reads the height of border image 8 once; until a border with that image is found it returns
	 * 0, which leaves the preferred height alone, and the next call tries again.
	 */
	private int getcomboHeight(TMComboBox avatarCombo)
	{
		if (!m_comboHeightWasCalculated)
		{
			Border b = avatarCombo.getStyle().getBorder();
			if (b != null && b.images!=null && b.images[8] != null)
			{
				m_comboHeightWasCalculated = true;
				m_comboHeight = b.images[8].getHeight();
			}
		}
		return m_comboHeight;
	}

	/**
	 * Without a title the label stays empty and keeps its default style.
	 */
	public TMLabel createAvatarLayerTitle(int layerNumber, String styleName)
	{
		AvatarsResource res = IncaResourceManager.getInstance().getAvatars();
		TMLabel ret = new TMLabel();
		String title = res.getAvatarLayerTitle(layerNumber);
		if (title != null)
		{
			ret.setText(title);
			ret.setUIID(styleName);
		}

		return ret;
	}

	/**
	 * Builds a vertical details panel for a user report: a title with the location icon, styled by
	 * the sub-type's BUBBLE_STYLE_NAME or "UgcTitleDefault" plus ".Details", an optional
	 * separator, then the reporter's avatar, time, name and rank.
	 */
	public static Component getDetailsUgcComponent(Location loc)
	{
		Container mainContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		
		UIManager um = UIManager.getInstance();
		
		boolean alignCenter = um.getExtensionBool("DetailsUgcContainer", "alignCenter");
		
		GenericLayersResource glr = IncaResourceManager.getInstance().getLayers();
		int layerId = loc.getUgcGenericLayerId();
		byte layerSubTypeId = loc.getUgcGenericLayerSubType();

		// adding title 
		
		TMLabel titleLable = new TMLabel(glr.getLayerSubtypeName(layerId, layerSubTypeId));
			
		Image iconImg = loc.getIcon(false, (byte) 4);
		
		titleLable.setIcon(iconImg);
			
		String titleStyleName = glr.getLayerSubtypeParam(layerId, layerSubTypeId, "BUBBLE_STYLE_NAME");
			
		if (titleStyleName == null)
			titleStyleName = "UgcTitleDefault";
				
		titleStyleName += ".Details";
		titleLable.setUIID(titleStyleName);
		
		titleLable.setGap(um.getExtensionInt("UgcTitleDefault", "gap"));
		
		if (alignCenter)
		{
			titleLable.setAlignment(Component.CENTER);	
		}
		
		mainContainer.addComponent(titleLable);
				
		//add seperator
       
		TMLabel seperator = new TMLabel();
			
		seperator.setUIID("DetailsUgcSeparator");
			
		Style seperatorStyle = seperator.getStyle();
			
		// The separator gets a 1-pixel-wide image of all-zero pixels as tall as its top plus
		// bottom padding; with no padding the separator is left out.
		int seperatorPaddingH = seperatorStyle.getPadding(Component.TOP) + seperatorStyle.getPadding(Component.BOTTOM);
			
		if (seperatorPaddingH > 0)
		{
			int[] rgbData = new int[seperatorPaddingH];
			for (int i = 0 ; i < seperatorPaddingH ; i++)
			{
				rgbData[i] = 0;
			}
				
			Image img = Image.createImage(rgbData, 1, seperatorPaddingH);
			seperator.setIcon(img);
			mainContainer.addComponent(seperator);
		}
		
		// adding user name and rank
		
		Container userContainer = new Container(new BorderLayout());

		userContainer.setUIID("DetailsUgcUserContainer");

		int[] id = loc.getUgcReporterAvatarId();

		CommunityHandler communityHandler = CommunityHandler.getInstance();

		Container avatarIconAndSpeedCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		
		Container avatarIconAndSpeedContCont = new Container(new ExtBorderLayout());
		
		AvatarComp avatarIcon = communityHandler.getAvatarImage(id,true);		
		
		String speedText = loc.getReportedSpeed();
						
		// The speed is shown only for layer 1 sub-type 2 when the location carries a speed text.
		if (speedText != null && layerId == 1 && 
				layerSubTypeId == 2)
		{
			
			avatarIcon.setUIID("DetailsUgcAvatar");
			
			//check if needed to change speed to MPH
					
			String speedAndUnits= Translator.getText(Translator.getText(1161));
						
			if (AppSettings.s_units == 0)
			{
				speedAndUnits = Translator.getText(speedAndUnits,"<speed>",speedText);
				speedAndUnits= Translator.getText(speedAndUnits,"<units>",Translator.getText(1660));
			}
			else
			{
				// For non-metric units the speed is parsed as an integer, multiplied by the
				// miles-per-kilometre factor and truncated, so 100 becomes 62; a non-integer speed
				// text throws NumberFormatException.
				int tempSpeed= Integer.parseInt(speedText);
				tempSpeed=(int) (tempSpeed*0.621371192237334);
				speedText=Integer.toString(tempSpeed);
				speedAndUnits = Translator.getText(speedAndUnits,"<speed>",speedText);
				speedAndUnits= Translator.getText(speedAndUnits,"<units>",Translator.getText(1095));	
			}
			
			TMLabel speedTextLable = new TMLabel(speedAndUnits);
						
			speedTextLable.setUIID("UgcBubbleSpeedText");
			
			Container avatarIconCont = new Container(new ExtBorderLayout());
			avatarIconCont.addComponent("CenterToDisplay",avatarIcon);
			avatarIconAndSpeedCont.addComponent(avatarIconCont);
			
			Container speedTextLablecont = new Container(new  ExtBorderLayout());
			speedTextLablecont.addComponent("CenterToDisplay",speedTextLable);
			avatarIconAndSpeedCont.addComponent(speedTextLablecont);
				
		}
		
		else
		{
			avatarIcon.setUIID("UgcBubbleAvarar");
			avatarIconAndSpeedCont.addComponent(avatarIcon);
		}
		
	
		
		avatarIconAndSpeedContCont.addComponent("CenterToDisplay", avatarIconAndSpeedCont);

		userContainer.addComponent(BorderLayout.WEST, avatarIconAndSpeedContCont);

		Container userNameAndRank = new Container(new ExBoxLayout(new BoxLayout(BoxLayout.Y_AXIS), ExBoxLayout.ALIGNMENT_VERTICAL));
		userNameAndRank.setUIID("DetailsUgcRankTimeUserContainer");
			
		// reported time
		
		String timeText = GuiUtil.formatTimeAgo(loc.getAbsoluteReportTime(),Polaris.getInstance().m_sysServices.getDeviceTime());
				
				//add event time to container 			
		if (timeText != null)
		{
			TMLabel eventTimeLable = new TMLabel(timeText);
				
			eventTimeLable.setUIID("DetailsUgcEventTime");
				
			userNameAndRank.addComponent(eventTimeLable);
		}
			
		// Both theme colours are turned into hex strings and put into the rich-text name template
		// through the <col> and <byCol> placeholders.
		String userNameColor = Integer.toHexString(UIManager.getInstance().getExtensionColor("DetailsUgcUserName", null));
		String userNameByColor = Integer.toHexString (UIManager.getInstance().getExtensionColor("DetailsUgcUserName", "by"));
			
			// add user name to container
		String nameStr = TMFont.getRichString(Translator.getText(1394));
		nameStr = Translator.replaceText(nameStr, "<name>", loc.getUgcLocationAliasName());
		nameStr = Translator.replaceText(nameStr, "<byCol>", userNameByColor);
		nameStr = Translator.replaceText(nameStr, "<col>", userNameColor);
		
		Label userName = new TMLabel(nameStr);
		userName.setUIID("DetailsUgcUserName");
		userNameAndRank.addComponent(userName);
			
		// adding ranking image to container
		if (loc.getUgcReporterRanking() >= 0)
		{
			String imgOnePath = "/i/streetips_rating/streetips_rating_1.png";
			String imgZeroPath = "/i/streetips_rating/streetips_rating_0.png";

			int rank = loc.getUgcReporterRanking();
			
			// s_instance is set here, because getInstance was called earlier in this method.
			Container userRatings = s_instance.getRankAsContainer(rank, imgOnePath, imgZeroPath,RATING_OVERLAP);

			if (userRatings != null)
			{
				Container userRatingCont = new Container(new BorderLayout());
				userRatingCont.addComponent(BorderLayout.WEST, userRatings);
				userNameAndRank.addComponent(userRatingCont);	
			}
		}

			userContainer.addComponent(BorderLayout.CENTER,userNameAndRank);
			
		
		mainContainer.addComponent(userContainer);
		return mainContainer;
	}

	/**
	 * Returns after registration to screen 513 when m_cameFrom is 2, to screen 570 when it is 4,
	 * and to the home screen otherwise.
	 */
	public void handleDoneRegFlow()
	{
		switch(getCameFrom())
		{
			case 2:
				ScreenManager.popUntil(513, true);
				break;
			case 4:
				ScreenManager.popUntil(570, true);
				break;
			default:
				m_app.popToHomeScreen();
				break;
		}
	}
	
	public void setCameFrom(int from)
	{
		m_cameFrom = from;
	}
	
	public int getCameFrom()
	{
		return m_cameFrom;
	}
}
