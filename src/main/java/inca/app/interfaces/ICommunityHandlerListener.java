package inca.app.interfaces;

/**
 * 
 * <p>Description: Interface used to let interested objects about some of events, that occurred after receiving community response</p>
 *
 */
public  interface ICommunityHandlerListener{
        
        /**
         * Each callback follows a community response that changed that data.
         */
        public void onPWDChanged();
        public void onRankChanged();
        public void onSettingsUpdated();
}
