package inca.app.interfaces;

import bradavik.common.location.Location;

/**
 * 
 * <p>Description: Interface used to let interested object about home/work location chosen by user</p>
 * 
 */
public  interface IDefineHomeWorkListener{
        
        /**
         * location is the chosen place; action is passed through unchanged.
         */
        public void onHomeWorkLocationDefined(Location location,int action);
}
