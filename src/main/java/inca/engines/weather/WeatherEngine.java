/*
 * Shared singleton that sends one forecast request at a time and passes its decoded records to a
 * listener. Each new request replaces m_request and m_listener, so the identity checks ignore
 * callbacks for any older request. A response chunk of type 40 is parsed into Weather records and
 * handed to handleWeatherUpdate. End of response or an error then calls endOfResponce and clears
 * the listener, while cancellation clears it without a call.
 */
package inca.engines.weather;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.network.NetworkManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This engine will get the weather forecast from the server.
 * @see WeatherRequest
 * 
 */
public class WeatherEngine implements IResponseListener {

	static WeatherEngine s_instance;
	IWeatherUpdateListener m_listener;
	Request m_request;
	/**
	 * Day count sent with the next request; the overload without a day count resets it to 1.
	 */
	byte m_days = 1;
	Weather[] m_weatherItems;

	public static WeatherEngine getInstance() {
		if (s_instance == null) {
			s_instance = new WeatherEngine();
		}
		return s_instance;
	}
	
	public void getWeatherUpdate(Location loc, byte days, IWeatherUpdateListener listener) {
		m_days = days;
		getWeatherUpdateFromServer(loc, listener);
	}

	public void getWeatherUpdate(Location loc, IWeatherUpdateListener listener) {
		m_days = 1;
		getWeatherUpdateFromServer(loc, listener);
	}
	
	private void getWeatherUpdateFromServer(Location loc, IWeatherUpdateListener listener){
		m_listener = listener;
		WeatherRequest weathReq = new WeatherRequest(loc, m_days); 
		m_request = weathReq;
		NetworkManager.getInstance().sendRequest(weathReq, this , 50);
	}

	public void endOfResponse(Request request) {
		if (request != m_request) {
			return;
		}
		if (m_listener != null) {
			m_listener.endOfResponce();
		}
		m_listener = null;
	}


	public void errorReceived(Request request, byte code, String message) {
		if (request != m_request) {
			return;
		}
		if (m_listener != null) {
			// An error ends the exchange like a normal completion, and the listener gets no error
			// detail.
			m_listener.endOfResponce();
		}
		m_listener = null;
	}


	public void requestCancelled(Request request, boolean resend) {
		if (request != m_request) {
			return;
		}
		m_listener = null;
	}


	public boolean responseReceived(Request request, byte type, byte[] chunk) {
		if (request != m_request) {
			return true;
		}
		switch (type) {
			// weather response
			case 40:
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(chunk));
				try {
					byte days = dis.readByte();
					// A negative count would make the array allocation throw; zero gives an empty
					// array passed to the listener.
					if (days < 0) {
						throw new IOException("Invalid number of days: " + days);
					}
					m_weatherItems = new Weather[days];
					for(int i=0 ; i<days ; i++){
						m_weatherItems[i] = new Weather();
						m_weatherItems[i].read(dis);
					}
					if (m_listener != null) {
						m_listener.handleWeatherUpdate(m_weatherItems);
					}
				} catch (IOException e) {
				}
				break;
		}
		return true;
	}

}
