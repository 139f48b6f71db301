package inca.app.notifications;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.navigation.TrafficAlternativesScreen;
import inca.engines.navigation.RouteAlternative;
import inca.engines.navigation.TrafficAlternatives;

/** Notification controller for traffic alternative notifications **/
public class TrafficAltNotification extends NavNotification implements IAlarmWaiter, ActionListener
{

	/** Notification has 4 possible states **/
	private static final int ST_NEW=0;
	private static final int ST_PENDING=1;
	private static final int ST_SHOW=2;
	private static final int ST_DIMMED = 3;
	
	/** current state */
	int m_state;
	/** notification time to live controller */
	IncaAlarm m_ttlAlarm = new IncaAlarm(1);
	/** switch from pending to the alter route */
	IncaAlarm m_pendingUpdateAlarm = new IncaAlarm(2);



	/** Simple button */
    private ExTouchButton m_guiNtfy = null;

    /** Main application instance */
    Polaris m_app;
	/** current alternatives for which notification is shown */
	TrafficAlternatives m_trafficAlt;

	boolean m_newAltSoundPlayed = false;

	/**
	 * Create traffic alternative notification.
	 *
	 * @param app main application instance
	 * @param trafficAlt alternatives for which the notification is shown
	 */
    public TrafficAltNotification(Polaris app, TrafficAlternatives trafficAlt)
    {
        super("ID_NAV_TRAFFIC_ALTERNATIVE", 0, null, null, null, false);
        m_app = app;
        m_trafficAlt = trafficAlt;
        setPriority(90);
        setAnimationDurations(AnimDuration.get("DownNtfy"),0,AnimDuration.get("UpNtfy"));
        // m_state already defaults to ST_NEW, so this arms the validity alarm and sets the initial
        // text and icon, creating the button before createGUIComponent.
        changeState(ST_NEW);
    }

    /**
     * Notification state controller. Notification has 4 states:
     * ST_NEW - new alternatives are suggested, the notification is displayed for a user to select.
     * ST_PENDING - the user has made the selection, the notification remains for a while before switching.
     * ST_SHOW - the first alternative route is fetched and the notification is removed shortly after.
     * ST_DIMMED - the notification is removed and the alternatives screen is shown.
     * @param newState
     */
    private void changeState(int newState)
    {
    	// prevState is kept so that ST_DIMMED can cancel whichever alarm the previous state armed.
    	int prevState = m_state;
    	m_state = newState;
    	if (m_state==ST_NEW) {
    		int ttl = m_trafficAlt.m_validityPeriod;
    		IncaTimer.setAlarm(m_ttlAlarm, this, ttl); // cancel this notification if the user has no chance to react
    	}else if (m_state==ST_PENDING) {
    		// The TTL alarm is cancelled so the notification survives the 8 s wait. Alarm 2 then
    		// moves the state to ST_SHOW.
    		IncaTimer.cancelAlarm(m_ttlAlarm);
    		IncaTimer.setAlarm(m_pendingUpdateAlarm, this, 8000);
    		m_app.m_navController.playTrafficAltSound(1);
    	}else if (m_state==ST_SHOW) {
    		m_app.m_navController.resetTrafficAltSound();
    		// The TTL alarm (id 1) is reused here with a short delay to remove the notification
    		// after the route switch.
    		IncaTimer.setAlarm(m_ttlAlarm, this, 2500); // remove this notification shortly after switching
    		// The first alternative is always the one fetched.
    		RouteAlternative alt= m_trafficAlt.m_alternatives[0];
       		alt.m_context.m_audit =  19;
    		m_app.m_navEngine.fetchRouteFromSession(alt.m_id, alt.m_context, false, true);
    	}else if (m_state==ST_DIMMED) {
			if (prevState==ST_PENDING) {
				IncaTimer.cancelAlarm(m_pendingUpdateAlarm);
			}else if (prevState==ST_NEW) {
				IncaTimer.cancelAlarm(m_ttlAlarm);
			}
			NotificationManager.getInstance().removeNotification(this, true); // remove ourself
    		((TrafficAlternativesScreen)m_app.getScreen(564)).show(m_trafficAlt);
    	}
    	// ST_DIMMED hits the default branch, so the text and icon stay unchanged.
    	setVisuals();
    }
    
    private void setVisuals()
    {
    	switch (m_state) {
    	case ST_NEW:{
    		setRichTextAndIcon(Translator.getText(268),Images.getImage("/i/traffic/traffic_low.png")); 
    	}break;
    	case ST_PENDING: {
    		setRichTextAndIcon(Translator.getText(879),null);
    	}break;
    	case ST_SHOW: {
    		setRichTextAndIcon(Translator.getText(1230),null);
    	}break;
    	default:
    		break;
    	}
    }

	@Override
	public boolean onKeyPressed(int keyCode)
	{
		boolean ret = false;
		// Only key 48 acts. It moves ST_NEW to ST_PENDING, then ST_PENDING to ST_DIMMED. In any
		// other case the method returns false.
		if (keyCode == 48) {
			if (m_state==ST_NEW) {
				changeState(ST_PENDING);
				ret = true;
			}else if (m_state==ST_PENDING) {
				changeState(ST_DIMMED);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean doAlarm(int alarmID)
	{
		// The alarm ids match m_ttlAlarm (1) and m_pendingUpdateAlarm (2).
		if (alarmID==1) { // remove notification
			NotificationManager.getInstance().removeNotification(this, false);
		}else if (alarmID==2) {
			changeState(ST_SHOW);
		}
		return false;
	}

	@Override
	public void stateChanged(int state)
	{
		super.stateChanged(state);
		super.stateChanged(state);
		// The flag makes the new-alternatives sound play only once, even if stateChanged(0)
		// repeats.
		if (!m_newAltSoundPlayed && m_state==ST_NEW && state==0) { // show new alternatives notification
			m_newAltSoundPlayed = true;
			m_app.m_navController.playTrafficAltSound(0);
		}
	}

	@Override
	public Component createGUIComponent()
	{
		setRichTextAndIcon(m_title, m_icons[0]);
		m_guiContainer = m_guiNtfy;
		return m_guiContainer;
	}

	/** update existing guiComponent with new information */
	public void setRichTextAndIcon(String title, Image icon)
	{
		// A null title leaves the button untouched. The button is created once, with command
		// 100098, which actionPerformed matches.
		if (title != null)
		{
			if (m_guiNtfy == null)
			{
				m_guiNtfy = new ExTouchButton(new Command(null, 100098), this, getStyleId());
			}

			// A null icon keeps the button's previous image, but m_icons[0] still becomes null.
			if (icon != null) {
				m_guiNtfy.setImage(3, icon);
			}
			
			Image ntfyIcon = Images.getImage(":r/i/notify/notify_day/notify_more_icon.png", false);
			if (ntfyIcon != null)
			{
				m_guiNtfy.setImage(4, ntfyIcon);
			}

			String color= Integer.toHexString(UIManager.getInstance().getExtensionColor("TrafficAltNotification",null));
			// The colour placeholder is filled first, then "<br>" becomes a line break.
			// toHexString adds no leading zeros, so 0x00FF00 becomes "ff00".
			String richString = TMFont.getRichString(Translator.replaceText(TMFont.getRichString(Translator.replaceText(title,"subtitleCol",color)),"<br>"," \n"));
			m_guiNtfy.setText(2, richString, m_isPortrait ? 2 : 1, 1);

			m_guiNtfy.repaint();
			m_title = richString;
			m_icons[0] = icon;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.
	 * events .ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getCommand().getId() == 100098)
			changeState(ST_DIMMED);
	}

	@Override
	public void sizeChanged(int w, int h)
	{
		// A square size counts as landscape. The style and text are redone only when the
		// orientation actually flips.
		boolean isPortrait = (w < h);
		if (isPortrait != m_isPortrait)
		{
			m_isPortrait = isPortrait;
			if (m_guiNtfy != null)
			{
				m_guiNtfy.setUIID(getStyleId());
				m_guiNtfy.setText(2, m_title, m_isPortrait ? 2 : 1, 1);
				m_guiNtfy.repaint();
			}
		}
	}

	@Override
	protected void UpdateStyles()
    {
        if(m_guiNtfy != null)
        {
            m_guiNtfy.setUIID(getStyleId());
        }
    }

    private String getStyleId()
    {
        return m_isDayMode ?
            (m_isPortrait ? "TrafficAltNotification" : "TrafficAltNotification_L") :
            (m_isPortrait ? "TrafficAltNotificationNight" : "TrafficAltNotificationNight_L");
    }

}
