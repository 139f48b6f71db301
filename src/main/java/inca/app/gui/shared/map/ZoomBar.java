package inca.app.gui.shared.map;

import bradavik.common.DeviceConst;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.welrevia.dalranor.ScreenManager;

import inca.app.storage.AppSettings;

/**Used to display zoom images on the map screens.
 */
public class ZoomBar implements IAlarmWaiter, Animation {
	/**Translation keys and unit conversion values for the scale text.
	 * */
	private static int UNIT_TXT_KEY;
	private static int METERS_TO_UNITS;
	private static int ONE_UNIT;
	private static int SMALL_UNIT_TXT_KEY;

	/**Filenames of images used to draw zoom bar.
	 */
	private static String[] IMAGE_NAME = {
		"/i/map/zoom/zoom_e.png",
		"/i/map/zoom/zoom_e_right.png",
		"/i/map/zoom/zoom_f.png",
		"/i/map/zoom/zoom_f_edge.png",
		"/i/map/zoom/zoom_f_left.png",
		"/i/map/zoom/zoom_f_right.png",
		"/i/map/zoom/zoom_in.png",
		"/i/map/zoom/zoom_in_sel.png",
		"/i/map/zoom/zoom_out.png",
		"/i/map/zoom/zoom_out_sel.png"};
	private static int IMG_BAR_EMPTY = 0;
	private static int IMG_BAR_EMPTY_RIGHT = 1;
	private static int IMG_BAR_FULL = 2;
	private static int IMG_BAR_FULL_EDGE = 3;
	private static int IMG_BAR_FULL_LEFT = 4;
	private static int IMG_BAR_FULL_RIGHT = 5;
	private static int IMG_ZOOM_IN = 6;
	private static int IMG_ZOOM_IN_SEL = 7;
	private static int IMG_ZOOM_OUT = 8;
	private static int IMG_ZOOM_OUT_SEL = 9;
	
	/**Number of fixed zoom levels on a map.
	 * @see ZoomBar.m_ZoomLevelDisplayed
	 */
	public static int NUM_FIXED_ZOOM_LEVELS = 17;
	/**margin between zoom bar background and zoom bar content, also the margin between zoom bar and scale indicator.
	*/
	private static final int OUT_MARGIN_W       = DeviceConst.DPI_FACTOR * 2 / 100; 
	private static final int OUT_MARGIN_H       = DeviceConst.DPI_FACTOR * 2 / 100;
	//margins between zoom bar title and rectangle that delimits the title, also between bar edge adn scale value text 
	private static final int IN_MARGIN_W       = DeviceConst.DPI_FACTOR * 5 / 100; 
	private static final int IN_MARGIN_H       = DeviceConst.DPI_FACTOR * 5 / 100;
	private static final int []METERS_SCALES = {
		0 , 1, 2, 5, 
	};
	
	/**We keep image references in array.
	 */
	private Image [] images = null;
	/**whether the zoom bar GUI is painted.
	 */
	private boolean showZoomGui = true;
	/**height in pixels of the bar.
	 */
	private int m_barHeight;
	int m_scaleHeight;
	/**top position, computed in animate() while sliding.
	 */
	public int m_y;
	/**related to vertical sliding animation of the bar.
	 */
	private Motion m_vertMotion;
	private Motion m_barMotion;
	protected int m_ZoomLevelDisplayed = -1;
	protected IncaAlarm m_zoomLevelChangeAlarm;

	/**flags whether we are in the process of disappearing.
	 */
	boolean m_exiting = false;
	/**flags whether the last zoom step was a zoom in.
	 */
	boolean m_zoomIn = false;
	/**flags whether the zoom bar is shown.
	 */
	private boolean m_isActive = false;
	/**reference to map this is on.
	 */
	protected AMap m_mainMap = null;
	/**related to background of the bar, used for calculating total height
	 * of bar.
	 */
	private int m_titleHeight;
	/**fonts used by the title and the scale respectively.
	 */
	private Font m_titleFont = null; 
	private Font m_scaleFont = null;
	/**if set to some value, then we draw it as bar title.
	 */
	protected String m_zoomBarTxt = null; 
	/**all colors used in this zoom bar.
	 * They are used to paint bar title and all scale icons.
	 */
	private int  m_bottomFgColor;
	private int  m_bottomBgColor;
	/**we use a dedicated timer to close the zoom bar.
	 */
	private IncaAlarm m_waitAlarm;
	/**width of the scale icon.
	 */
	private int m_scaleWidth = 0;
	/**calculated in each zoom call.
	 */
	private String m_scaleStr = null;
	/**Creates the zoom bar and sets the number of fixed zoom levels.
	*/
	public ZoomBar() {
		setNumFixedZoomLevels();
	}
	
	private void setNumFixedZoomLevels() {
		// Static, so every new ZoomBar overwrites it for all instances. zoomInOrOut keeps the
		// level within 0..NUM_FIXED_ZOOM_LEVELS-1.
		NUM_FIXED_ZOOM_LEVELS = DeviceConst.DPI_FACTOR >= 240 ? 16 : 17;
	}
	
	/**
	 * Must run before updateScale, since METERS_TO_UNITS starts at 0 and would be used as a
	 * divisor. ONE_UNIT is the number of small units in one large unit.
	 */
	public void reSetUnits() {
		if (AppSettings.isMetricUnits()) {
			ONE_UNIT = 1000;
			METERS_TO_UNITS = 10000;
			UNIT_TXT_KEY = 1751;
			SMALL_UNIT_TXT_KEY = 1709;
		} else if(AppSettings.isYardUnits()){ //then its yard units
			ONE_UNIT = 1760;
			METERS_TO_UNITS = 9144;
			UNIT_TXT_KEY = 1451;
			SMALL_UNIT_TXT_KEY = 1314;
		}
		else{ //when its mile units
			ONE_UNIT = 5280;
			METERS_TO_UNITS = 3048;
			UNIT_TXT_KEY = 1451;
			SMALL_UNIT_TXT_KEY = 1008;
		}
	}

	public void paint(Graphics g) {
		if (!m_isActive || !isShowZoomGui()) return; //is not started or is inactive.
		int yOffset = 0;
		// Without a title the background is shifted up by the title height, so the title area sits
		// off screen.
		if(m_zoomBarTxt == null)
			yOffset -= this.m_titleHeight;
		//background first 
		g.drawImage(m_bgImage, 0, m_y+yOffset);
		int y=m_y + IN_MARGIN_H;
		if(m_zoomBarTxt!=null){
			g.setColor(m_bottomFgColor);
			g.setFont(m_titleFont);
			g.drawString(m_zoomBarTxt, 
					(Display.getInstance().getDisplayWidth(null)-m_titleFont.stringWidth(m_zoomBarTxt))/2, y);
			y+=m_titleFont.getHeight() + IN_MARGIN_H;
		}
		int topY = y;
		int bottomY = ScreenManager.current().getContentPane().getAbsoluteY()
				+ ScreenManager.current().getContentPane().getHeight();
		// The zoom bar sits one image height plus 5 pixels above the bottom of the content pane.
		int zoomCalc = images[0].getHeight() + 5;
		bottomY-=zoomCalc;

		paintZoomIndicator(g, bottomY);
		paintScaleIndicator(g, topY);
		
	}

	private void paintScaleIndicator(Graphics g, int y) {
		int displayWidth = Display.getInstance().getDisplayWidth(null);
		int totalWidth = displayWidth - OUT_MARGIN_W*2 - 2-2;
		// m_scaleWidth starts at 0, so updateScale must run before the first paint. totalWidth is
		// then trimmed to whole blocks and centered.
		int rectNum = totalWidth / m_scaleWidth;
		totalWidth = rectNum * m_scaleWidth;
		int x=(displayWidth - totalWidth-2-2)/2;
		g.setFont(m_scaleFont);
		g.setColor(m_bottomFgColor);
		g.drawString(m_scaleStr, x+1+1, y);
		y += m_scaleFont.getHeight()+2;
		g.setColor(m_bottomBgColor);
		g.drawRect(x, y, totalWidth+2+2-1, 5);
		x++;
		y++;
		g.setColor(m_bottomFgColor);
		g.drawRect(x, y, totalWidth+2-1, 3);
		x++;
		y++;
		boolean fill = false;
		for (int endX = x + totalWidth; x < endX; x+=m_scaleWidth) {
			if(fill)
				g.setColor(m_bottomFgColor);
			else
				g.setColor(m_bottomBgColor);
			if(!fill)
				fill = true;
			else
				fill = false;
			g.fillRect(x, y, m_scaleWidth, 2);
		}
	}

	private void paintZoomIndicator(Graphics g, int y) {
		if(m_barMotion != null && !m_zoomIn)
			g.drawImage(images[IMG_ZOOM_OUT_SEL], m_padX,  m_iconY + y);
		else
			g.drawImage(images[IMG_ZOOM_OUT], m_padX,  m_iconY + y);
		g.drawImage(images[IMG_BAR_FULL_LEFT], m_barX, y);
		int x = m_barX + images[IMG_BAR_FULL_LEFT].getWidth();
		for (; x < (m_full+m_barX); x+=m_singleBarWidth) { //last is overlapping possibly with first empty
			g.drawImage(images[IMG_BAR_FULL], x, y); 
		}
		// Level 0 is the fully zoomed-in state, drawn as a full bar with its right cap. Any other
		// level draws an edge, then empty segments and the empty right cap.
		if(m_ZoomLevelDisplayed == 0){
			g.drawImage(images[IMG_BAR_FULL], x, y);
			x+=m_singleBarWidth;
			g.drawImage(images[IMG_BAR_FULL_RIGHT], x, y); 
		}
		else{
			//if its not full width must draw edge
			g.drawImage(images[IMG_BAR_FULL_EDGE], x, y);
			//now since we never get to full size of bar, but close to it, always have to draw at least one empty.
			x+=images[IMG_BAR_FULL_EDGE].getWidth();
			for (; x < (m_barWidth+m_barX+images[IMG_BAR_FULL_EDGE].getWidth()); x+=m_singleBarWidth) { 
				g.drawImage(images[IMG_BAR_EMPTY], x, y);
			}
			g.drawImage(images[IMG_BAR_EMPTY_RIGHT], x, y); 			
		}
		if(m_barMotion != null && m_zoomIn)
			g.drawImage(images[IMG_ZOOM_IN_SEL], m_zoomInIconX, m_iconY + y);
		else
			g.drawImage(images[IMG_ZOOM_IN], m_zoomInIconX, m_iconY + y);
	}

	int m_barWidth;
	int m_barX;
	private Image m_bgImage;
	int m_zoomInIconX;
	int m_iconY;
	int m_padX;
	int m_full;
	int m_singleBarWidth;
	public int getTotalHeight() {
		int totalHeight = m_barHeight;
		if(m_zoomBarTxt!=null)
			totalHeight+=m_titleHeight; 
		return totalHeight;
	}

	/**Hides this zoom bar.
	 * 
	 */
	public void close() {
		if(m_waitAlarm!=null)
			IncaTimer.cancelAlarm(m_waitAlarm);
		if(m_zoomLevelChangeAlarm != null)
			IncaTimer.cancelAlarm(m_zoomLevelChangeAlarm);
		ScreenManager.current().registerAnimated(this);
		int source = 0;
		int duration = 200;
		if(m_vertMotion != null){
			source = m_vertMotion.getValue();
			// The remaining slide time is proportional to the distance left. Example: height 60
			// and source -30 give 200*30/60 = 100 ms.
			duration = duration * (getTotalHeight()+source) / getTotalHeight();
		} 
		m_vertMotion = Motion.createLinearMotion(source, -getTotalHeight(), duration);
		m_vertMotion.start();
		m_exiting = true;
		//let map apply the displayed zoom level.
		m_mainMap.onZoom(m_ZoomLevelDisplayed);
		ScreenManager.current().getContentPane().repaint();
	}

	public void closeSoon() {
	}

	public void zoomInOrOut(boolean isIn) {
		boolean hasChanged=false;
		if(isIn){
			if(m_ZoomLevelDisplayed>0){
				//zooming in
				m_ZoomLevelDisplayed--;
				hasChanged=true;
			}
		}//else zoom out.
		else{
			if(m_ZoomLevelDisplayed < NUM_FIXED_ZOOM_LEVELS-1){
				m_ZoomLevelDisplayed++;
				hasChanged=true;
			}
			
		}
		if(hasChanged){
			m_mainMap.zoomAnim(isIn);
			// The fill is proportional to the levels still left to zoom in. Example: 160*(17-8)/17
			// = 84, snapped to 80 for 10-pixel segments.
			int newFull = m_barWidth*(NUM_FIXED_ZOOM_LEVELS - m_ZoomLevelDisplayed) / NUM_FIXED_ZOOM_LEVELS;
			//snap to a whole number of bar segments
			newFull/=m_singleBarWidth;
			newFull*=m_singleBarWidth;
			m_barMotion = Motion.createLinearMotion(m_full, newFull, 100);
			m_barMotion.start();
			if(isIn)
				m_zoomIn = true;
			else
				m_zoomIn = false;
			ScreenManager.current().registerAnimated(this);
			updateScale();
			IncaTimer.cancelAlarm(m_waitAlarm);
			// Every step restarts the three-second auto-close timer.
			m_waitAlarm = IncaTimer.setAlarm(m_waitAlarm, this, 3000);
			//wait one second before the map applies the new zoom level, so quick zooming is handled once
			if(m_zoomLevelChangeAlarm!=null)
				IncaTimer.cancelAlarm(m_zoomLevelChangeAlarm);
			m_zoomLevelChangeAlarm = IncaTimer.setAlarm(m_zoomLevelChangeAlarm, this, 1000);
			// A step during closing reverses the slide back to 0. getValue is negative, so
			// dividing by -height gives a positive duration.
			if(m_exiting){
				m_vertMotion = Motion.createLinearMotion(m_vertMotion.getValue(), 0,
						m_vertMotion.getValue()*200/-getTotalHeight());
				m_vertMotion.start();
				m_exiting = false;
			}
			ScreenManager.current().repaint();
		}
	}
	/**Determine whether this zoom bar is active or not.
	 * @return true if the zoom bar is shown
	 */
	public boolean isActive() { return m_isActive; }

	public void updateScale() {
		//this should update scale value and re-calculate scales array
		Location centerLoc = m_mainMap.getBestMapCenter(true);
		centerLoc.populateLatLon();
		//now in meters per pixel.
		long newScale = TopologyUtil.getScaleMetersPerPixel(centerLoc.m_latitude, m_ZoomLevelDisplayed);
		//distance in meters covered by 30 pixels.
		newScale *= 30L;
		int percentage = 30;
		// Rounded conversion from meters to the small unit, with half the divisor added before
		// dividing. Metric keeps meters (10000/10000), yard mode gives yards (9144) and mile mode
		// gives feet (3048). Example: 300 m in yard mode gives (3000000+4572)/9144 = 328.
		newScale = (newScale * 10000 + (METERS_TO_UNITS>>1)) / METERS_TO_UNITS;
		// A zero would never match a bracket in the search loop below and would divide by zero in
		// the width formula.
		if(newScale <= 0) newScale = 1;
		char [] chUnits;
		if(newScale < ONE_UNIT){
			chUnits = Translator.getText(SMALL_UNIT_TXT_KEY).toCharArray();	
		}
		else{
			chUnits = Translator.getText(UNIT_TXT_KEY).toCharArray();	
			// Whole large units only. The pixel length shrinks by the dropped fraction: 2500 m
			// gives remainder 500, percentage 30*2000/2500 = 24, and a label of 2.
			int remainder = (int) (newScale % ONE_UNIT);
			newScale -= remainder;
			if(remainder>0)
				percentage = (int) ((long)percentage * newScale / (newScale + remainder));
			newScale /= ONE_UNIT;
			if(newScale <= 0) newScale = 1;
		}
		//now find the closest scales to this newScale
		int factor = 1;
		boolean found = false;
		int i = 1;
		// Rounds newScale to the nearer of the two bracket ends in 1, 2, 5 times a power of ten.
		// Values from 6 to 9 times a power fall in the 0..10 bracket of the next decade and round
		// up to 10. Example: 328 lies in 200..500 with midpoint 350, so it becomes 200.
		while(!found){
			if(newScale >= factor*10){
				factor*=10;
				continue;
			}
			int lowerLimit = factor * METERS_SCALES[i-1];
			int upperLimit = factor * METERS_SCALES[i];
			if(newScale <= upperLimit && newScale > lowerLimit ){
				if(newScale < (upperLimit - lowerLimit)/2 + lowerLimit){
					// Block width is stretched by rounded/raw so the label still matches its
					// pixels. Example: 30*200/328 = 18 pixels.
					this.m_scaleWidth = (int) ((long)percentage * lowerLimit / newScale);
					newScale = lowerLimit;
				}
				else{
					this.m_scaleWidth = (int) ((long)percentage * upperLimit / newScale);
					newScale = upperLimit;
				}
				found = true;	
			}
			i++;
			if(i == METERS_SCALES.length){
				factor *= 10;
				i=1;
			}
		}

		// The number, a space and the unit text, passed through the bidi conversion before
		// display.
		String text = String.valueOf(newScale) + " "+ 
		String.valueOf(chUnits);
		m_scaleStr = BidiAlgorithm.convertString(text);		
	}
	
	/**Closes the zoom bar when the wait alarm expires, or applies the zoom level to the map.
	 */
	public boolean doAlarm(int alarmID) {
		// Always returns false.
		if(m_waitAlarm != null && alarmID==m_waitAlarm.m_ID){
			close();
		}
		else if(m_zoomLevelChangeAlarm!=null && alarmID == m_zoomLevelChangeAlarm.m_ID){
			m_mainMap.onZoom(m_ZoomLevelDisplayed);
		}
		return false;
	}
	
	public boolean animate() {
		Motion motion = m_barMotion;
		if (motion != null) {
			boolean motionFinished = motion.isFinished();
			Container pane = ScreenManager.current().getContentPane();
			pane.repaint(0,0,pane.getWidth(),getTotalHeight());
			m_full = m_barMotion.getValue();
			if (motionFinished) {
				m_barMotion = null;
				// Deregistration waits until both the bar motion and the vertical motion are done.
				if(m_vertMotion == null)
					ScreenManager.current().deregisterAnimated(this);
			}
		}
		//for animation we ask for height of slider indicator + height of zoom bar.
		motion = m_barMotion;
		Motion verMotion = m_vertMotion;
		if (verMotion != null) {
			final boolean verMotionFinished = verMotion.isFinished();
			Container pane = ScreenManager.current().getContentPane();
			pane.repaint(0,0,pane.getWidth(),getTotalHeight());
			//also repaint bottom slide indicator
			pane.repaint(0,pane.getHeight()-m_scaleHeight,pane.getWidth(),m_scaleHeight);
			m_y = verMotion.getValue();

			ScreenManager.current().setPaneMarginBanner(0, 
					m_y+getTotalHeight());		// absolute coordinate now
			// Moves the bottom margin in step with the slide: m_scaleHeight when fully shown (m_y
			// 0) and 0 when fully hidden (m_y -height).
			int scaleY = m_scaleHeight + (m_y*m_scaleHeight / getTotalHeight());
			ScreenManager.current().setPaneMarginBanner(2,scaleY);
			if (verMotionFinished) {
				m_vertMotion = null;
				if(motion == null)
					ScreenManager.current().deregisterAnimated(this);
				// A finished slide-in starts the close timer. A finished slide-out deactivates the
				// bar and tells the map.
				if(!m_exiting){
					m_waitAlarm = IncaTimer.setAlarm(m_waitAlarm, this, 3000);
				}
				else{
					m_isActive = false;
					m_exiting = false;
					m_mainMap.zoomBarClose();
				}
			}
		}		
		return false;
	}
	/**Immediately hides the zoom bar.
	 */
	public void hide() {
		ScreenManager.current().deregisterAnimated(this);
		m_vertMotion = null;
		m_barMotion = null;
		if(m_waitAlarm != null)
			IncaTimer.cancelAlarm(m_waitAlarm);
		if(m_zoomLevelChangeAlarm!=null)
			IncaTimer.cancelAlarm(m_zoomLevelChangeAlarm);
		m_isActive = false;
		// Parked above the top edge so the next slide-in starts from hidden.
		m_y = -getTotalHeight();
		m_exiting = false;
		ScreenManager.current().setPaneMarginBanner(0, 0);
		ScreenManager.current().setPaneMarginBanner(2,0);
		// Images are released here. paint returns early while inactive, so they are not used until
		// the bar is shown again.
		images = null;
		m_bgImage = null;
	}

	public boolean isShowZoomGui() {
		return showZoomGui;
	}
}
