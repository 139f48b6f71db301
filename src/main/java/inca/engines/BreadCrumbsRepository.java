/*
 * Records the GPS track as a breadcrumb trail in the mixel coordinates from GeomUtils and lets a
 * map draw its most recent part. add converts each valid fix and drops fixes too close to the last
 * point. Gaps up to 100 units are filled with evenly spaced points, and longer jumps are stored as
 * they are. Points sit in 128-slot int chunks, with a Box per chunk grown around its points. A
 * tail iterator walks back from the newest point with a stride set by the zoom, and initImages
 * builds two static sets of 15 fading breadcrumb images for drawing.
 */
package inca.engines;

import bradavik.common.DeviceConst;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Images;
import bradavik.map.vector.Box;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.gps.GPSPacket;

import java.util.Vector;

public class BreadCrumbsRepository
{
    public static  Image[] m_tailImages1 = null;
    public static  Image[] m_tailImages2 = null;
    private static final int MIN_DIST = DeviceConst.DPI_FACTOR * 8 / 100; // 0.08 inch
    private static final int MIN_DIST_SQR = MIN_DIST * MIN_DIST;
    
    /**
     * A point index splits into a chunk number (index >> 7) and a slot (index & 127). For example,
     * index 300 is chunk 2, slot 44.
     */
    private static final int CHUNK_BITS = 7; 
    private static final int CHUNK_SIZE = 1 << CHUNK_BITS;
    private static final int CHUNK_MASK = CHUNK_SIZE - 1;
    
    Vector m_xPointChunks;
    Vector m_yPointChunks;
    Vector m_chunkBox;
    int m_numPoints;

    /**
     * Both are -1 until the first point, and they always hold the last stored point without the
     * route flag.
     */
    int m_xLast;
    int m_yLast;

    public BreadCrumbsRepository()
    {
        reset();
    }

    public void reset()
    {
        m_xPointChunks = new Vector();
        m_yPointChunks = new Vector();
        m_chunkBox = new Vector();
        m_numPoints = 0;
        m_xLast = -1;
        m_yLast = -1;
    }

   
    
    public static final void initImages() {
        if ( m_tailImages1 == null) {
            m_tailImages1 = new Image[15];
            m_tailImages2 = new Image[15];
            
            final int alphaStep = 4;
            
            m_tailImages1[0] = Images.getImage("/i/map/breadcrumb.png", true);
            m_tailImages2[0] = Images.getImage("/i/map/breadcrumb2.png", true);
            // The pixel arrays are faded in place, so each image fades from the previous one.
            // Image 1 keeps 96% of the original alpha and image 2 keeps about 96% × 92% ≈ 88%.
            int[] rgb1 = m_tailImages1[0].getRGB();
            int[] rgb2 = m_tailImages2[0].getRGB();
            for ( int i = 1 ; i < 15; ++i) {
                modifyAlpha(rgb1, -alphaStep*i);
                m_tailImages1[i] = 
                    Image.createImage(rgb1, m_tailImages1[0].getWidth()
                            , m_tailImages1[0].getHeight());
                modifyAlpha(rgb2, -alphaStep*i);
                m_tailImages2[i] = 
                    Image.createImage(rgb2, m_tailImages2[0].getWidth()
                            , m_tailImages2[0].getHeight());
            } 
        }
    }
    
    /**
     * Scales each pixel's alpha by (100 + deltaPercent) / 100 and leaves RGB unchanged. With -4,
     * an alpha of 255 becomes 244. The & 0xff after the shift removes sign extension from the top
     * byte.
     */
    private static final void modifyAlpha(int[] rgb, int deltaPercent) {
        int dif = deltaPercent + 100;
        for ( int ipixel = rgb.length -1; ipixel >= 0; --ipixel) {
            int a = ((rgb[ipixel] >> 24) & 0xff)  * dif / 100;
            rgb[ipixel] = (rgb[ipixel] & 0xffffff) + ((a & 0xff) << 24);
        }
    }
    
    public boolean hasBreadcrumbs()
    {
        return m_numPoints > 0;
    }
    
    private void doAddPoint( int x, int y, boolean isOnRoute )
    {
        int index = m_numPoints;
        int chunkIndex = index >> CHUNK_BITS;
        // Points are only appended, so a new chunk is needed exactly when the index enters the
        // chunk just past the last one.
        if (chunkIndex >= m_xPointChunks.size())
        {
            m_xPointChunks.addElement(new int[CHUNK_SIZE]);
            m_yPointChunks.addElement(new int[CHUNK_SIZE]);
            m_chunkBox.addElement(new Box());
        }
        
        // the top bit of x marks an on-route point
        int xWithFlag = isOnRoute ? (x | (1<<31)) : x;
        
        ((int[])m_xPointChunks.elementAt(chunkIndex))[index & CHUNK_MASK] = xWithFlag;
        ((int[])m_yPointChunks.elementAt(chunkIndex))[index & CHUNK_MASK] = y;
        ((Box)m_chunkBox.elementAt(chunkIndex)).expandBy(x, y);
        
        ++m_numPoints;
        m_xLast = x;
        m_yLast = y;        
    }

    private long m_tmpMixels = Long.MIN_VALUE;          // spare, tmp
    private int[] m_tmpGeo = new int[2];                // spare, tmp

    public void add( GPSPacket gpsPacket, boolean isOnRoute )
    {
        // Only packets with status 1 add points.
        if 
          ( gpsPacket!=null 
            && 
            gpsPacket.m_status == 1
          )
        {
            m_tmpMixels = GeomUtils.geoToMixelsMercator(gpsPacket.m_lat, gpsPacket.m_lon);
            int x = GeomUtils.GeoPair_getXOrLon(m_tmpMixels);
            int y = GeomUtils.GeoPair_getYOrLat(m_tmpMixels);
  
            if (m_numPoints == 0)
            {
                doAddPoint(x, y, isOnRoute);
            }
            else 
            {
                int dx = x - m_xLast;
                int dy = y - m_yLast;
                // Computed in long so the squares of large coordinate differences cannot overflow
                // int.
                long dsqr = (long)dx*dx + (long)dy*dy;
                if (dsqr  > 10000 ) // farther than 100 units: add without interpolating
                {
                     doAddPoint( x, y, isOnRoute );
                }
                else if (dsqr >= MIN_DIST_SQR)
                {
                    // Steps of MIN_DIST run along the direction of travel, counted on the axis
                    // with the larger step. For example, with MIN_DIST 10, dx 35 and dy 0, the
                    // step is (10, 0) and three points are added at +10, +20 and +30. Because each
                    // point moves m_xLast, the next fix is measured from +30.
                    double dist = Math.sqrt(dsqr);
                    int dxStep = (int)( (    MIN_DIST)*dx/dist ); 
                    int dyStep = (int)( (    MIN_DIST)*dy/dist ); 
                     
                    // Fill the gap from the last point with points spaced MIN_DIST apart
                    int stepsToGo = 0;
                    if (dxStep != 0 && Math.abs(dxStep) >= Math.abs(dyStep)) 
                        stepsToGo = Math.abs(dx/dxStep);
                    else if ( dyStep != 0) 
                        stepsToGo =Math.abs(dy/dyStep);
                    
                    for ( ; stepsToGo > 0; --stepsToGo) {
                        doAddPoint( m_xLast+dxStep, m_yLast+dyStep, isOnRoute );
                    }
                }
                // else closer than MIN_DIST to the last point: ignored
            }
        }
    }
    
    public BreadCrumbsTailIterator getNewTailIterator(int zoom, int tailSize)
    {
        return new BreadCrumbsTailIterator(this, zoom, tailSize);
    }
    
    public static final class BreadCrumbsTailIterator
    {
        BreadCrumbsRepository m_outer;
        
        private int m_step;
        private int m_iterIndex;
        private int m_pointIndex;
        private int m_maxResults;
        
        BreadCrumbsTailIterator( BreadCrumbsRepository outer, int zoom, int tailSize) 
        {
            m_outer = outer;
            // The stride is 2 to the power of zoom, and a negative zoom counts as stride 1.
            m_step = 1<<(zoom<0 ? 0 : zoom);
            m_iterIndex = -1;
            m_pointIndex = m_outer.m_numPoints;
            m_maxResults = tailSize;
            // The first position is m_numPoints minus the stride, which is the newest point only
            // when the stride is 1. For example, 10 points at zoom 2 visit indices 6 and 2.
            next(); 
        }

        public final int iterIndex()
        { 
            return m_iterIndex;
        }
        
        public final void next() 
        { 
            m_pointIndex -= m_step;
            ++m_iterIndex;   
        } 
        
        public final boolean finished() 
        { 
            // Callers must check this before reading a point, because a negative index would reach
            // outside the chunks.
            return m_pointIndex < 0 || m_iterIndex >= m_maxResults;
        }

        /**
         * Masks off the top bit that flags on-route points to get the stored x.
         */
        public final int getX() { 
            return ((int[])
                    m_outer.m_xPointChunks.elementAt(m_pointIndex>>CHUNK_BITS))
                    [m_pointIndex&CHUNK_MASK] & 0x7fffffff; 
        }
        public final int getY() { 
            return ((int[])
                    m_outer.m_yPointChunks.elementAt(m_pointIndex>>CHUNK_BITS))
                    [m_pointIndex&CHUNK_MASK]; 
        }
        public final boolean isOnRoute() {
            return (((int[])
                    m_outer.m_xPointChunks.elementAt(m_pointIndex>>CHUNK_BITS))
                    [m_pointIndex&CHUNK_MASK] & 0x80000000) != 0;
        }
    }
 }
