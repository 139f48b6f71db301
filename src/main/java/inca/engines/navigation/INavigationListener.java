/*
 * Callbacks through which navigation reports reroutes, route requests, responses and errors, route
 * data and downloads, GPS fixes, arrival, traffic alternatives and renderer index changes.
 */
package inca.engines.navigation;

import com.welrevia.dev.infra.gps.GPSPacket;

public interface INavigationListener {
	public void onReroute();
	public void onLocalReroute();
	/**
	 * Carries the update request along with flags telling whether the route, traffic data and
	 * speed camera data changed.
	 */
	public void onRouteUpdate(RouteUpdateRequest request, boolean routeChanged, TrafficAlternatives trafficAlternatives, boolean trafficDataUpdated, boolean speedCamDataUpdated);
	public void onDirections();
	public void onRouteData(Route route, int status);
	public void onRouteFullyDownloaded(Route route);
	
	public void onRouteRequest(RouteContext context);
	public void onRouteResponse(RouteContext context);
	public void onRouteError(RouteRequest request, byte code, String msg);
	
	public void onGpsFix(final GPSPacket packet);
	public void onDestinationReached(int destinationSide);
	public void onNavigationStarted();
	public void onTrafficAlternatives(TrafficAlternatives trafficAlternatives);
	public void onTrafficAlternativeRouteFetched(Route route);
	public void onRouteRendererIndexChange(boolean finished);
}
