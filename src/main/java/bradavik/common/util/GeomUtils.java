/*
 * Integer-only geometry and map-coordinate helpers: distances, azimuths, angle differences,
 * projection and walking along polylines, and conversion between latitude/longitude and a Mercator
 * grid spanning 0 to 33554432 (2^25). Coordinate pairs travel as one long, with X or longitude in
 * the high 32 bits and Y or latitude in the low 32 bits, built by GeoPair_set and read by the
 * GeoPair_get methods. Long.MIN_VALUE marks an invalid pair. Square roots and trigonometric, log
 * and exp functions come from MathUtil. BoundingBox holds the extent of the valid packed positions
 * of a Vector of Location objects.
 */
package bradavik.common.util;

import bradavik.common.AppConstants;
import bradavik.common.location.Location;

import java.util.Vector;

public class GeomUtils
{
    /**
     * Returns the squared distance from a point to the segment. L is the dot product of (P1-P) and
     * (P1-P2). If L is negative, endpoint 1 is nearest; if L exceeds the squared length LL,
     * endpoint 2 is nearest; otherwise the result is cross product squared over LL. For example,
     * point (0,5) and segment (0,0)-(10,0) give L=0, LL=100, s=-50, and 2500/100=25.
     */
    public static final int pointToLineSqrDistance( int  xPoint, int yPoint
                                                  , int lx1, int ly1, int lx2, int ly2         )
    {
        long retval;
        // A zero-length segment is a single point, and dividing by LL would divide by zero.
        if( lx1==lx2 && ly1==ly2 )
        {
            long v1x=lx1-xPoint, v1y=ly1-yPoint;
            retval=v1x*v1x+v1y*v1y;
        }
        else
        {
            long L=(long)(ly1-yPoint)*(ly1-ly2)+(long)(lx1-xPoint)*(lx1-lx2);
            if( L < 0 )
            {
                long v1x=lx1-xPoint, v1y=ly1-yPoint;
                retval=v1x*v1x+v1y*v1y;
            }
            else
            {
                long LL=(long)(lx1-lx2)*(lx1-lx2)+(long)(ly1-ly2)*(ly1-ly2);
                if( L > LL )
                {
                    long v2x=lx2-xPoint, v2y=ly2-yPoint;
                    retval=v2x*v2x+v2y*v2y;
                }
                else
                {
                    long s=(long)(ly1-yPoint)*(lx2-lx1)-(long)(lx1-xPoint)*(ly2-ly1);
                    // Integer division truncates, so the result can be up to one below the exact
                    // squared distance.
                    retval=(s*s)/LL;
                }
            }
        }
        return (int) retval;
    }
    
    public static final long pointToPointSqrDistance( int x1, int y1, int x2, int y2 )
    {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    public static final int pointToPointDistance( int x1, int y1, int x2, int y2 )
    {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return MathUtil.sqrt( dx * dx + dy * dy );
    }
    
    public static final int calculateAzimuth( int startX, int startY, int endX, int endY )
    {
        return calculateAzimuth( endX - startX, endY - startY );
    }
    
    /**
     * Returns degrees in [0,360), measured from +Y, with +X at 90. When dy is 0, the sign of dx
     * picks 90 or 270, so (0,0) yields 90.
     */
    public static final int calculateAzimuth( int dx, int dy )
    {
      int res; 
        
      if( dy == 0 )
      {
              res = dx < 0 ? 270 : 90;
      }
      else
      {
              // The ratio is scaled by 100000 and clamped to the int range before it is passed to
              // MathUtil.atan.
              res=(int)Math.max( (long)-Integer.MAX_VALUE, Math.min( (long)Integer.MAX_VALUE, 100000L*dx/dy ) );
              res=MathUtil.atan(res);
              // The quadrant is fixed up here: dy<0 adds 180, and dy>0 with dx<0 adds 360 to a
              // negative angle.
              if( dy < 0 ) res+=180;
              else if( dx < 0 ) res+=360;
              if( res >= 360 ) res-=360;
      }
      return res;
    }
    
    /**
     * Returns the smaller unsigned gap, in [0,180] when both inputs are in [0,360). For example,
     * 350 and 10 give d=-340, which becomes 360-340=20.
     */
    public static final int absAngleDiff( int angle1, int angle2 )
    {
        int d=angle2-angle1;
        if( d < 0 )
            { if( d < -180 ) d=360+d; else d=-d; }
        else
            { if( d > 180 ) d=360-d; }
        return d;
    }
    
    /**
     * Returns the signed sweep from angle1 to angle2 folded into [0,360). For example, 350 to 10
     * gives 20, and 10 to 350 gives 340.
     */
    public static final int angleDiff( int angle1, int angle2 )
    {
        int d=angle2-angle1;
        return (d<0) ? 360+d : d;
    }
    
    /**
     * Returns the distance from endpoint 1 to the foot of the perpendicular, clamped to [0,
     * segment length]. For example, point (3,4) on (0,0)-(10,0) gives L=30, n=10, and (30+5)/10=3.
     * A zero-length segment returns 0.
     */
    public static final int projectPointOntoLine( int xPoint, int yPoint, int lx1, int ly1, int lx2, int ly2 )
    {
        int ret=0;
        if( lx1!=lx2 || ly1!=ly2 )
        {
            int L=(lx1-lx2)*(lx1-xPoint)+(ly1-ly2)*(ly1-yPoint);

            if( L < 0 ) 
                ret=0;
            else
            {
                long LL=pointToPointSqrDistance(lx1,ly1,lx2,ly2);
                // L/n reaches the length n when L is at least LL=n², so the segment length is
                // returned.
                if( LL <= L )
                    ret=MathUtil.sqrt( LL );
                else
                    {
                       int n=MathUtil.sqrt(LL);
                       ret=(L+n/2)/n;
                    }    
            }
        }
        return ret;
    }
    
    /**
     * Sums segment lengths from the start vertex (index 0 forward, the last index backward) while
     * the sum is at most distance. The result is the index of the vertex that ends the segment
     * containing distance. With x at 0,10,20,30 and distance 15, the result is 2. If distance
     * passes the end, the result is the negated total length, for example -30 for 40.
     */
    public static final int distanceOnPolyline( int[] xPoints, int[] yPoints, int pointsN, int distance, boolean forward )
    {
        int distOnLn=0;
        int ind=0;
        {
            int inc,first,last;
            
            if( forward )
                { inc=1; last=pointsN-1; first=0; }
                else
                { inc=-1; first=pointsN-1; last=0; }
            
            for( ind=first ; ind!=last && distance >= distOnLn ; ind+=inc )
                distOnLn+=pointToPointDistance( xPoints[ind],yPoints[ind], xPoints[ind+inc],yPoints[ind+inc] );
        }
        int res;
        if( distance > distOnLn ) res=-distOnLn;
        else
        {
            res=ind;
            if( forward )
            {
                // A negative distance, or a single point, leaves ind at the start, so the result
                // is moved one vertex inward.
                if( res==0 ) res++;
            }
            else
                if( res==pointsN-1 ) res--;
        }    
        return res;
    }
    
    /**
     * Packs grid X in the high half and Y in the low half, clamped to [0, 33554432].
     */
    public static final long geoToMixelsMercator( int latitude, int longitude )
    {
        // The area over the North and South pole are not included.
        // Longitude is in range from -180 (exclusive) to 180, latitude
        // is in range from -85.05112877980658 to 85.05112877980658.

        // x=(longitude+180)*(WW/360), y=(1-(1/pi)*ln(tan((LATITUDE*pi)/360+pi/4)))*WW/2;
        int  x=(int)((932068L*longitude+500000L*(longitude < 0 ? -1 : 1))/1000000L/10L);
        // Each fixed-point division adds half the divisor with the value's sign, so it rounds half
        // away from zero. The steps follow the y formula above, through MathUtil.tan and
        // MathUtil.ln.
        long temp=((17453292519L*latitude+500000L*(latitude<0 ? -1 : 1))/1000000L>>1)+785398163397L;
        temp=((5000L+temp)/10000L*5729577951L+5000L)/10000L;
        temp=MathUtil.ln( MathUtil.tan( (int)((temp+500000L*(temp<0 ? -1 : 1))/1000000L) ) );
        temp=(57295779L*temp+500000L*(temp<0 ? -1 : 1))/1000000L;
        int  y=(int)((temp/116L*335171550L+1550000000L*(temp<0 ? -1 : 1))/100000000L/31L);
        // 16777216 = 2^24 
        x+=16777216;
        // Shifting by 2^24 centres longitude 0 and the equator on the grid. y is flipped so that
        // positive latitudes get smaller y.
        y=16777216-y;
        return GeoPair_setMixels(x, y);
    }

    /**
     * The low half is masked, so y is read as unsigned.
     */
    public static final long mixelsToGeoMercator( long XY )
    {
        return mixelsToGeoMercator( XY >> 32, XY & 0xFFFFFFFFL );
    }

    /**
     * Reverses geoToMixelsMercator: it recentres, flips y, divides out the x scale with rounding
     * (466034 is half of 932068), and inverts the y mapping through exp and atan2. Longitude is
     * packed high and latitude low.
     */
    public static final long mixelsToGeoMercator( long x, long y )
    {
        y=-(y-16777216L);
        x=(x-16777216);
        
        int longitude=(int)((1000000L*x+466034*(x < 0 ? -1 : 1))/932068L)*10;
        
        y=(1000000L*y+466034*(y < 0 ? -1 : 1))/932068L*10;
        y=1570796L-((long)MathUtil.atan2( (int)MathUtil.exp( -(17453292519L*y/100000000L/100L)*1000000L/1000000L )/100 )<<1);
        
        int latitude=(int)(57295779L*y/1000000L);
        return GeoPair_set(longitude, latitude);
    }

    /**
     * The arithmetic shift plus the cast restores a signed value. GeoPair_set(1,-1) is
     * 0x00000001FFFFFFFF, which reads back as 1 and -1.
     */
    public static final int GeoPair_getXOrLon( long XY )
    {
        return (int)(XY>>32 & 0xFFFFFFFFL);
    }

    public static final int GeoPair_getYOrLat( long XY )
    {
        return (int)(XY & 0xFFFFFFFFL);
    }

    /**
     * Long.MIN_VALUE equals GeoPair_set(Integer.MIN_VALUE, 0), so that one pair always reads as
     * invalid.
     */
    public static final boolean GeoPair_isValid( long XY )
    {
        return XY != Long.MIN_VALUE;
    }

    public static final long GeoPair_set( int xOrLon, int yOrLat )
    {
        long x=xOrLon;
        long y=yOrLat;
        // Masking keeps a negative y from filling the high half with sign bits.
        x=0xFFFFFFFFL & x;
        y=0xFFFFFFFFL & y;
        return( (x<<32) | y );
    }
    public static final long GeoPair_setMixels(  long mixels ) 
    {
        return( GeoPair_setMixels( GeoPair_getXOrLon(mixels), GeoPair_getYOrLat(mixels) ));
    }
    
    /**
     * Clamps a top-left corner so that a window of mapMixW by mapMixH stays inside the grid. For
     * example, x=33554000 with w=1000 becomes 33553432.
     */
    public static final long GeoPair_setTopLeftMixels( int xOrLon, int yOrLat, int mapMixW, int mapMixH )
    {
        int lxOrLon = xOrLon < 0 ? 0 : xOrLon;
        int lyOrLat = yOrLat < 0 ? 0 : yOrLat;
        if( lxOrLon > 33554432 - mapMixW )
            lxOrLon = 33554432 - mapMixW;
        if( lyOrLat > 33554432 - mapMixH )
            lyOrLat = 33554432 - mapMixH;
        return GeoPair_set(lxOrLon, lyOrLat);
    }

    public static final long GeoPair_setMixels( int xOrLon, int yOrLat )
    {
        int lxOrLon = getNormalizedMixel(xOrLon);
        int lyOrLat = getNormalizedMixel(yOrLat);

        return (GeoPair_set(lxOrLon, lyOrLat));
    }

    /**
     * The upper bound 33554432 is itself allowed.
     */
    private static final int getNormalizedMixel(int mixel)
    {
        int nMixel = mixel;
        if(nMixel > 33554432)
            nMixel = 33554432;
        if(nMixel < 0)
            nMixel = 0;
        return nMixel;
    }

        
    /**
     * Shifting by zoomLevel turns mixels into pixels, and shifting by 8-TILE_SUB_DIV_FACTOR more
     * gives tiles of 2^(8-TILE_SUB_DIV_FACTOR) pixels.
     */
    public static int getTileXorYfromMixels(long xORy, int zoomLevel)
    {
      return ((int)(xORy>>(zoomLevel + 8 - AppConstants.TILE_SUB_DIV_FACTOR)));
    }

    /**
     * One pixel covers 2^zoomLevel mixels at this zoom level, offset from the packed top-left
     * corner. The result is clamped to the grid.
     */
    public static long pixelToMixel(int xp, int yp, int zoomLevel, long topLeft)
    {
      int xm = (xp << zoomLevel) + GeoPair_getXOrLon(topLeft);
      int ym = (yp << zoomLevel) + GeoPair_getYOrLat(topLeft);
      return (GeoPair_setMixels(xm, ym));
    }

    public static long mixelToPixel(int xm, int ym, int zoomLevel, long topLeft)
    {
      // The arithmetic shift below keeps points left of or above topLeft negative. The result is
      // packed in GeoPair_set layout.
      int xp = xm - (int)((topLeft >> 32) & ((1l << 32) - 1));
      int yp = ym - (int)(topLeft & ((1l << 32) - 1));
      return 
      ((((long)(xp >> zoomLevel)) & ((1l << 32) - 1)) << 32) | (((long)(yp >> zoomLevel)) & ((1l << 32) - 1));
    }
    
    public static final int getApproxDistanceMeters(Location loc1, Location loc2)
    {
        return getApproxDistanceMeters(loc1.m_latitude, loc1.m_longitude, loc2.m_latitude, loc2.m_longitude);
    }

    /**
     * Flat-earth approximation: the latitude difference is scaled by 69.1, and the longitude
     * difference is also scaled by MathUtil.cos at the mid latitude. The two are then combined by
     * Pythagoras and rescaled to metres.
     */
    public static final int getApproxDistanceMeters( int latitude1, int longitude1, int latitude2, int longitude2 ) 
    {
        {
            long x,y,xx,yy,dist;
            int xyDiv;
            int xyMul;
            int midLat;
            
            // The shift halves the sum, rounding toward negative infinity.
            midLat=(latitude1+latitude2)>>1;

            x=(latitude2-latitude1);
            y=(longitude2-longitude1);
            
            // Protection from overflow
            if( x > 13347861124247142L || y > 13347861124247142L )
            { x/=1000; y/=1000; }
            x*=691; x/=10;
            y*=691; y=y*MathUtil.cos(midLat)/1000000000L;

            if( x<0 ) x=-x;
            if( y<0 ) y=-y;

            // Large components are divided by 1000 before squaring so that xx+yy stays in long
            // range. xyMul falls from 1000000 to 1000 to make up for this, so both branches scale
            // the result by the same 1/1000000.
            if( x > 1000000 || y > 1000000 )
            { xyDiv=1000; xyMul=1000; }
            else
            { xyDiv=1; xyMul=1000000; }

            xx=x/xyDiv*(x/xyDiv);
            yy=y/xyDiv*(y/xyDiv);

            dist=MathUtil.sqrt( xx+yy );

            return( (int)(1609344L*dist/1000L/xyMul) );
        }
    }

    /**
     * Each element must be a Location. Elements whose m_xyMixels is invalid are skipped. top is
     * the smallest y, because y grows southward. With no valid elements, the box is inverted: top
     * and left are MAX_VALUE, and bottom and right are MIN_VALUE.
     */
    public static final BoundingBox getUnitedBoundingBoxMixels(Vector locs)
    {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        int left = Integer.MAX_VALUE;
        int right =  Integer.MIN_VALUE;
        int sz = locs.size();
        for( int k = 0; k < sz; k++ )
        {
            Location loc = (Location)locs.elementAt(k);
            if(GeoPair_isValid(loc.m_xyMixels) )
            {
                int yTemp = GeoPair_getYOrLat(loc.m_xyMixels);
                int xTemp = GeoPair_getXOrLon(loc.m_xyMixels);
                if (yTemp < top)
                    top = yTemp;
                if(yTemp > bottom)
                    bottom = yTemp;
                if(xTemp < left)
                    left = xTemp;
                if(xTemp > right)
                    right = xTemp;
            }
        }
        return new BoundingBox(top,bottom,left,right);
    }

    /**
     * Holds mixel bounds. All fields default to Integer.MIN_VALUE, and they keep that value when
     * the copy constructor gets null.
     */
    public static class BoundingBox {
        public int m_top = Integer.MIN_VALUE;
        public int m_bottom = Integer.MIN_VALUE;
        public int m_left = Integer.MIN_VALUE;
        public int m_right = Integer.MIN_VALUE;
        
        public BoundingBox(int top, int bottom, int left, int right) {
            m_top = top;
            m_bottom = bottom;
            m_left = left;
            m_right = right;
        }
        
        public BoundingBox(BoundingBox mapBoundingBox) {
            if (mapBoundingBox != null) {
                m_top = mapBoundingBox.m_top;
                m_bottom = mapBoundingBox.m_bottom;
                m_left = mapBoundingBox.m_left;
                m_right = mapBoundingBox.m_right;
            }
        }

        public String toString() {
            return "top= " + m_top + " bottom= " + m_bottom + " left= " + m_left + " right= " + m_right;
        }
    }
}
