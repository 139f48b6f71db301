package inca.app.interfaces;

import bradavik.common.location.Location;

/**
 * 
 * <p>Description: Interface used to let interested object about chosen location and whether it was confirmed by the user</p>
 *
 */
public interface IChooseLocationListener {
    /**
     * isConfirmed tells whether the user confirmed the chosen location.
     */
    void setLocation(Location location, boolean isConfirmed);
}
