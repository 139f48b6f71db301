/*
 * Describes the map view that the app obtains from IAppServices.getOGLMap. Its lifecycle calls are
 * init with a data directory, initView with an IOGLViewListener, releaseView, release and
 * initialized. It also covers view state (size, driving side, night mode, zoom and rotation,
 * follow-me), touch and gesture input, overlay data, tile prefetching, and queries about tiles and
 * storage.
 */
package bradavik.common.app;

public interface IOGLMap {
	public abstract void setSize(int w, int h);
	public abstract void setIsRightDrivingSide(boolean isRight);
	public abstract void setMultiTouch(boolean canMultiTouch);
	public abstract void setFollowMeMode(boolean followMe);
	public abstract void setParams(float[] floatParams, int[] intParams);
	public abstract boolean init(String dataDirectory);
	public abstract boolean initView(IOGLViewListener listener);
	public abstract boolean releaseView();
	public abstract boolean release();
	public abstract boolean initialized();

	public abstract void setTouch(float x, float y, boolean isDown);
	public abstract void setUserPosition(boolean positionValid, int centerX, int centerY, int orientationAngle, int positionAccuracy);
	/**
	 * Each overlay setter pairs a count with parallel arrays indexed alike, so element i of each
	 * array describes the same point, POI or incident.
	 */
	public abstract void setManeuverLine(int countPoints, int[] pointsXCoordinates, int[] pointsYCoordinates);
	public abstract void setRoutePolyLine(int countPoints, int[] pointsXCoordinates, int[] pointsYCoordinates, boolean isMainRoute);
	public abstract void setPois(int numPOIs, int[] poisXCoordinates, int[] poisYCoordinates, String[] poisNames);
	public abstract void setRoadIncidents(int numIncidents, int[] poisXCoordinates, int[] poisYCoordinates, int[] poisTypes, int[] poisAngles, String[] poisNames);

	public abstract void preFetchTiles(int numTiles, int[] idxYCoordinates, int[] xCoordinates, int[] zCoordinates, int[] yCoordinates);
	public abstract void preFetchRouteTiles(int routeID, int routeVersion, int numTiles, int[] idxYCoordinates, int[] xCoordinates, int[] zCoordinates, int[] yCoordinates);

	public abstract void setNightMode(boolean nightMode);
	public abstract void setPosition(int zoom, int mapRotation);
	public abstract void setAction(int actionId, boolean status);
	/**
	 * Rotation and scaling each arrive as begin, update and end calls. Begin and update carry a
	 * focus point, while end carries only the final angle or scale.
	 */
	public abstract void rotate(float x, float y, float angle);
	public abstract void rotateBegin(float x, float y);
	public abstract void rotateEnd(float angle);
	public abstract void scale(float x, float y, float scale);
	public abstract void scaleBegin(float x, float y);
	public abstract void scaleEnd(float scale);
	public abstract void versionChanged(int newVersion);
	public abstract void languageChanged();
	public abstract void onNavigationStart();
	public abstract void onNavigationEnd();
	public abstract void clearTilesStorage();
	public abstract int getTilesRequestVersion();
	public abstract int numberOfTilesToFetch();
	public abstract boolean checkStorageSpace(int newTileNum);
	public abstract int showOnNavScreenControls();
}
