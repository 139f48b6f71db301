/*
 * Tracks user idleness with one timer alarm that it keeps replacing, and uses it to dim the screen
 * and pause positioning when the app is idle. Alarm id 2 waits the visible idle time after user
 * activity. When it fires with enough idle time and pausing is allowed, it dims the display and is
 * turned in place into alarm id 1. Alarm id 1, after the invisible idle time, pauses the position
 * engine and ends the chain. User events, foregrounding and backlight-on call resume, which clears
 * the dimming and restarts alarm 2. Backgrounding and backlight-off switch an existing alarm
 * straight to id 1 without dimming.
 */
package inca.app.utils;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.impl.LWUITImplementation;

import inca.app.Polaris;
import inca.app.storage.AppSettings;

public class ActivityMonitor implements IAlarmWaiter {
    private IncaAlarm m_alarm;
    private long m_lastUserActivityTime;
    private byte m_overlayAlpha;
    private boolean m_appInBackground = false;
    private Polaris m_app;

    public ActivityMonitor(Polaris app) {
        m_app = app;
    }

    public void start() {
        m_lastUserActivityTime = System.currentTimeMillis();

        if (m_alarm != null) {
            IncaTimer.cancelAlarm(m_alarm);
        }
        m_alarm = new IncaAlarm(2);
        IncaTimer.setAlarm(m_alarm, this, AppSettings.V_visibleIdleTime);
    }
    
    public void onForeground() {
        m_appInBackground = false;
        resume();
    }
    
    public void onBackground() {
        m_appInBackground = true;
        pause(false);
    }

    public void onBacklightChanged(boolean isBackLightActive) {
        if (!isBackLightActive) {
            pause(false);
        }
        else {
            if (!m_appInBackground) {
                resume();
            }
        }
    }

    public void onUserEvent() {
        m_lastUserActivityTime = System.currentTimeMillis();
        // Activity only restarts things while the overlay is showing; otherwise the new timestamp
        // alone pushes back the next idle check.
        if (m_overlayAlpha != 0) {
            resume();
        }
    }

    private void setOverlay(byte alpha) {
        m_overlayAlpha = alpha;
        Display display = Display.getInstance();
        if (display != null) {
            LWUITImplementation impl = display.getImplementation();
            if (impl != null) {
                // The alpha is written into the implementation field and the current form is
                // repainted, so the overlay change shows at once.
                impl.m_overlayAlpha = alpha;
                Form form = display.getCurrent();
                if (form != null) {
                    form.repaint();
                }
            }    
        }
    }

    synchronized private void resume() {
        setOverlay((byte)0);
        if (m_app != null && m_app.m_posEngine != null) {
            m_app.m_posEngine.resumeEngine();
            if (m_app.m_applicationIsUp) {
                m_app.refreshTraffic();
            }    
        }    
        if (m_alarm != null) {
            IncaTimer.cancelAlarm(m_alarm);
        } 
        m_alarm = new IncaAlarm(2);
        IncaTimer.setAlarm(m_alarm, this, AppSettings.V_visibleIdleTime);
    }

    synchronized private void pause(final boolean isInternalEvent) {
        if (isInternalEvent) {
            setOverlay((byte)128);
        }

        // With no alarm, which is the state after alarm 1 has paused the engine, nothing is
        // rescheduled here.
        if (m_alarm != null) {
            if (isInternalEvent) {
                // Reached from doAlarm while this alarm is firing, so the object is changed in
                // place instead of being cancelled and replaced.
                m_alarm.m_ID = 1;
                m_alarm.m_millis = AppSettings.V_invisibleIdleTime;
            }
            else {
                IncaTimer.cancelAlarm(m_alarm);
                m_alarm = new IncaAlarm(1);
                IncaTimer.setAlarm(m_alarm, this, AppSettings.V_invisibleIdleTime);
            }
        }
    }
 
    private boolean isPauseAllowed() {
        boolean ret = false;
        if (m_app != null && m_app.m_applicationIsUp && m_app.m_posEngine != null &&
                m_app.m_navEngine != null && m_app.m_navEngine.m_navigationState == 0) {
            ret = !m_app.isForceBackLight();
        }    
        return ret;
    }

    @Override
    synchronized public boolean doAlarm(int alarmID) {
        boolean hasAlarm = true;
        // An alarm replaced by resume or pause while firing must not touch the current one.
        if (m_alarm == null || m_alarm.m_ID != alarmID) {
            return false;
        }
        if (alarmID == 1) {
            // If pausing is not allowed, the alarm keeps its id and delay and stays set, so the
            // same check comes round again after another invisible idle period.
            if (isPauseAllowed()) {
                m_app.m_posEngine.pauseEngine();
                // The allowed time duration to listen to events after going in idle is passed.
                m_alarm = null;
            }
        }
        else if (alarmID == 2) {
            long idleTime = System.currentTimeMillis() - m_lastUserActivityTime;
            if (idleTime >= AppSettings.V_visibleIdleTime) { // Idle time exceeded.
                if (isPauseAllowed()) {
                    pause(true);
                }
                else { // The idle time is up but we must wait.
                    m_alarm.m_millis = AppSettings.V_visibleIdleTime;
                }
            }
            else{ // Idle time not reached yet; reschedule for the remainder.
                // For example, with a visible idle time of 60000 ms and the last activity 45000 ms
                // ago, the alarm is set to fire again in 15000 ms.
                m_alarm.m_millis = (int)(AppSettings.V_visibleIdleTime - idleTime);
            }
        }
        if (m_alarm == null) {
            hasAlarm = false;
        } 
        return hasAlarm;
    }

    public boolean isApplicationInBackground() {
        return m_appInBackground;
    }
}
