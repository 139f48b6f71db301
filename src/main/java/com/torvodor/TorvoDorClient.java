package com.torvodor;

/**
 * Callback interface for TorvoDor.
 */
public interface TorvoDorClient {
	/** 
	 * Called on camera frames when Start() was called with detectionEnabled = true. An empty DetectionInfo is sent once when there are no detected objects.
	 * @param info
	 */
	void onDetection(DetectionInfo info);	

	/** 
	 * @param value direction of the lane departure
	 */
	void onLaneDepartureAlert(boolean value);

	/** 
	 * Headway distance is closer than X seconds as specified by SetHeadwayDistanceAlert()
	 */
	void onHeadwayDistanceAlert();

	/**
	 * @param value true - very close collision, false - close collision
	 */
	void onForwardCollisionAlertOn(boolean value);
	
	/**
	 * Sent after more than one second without a forward collision warning frame. The stored alert
	 * event is closed at the same time.
	 */
	void onForwardCollisionAlertOff();

	/**
	 * @param value true when the camera image is black because the view is obscured
	 */
	void onBlockedView(boolean value);
	
	/**
	 * Called when the device is tilted.
	 */	
	void onDeviceTilted(float rollDegrees, float pitchDegrees);
	
	/**
	 * Called when the device is level again.
	 */
	void onDeviceLeveled();		
}
