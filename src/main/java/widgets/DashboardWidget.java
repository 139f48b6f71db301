/*
 * Draws a full-width strip split into two halves: the left half shows the remaining distance with
 * its icon and units, and the right half shows the remaining time. When the last navigation update
 * had no location, it shows a centered no-GPS message instead. init reads colors, spacing, fonts
 * and fixed strings, and UpdateDayMode loads the day or night images and derives the text rows
 * from them. onNavigationData feeds the private setters, which cache formatted strings and their
 * pixel widths so paint only positions and draws them. paint and calcPreferredSize rely on the
 * images and fonts being loaded before they run.
 */
package widgets;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;

import inca.app.Polaris;
import inca.app.storage.AppSettings;
import inca.engines.navigation.NavigationData;

import java.util.Hashtable;
import java.util.Vector;

public class DashboardWidget extends Widget
{
    
	private Polaris m_app;
	private Image m_bgImage;
	private Image m_destImage;
	private Image m_timeImage;
	private String m_imgPrefix;
	private String m_imgFocus;
	private String m_imgNonFocus;
	private boolean m_useMetricUnits;
	/**
	 * Width of the current background image and the step paint uses to tile it across the
	 * component; UpdateDayMode refreshes it together with the images.
	 */
	private int m_bgImageWidth;	
	private int m_lineColor;	
	private int m_dataColor;
	private TMFont m_dataFont;
	private TMFont m_unitsFont;
	private TMFont m_noGpsFont;
	
	/**
	 * Top y of the large data text, centering the data font within the background height; set in
	 * UpdateDayMode.
	 */
	private int m_dataY;
	/**
	 * Top y of the units text, shifted from m_dataY so that both fonts end up on one baseline.
	 */
	private int m_unitsY;
	private int m_unitsSpacing;
	
    /**
     * Starts false, so the no-GPS message shows until the first navigation update that carries a
     * location.
     */
    private boolean gpsDataAvailable;
	private int m_distance;
	private int m_time;
	private String m_distanceStr;
	private String m_timeStr;
	private String m_distanceUnitsStr;
	private String m_timeUnitsStr;
	private String m_noGpsStr;
	/**
	 * Pixel widths of the cached strings, each measured in the font it is drawn with; init and the
	 * setters keep them in step so paint never measures text.
	 */
	private int m_distanceStrLen;
	private int m_timeStrLen;
	private int m_distanceUnitsStrLen;
	private int m_timeUnitsStrLen;
	private int m_noGpsStrLen;
	
	/**
	 * Right-to-left flag, read once in init; paintIconDataAndUnits reverses the drawing order when
	 * it is set.
	 */
	private boolean m_rtl;
	
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
	 */
	public boolean init(Object app, Hashtable properties)
	{
		m_app = (Polaris) app;
		// One image serves both the focused and the carousel state.
		m_imgPrefix = (String) properties.get("IMAGE_PREFIX");
		m_imgFocus = m_imgPrefix + ".png";
		m_imgNonFocus = m_imgFocus;
		// Read only here, so the distance text keeps this unit system for the widget's lifetime.
		m_useMetricUnits = AppSettings.isMetricUnits();
		m_rtl = isRTL();

		UIManager um = UIManager.getInstance();
		m_lineColor = um.getExtensionColor("DashboardWidget", "LINE_COLOR");
		m_dataColor = um.getExtensionColor("DashboardWidget", "DATA_COLOR");
		m_unitsSpacing = um.getExtensionInt("DashboardWidget", "UNITS_SPACING");
		// The fonts must be set before UpdateDayMode and the setters measure with them.
		m_dataFont = TMFont.getFont(FontId.BOLD_LARGE);
		m_unitsFont = TMFont.getFont(FontId.PLAIN_SMALL);
		m_noGpsFont = TMFont.getFont(FontId.BOLD_MEDIUM);

		// The time shows as hh:mm, in hours.
		m_timeUnitsStr = BidiAlgorithm.convertString(Translator.getText(849));
		m_timeUnitsStrLen = m_unitsFont.stringWidth(m_timeUnitsStr);
		m_noGpsStr = Translator.getText(39);
		m_noGpsStrLen = m_noGpsFont.stringWidth(m_noGpsStr);
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#onShow()
	 */
	public void onShow()
	{
		super.onShow();
		// Re-applies the current day or night mode, then forces both setters. Forcing builds the
		// strings and widths even when the stored values still match, for example the initial zero
		// distance whose strings are still null.
		dayModeChanged(getIsDayMode());
		setDistance(m_distance, true);
		setTime(m_time, true);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#onHide()
	 */
	public void onHide()
	{
		super.onHide();
		// Drops the destination icon on hide; paint reads it on the GPS branch, so it has to be
		// loaded again before such a paint.
		m_destImage = null;
	}
	
	
	/**
	 * Rebuilds the distance text, the unit label and both widths only when the value changed or
	 * force is set. The label is looked up per distance, so a change in distance can change both
	 * strings together.
	 */
	private void setDistance(int distance, boolean force)
	{
		if (force || distance != m_distance)
		{
			m_distance = distance;
			m_distanceStr = GuiUtil.convertDistance(m_useMetricUnits, distance, (byte) 0, '\0', false);
			m_distanceStrLen = m_dataFont.stringWidth(m_distanceStr);

			String text = GuiUtil.getDistanceUnits(m_useMetricUnits, distance, (byte)1);			
			// The label goes through the bidi conversion before it is measured, so the cached
			// width matches the string that gets drawn.
			m_distanceUnitsStr = BidiAlgorithm.convertString(text);
			m_distanceUnitsStrLen = m_unitsFont.stringWidth(m_distanceUnitsStr);
			
		}
	}

	/**
	 * Uses the same change check as setDistance; only a time change flags the tooltip, because
	 * getTooltip returns m_timeStr.
	 */
	private void setTime(int time, boolean force)
	{
		if (force || time != m_time)
		{
			m_time = time;
			m_timeStr = GuiUtil.formatTime(time, false, (byte)0);
			m_timeStrLen = m_dataFont.stringWidth(m_timeStr);
			setShouldUpdateToolTipText(true);
		}
	}
	
	
	
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.lwuit.Component#calcPreferredSize()
	 */
	public Dimension calcPreferredSize()
	{
		// Spans the display width of the owning form and takes the background's height, so
		// m_bgImage must be loaded first.
		return new Dimension(Display.getInstance().getDisplayWidth(getComponentForm()), m_bgImage.getHeight());
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#onNavigationData(java.lang.Object)
	 */
	public void onNavigationData(Object data)
	{
	    
	    boolean isInCar = false;
	    
		NavigationData navData = (NavigationData) data;
		// Without a location only the flag changes; the last distance and time stay cached, and
		// paint shows the no-GPS message in their place.
		if (navData.m_locationUnavailable)
		{
	        gpsDataAvailable = false;
		}
		else
		{
		    gpsDataAvailable = true;
			setDistance(navData.getDistanceToDestination(), false);
			
			// navigation types 10 and 16 are driving modes that include traffic delay
			isInCar = m_app.m_navType == 10 || 
                      m_app.m_navType == 16;
			
			if(isInCar)
			{
	            // Example: a time of 600 with a traffic delay of 120 is shown as 720; the other
	            // navigation types show the raw time.
	            int trafficDelay = m_app.m_navEngine.m_navRoute.getTrafficDelay (navData.getDistanceToDestination());
			    setTime(navData.getTimeToDestination() + trafficDelay, false);
			}
			else
			{
			    setTime(navData.getTimeToDestination(), false);
			}
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.lwuit.Component#paint(com.sun.lwuit.Graphics)
	 */
	public void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();

		// Tiles the background left to right in steps of m_bgImageWidth, so the last tile may
		// overrun w; the step has to be positive for the loop to end.
		for (int i = 0; i < w; i += m_bgImageWidth)
		{
			g.drawImage(m_bgImage, i, getY());
		}
		
		g.setColor(m_lineColor);
		// Draws the separator along the bottom edge before the translate below.
		g.drawLine(0, h, w, h);

		int transX = getX();
		int transY = getY();
		// Moves the origin to the component, so the positions below are relative to it; the
		// opposite translate at the end restores the caller's graphics state.
		g.translate(transX, transY);
		if(!gpsDataAvailable)
		{
		    g.setColor(m_lineColor);
            g.setFont(m_noGpsFont);
		    // Centers the message horizontally across the width and vertically within the
		    // background height.
		    int x = (w - m_noGpsStrLen) / 2;
		    int y = (m_bgImage.getHeight() - m_noGpsFont.getHeight()) / 2; 
            g.drawString(m_noGpsStr, x, y);
		}
		else
		{
    		// Draws the vertical divider between the two halves.
    		g.drawLine(w / 2, 0, w / 2, h);
    		
    
    		g.setColor(m_dataColor);
    		// paint distance to destination
    		int x = (w / 2 - (m_distanceStrLen + m_unitsSpacing + m_distanceUnitsStrLen + m_destImage.getWidth())) / 2;
    		paintIconDataAndUnits(g, x, m_destImage, m_distanceStr, m_distanceStrLen, m_distanceUnitsStr, m_distanceUnitsStrLen);
    		
    		// paint time to destination
    		x = w / 2 + (w / 2 - (m_timeStrLen + m_unitsSpacing + m_timeUnitsStrLen + m_timeImage.getWidth())) / 2;
    		paintIconDataAndUnits(g, x, m_timeImage, m_timeStr, m_timeStrLen, m_timeUnitsStr, m_timeUnitsStrLen);
		}
		g.translate(-transX,-transY);
	}

	
	
	
	/**
	 * Draws icon, data and units left to right, or units, data and icon when m_rtl is set,
	 * advancing xPos by each piece's width. It returns the x just past the last piece, and a null
	 * icon is skipped. The texts sit at m_dataY and m_unitsY, while the icon is centered in the
	 * component height.
	 */
	private int paintIconDataAndUnits(Graphics g, int xPos, Image icon, String dataStr, int dataLen, String unitsStr, int unitsLen)
	{
		if (m_rtl)
		{
			// units
			g.setFont(m_unitsFont);
			g.drawString(unitsStr, xPos, m_unitsY);
			xPos += unitsLen;
			xPos += m_unitsSpacing;

			// data
			g.setFont(m_dataFont);
			g.drawString(dataStr, xPos, m_dataY);
			xPos += dataLen;

			// icon
			if (icon != null)
			{
				int yPos = (getHeight() - icon.getHeight()) / 2;
				g.drawImage(icon, xPos, yPos);
				xPos += icon.getWidth();
			}
		}
		else
		{
			// icon
			if (icon != null)
			{
				int yPos = (getHeight() - icon.getHeight()) / 2;
				g.drawImage(icon, xPos, yPos);
				xPos += icon.getWidth();
			}

			// data
			g.setFont(m_dataFont);
			g.drawString(dataStr, xPos, m_dataY);
			xPos += dataLen;

			// units
			xPos += m_unitsSpacing;
			g.setFont(m_unitsFont);
			g.drawString(unitsStr, xPos, m_unitsY);
			xPos += unitsLen;
		}
		return xPos;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#getDescription()
	 */
	public String getDescription()
	{
		return Translator.getText(796);
	}

	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#getFocusedImage()
	 */
	public Image getFocusedImage()
	{
		return getImage(m_imgFocus, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#getDisabledImage()
	 */
	public Image getDisabledImage()
	{
		return getImage(m_imgNonFocus, true);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#getAnchor()
	 */
	public int getAnchor()
	{
		return 256;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#getSelectionFrames()
	 */
	public Vector getSelectionFrames()
	{
		// The selection frames are built from the same IMAGE_PREFIX that gives the focus image its
		// name.
		return Widget.createImagesVector(this, m_imgPrefix);
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#getTooltip ()
	 */
	public String getTooltip ()
	{
		// Null until setTime has run once.
		return m_timeStr;
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#UpdateDayMode()
	 */
	public void UpdateDayMode()
	{
		// Backgrounds
		if (getIsDayMode())
		{
			// The day and night sets are loaded as whole groups, so the background and both icons
			// match the current mode.
			m_bgImage = Images.getImage("/i/widgets/dashboard/db_widget_bg.png", false);
			m_destImage = Images.getImage("/i/widgets/dashboard/db_dest_icon.png", false);
			m_timeImage = Images.getImage("/i/widgets/dashboard/db_time_icon.png", false);
		}
		else
		{
			m_bgImage = Images.getImage("/i/widgets/dashboard/db_widget_bg_night.png", false);
			m_destImage = Images.getImage("/i/widgets/dashboard/db_dest_icon_night.png", false);
			m_timeImage = Images.getImage("/i/widgets/dashboard/db_time_icon_night.png", false);		
		}
		
		m_bgImageWidth = m_bgImage.getWidth();
		// Example: a background 60 high and a data font 30 high give m_dataY 15. With baselines of
		// 24 and 12, m_unitsY is 15 + 12 = 27, so both texts sit on the line at y 39.
		m_dataY = (m_bgImage.getHeight() - m_dataFont.getHeight()) / 2;
		m_unitsY = m_dataY + (m_dataFont.getBaseline() - m_unitsFont.getBaseline());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welrevia.dalranor.Widget#paramString ()
	 */
	protected String paramString()
	{
		// Dumps the widget state for debugging; it dereferences the images and fonts, so init and
		// UpdateDayMode must have run.
		StringBuffer res = new StringBuffer(super.paramString());
		res.append("****DashBoardWidget********\n");
		res.append("m_useMetricUnits: ");res.append(m_useMetricUnits);res.append("\n");
	    res.append("gpsDataAvailable: ");res.append(gpsDataAvailable);res.append("\n");
		res.append("m_bgImage: \t\tw=");res.append(m_bgImage.getWidth());res.append(" h=");res.append(m_bgImage.getHeight());res.append("\n");		
		res.append("m_destImage: \tw=");res.append(m_destImage.getWidth());res.append(" h=");res.append(m_destImage.getHeight());res.append("\n");		
		res.append("m_timeImage: \tw=");res.append(m_timeImage.getWidth());res.append(" h=");res.append(m_timeImage.getHeight());res.append("\n");		
		res.append("m_bgImageWidth: ");res.append(m_bgImageWidth);res.append("\n");
		res.append("m_dataColor: ");res.append(m_dataColor);res.append("\n");
		res.append("m_lineColor: ");res.append(m_lineColor);
		res.append("m_dataFont: ");res.append(m_dataFont.getId());res.append("\n");
		res.append("m_unitsFont: ");res.append(m_unitsFont.getId());res.append("\n");
		res.append("m_noGpsFont: ");res.append(m_noGpsFont.getId());res.append("\n");
		res.append("m_distance: ");res.append(m_distance);res.append("\n");
		res.append("m_time: ");res.append(m_time);res.append("\n");
		res.append("m_distanceStr: ");res.append(m_distanceStr);res.append("\n");
		res.append("m_distanceUnitsStr: ");res.append(m_distanceUnitsStr);res.append("\n");
		res.append("m_timeStr: ");res.append(m_timeStr);res.append("\n");
		res.append("m_timeUnitsStr: ");res.append(m_timeUnitsStr);res.append("\n");
		res.append("m_noGpsStr: ");res.append(m_noGpsStr);res.append("\n");
		res.append("m_distanceStrLen: ");res.append(m_distanceStrLen);res.append("\n");
		res.append("m_distanceUnitsStrLen: ");res.append(m_distanceUnitsStrLen);res.append("\n");
		res.append("m_timeStrLen: ");res.append(m_timeStrLen);res.append("\n");
		res.append("m_timeUnitsStrLen: ");res.append(m_timeUnitsStrLen);res.append("\n");
		res.append("m_noGpsStrLen: ");res.append(m_noGpsStrLen);res.append("\n");
		res.append("m_dataY: ");res.append(m_dataY);res.append("\n");
		res.append("m_unitsY: ");res.append(m_unitsY);res.append("\n");
		res.append("m_rtl: ");res.append(m_rtl);res.append("\n");
		res.append("m_unitsSpacing: ");res.append(m_unitsSpacing);res.append("\n");
		res.append("m_imgPrefix: ");res.append(m_imgPrefix);res.append("\n");
		res.append("m_imgFocus: ");res.append(m_imgFocus);res.append("\n");
		res.append("m_imgNonFocus: ");res.append(m_imgNonFocus);res.append("\n");
		return res.toString();
	}

	
}
