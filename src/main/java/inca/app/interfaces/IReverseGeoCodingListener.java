package inca.app.interfaces;

import bradavik.common.location.Location;

/**
 * 
 * <p>Description: Interface used to let interested object about reverse geo-coding results and errors</p>
 * 
 */
public  interface  IReverseGeoCodingListener{
        
        public void onRevGeoCode(Location location);        
        /**
         * Failure counterpart of onRevGeoCode for the same location.
         */
        public void onRevGeoCodeError(Location location, byte errorReason, String errorMessage);        
}
