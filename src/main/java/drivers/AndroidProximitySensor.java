/*
 * Reports changes of the device's proximity sensor to an ISensorEventListener, using the
 * SensorManager reached through MIDlet.DEFAULT_ACTIVITY. start() registers this object with the
 * sensor and stop() unregisters it. In between, onSensorChanged() forwards only readings that
 * differ from the previous one.
 */
package drivers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welrevia.dev.infra.app.ISensor;
import com.welrevia.dev.infra.app.ISensorEventListener;

import javax.microedition.midlet.MIDlet;

public class AndroidProximitySensor implements SensorEventListener, ISensor {

	// our sensor
	private Sensor m_sensor = null;
	
	// incoming listener
	private ISensorEventListener m_listener;
	
	// last value.
	private float m_lastValue;
	
	// is it the first time or not
	private boolean m_initialized;

	@Override
	public boolean start(ISensorEventListener sensorListener) 
	{
		// Stays false for a null listener, a missing SensorManager or proximity sensor, or a
		// failed registration; after a failed registration neither sensor nor listener is kept.
		boolean result = false;
		
		m_lastValue = -1.0f;
		m_initialized = false;
		
		if (sensorListener != null) 
		{
			SensorManager sensorManager = (SensorManager)MIDlet.DEFAULT_ACTIVITY.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) 
			{
				m_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (m_sensor != null) 
				{
					// Registers at the fastest rate, leaving onSensorChanged to decide which
					// readings reach the listener.
					result = sensorManager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_FASTEST);
					if (result) 
					{
						m_listener = sensorListener;
					} 
					else 
					{
						m_listener = null;
						m_sensor = null;
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean stop() 
	{
		boolean result = false;	
		// Returns true only when a sensor was registered and the manager is still reachable.
		if (m_sensor != null) 
		{
			SensorManager sensorManager = (SensorManager)MIDlet.DEFAULT_ACTIVITY.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) 
			{
				sensorManager.unregisterListener(this);
				m_sensor = null;
				m_listener = null;
				
				result = true;
			}
		}
		return result;		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) 
		{
			if (m_listener != null) 
			{				
				if (m_initialized == false) 
				{
					// The first reading only sets the baseline. With readings 5, 5, 0 the listener
					// is called once, on the 0.
					m_initialized = true;
				} 
				else 
				{
					// The notification carries no value; exact float comparison decides what
					// counts as a change.
					if (m_lastValue != event.values[0]) 
					{
						// Must notify 
						m_listener.onSensorUpdated(null);
					}
				}
				m_lastValue = event.values[0];
			}
		}
	}
}
