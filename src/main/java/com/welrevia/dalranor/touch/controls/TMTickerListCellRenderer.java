/*
 * Base list cell renderer that scrolls (tickers) the focused row's text. Selection changes and
 * alarm callbacks form a cycle: alarm 1 stops any animation, resets the shift and schedules alarm
 * 2 after the pre-animation pause. Alarm 2 measures the shift distance and, when it is negative,
 * marks the ticker running and registers the list for animation. Alarm 3 deregisters the list and
 * schedules alarm 1 after the post-animation pause. resetTickerComponent applies the current shift
 * to the focus component that subclasses supply through getTickeredFocusComponent.
 */
package com.welrevia.dalranor.touch.controls;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Component;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.SelectionListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TickerListCellRenderer;
import com.welrevia.dalranor.touch.TMListCellRenderer;

public abstract class TMTickerListCellRenderer implements IAlarmWaiter, SelectionListener, TMListCellRenderer
{
	private IncaAlarm		m_alarm;
	private TMList			m_list;

	public int     			m_currentShiftText = 0;
	public long            m_nextShiftTime;
	public int             m_shiftDistance;
	private boolean			m_tickerEnable;
	public boolean         m_isTickerRunning = false;
	private boolean			m_endsWith3Points;
	/**
	 * Sign applied to the shift: -1 for right-to-left lists and 1 otherwise, so the same counter
	 * scrolls in the correct direction.
	 */
	private int				m_RTL;
	/** distance to scroll ticker text each animation iteration */
	public int				m_tickerIncrementPosition ;

	public TMTickerListCellRenderer()
	{
	}

	public TMTickerListCellRenderer(TMList list)
	{
		// Only this constructor sets the list, direction and increment; the ticker starts disabled
		// until enableTicker turns it on.
		m_list = list;
		//base data
		m_tickerEnable = false;
		m_isTickerRunning = false;
		m_endsWith3Points = true;
		m_RTL = (list.isRTL()? -1 : 1);
		m_tickerIncrementPosition = TickerListCellRenderer.TICKER_INCREMENT_POSIOTION;
	}

	public void enableTicker(boolean enable)
	{
		m_tickerEnable = enable;
		if(enable)
		{
			startTicker();
		}
		else
		{
			stopTicker();
		}
	}

	public void startTicker()
	{
		// Starting runs the same path as a selection change, which schedules the first alarm.
		if(m_tickerEnable)
			selectionChanged(-1, -1);
	}

	public void stopTicker()
	{
		// Cancels any pending alarm so that no later callback restarts the animation.
		if(m_alarm != null)
		{
			IncaTimer.cancelAlarm(m_alarm);
			m_alarm = null;
		}
		restartTickerComponent();
		m_isTickerRunning = false;
	}

	public Component resetTickerComponent(boolean isSelected)
	{
		Component comp = getTickeredFocusComponent();
		if ( comp != null)
		{
			if (comp instanceof Label)
			{
				Label label = (Label)comp;

				// Only the selected row gets the current shift, and only while the ticker runs,
				// sign-adjusted for direction; e.g. a shift of 12 in an RTL list becomes -12.
				// Labels show the ellipsis only at shift 0.
				if(isSelected && m_isTickerRunning)
				{
					label.setShiftText(m_currentShiftText * m_RTL);
					if(m_currentShiftText == 0)
						label.setEndsWith3Points(m_endsWith3Points);
					else
						label.setEndsWith3Points(false);
				}
				else
				{
					// Rows that are not ticking get shift 0, and for labels the shared counter is
					// also reset.
					label.setShiftText(0);
					label.setEndsWith3Points(m_endsWith3Points);
					m_currentShiftText = 0;
				}
			}
			else if (comp instanceof TMTextArea)
			{
				TMTextArea textArea = (TMTextArea)comp;

				if(isSelected && m_isTickerRunning)
				{
					textArea.setShiftText(m_currentShiftText * m_RTL);
				}
				else
				{
					textArea.setShiftText(0);
				}
			}
		}
		return comp;
	}

	public void selectionChanged(int oldSelected, int newSelected)
	{
		Component current = getTickeredFocusComponent();
		if(m_tickerEnable && current !=null )
		{
			// Keep the ticker from picking up interim selection changes:
			// slightly delay the animation, and cancel it if quickly turn to be obsolete
			doAlarm(1);
			// Clearing the shift now shows the new row's text from its start while the pause runs.
			if (current instanceof Label)
			{
				((Label)current).setShiftText(0);
			}
			else if (current instanceof TMTextArea)
			{
				((TMTextArea)current).setShiftText(0);
			}
		}
	}

	public void restartTickerComponent()
	{
			m_currentShiftText = 0;

	}

	public boolean doAlarm(int arg)
	{
		// The list's form is read first, and each branch skips animation registration when it is
		// null; the method always returns false.
		Form screen = m_list.getComponentForm();
		if (arg == 1)
		{
			// 1st alarm to go off:  AFTER ANIM PAUSE, so time to STOP it.
			if ( screen != null)
			{
				screen.deregisterAnimated(m_list);
			}
			m_isTickerRunning = false;
			restartTickerComponent();
			m_shiftDistance = 0;

			// now delay by ANIM PAUSE BEFORE, before another START
			IncaTimer.cancelAlarm(m_alarm);
			// Replacing the pending alarm keeps only one alarm scheduled at a time.
			m_alarm = IncaTimer.setAlarm(2, this,
				TickerListCellRenderer.TICKER_PAUSE_BEFORE_ANIM);
			m_list.repaint();
		}
		else if(arg == 2)
		{
			IncaTimer.cancelAlarm(m_alarm);
			// 2nd alarm:  PAUSE BEFORE is done, get shift distance and start ANIM
			Component current = getTickeredFocusComponent();
			if (current != null)
			{
				if (current instanceof Label)
				{
					m_shiftDistance = TMLabel.getShiftDistance(current);
				}
				else if (current instanceof TMTextArea)
				{
					m_shiftDistance = ((TMTextArea)current).getShiftDistance();
				}
				if (m_shiftDistance < 0)
				{
					// we still need to scroll.
					restartTickerComponent();
					m_isTickerRunning = true;
					// The list learns which renderer drives its ticker before it is registered for
					// animation.
					m_list.setTickerRenderer(this);
					if ( screen != null)
					{
						screen.registerAnimated(m_list);
					}
				}
			}
		}
		else if(arg == 3)
		{
			// alarm 3 = stop ticker after ANIM is done
			if ( screen != null)
			{
				screen.deregisterAnimated(m_list);
			}
			// about to pause more: TICKER_PAUSE_AFTER_ANIM
			m_alarm = IncaTimer.setAlarm(1, this,
				(TickerListCellRenderer.TICKER_PAUSE_AFTER_ANIM));
			m_list.repaint();
		}
	return false;
	}

	public abstract Component getTickeredFocusComponent();
}
