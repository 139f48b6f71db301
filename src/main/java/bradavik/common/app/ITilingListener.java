/*
 * Notified when new tile data exists and when a single tile needs repainting.
 */
package bradavik.common.app;

import bradavik.common.tile.TileData;

public interface ITilingListener
{
	public void notifyNewTileData();

	public void repaintTileOnMap(TileData a_tdRepainted);

}
