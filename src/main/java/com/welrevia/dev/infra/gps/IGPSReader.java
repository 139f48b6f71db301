package com.welrevia.dev.infra.gps;

/**
 *<B>Definition</B><p>
 *GPS reader interface<p>
 * 
 */
public interface IGPSReader {

         /**
         * called to stop gps reading request  
         */
        public void stop();

        /**
         * called to destroy the gps 
         */
        public void destroy();
        
		/**
         * called to start gps acquiring position mechanism 
         *@param packetRate - requested minimum second resolution between GPS packets. this is only a recommendation and not a demand.
         *If the value is <= 0 then it is ignored, and the reader itself determines how often to get the data.
         */
        public void start(int packetRate);

		/**
         * returns the gps status
         */
        public int getStatus();

        /**
         * called to suspend or resume the gps
         */
        public void suspend(boolean bSuspended);

        /**
         * called to get the recorded gps data, fill the packet with newest gps data 
         *@return
         * 0 - everything ok, data found. 
         * !0 - an error occurred.
         */
        public int getGPSData(GPSPacket gpsPacket);
        
        /**
         * Returns the number of packets the reader has counted. This interface fixes no reset
         * point for the count, so only compare values taken from the same reader.
         */
        public int getPacketCount();

}
