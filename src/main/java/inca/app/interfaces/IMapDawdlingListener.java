package inca.app.interfaces;

/**
 * 
 * <p>Description: Interface used to let interested object about map dawdling</p>
 * 
 */
public  interface IMapDawdlingListener{
        
        /**
         * bIsDawdling carries the new dawdling state of the map.
         */
        public void toggleDawdle(boolean bIsDawdling);
}
