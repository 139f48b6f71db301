package bradavik.common.tile;

import bradavik.common.AppConstants;
import bradavik.common.location.Location;
import bradavik.common.map.AMapObject;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.plaf.UIManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A map object placed inside a tile; its pixel offset is relative to the tile's top-left corner.
 */
public class MapObjectLocation extends AMapObject 
{
    private static String AVATAR_BORDER_IMAGE_NAME_PREFIX = "border";
    private static String AVATAR_BORDER_IMAGE_NAME_SEPERATOR = "_";
    
	protected Location m_loc = null;
	public TileID m_tileID = null;
	
    /**
     * Long.MIN_VALUE means not yet set; it stays so when there is no location.
     */
    public long m_xyMixels = Long.MIN_VALUE;		// long xy in which the object is located
	
	public MapObjectLocation(byte aType, Location aLoc, TileID aTileID)
	{
		super(aType);
		m_loc = aLoc;
		m_tileID = aTileID;
		
		setRenderingData();
	}

    /**
     * The type starts at -1 and is replaced by the byte that read takes from the stream.
     */
    public MapObjectLocation(DataInputStream dis, TileData aTileData)
            throws IOException {
        super((byte) -1);
        m_tileID = aTileData;
        read(dis);
        setRenderingData();
    }
    
	/**
	 * Converts the location's mixel position into a pixel offset within the tile.
	 */
	protected void setRenderingData() {
		
        if (m_loc != null) 
        	{
        	
            int locX = GeomUtils.GeoPair_getXOrLon(m_loc.m_xyMixels);
            int locY = GeomUtils.GeoPair_getYOrLat(m_loc.m_xyMixels);
            m_xyMixels = GeomUtils.GeoPair_setMixels(locX, locY);
            
            // A tile is TILE_SZ_PIX pixels wide and each pixel spans 2^zoom mixels; with a
            // 256-pixel tile at zoom 2 that is 1024 mixels.
            int tileWidthMixels = (AppConstants.TILE_SZ_PIX << m_tileID.m_idZoomLevel);
            int refPointX = (m_tileID.m_idX * tileWidthMixels);
            int refPointY = (m_tileID.m_idY * tileWidthMixels);
            
            // remember that we get here a left corner for a tile,
            // the loc offset is [0-tileSize] or a bit more
            
            long xyMixels = GeomUtils.GeoPair_setMixels(refPointX, refPointY);
            
            // Shifting by the zoom level turns mixels into pixels; for example, 600 mixels right
            // of the tile edge at zoom 2 gives pixel 150.
            m_pixelOffset = GeomUtils.GeoPair_set(
            		(locX - GeomUtils.GeoPair_getXOrLon(xyMixels))>>m_tileID.m_idZoomLevel,
            		(locY - GeomUtils.GeoPair_getYOrLat(xyMixels))>>m_tileID.m_idZoomLevel);
        }
    }

	
	/**
	 * The type byte always comes first, and only type 110 carries a location payload; read must
	 * stay symmetric with this.
	 */
	public void write(DataOutputStream dout) throws IOException 
    {
        dout.writeByte(m_type);
        switch (m_type)
        {
            case 110:
            	m_loc.write(dout, true);
            	break;
 
            default:
                break;
        }
	}

	
	public void read(DataInputStream dis) throws IOException {
		
		m_type = dis.readByte();
        switch (m_type)
        {
            case 110:
                m_loc = new Location(dis);
                break;

            default:
            	break;
        }
	}
	
	public Location getLoc() {
		return m_loc;
	}


	
	public String toString()
	{
		String res = "MapObject type is " + m_type;
		
		if (m_loc != null)
			res += (" and its m_loc type is " + m_loc.m_type);
		
		return res;
	}
	
	/**
	 * Two MapObjectLocation objects compare by location only; if either location is null the
	 * result is false.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if  (obj instanceof MapObjectLocation) 
		{
			MapObjectLocation mapObj = (MapObjectLocation)obj;
			
			// if objects are of type location then compare them,
			if (mapObj != null && 
					m_loc != null &&
					mapObj.getLoc() != null)
				result = m_loc.equals(mapObj.getLoc());
		}
		else
			result = super.equals(obj);
		
		return result;
	}
	
	  /**
     * Returns this map object's pixel square distance from given x,y coordinate.
     * It converts mixel to pixel to query the distance.
     * 
     * @param aXFocus
     * @param aYFocus
     * @return the square of the pixel distance
     */
    public int getPixelSquareDistance(int aXFocus, int aYFocus, int aZoomLevel, long aTopLeftXY) {
    	long xyPix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_xyMixels),
												 GeomUtils.GeoPair_getYOrLat(m_xyMixels),
												 aZoomLevel,
												 aTopLeftXY);
        int x2 = GeomUtils.GeoPair_getXOrLon(xyPix);
        int y2 = GeomUtils.GeoPair_getYOrLat(xyPix);
        // Masking off the sign bit keeps an overflowed sum from coming out negative; for example,
        // dx 3 and dy 4 give 25.
        return 0x7FFFFFFF & ((aXFocus - x2) * (aXFocus - x2) + (aYFocus - y2) * (aYFocus - y2));
    }

    
    
    /**
     * Needs a non-null m_loc; type 22 locations that are not bubbles draw as avatar pins.
     */
    public void paint(Graphics gr, byte aContext) 
    {
    	boolean isAvatarImage = false;
        isAvatarImage = (m_loc.m_type == 22	&& !m_loc.isBubbleLoc());
        
        if (isAvatarImage)
        {	
        	byte repType = m_loc.getRepType();
            // With rep type 60 or 64, the plain icon is drawn instead of the avatar.
            if (repType == 60 || repType == 64)
                // in these states the plain icon is drawn instead of the avatar
            	isAvatarImage = false;
        }
        
        if (isAvatarImage)
        	drawAvatarPin(gr, aContext);
        else
        {
	        Image icon = m_loc.getIcon(true, aContext);
	        drawImageInTile(gr, icon);
        }    
    }
    
    /**
     * This function is for drawing images that are centered
     * and not with top left corner. It calculating the top left points
     * related to the image and to the 'm_pixelOffset' that holds 
     * the centered point.
     * If you using a image which has a top left corner, just use 
     * drawImage(Image i, x, y) .
     * @param gr graphic object to paint to.
     * @param img the image that we need to draw
     */
	protected void drawImageInTile(Graphics gr, Image img) {
		
		if (img != null )
		{
			// Nothing is drawn until the pixel offset has been set.
			if (m_pixelOffset != Long.MIN_VALUE)
			{
		        int x = GeomUtils.GeoPair_getXOrLon(m_pixelOffset);
		        int y = GeomUtils.GeoPair_getYOrLat(m_pixelOffset);
		        
		        // we have to fix the left upper corner, because the method 
		        // drawImage will put the pixel offset at the left corner
		        x-=(img.getWidth() >> 1);
				// Centres the image on the offset; a 20x10 image at (100,50) is drawn at (90,45).
				y-=(img.getHeight() >> 1);
				
		        gr.drawImage(img, x, y);
			}
		}
	}

    /**
     * Draws the avatar inside a border image, with the pin tip at the pixel offset; the border is
     * built once per icon size and cached.
     */
    private void drawAvatarPin(Graphics gr, byte aContext) {
        if (m_pixelOffset != Long.MIN_VALUE) {
        	
        	// get the border image
        	String avatarPinStyleName = m_loc.getIconStyleName();

        	// in case the loc has no avatar style what so ever.
        	if (avatarPinStyleName != null)
            {
        		int x = GeomUtils.GeoPair_getXOrLon(m_pixelOffset);
                int y = GeomUtils.GeoPair_getYOrLat(m_pixelOffset);
                
                Image fgImage = m_loc.getIcon(true, (byte) 1);
                if (fgImage != null)
                {
	                // get the style for the bg image and its data
	        		int fgImgW = fgImage.getWidth();
	            	int fgImgH = fgImage.getHeight();
	            	
	            	// The cache key is built from the foreground size alone; a 32x40 icon uses
	            	// "border32_40".
	            	String borderImageName = 
	        							AVATAR_BORDER_IMAGE_NAME_PREFIX 
	        							+ fgImgW 
	        							+ AVATAR_BORDER_IMAGE_NAME_SEPERATOR
	        							+ fgImgH;
	            	
	            	
	            	// try to see if we have it cache, the return of getImage is Object array
	                Image borderImg;
	            	int[] fgImageOffset;
	            	
	            	// A cache entry is {border Image, int[5] offsets}; anything else stored under
	            	// the name is rebuilt.
	            	Object[] borderObj = (Object[])Images.getImage(0, borderImageName);
	            	if (borderObj != null && 
	            		borderObj.length == 2 &&
	            		borderObj[0] != null &&
	            		borderObj[1] != null &&
	            		borderObj[0] instanceof Image && 
            			borderObj[1] instanceof int[])
            		{
	            		borderImg = (Image)borderObj[0];
	            		fgImageOffset = (int[])borderObj[1];
            		}
	            	else
	            	{
	            		// Offsets are filled by drawAvatarPin: [0],[1] place the icon inside the
	            		// border, [2] is the pin point's height from the top, and [3],[4] give the
	            		// icon area size.
	            		fgImageOffset = new int[5];
			            // get the image for the avatar pin with a proper bg by using the bg fitting image
			            borderImg = GuiUtil.drawAvatarPin(fgImageOffset, fgImage, avatarPinStyleName, "txt");

			            // put it in cache
	            		Object[] obj = new Object[2];
	            		obj[0] = borderImg;
	            		obj[1] = fgImageOffset;
	            		
	            		// The entry is cached even when the border image is null; later draws then
	            		// take the centred fallback below.
	            		Images.putImage(0, borderImageName, obj);
	            	}

		            
	            	// paint the image, we wanna have it snapped to the tag bottom
		            if (borderImg != null)
		            {
		            	x -= (borderImg.getWidth() >> 1 );
			            // Lifts the border so that the row at fgImageOffset[2] lands on the pixel
			            // offset.
			            y -= (borderImg.getHeight() - fgImageOffset[2]);
			            gr.drawImage(borderImg, x, y);
		            }
		            else
		            {
		            	// Without a border, the icon is centred on the offset as in
		            	// drawImageInTile.
		            	x -= (fgImgW >> 1);
		            	y -= (fgImgH >> 1);
		            	
		            }
	
		            // calc the right position for painting
		            x+=fgImageOffset[0];
		            y+=fgImageOffset[1];
	
		            // save clip
		            int clipX = gr.getClipX();
		            int clipY = gr.getClipY();
		            int clipWidth = gr.getClipWidth();
		            int clipHeight = gr.getClipHeight();
		            
		            //if the image is not in the same size as its area 
		            // draw a frame for the resize
		            if ( fgImgW != fgImageOffset[3] ||
		            	 fgImgH != fgImageOffset[4])
		            {
		            	// The frame colour comes from the avatar pin style.
		            	int bgColor  = ((Integer)UIManager.getInstance()
								  .getTypeOfStyle(avatarPinStyleName, 0, 0)).intValue();
		            	gr.setColor(bgColor);
		            	gr.clipRect(x, y, fgImageOffset[3], fgImageOffset[4]);
		            	gr.fillRect(x, y, fgImageOffset[3], fgImageOffset[4]);
		            	// Centres the icon within the larger area.
		            	x += ((fgImageOffset[3] - fgImgW) >> 1);
		            	y += ((fgImageOffset[4] - fgImgH) >> 1);
		            }
		            		
		            gr.drawImage(fgImage,x , y );
		            
		            // return the clip
		            gr.setClip(clipX, clipY, clipWidth, clipHeight);
	            	
                }
            }
        }
    }

}
