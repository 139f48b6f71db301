/*
 * Touch button whose x position is driven by a Motion. Each animate step reads the motion's value
 * as the visible width and places the button at m_baseX minus that width, so it slides out from a
 * base edge. With no motion set, the button removes itself from the form's animation list.
 */
package inca.app.gui.touch.screens.misc;

import com.sun.lwuit.Form;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.gui.touch.screens.navigation.PedNavScreen;

public class BackToRouteButton extends TouchButton 
{
	private int m_baseX;
	private int m_visibleW;
	private int m_w;
	private int m_h;
	
	private PedNavScreen m_screen;
	
	private boolean m_isOpen;
	
	public Motion m_locationMotion;
	
	@Override
	protected Dimension calcPreferredSize() 
	{
		return new Dimension(m_w, m_h);
	}
	
	@Override
	public boolean animate() 
	{
		boolean res = super.animate();
		if (m_locationMotion!=null) {
			boolean motionFinished = m_locationMotion.isFinished();
			// While closed, the old position is repainted each step so the slid-away area is
			// redrawn.
			m_visibleW= m_locationMotion.getValue();			
			int lastX = getX();
			setXPos(m_baseX);
			if (motionFinished == true) {
				m_locationMotion = null;
			}
			if (m_isOpen == false) {
				repaint(lastX, getY(), m_w, m_h); 
			}
			res |= true;
		}
		else {
			Form form = getComponentForm();
			if (form != null) {
				form.deregisterAnimated(this);
			}
			m_locationMotion = null;
		}
		return res;
	}
	
	/**
	 * For example, base 300 with visible width 80 puts the left edge at 220.
	 */
	public void setXPos(int baseX) {
		m_baseX = baseX;
		setX(m_baseX - m_visibleW);
	}
	
	protected BackToRouteButton()  {
		super(null, null);
	}
}
