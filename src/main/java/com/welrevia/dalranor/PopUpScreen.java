/*
 * Screen shown on top of whichever screen is current when it is built, drawing that screen beneath
 * its own partly transparent background. It forwards recorded events to that screen, can hide that
 * screen's curtain when shown, and removes that screen's notification when hidden.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Component;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.painter.BackgroundPainter;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

public class PopUpScreen extends ScreenTouch {
	public boolean m_closePrevCurtainOnShow;
	
	static class PopUpBackgroundPainter extends BackgroundPainter {

		private Form m_previousTint;

		public PopUpBackgroundPainter(Component parent, Form previousTint) {
			super(parent);
			m_previousTint = previousTint;
		}

		/**
		 * Draws the earlier screen's background and content first, then this background over it.
		 */
		public void paint(Graphics g, Rectangle rect) {
			if (m_previousTint != null) {
				m_previousTint.paintBackground(g);
				m_previousTint.paint(g);
			}
			super.paint(g, rect);
		}
	}
	
	public void onShowScreen(){
		super.onShowScreen();
		if(m_closePrevCurtainOnShow == true && m_prevScreen != null){
			if(m_prevScreen.getCurtain(false)!= null){
				m_prevScreen.getCurtain(false).setVisible(false);
			}
		}
	}
	
	@Override
	protected Style createUnselectedStyle() {
		Style s = super.createUnselectedStyle();
		Byte trns = (Byte) UIManager.getInstance().getTypeOfStyle(getUIID(), 0, 2);
		// The theme value comes back as a signed byte; & 0xff turns, for example, -128 into 128
		// within 0–255.
		s.setBgTransparency(trns.byteValue() & 0xff);
		s.setBgPainter(new PopUpBackgroundPainter(this, m_prevScreen));
		return s;
	}
	
	
	public void recordEvent(int[] events) {
		if (m_prevScreen != null) {
			m_prevScreen.recordEvent(events);
		}
	}
	
	protected PopUpScreen() {
		super(0);
		// The popup opens over the screen that is current now.
		m_prevScreen = ScreenManager.current();
	}
	private AScreen m_prevScreen;

	protected AScreen getPrevScreen(){
		return m_prevScreen;
	}
	/**
	 * Day mode reapplies the UIID to reload the themed style; night mode takes the background
	 * color from the UIID's "Night" extension.
	 */
	public void dayModeChanged(boolean isDayMode) {
		super.dayModeChanged(isDayMode);
		if(isDayMode == true){
			setUIID(getUIID());
		}else{
			Style s = getStyle();
			int col = UIManager.getInstance().getExtensionColor(getUIID(), "Night");
			s.setBgColor(col);
		}
	}
	public void onHideScreen(){
		super.onHideScreen();
		if(m_prevScreen != null){
			m_prevScreen.removeNotification();
		}
	}
}
