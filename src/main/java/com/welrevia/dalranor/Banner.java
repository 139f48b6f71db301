package com.welrevia.dalranor;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.events.IBannerListener;

import java.util.Enumeration;

/**
 * This class represents a banner component.
 */
public class Banner extends Container implements IAlarmWaiter {
	
	/**
	 * 0 means the entry animation and any other value means the close animation. animate() uses
	 * this to choose the completion action.
	 */
	private int m_mode;
	private int m_timeOut;
	boolean m_terminated;
	private Motion m_motion;
	boolean m_animateEntry;
	Component m_internalComponent;
	AScreen m_screen;
	int m_animValue;
	/**
     * Constructs a banner.
     * 
     * @param arg_screen - The caller screen.
     * @param arg_internalComponent The template component.
     * @param timeOut The timer period in mili-second to close the banner.<BR>
     * 0 value does not start the timer.
     * @param handlesInput Determines if the banner has key handling.
     * @param animateEntry Determines if the banner uses entry animation.
     */
	public Banner(final AScreen arg_screen, 
	      final Component arg_internalComponent, int timeOut, boolean handlesInput, boolean animateEntry) {
        setUIID("Banner");
        
        setLayout(new BorderLayout());
        m_animateEntry = animateEntry;
        m_screen = arg_screen;
        m_timeOut = timeOut;
        setHandlesInput(handlesInput);
        m_internalComponent = arg_internalComponent;
		if (m_internalComponent.getParent() != null)
		   m_internalComponent.getParent().removeComponent(m_internalComponent);	      
		addComponent("Center", m_internalComponent);
		if (m_animateEntry)
		{
		   // Entry slides from this offset down to 0. When entry animation is off, m_animValue
		   // stays 0 and startAnimation falls back to the notify component's height.
		   m_animValue = getPreferredH();
		}
	}

	/**
     * Starts the entry (mode 0) or close animation of the banner.
     */
	public void startAnimation(int mode) {
      int duration = AnimDuration.get("BannerEntry");
	   int yStart;
	   int yEnd;
	   m_mode = mode;
	   if (mode == 0) {
	      // here we handle the entry of the banner
	      notifyState(1);
	      if (m_animValue != 0)
	         yStart = m_animValue;
	      else   
	         yStart = -m_screen.m_guiNtfy.getPreferredH();
	      yEnd = 0;
	   } else {
	      // here we handle the close of the banner
         notifyState(2);
         yStart = m_animValue;
         yEnd = getPreferredH();	         
	   }
      // Reversing mid-animation starts from the current offset and scales the time by the
      // remaining distance. For example, 400 ms over a 30 px gap with a 60 px component gives 200
      // ms.
      if (m_motion != null) { // entry during exit or vice-versa
         yStart = m_animValue;
         duration = duration*Math.abs(yEnd-yStart)/m_internalComponent.getPreferredH();
      }
      m_motion = Motion.createLinearMotion(yStart, yEnd, duration);	   
      m_screen.registerAnimated(this);
	   m_motion.start();      
	}
   /**
    * Animates this Animation if needed, returns whether the animation was done
    * 
    * @return true if the animation caused movement and a repaint is needed
    */
	public boolean animate() {		
		boolean res = super.animate();
		// Completion work runs on the first animate() call after the motion has been cleared, not
		// on the frame where it finishes.
		if (m_motion!=null)
		{
		   boolean finish = m_motion.isFinished();
		   m_animValue = m_motion.getValue();
		      if (m_screen.onAnimate(this)) {
		         m_screen.paintDirty();
		      }
		   if (finish) {
		      m_motion = null;
		   }
		   
		} else {
		   // Entry done: stop animating, arm alarm 4 only when the timeout is positive, then
		   // report opened.
		   if (m_mode == 0) {
		      // here we handle the entry of the banner
		      // remove motion
		      m_screen.deregisterAnimated(this);
		      // add banner timer
               if (m_timeOut > 0)
                  IncaTimer.setAlarm(4, this, m_timeOut);
               notifyState(3);
		   } else {
		      // here we handle the close of the banner
            m_screen.removeBanner(true);
            notifyState(4);
		   }
		}
		return res;
	}

   /**
    * Handles an alarm fired for this WAITER.
    * 
    * @param alarmID: Id of the fired Alarm.
    */
   public boolean doAlarm(int alarmID) {
      // Only alarm 4 is handled; it is the one armed after entry completes.
      switch (alarmID) {
	  case 4:		  
		  removeBanner();
		  break;
	  default:
		  break;
      }
      return false;
   }

   // Remove timer mode
   private void removeBanner() {
		m_screen.removeBanner(false);
   }

   // notify state changed to banner listeners
   public void notifyState(int state) 
   {
      // State codes: 1 opening, 2 closing, 3 opened, 4 closed. Any other value notifies nobody.
      if (m_screen.m_bannerListeners != null) {
         Enumeration e = m_screen.m_bannerListeners.elements();
         while (e.hasMoreElements()){ 
             IBannerListener bl = (IBannerListener)e.nextElement();
             if (state == 1)
                bl.bannerOpening();
             else if (state == 2)
                bl.bannerClosing();
             else if (state == 3)
                bl.bannerOpened();
             else if (state == 4)
                bl.bannerClosed();
         }
      }      
   }

   /**
    * Freezes the offset at its current value. The direct animate() call then runs the completion
    * branch for the current mode right away.
    */
   public void stopAnimation() {
      if (m_motion != null) {
         m_animValue = m_motion.getValue();
      }
      m_motion = null;
      m_terminated = true; 
      animate();
   }
   /**
    * {@inheritDoc}
    */
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize) {
       if (shouldCalcPreferredSize) {
          // The screen gets a chance to re-layout the banner before the base class records the
          // flag.
          m_screen.reLayout(this);
       }
       super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }
   public boolean isAnimate()
   {
      return (m_motion != null);
   }
}
