/*
 * Plain record of one country as read from the countries file: code, name, index into the flag
 * table, zip code format, house number side, latitude, longitude and a radius already multiplied
 * by 1000.
 */
package inca.app.resources;

public class Country {
    public String m_code;
    public String m_name;
    public int m_flagIndex;
    public int m_zipCodeFormat;
    public int m_houseNumberSide;
    public int m_latitude;
    public int m_longitude;
    public int m_radius;

    public Country(String code, String name, int zipCodeFormat, int houseNumberSide, int latitude, int longitude, int radius, int flagIndex) {
        this.m_code = code;
        this.m_name = name;
        this.m_flagIndex = flagIndex;
        this.m_zipCodeFormat = zipCodeFormat;
        this.m_houseNumberSide = houseNumberSide;
        this.m_latitude = latitude;
        this.m_longitude = longitude;
        this.m_radius = radius;
    }
}
