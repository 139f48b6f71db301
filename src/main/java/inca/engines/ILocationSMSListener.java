/*
 * Callbacks for resolved SMS location replies and for a finished SMS send.
 */
package inca.engines;

import bradavik.common.location.Location;

public interface ILocationSMSListener
{
    public void onResolvedSMSResponse(Location[] locs);
    public void onSMSSendFinished(String msg);
    
}
