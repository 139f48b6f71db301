/*
 * Shows a speed camera alert whose layout depends on the event's speed limit. If the limit is
 * positive, a drawn speed limit sign sits on the left and the incident icon on the right.
 * Otherwise the incident icon is on the left and the provider icon on the right. When the
 * SPEED_CAMERAS_NO_DISTANCE customization is on, state 1 starts a 500 ms alarm with id 1. doAlarm
 * then toggles the incident icon's visibility, and state 2 cancels the alarm and shows the icon
 * again.
 */
package inca.app.notifications;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.fonts.TMFont;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

public class SpeedCamNotification extends NavNotification implements IAlarmWaiter
{
	/**
	 * Read directly by SpeedLimitSign through m_outer, so each sign update reflects whichever
	 * event is stored here at that moment.
	 */
	private SpeedCamEvent	m_event	= null;
	/** icon to display when speed limit is known */
	private Image			m_alertSpeedLimitIcon;
	//controls
	private TMLabel			m_majorLabel;
	private TMLabel			m_minorLabel;
	private SpeedLimitSign	m_speedLimitLabel;
	private Polaris			m_app;
	private IncaAlarm		m_speedCamNoDistanceAlarm;

	public SpeedCamNotification(SpeedCamEvent event, Polaris app)
	{
		// A TTL of 0 is passed through as the middle (display) animation duration.
		this(event,app,0);
	}

	public SpeedCamNotification(SpeedCamEvent event, Polaris app, int TTL)
	{
		super("ID_NAV_SPEED_CAMERA", 0, null, null, app.getIncidentText(event), null, true);
		m_alertSpeedLimitIcon = Images.getImage("/i/notify/notify_day/notify_speed_limit.png", false);
		m_app= app;
		
		setAnimationDurations(AnimDuration.get("DownNtfy"),TTL,AnimDuration.get("UpNtfy"));
		m_event = event;
	}

	public void setSpeedCamEvent(SpeedCamEvent event)
	{
		m_event = event;
		// The sign is refreshed before setNotificationLabels so that, when it becomes the major
		// label, it already carries the new limit; it stays null until createGUIComponent runs.
		if (m_speedLimitLabel!=null) {
			m_speedLimitLabel.updateSpeedLimit();
		}
		// The old label instances must be removed while the fields still reference them, because
		// setNotificationLabels replaces both fields with new objects.
		m_guiContainer.removeComponent(m_majorLabel);
		m_guiContainer.removeComponent(m_minorLabel);
		setNotificationLabels();
		setText(m_app.getIncidentText(m_event), null);
		m_guiContainer.addComponent(BorderLayout.WEST, m_majorLabel);
		m_guiContainer.addComponent(BorderLayout.EAST, m_minorLabel);		
		m_guiContainer.repaint();
	}

	public SpeedCamEvent getSpeedCamEvent()
	{
		return m_event;
	}

	@Override
	public Component createGUIComponent()
	{
		super.createGUIComponent();
		// Must exist before setNotificationLabels, which installs this sign as the major label
		// when the limit is known.
		m_speedLimitLabel = new SpeedLimitSign(this);
		m_speedLimitLabel.updateSpeedLimit();
		Image majorImage = setNotificationLabels();
		m_guiContainer.removeAll();
		m_guiContainer.setLayout(new ExtBorderLayout());
		m_guiContainer.addComponent(BorderLayout.WEST, m_majorLabel);
		m_titleLabel.setUIID("SpeedLimitNotificationText");
		m_guiContainer.addComponent(BorderLayout.CENTER, m_textCont);
		m_guiContainer.addComponent(BorderLayout.EAST, m_minorLabel);
		// adjust preferred size
		int requiredH = 0;
		// The container height is only ever raised to fit the major image plus border, never
		// lowered.
		if (majorImage != null) {
			requiredH = getHeightWithBorder(majorImage.getHeight());
		}
		int height = m_guiContainer.getPreferredH();
		if (height < requiredH) {
			m_guiContainer.setPreferredH(requiredH);
		}
		return m_guiContainer;
	}

	private Image setNotificationLabels() {
		Image majorImage; 
		// The returned image is the one shown in the west slot, and createGUIComponent uses it to
		// size the container.
		if (m_event.m_speedLimit<=0) { // speed limit unknown - conventional camera
			majorImage = ResourceFiles.getImage(m_app.getIncidentsVar(m_event,"NOTIFICATION_ICON"),true, 0);
			m_majorLabel = new TMLabel(majorImage);
			m_minorLabel = new TMLabel(getProviderImage(m_event.m_providerID));
		} else { // speed limit known - speed limit camera		
			majorImage = m_alertSpeedLimitIcon;
			m_majorLabel = m_speedLimitLabel;
			// In this branch the incident icon moves to the east slot, so blinking targets
			// m_minorLabel instead of m_majorLabel.
			m_minorLabel = new TMLabel(ResourceFiles.getImage(m_app.getIncidentsVar(m_event,"NOTIFICATION_ICON"),true, 0));
		}
		return majorImage;
	}

	@Override
	protected void UpdateStyles()
	{
		super.UpdateStyles();
		m_titleLabel.setUIID("SpeedLimitNotificationText");
		m_titleLabel.repaint();
	}

	private static Image getProviderImage(int providerId) {
		Image image;
		String imageName = IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("ROAD_INCIDENTS_PROVIDER_ICON",Integer.toString(providerId));
		// A missing provider attribute yields a null image and a label with no icon.
		if (imageName != null) {
			image = ResourceFiles.getImage(imageName,true, 0);
		}else{
			image = null;
		}
		return image;
	}
	
	@Override
	public void stateChanged(int state)
	{	
		super.stateChanged(state);
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SPEED_CAMERAS_NO_DISTANCE")) {
			// Only the incident icon's label is hidden by blinking, so state 2 forces it visible
			// again so it is not left hidden.
			if (state==1) { // start blinking the camera icon
				m_speedCamNoDistanceAlarm = IncaTimer.setAlarm(new IncaAlarm(1), this, 500);
			}
			if (state==2 && m_speedCamNoDistanceAlarm!=null) {
				IncaTimer.cancelAlarm(m_speedCamNoDistanceAlarm);
				m_speedCamNoDistanceAlarm = null;
				if (m_event.m_speedLimit<=0) {
					m_majorLabel.setVisible(true);
				} else {
					m_minorLabel.setVisible(true);
				}
			}
		}
	}
	
	@Override
	public boolean doAlarm(int alarmID)
	{
		boolean res = true;
		// Alarms with other ids, or any alarm while the customization is off, are handled by the
		// base class.
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SPEED_CAMERAS_NO_DISTANCE") && alarmID==1) {
			if (m_event.m_speedLimit<=0) {
				m_majorLabel.setVisible(!m_majorLabel.isVisible());
				// Only the label's own screen rectangle is repainted, not the whole notification.
				m_screen.repaint(m_majorLabel.getAbsoluteX(), m_majorLabel.getAbsoluteY(), m_majorLabel.getWidth(), m_majorLabel.getHeight());
			} else {
				m_minorLabel.setVisible(!m_minorLabel.isVisible());
				m_screen.repaint(m_minorLabel.getAbsoluteX(), m_minorLabel.getAbsoluteY(), m_minorLabel.getWidth(), m_minorLabel.getHeight());
			}			
		}else{
			res = super.doAlarm(alarmID);
		}
		return res;
	}
	
	/** special label class for drawing speed limit signs */
	static class SpeedLimitSign extends TMLabel
	{
		/** actual text of the speed limit*/
		private String		m_limitText;
		/** pixel height of number in the speed limit*/
		private int			m_strHeight;
		/** pixel width of the speed limit*/
		private int			m_strLen;
		SpeedCamNotification m_outer;

		public SpeedLimitSign(SpeedCamNotification outer)
		{
			m_outer = outer;
			// The sign's icon comes from updateSpeedLimit, while its number is painted separately
			// over that icon in paint.
			setAlignment(Label.CENTER);
			setUIID("SpeedLimitSign");
		}

		public void updateSpeedLimit()
		{
			int speedLimit = m_outer.m_event.m_speedLimit;
			if (speedLimit > 0) {
				setIcon(m_outer.m_alertSpeedLimitIcon);
				int limit=speedLimit;
				// Non-metric display rounds up past the truncated mph: 100 km/h gives 62.13, then
				// 62, then 60, then 65; 80 km/h gives 49.7, then 49, then 45, then 50.
				if (!AppSettings.isMetricUnits()){
					//convert km/h to mph
					limit=(int)(speedLimit * 0.621371192237334);
					//truncate to a multiple of 5 and add 5
					limit=(limit/5)*5+5;					
				}
				setText(String.valueOf(limit));
			}
		}

		@Override
		public void setText(String text)
		{
			// The text is not passed to the base label; it is only cached for paint, with its
			// width and ascent measured from the current style font.
			m_limitText = BidiAlgorithm.convertString(text);
			TMFont f = (TMFont) getStyle().getFont();
			m_strLen = f.stringWidth(m_limitText);
			m_strHeight = f.getAscent();
		}

		@Override
		protected Dimension calcPreferredSize()
		{
			Image icon = getIcon();
			// With an icon, the preferred size is exactly the icon size and ignores padding.
			return icon != null ? new Dimension(icon.getWidth(), icon.getHeight()) : super.calcPreferredSize();
		}

		@Override
		public void paint(Graphics g)
		{
			super.paint(g);
			// draw the speed limit on background image
			if (m_outer.m_event.m_speedLimit > 0 && m_limitText.length() > 0) {
				Style s = getStyle();
				int l = s.getPadding(Component.LEFT);
				int t = s.getPadding(Component.TOP);
				int x = getX() + l;
				int y = getY() + t;
				// The number is centred inside the padded area: width 60, left and right padding 4
				// and text width 20 give x = getX() + 4 + (60 - 28) / 2 = getX() + 20.
				x += (getWidth() - (s.getPadding(Component.RIGHT) + l + m_strLen)) / 2;
				y += (getHeight() - (s.getPadding(Component.BOTTOM) + t + m_strHeight)) / 2;
				g.drawString(m_limitText, x, y);
			}

		}
	}
}
