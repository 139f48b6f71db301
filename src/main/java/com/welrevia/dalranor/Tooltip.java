package com.welrevia.dalranor;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

/**
 * A popup tooltip shown on a screen, intended for displaying short messages.
 * Its content is created by the look and feel; it can show a wait animation
 * on its right hand side and can remove itself from the screen after a
 * time-out.
 */
public class Tooltip extends Container implements IAlarmWaiter {
	/**
	 * Reference to the Screen object that used this Tooltip object.
	 */
	AScreen m_screen;

	/**
	 * A {@link TMSprite} object used as a wait animation in this Tooltip.
	 */
	TMSprite m_waitSprite;

	/**
	 * Anchor of this Tooltip.
	 */
	int m_anchor;

	/**
	 * Vertical offset of this Tooltip.
	 */
	int m_offsetY;

	/**
	 * Time-out of this Tooltip, 0 for no time-out.
	 */
	int m_timeout;

	/**
	 * Alarm for m_timeout.
	 */
	IncaAlarm m_timeoutAlarm;

	boolean m_waitAnimation;

	private boolean m_blockKeys;

	/**
	 * Constructs a new Tooltip object.
	 * 
	 * @param screen
	 *            Screen object that contains this Tooltip.
	 * @param text
	 *            Text to be displayed on this Tooltip.
	 * @param font
	 *            Font of the text, or null for the style's font.
	 * @param waitAnimation
	 *            Whether a wait animation is shown.
	 * @param anchor
	 *            Anchor of this Tooltip.
	 * @param timeout
	 *            Time-out of this Tooltip, 0 for no time-out.
	 */
	public Tooltip(AScreen screen, String text, Font font,
			boolean waitAnimation, int anchor, int timeout) {

		this.initBasic(screen, font, waitAnimation, anchor, timeout,
				"ScreenTooltip");
		String[] texts = new String[] { text };

		setUIID("ScreenTooltip");

		Component toolTipContent = TMLookAndFeel.getInstance()
				.createTooltip(this, texts, font);

		this.addComponent("Center", toolTipContent);

		start();
	}

	private void initBasic(AScreen screen, Font font, boolean waitAnimation,
			int anchor, int timeout, String tooltipStyleId) {
		setUIID(tooltipStyleId);
		setLayout(new BorderLayout());
		m_screen = screen;
		m_anchor = anchor;
		m_timeout = timeout;
		m_waitAnimation = waitAnimation;

		// The vertical offset is half the font height. Without a font, the "ScreenTooltipText"
		// style must provide one.
		if (font != null)
			m_offsetY = font.getHeight() / 2;
		else {
			Font defaultFont = (Font) (UIManager.getInstance()
					.getTypeOfStyle("ScreenTooltipText", 0, 5));

			m_offsetY = defaultFont.getHeight() / 2;
		}

		setIsScrollVisible(false);
		setSmoothScrolling(false);
		setFocusable(false);
	}

	private void start() {
		setWaitAnimation(m_waitAnimation);

		// If Tooltip has time-out, set a new alarm for popup destroy.
		if (m_timeoutAlarm != null)
			IncaTimer.cancelAlarm(m_timeoutAlarm);

		// A time-out of 0 or less leaves the tooltip up until it is removed by other means.
		if (m_timeout > 0)
			m_timeoutAlarm = IncaTimer.setAlarm(m_timeoutAlarm, this, m_timeout);
	}

	private void setWaitAnimation(boolean waitAnimation) {
		m_waitAnimation = waitAnimation;

		if (m_waitAnimation) {
			// if wait animation is required but wait animation sprite isn't
			// exist, create it
			if (m_waitSprite == null) {
				// The sprite is created on first use and added East. Turning the animation off
				// removes it, so a later enable builds a new one.
				m_waitSprite = new TMSprite(0);
				m_waitSprite.setUIID("ScreenTooltipWaitSprite");
				addComponent("East", m_waitSprite);
			}

			m_waitSprite.startAnimation(true);
		} else if (m_waitSprite != null) {
			// Wait animation is not required.
			// Wait sprite exist, stop animation and remove it from the Tooltip
			m_waitSprite.stopAnimation();
			removeComponent(m_waitSprite);
			m_waitSprite = null;
		}
	}

	/**
	 * IAlarmWaiter implementation.
	 */
	@Override
	public boolean doAlarm(int alarmID) {
		// On time-out, the screen removes this tooltip.
		m_screen.removeTooltip();
		return false;
	}

	/**
	 * Stops the wait animation and the time-out alarm when the Tooltip is
	 * removed.
	 */
	@Override
	protected void deinitialize() {
		super.deinitialize();

		// The sprite is kept but stopped, so onShow can restart it.
		if (m_waitSprite != null) {
			m_waitSprite.stopAnimation();
			m_waitAnimation = false;
		}

		// Stop time-out alarms.
		if (m_timeoutAlarm != null) {
			IncaTimer.cancelAlarm(m_timeoutAlarm);
		}
	}

	/**
	 * Get screen object owner for this Tooltip.
	 */
	@Override
	protected void initComponent() {
		super.initComponent();
		// Replaces the screen passed to the constructor with the form that now contains this
		// tooltip. That form must be an AScreen.
		m_screen = (AScreen) getComponentForm();
	}

	/**
	 * On Tooltip shown.
	 */
	public void onShow() {
		if (m_waitSprite != null) {
			m_waitSprite.startAnimation(true);
		}
	}

	@Override
	protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize) {
		// Each request to recalculate the size first makes the screen lay the tooltip out again.
		if (shouldCalcPreferredSize) {
			m_screen.reLayout(this);
		}

		super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
	}

	@Override
	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (m_blockKeys) {
			setHandlesInput(true);
		}
	}

	@Override
	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		if (m_blockKeys) {
			setHandlesInput(true);
		}
	}

	@Override
	public void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
		if (m_blockKeys) {
			setHandlesInput(true);
		}
	}

	@Override
	public void setHandlesInput(boolean handlesInput) {
		if (!m_blockKeys) {
			super.setHandlesInput(handlesInput);
		}
	}

	public int getAnchor() {
		return m_anchor;
	}
}
