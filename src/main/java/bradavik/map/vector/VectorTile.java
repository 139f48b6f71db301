package bradavik.map.vector;

import java.util.Hashtable;

/**
 * A tile found on a level (hierarchy).
 * <P>
 * Each tile is uniquely identified by its x,y coordinate and level.
 * It "knows" about all the shapes in vRenderer that are within his borders.
 */
public class VectorTile extends AVectorTile
{
    /**
     * A hash table holding all the shapes "living" inside this tile - these are not necessarily fully inside, but touching
     */
    public Hashtable m_shapes = new Hashtable(10);

    /**
     * Constructor
     */
    public VectorTile(AVectorTile tmpTile)
    {
        // Copies the coordinates instead of keeping the iterator's reusable key, which the next
        // nextElement call overwrites.
        super(tmpTile.m_x, tmpTile.m_y, tmpTile.m_layer);
    }
}
