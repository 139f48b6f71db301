/*
 * Value object that hands one frame's detection result to the client: whether lanes were found
 * with their left, right and horizon positions, and whether a car was found with its distance and
 * horizontal position.
 */
package com.torvodor;

public class DetectionInfo {
	// lane detection values
	public boolean laneDetected;
	public int laneLeftX;
	public int laneRightX;
	public int horizonX;
	public int horizonY;

	// vehicle detection values
	public boolean carDetected;
	public float carDistance;
	public int carX;
	
	public DetectionInfo(boolean laneDetected, int laneLeftX, int laneRightX, int horizonX, int horizonY, boolean carDetected, float carDistance, int carX) {
		this.laneDetected = laneDetected;
		this.laneLeftX = laneLeftX;
		this.laneRightX = laneRightX;
		this.horizonX = horizonX;
		this.horizonY = horizonY;
		this.carDetected = carDetected;
		this.carDistance = carDistance;
		this.carX = carX;
	}
}
