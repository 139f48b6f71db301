package bradavik.map;

import bradavik.common.util.MathUtil;

/**
 * Builds the outline of a thick polyline as edges passed to ScanDraw.addEdge. Points are scaled by
 * 8 on entry. Left edges are always passed with 512 and right edges with 768. The expected order
 * is init, openStroke, moveTo for each further point, then closeStroke or closeArrow.
 */
final class ScanStroke
{
    private int		m_lnLength;		// length of the current segment (x 8)
    private int		m_xP1;			// previous point on line (x 8)
    private int		m_yP1;			// previous point on line (x 8)
    private int		m_xP2;			// current point on line  (x 8)
    private int		m_yP2;			// current point on line  (x 8)
    private int		m_dlx;			// x half-width offset perpendicular to the current segment
    private int		m_dly;			// y half-width offset perpendicular to the current segment
    private int		m_x1L;			// start x of the left edge  of the current segment
    private int		m_x1R;			// start x of the right edge of the current segment
    private int		m_x2L;			// end x of the left edge  of the current segment
    private int		m_x2R;			// end x of the right edge of the current segment
    private int		m_y1L;			// start y of the left edge  of the current segment
    private int		m_y1R;			// start y of the right edge of the current segment
    private int		m_y2L;			// end y of the left edge  of the current segment
    private int		m_y2R;			// end y of the right edge of the current segment
    private int		m_xReturn;		// results of calcWidth and intersect
    private int		m_yReturn;

    int				m_nPoints;
    int				m_strokeWidth;	// the stroke width (x 16)

    /**
     * Count of nearly straight points skipped since the last join; it never exceeds 2.
     */
    private int		m_straightSkip;
    /**
     * Cross value of the last emitted join; only its sign is compared.
     */
    private int		m_cross;

    private ScanDraw	m_pScanDraw;

    ScanStroke(ScanDraw pScanDraw)
    {
        m_pScanDraw = pScanDraw;
        m_strokeWidth = 0;
        m_nPoints = 0;
    }

    /**
     * Width is stored times 16 and is at least 1. A width of 1 gives 15 rather than 16, while 3
     * gives 48.
     */
    final void setWidth(int width)
    {
        if (width <= 1)
            width = 1;
        m_strokeWidth = width << 4;
        if (width <= 1)
            m_strokeWidth--;
    }

    final boolean init(int x1,int y1)
    {
        m_nPoints = 0;
        m_xP1 = x1 << 3;
        m_yP1 = y1 << 3;
        return true;
    }

    final boolean moveTo(int x,int y,boolean isLast)
    {
        int sx=x << 3;
        int sy=y << 3;
        int dx1=m_xP2-m_xP1;
        int dy1=m_yP2-m_yP1;
        int dx2=sx-m_xP2;
        int dy2=sy-m_yP2;
        int lnLength;
        // Lengths are in x8 units and always even. Example: a step of 3 by 4 pixels is dx=24,
        // dy=32, giving sqrt(144+256)=20, doubled to 40.
        lnLength=MathUtil.sqrt((dx2*dx2 >> 2)+(dy2*dy2 >> 2)) << 1;
        if (lnLength <= 16)
            {
            updateLastPoint(sx,sy);
            return true;
            }

        boolean fwdOrient;
        // A non-negative dot product means a turn of at most 90 degrees. A sharper turn always
        // takes the intersection path below.
        if (dx1*dx2+dy1*dy2>=0)
            fwdOrient=true;
        else
            fwdOrient=false;

// if both segments together are short, just move the current point.

        final int MAX_LENGTH=112;

        // 112 is 14 pixels in x8 units.
        if (m_lnLength+lnLength<=MAX_LENGTH)
            {
            updateLastPoint(sx,sy);
            return true;
            }

// if either segment is short, merge this segment with the previous.

        int shortPointLimit=28;

        if (lnLength<=shortPointLimit || m_lnLength<=shortPointLimit)
            {
            // combinePoint may move m_xP2/m_yP2 and change m_lnLength, so the directions and the
            // orientation are recomputed from them. A result of -1 means one merged part would be
            // no longer than 28.
            lnLength=combinePoint(sx,sy,lnLength,shortPointLimit,fwdOrient);

            if (lnLength<=0)
                {
                updateLastPoint(sx,sy);
                return true;
                }
            dx1=m_xP2-m_xP1;
            dy1=m_yP2-m_yP1;
            dx2=sx-m_xP2;
            dy2=sy-m_yP2;
            if (dx1*dx2+dy1*dy2>=0)
                fwdOrient=true;
            else
                fwdOrient=false;
            }

        // m_lnLength is above 16 here. openStroke only starts a stroke at 32 or more,
        // updateLastPoint only stores lengths above 16, and combinePoint only stores lengths above
        // minLength.
        int ndx1 = (dx1 << 5) / m_lnLength;
        int ndy1 = (dy1 << 5) / m_lnLength;
        int ndx2 = (dx2 << 5) / lnLength;
        int ndy2 = (dy2 << 5) / lnLength;

        // Both directions are normalised to length 32, so |cross| is about 1024 times the sine of
        // the bend. Perpendicular segments give 32*32 = 1024, so 25 is about 1.4 degrees, 500
        // about 29 and 750 about 47.
        int cross=ndx2*ndy1-ndx1*ndy2;

        int across;
        if (cross<0)
            across=-cross;
        else
            across=cross;

        boolean skipLine=false;
        boolean intersect=false;
        boolean forceRound=false;
        boolean noIntersection=false;

        if (fwdOrient)
			{
/*
 * the cross product gives the bend between the two segments meeting
 * at this point; a straight continuation is skipped.
 */
			if (across==0)
				skipLine=true;
			else if (across<25)
				{
/*
 * nearly straight: skip up to two short points in a row as long as
 * the bend keeps the direction of the previous one.
 */
				if (m_straightSkip<2 && lnLength<(m_strokeWidth << 1) &&
					m_cross*cross>=0)
					{
					// The skipped point is folded into the previous segment by updateLastPoint
					// below. m_cross holds the sign of the last emitted join, so a bend turning
					// the other way is never skipped.
					skipLine=true;
					m_straightSkip++;
					}
				}
			else if (across>500)
				intersect=true;
			}
        else
            {
            intersect=true;
            if (across<750)
                forceRound=true;
            // A reversing segment no longer than the stroke width is dropped, and false reports
            // that the point was not used. Only the last point still moves the end.
            if (lnLength<=m_strokeWidth) // drop this segment
                {
                if (!isLast)
                    return false;
                updateLastPoint(sx,sy);
                return true;
                }
            }

/*
 * if either the current or the last segment is not longer than
 * shortPointLimit, only move the current point without adding a join.
 */
        boolean complexLine;
        if (!skipLine && lnLength>shortPointLimit && m_lnLength>shortPointLimit)
            complexLine=true;
        else
            complexLine=false;

        if (!complexLine)
            {
            updateLastPoint(sx,sy);
            return true;
            }

        int dlx2,dly2;
        calcWidth(dx2,dy2,lnLength,false);

        dlx2=m_xReturn;
        dly2=m_yReturn;

        int x1L=m_xP2+dlx2,x1R=m_xP2-dlx2;
        int y1L=m_yP2+dly2,y1R=m_yP2-dly2;
        int x2L=sx+dlx2,x2R=sx-dlx2;
        int y2L=sy+dly2,y2R=sy-dly2;
        int dmx,dmy;

/*
 * calculate dmx and dmy, the offset of the bevel point from the
 * current point.
 */
        if (cross>0)
            {
            dmx=x2L-m_x2L;
            dmy=y2L-m_y2L;
            }
        else
            {
            dmx=x2R-m_x2R;
            dmy=y2R-m_y2R;
            }
        // This block replaces the dmx/dmy set above whenever no intersection point is wanted. The
        // bevel offset is the average of the previous and new half-width offsets, which points
        // along the bisector of the corner.
        if (!intersect || !forceRound)
            {
            dmx=m_dlx+dlx2;
            dmx>>=1;
            dmy=m_dly+dly2;
            dmy>>=1;
/*
 * if the bevel is shorter than half the stroke width, stretch it to
 * that length, + 1 to account for rounding.
 */
            int dmr2,adx,ady;

            adx=dmx*dmx;
            ady=dmy*dmy;
            dmr2=adx+ady;

            int swidth=(m_strokeWidth >> 1)+1;

            swidth*=swidth;
            if (swidth>dmr2)
                {
                dmr2++;

                int round=dmr2 >> 1;

                dmx*=swidth;
                dmx+=round;
                dmx/=dmr2;
                dmy*=swidth;
                dmy+=round;
                dmy/=dmr2;
                }

            // When one segment is axis-aligned, one of its offset components is zero. The bevel
            // then copies the other component from that segment and pushes its own free component
            // out by 8, one pixel. A zero component counts as negative and becomes -8.
            if (m_dly!=0 && dly2!=0)
                {
                if (m_dlx==0 || dlx2==0)
                    {
                    if (m_dlx==0)
                        dmy=m_dly;
                    else
                        dmy=dly2;
                    if (dmx>0)
                        dmx+=8;
                    else
                        dmx-=8;
                    }
                }
            else
                {
                if (m_dly==0)
                    dmx=m_dlx;
                else
                    dmx=dlx2;
                if (dmy>0)
                    dmy+=8;
                else
                    dmy-=8;
                }
            }

            // This runs for every join. The sign of cross picks which side gets the bevel or
            // intersection point, and which side keeps its full previous end and is bridged across
            // the corner.
            if (cross>0)
                {
                if (forceRound)
                    {
                    if (intersect(x1L,y1L,x2L,y2L,true))
                        {
                        x1L=m_xReturn;
                        y1L=m_yReturn;
                        }
                    else
                        noIntersection=true;
                    }
                else
                    {
                    x1L=m_xP2+dmx;
                    y1L=m_yP2+dmy;
                    // 250 corresponds to a bend of about 14 degrees.
                    if (across>250 && lnLength<=m_strokeWidth)
                        {
/*
 * for a short segment with a sharp bend, end the segment at the bevel
 * point when that point lies farther away than the segment's end.
 */
                        if (dmx*dmx+dmy*dmy>lnLength*lnLength)
                            {
                            x2L=x1L;
                            y2L=y1L;
                            }
                        }
                    }
                if (noIntersection)
                    {
                    // No crossing was found, so the previous left edge is emitted to its full end
                    // and a separate edge flagged 8704 links it to the new start.
                    m_pScanDraw.addEdge(m_x1L,m_y1L,m_x2L,m_y2L,512);
                    m_pScanDraw.addEdge(m_x2L,m_y2L,x1L,y1L,8704);
                    }
                else
                    m_pScanDraw.addEdge(m_x1L,m_y1L,x1L,y1L,512);
/*
 * without a join the opposite side ends at the bevel point; with a join
 * the previous edge is closed and connected to the new start point.
 */
                if (!intersect)
                    {
                    x1R=m_xP2-dmx;
                    y1R=m_yP2-dmy;
                    m_pScanDraw.addEdge(m_x1R,m_y1R,x1R,y1R,768);
                    }
                else
                    {
                    m_pScanDraw.addEdge(m_x1R,m_y1R,m_x2R,m_y2R,768);
                    // When checkLength accepts the gap between the old end and the new start, the
                    // gap is bridged through an extra point. That point lies near the gap's
                    // midpoint, shifted perpendicular to the gap by about a quarter of its length,
                    // less 32 before the final halving. Otherwise a single straight edge closes
                    // it.
                    if (m_pScanDraw.checkLength(m_x2R,m_y2R,x1R,y1R,49))
                        {
                        int dmx2=m_y2R-y1R+1;
                        dmx2>>=1;
                        if (dmx2<0)
                            dmx2+=32;
                        else
                            dmx2-=32;
                        dmx2+=m_x2R+x1R;
                        dmx2>>=1;
                        int dmy2=x1R-m_x2R+1;
                        dmy2>>=1;
                        if (dmy2<0)
                            dmy2+=32;
                        else
                            dmy2-=32;
                        dmy2+=m_y2R+y1R;
                        dmy2>>=1;

                        m_pScanDraw.addEdge(m_x2R,m_y2R,dmx2,dmy2,768);
                        m_pScanDraw.addEdge(dmx2,dmy2,x1R,y1R,768);
                        }
                    else
                        m_pScanDraw.addEdge(m_x2R,m_y2R,x1R,y1R,768);
                    }
                }
            else
                {
                if (forceRound)
                    {
                    if (intersect(x1R,y1R,x2R,y2R,false))
                        {
                        x1R=m_xReturn;
                        y1R=m_yReturn;
                        }
                    else
                        noIntersection=true;
                    }
                else
                    {
                    x1R=m_xP2-dmx;
                    y1R=m_yP2-dmy;
                    if (across>250 && lnLength<=m_strokeWidth)
                        {
/*
 * for a short segment with a sharp bend, end the segment at the bevel
 * point when that point lies farther away than the segment's end.
 */
                        if (dmx*dmx+dmy*dmy>lnLength*lnLength)
                            {
                            x2R=x1R;
                            y2R=y1R;
                            }
                        }
                    }
                if (noIntersection)
                    {
                    m_pScanDraw.addEdge(m_x1R,m_y1R,m_x2R,m_y2R,768);
                    m_pScanDraw.addEdge(m_x2R,m_y2R,x1R,y1R,8960);
                    }
                else
                    m_pScanDraw.addEdge(m_x1R,m_y1R,x1R,y1R,768);
                if (!intersect)
                    {
                    x1L=m_xP2+dmx;
                    y1L=m_yP2+dmy;
                    m_pScanDraw.addEdge(m_x1L,m_y1L,x1L,y1L,512);
                    }
                else
                    {
                    m_pScanDraw.addEdge(m_x1L,m_y1L,m_x2L,m_y2L,512);
                    if (m_pScanDraw.checkLength(m_x2L,m_y2L,x1L,y1L,49))
                        {
                        // This mirrors the right-side bridge with the perpendicular turned the
                        // other way, and the fixed reduction here is 16.
                        int dmx2=y1L-m_y2L+1;
                        dmx2>>=1;
                        if (dmx2<0)
                            dmx2+=16;
                        else
                            dmx2-=16;

                        dmx2+=m_x2L+x1L;
                        dmx2>>=1;

                        int dmy2=m_x2L-x1L+1;
                        dmy2>>=1;
                        if (dmy2<0)
                            dmy2+=16;
                        else
                            dmy2-=16;

                        dmy2+=m_y2L+y1L;
                        dmy2>>=1;

                        m_pScanDraw.addEdge(m_x2L,m_y2L,dmx2,dmy2,512);
                        m_pScanDraw.addEdge(dmx2,dmy2,x1L,y1L,512);
                        }
                    else
                        m_pScanDraw.addEdge(m_x2L,m_y2L,x1L,y1L,512);
                    }
                }
            // The state moves on only after all edges are emitted, because the edges above read
            // the previous segment's points from these fields.
            m_dlx=dlx2;
            m_dly=dly2;

            m_xP1=m_xP2;	// line point 2 -> line point 1
            m_yP1=m_yP2;
            m_xP2=sx;		// new point -> line point 2
            m_yP2=sy;

            // The joined points become the new segment's start and the full offsets at the new
            // point its end, so the next join or closing cap continues from them.
            m_x1L=x1L; m_y1L=y1L;
            m_x2L=x2L; m_y2L=y2L;
            m_x1R=x1R; m_y1R=y1R;
            m_x2R=x2R; m_y2R=y2R;

            m_lnLength=lnLength;
            m_cross=cross;

            m_nPoints++;
            m_straightSkip=0;
            return true;

    }

    private void calcWidth(int dx,int dy,int len,boolean setVariables)
    {
        // The offset is strokeWidth times the unit normal (dy,-dx)/len. It is rounded away from
        // zero by 1 on axis-aligned segments and by 8 otherwise, then halved. Example: width 48 on
        // a horizontal segment of 80 gives -48, then -49, then -25 after the arithmetic shift.
        int dlx=((m_strokeWidth*dy)/len);
        int dly=-((m_strokeWidth*dx)/len);

        int add=1;
        if (dlx!=0 && dly!=0)
            add=8;
//
// round the offsets away from zero.

        if (dlx<0)
            dlx-=add;
        else if (dlx>0)
            dlx+=add;

        if (dly<0)
            dly-=add;
        else if (dly>0)
            dly+=add;

        m_xReturn = (dlx >>1);
        m_yReturn = (dly >>1);

        // Only the end points change, so the current edges keep their start and are stretched to
        // the new end.
        if (setVariables)
        {
            m_dlx=m_xReturn;
            m_dly=m_yReturn;

            m_x2L=m_xP2+m_dlx;
            m_x2R=m_xP2-m_dlx;

            m_y2L=m_yP2+m_dly;
            m_y2R=m_yP2-m_dly;
        }
    }

    /**
     * A point within 16 units of m_xP1 is ignored. Otherwise the current segment is extended to it
     * and only its end points are recomputed.
     */
    private void updateLastPoint(int x,int y)
    {
        int dx,dy;

        dx=x-m_xP1;
        dy=y-m_yP1;

        int lnLength = MathUtil.sqrt((dx*dx >>2)+(dy*dy >>2)) << 1;

        if (lnLength>16)
        {
            m_lnLength=lnLength;
            m_xP2=x; m_yP2=y;
            calcWidth(dx,dy,lnLength,true);
        }
    }

    /**
     * Moves the shared point m_xP2/m_yP2 to lengthen the shorter segment, and returns the new
     * length from it to (x,y). On -1, m_xP2/m_yP2 are restored and m_lnLength is left unchanged.
     */
    private int combinePoint(int x,int y,int lnLength,int minLength,boolean fwdOrient)
    {
        int xP2=m_xP2,yP2=m_yP2;
        int retVal;
        int dx,dy,adx,ady;

// if this line is not longer than the previous line, move the end of the
// previous line towards this one, keeping it on the line.

        if (lnLength<=m_lnLength)
        {
            final int MOVE_BACK=20;

            int move=MOVE_BACK;

            dx=x-m_xP2; dy=y-m_yP2;

            if (dx>=0)
                adx=dx;
            else
                adx=-dx;
            if (dy>=0)
                ady=dy;
            else
                ady=-dy;

            // The 20-unit step goes along the major axis, and the minor axis gets a rounded
            // proportional share to keep the slope. Example: dx=40, dy=20 becomes dx=60,
            // dy=20+(20*20+4)/40=30.
            if (adx>=ady)
            {
                dx+=dx>=0 ? move : -move;
                move=ady*move+4;
                move/=adx;
                dy+=dy>=0 ? move : -move;
            }
            else
            {
                dy+=dy >=0 ? move : -move;
                move=adx*move+4;
                move/=ady;
                dx+=dx >=0 ? move : -move;
            }

            m_xP2=x-dx; m_yP2=y-dy;

            final int MOVE_OUT=17;

// don't move anything if the length of the last segment is not larger than
// minLength*2.

            if (fwdOrient && m_lnLength>minLength << 1)
            {
                // This shortens the previous segment by 17 along its major axis. Unlike the step
                // above, the minor share is truncated rather than rounded.
                move=MOVE_OUT;
                dx=m_xP2-m_xP1; dy=m_yP2-m_yP1;
                if (dx>=0)
                    adx=dx;
                else
                    adx=-dx;
                if (dy>=0)
                    ady=dy;
                else
                    ady=-dy;

                if (adx>=ady)
                {
                    dx+=dx>=0 ? -move : move;
                    move=ady*move;
                    move/=adx;
                    dy+=dy>=0 ? -move : move;
                }
                else
                {
                    dy+=dy>=0 ? -move : move;
                    move=adx*move;
                    move/=ady;
                    dx+=dx>=0 ? -move : move;
                }

                m_xP2=m_xP1+dx; m_yP2=m_yP1+dy;
            }
        }
        else
        {
    // do the opposite if this line is longer.

            int move=20;

            dx=m_xP2-m_xP1; dy=m_yP2-m_yP1;

            if (dx>=0)
                adx=dx;
            else
                adx=-dx;
            if (dy>=0)
                ady=dy;
            else
                ady=-dy;

            if (adx>=ady)
            {
                dx+=dx>=0 ? move : -move;
                move=ady*move+4;
                move/=adx;
                dy+=dy>=0 ? move : -move;
            }
            else
            {
                dy+=dy >=0 ? move : -move;
                move=adx*move+4;
                move/=ady;
                dx+=dx>=0 ? move : -move;
            }

            // Here the previous segment is the shorter one, so the shared point is pushed 20 units
            // further from m_xP1 along it.
            m_xP2=m_xP1+dx; m_yP2=m_yP1+dy;

            final int MOVE_OUT=17;

            if (fwdOrient && lnLength>minLength << 1)
            {
                move=MOVE_OUT;
                dx=x-m_xP2; dy=y-m_yP2;
                if (dx>=0)
                    adx=dx;
                else
                    adx=-dx;
                if (dy>=0)
                    ady=dy;
                else
                    ady=-dy;

                if (adx>=ady)
                {
                    dx+=dx>=0 ? -move : move;
                    move=ady*move;
                    move/=adx;
                    dy+=dy>=0 ? -move : move;
                }
                else
                {
                    dy+=dy>=0 ? -move : move;
                    move=adx*move;
                    move/=ady;
                    dx+=dx>=0 ? -move : move;
                }

                m_xP2=x-dx; m_yP2=y-dy;
            }
        }

        dx=x-m_xP2; dy=y-m_yP2;

        retVal = MathUtil.sqrt((dx*dx >>2)+(dy*dy >>2)) << 1;

        dx=m_xP2-m_xP1;
        dy=m_yP2-m_yP1;

        int len = MathUtil.sqrt((dx*dx >>2)+(dy*dy >>2)) << 1;

        // Both resulting segments must be longer than minLength before the previous segment's
        // length and end offsets are stored.
        if (len>minLength && retVal>minLength)
        {
            m_lnLength=len;

            calcWidth(dx,dy,len,true);
        }
        else
        {

// a segment is now too short: move the previous point back to where
// we started and return -1.

            m_xP2=xP2; m_yP2=yP2;
            retVal=-1;
        }
        return retVal;
    }

    private boolean intersect(int ax,int ay,int bx,int by,boolean isLeft)
    {
        int a0,a2;
        int b0,b2;
        int c0,c2;

        int x0,y0,x1,y1,x2,y2,x3,y3;

        boolean bIntersect=true;	// true if there is an intersection

        int shift=2;
        // Dropping two bits keeps the products of coordinates below within int range.
        if (isLeft)
        {
            x0=m_x1L >> shift; y0=m_y1L >> shift;
            x1=m_x2L >> shift; y1=m_y2L >> shift;
        }
        else
        {
            x0=m_x1R >> shift; y0=m_y1R >> shift;
            x1=m_x2R >> shift; y1=m_y2R >> shift;
        }

        x2=ax >> shift; y2=ay >> shift;
        x3=bx >> shift; y3=by >> shift;

        a0=y0-y1;
        b0=x1-x0;
        c0=-(x0*a0+y0*b0);

        a2=y2-y3;
        b2=x3-x2;
        c2=-(x2*a2+y2*b2);

//
// determine the signs of the endpoints with respect to the other line

        int s2=a0*x2+b0*y2+c0;
        int s3=a0*x3+b0*y3+c0;

        // An exact zero counts as not positive, so an end lying on the other line is treated as
        // being on the negative side.
        if ((s2>0)==(s3>0))
            bIntersect=false;

// check the other half

        if (bIntersect)
        {
//
// determine the signs of the endpoints with respect to the other line
// return value of false means no intersection.

            int s0=a2*x0+b2*y0+c2;
            int s1=a2*x1+b2*y1+c2;

            if ((s0>0)==(s1>0))
                bIntersect=false;
        }

        if (bIntersect)
        {
// find the intersection point, returned in m_xReturn and m_yReturn.

            a2=y2-y3;
            b2=x3-x2;
            c2=-(x2*a2+y2*b2);

            long ans,ina,ouz,inb;

            ina=(1 << 30);
            inb=a0*b2-a2*b0;
            // The sign tests above reject parallel lines, because both ends of a parallel segment
            // give the same sign, so inb is never zero here. The inputs were shifted right by 2,
            // and dividing by 2^30 then shifting by 28 multiplies the result back by 4, so it
            // comes out in the same x8 units as the stroke points.
            ans=(ina/inb);
            ouz=ans*(c2*b0-c0*b2);
            ouz+=0x8000;
            ouz>>=28;
            m_xReturn=(int)ouz;

            inb=a0*b2-a2*b0;
            ans=(ina/inb);
            ouz=ans*(c0*a2-c2*a0);
            ouz+=0x8000;
            ouz>>=28;
            m_yReturn=(int)ouz;
        }
        return bIntersect;
    }

    /**
     * Must follow init. The stroke starts only when the point lies at least 32 units from the
     * start point. On false nothing is emitted and m_xP1/m_yP1 are kept.
     */
    final boolean openStroke(int x,int y,boolean isLast)
    {
        m_cross = 0;
        m_straightSkip = 0;

        boolean add = false;
//
        int sx=x << 3;
        int sy=y << 3;

        int dx=sx-m_xP1;
        int dy=sy-m_yP1;

        int lnLength = MathUtil.sqrt((dx*dx >> 2)+(dy*dy >> 2)) << 1;

        m_lnLength=lnLength;

// the stroke is only started when the first segment is long enough.

        if (m_lnLength>=32)
        {
            m_nPoints++;
            m_yP2=sy; m_xP2=sx;

            calcWidth(dx,dy,m_lnLength,true);

    // start points of the left and right edges, and the start cap.

            m_x1L=m_xP1+m_dlx;
            m_x1R=m_xP1-m_dlx;

            m_y1L=m_yP1+m_dly;
            m_y1R=m_yP1-m_dly;

            add = true;
            // A wide enough start gets a three-edge rounded cap; otherwise one flat edge closes
            // it.
            if (m_pScanDraw.checkLength(m_x1L,m_y1L,m_x1R,m_y1R,25))
                addRoundStart();
            else
                m_pScanDraw.addEdge(m_x1L,m_y1L,m_x1R,m_y1R,4864);
        }
        return add;
    }

    /**
     * Halving, negating and rotating the offset puts both cap points half an offset behind m_xP1
     * along the line, one on each side.
     */
    private final void addRoundStart()
    {
        // add the round part, with the left and right points on either side
        // of the slope of the line.

        int dlx=-(m_dlx/2);
        int dly=-(m_dly/2);

        int x1R=(m_xP1+dlx)-(dly);
        int y1R=(m_yP1+dly)+(dlx);

        int x1L=(m_xP1-dlx)-(dly);
        int y1L=(m_yP1-dly)+(dlx);

        m_pScanDraw.addEdge(m_x1L,m_y1L,x1L,y1L,4864);
        m_pScanDraw.addEdge(m_x1R,m_y1R,x1R,y1R,4608);
        m_pScanDraw.addEdge(x1L,y1L,x1R,y1R,4864);
    }

    final void closeStroke()
    {
        if (m_lnLength<=0)
            return;

        int ddx=m_x2L-m_x2R;
        int ddy=m_y2L-m_y2R;

        m_pScanDraw.addEdge(m_x1L,m_y1L,m_x2L,m_y2L,512);
        m_pScanDraw.addEdge(m_x1R,m_y1R,m_x2R,m_y2R,768);
//
// if the end is wide enough, add the round part, with the left and right
// points on either side of the slope of the line.

        if (m_pScanDraw.checkLength(m_x2L,m_y2L,m_x2R,m_y2R,25))
        {
            int dlx=m_dlx/2;
            int dly=m_dly/2;

            // The cap points lie half an offset beyond m_xP2 along the last segment, one on each
            // side.
            int x2R=m_xP2+dlx-dly;
            int y2R=m_yP2+dly+dlx;

            int x2L=m_xP2-dlx-dly;
            int y2L=m_yP2-dly+dlx;

            m_pScanDraw.addEdge(m_x2L,m_y2L,x2R,y2R,4608);
            m_pScanDraw.addEdge(m_x2R,m_y2R,x2L,y2L,4864);
            m_pScanDraw.addEdge(x2R,y2R,x2L,y2L,4608);
        }
        else
            m_pScanDraw.addEdge(m_x2L,m_y2L,m_x2R,m_y2R,4608);
    }

    /**
     * Ends the stroke with an arrow head instead of a cap. Width and height are scaled by 16 as in
     * setWidth. The tip lies height<<4 past m_xP2. With v3dActive on a mostly vertical segment, a
     * third more is added, e.g. height 6 gives 96+32=128.
     */
    final void closeArrow(int width,int height,boolean v3dActive)
    {
        if (m_lnLength<=0)
            return;

        int lheight=height << 4;
        int lwidth=width << 4;

        m_pScanDraw.addEdge(m_x1L,m_y1L,m_x2L,m_y2L,512);
        m_pScanDraw.addEdge(m_x1R,m_y1R,m_x2R,m_y2R,768);

        int dx1=m_xP2-m_xP1;
        int dy1=m_yP2-m_yP1;

        int newLen=m_lnLength+lheight;

        if (v3dActive)
        {
            int dxx,dyy;
            if (dx1<0)
                dxx=-dx1;
            else
                dxx=dx1;
            if (dy1<0)
                dyy=-dy1;
            else
                dyy=dy1;

            if (dyy>dxx)
                {
                dxx=lheight;
                dxx/=3;
                newLen+=dxx;
                }
         }

//
// this is the tip of the arrow head.

        int xPa=m_xP1+(newLen*dx1)/m_lnLength;
        int yPa=m_yP1+(newLen*dy1)/m_lnLength;


// calculate the points to the left and the right of the baseline of
// the arrow head.

        int dlx2=(+dy1*lwidth/m_lnLength+1) >>1;
        int dly2=(-dx1*lwidth/m_lnLength+1) >>1;

        int xP2a=m_xP2+dlx2;
        int yP2a=m_yP2+dly2;

        m_pScanDraw.addEdge(m_x2L,m_y2L,xP2a,yP2a,512);
        m_pScanDraw.addEdge(xP2a,yP2a,xPa,yPa,512);

        xP2a=m_xP2-dlx2;
        yP2a=m_yP2-dly2;

        m_pScanDraw.addEdge(m_x2R,m_y2R,xP2a,yP2a,768);
        m_pScanDraw.addEdge(xP2a,yP2a,xPa,yPa,768);
    }
}
