package bradavik.common.app;

import com.sun.lwuit.Display;

/**
 * Single background thread that keeps alarms in a circular doubly linked list ordered by due time
 * and fires the earliest one once it is due.
 */
public class IncaTimer extends Thread {
	private boolean m_synchronizeCallbacks = true;
	private Object m_alarmLocker;

	/**
	 * When true - All screen timers are NOT active and will not fire.
	 */
	public static boolean freezeScreenTimers = false;
	
	private AlarmQueue m_alarmQ;
	private CallBacksRunnable m_callBacksRunnable;
	private static IncaTimer s_timer;
	private static int s_nextAlarmId = 0;

	static class CallBacksRunnable implements Runnable {
		AlarmQueue m_InneralarmQ;
		IncaAlarm m_alarm;

		CallBacksRunnable(AlarmQueue alarmQ) {
			m_InneralarmQ = alarmQ;
		}

		public void run() {
			if (m_alarm.isArmed()) {
				try {
					// The alarm is unlinked before the callback runs, so re-adding it below
					// computes a fresh due time from now.
					m_InneralarmQ.removeAlarm(m_alarm, false);
					boolean repeat = true;
					// While screen timers are frozen the waiter is not called and repeat stays
					// true, so the alarm keeps being rescheduled.
					if (!freezeScreenTimers) {
						repeat = m_alarm.m_waiter.doAlarm(m_alarm.m_ID);
					}
					if (repeat) {
						m_InneralarmQ.addAlarm(m_alarm, false);
					} else {
						m_alarm.m_isArmed = false;
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * The list is sorted by m_timeOut with m_queue as the earliest and m_queue.m_prev as the
	 * latest; removeAlarm leaves both links null.
	 */
	static class AlarmQueue {
		IncaAlarm m_queue = null;

		private Object m_myLocker;

		AlarmQueue(Object locker) {
			m_myLocker = locker;
		}

		/**
		 * Returns the head's due time after insertion, or 0 for a null alarm. The due time is now
		 * plus m_millis, so 1000 ms set at 50000 is due at 51000.
		 */
		final long addAlarm(IncaAlarm alarm, boolean doNotify) {
			long timeOut = 0;
			if (alarm != null) {
				if (alarm.m_next != null) {
					// already scheduled, remove and re-add
					removeAlarm(alarm, false);
				}
				// calculate time out
				alarm.m_timeOut = System.currentTimeMillis() + alarm.m_millis;
				// make the list
				synchronized (m_myLocker) {
					if (m_queue != null) {
						IncaAlarm tmp = m_queue;
						int i = 0;
						for (;;) {
							// A strict comparison puts the alarm after others with the same due
							// time, so equal timeouts fire in insertion order.
							if (alarm.m_timeOut < tmp.m_timeOut) {
								break;
							}
							++i;
							if (i > 0) {
								tmp = tmp.m_next;
								if (tmp == m_queue) {
									// insert at end
									break;
								}
							}
						}
						// Splice in before tmp; if the walk wrapped to the head, inserting before
						// the head appends at the tail.
						alarm.m_next = tmp;
						alarm.m_prev = tmp.m_prev;
						tmp.m_prev.m_next = alarm;
						tmp.m_prev = alarm;
						// Due before the old head, so it becomes the new head.
						if (i == 0) {
							m_queue = alarm;
						}
					} else {
						alarm.m_next = alarm.m_prev = alarm;
						m_queue = alarm;
					}
					alarm.m_isArmed = true;
					timeOut = m_queue.m_timeOut;
					// Wakes getAlarm so the timer thread recomputes its wait for a possibly
					// earlier head.
					if (doNotify) {
						m_myLocker.notifyAll();
					}
				}
			}
			return timeOut;
		}

		final void removeAlarm(IncaAlarm alarm, boolean doNotify) {
			synchronized (m_myLocker) {
				if ((alarm.m_next == null) || (alarm.m_prev == null)) {
					alarm.m_next = alarm.m_prev = null;
					return;
				}
				if (m_queue == alarm) {
					if (m_queue == alarm.m_next) {
						// first and only alarm
						m_queue = null;
					} else {
						m_queue = alarm.m_next;
					}
				}
				alarm.m_prev.m_next = alarm.m_next;
				alarm.m_next.m_prev = alarm.m_prev;
				alarm.m_prev = null;
				alarm.m_next = null;
				if (doNotify) {
					m_myLocker.notifyAll();
				}
			}
		}

		/**
		 * Waits until the head may be due, a change notifies, or an interrupt. The caller must
		 * recheck the due time, since it can wake early or with a different head.
		 */
		final IncaAlarm getAlarm(long now) {
			synchronized (m_myLocker) {
				try {
					if (m_queue == null) {
						m_myLocker.wait();
					} else {
						long diff = m_queue.m_timeOut - now;
						if (diff > 0) {
							m_myLocker.wait((int) diff);
						}
					}
				} catch (InterruptedException e) {
				}
			}
			return m_queue;
		}

		/**
		 * With doWait the caller blocks until run() notifies on exit.
		 */
		final void clear(boolean doWait) {
			synchronized (m_myLocker) {
				m_queue = null;
				m_myLocker.notifyAll();
				if (doWait && m_goOn) {
					try {
						m_myLocker.wait();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private IncaTimer(boolean synchronizeCallbacks) {
		super("IncaTimer");
		m_synchronizeCallbacks = synchronizeCallbacks;
		m_alarmLocker = new Object();
		m_alarmQ = new AlarmQueue(m_alarmLocker);
		m_callBacksRunnable = new CallBacksRunnable(m_alarmQ);
		// update the private data
		m_goOn = true;
	}

	/**
	 * Set an alarm that notify waiter when time-out is done
	 * 
	 * @param alarm
	 *            The alarm to be used or null to generate one with a negative
	 *            ID
	 * @param waiter
	 *            the interface implemented by the caller object for this alarm
	 * @param timeOut
	 *            time out value in milliseconds, raised to 5 if less
	 * @return the allocated alarm
	 */
	public static final IncaAlarm setAlarm(IncaAlarm alarm,
			IAlarmWaiter waiter, int timeOut) {
		if (null == s_timer) {
			// doin lazy
			IncaTimer.startTimerThread(7);
		}
		if (null == alarm) {
			// Generated IDs count down: -1, -2, and so on.
			alarm = new IncaAlarm(--s_nextAlarmId);
		}
		alarm.m_waiter = waiter;
		alarm.m_millis = (timeOut < 5) ? 5 : timeOut;
		// Passing an alarm that is already queued reschedules it from now.
		s_timer.m_alarmQ.addAlarm(alarm, true);
		return alarm;
	}
	
	public static boolean isInitialized(){
		return (s_timer != null);
	}
	
	/**
	 * @param idForNewAlarm id for this new alarm
	 * @param waiter the interface implemented by the caller object for this alarm
	 * @param timeOut time out value in milliseconds, raised to 5 if less
	 * @return the allocated alarm
	 */
	public static final IncaAlarm setAlarm(int idForNewAlarm,
			IAlarmWaiter waiter, int timeOut) {		
		IncaAlarm alarm = null;
		if (null == s_timer) {
			// doin lazy
			IncaTimer.startTimerThread(7);
		}
		if (null != s_timer) {
		alarm = new IncaAlarm(idForNewAlarm);
		
		alarm.m_waiter = waiter;
		alarm.m_millis = (timeOut < 5) ? 5 : timeOut;
		s_timer.m_alarmQ.addAlarm(alarm, true);
		}
		return alarm;
	}

	/**
	 * cancel this alarm
	 */
	public static final void cancelAlarm(IncaAlarm alarm) {
		if ((null != s_timer) && (null != alarm)) {
			if (null != alarm.m_next) {
				s_timer.m_alarmQ.removeAlarm(alarm, true);
				alarm.m_isArmed = false;
			}
		}
	}

	/**
	 * make new thread
	 */
	public static final void startTimerThread(int priority,
			boolean synchronizeCallbacks) {
		if (null == s_timer) {
			s_timer = new IncaTimer(synchronizeCallbacks);
			if (priority > 0) {
				s_timer.setPriority(priority);
			}
			s_timer.start();
		}
	}

	/**
	 * make new thread
	 */
	public static final void startTimerThread(int priority) {
		IncaTimer.startTimerThread(priority, true);
	}

	private static boolean m_goOn = true;

	/**
	 * cause the thread to return
	 */
	public static final boolean stopTimerThread() {
		boolean stoped = false;
		if ((null != s_timer) && s_timer.isAlive()) {
			stoped = true;
			// The flag is cleared before the wake-up so run() leaves its loop, and the caller
			// then waits for the thread to end.
			m_goOn = false;
			s_timer.m_alarmQ.clear(true);
			if ((Thread.currentThread() != s_timer) && !Display.getInstance().isEdt()) {
				try {
					s_timer.join();
				} catch (InterruptedException e) {
				}
			}
			s_timer = null;
		}
		return stoped;
	}

	/**
	 * wait for due alarms and fire them until the timer is stopped
	 */
	public void run() {
		while (m_goOn) {
			try {
				long now = System.currentTimeMillis();
				IncaAlarm alarm = m_alarmQ.getAlarm(now);
				// Fires only if the head is due within 1 ms; m_goOn is rechecked because
				// stopTimerThread may clear it during the wait.
				if ((null != alarm) && ((alarm.m_timeOut - now) <= 1)
						&& m_goOn) {
					m_callBacksRunnable.m_alarm = alarm;
					if (m_synchronizeCallbacks) {
						// Blocks until the EDT has run the callback, so the shared runnable's
						// m_alarm is not replaced mid-call.
						Display.getInstance().callSeriallyAndWait(
								m_callBacksRunnable);
					} else {
						m_callBacksRunnable.run();
					}
				}
			} catch (Throwable e) {
			}
		}
		// Releases a stopTimerThread caller blocked in clear(true).
		synchronized (m_alarmLocker) {
			m_alarmLocker.notifyAll();
		}
	}
}
