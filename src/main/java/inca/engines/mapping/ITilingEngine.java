/*
 * Declares what a tiling engine offers. This covers fetching and caching tiles by id, serializing
 * the tiles a request needs, breadcrumb storage and iteration, a data-changed flag, generic,
 * traffic and route layers, storage and route-index readiness flags, and periodic traffic refresh.
 * `TileRequest` reaches the engine through this type and uses it only for serialization.
 */
package inca.engines.mapping;

import bradavik.common.app.ITilingListener;
import bradavik.common.tile.TileData;
import bradavik.common.tile.TileID;

import com.welrevia.dev.infra.gps.GPSPacket;

import inca.engines.BreadCrumbsRepository;
import inca.engines.navigation.Route;

import java.io.DataOutputStream;
import java.io.IOException;

public interface ITilingEngine {

    public void setListener(ITilingListener tilingListener, int numTilesPerMap); 
    public void dumpListener(); 
    public TileData getCacheedTile(TileID tileid);
    /**
     * `neededMask` and `neededGenericLayers` choose which layers the caller needs; `isPrefetch`
     * marks a request made ahead of display.
     */
    public TileData getTile(TileID tileid, int neededMask, int[] neededGenericLayers, boolean isPrefetch, int mapscreenTypeAudit);
    public void updateTimeStamp(TileData tileData);
    public void dumpTile(TileID tileid);
    /**
     * `TileRequest.writeBytes` returns this result unchanged.
     */
    public boolean writeTilesBytes(DataOutputStream dos) throws IOException;
    public boolean hasBreadcrumbs();
    public BreadCrumbsRepository.BreadCrumbsTailIterator getBreadCrumbsTailIterator(int first, int count);
    public void clearBreadCrumbs();
    /**
     * Paired with `setDataChanged` and `resetDataChangedFlag`, so a reader can check for new data
     * and then clear the flag.
     */
    public boolean hasDataChanged();
    public void setDataChanged();
    public void resetDataChangedFlag();
    public void invalidateGenericLayer(int layerId);
    public void clearTrafficEventsLayer();
    public void clearTrafficPolyLayer();
    public void addTraffic(int layerId);
    public void removeRoutes();
    public void clearRouteLayer();
    public void addRoute(Route r);
    public void addBreadCrumb(GPSPacket packet, boolean isOnRoute);
    public void setStorageStatus(boolean value);
    public boolean getStorageStatus();
    public void setRouteTileIndexReady(boolean value);	
    public void startTrafficPeriodicUpdate(int trafficRefreshTimeMS);
    public void setAdvertisedPOIOnMapRefreshTimeout(int value);
}
