/*
 * Holds one GPS reading in public fields that can be copied, reset, serialized and printed. reset
 * marks every measurement unknown, and both constructors call it. write and read share a fixed
 * eight-field binary order, so the two must change together. Fields outside that order keep their
 * previous values across read.
 */
package com.welrevia.dev.infra.gps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *<B>Definition</B><p>
 *Represents a set of GPS data<p>
 * 
 */
public class GPSPacket {

        public int m_lat;
        public int m_lon;
        public int m_posAccuracy;
        public int m_velocity;
        public int m_velocityAccuracy;
        public int m_heading;
        public int m_status;
        public int m_numberOfSatellites;
        public int m_altitude;
        public int m_time;
        public long m_creationTime;
        public int m_HDOP;
        // this is not stored to file
        public int m_numConsecutiveFixes;
        /**
         * Set by the source constructor and fillData; reset and read set it to 0.
         */
        public byte m_source = 0;

        public GPSPacket() {
                reset();
        }
        
        public GPSPacket(byte source) {
                reset();
                m_source = source;
        }
        
        /**
         * Copies every field, including those write skips, so the result matches arg exactly.
         */
        public void fillData(GPSPacket arg){
                m_lat = arg.m_lat;
                m_lon = arg.m_lon;
                m_posAccuracy = arg.m_posAccuracy;
                m_velocity = arg.m_velocity;
                m_velocityAccuracy = arg.m_velocityAccuracy;
                m_heading = arg.m_heading;
                m_status = arg.m_status;
                m_numberOfSatellites = arg.m_numberOfSatellites;
                m_altitude = arg.m_altitude;
                m_time = arg.m_time;
                m_creationTime = arg.m_creationTime;
                m_HDOP = arg.m_HDOP;
                m_numConsecutiveFixes = arg.m_numConsecutiveFixes;
                m_source = arg.m_source;
        }

        public void reset() {
                m_status = 0;
                // Position and altitude use Integer.MIN_VALUE as unset and the other measurements
                // use -1; status and the fix count return to 0.
                m_lat = Integer.MIN_VALUE;
                m_lon = Integer.MIN_VALUE;
                m_posAccuracy = -1;
                m_velocity = -1;
                m_velocityAccuracy = -1;
                m_heading = -1;
                m_numberOfSatellites = -1;
                m_altitude = Integer.MIN_VALUE;
                m_time = -1;
                m_creationTime = -1;
                m_HDOP = -1;
                m_numConsecutiveFixes = 0;
                m_source = 0;
        }

        /**
         * Writes 36 bytes: seven ints and one long. Accuracy, altitude, HDOP and the fix count are
         * not written.
         */
        public void write(DataOutputStream dos) throws IOException {
                dos.writeInt(m_lat);
                dos.writeInt(m_lon);
                dos.writeInt(m_velocity);
                dos.writeInt(m_heading);
                dos.writeInt(m_numberOfSatellites);
                dos.writeInt(m_time);
                dos.writeLong(m_creationTime);
                dos.writeInt(m_status);
        }

        /**
         * Must match write's order. A stream that ends early throws, with the fields read so far
         * already updated.
         */
        public void read(DataInputStream dis) throws IOException {
                m_lat = dis.readInt();
                m_lon = dis.readInt();
                m_velocity = dis.readInt();
                m_heading = dis.readInt();
                m_numberOfSatellites = dis.readInt();
                m_time = dis.readInt();
                m_creationTime = dis.readLong();
                m_status = dis.readInt();
                m_source = 0;
        }

        /**
         * Shows only position, accuracy, heading and source.
         */
        public String toString () {
                return "m_lat = " + m_lat + " m_lon = " + m_lon + " m_posAccuracy = " + m_posAccuracy + " m_heading = " + m_heading + "m_source = " + m_source;
        }
}
