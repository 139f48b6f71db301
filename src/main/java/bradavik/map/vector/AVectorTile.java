/*
 * Identifies a square map tile by its lower corner and one of five layers. The tile side grows
 * eightfold per layer, from 500 to 2048000 world units. Static round snaps a coordinate to its
 * tile's corner. Instances step to neighbouring tiles, report their bounding box, roughly test
 * whether a line passes nearby, and serve as hash keys through equals and hashCode.
 */
package bradavik.map.vector;

import bradavik.common.util.GeomUtils;

public class AVectorTile
{
    private static final int[]  TILE_SIZE =
    {
            500, 4000, 32000, 256000, 2048000
    };

    private static final int[]  TILE_SIZE_MINUS_1 =
    {
            TILE_SIZE[0] -1, TILE_SIZE[1] - 1,
            TILE_SIZE[2] -1, TILE_SIZE[3] - 1,
            TILE_SIZE[4] -1
    };

    private static final int[]  TILE_SIZE_HALF =
    {
            TILE_SIZE[0] >>1, TILE_SIZE[1] >>1,
            TILE_SIZE[2] >>1, TILE_SIZE[3] >>1,
            TILE_SIZE[4] >>1
    };

    /**
     * Holds 2*(size>>8)^2, which crossesLine compares with the squared distance shifted down 16
     * bits, keeping even the largest layer within int range. Example for layer 1: 4000>>8 = 15
     * gives 450, so squared distances up to about 450*65536 pass. On layer 0, 500>>8 is 1, which
     * gives 2.
     */
    private static final int[]  TILE_RADIUS_SQR_S16 = // <<16
    {
            ((TILE_SIZE[0] >> 8) * (TILE_SIZE[0] >> 8)) << 1, ((TILE_SIZE[1] >> 8) * (TILE_SIZE[1] >> 8)) << 1,
            ((TILE_SIZE[2] >> 8) * (TILE_SIZE[2] >> 8)) << 1, ((TILE_SIZE[3] >> 8) * (TILE_SIZE[3] >> 8)) << 1,
            ((TILE_SIZE[4] >> 8) * (TILE_SIZE[4] >> 8)) << 1
    };

    int                         m_x,
                                m_y;
    int                         m_layer;

    /**
     * All three fields at Integer.MIN_VALUE mark an unset tile, which hashCode maps to -1.
     */
    protected AVectorTile()
    {
        m_x = Integer.MIN_VALUE;
        m_y = Integer.MIN_VALUE;
        m_layer = Integer.MIN_VALUE;
    }

    protected AVectorTile( int x, int y, int layer )
    {
        m_x = x;
        m_y = y;
        m_layer = layer;
    }

    /**
     * Floors to a multiple of the tile size; negative values are shifted first because Java
     * division truncates toward zero. On layer 0, 499 gives 0 and -1 gives (-1-499)/500*500 =
     * -500.
     */
    public static int   round( int coord, int layer )
    {
        return (( coord < 0 ) ? coord -TILE_SIZE_MINUS_1[ layer ]: coord)
            /TILE_SIZE[ layer ] *TILE_SIZE[ layer ];
    }

    /**
     * m_layer must be a valid layer index from 0 to 4.
     */
    public void         stepRight()
    {   m_x += TILE_SIZE[ m_layer ];
    }

    public void         stepUp()
    {   m_y += TILE_SIZE[ m_layer ];
    }

    @Override
    public int          hashCode()
    {
        if( m_x == Integer.MIN_VALUE && m_y == Integer.MIN_VALUE && m_layer == Integer.MIN_VALUE )
        {   return -1;
        }

        // Packs x, y and layer 20 bits apart in a long, then XORs the high 32 bits into the low
        // ones.
        long key = m_x;
        key <<= 20;
        key += m_y;
        key <<= 20;
        key += m_layer;

        return (int) ((key >> 32 & 0xFFFFFFFFL) ^ (key));
    }

    @Override
    public boolean      equals( Object otherObj )
    {
        AVectorTile other = (AVectorTile) otherObj;
        return m_x == other.m_x && m_y == other.m_y && m_layer == other.m_layer;
    }

    public void         getBoundingBox( Box bb )
    {
        bb.m_x1 = m_x;
        bb.m_y1 = m_y;
        // Edges are inclusive, so the box ends at size-1 past the corner and does not overlap the
        // next tile.
        bb.m_x2 = m_x + TILE_SIZE_MINUS_1[ m_layer ];
        bb.m_y2 = m_y + TILE_SIZE_MINUS_1[ m_layer ];
    }

    /** @return true if this tile intersects with the specified line.
     * No exact calculation is provided, the algorithm checks the distance
     * between the tile center and the line - if the distance is less than the tile
     * radius, this method returns true. Otherwise return false.
     */
    public boolean      crossesLine( int x1, int y1, int x2, int y2 )
    {
        int distSqr = GeomUtils.pointToLineSqrDistance(
                        m_x + TILE_SIZE_HALF[ m_layer ],
                        m_y + TILE_SIZE_HALF[ m_layer ],
                        x1, y1, x2, y2 );

        return (( distSqr >> 16 ) <= TILE_RADIUS_SQR_S16[ m_layer ]);
    }
}
