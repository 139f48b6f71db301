/*
 * Receives map interaction and state events: panning deltas, drag start and end, taps that return
 * a boolean, object focus changes, zoom changes and animation completion. It also covers
 * bubble-state and zoom-bar queries and setters.
 */
package bradavik.common.app;

import bradavik.common.location.Location;
import bradavik.common.tile.MapObjectLocation;

public interface IMapEventsListener
{
public void onMapPan(int dx, int dy);
	
	public void onMapDraggedStart();
	
	public void onMapDraggedEnd();
	
	public boolean onMapTap(Location loc,boolean isSingleTap);
	
	public void onMapObjectFocusGained(MapObjectLocation mol);
	
	public void onMapObjectFocusLost();
	
	public void jumpOrSlideToNewLocFinished();
	
	public void onZoomChanged(int newZoom);
	
	public byte getBubbleState();
	
	public void onZoomBarClose();
	
	public void setLegDeltaX(int legDeltaX);
	public void resetZoomBarState(boolean scrollToLoc);
	
	public void onMapAnimationsFinished();
	
	public void onMapCenterMovedByGpsTriggerForTheFirstTime();
}
