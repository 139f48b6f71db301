package bradavik.map.vector;

/**
 * An unsynchronized iterator that returns the tiles that may intersect a given Points (polyline)
 * <p>
 * First iterates over all Boxes (tiles) which intersect the (bounding) box of each line.
 * Then it takes only those that may also intersect the line (the rest are discarded)
 */
public class TileIteratorForLine
{
    Points m_points = null;
    int m_layer = 0;
    Box m_tmpBox = new Box();
    TileIteratorForBox m_currBoxIterator = new TileIteratorForBox();
    AVectorTile m_nextTileKey = null;
    AVectorTile m_currentTileKey = new AVectorTile();
    int m_currLineX1;
    int m_currLineY1;
    int m_currLineX2;
    int m_currLineY2;
    /**
     * -1 means no segment has started yet. startNextLine increments it before reading points, so
     * the first segment is index 0.
     */
    int m_currLineIndex = -1;

    /**
     * Constructor
     */
    TileIteratorForLine()
    {
    }

    void init(Points points, int layer)
    {
        m_points = points;
        m_layer = layer;
        m_currLineIndex = -1;
        // An empty box iterator makes the first nextValidElement call go straight to startNextLine
        // for segment 0.
        m_currBoxIterator.reset();
        
        // Find next valid tile for this line and set it to be next
        m_nextTileKey = nextValidElement();
    }

    private void startNextLine()
    {
        // Segment i joins points i and i+1, so the last segment is nPoints-2. With fewer than two
        // points, no segment starts and the iterator stays empty.
        if (m_currLineIndex < (m_points.m_nPoints-2)) 
        {
            m_currLineIndex++;
            m_currLineX1 = m_points.m_xPoints[m_currLineIndex];
            m_currLineX2 = m_points.m_xPoints[m_currLineIndex + 1];
            // Sorting the ends gives x1 <= x2 and y1 <= y2, which TileIteratorForBox needs because
            // it only steps right and up.
            m_tmpBox.m_x1 = Math.min(m_currLineX1, m_currLineX2);
            m_tmpBox.m_x2 = Math.max(m_currLineX1, m_currLineX2);
            m_currLineY1 = m_points.m_yPoints[m_currLineIndex];
            m_currLineY2 = m_points.m_yPoints[m_currLineIndex + 1];
            m_tmpBox.m_y1 = Math.min(m_currLineY1, m_currLineY2);
            m_tmpBox.m_y2 = Math.max(m_currLineY1, m_currLineY2);
            m_currBoxIterator.init(m_tmpBox, m_layer);
        }
    }

    boolean hasMoreElements()
    {
        return (m_nextTileKey != null);
    }

    /**
     * Precondition: hasMoreElements() is true. Otherwise m_nextTileKey is null and this throws.
     */
    AVectorTile nextElement()
    {
        // Input is the next valid element from the previous call
        // Copy it to the results
        m_currentTileKey.m_x = m_nextTileKey.m_x;
        m_currentTileKey.m_y = m_nextTileKey.m_y;
        m_currentTileKey.m_layer = m_nextTileKey.m_layer;
        
        // Prepare the next valid element to return on the next call
        m_nextTileKey = nextValidElement();
        
        // Output is the valid Key from the previous call prepared above
        return m_currentTileKey;
    }
    
    /**
     * Returns null once every segment is used up. A tile shared by consecutive segments can be
     * returned more than once, so callers must tolerate duplicates.
     */
    private AVectorTile nextValidElement()
    {
        AVectorTile tempNext = null;
        
        // Scan all tiles that may intersect this Line 
        // One by one, use tile if crosses the line
        while (tempNext == null)
        {
            if (m_currBoxIterator.hasMoreElements())
            {
                // This is the box iterator's reusable key. It stays valid only because nextElement
                // copies it before the box iterator advances again.
                tempNext = m_currBoxIterator.nextElement();
                if (!tempNext.crossesLine(m_currLineX1, m_currLineY1, m_currLineX2, m_currLineY2))
                {
                    tempNext = null;
                }
            }
            else
            {
                startNextLine();//move to next line
                if (!m_currBoxIterator.hasMoreElements())
                {
                    // The box iterator is still exhausted only when startNextLine found no further
                    // segment.
                    break; // Must be last line
                }
            }
        }
        return tempNext;
    }

}
