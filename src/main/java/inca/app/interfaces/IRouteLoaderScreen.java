package inca.app.interfaces;

/**
 * 
 * <p>Description:Handles response with route calculation with given way points</p>
 *
 */
public interface IRouteLoaderScreen {
	public void onRouteError(String err);
	/**
	 * xml is the raw route response; onRouteError receives the error text.
	 */
	public void onRouteResponse(String xml);
}
