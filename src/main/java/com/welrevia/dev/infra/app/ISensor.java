package com.welrevia.dev.infra.app;

/**
 * Used for starting and stopping sensor events.
 */
public interface ISensor {

	/**
	 * Starts sensor events.
	 * @param listener - listening to the sensor events
	 * @return true if successful.
	 */
	public boolean start(ISensorEventListener listener);

	/**
	 * Stops sensor events. The listener can safely be un-registered
	 * only when this method is called
	 * @return true if successful.
	 */
	public boolean stop();
	
}
