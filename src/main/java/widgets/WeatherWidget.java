/*
 * A map widget that shows the weather for the map centre in a WeatherComponent. onShow creates the
 * component if needed and requests data from WeatherEngine for a stored location. It keeps that
 * location until the centre drifts more than 10 km. handleWeatherUpdate fills the component or
 * falls back to waiting, and endOfResponce switches to not-available when no usable data arrived.
 * toggleDawdle hides the widget while the map moves and refetches when the map settles far away.
 * onHide cancels the alarm, unregisters and drops the component, so the next onShow builds a fresh
 * one.
 */
package widgets;

import bradavik.common.DeviceConst;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.interfaces.IMapDawdlingListener;
import inca.engines.weather.IWeatherUpdateListener;
import inca.engines.weather.Weather;
import inca.engines.weather.WeatherEngine;

import java.util.Hashtable;
import java.util.Vector;

public class WeatherWidget extends Widget implements IAlarmWaiter, IMapDawdlingListener, IWeatherUpdateListener 
{
	private Polaris m_app = null;
    private Image m_imgFocus;
    private Image m_imgNonFocus;
    private WeatherComponent m_weatherComp;
    private Location m_location;
    private boolean m_mapMoving;
    private int m_timeout;
    private IncaAlarm m_disappearAlarm;
    private boolean m_disappearOnMapMove;
    private boolean m_noData;
    private WeatherEngine m_weatherEng;
		
	public WeatherWidget()
	{
		super();
	}
	
	public boolean init(Object app, Hashtable properties)
	{
		boolean initialized = false;
		// On small devices init returns false and no field is set up.
		if (!DeviceConst.IS_SMALL_DEVICE)
		{
			m_disappearAlarm = null;
		    m_disappearOnMapMove = true;
		    
		    // on screen 530 the widget stays visible while the map moves
		    if(m_screen.m_id == 530)
		        m_disappearOnMapMove = false;

			m_app = (Polaris) app;
	        m_noData = true;
			
			setLayout(new BorderLayout());
		    setAnimateEntry(true);
		    setEntryAnimationDirection(Component.LEFT);
		    
		    this.getStyle().setMargin(3, 3, 3, 3);
			
		    String imgPrefix = "/i/carousel/carousel_common/weather_cicon";
			// The focus image uses a fixed path, not an IMAGE property as other widgets do.
			m_imgFocus = getImage(imgPrefix + ".png", true);
			m_imgNonFocus = Images.NULL_IMAGE;
			initialized = true;
		}
		return initialized;
	}

	public void paint(Graphics g)	
	{
	    // Painting is skipped while the map moves, and also when a timeout is set and no data has
	    // arrived; with timeout 0 it paints even without data.
	    if (!m_mapMoving && (m_timeout == 0 || !m_noData))
	        super.paint(g);
	}
	
	public void onShow() 
	{
	    if(m_weatherComp == null)
	    {
	        m_weatherComp = new WeatherComponent(false);
	        addComponent(BorderLayout.CENTER, m_weatherComp);
	    }
	    
	    int distance = 0;
	    Location curLocation = m_app.getMapCenter();
	    if (m_location != null)
	        distance = GeomUtils.getApproxDistanceMeters(curLocation, m_location);
	    
	    // Example: a stored location 8 km from the centre is kept and requested again, while 12 km
	    // away it is replaced; distance stays 0 when nothing is stored yet.
	    if (m_location == null || distance > 10000)
	        m_location = curLocation;

	    m_weatherEng = WeatherEngine.getInstance();
	    m_weatherEng.getWeatherUpdate(m_location, this);
	    
	    // With a timeout, the widget stays hidden until data arrives; without one, it shows the
	    // waiting state and registers for dawdling with value 2.
	    if(m_timeout != 0)
	        setVisible(false);
	    else
	    {
            m_weatherComp.setWeather(null, false);
	        m_app.setMapDawdlingListener(this, 2);
	    }
	    
        m_weatherComp.setVisible(true);
        m_screen.reLayout(this);
	}
	
	public void handleWeatherUpdate(Weather[] weatherItems)
	{
	    // Updates are applied only while the widget is attached to a parent.
	    if(getParent() != null)
	    {
    	    // Only the first item is used, and an icon name of "0" counts as no data, just like a
    	    // null or empty array.
    	    if (weatherItems != null && weatherItems.length > 0 && weatherItems[0] != null && 
    	            !weatherItems[0].iconName.equals("0"))
    	    {
    	        m_noData = false;
    	        // The day is blanked on the caller's item, because this component is built without
    	        // the day row.
    	        weatherItems[0].day = "";
    	        m_weatherComp.setWeather(weatherItems[0], false);
    	        
    	        if(m_timeout != 0)
    	        {
        	        setVisible(true);
        	        // The previous alarm is passed in, and when the new one fires, doAlarm closes
        	        // the widget.
        	        m_disappearAlarm = IncaTimer.setAlarm(m_disappearAlarm, this, m_timeout);
    	        }
    	    }
    	    else
    	    {
                m_weatherComp.setWeather(null, false); 

    	        if(m_timeout != 0)
    	            closeWidget();
    	        
                m_noData = true;
    	    }
    	    
            setShouldCalcPreferredSize(true);
    	    m_screen.repaint();
	    }
	}

	public void toggleDawdle(boolean isDawdling) 
	{
	    // The engine is set only after onShow, so before then the branch below runs instead.
	    if (isDawdling && m_weatherEng != null)
	    {
	    	Location curLocation = m_app.getMapCenter();
	        if (GeomUtils.getApproxDistanceMeters(curLocation, m_location) > 10000)
	        {
	            m_weatherEng.getWeatherUpdate(curLocation, this);
                // A move beyond 10 km switches the component to waiting until the new request
                // answers.
                m_weatherComp.setWeather(null, false); 
	            m_location = curLocation;
	        }
	        m_mapMoving = false;
	        setVisible(true);
	    }
	    else if (m_disappearOnMapMove)
	    {
	        m_mapMoving = true;
	        setVisible(false);
	    }
	    repaint();
	}

	public void onHide()
	{
	    if(m_disappearAlarm != null)
	    {
	        IncaTimer.cancelAlarm(m_disappearAlarm);
	        m_disappearAlarm = null;
	    }
        // Visibility and the moving flag are reset so the next onShow starts from a shown,
        // non-moving state.
        setVisible(true);
	    m_mapMoving = false;
	    // The listener is removed only in the timeout-0 case, which is the only case where onShow
	    // registered it.
	    if(m_timeout == 0)
	        m_app.setMapDawdlingListener(null, -1);
        
        removeAll();
        m_weatherComp = null;
	}	
	
    public boolean doAlarm(int alarmID)
    {
        closeWidget();
        
        // The alarm has fired, so its reference is dropped and onHide will not cancel it.
        m_disappearAlarm = null;
        return false;
    }
    
    public int getAnchor() 
    {
        return 10;
    }

    public String getDescription() 
    {
        return Translator.getText(1074);
    }

    public Image getFocusedImage() 
    {
        return m_imgFocus;
    }

    public Image getDisabledImage() 
    {
        return m_imgNonFocus;
    }

    public Vector getSelectionFrames() 
    {
        return createImagesVector(this, "/i/widgets/weather/weather_cicon");
    }

    public String getTooltip() 
    {
        return null;
    }

    public void endOfResponce()
    {
        // Not-available is shown only when nothing usable arrived and the component still exists
        // after onHide.
        if(m_noData && m_weatherComp != null)
        {
            m_weatherComp.setWeatherNA();
        }
    }
}
