/*
 * Callback for weather results: decoded day records, then an end-of-response signal.
 */
package inca.engines.weather;

public interface IWeatherUpdateListener {
    public void handleWeatherUpdate(Weather[] weatherItems);

	public void endOfResponce();

}
