/*
 * Gathers, behind one interface, the services the shared code obtains from the hosting
 * application. These cover localized text and POI icons, Wi-Fi and network state, HTTP
 * connections, sound playback, GPS and cell readings, location-repository lookups, incident media,
 * application shortcuts and the OGL map.
 */
package bradavik.common.app;

import bradavik.common.location.Location;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.tile.TileData;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.cell.CellData;
import com.welrevia.dev.infra.gps.GPSPacket;

import java.util.Vector;

public interface IAppServices
{
	String getText(int textCode);
	Image getPoiIcon(int iconID, boolean cache, boolean nightMode);
	boolean isWiFiConnected();
	boolean isUsingWiFi();
	int startUsingWiFi();
	int stopUsingWiFi();
	/**
	 * Returns nothing; the credentials or a cancellation arrive through the listener's onAuthData
	 * or onCancel.
	 */
	void getNetworkAuthData(IAuthDataListener authDataListener, String tag, boolean promptOnCancel);
	/**
	 * Declared to throw Exception, so callers must catch or propagate any failure to obtain the
	 * connection.
	 */
	IHttpConnection getHttpConnection(String server, int networkMode, boolean addWiFiFeaturesToQuery) throws Exception;
	void onSettingsChanged();
	void onCommuteLocationsUpdated(Location srcLoc, Location destLoc);
	boolean shouldAddContentToHeaderRequest();
	String getStackTrace(Throwable e);
	int getLocRepInternalVersion(); 
	Location getRepLocation(byte lid, TileData td);
	Vector getRepLocalizedList(byte lid, TileData td);

	boolean canPlaySound();
	boolean playSound(int soundFiles[], int numSounds, int volume);
	void tilesRefreshed();
	GPSPacket getGPSPacket();
	CellData getCellData();
	String getLayerSubtypeVar(int layerID,int subTypeID,String varKey);
	int getSoundDuration(int soundID);
	byte getTtsValues(byte ttsKeys[],String ttsValues[]);
	
	String getIncidentImageName(SpeedCamEvent speedCamData);
	int getIncidentSoundKey(SpeedCamEvent speedCamData, boolean isSpeedCam, boolean night);
	
	boolean removeApplicationShortcut(String appName, Location location);
	boolean createApplicationShortcut(String appName, Location location);

	abstract IOGLMap getOGLMap();
	abstract byte getNetworkState();
}
