/*
 * Implements the application services interface, mostly by passing calls on to the Polaris
 * instance, its system services, location repository and resource manager. Two interactive flows
 * go through doRun. Request 0 builds a login form; its AuthFormListener hands the typed
 * credentials to an IAuthDataListener and returns to the form shown before. Request 1 shows a
 * network error dialog; its APNListener resends the failed request and passes every later callback
 * on to the original listener. A static error counter shared by all APNListener instances picks
 * which dialog is shown, and a successful response clears it.
 */
package inca.app.utils;

import bradavik.common.app.ARemoteAPI;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IAuthDataListener;
import bradavik.common.app.IOGLMap;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.tile.TileData;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;
import com.sun.lwuit.TextField;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.cell.CellData;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMTextArea;

import inca.app.Polaris;
import inca.app.resources.GenericLayersResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AppServices implements IAppServices, ITMDoRun
{
	/**
	 * Command listener for the login form built in doRun. Ids 4, 5 and 6 are those given there to
	 * the OK, Cancel and Exit commands; any other id is ignored.
	 */
	private static class AuthFormListener implements ActionListener
	{
		IAuthDataListener	m_authDataListener;
		TextField			m_user;
		TextField			m_password;
		/**
		 * Form that was current when the login form was built. If it is null, OK and Cancel leave
		 * the login form on screen.
		 */
		Form				m_previous;

		public AuthFormListener(IAuthDataListener authDataListener, TextField user, TextField password, Form previous)
		{
			m_authDataListener = authDataListener;
			m_user = user;
			m_password = password;
			m_previous = previous;
		}

		public void actionPerformed(ActionEvent evt)
		{
			int cmdId = evt.getCommand().getId();
			switch (cmdId)
			{
				case 4:
				{
					m_authDataListener.onAuthData(m_user.getText(), m_password.getText());

					if (m_previous != null)
					{
						m_previous.show();
					}
					break;
				}
				case 5:
				{
					m_authDataListener.onCancel();

					if (m_previous != null)
					{
						m_previous.show();
					}
					break;
				}
				case 6:
				{
					// Exit bypasses the auth listener, so neither onAuthData nor onCancel is
					// called.
					Polaris.m_app.exitImmediate(false);
					break;
				}
			}
		}
	}

	/**
	 * Wraps the listener of a failed request. A resend is made with this object as its listener,
	 * and each callback is passed on unchanged to the original listener.
	 */
	private static class APNListener implements IResponseListener, ActionListener
	{
		/**
		 * Static, so the failure count outlives any single wrapper. doRun raises it before
		 * choosing a dialog, and responseReceived sets it back to zero.
		 */
		public static int		m_apnErrorCounter					= 0;

		private Request			m_failedRequest						= null;
		private IResponseListener	m_failedRequestResponseListener	= null;

		Polaris				m_app;

		public APNListener(Polaris app, Request failedRequest, IResponseListener failedRequestResponseListener)
		{
			this.m_app = app;
			m_failedRequest = failedRequest;
			m_failedRequestResponseListener = failedRequestResponseListener;
		}

		public void actionPerformed(ActionEvent evt)
		{
			int cmdId = evt.getCommand().getId();
			switch (cmdId)
			{
				case 1:
				{
					m_app.exitImmediate(false);
					break;
				}
				// Select (id 3), offered after later failures in place of retry, also resends.
				case 3:
				case 2:
				{
					// The resend uses this wrapper rather than the original listener, so the
					// counter reset and the popAll call in responseReceived also apply to the
					// retried request.
					m_app.getNetworkManager().sendRequest(m_failedRequest, this, 50);
					break;
				}
			}
		}

		public void endOfResponse(Request request)
		{
			m_failedRequestResponseListener.endOfResponse(request);
		}

		public void errorReceived(Request request, byte errorCode, String errorMessage)
		{
			m_failedRequestResponseListener.errorReceived(request, errorCode, errorMessage);
		}

		public void requestCancelled(Request request, boolean bWasCapturedByTheNetwork)
		{
			m_failedRequestResponseListener.requestCancelled(request, bWasCapturedByTheNetwork);
		}

		public boolean responseReceived(Request request, byte type, byte[] chunk)
		{
			// A response clears the counter, so the next failure gets the retry dialog again.
			// ScreenManager.popAll runs before the original listener sees the data.
			m_apnErrorCounter = 0;
			ScreenManager.popAll();
			return m_failedRequestResponseListener.responseReceived(request, type, chunk);
		}
	}

	private Polaris		m_app;
	/**
	 * Most recent wrapper made by doRun; it is compared with the incoming listener to decide
	 * whether a new one is needed.
	 */
	private APNListener	m_apnListener	= null;

	public AppServices(Polaris app)
	{
		m_app = app;
	}

	public Image getPoiIcon(int typeId, boolean defaulIfFailed, boolean getBigOne)
	{
		// For example, typeId 42 gives "/i/branded_poi/route/42.png" when getBigOne is true and
		// "/i/branded_poi/42.png" otherwise. The result may still be null when defaulIfFailed is
		// false.
		String brandImageName = Integer.toString(typeId) + ".png";
		Image poiIcon = Images.getImage(getBigOne ? "/i/branded_poi/route/" + brandImageName : "/i/branded_poi/" + brandImageName, true);
		if (defaulIfFailed && poiIcon == null)
		{
			poiIcon = Images.getImage("/i/location_pin/pin_location.png", true);
		}
		return poiIcon;
	}

	public byte getNetworkState()
	{
		return m_app.m_sysServices.getNetworkState();
	}

	public void getNetworkAuthData(IAuthDataListener authDataListener, String userName, boolean isWarnning)
	{
		// If the returned state is INIT_ERROR, no form is shown and the listener receives neither
		// onAuthData nor onCancel.
		int state = m_app.waitForInitState(Polaris.INIT_DONE);
		if (state != Polaris.INIT_ERROR)
		{
			// doRun reads these by index and casts each one: slot 0 is the warning flag, slot 1
			// the username to prefill (may be null) and slot 2 the listener. The order must match.
			Object[] params = new Object[] { new Boolean(isWarnning), userName, authDataListener };
			m_app.callSeriallyAndWaitSafe(new TMRunnable(0, this, params));
		}
	}

	public int getSoundDuration(int sndFile)
	{
		return m_app.getSoundDuration(sndFile);
	}

	public boolean canPlaySound()
	{
		return m_app.canPlaySound();
	}

	public boolean playSound(int[] soundFiles, int soundFilesOffset, int volume)
	{
		return m_app.playSound(soundFiles, soundFilesOffset, volume);
	}

	public Vector getRepLocalizedList(byte type, TileData tile)
	{
		return m_app.m_locationRepository.getLocalizedList(type, tile);
	}

	public Location getRepLocation(byte type, TileData tile)
	{
		return m_app.m_locationRepository.getLocation(type, tile);
	}

	public int getLocRepInternalVersion()
	{
		return m_app.m_locationRepository.getInternalVersion();
	}

	public IHttpConnection getHttpConnection(String url, int mode, boolean forceConnect) throws Exception
	{
		if (!IncaResourceManager.getInstance().getCustomization().isTrue("USE_PROXY"))
		{
			// Unless USE_PROXY is set, bit 4 is ORed into the mode, so mode 1 becomes 5.
			mode = mode | 4;
		}
		return m_app.m_sysServices.createHttpConnection(url, mode, forceConnect);
	}
	
	public CellData getCellData() {
		return m_app.m_sysServices.getCellData();
	}

	public boolean isWiFiConnected() {
		return m_app.m_sysServices.isWiFiConnected();
	}

	public boolean isUsingWiFi() {
		return m_app.m_sysServices.isUsingWiFi();
	}

	public int startUsingWiFi() {
		return m_app.m_sysServices.startUsingWiFi();
	}

	public int stopUsingWiFi() {
		return m_app.m_sysServices.stopUsingWiFi();	
	}
	
	public GPSPacket getGPSPacket() {
		GPSPacket gpsPacket = null;
		// Null when the app has no position engine; otherwise whatever getValidGpsPacket returns.
		if (m_app.m_posEngine != null)
		{
			gpsPacket =  m_app.m_posEngine.getValidGpsPacket(30000, true);
		}
		return gpsPacket;
	}
	
	public void doRun(int reqId, Object refData)
	{
		if (reqId == 0)
		{
			Object[] params = (Object[]) refData;
			// Captured before the new form is shown, so it is the screen to return to after OK or
			// Cancel.
			Form previous = Display.getInstance().getCurrent();
			Form authForm = new Form(Translator.getText(912));

			// A false flag shows text 288 with the Application-Name property put in place of
			// <app_name>; a true flag shows text 1484.
			if (!((Boolean) params[0]).booleanValue())
			{
				String appName = m_app.m_sysServices.getTNAppProperty("Application-Name");
				Component infoComp = new TMTextArea(Translator.getText(288, "<app_name>", appName));
				authForm.addComponent(infoComp);
			}
			else
			{
				Component infoComp = new TMTextArea(Translator.getText(1484));
				authForm.addComponent(infoComp);
			}

			TextField user = new TextField();
			if (params[1] != null)
			{
				user.setText((String) params[1]);
			}
			TextField password = new TextField();
			password.setConstraint(65536);
			authForm.addComponent(user);
			authForm.addComponent(password);
			TMCommand cmdOK = new TMCommand(Translator.getText(1065), 4);
			TMCommand cmdCancel = new TMCommand(Translator.getText(1444), 5);
			TMCommand cmdExit = new TMCommand(Translator.getText(1164), 6);
			authForm.addCommand(cmdOK);
			authForm.addCommand(cmdCancel);
			authForm.addCommand(cmdExit);
			// The listener keeps the fields themselves, not their values, so it reads what the
			// user typed at the moment a command is chosen.
			authForm.setCommandListener(new AuthFormListener((IAuthDataListener) params[2], user, password, previous));
			authForm.show();
		}
		else if (reqId == 1)
		{
			// The counter is raised before the test. The first failure since the last response
			// sees 1 and gets the Retry/Exit dialog; later failures see 2, 3 and so on and get the
			// dialog with command id 3.
			APNListener.m_apnErrorCounter++;
			// refData must be an Object[] holding the failed Request at index 0 and its listener
			// at index 1.
			Request failedRequest = (Request) ((Object[]) refData)[0];
			IResponseListener failedRequestResponseListener = (IResponseListener) ((Object[]) refData)[1];

			if (APNListener.m_apnErrorCounter == 1)
			{
				m_app.setSplashNextMessage(0);

				String msg = Translator.getText(977);
				Command exit = new Command(Translator.getText(1164), 1);
				Command retry = new Command(Translator.getText(118), 2);
				TMDialog dialog = new TMDialog(msg, retry, exit);
				// Made for each failed request; a retried request fails back to this listener,
				// which the dialog then keeps.
				if (failedRequestResponseListener != m_apnListener)
				{
					m_apnListener = new APNListener(m_app, failedRequest, failedRequestResponseListener);
				}
				dialog.setCommandListener(m_apnListener);
				dialog.show();
			}
			else
			{
				String msg = Translator.getText(977);
				Command exit = new Command(Translator.getText(1164), 1);
				Command select = new Command(Translator.getText(670), 3);
				TMDialog dialog = new TMDialog(msg, select, exit);
				// Same reuse rule as the first branch; only the second command's text and its id
				// differ.
				if (failedRequestResponseListener != m_apnListener)
				{
					m_apnListener = new APNListener(m_app, failedRequest, failedRequestResponseListener);
				}
				dialog.setCommandListener(m_apnListener);
				dialog.show();
			}
		}
	}

	public int getIncidentSoundKey(SpeedCamEvent ev, boolean isFirstWarning, boolean isMetric)
	{
		return m_app.getIncidentSoundKey(ev, isFirstWarning, isMetric);
	}

	public String getIncidentImageName(SpeedCamEvent ev)
	{
		return m_app.getIncidentImageName(ev);
	}

	public void tilesRefreshed()
	{
		m_app.mapInvokeUpdateSoon();
	}

	public String getLayerSubtypeVar(int layerId, int subTypeId, String varName)
	{
		GenericLayersResource glr = IncaResourceManager.getInstance().getLayers();
		return glr.getLayerSubtypeParam(layerId, subTypeId, varName);
	}

	public boolean createApplicationShortcut(String title, Location location)
	{
		// An invalid location returns false without reaching the system services.
		if (!location.isValid())
		{
			return false;
		}

		String remoteApiCmdData = getShortcutRemoteAPICommandData(location);
		// Stays null for a location that is neither home nor work, so no icon name is passed for
		// it.
		String imageName = null;
		if (location.isHomeLocation())
		{
			imageName = "/i/commute_icon/commute_icon_home.png";
		}
		else if (location.isWorkLocation())
		{
			imageName = "/i/commute_icon/commute_icon_work.png";

		}
		return m_app.m_sysServices.createApplicationShortcut(title, imageName, remoteApiCmdData);
	}

	public static String getShortcutRemoteAPICommandData(Location location)
	{
		// Seventeen slots for ARemoteAPI.parseWrite; any slot not set below stays null.
		String[] strStops = new String[17];

		strStops[0] = "1";
		strStops[1] = "homescreen";
		strStops[2] = "DESTINATION";

		if (location.isHomeLocation())
		{
			// Home and work are sent as a tag in slot 16, and slots 3 and 4 are left null.
			strStops[16] = "SA_HOME";
		}
		else if (location.isWorkLocation())
		{
			strStops[16] = "SA_WORK";
		}
		else
		{
			// Set the geocoordinates.
			double lat = ((double) location.m_latitude) / 1000000d;
			// Coordinates are held as integer millionths of a degree, so 48856613 becomes
			// 48.856613 when written as text into slot 3.
			double lon = ((double) location.m_longitude) / 1000000d;

			strStops[3] = "" + lat;
			strStops[4] = "" + lon;
		}
		return ARemoteAPI.parseWrite(strStops);
	}

	public boolean removeApplicationShortcut(String title, Location location)
	{
		if (!location.isValid())
		{
			return false;
		}

		// Built by the same method used at creation, so for the same location the command data
		// matches the shortcut's.
		String remoteApiCmdData = getShortcutRemoteAPICommandData(location);
		return m_app.m_sysServices.removeApplicationShortcut(title, remoteApiCmdData);
	}

	public void onSettingsChanged()
	{
		// Only marks the settings as changed; nothing is written here.
		AppSettings.m_bNeedSave = true;
	}

	public IOGLMap getOGLMap()
	{
		return m_app.getOGLMap();
	}

	public byte getTtsValues(byte keyArr[], String defArr[])
	{
		// Each literal tested is non-empty, so all four pairs are written: keys 1, 4, 2 and 10
		// with "MP3", "32", "4" and "22050", and 4 is returned. Both arrays need at least four
		// slots.
		byte iter = 0;
		if("MP3".length() > 0)
		{
			keyArr[iter] = 1;
			defArr[iter++] = "MP3";
		}
		if("32".length() > 0)
		{
			keyArr[iter] = 4;
			defArr[iter++] = "32";
		}
		if("4".length() > 0)
		{
			keyArr[iter] = 2;
			defArr[iter++] = "4";
		}
		if("22050".length() > 0)
		{
			keyArr[iter] = 10;
			defArr[iter++] = "22050";
		}
		return iter;
	}

	public boolean shouldAddContentToHeaderRequest()
	{
		return IncaResourceManager.getInstance().getCustomization().isTrue("ADD_CONTENT_HEADER");
	}

	public void onCommuteLocationsUpdated(Location homeLocation, Location workLocation)
	{
		// Opened with create set to true. A null store skips the write, but the widget update
		// below still runs.
		IStore rs = m_app.m_sysServices.getStoreManager().openRecordStore("shared_commute", true);

		if (rs != null)
		{
			try
			{
				// An empty store gets a first record added; otherwise record 1 is overwritten. The
				// record is 20 bytes: version 1, then home latitude, home longitude, work latitude
				// and work longitude, as big-endian ints.
				boolean emptyRS = (rs.getNumRecords() == 0);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        DataOutputStream dos = new DataOutputStream(baos);
				
				dos.writeInt(1); // version
				
				// A null location is written as latitude 0 and longitude 0.
				dos.writeInt(homeLocation != null ? homeLocation.m_latitude : 0); // home latitude
				dos.writeInt(homeLocation != null ? homeLocation.m_longitude : 0);// home longitude
				
				dos.writeInt(workLocation != null ? workLocation.m_latitude : 0); // work latitude
				dos.writeInt(workLocation != null ? workLocation.m_longitude : 0);// work longitude
				
				// Closed before toByteArray so every byte has reached baos.
				dos.close(); 
				
				if(emptyRS)
				{
					rs.addRecord(baos.toByteArray(), 0, baos.size());
				}
				else
				{
					rs.setRecord(1, baos.toByteArray(), 0, baos.size());
				}
				rs.closeRecordStore();
			}
			catch (IOException e)
			{
			}
			
		}	
		
		// Runs whether or not the store was opened and written.
		m_app.m_sysServices.updateWidget();
	}
	
	/**
	 * Gets a text value from text database.
	 * 
	 * @param textId the id of the text value
	 * @return the text or null
	 */
	public String getText(int textId)
	{
		return Translator.getText(textId);
	}

	public String getStackTrace(Throwable t)
	{
		return m_app.m_sysServices.getStackTrace(t);
	}
	
}
