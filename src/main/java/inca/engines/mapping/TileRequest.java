/*
 * Defines the network request for tiles: type 18, version 32, marked not to run from the
 * event-dispatch thread. Its body is written by the tiling engine instance that
 * `TilingEngine.getTilingEngine` returns when the request is built.
 */
package inca.engines.mapping;

import bradavik.common.app.Request;
import bradavik.common.tile.TileID;

import java.io.DataOutputStream;
import java.io.IOException;

public class TileRequest extends Request {

    ITilingEngine  m_tilingEngine = null;
    TileID[] m_tiles = null;

    public TileRequest() {
        m_tilingEngine = TilingEngine.getTilingEngine();
        m_runNetworkRequestFromEDT = false;
    }

    /**
     *  {@inheritDoc} 
     */
    public boolean writeBytes(DataOutputStream dos) throws IOException {
        // Returns the engine's result as this request's write result.
        return m_tilingEngine.writeTilesBytes(dos);
    }

    /**
     *  {@inheritDoc} 
     */
    public byte getType() { 
        return 18;
    }

    /** {@inheritDoc} */
    public byte getVersion()
    {
        return 32;
    }
}
