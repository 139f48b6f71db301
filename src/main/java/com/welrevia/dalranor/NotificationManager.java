/*
 * Keeps a single shared queue of notifications and shows at most one at a time on the current
 * screen: the highest-priority queued entry whose type bits overlap the screen's allowed mask.
 * addNotification, setCurrent, notificationEnded and enableShow each end up in checkQueue, which
 * drops expired entries and picks what to show. A higher-priority arrival bumps the displayed
 * entry rather than replacing it, and m_returnToQueue lets a bumped entry survive
 * notificationEnded. State changes are reported both to the notification and to registered
 * listeners.
 */
package com.welrevia.dalranor;

import com.welrevia.dalranor.events.NotificationListener;

import java.util.Enumeration;
import java.util.Vector;

public class NotificationManager {
	
	private boolean m_enableShow = true;
	
	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	static NotificationManager m_nm;
	Notification m_currDisplayedNtfy;
	Vector m_queue = new Vector();
	int m_currAllowed;
	AScreen m_currScreen;
	/**
	 * Marks a bumped notification that should stay queued; notificationEnded checks it to keep the
	 * entry instead of removing it.
	 */
	Notification m_returnToQueue;
	
	private NotificationManager(){
	}
	
	public static NotificationManager getInstance(){
		if(m_nm == null){
			m_nm = new NotificationManager();
		}
		return m_nm;
	}

	public Notification getDisplayedNotification() {
		return m_currDisplayedNtfy;
	}
	
	/**
	 * Every notification is queued, even one of lower priority; e.g. displayed priority 3 and new
	 * priority 5 starts the bump animation, and the new entry is chosen by a later checkQueue,
	 * such as from notificationEnded.
	 */
	public void addNotification(Notification n) {
		m_queue.addElement(n);
		if(m_currDisplayedNtfy != null){
			if(n.getPriority() > m_currDisplayedNtfy.getPriority() && m_currDisplayedNtfy!= null){
				bumpCurrentNotification(false);
			}
		}else{
			checkQueue();
		}
	}

	/**
	 * Does not clear m_currDisplayedNtfy; listeners get state 5 (notificationBumped). An entry
	 * already in state 2 is never marked for return.
	 */
	public void bumpCurrentNotification(boolean immidiately) {
		if(m_currDisplayedNtfy != null){
			notifyStateChanged(m_currDisplayedNtfy, 5);
			AScreen screen = ScreenManager.current();
			if(m_currDisplayedNtfy.getNtfyState() != 2 && m_currDisplayedNtfy.shouldReturnToQueue()){
				m_returnToQueue = m_currDisplayedNtfy;
			}
			if(immidiately){
				m_currDisplayedNtfy.removeNotification(screen);
				screen.invalidate();
				screen.repaint();
			}else{
				m_currDisplayedNtfy.startAnimation(1);
			}
		}
	}

	/**
	 * The immediate path acts only on queued entries and does not call checkQueue; the animated
	 * path on the displayed entry leaves it queued until notificationEnded removes it.
	 */
	public void removeNotification(Notification notification, boolean immidiately){
		if(notification == null){
			return;
		}
		if(immidiately){
			if(m_queue.contains(notification)){
				if(notification == m_currDisplayedNtfy){
					m_currDisplayedNtfy = null;
					AScreen s;
					s = notification.m_screen;
					if(s != null){
						s.removeNotification();
					}
				}
				notifyStateChanged(notification, 3);
				m_queue.removeElement(notification);
			}
		}else{
			if(notification == m_currDisplayedNtfy){
				notification.startAnimation(1);
			}else{
				if(m_queue.contains(notification)){
					m_queue.removeElement(notification);
				}
			}
		}
	}
	
	public void removeNotificationsByID(boolean immidiately, String id, boolean usePrefix) {
		boolean match;
		Notification n;
		// Walks backwards so removeElementAt(i) does not shift entries still to be visited; with
		// usePrefix, id "chat" also matches "chat.1".
		for(int i=m_queue.size()-1; i>=0; i--){
			n = (Notification)m_queue.elementAt(i);
			if(usePrefix){
				match = n.m_id.startsWith(id);
			}else{
				match = n.m_id.equals(id);
			}
			if(match){
				if(n == m_currDisplayedNtfy){
					if(!immidiately){
						n.startAnimation(1);
					}else{
						AScreen s = n.m_screen;
						if(s != null){
							s.removeNotification();
						}
					}
				}
				m_queue.removeElementAt(i);
			}
		}
	}
	
	public void notificationEnded(){
		if(m_currDisplayedNtfy != null){
			// A bumped entry stays queued unless its state is 3; in both cases the mark is cleared
			// and the queue re-examined.
			if(m_returnToQueue == m_currDisplayedNtfy && m_currDisplayedNtfy.getNtfyState() != 3){
				m_returnToQueue = null;
			}else{
				m_queue.removeElement(m_currDisplayedNtfy);
			}
		}else{
			m_returnToQueue = null;
		}
		m_currDisplayedNtfy = null;
		checkQueue();
	}
	
	public void setCurrent(AScreen current){
		if(current == null){
			return;
		}
		int allowed = current.getAllowedNotifications();
		if(m_currDisplayedNtfy == null){
		}else{
			// Example: type 4 & allowed 6 = 4, so the entry stays shown; type 1 & allowed 6 = 0,
			// so it is dropped from display but stays queued.
			int allowedTypeBits = m_currDisplayedNtfy.getType() & allowed;
			if(allowedTypeBits > 0 && m_enableShow){
				current.setNotification(m_currDisplayedNtfy);
			}else{
				m_currDisplayedNtfy = null;
			}
		}
		m_currScreen = current;
		m_currAllowed = allowed;
		checkQueue();
	}
	
	/**
	 * Does nothing while a dialog is open, a notification is already shown on the current screen,
	 * or showing is disabled.
	 */
	private void checkQueue(){
		boolean displayed, widgetAnimNow;
		displayed = widgetAnimNow = false;
		boolean modalDisplayed = ScreenManager.isDialogDisplayed();
		if(m_currScreen != null){
			displayed = m_currScreen.isNotificationDisplayed();
		}
		if(modalDisplayed || displayed|| widgetAnimNow){
		}else{
			if(m_enableShow){
				long curTime = System.currentTimeMillis();
				Notification highest = null;
				Notification n;
				for(int i=0; i<m_queue.size(); i++){
					n = (Notification)m_queue.elementAt(i);
					// A TTL of 0 means the entry never expires; created at 1000 with TTL 500, it
					// is removed at time 1500 or later, and i-- keeps the index on the next entry.
					if(n.m_TTL != 0){
						if((n.m_creationTime + n.m_TTL) <= curTime){
							m_queue.removeElementAt(i);
							i--;
							continue;
						}
					}
					if((n.getType() & m_currAllowed) > 0){
						if(highest == null){
							highest = n;
						}else{
							// Strict comparison means that among equal priorities the earliest
							// queued entry wins.
							if(n.getPriority() > highest.getPriority()){
								highest = n;
							}
						}
					}
				}
				if(highest != null){
					m_currDisplayedNtfy = highest;
					m_currScreen.setNotification(m_currDisplayedNtfy);
				}
			}
		}
	}
	
	private Vector m_listeners = new Vector();
	public void addNotificationListener(NotificationListener nl) {
		m_listeners.addElement(nl);
	}
	
	/**
	 * The notification hears about the change before any listener; states 0 to 5 map in order to
	 * entering, waiting, exiting, finished, removed and bumped.
	 */
	void notifyStateChanged(Notification notification, int state){
		if(notification== null){
			return;
		}
		notification.stateChanged(state);
		Enumeration e = m_listeners.elements();
		NotificationListener nl;
		while(e.hasMoreElements()){
			nl = (NotificationListener)e.nextElement();
			if(state == 0){
				nl.notificationEntering(notification);
			}else if(state == 1){
				nl.notificationWaiting(notification);
			}else if(state == 2){
				nl.notificationExiting(notification);
			}else if(state == 3){
				nl.notificationFinished(notification);
			}else if(state == 4){
				nl.notificationRemoved(notification);
			}else if(state == 5){
				nl.notificationBumped(notification);
			}
		}
	}

	public void enableShow(boolean enable) {
		// Only a real change acts: passing the current value again does nothing.
		boolean show = (m_enableShow == false && enable == true);
		boolean hide = (m_enableShow == true && enable == false);
		m_enableShow = enable;
		if(show){
			checkQueue();
		}else if(hide && m_currDisplayedNtfy != null){
			AScreen s = m_currDisplayedNtfy.m_screen;
			bumpCurrentNotification(true);
			if(s != null){
				s.removeNotification();
			}
			m_currDisplayedNtfy = null;
		}
	}
}
