/*
 * Keeps at most one current advertisement for the whole app through a single shared instance. The
 * ad arrives as a type-41 response to a request, is parsed with `AdvertiseData.read`, and is
 * stored only if it lists at least one location. Screens call `getAdvertiseData` with a screen
 * type. Type 2 gets the current ad every time; other types get it only while their bit is unset in
 * a shared mask. Bit 1 is set when an ad arrives and cleared when the request that carried it
 * ends. An expired ad is dropped on the next lookup.
 */
package inca.engines.advertise;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;

import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BannerAdvertiseEngine implements IResponseListener {
    private static BannerAdvertiseEngine m_singleInstance = null;
    private AdvertiseData m_crtAdvertiseData;
    private byte m_crtAdvertiseDisplayedScreens;
    private Request m_requestThatTriggeredAdvertise = null;

    public static BannerAdvertiseEngine getInstance() {
	if (m_singleInstance == null) {
	    m_singleInstance = new BannerAdvertiseEngine();
	}
	return m_singleInstance;
    }

    public AdvertiseData getAdvertiseData(AScreen screen, byte screenType) {
	AdvertiseData data = null;
	if (m_crtAdvertiseData != null) {
	    int timestampInMinutes = (int)(System.currentTimeMillis() / 60000);
	    //check if adv data has expired
	    if (m_crtAdvertiseData.m_createTimestampMinutes + m_crtAdvertiseData.m_lifeSpanMinutes < timestampInMinutes) {
		clearAdvertiseData();//clear the TTL expired adv.
	    } else {
		//screen type 2 always gets the current adv.
		if (screenType == 2) {
		    return m_crtAdvertiseData;//show it.
		}

		//manage the lifeCicle of default screens
		if ((m_crtAdvertiseDisplayedScreens & screenType) != screenType) {	    
		    m_crtAdvertiseDisplayedScreens |= screenType;
		    data = m_crtAdvertiseData;
		}	    
	    }
	}
	return data;
    }

    public void setNewAdvertiseData(AdvertiseData adData) {
	m_crtAdvertiseData = adData;

	//this adv. was display at least one time.
	m_crtAdvertiseDisplayedScreens = 1;

	//notify the current Screen that a new adv has been received. 
	AScreen current = ScreenManager.current();
	// Only a screen whose banner type is non-zero is asked to check its banner.
	if (current.getBannerAdvertiseScreenType() != 0)
	    current.checkAdvBanner();
    }

    public void clearAdvertiseData() {
	// The banner is removed from the current screen before the data is dropped.
	ScreenManager.current().removeBanner(true);
	m_crtAdvertiseData = null;
	m_crtAdvertiseDisplayedScreens = 0;
    }

    //IResponseListener
    public void endOfResponse(Request request)
    {    
	// Compared by identity, so only the request that delivered the current ad clears bit 1, which
	// makes the ad available to type-1 screens from then on.
	if (request == m_requestThatTriggeredAdvertise)
	{
	    m_crtAdvertiseDisplayedScreens &= ~1;
	    m_requestThatTriggeredAdvertise = null;
	}
    }

    public void errorReceived(Request request, byte errorSopce, String errorMessage)
    {
    }

    public void requestCancelled(Request request, boolean closed)
    {
    }

    /**
     * Returns true only when a type-41 body was parsed and applied. Any exception is swallowed and
     * gives false, but the request is recorded before parsing either way.
     */
    public boolean responseReceived(Request request, byte type, byte[] data)
    {
	boolean fullyRead = false;

	switch (type)
	{
	    case 41:
		try 
		{  		          
		    m_requestThatTriggeredAdvertise = request;
		    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		    AdvertiseData adData = new AdvertiseData();
		    adData.read(dis);
		    // An ad with no locations clears the current one rather than replacing it.
		    if ((adData.m_relevantLocationsList == null) || (adData.m_relevantLocationsList.length <= 0))
			clearAdvertiseData();
		    else
			setNewAdvertiseData(adData);

		    fullyRead = true;  
		}
		catch (Exception ex)
		{
		}
		break;
	    default:
	}

	return fullyRead;
    }    
}
