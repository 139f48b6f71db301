/*
 * Converts between microdegree coordinates and local meter offsets from an origin: longitude
 * differences are multiplied by the cosine of latitude and both axes use 111316 meters per degree.
 * setGeoOrigin must be called first; until then both conversions return false and leave the output
 * arrays untouched.
 */
package bradavik.common.util;

public class GeoConverter {
    private int m_baseLong = 0;
    private int m_originLat = 0;
    private int m_originLong = 0;

    private boolean m_initialized = false;
    
    public void setGeoOrigin(int originLat, int originLong, int baseLong) {
        m_baseLong = baseLong;
        m_originLat = originLat;
        // The origin longitude is stored relative to baseLong and already multiplied by the
        // cosine, so geoToMeters can subtract it directly.
        m_originLong = originLong - baseLong;
        long cosine = ((long)m_originLong) * MathUtil.cos(m_originLat);
        // Rounds half away from zero before dividing by 1e8, the scale at which MathUtil.cos
        // results are used here.
        cosine += cosine < 0 ? -50000000L : 50000000L;
        m_originLong = (int)(cosine / 100000000L);
        m_initialized = true;
    }
    
    // all values 1e-6 input, output meters    
    public boolean geoToMeters(int latitude, int longitude, int[] point) {
        if (!m_initialized) {
            return false;
        }
        // Each point uses the cosine of its own latitude, not the origin's.
        long cosine = ((long)(longitude - m_baseLong)) * MathUtil.cos(latitude);
        cosine += cosine < 0 ? -50000000L : 50000000L;
        // apply relative longitude 
        int deltaX = ((int)(cosine / 100000000L)) - m_originLong;
        // apply relative latitude 
        int deltaY = latitude - m_originLat;
        // 111316 meters per latitude degree at Equator
        // 5e-7 degrees roundup 
        deltaX = (int)((((long)111316) * deltaX + (deltaX < 0 ? -500000L : 500000L)) / 1000000L);
        // One degree, 1000000 microdegrees, gives (111316 * 1000000 + 500000) / 1000000 = 111316
        // meters.
        deltaY = (int)((((long)111316) * deltaY + (deltaY < 0 ? -500000L : 500000L)) / 1000000L);
        point[0] = deltaX;
        point[1] = deltaY;
        return true;
    }
        
    // all values 1e-6 output, input meters    
    public boolean metersToGeo(long x, long y, int[] geo) {
        if(!m_initialized) {
            return false;
        }
        //meters to degrees
        int lat= (int)((1000000L * y + (y < 0 ? -55658 : 55658)) / 111316L);  
        // 55658 is half of 111316, so the division rounds; y = 111316 meters gives 1000000
        // microdegrees.
        int lon = (int)((1000000L * x + (x < 0 ? -55658 : 55658)) / 111316L);        

        lat += m_originLat;
        lon += m_originLong;
        // Undoes the cosine scaling using the resulting latitude, rounding by half the cosine.
        lon = (int)((lon * 100000000L + (lon < 0 ? -(MathUtil.cos(lat) >> 1) : (MathUtil.cos(lat) >> 1))) / MathUtil.cos(lat));

        //adjust 
        lon += m_baseLong;
		
        // Output order is longitude then latitude, matching x then y in geoToMeters.
        geo[0] = lon;
        geo[1] = lat;
        
        return true;
    }
}
