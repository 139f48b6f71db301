package bradavik.map.vector;

/**
 * An unsynchronized iterator that returns the tiles that may intersect a given Box
 */
public class TileIteratorForBox
{
    /**
     * Inclusive tile index range at m_layer. Both ends are reached, so a box inside one tile
     * yields exactly one tile.
     */
    int m_xStart;
    int m_xEnd;
    int m_yStart;
    int m_yEnd;
    int m_layer;
    AVectorTile m_nextTileKey = new AVectorTile();
    AVectorTile m_currentTileKey = new AVectorTile();

    /**
     * Constructor
     */
    TileIteratorForBox()
    {
        reset();
    }
    
    void reset()
    {
        // Start lies past the end, so the iterator is empty until init is called
        m_xStart = -2147483647;
        // One above Integer.MIN_VALUE, so after reset the start is past m_xEnd and m_yEnd and
        // hasMoreElements is false.
        m_yStart = -2147483647;
        m_xEnd = Integer.MIN_VALUE;
        m_yEnd = Integer.MIN_VALUE;
        m_layer = Integer.MIN_VALUE;
        m_nextTileKey.m_x = m_xStart;
        m_nextTileKey.m_y = m_yStart;
        m_nextTileKey.m_layer = m_layer;
    }

    void init(Box bb, int layer)
    {
        m_layer = layer;
        m_xStart = AVectorTile.round(bb.m_x1, m_layer);
        m_yStart = AVectorTile.round(bb.m_y1, m_layer);
        m_xEnd  = AVectorTile.round(bb.m_x2, m_layer);
        m_yEnd  = AVectorTile.round(bb.m_y2, m_layer);
        m_nextTileKey.m_x = m_xStart;
        m_nextTileKey.m_y = m_yStart;
        m_nextTileKey.m_layer = m_layer;
    }

    boolean hasMoreElements()
    {
        // Rows are walked bottom to top. Only y can run past m_yEnd, because x wraps back to
        // m_xStart at the end of each row.
        return (m_nextTileKey.m_x <= m_xEnd && m_nextTileKey.m_y <= m_yEnd);
    }

    AVectorTile nextElement()
    {
        // Copy the current state
        m_currentTileKey.m_x = m_nextTileKey.m_x;
        m_currentTileKey.m_y = m_nextTileKey.m_y;
        m_currentTileKey.m_layer = m_nextTileKey.m_layer;
        
        if (m_nextTileKey.m_x < m_xEnd)
        {
            m_nextTileKey.stepRight();
        }
        else
        {
            m_nextTileKey.m_x = m_xStart; //reset x
            m_nextTileKey.stepUp();
        }
        // The same object is returned on every call and is overwritten by the next one. Callers
        // must copy it to keep it.
        return m_currentTileKey;
    }
}
