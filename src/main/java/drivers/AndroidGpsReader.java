/*
 * Turns Android location fixes from one provider into GPSPacket snapshots that other threads can
 * poll. start() spins up a HandlerThread whose looper receives the listener callbacks. Each fix is
 * converted into a working packet, then copied under m_packetSynch into the ready packet while a
 * counter rises. getGPSData() and getPacketCount() read that copy and counter under the same lock,
 * so a reader never sees a half-copied fix. Provider enable, disable and status callbacks feed the
 * flag that getStatus() reports, and stop() ends the updates and the thread that start() began.
 */
package drivers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;

import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;

import java.util.Calendar;

public class AndroidGpsReader implements IGPSReader {

	private LocationManager m_locationManager;
	private HandlerThread m_locationCallbackThread = null;
	private LocationListener m_locationListener;
    
    /**
     * Written only by the listener on the callback thread and never read by pollers, so it is used
     * without the lock.
     */
    private GPSPacket m_workingGPSPacket = new GPSPacket();    
    /**
     * Copy handed to readers; guarded by m_packetSynch together with m_packetCount.
     */
    private GPSPacket m_readyGPSPacket   = new GPSPacket();    
    private Object    m_packetSynch      = new Object();
    
    private int m_packetCount = 0;
    
    /**
     * Starts true, so getStatus() reports 1 before any provider callback arrives.
     */
    private boolean m_connected = true;
   
    private String m_provider;
	
	public AndroidGpsReader(Context activity, String provider)
	{
		m_locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    	m_provider        = provider;		
	}
	
	public AndroidGpsReader(Context activity)
	{
        // Defaults to the satellite GPS provider.
        this(activity,LocationManager.GPS_PROVIDER);
	}
	
	
	public void destroy() 
	{	
	}

	
	/**
     * Copies the latest ready GPS packet into the given packet.
     * 
     * @param packet   Filled with data from the internal ready GPSPacket 
     * 
     * @return the number of packets made ready so far
     */
	public int getGPSData(GPSPacket packet) 
	{
		
    	synchronized (m_packetSynch) 
    	{
    		packet.fillData(m_readyGPSPacket);			    		
    		// Returning the count lets a caller spot a new fix by comparing it with the value from
    		// its previous call.
    		return m_packetCount;
		}
    	
	}
	
	 private void setReadyPacket(long creationTime) 
	    {
    		synchronized (m_packetSynch) 
    		{
    			 m_readyGPSPacket.fillData(m_workingGPSPacket);			   
    			 m_readyGPSPacket.m_creationTime = creationTime;
    			 m_packetCount++;   			 
    		}
    		// The reset runs outside the lock because only the callback thread uses the working
    		// packet. It keeps fields that a later fix may not set, such as satellites when extras
    		// are null, from carrying over from this fix.
    		m_workingGPSPacket.reset();
	    }

	public int getPacketCount() 
	{	
		synchronized (m_packetSynch) 
		{
			return m_packetCount;
		}
	}

	public int getStatus()
	{
		return m_connected ? 1 : 0;
	}
	
	
	
	@Override
	public void start(int nativeThreadsPriority) 
	{	
		try
		{
			m_locationListener = new AndroidLocationListener();
	    	
	        // requestLocationUpdates needs a Looper, so callbacks are delivered on this dedicated
	        // thread rather than on the caller's.
	        m_locationCallbackThread = new HandlerThread("GPS location callback thread") ;
	        m_locationCallbackThread.start();
			
			startLocationUpdates();
		}
		catch(Exception e)
		{
			 // Failures are logged rather than thrown, so callers cannot tell from start() whether
			 // updates began.
			 Log.e("AndroidGpsReader", e.toString()+ ' ' + Log.getStackTraceString(e));
		}
	}
	
	private void startLocationUpdates()
	{
		// Zero minimum time and distance ask for every fix the provider produces.
		m_locationManager.requestLocationUpdates(m_provider,0,0,m_locationListener,m_locationCallbackThread.getLooper());
    	//location updates are asynch based on android callbacks
	}
	private void stopLocationUpdates()
	{
		m_locationManager.removeUpdates(m_locationListener);
	}
	
	@Override
	public void stop() 
	{
		if(m_locationCallbackThread != null) 
		{
			try 
			{
				stopLocationUpdates();		
				// Quitting the looper ends the thread's message loop so join() can return; nulling
				// the field makes a second stop() do nothing.
				m_locationCallbackThread.getLooper().quit();
				m_locationCallbackThread.join();
				m_locationCallbackThread = null;			
			}
			catch(Exception e)  
			{
			}
			
			
		}  
	}

	@Override
	public void suspend(boolean suspendPositioning) 
	{
		//only keep location updates "enabled" when not suspended
		if(suspendPositioning)
		{
			stopLocationUpdates();
		}
		else
		{
			// Reuses the callback thread's looper, so resuming needs start() to have run and
			// stop() not yet.
			startLocationUpdates();
		}
	}

	

	public boolean isEnabled() 
	{
		// Asks the system directly, independent of the m_connected flag kept by the callbacks.
		return m_locationManager.isProviderEnabled(m_provider);
	}
	
	private void stateChanged(boolean connected)
	{
	    	m_connected = connected;
	}
	
	
    private class AndroidLocationListener implements LocationListener
    {
    	private Calendar calendar = null;
    
        public AndroidLocationListener() 
        {
        	calendar = Calendar.getInstance();
        }
    	
       
		@Override
       	public void onLocationChanged(Location loc) 
        {	
        	if(loc!=null)
        	{
        		try
        		{
        			//real position setting code
		        	
        			m_workingGPSPacket.m_status = 1;
        			// latitude and longitude in micro-degrees
        			m_workingGPSPacket.m_lat = (int)Math.round(loc.getLatitude()*1e6);
        			// Math.round rounds positive and negative values to the nearest unit,
        			// e.g. 32.0853215 degrees gives 32085321.5, which is stored as 32085322.
        			m_workingGPSPacket.m_lon = (int)Math.round(loc.getLongitude()*1e6);
		        	
		        	// Altitude is in meters
		            double tempValue = loc.getAltitude(); //returns the altitude in meters above the WGS 84 reference ellipsoid
		        	// Adds 0.5 then truncates, so 12.6 m becomes 13; NaN becomes 0.
		        	m_workingGPSPacket.m_altitude = Double.isNaN(tempValue) ? 0 : (int)(0.5+tempValue)
		        	;
		        	
		        	// heading in degrees relative to true north
		        	tempValue = loc.getBearing();
		        	m_workingGPSPacket.m_heading = Double.isNaN(tempValue) ? 0 : (int)(0.5+tempValue)
		        	;
		        	
		        	// speed in meters per second, stored in tenths
		        	tempValue = loc.getSpeed();
		        	// 3.47 m/s gives 34.7 + 0.5 = 35.2, stored as 35 tenths.
		        	m_workingGPSPacket.m_velocity = Double.isNaN(tempValue) ? 0 : (int)(tempValue*10+0.5);
		        	
		        	long now = System.currentTimeMillis();
		        	calendar.setTimeInMillis(now);
		        	// Milliseconds since local midnight at whole-second precision. For example,
		        	// 14:05:09 gives 50400000 + 300000 + 9000 = 50709000. The fix's own timestamp
		        	// is not used.
		        	m_workingGPSPacket.m_time = (calendar.get(Calendar.HOUR_OF_DAY)*60*60*1000) +
		        			(calendar.get(Calendar.MINUTE)*60*1000) +
		        			(calendar.get(Calendar.SECOND)*1000);
		        	
		        	Bundle bundle = loc.getExtras();		        	
		        	if(bundle != null)
		        	{
		        		// Bundle.getInt yields 0 when the key is absent.
		        		m_workingGPSPacket.m_numberOfSatellites = bundle.getInt("satellites");
		        	}
		        	
		        	if(m_provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
		        	{
		        		// Accuracy is taken only for the network provider and truncated to whole
		        		// meters.
		        		m_workingGPSPacket.m_posAccuracy = (int)loc.getAccuracy();
		        	}
		        	
		        	// Uses the same wall-clock reading as m_time, so creation time and time of day
		        	// agree.
		        	setReadyPacket(now);        	
        		}
        		catch(Exception e)
        		{
        			// A failed conversion is logged and not published, so readers keep the
        			// previous fix.
        			Log.e("AndroidLocationListener.onLocationChanged", e.toString()+ ' ' + Log.getStackTraceString(e));
        		}
        	}    	                                
        }

		@Override
		public void onProviderDisabled(String provider) 
		{    
			stateChanged(false);
		}


		@Override
		public void onProviderEnabled(String provider) 
		{  
		   	stateChanged(true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		   	// Any status report, whatever its value, marks the provider as connected.
		   	stateChanged(true);
		} 
    }

}
