/*
 * Callbacks for cell-id server replies and errors, GPS reader changes, idle time and GPS events.
 */
package inca.engines;

import bradavik.common.gps.CellIdPacket;

import com.welrevia.dev.infra.gps.IGPSReader;

public interface IPositionListener
{
    public void onCellIdServerResponse(CellIdPacket cellPacket);
    public void onCellIdServerError( byte errCode, String msg );
    public void onGpsReaderChanged(IGPSReader reader);
    public void onIdle(int idleTime);
	public void onGps();
}
