/*
 * Paints a component's background as an image frame made of edge, corner and center pieces, either
 * nine images or thirteen with extra fixed top, bottom, left and right pieces. For type 8,
 * paintBorderBackground first tests once whether the center can become a solid fill color, then
 * sends arrays shorter than ten to handleBorder9 and longer ones to handleBorder13. handleBorder9
 * reads the inherited images array directly. handleBorder13 works from images and sizes cached in
 * fields, which it refreshes only when the component size changes. setImages must run before
 * painting. Each painter saves the clip before drawing and restores it before every edge.
 */
package com.welrevia.dalranor.painters;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Border;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

/**
 * Slot order in images, as read by every method here: 0 top, 1 bottom, 2 left, 3 right, 4
 * top-left, 5 top-right, 6 bottom-left, 7 bottom-right, 8 center, then 9 to 12 fixed top, bottom,
 * left and right.
 */
public class ImageBorder extends Border {

	/**
	 * Counts tiles drawn or copied in one type 8 paint; it is set to 0 at the start of each one.
	 */
	private int imagePainterCounter ;
	/**
	 * Copies of the image slots, filled by resetImages and read by handleBorder13 and
	 * getPrefferedSize, not by handleBorder9.
	 */
	Image m_top=null;
	Image m_bottom=null;
	Image m_left=null;
	Image m_right=null;
	Image m_topLeft =null;
	Image m_topRight =null;
	Image m_bottomLeft =null;
	Image m_bottomRight =null ;
	Image m_center =null;


	Image    m_fixedTop =null;
	Image    m_fixedBottom =null;
	Image    m_fixedLeft  =null;
	Image    m_fixedRight =null;
	/**
	 * Offsets per orientation 0 to 3, allocated on first set so unset entries stay 0; null is read
	 * as all zero, and only entries 0 and 2 are used when painting.
	 */
	private int[] m_border13FixedPos;
	/**
	 * Size seen on the last handleBorder13 pass; the -1 start forces the first pass to load the
	 * images.
	 */
	int m_compW=-1, m_compH=-1;
	/**
	 * Width and origin of the component for the current pass, used by drawARGB to turn screen
	 * coordinates into an m_argb index.
	 */
	private int m_originalW;
	private int m_originX, m_originY;

	/**
	 * Bit 0 (value 1) turns on right-to-left mirroring in setImages.
	 */
	public byte m_params ;

	// cached image dimensions
	int  m_topLeftWidth =0; ;
	int  m_topLeftHeight =0;
	int  m_topRightWidth =0;
	int  m_topRightHeight =0;
	int  m_bottomLeftWidth =0;
	int  m_bottomLeftHeight =0;
	int  m_bottomRightWidth =0;
	int  m_bottomRightHeight =0;
	int  m_leftWidth =0;
	int  m_rightWidth =0;
	int  m_fixedLeftWidth =0;
	int  m_fixedRightWidth =0;
	int  m_fixedTopWidth =0;
	int  m_fixedBottomWidth =0;
	int  m_topHeight =0;
	int  m_bottomHeight =0;
	int  m_fixedTopHeight =0;
	int  m_fixedBottomHeight =0;
	/**
	 * Thickest piece on each side, these four bound the center area in handleBorder13.
	 */
	int  m_maxLeftWidth =0; 
	int  m_maxRightWidth =0;
	int  m_maxTopHeight =0;
	int  m_maxBottomHeight =0;
	private boolean m_centerColorTested = false;
	/**
	 * -1 means no solid fill; any other value is a 24-bit RGB color.
	 */
	public int m_bgColor = -1 ;

	/**
	 * Names are kept only for toString; the images themselves arrive through setImages, and type 8
	 * selects the image branch of paintBorderBackground.
	 */
	public ImageBorder(String [] imagesStr){
		m_imageNames  = imagesStr;
		// image border type
		type = 8;
	}

	/**
	 * Joins the names with a trailing comma, so {"a", "b"} gives "a,b,".
	 */
	public String toString(){
		String imagesStr="";
		for (int i = 0; i < m_imageNames.length; i++) {
			imagesStr += m_imageNames[i]+",";
		}
		return imagesStr;
	}

	public boolean isBackgroundPainter() {
		return true; 
	}

	/**
	 * Runs only when no color is set and a center exists. The loop keeps isThereNull true only if
	 * all nine slots are non-null. It reads the center's first pixel: if its alpha byte is 255,
	 * that pixel's RGB becomes m_bgColor and slot 8 is cleared, so later paints fill a rectangle
	 * instead of tiling. Example: pixel 0xFF336699 has alpha 255 and gives 0x336699.
	 */
	private void setCenterBgColor(){
		if (m_bgColor == -1 && images[8] != null){
			boolean isThereNull = true ;
			for (int i = 0; isThereNull &&  i < 9; i++) {
				isThereNull = isThereNull & (images[i] != null) ;
			}
			if (isThereNull){
				Image img = images[8] ;
				int rbgT = img.getRGB()[0] ;
				int transparencyPercent = 255 & (rbgT >> 24) ;
				if (transparencyPercent == 255){
					m_bgColor = (0xffffff) & rbgT ;
					images[8] = null ;
				}
			}
		}
	}


	/**
	 * Types 2 and 3 go to the superclass painter, type 8 draws the images, and any other type
	 * paints nothing.
	 */
	public void paintBorderBackground(Graphics g, Component c) {
		switch (type) {
		case 2:
		case 3:
			super.paintBorderBackground(g, c);
			break;
		case 8:
			// The flag makes the center color test happen on the first paint only.
			if (!m_centerColorTested){
				m_centerColorTested = true ;
				setCenterBgColor();
			}
			imagePainterCounter   = 0 ;
			// Fills the area inside the edges with m_bgColor, measured from slots 0 to 3 even in
			// the thirteen-image case. Example: component 100x40 at (0,0) with left and right 5
			// wide and top and bottom 4 high fills (5,4,90,32). clipRect narrows the clip, so the
			// old clip and color are put back afterwards.
			if (m_bgColor != -1){
				int prevXClip = g.getClipX();
				int prevYClip = g.getClipY();
				int prevWClip = g.getClipWidth();
				int prevHClip = g.getClipHeight();
				Image top = images[0];
				Image bottom = images[1];
				Image left = images[2];
				Image right = images[3];

				int leftWidth = (left != null) ? left.getWidth()
						: 0;
				int rightWidth = (right != null) ? right.getWidth()
						: 0;

				int topHeight = (top != null) ? top.getHeight()
						: 0;
				int bottomHeight = (bottom != null) ? bottom.getHeight()
						: 0;

				int x = c.getX() + leftWidth ;
				int w = c.getWidth() - leftWidth - rightWidth;
				int y = c.getY() + topHeight ;
				int h = c.getHeight() - topHeight - bottomHeight;

				g.clipRect(x, y, w, h);
				int oldColor  = g.getColor() ;
				g.setColor(m_bgColor);// background color
				g.fillRect(x, y, w, h);
				g.setColor(oldColor) ;
				g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			}
			if (images.length < 10){
				handleBorder9(g,c);
			}else {
				handleBorder13(g,c);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tiles the center first, then corners, then edges, so edges and corners cover the center. The
	 * clip is restored before each edge because drawImageBorderLine and drawImageBorderColumn
	 * narrow it with clipRect.
	 */
	private void handleBorder9(Graphics g,Component c){
		int prevXClip = g.getClipX();
		int prevYClip = g.getClipY();
		int prevWClip = g.getClipWidth();
		int prevHClip = g.getClipHeight();
		Image topLeft = images[4];
		Image topRight = images[5];
		Image bottomLeft = images[6];
		Image top = images[0];
		Image bottom = images[1];
		Image left = images[2];
		Image right = images[3];
		Image bottomRight = images[7];
		Image center = images[8];
		int x = c.getX();
		int y = c.getY();
		int width = c.getWidth();
		int height = c.getHeight();

		// Paint background, if exists
		if (center != null) {
			int leftWidth = (left != null) ? left.getWidth()
					: 0;
			int rightWidth = (right != null) ? right.getWidth()
					: 0;

			int topHeight = (top != null) ? top.getHeight()
					: 0;
			int bottomHeight = (bottom != null) ? bottom.getHeight()
					: 0;

			int xCenter = x+leftWidth;
			int yCenter = y+topHeight;

			int heightCenter = height - (topHeight + bottomHeight);
			int widthCenter = width - (leftWidth + rightWidth);
			g.clipRect(xCenter, yCenter, widthCenter, heightCenter);
			int centerWidth = center.getWidth();
			int centerHeight = center.getHeight();
			// Tiles step by the center size from the inner top-left, and the clip cuts the
			// overhang. Example: inner width 50 with a 20-wide tile draws columns at offsets 0, 20
			// and 40, the last showing 10 pixels.
			for (int i = xCenter; i < xCenter + widthCenter; i +=centerWidth ) {
				for (int j = yCenter; j < yCenter + heightCenter; j += centerHeight) {

					g.drawImage(center,  i, j);
					imagePainterCounter++ ;
				}
			}


			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);

		}

		// Each corner is placed against its own component corner using its own width and height.
		if (topLeft != null) {
			g.drawImage(topLeft, x, y);
		} 
		if (bottomLeft != null) {
			g.drawImage(bottomLeft, x, y + height
					- bottomLeft.getHeight());
		} 
		if (topRight != null) {
			g.drawImage(topRight, x + width
					-topRight.getWidth(), y);
		}
		if (bottomRight != null) {
			g.drawImage(bottomRight, x + width
					- bottomRight.getWidth(),
					y + height - bottomRight.getHeight());
		}

		if (top != null) {
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderLine(g, topLeft, topRight, top, x, y, width);
		}

		if (bottom != null) {
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderLine(g, bottomLeft, bottomRight, bottom, x, y + height
					- bottom.getHeight(), width);
		}
		if (left != null) {
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderColumn(g,topLeft, bottomLeft, left, x, y, height);
		}
		if (right != null) {
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderColumn(g,topRight, bottomRight, right, x + width
					- right.getWidth(), y, height);
		}
		g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);

	}
	/**
	 * Orientation must be 0 to 3 or IllegalArgumentException is thrown. handleBorder13 reads entry
	 * 0 to move the split point of the top and bottom edges, and entry 2 to move the fixed bottom
	 * piece.
	 */
	public void setBorder13FixedPos( int orientation , int val)  {
		if(orientation < 0 || orientation > 3)
			throw new IllegalArgumentException("wrong orientation "+ orientation);
		if (m_border13FixedPos == null)
			m_border13FixedPos = new int[4];
		m_border13FixedPos[orientation] = val;
	}
	private void handleBorder13(Graphics g,Component c){

		// Images and sizes are reloaded only here on a size change and in getPrefferedSize, so
		// images passed to setImages at an unchanged size are not drawn until one of those runs.
		if (m_compW != c.getWidth() ||  m_compH != c.getHeight()){
			m_compW = c.getWidth() ;
			m_compH = c.getHeight() ;
			resetImages(images);
		}
		int x = c.getX();
		int y = c.getY();
		int width = c.getWidth();
		int height = c.getHeight();

		// When drawImageToRGB is set, a fresh buffer of width*height pixels is made each pass,
		// indexed row by row relative to the component origin.
		m_originalW = width;
		m_originX = x;
		m_originY = y;
		if (drawImageToRGB)
			m_argb  = new int[width*height];

		int prevXClip = g.getClipX();
		int prevYClip = g.getClipY();
		int prevWClip = g.getClipWidth();
		int prevHClip = g.getClipHeight();

		// Paint m_center, if exists
		if (m_center != null) {


			// The center is bounded by the thickest piece on each side, not only by the plain edge
			// images.
			int xCenter = x + m_maxLeftWidth;
			int yCenter = y + m_maxTopHeight;
			int widthCenter   = width -( m_maxLeftWidth + m_maxRightWidth);
			int heightCenter  = height -( m_maxTopHeight + m_maxBottomHeight);

			g.clipRect(xCenter, yCenter, widthCenter, heightCenter);
			int centerWidth = m_center.getWidth();
			int centerHeight = m_center.getHeight();
			for (int i = xCenter; i < xCenter + widthCenter; i +=centerWidth ) {
				for (int j = yCenter; j < yCenter + heightCenter; j += centerHeight) {
					if (drawImageToRGB)
						drawARGB(g, m_center, i, j);
					else
						g.drawImage(m_center,  i, j);
					imagePainterCounter++ ;
				}
			}

			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			x = c.getX();
			y = c.getY();
			width = c.getWidth();
			height = c.getHeight();
		}

		if (m_topLeft != null) {
			if (drawImageToRGB)
				drawARGB(g, m_topLeft, x, y);
			else	
				g.drawImage(m_topLeft, x, y);
		} 
		if (m_bottomLeft != null) {
			if (drawImageToRGB)
				drawARGB(g, m_bottomLeft, x , y + height - m_bottomLeftHeight);
			else
				g.drawImage(m_bottomLeft, x , y + height - m_bottomLeftHeight);
		} 
		if (m_topRight != null) {
			if (drawImageToRGB)
				drawARGB(g, m_topRight, x + width - m_topRightWidth, y);
			else
				g.drawImage(m_topRight, x + width - m_topRightWidth, y);

		}
		if (m_bottomRight != null) {
			if (drawImageToRGB)
				drawARGB(g, m_bottomRight, x + width - m_bottomRightWidth , y + height - m_bottomRightHeight);
			else
				g.drawImage(m_bottomRight , x + width - m_bottomRightWidth , y + height - m_bottomRightHeight);
		}

		// The top edge is split at widthL_Half into two halves with a gap for the fixed piece.
		// Example: width 200, fixed top 30 wide, offset 0: halves of 100 each; the left half tiles
		// from topLeftWidth to 85, the right from 115 to 200 minus topRightWidth, and the fixed
		// piece goes at x+85. An offset of 10 moves the split to 90 and the piece to x+75.
		int fixedTopWL_Half  =  m_fixedTopWidth / 2;
		int fixedTopWR_Half  =  m_fixedTopWidth - fixedTopWL_Half;
		int widthL_Half = width /2 - (m_border13FixedPos ==  null? 0 : m_border13FixedPos[0]);
		int widthR_Half = width - widthL_Half;
		if (m_top != null) {
			// left side
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderLine(g, m_topLeftWidth, fixedTopWL_Half, m_top, x, y, 
					widthL_Half);
			// right side
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderLine(g, fixedTopWR_Half, m_topRightWidth, m_top, x + widthL_Half, y, widthR_Half) ;
		}
		g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
		// The fixed top is drawn after both halves, so it covers them; a zero width means there is
		// none.
		if (m_fixedTopWidth != 0){
			if (drawImageToRGB)
				drawARGB(g, m_fixedTop, x + widthL_Half - fixedTopWL_Half, y);
			else
				g.drawImage(m_fixedTop, x + widthL_Half - fixedTopWL_Half, y);
		}

		// The bottom halves share the top's split point, while entry 2 shifts only the fixed
		// bottom piece and its gap. Example: fixed bottom 30 wide, offset 5: 10 to the left of the
		// split, 20 to the right.
		int fixedBottomWL_Half  =  m_fixedBottomWidth / 2 - (m_border13FixedPos == null? 0 :m_border13FixedPos[2]);
		int fixedBottomWR_Half  =  m_fixedBottomWidth - fixedBottomWL_Half;

		if (m_bottom != null) {
			// left side
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderLine(g, m_bottomLeftWidth, fixedBottomWL_Half, m_bottom, x,  y +height - m_bottomHeight, 
					widthL_Half);
			// right side
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderLine(g, fixedBottomWR_Half,  m_bottomRightWidth, m_bottom,  x + widthL_Half,  y +height - m_bottomHeight, 
					widthR_Half);
		}
		g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
		if (m_fixedBottomWidth != 0){
			if (drawImageToRGB)
				drawARGB(g, m_fixedBottom, x + widthL_Half - fixedBottomWL_Half, y + height - m_fixedBottomHeight);
			else
				g.drawImage(m_fixedBottom, x + widthL_Half - fixedBottomWL_Half, y + height - m_fixedBottomHeight);
		}

		// Side columns use the Image-based column painter, with the corner images as limits.
		if (m_left != null) {
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderColumn(g, m_topLeft, m_bottomLeft, m_left, x, y, height);
		}
		if (m_right != null) {
			g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);
			drawImageBorderColumn(g, m_topRight, m_bottomRight, m_right, x + width
					- m_rightWidth, y, height);
		}
		g.setClip(prevXClip, prevYClip, prevWClip, prevHClip);

	}


	/**
	 * Tiles center across the gap left between leftWidth and rightWidth inside [x, x+width),
	 * drawing nothing if the gap is not positive. Example: width 100, left 8, right 15, tile 20:
	 * tiles at 8, 28, 48 and 68, with the clip ending at 85.
	 */
	protected void drawImageBorderLine(Graphics g, int leftWidth, int rightWidth, Image center,
			int x, int y, int width) {
		if (center != null) {
			int currentWidth = width - (rightWidth + leftWidth );

			if (currentWidth > 0) {
				int left = x + leftWidth;
				int right = left + currentWidth;

				g.clipRect(left, y, currentWidth, center.getHeight());
				int centerWidth = center.getWidth();
				if (drawImageToRGB){
					while (left < right) {
						drawARGB(g,center, left, y);
						left += centerWidth;
						imagePainterCounter++ ;
					}
				}else{
					while (left < right) {
						g.drawImage(center, left, y);
						left += centerWidth;
						imagePainterCounter++ ;
					}
				}
			}
		}
	}


	/**
	 * Writes the image's pixels into m_argb instead of drawing them, skipping any pixel outside
	 * the current clip; pixels overwrite without blending. Example: origin (10,20), width 100,
	 * pixel at (15,22) goes to index 2*100+5 = 205.
	 */
	private void drawARGB(Graphics g , Image img, int x, int y){

		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int[] srcRgb = img.getRGB();

		int clipX = g.getClipX() ;
		int clipY = g.getClipY() ;
		int clipW = g.getClipWidth() ;
		int clipH = g.getClipHeight() ;
		for (int yInd = y, yImgCount = 0; yInd < y + imgH; yInd++,yImgCount++) {
			for (int xInd = x, xImgCount = 0; xInd < x + imgW; xInd++,xImgCount++) {
				// copy only pixels inside the clip
				if ( xInd >= clipX && xInd < clipX+clipW && 
						yInd >= clipY && yInd < clipY+clipH){
					m_argb[(yInd - m_originY)*m_originalW + (xInd - m_originX)] =  srcRgb[yImgCount*imgW + xImgCount];
				}
			}
		}

	}


	/**
	 * Null clears every cached image. Otherwise slots 0 to 8 are copied, plus 9 to 12 for arrays
	 * longer than nine, and the cached sizes are recomputed.
	 */
	private void resetImages(Image[] images){
		if (images == null){
			m_top   =null;
			m_bottom = null;
			m_left =null;
			m_right =null;
			m_topLeft=null;
			m_topRight=null;
			m_bottomLeft=null;
			m_bottomRight   =null;
			m_center =null;

			m_fixedTop=null;
			m_fixedBottom=null;
			m_fixedLeft =null;
			m_fixedRight=null;
		}
		else {
			m_top = images[0];
			m_bottom =images[1];
			m_left = images[2];
			m_right =images[3];
			m_topLeft = images[4];
			m_topRight = images[5];
			m_bottomLeft = images[6];
			m_bottomRight = images[7];

			m_center = images[8];
			if (images.length > 9){
				m_fixedTop = images[9];
				m_fixedBottom = images[10];
				m_fixedLeft = images[11];
				m_fixedRight = images[12];
			}

		}
		calcImagesDimension();
	}

	/**
	 * A missing image counts as 0 in every size. Each max is the largest of the four pieces on
	 * that side; for example left 6, fixed left 0, top-left 10 and bottom-left 8 give 10.
	 */
	private void calcImagesDimension(){
		m_topLeftWidth =     m_topLeft != null? m_topLeft.getWidth() : 0;
		m_topLeftHeight = m_topLeft != null? m_topLeft.getHeight() : 0;
		m_topRightWidth =    m_topRight != null? m_topRight.getWidth() : 0;
		m_topRightHeight = m_topRight != null? m_topRight.getHeight() :0;
		m_bottomLeftWidth =    m_bottomLeft != null? m_bottomLeft.getWidth()  : 0;
		m_bottomLeftHeight  = m_bottomLeft != null?  m_bottomLeft.getHeight() : 0;
		m_bottomRightWidth    = m_bottomRight != null?  m_bottomRight.getWidth() : 0;
		m_bottomRightHeight =m_bottomRight != null? m_bottomRight.getHeight() : 0;
		m_leftWidth =    m_left != null? m_left.getWidth() : 0;
		m_rightWidth =   m_right != null? m_right.getWidth() : 0;
		m_fixedLeftWidth =   m_fixedLeft != null? m_fixedLeft.getWidth() : 0;
		m_fixedRightWidth =  m_fixedRight != null?  m_fixedRight.getWidth() : 0;
		m_fixedTopWidth =    m_fixedTop != null?  m_fixedTop.getWidth() : 0;
		m_fixedBottomWidth =   m_fixedBottom != null? m_fixedBottom.getWidth() : 0;
		m_topHeight =    m_top != null? m_top.getHeight() : 0 ;
		m_bottomHeight  =m_bottom != null? m_bottom.getHeight() : 0;
		m_fixedTopHeight =   m_fixedTop != null? m_fixedTop.getHeight() : 0;
		m_fixedBottomHeight =m_fixedBottom != null? m_fixedBottom.getHeight() : 0 ;

		m_maxLeftWidth = Math.max(Math.max(m_leftWidth,   m_fixedLeftWidth) , Math.max(  m_topLeftWidth,  m_bottomLeftWidth));
		m_maxRightWidth = Math.max( Math.max(m_topRightWidth,  m_bottomRightWidth) , Math.max(m_rightWidth ,  m_fixedRightWidth));
		m_maxTopHeight = Math.max(Math.max(m_topLeftHeight ,    m_topRightHeight) , Math.max( m_fixedTopHeight ,  m_topHeight));
		m_maxBottomHeight = Math.max(Math.max(m_bottomRightHeight , m_bottomLeftHeight),Math.max( m_fixedBottomHeight ,  m_bottomHeight ));
	}

	/**
	 * Keeps the given array itself, so mirroring swaps slots in the caller's array. Under RTL with
	 * bit 0 set, it swaps the left and right pieces in pairs 4/5, 2/3 and 6/7, and 11/12 when
	 * there are more than nine. Calling again with the same array swaps them back.
	 */
	public void setImages(Image[] newImages){
		images = newImages;
		if ((m_params & 0x000001) != 0){
			//need to mirror
			boolean rtl = TMLookAndFeel.getInstance().isRTL();
			if (rtl){
				int from = 4;
				int to = 5;
				Image tmp = images[from]; 
				images[from] =  images[to];
				images[to] = tmp;

				from = 2;
				to = 3;
				tmp = images[from]; 
				images[from] =  images[to];
				images[to] = tmp;

				from = 6;
				to = 7;
				tmp = images[from]; 
				images[from] =  images[to];
				images[to] = tmp;

				if (images.length > 9){
					from = 11;
					to = 12;
					tmp = images[from]; 
					images[from] =  images[to];
					images[to] = tmp;
				}

			}

		}

	}



	String [] m_imageNames;
	/**
	 * Width is the largest of three rows (top corners with one top tile, left with center with
	 * right, bottom corners with one bottom tile). Height is the largest of three columns built
	 * the same way. Fixed pieces are not counted. Example: rows 40, 40 and 45 give width 45.
	 */
	public Dimension getPrefferedSize() {
		resetImages(images);

		int topWidth = m_topLeftWidth +
		(m_top == null? 0 : m_top.getWidth())
		+ m_topRightWidth;
		int leftHeight =  m_topLeftHeight + 
		(m_left == null? 0 : m_left.getHeight())
		+ m_bottomLeftHeight;

		int HeightMid =  m_topHeight +
		(m_center == null? 0 : m_center.getHeight())
		+ m_bottomHeight;
		int bottomWidth = m_bottomLeftWidth +
		(m_bottom == null? 0 : m_bottom.getWidth())
		+ m_bottomRightWidth;
		int rightHeight =  m_topRightHeight +  
		(m_right == null? 0 : m_right.getHeight()) +   
		m_bottomRightHeight ;

		int midWidth =  m_leftWidth +
		(m_center != null? m_center.getWidth() : 0)
		+ m_rightWidth;

		int retWidth, retHeight;


		// The nested comparisons pick the largest of the three candidates.
		if (topWidth > midWidth)
			retWidth = (topWidth > bottomWidth ? topWidth : bottomWidth);
		else 
			retWidth = (midWidth > bottomWidth ? midWidth : bottomWidth); 

		if (leftHeight > HeightMid)
			retHeight = (leftHeight > rightHeight ? leftHeight : rightHeight);
		else 
			retHeight = (HeightMid > rightHeight ? HeightMid : rightHeight); 
		return new Dimension(retWidth,retHeight); 
	}



	/**
	 * Used by handleBorder9 and always draws with drawImage. The clip spans from the left corner's
	 * right side to width minus the right corner's width. Example: width 100 with corners 8 and 15
	 * gives a 77-pixel span from x+8, and tiles past it are cut.
	 */
	protected void drawImageBorderLine(Graphics g, Image left, Image right, Image center,
			int x, int y, int width) {
		if (center != null) {
			int currentWidth = width - ( right == null? 0 : right.getWidth() );

			if (currentWidth > 0) {
				int beginX = x + (left == null? 0 : left.getWidth());
				int right1 = beginX + currentWidth;
				g.clipRect(beginX, y, currentWidth - (left == null? 0 : left.getWidth()), center.getHeight());
				int centerWidth = center.getWidth();
				while (beginX < right1) {
					g.drawImage(center, beginX, y);
					beginX += centerWidth;
					imagePainterCounter++ ;
				}
			}
		}
	}

	/**
	 * Clips to the span between the top and bottom corner heights and tiles downward, cutting
	 * tiles past it. Example: height 60 with corners of 10 leaves 40 pixels from y+10.
	 */
	protected void drawImageBorderColumn(Graphics g,Image top, Image bottom, Image center,
			int x, int y, int height) {
		if (center != null) {
			int currentHeight= height - ( bottom == null? 0 : bottom.getHeight() );

			if (currentHeight > 0) {
				int beginY = y + (top == null? 0 : top.getHeight());
				int bottomBoundry = beginY + currentHeight;
				g.clipRect(x, beginY, center.getWidth(), currentHeight - (top == null? 0 : top.getHeight()));
				int centerHeight = center.getHeight();
				if (drawImageToRGB){
					while (beginY < bottomBoundry) {
						drawARGB(g, center, x, beginY);
						beginY += centerHeight;
						imagePainterCounter++ ;
					}
				}else{
					while (beginY < bottomBoundry) {
						g.drawImage(center, x, beginY);
						beginY += centerHeight;
						imagePainterCounter++ ;
					}
				}

			}
		}

	}

}
