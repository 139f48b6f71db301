package widgets;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Phone data widget
 */
public class PhoneDataWidget extends Widget {
    /**
     * Set by setShouldCalcPreferredSize and by a new time text, and cleared by the first
     * layoutContainer that uses it, so positions are recomputed once per request.
     */
    private boolean m_shouldLayout;
    /**
     * Fixed at init from whether getBatteryStatus returns -1; it picks the icon set, the anchors
     * and what the tooltip shows.
     */
    private boolean m_hasBatteryStatus;
    private int m_batteryBarLeft;
    /**
     * Battery image width minus BATTERY_BAR_LEFT and BATTERY_BAR_RIGHT, e.g. 40 - 4 - 3 = 33
     * pixels; computed in onShow.
     */
    private int m_totalBatteryBarSize;

    /** Id for the image focused */
    private Image m_imgFocuesd;

    /** Id for the image non focused */
    private Image m_imgNonFocuesd;

    /** Phone data height */
    private int m_height;

    /** Anchor of each item */
    private int[] m_anchors;

    /** Battery icon */
    private Image m_battery;

    /** Signal empty part icon */
    private Image m_signalEmpty;

    /** Signal full part icon */
    private Image m_signalFull;

    /** Image of gps status*/
    private Image m_gpsStatus;

    /** Image prefix */
    private String m_imgPrefix;

    /** Application */
    private Polaris m_app;

    /** The time in minutes */
    private int m_time = -1;

    /** The time in formatted string */
    private String m_timeStr;

    /** The battery status of the device */
    private int m_batteryStatus = -1;

    /** the signal strength of the device 0 == workouth signal, 100 = full signal */
    private int m_signalStrength = -1;

    /** battery strip icon */
    private Image m_batteryStrip;

    /** battery strip end icon */
    private Image m_batteryStripEnd;

    /** x positions for the items */
    private int[] m_xPos;

    /** y positions for the items */
    private int[] m_yPos;

    /**
     * Battery percentage when battery status exists, otherwise the formatted time.
     */
    private String m_tooltip;

    /** Position icon */
    private Image m_gpsFix;

    /** Acquiring position icon */
    private Image m_gpsAcq;

    /** Gps off icon */
    private Image m_gpsOff;

    /** define the right of the battery bar */
    private static int BATTERY_BAR_RIGHT;

    /** Vertical position of the battery bar */
    private static int BATTERY_BAR_Y;

    /** Number of signal bars to paint */
    private static int SIGNAL_BARS;

    /** width of one signal bar to paint */
    private static int SIGNAL_BAR_WIDTH;

    /** space between last signal bars and line of phone */
    private static int SIGNAL_BARS_INTERNAL_RIGHT_PAD;

    static {
        // initialize all constants
        UIManager um = UIManager.getInstance();
        // Read once at class load and shared by day and night mode; only BATTERY_BAR_LEFT is read
        // per mode.
        BATTERY_BAR_RIGHT = um.getExtensionInt("PhoneDataWidget", "BATTERY_BAR_RIGHT");
        BATTERY_BAR_Y = um.getExtensionInt("PhoneDataWidget", "BATTERY_BAR_Y");
        SIGNAL_BARS = um.getExtensionInt("PhoneDataWidget", "SIGNAL_BARS");
        SIGNAL_BAR_WIDTH = um.getExtensionInt("PhoneDataWidget", "SIGNAL_BAR_WIDTH");
        SIGNAL_BARS_INTERNAL_RIGHT_PAD =
                um.getExtensionInt("PhoneDataWidget", "SIGNAL_BARS_INTERNAL_RIGHT_PAD");
    }

    /**
     * init the widget
     * @param app the app
     * @param properties the properties
     * @return true
     */
    public boolean init(Object app, Hashtable properties) {
        m_app = (Polaris) app;
        m_hasBatteryStatus = (m_app.m_sysServices.getBatteryStatus() != -1);
        // Item slots: 0 battery, 1 signal, 2 gps, 3 time; a zero anchor means the item is not
        // shown.
        m_xPos = new int[4];
        m_yPos = new int[4];
        m_anchors = new int[4];
        m_imgPrefix = m_hasBatteryStatus ? "/i/carousel/carousel_common/pd_cicon" :
            "/i/carousel/carousel_common/pd_alt_cicon";
        m_imgFocuesd = getImage(m_imgPrefix + ".png", true);
        m_imgNonFocuesd = Images.NULL_IMAGE;
        setAnimateEntry(true);
        setTooltipFont(TMFont.getFont(FontId.RF_EXSMALL));

        // Images are not loaded until onShow, so this pass can only settle battery, time and
        // signal; the gps icon is picked in the call at the end of onShow.
        updateWidget();
        return true;
    }

    /**
     * Loads the images for the current mode and calculates the widget height
     * and item anchors.
     */
    public void onShow() {
        // Images must be loaded before their sizes are read below.
        setStyleAndImages(getIsDayMode());
        m_totalBatteryBarSize = m_battery.getWidth() - m_batteryBarLeft - BATTERY_BAR_RIGHT;
        // Reset so the height is recomputed on every show from the tallest icon; the time text
        // height is not included.
        m_height = 0;
        m_height = Math.max(m_height, m_battery.getHeight());
        m_height = Math.max(m_height, m_signalEmpty.getHeight());
        m_height = Math.max(m_height, m_gpsFix.getHeight());
        Style style = getStyle();
        // top and bottom padding
        m_height += (style.getPadding(Component.TOP) + style.getPadding(Component.BOTTOM));
        // Anchors depend on m_signalStrength, which init has already read.
        setAnchors();
        updateWidget();
    }

    /**
     * Method as a hook for performing cleanup operations when the screen is
     * no longer being shown.
     */
    public void onHide() {
        // m_gpsStatus still references one of these images until the next updateWidget, and
        // painting before the next onShow would find them null.
        m_battery = null;
        m_batteryStrip = null;
        m_batteryStripEnd = null;
        m_signalEmpty = null;
        m_signalFull = null;
        m_gpsAcq = null;
        m_gpsOff = null;
        m_gpsFix = null;
    }

    /**
     * Updates battery, time, signal and gps state and repaints the widget
     * if any of them changed.
     */
    private void updateWidget() {
        boolean needRepaint = false;
        if (m_hasBatteryStatus) {
            int batteryStatus = m_app.m_sysServices.getBatteryStatus();
            if (m_batteryStatus != batteryStatus) {
                m_batteryStatus = batteryStatus;
                // Clamped to 0..100 for the tooltip only, e.g. 120 shows "100%" and -5 shows "0%".
                int batteryPercent = m_batteryStatus * 100 / 100;
                if (batteryPercent > 100) {
                    batteryPercent = 100;
                }
                else if (batteryPercent < 0) {
                    batteryPercent = 0;
                }
                m_tooltip = batteryPercent + "%";
                setShouldUpdateToolTipText(true);
                needRepaint = true;
            }
        }

        boolean updateTime = true;
        boolean updateSignal = true;
        boolean updateGps = true;

        if (updateTime) {
            // Whole minutes, so the text and repaint change only once a minute; 3725 becomes 62
            // and is formatted as 3720.
            int currentTime = m_app.m_sysServices.getDeviceTime() / 60;
            if (m_time != currentTime) {
                m_time = currentTime;
                boolean isTimeFormatAMPM = IncaResourceManager.getInstance()
                        .getCustomization().isTrue("TIME_FORMAT_AM_PM");
                byte format = (byte) (isTimeFormatAMPM ? 3 : 0);
                String text = GuiUtil.formatTime(m_time * 60, true, format);
                // Converted before storing, since layout measures and paint draws m_timeStr as
                // stored.
                m_timeStr = BidiAlgorithm.convertString(text);
                m_shouldLayout = true;
                if (!m_hasBatteryStatus) {
                    m_tooltip = m_timeStr;
                    setShouldUpdateToolTipText(true);
                }
                needRepaint = true;
            }
        }

        if (updateSignal) {
            int signalStrength = m_app.m_sysServices.getSignalStrength();
            // Only the upper end is capped; -1 is kept and hides the signal bars in setAnchors and
            // paint.
            if (signalStrength > 100) {
                signalStrength = 100;
            }
            if (m_signalStrength != signalStrength) {
                m_signalStrength = signalStrength;
                needRepaint = true;
            }
        }

        if (updateGps) {
            Image gpsStatus;
            // Disconnected takes precedence; otherwise a non-null packet from getValidGpsPacket
            // means a fix, and anything else means acquiring.
            if (m_app.m_posEngine.gpsDisconnected()) {
                gpsStatus = m_gpsOff;
            }
            else if (m_app.m_posEngine.getValidGpsPacket(2000, false) !=
                null) {
                gpsStatus = m_gpsFix;
            }
            else {
                gpsStatus = m_gpsAcq;
            }
            // Compared by reference, so images reloaded for a new mode or show also count as a
            // change.
            if (m_gpsStatus != gpsStatus) {
                m_gpsStatus = gpsStatus;
                needRepaint = true;
            }
        }
        if (needRepaint) {
            repaint();
        }
    }

    public void onGps() {
        // Every gps event refreshes battery, time and signal as well.
        updateWidget();
    }

    /**
     * Initialize the anchors
     */
    void setAnchors() {
        // Anchors: 1 left edge, 2 right of the left item, 3 centred, 4 left of the right item, 5
        // right edge; anchor 2 is only used with 1, and 4 only with 5.
        if (m_hasBatteryStatus) {
            m_anchors[0] = 1;
            if (m_signalStrength != -1) {
                m_anchors[2] = 2;
                m_anchors[3] = 4;
                m_anchors[1] = 5;
            }
            else {
                m_anchors[2] = 3;
                m_anchors[3] = 5;
            }
        }
        else {
            if (m_signalStrength != -1) {
                m_anchors[2] = 1;
                m_anchors[3] = 4;
                m_anchors[1] = 5;
            }
            else {
                m_anchors[2] = 1;
                m_anchors[3] = 5;
            }
        }
    }

    /**
     * If true calculate the preferred size else get the size from
     * the last call to setPreferredSize
     * @param b boolean
     */
    protected void setShouldCalcPreferredSize(boolean b) {
        // Recorded so layoutContainer recomputes positions after a size request.
        m_shouldLayout = b;
        super.setShouldCalcPreferredSize(b);
    }

    /**
     * Layout the positions of the items
     */
    public void layoutContainer() {
        super.layoutContainer();
        if (m_shouldLayout) {
            m_shouldLayout = false;
            // The style font must be a TMFont or this cast fails.
            TMFont font = (TMFont) getStyle().getFont();
            Style style = getStyle();
            int[] wPos = new int[4];
            wPos[0] = (m_anchors[0] == 0) ? 0 : m_battery.getWidth();
            wPos[1] = (m_anchors[1] == 0) ? 0 : m_signalFull.getWidth();
            wPos[3] = (m_anchors[3] == 0) ? 0 : font.stringWidth(m_timeStr);
            wPos[2] = (m_anchors[2] == 0) ? 0 : m_gpsStatus.getWidth();
            int[] hPos = new int[4];
            hPos[0] = (m_anchors[0] == 0) ? 0 : m_battery.getHeight();
            hPos[1] = (m_anchors[1] == 0) ? 0 : m_signalFull.getHeight();
            hPos[3] = (m_anchors[3] == 0) ? 0 : font.getHeight();
            hPos[2] = (m_anchors[2] == 0) ? 0 : m_gpsStatus.getHeight();
            // setAnchors always places gps and time, so nItems is at least 2 and the divisor below
            // at least 1.
            int nItems = ((m_anchors[0] == 0) ? 0 : 1) + ((m_anchors[1] == 0) ? 0 : 1) +
                ((m_anchors[3] == 0) ? 0 : 1) + ((m_anchors[2] == 0) ? 0 : 1);
            // Equal gap between items, e.g. (240 - 30 - 20 - 40 - 20 - 5 - 5) / 3 = 40.
            int ScreenWidth = m_screen.getWidth();
            // left and right padding
            int pixelSpace = (ScreenWidth - wPos[0] - wPos[1] - wPos[3] - wPos[2] -
                style.getPadding(false, Component.LEFT) -
                style.getPadding(false, Component.RIGHT)) /
                (nItems - 1);
            if (m_anchors[0] == 1) {
                m_xPos[0] = style.getPadding(false, Component.LEFT);
                m_yPos[0] = (m_height - hPos[0]) / 2;
            }
            if (m_anchors[1] == 5) {
                m_xPos[1] = ScreenWidth - style.getPadding(false, Component.RIGHT) - wPos[1];
                m_yPos[1] = (m_height - hPos[1]) / 2;
            }
            switch (m_anchors[3]) {
                case 3:
                    m_xPos[3] = (ScreenWidth - wPos[3]) / 2;
                    m_yPos[3] = (m_height - font.getAscent() + 1) / 2;
                    break;
                case 4:
                    m_xPos[3] = (ScreenWidth - style.getPadding(false, Component.RIGHT) -
                            wPos[itemAtAnchor(5)] - pixelSpace - wPos[3]);
                    m_yPos[3] = (m_height - font.getAscent() + 1) / 2;
                    break;
                case 5:
                    m_xPos[3] = (ScreenWidth - style.getPadding(false, Component.RIGHT) - wPos[3]);
                    m_yPos[3] = (m_height - font.getAscent() + 1) / 2;
                    break;
            }
            switch (m_anchors[2]) {
                case 1:
                    m_xPos[2] = style.getPadding(false, Component.LEFT);
                    m_yPos[2] = (m_height - hPos[2]) / 2;
                    break;
                case 2:
                    // Gps sits one gap to the right of the item at the left edge.
                    m_xPos[2] = style.getPadding(false, Component.LEFT) + wPos[itemAtAnchor(1)] +
                        pixelSpace;
                    m_yPos[2] = (m_height - hPos[2]) / 2;
                    break;
                case 3:
                    m_xPos[2] = (ScreenWidth - wPos[2]) / 2;
                    m_yPos[2] = (m_height - hPos[2]) / 2;
                    break;
            }
        }
    }

    /**
     * Get the item with the anchor
     * @param anchor the requester anchor
     * @return the index of the item at the anchor, 0 if there is none
     */
    private int itemAtAnchor(int anchor) {
        // Returning 0 would use the battery width, which setAnchors avoids by pairing anchors 2
        // and 4 with 1 and 5.
        for (int i = 0; i < m_anchors.length; i++) {
            if (m_anchors[i] == anchor) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Paint the widget
     * @param g the graphics
     */
    public void paint(Graphics g) {
        // Cheap on most paints, since positions are only recomputed when m_shouldLayout is set.
        layoutContainer();
        g.translate(getX(), getY());
        if (m_hasBatteryStatus) {
            int barWidth;
            int stripX;
            int wBattery;
            int xEnd;

            g.drawImage(m_battery, m_xPos[0], m_yPos[0]);
            // Scaled to the bar, e.g. 50 of 33 pixels gives 16; the cap keeps higher values inside
            // it.
            barWidth = (m_totalBatteryBarSize * m_batteryStatus) / 100;
            if (barWidth > m_totalBatteryBarSize) {
                barWidth = m_totalBatteryBarSize;
            }
            // Strips are tiled from m_batteryBarLeft while below xEnd and the end cap goes where
            // the last strip stopped, e.g. left 4, bar 16, end cap 3 and strip 5 give strips at 4,
            // 9, 14 and the cap at 19.
            xEnd = m_batteryBarLeft + barWidth - m_batteryStripEnd.getWidth();
            stripX = m_batteryBarLeft;
            wBattery = m_batteryStrip.getWidth();
            g.clipRect(m_xPos[0], m_yPos[0] + BATTERY_BAR_Y, xEnd + wBattery,
                       m_batteryStrip.getHeight());
            for (; stripX < xEnd; stripX += wBattery) {
                g.drawImage(m_batteryStrip, m_xPos[0] + stripX, m_yPos[0] + BATTERY_BAR_Y);
            }
            g.drawImage(m_batteryStripEnd, m_xPos[0] + stripX, m_yPos[0] + BATTERY_BAR_Y);
            // Resets the clip to the whole widget before the remaining items are drawn.
            g.setClip(0, 0, getWidth(), getHeight());
        }
        g.setColor(getStyle().getFgColor());
        g.setFont(getStyle().getFont());
        g.drawString(m_timeStr, m_xPos[3], m_yPos[3]);
        g.drawImage(m_gpsStatus, m_xPos[2], m_yPos[2]);
        if (m_signalStrength != -1) {
            // Any strength between 1 and 99 shows at least one bar, e.g. 5 bars at 30% gives 1
            // rounded up to 2; 0 shows none and 100 all.
            int sigBars = (SIGNAL_BARS * m_signalStrength) / 100;
            if ((m_signalStrength > 0) && (m_signalStrength < 100)) {
                sigBars++;
            }
            int imageH;
            int imageW;
            imageH = m_signalFull.getHeight();
            imageW = m_signalFull.getWidth();
            // The full image is drawn first, then the empty image is drawn only over the unlit
            // bars on the right.
            g.drawImage(m_signalFull, m_xPos[1], m_yPos[1]);

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // E.g. 5 bars, 2 lit, bar width 4, pad 2 gives 3 * 4 + 2 = 14 pixels from the right
            // edge.
            int emptyWidth = ((SIGNAL_BARS - sigBars) * SIGNAL_BAR_WIDTH) +
                SIGNAL_BARS_INTERNAL_RIGHT_PAD;
            g.setClip(m_xPos[1] + imageW - emptyWidth, m_yPos[1], emptyWidth, imageH);
            g.drawImage(m_signalEmpty, m_xPos[1], m_yPos[1]);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        g.translate(-getX(), -getY());
    }

    /**
     * Calculates the preferred size of this Widget: the screen width and the widget height.
     *
     * @return the preferred size of this widget
     */
    public Dimension calcPreferredSize() {
        // m_height stays 0 until the first onShow.
        return new Dimension(m_screen.getWidth(), m_height);
    }

    /**
     * call back
     * @return - the description of the focused widget
     *              - label to display if widget is focused
     */
    public String getDescription() {
        return Translator.getText(299);
    }

    /**
     * call back
     * @return Image - image to display if widget is focused
     */
    public Image getFocusedImage() {
        return m_imgFocuesd;
    }

    /**
     * call back
     * @return Image - image to display if widget is no focused
     */
    public Image getDisabledImage() {
        return m_imgNonFocuesd;
    }

    /**
     * call back
     * @return int - the anchor of the widget
     */
    public int getAnchor() {
        return 194;
    }

    /**
     * call back
     * @return Vector - the preloaded image for the widget.
     */
    public Vector getSelectionFrames() {
        return null;
    }

    /**
     * call back
     * @return String - text to display as a tooltip
     */
    public String getTooltip() {
        return m_tooltip;
    }

    /**
     * set the style of the components and images of the widget for night or day mode
     * @param isDayMode the mode
     */
    private void setStyleAndImages(boolean isDayMode) {
        // Only BATTERY_BAR_LEFT differs per mode; the other layout constants are shared.
        UIManager um = UIManager.getInstance();
        if (isDayMode) {
            setUIID("PhoneDataWidget");
            m_batteryBarLeft = um.getExtensionInt("PhoneDataWidget", "BATTERY_BAR_LEFT");
            m_battery = Images.getImage("/i/widgets/phonedata/pd_battery.png", false);
            m_batteryStrip = Images.getImage("/i/widgets/phonedata/pd_battery_fill1.png", false);
            m_batteryStripEnd = Images.getImage("/i/widgets/phonedata/pd_battery_fill2.png", false);
            m_signalEmpty = Images.getImage("/i/widgets/phonedata/pd_reception.png", false);
            m_signalFull = Images.getImage("/i/widgets/phonedata/pd_reception_fill.png", false);
            m_gpsOff = Images.getImage("/i/widgets/phonedata/pd_gps_off.png", false);
            m_gpsAcq = Images.getImage("/i/widgets/phonedata/pd_gps_acq.png", false);
            m_gpsFix = Images.getImage("/i/widgets/phonedata/pd_gps_fix.png", false);
        }
        else {
            setUIID("PhoneDataWidgetNight");
            m_batteryBarLeft = um.getExtensionInt("PhoneDataWidgetNight", "BATTERY_BAR_LEFT");
            m_battery = Images.getImage("/i/widgets/phonedata/pd_battery_night.png", false);
            m_batteryStrip =
                    Images.getImage("/i/widgets/phonedata/pd_battery_fill1_night.png", false);
            m_batteryStripEnd =
                    Images.getImage("/i/widgets/phonedata/pd_battery_fill2_night.png", false);
            m_signalEmpty = Images.getImage("/i/widgets/phonedata/pd_reception_night.png", false);
            m_signalFull =
                    Images.getImage("/i/widgets/phonedata/pd_reception_fill_night.png", false);
            m_gpsOff = Images.getImage("/i/widgets/phonedata/pd_gps_off_night.png", false);
            m_gpsAcq = Images.getImage("/i/widgets/phonedata/pd_gps_acq_night.png", false);
            m_gpsFix = Images.getImage("/i/widgets/phonedata/pd_gps_fix_night.png", false);
        }
    }

    /**
     * update the day backgrounds
     */
    public void UpdateDayMode() {
        super.UpdateDayMode();
        // Only done while attached; otherwise the next onShow loads the images, and
        // m_totalBatteryBarSize, m_height and m_gpsStatus keep their values until then.
        if (getParent() != null) {
            setStyleAndImages(getIsDayMode());
            m_totalBatteryBarSize = m_battery.getWidth() - m_batteryBarLeft - BATTERY_BAR_RIGHT;
            updateWidget();
        }
    }

    /**
     * To string method
     * @return the debug string
     */
    protected String paramString() {
        StringBuffer res = new StringBuffer(super.paramString());
        res.append("****PhoneDataWidget********\n");
        res.append("m_height: ");
        res.append(m_height);
        res.append("\n");
        res.append("m_time: ");
        res.append(m_time);
        res.append("\n");
        res.append("m_timeStr: ");
        res.append(m_timeStr);
        res.append("\n");
        res.append("m_batteryStatus: ");
        res.append(m_batteryStatus);
        res.append("\n");
        res.append("m_signalStrength: ");
        res.append(m_signalStrength);
        res.append("\n");
        res.append("m_hasBatteryStatus: ");
        res.append(m_hasBatteryStatus);
        res.append("\n");

        return res.toString();
    }
}
