package bradavik.gps;

import bradavik.common.util.TextUtil;

import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** A basic implementation of an IGPSReader that read and parses raw bytes from
 *  UDP datagram packet.
 */
public abstract class BaseUDPGPSReader implements IGPSReader {

    /** The status of this service. */
    protected int   m_status      = 0;

    /** Synch objects for data that has to be interlocked between threads. */
    protected Object m_packetSynch = new Object();


    /** The packet that is ready to be picked up. */
    protected GPSPacket m_readyPacket = new GPSPacket();

    /** The number of packets created. */
    protected int    m_packetCount = 0;

    /** ctor. */
    public BaseUDPGPSReader() {
    }

    public int getStatus() {
        return m_status;
    }

    /** Copies the ready packet into the given packet and returns the packet count. */
    public int getGPSData(GPSPacket packet) {
        synchronized(m_packetSynch) {
            packet.fillData(m_readyPacket);
            return m_packetCount;
        }
    }

    /**
     * This read is not locked, so it may run one packet ahead of or behind a concurrent
     * getGPSData.
     */
    public int getPacketCount() {
        return m_packetCount;
    }

    /** Creates a GPSPacket from the given  byte array and stores in  in
     * m_readyPacket. On return from this method, packet count is incremented.
     */
    protected void processPacket(byte[] data, int dataLength) throws IOException {
        // The stream stops at dataLength, so stale bytes left in the buffer from a longer earlier
        // datagram are never read. A datagram too short for all ten fields throws EOFException
        // here, before the lock is taken, so the ready packet and the count stay as they were.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, dataLength));

        // Fields are read as UTF strings in this order:
        // Lat, Lon, Heading, Speed, UTC Time, Sat #, Position Accuracy,
        // Velocity Accuracy, Hor. Speed Diff., GPS Status

        String strLat         = in.readUTF();   // Lat
        String strLon         = in.readUTF();   // Lon
        String strHeading     = in.readUTF();   // Heading
        String strSpeed       = in.readUTF();   // Speed in kmh
        String strTime        = in.readUTF();   // UTC Time        
        String strSatNum      = in.readUTF();   // Sat #
        String strposAccuracy = in.readUTF();   // Position accuracy
        in.readUTF();                           // Velocity accuracy (unused)
        in.readUTF();                           // Hor. speed diff. (unused)
        String strStatus      = in.readUTF(); 
        in.close();

        // Every parse runs outside the lock, and a NumberFormatException ends the method early, so
        // a field that does not parse drops the whole datagram rather than storing part of it.
        int lat        = parseLatLon(strLat);
        int lon        = parseLatLon(strLon);
        int heading    = Short.parseShort(strHeading);
        if (heading < 0) {
            heading += 360; // the field was intended to be unsigned. no type for that in Java.
                            // NOTE: (heading + 360) % 360 is not used on purpose, so that
                            // out-of-range headings are passed on unchanged.
            
        }
        int velocity   = parseSpeed(strSpeed);
        int posAccuracy = Integer.parseInt(strposAccuracy);
        // The satellite count must fit a signed byte, from -128 to 127. A larger value makes the
        // whole datagram fail.
        int satNumber   = Byte.parseByte(strSatNum);
        int status      = Integer.parseInt(strStatus);
        int time        = parseTime(strTime);
        
        // Now update the fields of the current packet with the above info.
        synchronized(m_packetSynch) {

            // If time is 0, the GPS status is faulty, so let's reset
            // the GPS packet.
            if (time == 0) {
                // Even after a reset, the creation time is set and the count goes up below, so
                // readers still see that a new packet arrived.
                m_readyPacket.reset();
            } else {
                // Update the packet
                m_readyPacket.m_status          = status;
                m_readyPacket.m_numberOfSatellites = satNumber;
                m_readyPacket.m_lat             = lat;
                m_readyPacket.m_lon             = lon;
                m_readyPacket.m_heading         = heading;
                m_readyPacket.m_velocity        = velocity;
                m_readyPacket.m_time            = time;
                m_readyPacket.m_posAccuracy     = posAccuracy;

            }
            m_readyPacket.m_creationTime       = System.currentTimeMillis();


            // The count is raised under the same lock as the packet fields, so getGPSData returns
            // a count that matches the data it copied.
            m_packetCount++;
        }
    }

    /** Parses a UTC time string (hhmmss.sss) into a milliseconds-since
     *  midnight value.
     */
    protected int parseTime(String strTime) {
        // First use the generic value parser to get a scaled int value. Since
        // we're parsing time, the scaling factor is 3, so we'll get an int
        // that is the values when it's in hhmmssSSS form.
        int timeUTC = parseValueAsInt(strTime, 3);

        // Now parse out all the components
        int hours = (timeUTC / 10000000);
        // For example, "123456.789" scales to 123456789. That gives hours 12, minutes 34, seconds
        // 56 and 789 ms, which is (43200 + 2040 + 56) * 1000 + 789 = 45296789.
        int totalSeconds = (hours * 3600);

        // Get rid of the hours
        timeUTC -= (hours * 10000000);

        // Get the minutes
        int minutes = (timeUTC / 100000);
        totalSeconds += (minutes * 60);

        // Get rid of the minutes
        timeUTC -= (minutes * 100000);
        
        // Get the seconds
        int seconds = (timeUTC / 1000);
        totalSeconds += (seconds);
        
        // Get rid of the seconds
        timeUTC -= (seconds * 1000);
        
        // Now we should have the remaining milliseconds.
        return (totalSeconds * 1000) + timeUTC;

    }

    /** Parses a speed given in km/h. */
    protected int parseSpeed(String speedKPH) {
        // First get the value into a scaled integer
        int speed = parseValueAsInt(speedKPH, 2);

        // At this point, speed is in 1/100 of a km/h. Convert it to tenths of
        // meters per second, rounded.
        return (speed + 18) / 36;
    }

    /** Parses lat and lon into an integer value of degrees multiplied by
     * 1*10^6.
     */
    protected int parseLatLon(String string) {
          return TextUtil.parseValueAsInt(string.toCharArray(), (short)string.length(), 0, 6);
    }

    /** A helper method that parses out a string value into an integer value
     * scaled by 10 to the provided precision.
     */
    protected int parseValueAsInt(String value, int precision) {
        // Exactly `precision` fraction digits are taken. "1.5" at precision 3 gives 1500, and
        // "1.23456" at precision 3 gives 1234, cut off rather than rounded. An empty string throws
        // at charAt(0).
        boolean isNegative = false;
        int result = 0;
        int index = 0;
        int length = value.length();
        
        // Check if the value is negative
        if (value.charAt(0) == '-') {
            isNegative = true;
            index = 1; // skip the sign
        }
        
        // Parse out the integral part
        for (;((index < length) && (value.charAt(index) != '.')); index++) {
            result *= 10;
            result += (value.charAt(index) - '0');
        }

        // Scale it to the required precision.
        if ((result > 0) && (precision > 0)) {
            // An integral part of zero skips the scaling, which changes nothing because zero stays
            // zero. The fraction digits are then added on their own, so "0.25" at precision 2
            // gives 25.
            result *= pow(10, precision);
        }

        // If there's anything left, it's the fractional part. Parse it to the
        // precision requested.
        if (index < length && (value.charAt(index++) == '.')) {
            int fraction = 0;
            for (int i = 0; i < precision; i++) {
                fraction *= 10;
                // A comma ends the fraction early, and the remaining positions are filled with
                // zeros, so "3.4,x" at precision 2 gives 340.
                if ((index < length) && (value.charAt(index) != ',')) {
                    fraction += (value.charAt(index) - '0');
                    index++;
                }
            } // end for()

            // Add it to the integral part
            result += fraction;
        }

        // If the value is negative, make it so
        if (isNegative) {
            // The sign is applied last, so "-0.5" at precision 2 gives -50 rather than losing the
            // sign on a zero integral part.
            result *= -1;
        }
        
        return result;
    }

    /** Raises a number to a power. */
    protected int pow(int number, int power) {
        if (power == 0) {
            return 1;
        }
        if (power == 1) {
            return number;
        }
        int result = number;
        // A power of 10 fits an int only up to 10^9. The callers here use precisions 2 and 3.
        for (int i = 1; i < power; i++) {
            result *= number;
        }
        return result;
    }

}
