/*
 * Gets updates from an ISensor started with it; the buffer is an untyped Object.
 */
package com.welrevia.dev.infra.app;

public interface ISensorEventListener {

	public void onSensorUpdated(Object updateBuffer);

}
