package com.sun.lwuit;

import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

/**
 * Shows a text and/or an icon. A text wider than the label can run as a ticker: while the
 * ticker runs, the text is shifted a pixel per tick by the animation of the form.
 */
public class Label extends Component {
    private String m_text = "";
    private String m_swapedText = "";
    /**
     * The icon drawn beside the text, or null
     */
    protected Image icon;
    private int m_alignment = LEFT;
    private int m_valign = CENTER;
    private int m_textPosition = RIGHT;
    private int m_gap = 2;
    private boolean m_endsWith3Points = true;

    private boolean m_tickerEnabled = true;
    private boolean m_tickerRunning;
    private long m_tickerDelay;
    private long m_lastTick;
    private int m_tickerStep;
    private int m_shiftText;

    /**
     * Creates an empty label
     */
    public Label() {
        this("");
    }

    public Label(String text) {
        initUIID("Label");
        // set directly: subclasses' setText may not work before they are constructed
        m_text = text;
        m_swapedText = BidiAlgorithm.convertString(text);
        // through the setter, so subclasses that track it (TMLabel paints from it) see a new label
        setShouldCalcPreferredSize(true);
    }

    public Label(Image icon) {
        this("");
        this.icon = icon;
    }

    // ---- content ----

    public String getText() {
        return m_text;
    }

    /**
     * Sets the text; getSwapedText gives it in visual (bidi) order
     */
    public void setText(String text) {
        m_text = text;
        m_swapedText = BidiAlgorithm.convertString(text);
        setShouldCalcPreferredSize(true);
        repaint();
    }

    /**
     * The text in visual order, as drawn
     */
    public String getSwapedText() {
        return m_swapedText;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        setShouldCalcPreferredSize(true);
        repaint();
    }

    /**
     * Horizontal alignment of the content: LEFT, CENTER or RIGHT
     */
    public void setAlignment(int align) {
        m_alignment = align;
        repaint();
    }

    public int getAlignment() {
        return m_alignment;
    }

    /**
     * Vertical alignment of the content: TOP, CENTER or BOTTOM
     */
    public void setVerticalAlignment(int valign) {
        m_valign = valign;
        repaint();
    }

    public int getVerticalAlignment() {
        return m_valign;
    }

    /**
     * Where the text sits relative to the icon: LEFT, RIGHT, TOP or BOTTOM
     */
    public void setTextPosition(int textPosition) {
        m_textPosition = textPosition;
        setShouldCalcPreferredSize(true);
        repaint();
    }

    public int getTextPosition() {
        return m_textPosition;
    }

    /**
     * Pixels between the icon and the text
     */
    public void setGap(int gap) {
        m_gap = gap;
        setShouldCalcPreferredSize(true);
    }

    public int getGap() {
        return m_gap;
    }

    /**
     * Whether a text too long for the label ends with "..."
     */
    public void setEndsWith3Points(boolean endsWith3Points) {
        m_endsWith3Points = endsWith3Points;
    }

    public boolean isEndsWith3Points() {
        return m_endsWith3Points;
    }

    public boolean isCellRenderer() {
        return isCellRendererComponent();
    }

    /**
     * True once the label was set up in a shown form
     */
    public boolean isInitialized() {
        return isInitializedImpl();
    }

    // ---- ticker ----

    public boolean isTickerEnabled() {
        return m_tickerEnabled;
    }

    public void setTickerEnabled(boolean tickerEnabled) {
        m_tickerEnabled = tickerEnabled;
        if (!tickerEnabled && m_tickerRunning) {
            stopTicker();
        }
    }

    public boolean isTickerRunning() {
        return m_tickerRunning;
    }

    /**
     * True when the ticker is enabled and the text is wider than the room for it
     */
    public boolean shouldTickerStart() {
        if (!m_tickerEnabled || m_text == null || m_text.length() == 0) {
            return false;
        }
        Style s = getStyle();
        int room = getWidth() - s.getPadding(LEFT) - s.getPadding(RIGHT);
        if (icon != null) {
            room -= icon.getWidth() + m_gap;
        }
        return s.getFont().stringWidth(m_text) > room;
    }

    /**
     * Starts shifting the text a pixel every delay milliseconds; rightToLeft moves it to the
     * left (to the right for a right-to-left label).
     */
    public void startTicker(long delay, boolean rightToLeft) {
        m_tickerDelay = delay;
        m_tickerStep = rightToLeft != isRTL() ? -1 : 1;
        m_shiftText = 0;
        m_lastTick = System.currentTimeMillis();
        m_tickerRunning = true;
        Form f = getComponentForm();
        if (f != null) {
            f.registerAnimated(this);
        }
    }

    public void stopTicker() {
        m_tickerRunning = false;
        m_shiftText = 0;
        Form f = getComponentForm();
        if (f != null) {
            f.deregisterAnimated(this);
        }
        repaint();
    }

    /**
     * The pixels the ticker moved the text by
     */
    public int getShiftText() {
        return m_shiftText;
    }

    public void setShiftText(int shiftText) {
        m_shiftText = shiftText;
        repaint();
    }

    /**
     * Moves the ticker text when its delay has passed. Once the text has left the label it
     * comes back in from the other side.
     */
    public boolean animate() {
        boolean changed = super.animate();
        if (m_tickerRunning) {
            long now = System.currentTimeMillis();
            if (now - m_lastTick >= m_tickerDelay) {
                m_lastTick = now;
                m_shiftText += m_tickerStep;
                if (m_shiftText * m_tickerStep > getStyle().getFont().stringWidth(m_text)) {
                    m_shiftText = -m_tickerStep * getWidth();
                }
                changed = true;
            }
        }
        return changed;
    }

    // ---- look ----

    public void paint(Graphics g) {
        UIManager.getInstance().getLookAndFeel().drawLabel(g, this);
    }

    protected Dimension calcPreferredSize() {
        return UIManager.getInstance().getLookAndFeel().getLabelPreferredSize(this);
    }
}
