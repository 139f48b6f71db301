/*
 * Holds one position on a map segment's polyline. The position is measured from the start of a
 * link, or from the last vertex when the link ID is negative, and records its world point, the
 * line piece holding it, the distance to the destination and a direction vector scaled to length
 * 100. setSlice places the position a path distance along the polyline. setNormal instead finds a
 * point about a straight-line distance from the link start and keeps only the direction toward it.
 * Both, like copy, clear the raster point to -1, which setRasterPoint later fills.
 */
package bradavik.map;

import bradavik.common.util.MathUtil;

import com.sun.lwuit.Image;

/**
 *
 *  object: positions on segment
 */

public final class SegSlicer
{
    int             m_linkID;
    /**
     * Index of the line piece holding the position, counted from whichever end the link direction
     * starts at; setSlice counts only the pieces it has fully passed.
     */
    int             m_lnIndex;
    int             m_wDistance;            // distance of the position from the start of its line piece
    public int      m_wX0, m_wY0;           // world position
    public int      m_dxNormal,             // direction  normal  *100
                    m_dyNormal;

    /**
     * setSlice sets this to max(wLinkD2D, 0) minus max(wDistOnLink, 0); reset sets it to -1.
     */
    int             m_wDistToDest;          // road distance to destinations

    /**
     * setSlice, setNormal and copy set both to -1; they stay -1 until setRasterPoint stores a
     * raster position.
     */
    int             m_rX0, m_rY0;           // raster, without ofset

    /**
     * setSlice and setNormal clear this before setting bit 0x10000000 and, in setNormal only, bit
     * 0x20000000.
     */
    int             m_flags;

    int             m_rdLabelDx,
                    m_rdLabelDy,
                    m_rdLabelRefId;

    int             m_drsFirst,             //-- drs slice on link
                    m_drsSecond;

    int             m_iconWidth,
                    m_iconHeight;

    int             m_rdLabelOffset;
    Image m_speedCamImage;


    public SegSlicer()
    {   m_speedCamImage = null;
    }

    public void reset()
    {
        m_linkID = 0;
        m_lnIndex = 0;
        m_wDistance = 0;
        m_wDistToDest = -1;
        m_flags = 0;
        m_rdLabelOffset = -1;
    }

    /**
     * Copies position, index, flags, drs slice, icon size, label offset and normal, but not
     * m_rdLabelDx, m_rdLabelDy, m_rdLabelRefId or m_speedCamImage. The raster point is reset to -1
     * rather than copied, so it must be set again for the copy.
     */
    void copy( SegSlicer orig )
    {
        m_linkID =              orig.m_linkID;
        m_lnIndex =             orig.m_lnIndex;
        m_wDistance =           orig.m_wDistance;
        m_wDistToDest =         orig.m_wDistToDest;
        m_wX0 =                 orig.m_wX0;
        m_wY0 =                 orig.m_wY0;
        m_flags =               orig.m_flags;
        m_rY0 =                 -1;
        m_rX0 =                 -1;
        m_drsFirst =            orig.m_drsFirst;
        m_drsSecond =           orig.m_drsSecond;
        m_iconWidth =           orig.m_iconWidth;
        m_iconHeight =          orig.m_iconHeight;

        m_rdLabelOffset =       orig.m_rdLabelOffset;

        m_dxNormal =            orig.m_dxNormal;
        m_dyNormal =            orig.m_dyNormal;
    }

    /**
     * Walks the polyline piece by piece, subtracting each piece length from wDistOnLink until the
     * remainder reaches zero or the last piece is reached. It then interpolates the point inside
     * that piece and takes the piece's direction as the normal. With a one-point segment the loop
     * does not run and the position is that point.
     */
    public final void setSlice(
        int wDistOnLink, int wLinkD2D,
        int linkID,
        MapSegment segment )
    {
        int dx, dy;

        m_linkID = linkID;
        m_lnIndex =  0;
        m_wDistance = 0;
        m_flags = 0;
        // Example: wLinkD2D 500 and wDistOnLink 120 give 380; a negative wLinkD2D counts as 0.
        m_wDistToDest =  wLinkD2D <= 0 ?  0 : wLinkD2D;
        m_wDistToDest -= wDistOnLink > 0 ? wDistOnLink : 0;

        int n = segment.m_nPoints - 1;
        int ix, inc;
        // A negative link ID runs against the stored point order, starting from the last point.
        if( linkID<0 )
        {   ix = n;
            inc = -1;
        }
        else
        {   ix = 0;
            inc = 1;
        }
        int xa, ya, dd, s;
        xa = ya = dx = dy = 0;
        int xNew, yNew;
        int x0Delta = 0, y0Delta = 0;
        dx = 0;
        dy = 0;
        dd = 1;
        s = wDistOnLink;
        m_wX0 = segment.m_xPoints[ix];
        m_wY0 = segment.m_yPoints[ix];
        m_rY0 = -1;
        m_rX0 = -1;
        xa = m_wX0;
        ya = m_wY0;
        while( (n--) > 0 )
        {
            ix += inc;
            xNew = segment.m_xPoints[ix];
            yNew = segment.m_yPoints[ix];

            dx = xNew - xa;
            dy = yNew  -ya;
            dd = MathUtil.sqrt( dx*dx + dy*dy );
            s -= dd;
            // dd + s is how far into the current piece the position lies: with 70 left and a piece
            // of length 100, s becomes -30 and m_wDistance 70, so the point moves 70/100 of the
            // way along the piece. On the last piece the loop stops even if s is still positive.
            if ( s<=0 || n==0 )
            {   m_wDistance = dd + s;
                // A zero or negative m_wDistance keeps the piece start, and a zero-length piece
                // (dd 0) is skipped so there is no division by zero.
                if ( m_wDistance <= 0 )
                {   ;
                }
                else if ( dd > 0 )
                {   x0Delta = m_wDistance * dx / dd;
                    y0Delta = m_wDistance * dy / dd;
                    xa += x0Delta;
                    ya += y0Delta;
                }
                break;
            }
            xa = xNew;
            ya = yNew;
            m_lnIndex++;
        }
        // position lies at the end of the last line piece
        if ( n<=0 && x0Delta<=0 && y0Delta<=0 )
            m_flags |= 0x10000000;

        m_wX0 = xa;
        m_wY0 = ya;

        // With no piece direction (a one-point segment or a zero-length last piece), the normal
        // falls back to (0, 100).
        if( dx ==0 && dy ==0 )
        {   dy = 1;
        }

        // Axis-aligned directions get exactly plus or minus 100; others are scaled by 100/dd, so
        // dx 30 and dy 40 with dd 50 give (60, 80).
        int normalLength = 100;
        {   if ( dy == 0 )
            {   m_dxNormal = dx > 0 ? +normalLength : -normalLength;
                m_dyNormal = 0;
            }
            else if ( dx == 0 )
            {   m_dxNormal = 0;
                m_dyNormal = dy > 0 ? +normalLength : -normalLength;
            }
            else
            {   m_dxNormal = dx *normalLength / dd;
                m_dyNormal = dy *normalLength / dd;
            }
        }
    }

    /*

    finds the point about nDist away from the start of the link
    and sets the normal direction towards it

    */
    final void setNormal( int nDist, int linkID, MapSegment pSeg)
    {
        m_linkID = linkID;
        m_lnIndex =  0;
        m_wDistance = 0;
        m_flags = 0;

        // Distances are compared squared, so the loop needs no square roots; the +5 below lets a
        // vertex barely past nDist still count as inside.
        int nDistLimitSqr = nDist *nDist;
        int ix, inc;
        // Stays true while every visited vertex lies within nDist of the start point, measured as
        // a straight line, not along the path.
        boolean undershoot = true;

        int n = pSeg.m_nPoints - 1;
        if( linkID<0 )
        {   ix = n;
            inc = -1;
        }
        else
        {   ix = 0;
            inc = 1;
        }
        int dx = 0, dy = 0, dd;

        m_wX0 = pSeg.m_xPoints[ix];
        m_wY0 = pSeg.m_yPoints[ix];
        m_rY0 = -1;
        m_rX0 = -1;
        int xa = m_wX0;
        int ya = m_wY0;
        int xb = xa,  yb = ya;  //last known point

        int xz, yz, r2;
        while( undershoot )
        {
            if ((n--) <= 0)
            {   break;
            }
            ix += inc;
            xz = pSeg.m_xPoints[ix];
            yz = pSeg.m_yPoints[ix];

            dx = xz - m_wX0;
            dy = yz - m_wY0;
            // At the first vertex beyond nDist, the search narrows to the span between the last
            // inside vertex and this one.
            if ((dx*dx + dy*dy) > nDistLimitSqr + 5)
            {   undershoot = false;
                xa = xb;
                ya = yb;

                // halve the step from the last point until it lies inside the distance
                dx = xz - xa;
                dy = yz - ya;
                // Each pass halves the step from xa toward the outside vertex, trying 1/2, 1/4,
                // 1/8 of the span until a candidate falls strictly inside. If the step shrinks to
                // zero, xb ends at xa itself.
                while ( dx!=0 || dy!=0 )
                {   dx /= 2;
                    dy /= 2;
                    xb = ( xa + dx);
                    yb = ( ya + dy);
                    r2 = (xb - m_wX0) *(xb - m_wX0) + (yb - m_wY0) *(yb - m_wY0);
                    if( r2 < nDistLimitSqr )
                    {   break;
                    }
                }
            }
            else
            {   xb = xz;
                yb = yz;
            }
        }

        xz = xb;
        yz = yb;
        dx = xz - m_wX0;
        dy = yz - m_wY0;
        dd = MathUtil.sqrt( dx*dx + dy*dy );
        // A point short of nDist is stretched along its direction to length nDist. When the
        // crossing was found, bit 0x10000000 is set, and bit 0x20000000 as well if the point lies
        // under half the distance. Example: nDist 40 and a point (6, 8) from the start with dd 10
        // give 0x30000000 and direction (24, 32). If the whole link lies inside, no bit is set.
        if ( dd < nDist )
        {   if ( !undershoot )
            {   m_flags  |= 0x10000000;
                if( dd < nDist >>1 )
                {   m_flags |= 0x20000000;
                }
            }
            // A found point equal to the start gives no direction, so (0, 1) is used and the
            // normal becomes (0, 100).
            if( dd <= 0 )
            {   dx = 0;
                dy = 1;
            }
            else
            {   dx = dx *nDist / dd;
                dy = dy *nDist / dd;
            }
            dd = nDist;
        }

        int normalLength = 100;
        {   if ( dy == 0 )
            {   m_dxNormal = dx > 0 ? +normalLength : -normalLength;
                m_dyNormal = 0;
            }
            else if ( dx == 0 )
            {   m_dxNormal = 0;
                m_dyNormal = dy > 0 ? +normalLength : -normalLength;
            }
            else
            {   m_dxNormal = dx *normalLength / dd;
                m_dyNormal = dy *normalLength / dd;
            }
        }
    }

    /**
     * Stores the raster position that setSlice, setNormal and copy leave at -1.
     */
    final void setRasterPoint(
        int xp, int yp )
    {
        m_rX0 =  xp;
        m_rY0 = yp;
    }
}
