package inca.app.interfaces;

import bradavik.common.location.Location;

/**
 * 
 * <p>Description: Interface used to let interested objects about more info on location</p>
 *  
 */
public  interface ILocationMoreInfoListener{
        
        public void onMoreInfo(Location location);
        /**
         * errorReason and errorMessage describe why more info for location failed.
         */
        public void onMoreInfoError(Location location, byte errorReason, String errorMessage);
}
