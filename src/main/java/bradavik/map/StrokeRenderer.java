/*
 * Draws polylines into a raster, one style layer at a time, and returns the result as an image.
 * startNewImage must come first: it sizes a working raster larger than the output by a margin on
 * every side and fixes the world corner and scale. Each setStyle commits the previous layer into
 * the output buffer and clears the Blender raster for the next one; addPoints then strokes
 * world-coordinate points into it through ScanDraw. getImage commits the last layer, builds the
 * image unless nothing was drawn, and clears all state.
 */
package bradavik.map;

import bradavik.map.vector.Points;

import com.sun.lwuit.Image;

public class StrokeRenderer
{
    ScanDraw        m_scanDraw;
    Blender         m_blender;

    /**
     * Holds output pixels at the required size, without margins; it is null outside
     * startNewImage..getImage, which isInitialized reports.
     */
    int[]           m_rgbTmp;
    /**
     * Stays true until a committed layer writes a pixel; getImage then returns null.
     */
    boolean         m_rgbTmpIsEmpty;

    int             m_requiredPixWidth,       //-- size of image to be returned
                    m_requiredPixHeight;

    int             m_pixWidth,             //-- size of temp image + margins
                    m_pixHeight;
    int             m_pixMargin;            //-- margins cut off when the layer is committed

    int             m_scaleFactor,          //-- scaling and position to add lines
                    m_cornerX,
                    m_cornerY;

    int             m_color,                // style
                    m_pixLineWidth,
                    m_styleAlpha;

    public StrokeRenderer()
    {
        reset();
    }

    /**
     * Blender and ScanDraw are created once and reused across images until freeMem drops them.
     * startNewImage calls this so both exist before setStyle and addPoints use them.
     */
    private final void lazyInit()
    {
        if( m_blender==null )
        {   m_blender = new Blender();
            m_scanDraw = new ScanDraw( m_blender );
        }
    }

    public void    freeMem()
    {
        m_blender = null;
        m_scanDraw = null;
    }

    /**
     * -1 marks every size, position and style value as unset; a line width of -1 also makes
     * commitLayer do nothing.
     */
    private void reset()
    {
        m_rgbTmp = null;
        m_rgbTmpIsEmpty = true;
        m_requiredPixWidth = -1;
        m_requiredPixHeight = -1;

        m_pixWidth = -1;
        m_pixHeight = -1;
        m_pixMargin = -1;

        m_scaleFactor = -1;
        m_cornerX  = -1;
        m_cornerY = -1;

        m_color   = -1;
        m_pixLineWidth = -1;
        m_styleAlpha = -1;
    }

    public boolean isInitialized()
    {   return (m_rgbTmp != null);
    }

    public void startNewImage(
        int pixWidth, int pixHeight,
        int scaleFactor,
        int centerX, int centerY,
        int marginHint
        )
    {
        lazyInit();

        m_requiredPixWidth = pixWidth;
        m_requiredPixHeight = pixHeight;

        m_scaleFactor = scaleFactor;

        m_pixMargin = marginHint;
        m_pixWidth = m_requiredPixWidth + m_pixMargin + m_pixMargin;
        m_pixHeight = m_requiredPixHeight + m_pixMargin + m_pixMargin;

        // One pixel spans 2^scaleFactor world units, so the corner lies half the working size back
        // from the center. Example: pixWidth 200, margin 10 and scaleFactor 3 give a working width
        // of 220 and m_cornerX = centerX - 880.
        m_cornerX = centerX -(( m_pixWidth >>1 ) <<m_scaleFactor );
        m_cornerY = centerY -(( m_pixHeight >>1 ) <<m_scaleFactor );

        // The style is cleared so that the first setStyle finds no layer to commit.
        m_color   = -1;
        m_pixLineWidth = -1;
        m_styleAlpha = -1;

        m_rgbTmp = new int[ m_requiredPixWidth *m_requiredPixHeight];
        m_rgbTmpIsEmpty = true;
    }

    /**
     * Copies the blender raster into m_rgbTmp without the margin: the blender index starts past
     * m_pixMargin full rows and skips m_pixMargin pixels at both ends of each row. Only the low 8
     * bits of a blender pixel are read as coverage. Zero coverage keeps what earlier layers wrote;
     * any other coverage overwrites the pixel with the style color at that alpha.
     */
    private void  commitLayer()
    {
        if(( m_pixLineWidth != -1 ) && ( m_rgbTmp != null ))
        {
            int[] blenderRGB = m_blender.getRaster();
            int argbBlender = 0;

            int pRGB = 0;
            int pBlenderRGB = m_pixWidth *m_pixMargin;
            int sizeRGB = m_rgbTmp.length;
            while( pRGB < sizeRGB )
            {
                pBlenderRGB += m_pixMargin;
                for( int ipixel = 0; ipixel < m_requiredPixWidth; ipixel++ )
                {
                    int blenderPixelAlpha = blenderRGB[ pBlenderRGB ] &255;
                    if( blenderPixelAlpha ==0 )
                    {   ;
                    }
                    else
                    {   if( m_styleAlpha < 255 )
                            blenderPixelAlpha =( m_styleAlpha *blenderPixelAlpha ) >>8;
                        argbBlender = ( blenderPixelAlpha <<24 ) +m_color;
                        m_rgbTmp[ pRGB ] = argbBlender;
                        m_rgbTmpIsEmpty = false;
                    }
                    pRGB++;
                    pBlenderRGB++;
                }
                pBlenderRGB += m_pixMargin;
            }

            // Marks the layer as committed so a second call does nothing.
            m_pixLineWidth = -1;
        }
    }

    /**
     * Requires startNewImage first, since it resets the Blender raster to the working size set
     * there.
     */
    public void setStyle( int color, int lineWidth, int styleAlpha )
    {
        commitLayer();

        m_color = color;
        m_pixLineWidth = lineWidth;
        m_styleAlpha = styleAlpha;
        m_blender.resetRaster( m_pixWidth, m_pixHeight, false );
        m_scanDraw.setRaster( m_blender );
        m_scanDraw.beReady();
        m_scanDraw.setStrokeMode( m_pixLineWidth, 255, 0x00FF00FF );

        m_scanDraw.checkBorder( false );
    }

    public Image getImage()
    {
        commitLayer();

        Image image = m_rgbTmpIsEmpty ? null : Image.createImage( m_rgbTmp, m_requiredPixWidth, m_requiredPixHeight );
        reset();

        return image;
    }

    /**
     * Each world point is offset from the corner and divided by 2^scaleFactor, rounding up: an
     * offset of 17 at scale 3 gives (17+7)>>3 = 3. The pixel coordinate is doubled before it goes
     * to ScanDraw, and the last point is flagged as the stroke's end.
     */
    public void addPoints( Points points, boolean withArrow )
    {
        m_scanDraw.startStroke( true );

        int roundFactor = (1 << m_scaleFactor) -1,
            tmpX, tmpY;
        for( int i = 0; i < points.m_nPoints; i++ )
        {
            tmpX = (( points.m_xPoints[ i ] -m_cornerX +roundFactor ) >>m_scaleFactor );
            tmpY = (( points.m_yPoints[ i ] -m_cornerY +roundFactor ) >>m_scaleFactor );

            m_scanDraw.moveStroke(
                    tmpX <<1,
                    tmpY <<1,
                    (i==points.m_nPoints -1) );
        }

        if( withArrow )
        {   int ofs = (m_pixLineWidth <<1) + ((m_pixLineWidth +1) >>1);
            m_scanDraw.endArrow( ofs, ofs );
        }
        else
        {   m_scanDraw.endStroke();
        }
    }
}
