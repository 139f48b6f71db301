/*
 * Builds simplified polylines from Segment data, optionally trimmed to a distance range along the
 * segment and read in either direction. Coordinates are rounded up to multiples of 2 to the power
 * m_levelOfDetails. Each added point can drop the previous one when the three are collinear or the
 * first two nearly coincide. hasCapacity holds a shape to fewer than 20 points with its ends close
 * together.
 */
package bradavik.map.vector;

import bradavik.common.repository.Segment;
import bradavik.common.util.GeomUtils;

public class Shape extends Points
{
    private static final int[]  DEBUG_LAYER_STAT_CLOSE_PNT = new int[ 15 ];
    private static final int[]  DEBUG_LAYER_STAT_ONE_LINE = new int[ 15 ];

    public boolean              m_persistent;
    public int                  m_levelOfDetails;

    public Shape()
    {
        m_persistent = false;
        m_levelOfDetails = 0;
    }

    public Shape(
        boolean isPersistent,
        int levelOfDetails )
    {
        m_persistent = isPersistent;
        m_levelOfDetails = levelOfDetails;
    }

    /** @return true if the shape is empty, or it has fewer than 20 points and
     * its first and last points are closer than 100 (shifted) units on both axes.
     */
    public boolean  hasCapacity()
    {
        // Example: at level of detail 2, ends 400 or more apart on either axis already return
        // false.
        boolean result = true;
        if( m_nPoints != 0 )
        {
            int maxDist = 100 << m_levelOfDetails;
            if( m_nPoints >= 20 ||
                Math.abs( m_xPoints[ 0 ] - m_xPoints[ m_nPoints -1 ] ) >= maxDist ||
                    Math.abs( m_yPoints[ 0 ] - m_yPoints[ m_nPoints -1 ] ) >= maxDist )
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * startDist and endDist are path distances from the start in the chosen direction; an endDist
     * of zero or less keeps points up to the segment end. Room for all segment points is reserved
     * first: the first phase adds at most one interpolated point and the second resumes at that
     * same index, so at most segMx.m_nPoints points are added.
     */
    public void     addSegment(
        Segment segMx, boolean positiveDirection, int startDist, int endDist )
    {
        int     distFromStart = startDist,
                distFromEnd = endDist;
        int     ipoint,
                length;
        int     x = 0, y = 0;
        int     xprev, yprev;

        realloc( m_nPoints + segMx.m_nPoints );
        int istep = 0;
        // Skips whole pieces until startDist falls inside one, then adds the interpolated start
        // point. A distance past the last piece is clamped so the start lands on the last vertex.
        if( distFromStart > 0 )
        {
            for( ; istep < segMx.m_nPoints; istep++ )
            {
                if( positiveDirection )
                {   ipoint = istep;
                }
                else
                {   ipoint = segMx.m_nPoints -1 -istep;
                }
                xprev = x;
                yprev = y;
                x = segMx.m_xPoints[ ipoint ];
                y = segMx.m_yPoints[ ipoint ];
                if( istep > 0 )
                {
                    length = GeomUtils.pointToPointDistance(
                                xprev, yprev, x, y );
                    if( istep == segMx.m_nPoints -1 && distFromStart > length )
                    {
                        distFromStart = length;
                    }
                    if( distFromStart <= length )
                    {
                        x = xprev + ((x - xprev) * distFromStart / length);
                        y = yprev + ((y - yprev) * distFromStart / length);
                        distFromStart = 0;
                        addPointIfSignificant( x, y );
                        // istep is not advanced, so the second loop re-reads this piece's end
                        // vertex with the interpolated start as its previous point.
                        break;
                    }
                    else
                    {
                        distFromStart -= length;
                    }
                }
            }
        }

        // endDist counts from the segment start, so the part already skipped is subtracted:
        // startDist 30 and endDist 100 leave 70 after the start point.
        if( startDist > 0 && endDist > 0 )
        {
            distFromEnd -= startDist;
        }
        for( ; istep < segMx.m_nPoints; istep++ )
        {
            if( positiveDirection )
            {   ipoint = istep;
            }
            else
            {   ipoint = segMx.m_nPoints -1 -istep;
            }
            xprev = x;
            yprev = y;
            x = segMx.m_xPoints[ ipoint ];
            y = segMx.m_yPoints[ ipoint ];
            // istep 0 has no previous point; if the first loop did not run, x and y still hold 0
            // there.
            if( istep > 0 && distFromEnd > 0 )
            {
                length = GeomUtils.pointToPointDistance(
                            xprev, yprev, x, y );
                if( istep == segMx.m_nPoints -1 && distFromStart > length )
                {   distFromStart = length;
                }
                // Once the end falls inside a piece, the end point is interpolated and -1 marks it
                // reached, so the loop stops after adding it.
                if( distFromEnd > length )
                {
                    distFromEnd -= length;
                }
                else
                {
                    x = xprev + ((x - xprev) * distFromEnd / length);
                    y = yprev + ((y - yprev) * distFromEnd / length);
                    distFromEnd = -1;
                }
            }

            addPointIfSignificant( x, y );

            if( endDist > -1 && distFromEnd == -1 )
            {   break;
            }//if
        }// for
    }

    /** Adds the specified point, rounded to m_levelOfDetails, to this shape.
    * The previous point is dropped if it lies on one line with its predecessor
    * and the new point, or if the first two points nearly coincide.
    * @param x the x coordinate of the point to be added.
    *
    */
    private final void addPointIfSignificant( int x, int y )
    {
        int n;
        int roundFactor, xRounded, yRounded;

        // Rounds up to the next multiple of 2^m_levelOfDetails: at level 2, x 5 becomes (5+3)>>2 =
        // 2 and is stored as 8.
        roundFactor = (1 << m_levelOfDetails) -1;
        xRounded = ( x + roundFactor ) >> m_levelOfDetails;
        yRounded = ( y + roundFactor ) >> m_levelOfDetails;

        n = m_nPoints;
        if( n >= 2 )
        {
            // Stored points are already multiples of that power, so these shifts are exact.
            int xprev1 = m_xPoints[ n -1 ] >> m_levelOfDetails;
            int yprev1 = m_yPoints[ n -1 ] >> m_levelOfDetails;
            int xprev2 = m_xPoints[ n -2 ] >> m_levelOfDetails;
            int yprev2 = m_yPoints[ n -2 ] >> m_levelOfDetails;
            // When there are only two points and they lie within one rounded unit on each axis,
            // the new point replaces the second one.
            if( n == 2 && Math.abs( xprev1 - xprev2 ) <= 1 && Math.abs( yprev1 - yprev2 ) <= 1 )
            {
                n--;
                m_nPoints--;
            }
            else if((( xprev2 - xprev1 ) * ( yprev2 - yRounded )) ==
                    (( xprev2 - xRounded ) * ( yprev2 - yprev1 )) )
            {
                // Equal cross products mean the previous two points and the new one are collinear,
                // so the middle point is replaced. Example at level 0: (0,0) and (5,5) followed by
                // (10,10) give 50 on both sides and leave (0,0), (10,10). A new point equal to the
                // last one also matches and replaces it.
                n--;
                m_nPoints--;
            }
        }
        x = xRounded << m_levelOfDetails;
        y = yRounded << m_levelOfDetails;
        // Needs free capacity at index n, which addSegment reserves beforehand.
        m_xPoints[ n ] = x;
        m_yPoints[ n ] = y;
        m_nPoints++;
    }
}
