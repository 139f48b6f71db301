/*
 * Provides a button that slides in and out horizontally, showing either a static icon or an
 * animated loading sprite. handleStateUpdate moves between three states, swapping the shown child
 * and starting an open or close slide. Each slide is a 500 ms linear Motion from the current
 * revealed width; animate, driven by the screen's animation registration, copies its value into
 * m_visibleW and repositions the button against the anchor given to setXPos.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.util.Images;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.gui.touch.screens.BaseScreen;

public class FindMeButton extends TouchButton{

	
	private AScreen m_screen;
	
	private TMLabel m_icon;
	private TMSprite m_sprite;
	
	
	/**
	 * Full size, read from the FindMeBtn theme extension values.
	 */
	private int m_w,m_h;
	/**
	 * Width currently revealed, between 0 and m_w; setXPos subtracts it from the anchor.
	 */
	private int m_visibleW;
	/**
	 * X coordinate the button slides out from, set through setXPos.
	 */
	private int m_baseX;
	
	
	
	private static final byte BTN_STATE_WAIT_FOR_FIX =1;
	private static final byte BTN_STATE_SEEK_ME =2;
	private static final byte BTN_STATE_CLOSE =3;
	
	/**
	 * Starts at 0, which matches no state, and is set to BTN_STATE_CLOSE in the constructor.
	 */
	byte m_internalState =0;
	
	
	
	public Motion m_locationMotion;
	
	
	public FindMeButton(Command cmd, BaseScreen screen)
	{
		super(cmd, screen);
		
		setUIID("FindMeBtn");
		m_screen = screen;
		setLayout(new XYLayout());
		setVisible(false);
		
		UIManager um = UIManager.getInstance();
		m_w = um.getExtensionInt("FindMeBtn", "w");
		m_h = um.getExtensionInt("FindMeBtn", "h");
		
		setPreferredSize(new Dimension(m_w,m_h));
		
		Image findMeImage = Images.getImage("/i/find_me/findme_btn_icon.png");
		m_icon = new TMLabel(findMeImage);
		m_icon.setUIID("FindMeIcon");
		
		
		m_sprite = new TMSprite(null,"/i/loading_sprite_large/loading_sprite_large_<frame>.png",um.getExtensionInt("FindMeBtn", "spriteFrameRate"));
		m_sprite.getStyle().setBgTransparency(0);
		
		Dimension d = m_sprite.getPreferredSize();
		// Centers the sprite in the button; >>1 halves, so a width of 60 and a sprite of 40 give
		// x=10.
		m_sprite.setX((m_w-d.getWidth())>>1);
		m_sprite.setY((m_h-d.getHeight())>>1);
		m_sprite.setVisible(false);
		
		if (findMeImage != null)
		{
			m_icon.setX((m_w-findMeImage.getWidth())>>1);
			m_icon.setY((m_h-findMeImage.getHeight())>>1);
		}
		
		// Starts in the closed state, showing the sprite, and runs a close slide from width 0 to
		// 0.
		m_internalState = BTN_STATE_CLOSE;
		
		updateInternalComponet(m_internalState);
		
		close();
		
	}
	
	/**
	 * Stops the sprite and removes all children before adding the one for the state: the icon for
	 * BTN_STATE_WAIT_FOR_FIX, the running sprite for the other two states.
	 */
	private void updateInternalComponet(byte state)
	{
		m_sprite.stopAnimation();
		removeAll();
		switch (state)
		{
			case BTN_STATE_WAIT_FOR_FIX:
				m_sprite.setVisible(false);
				addComponent(m_icon);
				break;
				
			case BTN_STATE_SEEK_ME:
			case BTN_STATE_CLOSE:
				m_sprite.setVisible(true);
				addComponent(m_sprite);
				m_sprite.startAnimation(true);
				break;
				
			
			
		}
	}
	
	/**
	 * A repeated state is ignored. SEEK_ME to CLOSE only slides closed, and CLOSE to SEEK_ME only
	 * makes the sprite visible and slides open, since the sprite is already the child in both
	 * states. The new state is stored even for pairs the table does not handle.
	 */
	public void handleStateUpdate(byte targetState)
	{
		if (m_internalState != targetState)
		{
			switch (m_internalState)
			{
				case BTN_STATE_WAIT_FOR_FIX:
					switch (targetState)
					{
						case BTN_STATE_SEEK_ME:
							updateInternalComponet(targetState);
							break;
							
						case BTN_STATE_CLOSE:
							updateInternalComponet(targetState);
							close();
							break;
							
						
					}
					break;
				case BTN_STATE_SEEK_ME:
					switch (targetState)
					{
						case BTN_STATE_WAIT_FOR_FIX:
							updateInternalComponet(targetState);
							break;
							
						case BTN_STATE_CLOSE:
							close();
							break;
							
					}
					break;
					
				case BTN_STATE_CLOSE:
					switch (targetState)
					{
						case BTN_STATE_WAIT_FOR_FIX:
							updateInternalComponet(targetState);
							open();
							break;
							
						case BTN_STATE_SEEK_ME:
							m_sprite.setVisible(true);
							open();
							break;
							
					}
					break;
			}
			
			m_internalState = targetState;
		}
		
	
	}
	
	
	private void open()
	{
		setVisible(true);
		startAnimation(true);
		
	}
	
	private void close()
	{
		startAnimation(false);
	}
	
	/**
	 * Starting from the current m_visibleW lets a slide reversed mid-way continue from where it
	 * is.
	 */
	public void startAnimation(boolean open)
	{
		int startW = m_visibleW;
		int endW;
		
		if (open)
			endW = m_w;
		else
			endW = 0;
		
		
		m_locationMotion = Motion.createLinearMotion(startW, endW , 500);
		m_screen.registerAnimated(this);
		m_locationMotion.start();
	}
	
	
	
	
	/**
	 * The frame after a slide finishes, the motion is already null, so the button deregisters
	 * itself from the screen's animation.
	 */
	public boolean animate()
	{
		boolean res = super.animate();
		
		if (m_locationMotion != null)
		{
			boolean motionFinished = m_locationMotion.isFinished();
		
			m_visibleW = m_locationMotion.getValue();
			
			getX();
			
			setXPos(m_baseX);
			
			if (motionFinished)
			{
				m_locationMotion = null;
				
				// Hides the sprite once a close slide is complete.
				if (m_internalState == BTN_STATE_CLOSE)
					m_sprite.setVisible(false);
			}
			
				
			
			// While closing, the whole screen is repainted so the area the button leaves is
			// redrawn.
			if (m_internalState == BTN_STATE_CLOSE)
				m_screen.repaint();
			
			res |= true;
		}
		else
		{
			m_screen.deregisterAnimated(this);
			m_locationMotion = null;
		}
		
		return res;
	}
	
	
	public void setXPos(int baseX)
	{
		m_baseX = baseX;
		setX(m_baseX-m_visibleW);
	}
	
	public boolean isInSeekState()
	{
		return m_internalState == BTN_STATE_SEEK_ME;
	}
	
	public boolean isInCloseState()
	{
		return m_internalState == BTN_STATE_CLOSE;
	}
	
	
	public void refreshCurrState()
	{
		updateInternalComponet(m_internalState);
	}
	
	
	
	
}
