/*
 * Hands out frame images cut from horizontal bands of shared, screen-sized cache surfaces.
 * getCacheImage stacks each request below the previous one on the current surface and moves
 * round-robin to the next surface when a request no longer fits. Before handing out a band, it
 * detaches the older references that start inside that band. It returns null when caching is
 * disabled, paused or uninitialized, or when the request is larger than the screen. sizeChanged
 * detaches every reference and clears the initialized flag, so the next request rebuilds the
 * surfaces at the display's current size.
 */
package bradavik.common.util;

import bradavik.common.DeviceConst;

import com.sun.lwuit.Display;
import com.sun.lwuit.Image;

import java.util.Vector;

/*********************************************************************************************************************
 * Hands out frame images cut from shared screen-sized cache surfaces.
 ********************************************************************************************************************/
public class SoftRefImageFactory
{
	/**
	 * Zero disables handouts entirely until enable restores two surfaces.
	 */
	private static int m_numOfCacheImages = DeviceConst.USE_DRAWING_CACHE ? 2 : 0;
	private static int m_width;
	private static int m_height;
    /**
     * Parallel per-surface lists: the same index in m_locations (top y of a frame) and m_images
     * (its reference) describes one frame.
     */
    private static Vector[] m_locations;
    private static Vector[] m_images;
	/**
	 * Next free row on the current surface; the next frame starts here.
	 */
	private static int m_y = 0;
	private static int m_cacheIndex = 0;
	private static Image[] m_cacheSurface;
	private static boolean initialized = false;
	private static boolean m_paused = false;

	/**
	 * Initializes need content.
	 */
	public static synchronized void init()
	{
		if ((!initialized) && (m_numOfCacheImages > 0)) 
		{
			Display d = Display.getInstance();
			initInternal(d.getDisplayWidth(null), d.getDisplayHeight(null));
		}
	}

	public static synchronized void sizeChanged(int w, int h)
	{
		// Acts only when a surface is missing or its size differs from the new w and h.
		if(initialized && m_numOfCacheImages > 0 &&
			(m_cacheSurface == null || m_cacheSurface[0] == null || m_cacheSurface[0].getWidth() != w || m_cacheSurface[0].getHeight() != h)) 
		{
			for(int i=0; i<m_numOfCacheImages; i++)
			{
		    	Vector images = m_images[i];
		    	if(images != null)
		    	{
			    	int size = images.size();
			    	for (int k = 0 ; k < size ; k++)
			    	{
			            ImageReference ref = (ImageReference) images.elementAt(k);
			            ref.m_realImage = null;
			    	}
		    	}
			}
			// The surfaces are rebuilt lazily by the next getCacheImage, from the display size
			// rather than from w and h.
			initialized = false;
		}
	}
	
	private static void initInternal(int w, int h)
	{
		m_width = w;
		m_height = h;
		// The arrays hold two slots, are created once and are then reused across
		// reinitializations.
		if(m_locations == null)
		{
			m_locations = new Vector[2];
		}
		if(m_images == null)
		{
			m_images = new Vector[2];
		}
		if(m_cacheSurface == null)
		{
			m_cacheSurface = new Image[2]; 
		}
		m_y = 0;
		for(int i=0; i<m_numOfCacheImages; i++)
		{
			initSurface(i);
		}
		initialized = true;
	}
	
	private static void initSurface(int i)
	{
		m_cacheSurface[i] = Image.createImage(m_width, m_height);
		m_locations[i] = new Vector();
		m_images[i] = new Vector();
	}

	public static synchronized Image getCacheImage(int w, int h)
	{
		ImageReference ref = null;
		if (m_numOfCacheImages > 0 && !initialized) 
		{
			init();
		}
    	if(w <= m_width && h <= m_height && initialized && !m_paused)
    	{
    		// A request of at least half the screen height grows the count to two surfaces, so
    		// wrapping to another surface is possible.
    		if(h >= m_height / 2 && m_numOfCacheImages < 2)
    		{
    			while(m_numOfCacheImages < 2)
    			{
					initSurface(m_numOfCacheImages);
					m_numOfCacheImages++;
    			}
    		}
			// Example: on an 800-row surface, with m_y at 600, a 300-row request wraps to the next
			// surface at row 0.
			if(m_y + h > m_height)
			{
				m_cacheIndex = (m_cacheIndex + 1) % (m_numOfCacheImages > 0 ? m_numOfCacheImages : 1);
				m_y = 0;
			}
			int size = m_locations[m_cacheIndex].size();
			for(int i=0; i<size; i++)
			{
				int frameY = ((Integer)m_locations[m_cacheIndex].elementAt(i)).intValue();
				// Detaches each frame whose top lies within the claimed rows, inclusive at both
				// ends. Decrementing i and size keeps the loop aligned after removal.
				if(frameY >= m_y && frameY <= m_y + h)
				{
					m_locations[m_cacheIndex].removeElementAt(i);
					ImageReference r = ((ImageReference)m_images[m_cacheIndex].elementAt(i));
					r.m_realImage = null;
					m_images[m_cacheIndex].removeElementAt(i);
					i--;
					size--;
				}
			}
			// Each frame spans the full requested width from the left edge at row m_y.
			FrameImage frame = new FrameImage(0, m_y, w, h, null);
			frame.setTexture(m_cacheSurface[m_cacheIndex]);
			ref = new ImageReference(frame, null);
			m_locations[m_cacheIndex].addElement(new Integer(m_y));
			m_images[m_cacheIndex].addElement(ref);
			m_y += h;
    	}
		return ref;
	}	
	
	/**
	 * Does not create surfaces itself; the next getCacheImage initializes them lazily.
	 */
	public static void enable()
	{
		// Restore the number of cache images to 2
		if(m_numOfCacheImages <= 0)
		{
			m_numOfCacheImages = 2;
		}
	}
	
	/**
	 * While paused, getCacheImage returns null, and references already handed out are left in
	 * place.
	 */
	public static void pause(boolean doPause)
	{
		m_paused = doPause;
	}
}
