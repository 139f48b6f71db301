package bradavik.map.vector;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An index which does the couples (by a hash) between the geographic location of drawable elements and their location in the tiles
 * of the vector renderer hierarchy.
 */
public class VectorRenderIndex
{
    /**
     * These must be assigned before getShapes, which indexes ZOOM_TO_LAYER_CONF without checking
     * for null.
     */
    protected static int[]      LAYER_TO_LOD_CONF;
    protected static int[]      ZOOM_TO_LAYER_CONF;
    protected static boolean    m_useEconomicLayer;
    /**
     * Zoom 0..14 maps to layer. In economic mode nothing maps to layer 0, which is why
     * calcBoundingBox reads layer 1 then.
     */
    protected static final int[]      ZOOM_TO_LAYER_CONF_ECO = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
    protected static final int[]      LAYER_TO_LOD_CONF_ECO = { 0 - 1, 3, 6, 9, 12 };
    protected static final int[]      ZOOM_TO_LAYER_CONF_DEFAULT = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
    protected static final int[]      LAYER_TO_LOD_CONF_DEFAULT = { 0, 3, 6, 9, 12 };

    /**
     * Whether the index is ready; cleared on reset
     */
    protected boolean           m_isReady;

    /**
     * Hashtables holding the tiles (and their shapes) of each layer of the hierarchy
     */
    protected Hashtable[]       m_tiles                         = null;

    /**
     * These iterators keep state between calls. They are shared, so they are used only inside
     * synchronized(this).
     */
    TileIteratorForBox          m_tmpTileIteratorBox            = new TileIteratorForBox();
    TileIteratorForLine         m_tmpTileIteratorLine           = new TileIteratorForLine();

    /**
     * Reset the tiles and prepare index to be used
     *
     */
    public void reset()
    {
        // For each layer create a hash of tile keys
        m_tiles = new Hashtable[5];
        for (int layer=0; layer < 5; layer++)
        {
            // Each higher layer gets a smaller initial hashtable
            int hashSize = 16 >> layer;
            m_tiles[layer] = new Hashtable(hashSize);
        }
        m_isReady = false;
    }

    /**
     * Add shape to the index by all its tiles
     * @param shape
     * @param iLayer
     */
    protected final void addShape(Shape shape, int iLayer)
    {
        // For accesses to the tiles we need to lock
        synchronized(this) 
        {
            m_tmpTileIteratorLine.init(shape, iLayer);
            while (m_tmpTileIteratorLine.hasMoreElements())
            {
                AVectorTile tmpTile = m_tmpTileIteratorLine.nextElement();
                // Find (or create) the tile
                VectorTile tile = (VectorTile)m_tiles[iLayer].get(tmpTile);
                if (tile == null)
                {
                    tile = new VectorTile(tmpTile);
                    // Save the new tile
                    m_tiles[iLayer].put(tile, tile);
                }
                
                // Add the shape to this tile, if it was not added yet
                if (!tile.m_shapes.containsKey(shape))
                {
                    tile.m_shapes.put(shape, shape);
                }
            }
        }
    }

    /**
     * Returns all shapes that intersect (tilewise) with bb at given zoom level
     * @param bb
     * @param zoom
     * @return
     */
    public final Hashtable getShapes(Box bb, int zoom)
    {
        Hashtable clip = null;
        synchronized(this)
        {
            // Find the collection appropriate to this zoom level
            if (zoom >= ZOOM_TO_LAYER_CONF.length)
            {
                zoom = ZOOM_TO_LAYER_CONF.length - 1;
            }
            int layer = ZOOM_TO_LAYER_CONF[zoom];
            
            m_tmpTileIteratorBox.init(bb, layer);
            while (m_tmpTileIteratorBox.hasMoreElements())
            {
                AVectorTile tmpTileKey = m_tmpTileIteratorBox.nextElement();
                // Find the tile
                VectorTile tile = (VectorTile)m_tiles[layer].get(tmpTileKey);
                if (tile != null)
                {
                    // If it exists iterate its shapes
                    Enumeration shapes = tile.m_shapes.keys();
                    while (shapes.hasMoreElements())
                    {
                        Object shape = shapes.nextElement();
                        if (shape != null) 
                        {
                            // Create the table lazily
                            if (clip == null)
                            {
                                clip = new Hashtable();
                            }
                            // Add the shapes - they are not checked against the box itself
                            clip.put(shape, shape);
                        }
                    }
                }
            }
        }
        
        // Null, not an empty table, when no tile in the box holds a shape. A shape found in
        // several tiles appears once, since it is its own key.
        return clip;
    }

    /**
     * Calculate (on demand) the bb - bounding box of all indexed shapes,
     * using the tiles of layer 1 in economic mode and of layer 0 otherwise
     * @param bbox
     */
    public void calcBoundingBox(Box bbox)
    {
        // Start with a zeroed box
        bbox.reset();
        // Create a tmp box to avoid allocations inside the iteration
        Box tmp = new Box();
        Enumeration tiles = m_tiles[m_useEconomicLayer ? 1 : 0].elements();
        while (tiles.hasMoreElements())
        {
            VectorTile tile = (VectorTile)tiles.nextElement();
            // The tile knows its own bb, so just ask it
            tile.getBoundingBox(tmp);
            // Expand the global bb
            bbox.expandBy(tmp);
        }
    }
}
