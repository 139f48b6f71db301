package com.welrevia.dalranor.controls;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Component;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

/**
 * Label whose ticker runs as a timed cycle. Alarm 1 ends a pause and starts scrolling. animate()
 * sets alarm 2 when the text end is reached. Alarm 2 stops scrolling and schedules alarm 1 again.
 * Only one alarm is held in m_alarm at a time.
 */
public class TMLabel extends Label implements IAlarmWaiter
{
    IncaAlarm m_alarm;
    boolean m_iconRequestedByUser = false;
    boolean m_shouldCalcScrollSize;
    long m_speed;
    public int m_textSpaceW;
    public int m_x, m_y;

    /**
     * Constructs an empty Label with the ticker disabled
     */
    public TMLabel()
    {
        super();
        setTickerEnabled(false);

    }

    public TMLabel(Image i)
    {
        super(i);
        // Marks the icon as set by the caller so getStyle() will not replace it with the style's
        // image.
        m_iconRequestedByUser = true;
        setTickerEnabled(false);

    }

    public TMLabel(String s)
    {
        super(s);
        setTickerEnabled(false);
    }

    public void setIcon(Image icon)
    {
        m_iconRequestedByUser = true;
        super.setIcon(icon);
    }

    /**
     * tmLabel implementation of style getter:
     * the isuueue here is when icon is not setted by user we want to prevent
     * it from being null. Since we query it in this class (for LAF) so we want 
     * to make sure it is not null & query it from style   
     */
    public Style getStyle()
    {
        Style s = super.getStyle();
        // 0x4000: the icon flag of the style's modified flags
        if (!m_iconRequestedByUser && (s.modifiedFlag & 0x4000) == 0) icon = s.getFgImage();
        return s;
    }

    /**
     * start the ticker alarm. if alarm exists, do nothing
     */
    public void startTicker()
    {
        // Guards against scheduling a second alarm while one is pending. setText, setVisible and
        // initComponent can all call this.
        if (m_alarm == null)
        {
            m_alarm = IncaTimer.setAlarm(1, this, TickerListCellRenderer.TICKER_SPEED);
        }
    }

    /**
     * Changes the component text
     *
     * @param text the text for the component
     */

    public void setText(String text)
    {
        super.setText(text);
        if (isTickerEnabled() && hasParent())
        {
            startTicker();
        }
    }

    private boolean hasParent()
    {
        if (getParent() == null) return false;
        return true;
    }

    /**
     * Starts the ticker with the given speed
     *
     * @param speed the time between cycles
     * @param rightToLeft the direction of the ticker
     */
    public void startTicker(long speed, boolean rightToLeft)
    {
        this.m_speed = speed;
        if (shouldTickerStart())
        {
            // The direction is always passed as true; rightToLeft is not used.
            super.startTicker(m_speed, true);
        }
    }

    /**
     * Stops the ticker for this label
     */
    public void stopTicker()
    {
        if (m_alarm != null)
        {
            IncaTimer.cancelAlarm(m_alarm);
            m_alarm = null;
        }
        // The running ticker registers the label as animated with its form, so it is removed here
        // as well as cancelling the pending alarm.
        Form cmp = getComponentForm();
        if (cmp != null)
        {
            cmp.deregisterAnimated(this);
        }
        super.stopTicker();
    }

    public void setVisible(boolean visible)
    {
        // Acts only on a real change, so repeated calls do not restart the ticker.
        if (isVisible() != visible)
        {
            if (!visible && isTickerRunning())
            {
                stopTicker();
            }
            else if (visible && isTickerEnabled())
            {
                startTicker();
            }
            super.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible()
    {
        // Hidden if any ancestor other than the form itself is hidden. The form's own visibility
        // is not consulted.
        if (super.isVisible())
        {
            Component cmp = getComponentForm();
            Component parent = getParent();
            while (parent != null)
            {
                if (!parent.isVisible() && parent != cmp)
                {
                    return false;
                }
                parent = parent.getParent();
            }
            return true;
        }
        return false;
    }

    public static int getShiftDistance(Component component)
    {
        Style st = component.getStyle();
        // Negative when the text is wider than the space inside the padding. For example, width
        // 100, preferred width 160 and padding 4+4 give -68.
        return component.getWidth() - component.getPreferredW() - st.getPadding(Component.LEFT)
                - st.getPadding(Component.RIGHT);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.lwuit.Label#animate()
     */
    public boolean animate()
    {
        Style st = getStyle();
        // The shift runs the other way in RTL, so the sign is flipped before comparing it with the
        // negative remaining distance.
        int i = isRTL() ? -1 : 1;
        // True once the text has scrolled to its end. With the numbers above, that is a shift of
        // -68 or beyond.
        if (getShiftText() * i <= getWidth() - getPreferredW() - st.getPadding(Component.LEFT)
                - st.getPadding(Component.RIGHT))
        {
            // stop
            m_alarm = IncaTimer.setAlarm(2, this, TickerListCellRenderer.TICKER_PAUSE_AFTER_ANIM);
            if (getComponentForm() != null)
            {
                // Stops per-frame animation during the pause. Alarm 2 resumes the cycle.
                getComponentForm().deregisterAnimated(this);
            }
            repaint();
        }
        return super.animate();
    }

    public boolean doAlarm(int alarmID)
    {
        boolean res = false;
        if (alarmID == 1)
        {
            // m_alarm is cleared so a later startTicker() can schedule again.
            IncaTimer.cancelAlarm(m_alarm);
            m_alarm = null;
            startTicker(TickerListCellRenderer.TICKER_SPEED, true);
        }
        else if (alarmID == 2)
        {

            super.stopTicker();
            // Scrolling restarts only after the pre-animation pause.
            m_alarm = IncaTimer.setAlarm(1, this, TickerListCellRenderer.TICKER_PAUSE_BEFORE_ANIM);
            repaint(getAbsoluteX(), getAbsoluteY(), getWidth(), getHeight());
        }
        // Always returns false.
        return res;
    }

    protected void initComponent()
    {
        super.initComponent();
        if (shouldTickerStart())
        {
            startTicker();
        }
    }

    protected void deinitialize()
    {
        // Cancels the alarm so the timer does not keep calling a removed label.
        stopTicker();
        super.deinitialize();
    }

    public boolean shouldTickerStart()
    {
        // Cell renderers are never initialized, so they may tick anyway.
        return isVisible() && getText() != null
                && super.shouldTickerStart()
                && (isCellRenderer() || isInitialized());
    }

    public void setTickerEnabled(boolean tickerEnabled)
    {
        super.setTickerEnabled(tickerEnabled);
        if (shouldTickerStart())
        {
            startTicker();
        }
    }

    /**
     * @param shouldCalcPreferredSize the shouldCalcPreferredSize to set
     */
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
    {
        // Keeps the last value so shouldCalcPreferredSize() can return it.
        m_shouldCalcScrollSize = shouldCalcPreferredSize;
        super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }

    /*
     * exposes the last shouldCalcPreferredSize flag for rendering support
     */
    public boolean shouldCalcPreferredSize()
    {
        return m_shouldCalcScrollSize;
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g)
    {
        TMLookAndFeel.getInstance().drawTMLabel(g, this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean contains(int x, int y)
    {
        // Reports no point as inside, so the label never claims pointer events by position.
        return false;
    }

    protected String paramString()
    {
        String iconPath = getIcon() != null ? getIcon().getPath() : null;
        return super.paramString() + ",icon = " + iconPath;
    }

}
