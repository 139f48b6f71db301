/*
 * Draws a location pin on an AMap and can play a one-pass sprite frame animation before settling
 * on the location's own icon. The pin's position is kept as a packed mixel pair and converted to
 * screen pixels on every paint, using the map's current zoom and top-left, so it follows pans and
 * zooms. startAnimation builds a linear Motion over frame indexes and registers with the
 * component's form; animate then advances the frame, repaints, and on completion deregisters and
 * notifies the listener. equals also matches a Location, so a pin can be looked up by its
 * location.
 */
package inca.app.gui.shared.map;

import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.controls.TMSprite;

import inca.app.interfaces.IAnimOnMapListener;

import java.util.Vector;

public class LocationPinAnim implements Animation
{
	/**
	 * Packed x/y in mixels, copied from the location in the constructor; Long.MIN_VALUE is only
	 * the initial value.
	 */
	long       m_xyMix              = Long.MIN_VALUE;
	private Image      m_pinImage           = null;
	private Motion     m_frameMotion        = null;
	int       m_curPinFrame        = 0;
	int       m_pinImgWidth        = 0;
	int       m_pinImgHeight       = 0;
	private boolean    m_animInProcess      = false;
	private IAnimOnMapListener   m_listener   = null;
	private Component  m_comp               = null;
	private AMap   m_map                = null;
	private Location   m_loc;
	
	private int m_animationDuration;
	/**
	 * Theme offset added to the y position, moving the pin's bottom edge relative to the exact
	 * point.
	 */
	public  int m_imagePinYoffset;
	Vector  m_pinAnimImages;
	private int  m_pinFrameCount;

	
	public LocationPinAnim(Location loc, AMap mainMap)
	{
	  m_loc      = loc;
	  m_xyMix    = loc.m_xyMixels;
		m_map      = mainMap;
		m_pinImage = loc.getIcon(true, (byte) 2);
		
		m_imagePinYoffset = UIManager.getInstance().getExtensionInt("pin", "offsetY");
		m_animationDuration = AnimDuration.get("pin");
		m_pinAnimImages = TMSprite.getSpriteImages("/i/pin_sprite/pin_sprite_<frame>.png");
		m_pinFrameCount = m_pinAnimImages.size();
		// With no frames, width and height stay 0, so paint places the static icon's top-left at
		// the point plus the offset.
		if (m_pinFrameCount > 0)
		{
			Image frame = ((Image)m_pinAnimImages.elementAt(0));

			m_pinImgWidth  = frame.getWidth();
			m_pinImgHeight = frame.getHeight();
		}
	}
	
	public void paint(Graphics g)
	{
		long xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_xyMix),GeomUtils.GeoPair_getYOrLat(m_xyMix),m_map.m_zoomLevel, m_map.m_topLeftXY);
		// Centres horizontally and puts the bottom at the point: a 20x30 frame at pixel (100,200)
		// with offset 4 draws at (90,174). The frame size is also used for the static icon.
		int x = GeomUtils.GeoPair_getXOrLon(xyp) - (m_pinImgWidth>>1);
		int y = GeomUtils.GeoPair_getYOrLat(xyp) -  m_pinImgHeight + m_imagePinYoffset;
		
		if(m_animInProcess)
		{
			int prevClipX = g.getClipX();
			int prevClipY = g.getClipY();
			int prevClipWidth = g.getClipWidth();
			int prevClipHeight = g.getClipHeight();
			// Clip to one frame's box while drawing, then restore the caller's clip so later
			// drawing is unaffected.
			g.clipRect(x, y, m_pinImgWidth, m_pinImgHeight);
			g.drawImage((Image)m_pinAnimImages.elementAt(m_curPinFrame), x , y);
			g.setClip(prevClipX,prevClipY,prevClipWidth,prevClipHeight);
		} else if(m_pinImage != null)
		{
			g.drawImage(m_pinImage, x, y);
		}
	}
	
	public void startAnimation(IAnimOnMapListener listener, Component comp)
	{
		m_listener = listener;
		m_comp     = comp;
		m_animInProcess = true;

		// The motion value runs from 0 to frameCount-1 over the configured pin duration, so each
		// value is a frame index; with 5 frames it goes 0..4.
		m_frameMotion = Motion.createLinearMotion(0, m_pinFrameCount-1, m_animationDuration);
		m_frameMotion.start();
		// Without a component on a form nothing would call animate, so the animation ends at once
		// and the listener is still told.
		if (m_comp != null && m_comp.getComponentForm() != null)
		{
		  m_comp.getComponentForm().registerAnimated(this);
		}
		else
		{
			m_animInProcess = false;
			if (m_listener != null)
			{
				m_listener.animationFinished(); 
			}
		}
	}

	public boolean animate()
	{
	  if (m_frameMotion != null)
	  {
  		// finished is sampled before getValue, so the ending tick still sets the final frame.
  		boolean finished = m_frameMotion.isFinished();
  		m_curPinFrame = m_frameMotion.getValue();
  		if (finished)
  		{
  			if (m_comp != null)
  			{
  			  // m_frameMotion is kept after this, but paint falls back to the static icon because
  			  // m_animInProcess becomes false.
  			  m_comp.getComponentForm().deregisterAnimated(this);
  			}
  			m_animInProcess = false;

  			if (m_listener != null)
  			{
  				m_listener.animationFinished();
  			}
  		}
  		if (m_comp != null)
  		{
  		  m_comp.getComponentForm().repaint();
  		}
	  }
		// Always false; the redraw is requested through the form's repaint above.
		return false;
	}

  /**
   * A Location argument is compared with the stored location; anything else uses Object's identity
   * check.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof Location)
    {
      return m_loc.equals(obj);
    }
    else
    {
      return super.equals(obj);
    }
  }
}
