/*
 * Base for notifications that slide in from above the current screen, wait, then slide back out,
 * with states 0 (going down), 1 (displayed), 2 (going up) and 3 (ended). startAnimation(0) starts
 * a linear motion and registers with the screen for animation. animate updates m_animValue each
 * frame and reports the state to NotificationManager. When a motion finishes, the next animate
 * call advances the state: 0 becomes 1 and arms an IncaTimer alarm, whose doAlarm either counts a
 * further cycle or starts the upward slide, and 2 becomes 3 and removes the notification from the
 * screen. removeNotification keeps the unused wait time and cancels the alarm so a later display
 * can resume it.
 */
package com.welrevia.dalranor;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;

public abstract class Notification implements IAlarmWaiter, Animation
{
    protected Motion    m_motion;
    protected String 	m_id;
    protected int		m_type;
    protected int       m_TTL;
    /**
     * removeNotification subtracts the time elapsed since this moment from the remaining wait.
     */
    protected long      m_creationTime;

    protected int m_priority;
    protected int m_waitDuration;
    protected int m_upDuration;
    protected int m_downDuration;
    /**
     * Wait time left; it is reset to m_waitDuration when a display ends or an upward slide starts
     * early.
     */
    protected int m_remainingDuration;

    /**
     * Set while a displayed notification waits; startAnimation starts no motion while it is
     * non-null.
     */
    protected IncaAlarm  m_alarm;
    protected int m_ntfyState;

    protected int    m_nCycles;
    protected int    m_nCurrCycle;
    public AScreen m_screen;
    protected boolean m_isNtfyDisplayed;
    public int m_x, m_y;
    /**
     * Current vertical offset: 0 means fully shown, and minus the preferred height means fully
     * hidden.
     */
    public int m_animValue;
    
	/**
	 * Keeps the mode of the startAnimation call that began the current display.
	 */
	int m_mode;
	
	public Notification(String id, int type, int TTL)
	{
		m_id = id;
		m_type = type;
		m_TTL = TTL;
		
		m_creationTime = System.currentTimeMillis();
		m_isNtfyDisplayed = false;
		m_priority = 0;

		// states: 0 - going down, 1 - displayed, 2 - going up, 3 - ended
		m_ntfyState = 3;

		m_nCurrCycle = 0;
		m_nCycles = 0;
		// Durations are looked up by name from AnimDuration.
		m_waitDuration = AnimDuration.get("DefaultNtfy");
		m_remainingDuration = m_waitDuration;
		m_upDuration = AnimDuration.get("UpNtfy");
		m_downDuration = AnimDuration.get("DownNtfy");
	}

    public abstract Component createGUIComponent();

    public int getPriority()
    {
        return m_priority;
    }


    public void setPriority(int priority)
    {
        m_priority = priority;
    }
    
    public void setAnimationDurations(int downDuration, int waitDuration, int upDuration)
    {
    	m_downDuration = downDuration;
    	m_waitDuration = waitDuration;
    	// The remaining wait is reset along with the new wait time.
    	m_remainingDuration = m_waitDuration;
    	m_upDuration = upDuration;
    }

    public int getType()
    {
    	return m_type;
    }

    /**
     *
     * @return duration the Notification stays displayed before its up animation starts: 0 - stays displayed.
     */
    public int getDisplayTime() 
    {
        return m_waitDuration;
    }
    
    public void stateChanged(int state)
    {
        
    }
    
    public boolean shouldReturnToQueue()
	{
		return false;
	}

    public boolean onKeyPressed ( int keyCode )
    {
        return false;
    }

    public boolean onKeyReleased ( int keyCode )
    {
        return false;
    }

    public boolean onKeyRepeated ( int keyCode )
    {
        return false;
    }

	public void startAnimation(int mode) // mode: 0-down,  1-up
	{
		int y_start=0, y_end=0, duration=0;
		m_screen = ScreenManager.currentPure();
		if (m_screen != null)
		{
			// Already showing and not asked to go up: the alarm is re-armed for the remaining time
			// instead of animating. With a display time of 0 no alarm is set, so the notification
			// stays up.
			if (m_isNtfyDisplayed && m_ntfyState == 1 && mode != 1)
			{
				if (getDisplayTime() != 0)
				{
	                //make sure ntfy will stay for sure till requested time.
					m_alarm = IncaTimer.setAlarm(0, this, m_remainingDuration);
	            }
			}
			else if (mode == 0 && (!m_isNtfyDisplayed || m_ntfyState == 0))
			{
				m_ntfyState = 0;
				
	        	// Resuming a downward slide starts from the current offset instead of fully
	        	// hidden.
	        	if (m_isNtfyDisplayed)
	        		y_start = m_animValue;
	        	else
	        		y_start = -m_screen.m_guiNtfy.getPreferredH();
	        	
				y_end = 0;
				duration = m_upDuration;
				NotificationManager.getInstance().notifyStateChanged(this, m_ntfyState);

	        }
			else if (mode == 1 || (m_isNtfyDisplayed && m_ntfyState == 2))
			{
				if (m_alarm != null)
				{
					// Going up cancels the pending wait and restores the full wait time for the
					// next display.
					resetRemainingDuration();	//stop period - reset timer
					IncaTimer.cancelAlarm(m_alarm);
					m_alarm = null;
				}
				
				m_ntfyState = 2;

				y_start = m_animValue;
				y_end = -m_screen.m_guiNtfy.getPreferredH();
				duration = m_downDuration;
				NotificationManager.getInstance().notifyStateChanged(this, m_ntfyState);
			}

			m_mode			  = m_isNtfyDisplayed ? m_mode : mode;
			m_isNtfyDisplayed = true;
			// While a motion exists, the new one starts at the current offset, with a duration
			// scaled to the distance left. Example: height 60, at -20 heading to 0 with 300 ms
			// gives 20*300/60 = 100 ms.
			if (m_alarm == null && m_motion != null)
	        {
				y_start = m_animValue;
				duration = Math.abs(y_end - y_start)*duration/ m_screen.m_guiNtfy.getPreferredH();
	        }
				
			// In the branch that re-armed an alarm, no motion is started.
			if (m_alarm == null)
			{
				m_animValue = y_start;
				m_motion = Motion.createLinearMotion(y_start, y_end, duration);
				m_screen.registerAnimated(this);				
				m_motion.start();
	        }
		}
	}

	public boolean animate()
	{
		boolean res = false;
		if (m_motion != null)
		{
			// Finishing is checked before the value is read, so the final position is still
			// applied on the last frame.
			boolean motionFinished = m_motion.isFinished();
			m_animValue = m_motion.getValue();
			if (m_screen.onAnimate(this))
				m_screen.paintDirty();

			if (m_ntfyState == 0)
				NotificationManager.getInstance().notifyStateChanged(this, 0);
			else if (m_ntfyState == 2)
				NotificationManager.getInstance().notifyStateChanged(this, 2);
			
			// The motion is cleared here; the next animate call handles the state change in the
			// else branch.
			if (motionFinished)
			{
				m_motion = null;
	             res = true;
			}
		}
		else
		{
			if (m_ntfyState == 0)
			{
				// A displayed notification needs no frames, so it is deregistered and the alarm
				// ends the wait.
				ScreenManager.current().deregisterAnimated(this);
	            if (getDisplayTime() != 0)
				{
					m_alarm = IncaTimer.setAlarm(0, this, m_remainingDuration);
				}	
				
				m_ntfyState = 1;
				NotificationManager.getInstance().notifyStateChanged(this, m_ntfyState);
				incrementCycle();
			}
			else if (m_ntfyState == 2)
			{
				// The ended state removes the notification from the screen, tells the manager, and
				// restores the wait for any later display.
				m_nCurrCycle++;
				m_ntfyState = 3;
				NotificationManager.getInstance().notifyStateChanged(this, m_ntfyState);
				ScreenManager.current().deregisterAnimated(this);
				m_isNtfyDisplayed = false;
                m_screen.removeNotification();
				NotificationManager.getInstance().notificationEnded();
				resetRemainingDuration();
			}

			res = true;
		}
        
        return res;
	}

	private void incrementCycle()
	{
		// Clamps the counter below m_nCycles; with m_nCycles 0, the counter goes from 0 to 1 and
		// then back to 0.
		m_nCurrCycle++;
		if (m_nCurrCycle >= m_nCycles)
			m_nCurrCycle--;
	}

	public boolean doAlarm(int alarmID)
	{
		boolean res = false;
		// Alarms that arrive during a motion are ignored.
		if (m_motion == null)
		{
			if (m_nCurrCycle < m_nCycles)
			{
				m_nCurrCycle++;
				NotificationManager.getInstance().notifyStateChanged(this, 1);
				res = true;
			}
			else
			{
				// The alarm is cleared so that startAnimation's upward path builds a motion.
				m_alarm=null;
				startAnimation(1);
			}

        }

		return res;
	}

	public boolean isDisplayed()
	{
	    return m_isNtfyDisplayed;
	}

	public int getNtfyState()
	{
	    return m_ntfyState;
	}

	public void removeNotification(AScreen screen)
	{
		if (m_alarm != null)
		{
			//store remaining duration
			m_remainingDuration -= (int)(System.currentTimeMillis() - m_creationTime);
			if (m_remainingDuration < 0)
				m_remainingDuration = 0;
			IncaTimer.cancelAlarm(m_alarm);
			m_alarm = null;
		}
		
		m_screen = null;
	}
	
    public void paint(Graphics g)
    {
    }

    public void sizeChanged(int w, int h)
    {

    }

    public boolean isAnimate()
    {
        // True while a slide motion is in progress.
        return m_motion != null;
    }
    
    public void resetRemainingDuration()
    {
    	m_remainingDuration = m_waitDuration;
    }
}
