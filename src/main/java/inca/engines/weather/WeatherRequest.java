/*
 * Serializes a forecast request body as the location followed by one day-count byte, under request
 * type 26 and version 30.
 */
package inca.engines.weather;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class contains the request for the weather forecast.
 *
 * @see WeatherEngine
 *
 */

public class WeatherRequest extends Request {
    public byte m_type = 26;
    public byte m_status = -1;
    Location m_location;
	byte m_days = 1;

    /**
     * Leaves m_location null, and writeBytes dereferences it, so a location must be supplied
     * before this request is sent.
     */
    public WeatherRequest() {

	}

    public WeatherRequest(Location loc , byte days) {
    	this.m_location = loc;
    	this.m_days = days;
	}

	public byte getType() {
        return m_type;
    }

    public byte getVersion() {
        return 30;
    }


    public boolean writeBytes(DataOutputStream dos) throws IOException {
		m_location.write(dos);
        dos.writeByte(m_days);
        return true;
    }

 }
