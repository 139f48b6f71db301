package com.sun.lwuit;

import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.painter.BackgroundPainter;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

/**
 * Base class of every component in LWUIT. A component has bounds relative to its parent, a
 * preferred size, a Style per state (unselected, selected, pressed, disabled) loaded from the
 * UIManager by its UIID, focus, key and pointer callbacks, and a scroll position.
 *
 * Coordinates: getX()/getY() are relative to the parent's content (before the parent's scroll);
 * pointer coordinates and contains() are absolute screen coordinates.
 * Painting: paint(Graphics) draws at getX()/getY() in the parent's coordinate space.
 */
public class Component implements Animation {
    /**
     * Side and alignment constants; TOP/LEFT/BOTTOM/RIGHT are also the Style side indices.
     */
    public static final int TOP = 0;
    public static final int LEFT = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 3;
    public static final int CENTER = 4;
    /**
     * Orientation constants
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    private int m_x;
    private int m_y;
    private int m_width;
    private int m_height;
    private int m_scrollX;
    private int m_scrollY;
    Container m_parent;

    private String m_uiid;
    private Style m_unSelectedStyle;
    private Style m_selectedStyle;
    private Style m_pressedStyle;
    private Style m_disabledStyle;
    private BackgroundPainter m_bgPainter;

    private Dimension m_preferredSize;
    private boolean m_sizeRequestedByUser;
    private boolean m_shouldCalcPreferredSize = true;
    private Dimension m_scrollSize;

    private boolean m_focusable;
    private boolean m_focused;
    private boolean m_focusPainted = true;
    private boolean m_enabled = true;
    private boolean m_visible = true;
    private boolean m_handlesInput;
    private boolean m_rtl;
    private boolean m_isScrollVisible = true;
    private boolean m_smoothScrolling;
    private boolean m_cellRenderer;
    boolean m_initialized;

    private Component m_nextFocusDown;
    private Component m_nextFocusUp;
    private Component m_nextFocusLeft;
    private Component m_nextFocusRight;

    public Component() {
        m_uiid = "Component";
    }

    // ---- identity and style ----

    /**
     * The id of this component's styles in the theme
     */
    public String getUIID() {
        return m_uiid;
    }

    /**
     * Changes the style id; the styles are reloaded from the theme on next use.
     */
    public void setUIID(String id) {
        m_uiid = id;
        m_unSelectedStyle = null;
        m_selectedStyle = null;
        m_pressedStyle = null;
        m_disabledStyle = null;
        // not through the overridable setShouldCalcPreferredSize: subclasses set their UIID
        // before they are wired up
        markPreferredSizeStale();
        repaint();
    }

    /**
     * Sets the uiid without reloading, for constructors of subclasses
     */
    void initUIID(String id) {
        m_uiid = id;
    }

    /**
     * The style of the current state: disabled, selected when focused, otherwise unselected.
     */
    public Style getStyle() {
        if (!m_enabled) {
            return getDisabledStyle();
        }
        if (m_focused && m_focusPainted) {
            return getSelectedStyle();
        }
        return getUnselectedStyle();
    }

    public Style getUnselectedStyle() {
        if (m_unSelectedStyle == null) {
            m_unSelectedStyle = createUnselectedStyle();
            m_unSelectedStyle.addStyleListener(this);
        }
        return m_unSelectedStyle;
    }

    /**
     * Creates the unselected style from the theme; subclasses may adjust it.
     */
    protected Style createUnselectedStyle() {
        return UIManager.getInstance().getComponentStyle(m_uiid);
    }

    public Style getSelectedStyle() {
        if (m_selectedStyle == null) {
            m_selectedStyle = UIManager.getInstance().getComponentSelectedStyle(m_uiid);
            m_selectedStyle.addStyleListener(this);
        }
        return m_selectedStyle;
    }

    public Style getPressedStyle() {
        if (m_pressedStyle == null) {
            m_pressedStyle = UIManager.getInstance().getComponentPressedStyle(m_uiid);
            m_pressedStyle.addStyleListener(this);
        }
        return m_pressedStyle;
    }

    public Style getDisabledStyle() {
        if (m_disabledStyle == null) {
            m_disabledStyle = UIManager.getInstance().getComponentDisabledStyle(m_uiid);
            m_disabledStyle.addStyleListener(this);
        }
        return m_disabledStyle;
    }

    /**
     * Called by a Style this component listens to when one of its properties changed.
     */
    public void styleChanged(String propertyName, Style source) {
        setShouldCalcPreferredSize(true);
        repaint();
    }

    /**
     * The border of the current style
     */
    protected Border getBorder() {
        return getStyle().getBorder();
    }

    // ---- bounds ----

    public int getX() {
        return m_x;
    }

    public int getY() {
        return m_y;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public void setX(int x) {
        m_x = x;
    }

    public void setY(int y) {
        m_y = y;
    }

    public void setWidth(int width) {
        m_width = width;
    }

    public void setHeight(int height) {
        m_height = height;
    }

    public void setSize(Dimension d) {
        setWidth(d.getWidth());
        setHeight(d.getHeight());
    }

    /**
     * The bounds relative to the parent
     */
    public Rectangle getBounds() {
        return new Rectangle(m_x, m_y, m_width, m_height);
    }

    /**
     * X on the screen: the own x plus each ancestor's x less its scroll.
     */
    public int getAbsoluteX() {
        int x = m_x;
        for (Container p = m_parent; p != null; p = p.m_parent) {
            x += p.getX() - p.getScrollX();
        }
        return x;
    }

    public int getAbsoluteY() {
        int y = m_y;
        for (Container p = m_parent; p != null; p = p.m_parent) {
            y += p.getY() - p.getScrollY();
        }
        return y;
    }

    /**
     * True when the absolute point lies inside this component
     */
    public boolean contains(int x, int y) {
        int absX = getAbsoluteX();
        int absY = getAbsoluteY();
        return x >= absX && y >= absY && x < absX + m_width && y < absY + m_height;
    }

    public Container getParent() {
        return m_parent;
    }

    /**
     * The form this component lies in, or null while detached
     */
    public Form getComponentForm() {
        Component c = this;
        while (c != null) {
            if (c instanceof Form) {
                return (Form) c;
            }
            c = c.m_parent;
        }
        return null;
    }

    // ---- preferred size ----

    public Dimension getPreferredSize() {
        if (m_sizeRequestedByUser && m_preferredSize != null) {
            return m_preferredSize;
        }
        if (m_preferredSize == null || m_shouldCalcPreferredSize) {
            m_shouldCalcPreferredSize = false;
            if (m_preferredSize == null) {
                // a re-entrant call during the calculation sees an empty size
                m_preferredSize = new Dimension(0, 0);
            }
            m_preferredSize = calcPreferredSize();
        }
        return m_preferredSize;
    }

    public int getPreferredW() {
        return getPreferredSize().getWidth();
    }

    public int getPreferredH() {
        return getPreferredSize().getHeight();
    }

    /**
     * Fixes the preferred size; calcPreferredSize is no longer consulted until resetPreferredSize.
     */
    public void setPreferredSize(Dimension d) {
        m_preferredSize = d;
        m_sizeRequestedByUser = true;
        if (m_parent != null) {
            m_parent.setShouldCalcPreferredSize(true);
        }
    }

    public void setPreferredW(int preferredW) {
        setPreferredSize(new Dimension(preferredW, getPreferredH()));
    }

    public void setPreferredH(int preferredH) {
        setPreferredSize(new Dimension(getPreferredW(), preferredH));
    }

    /**
     * Drops a fixed preferred size so it is calculated again
     */
    public void resetPreferredSize() {
        m_sizeRequestedByUser = false;
        setShouldCalcPreferredSize(true);
    }

    /**
     * The size this component would like: by default only its paddings.
     */
    protected Dimension calcPreferredSize() {
        Style s = getStyle();
        return new Dimension(s.getPadding(LEFT) + s.getPadding(RIGHT), s.getPadding(TOP) + s.getPadding(BOTTOM));
    }

    public boolean getShouldCalcPreferredSize() {
        return m_shouldCalcPreferredSize;
    }

    /**
     * Marks the preferred size stale; the parents are marked too, since their size depends on it.
     */
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize) {
        m_shouldCalcPreferredSize = shouldCalcPreferredSize;
        if (shouldCalcPreferredSize) {
            m_scrollSize = null;
            if (m_parent != null) {
                m_parent.setShouldCalcPreferredSize(true);
            }
        }
    }

    /**
     * Marks this component stale without touching the parents
     */
    void markPreferredSizeStale() {
        m_shouldCalcPreferredSize = true;
        m_scrollSize = null;
    }

    // ---- scrolling ----

    /**
     * The size of the scrolled content
     */
    public Dimension getScrollDimension() {
        if (m_scrollSize == null || m_shouldCalcPreferredSize) {
            m_scrollSize = calcScrollSize();
        }
        return m_scrollSize;
    }

    protected Dimension calcScrollSize() {
        return new Dimension(getPreferredW(), getPreferredH());
    }

    public int getScrollX() {
        return m_scrollX;
    }

    public int getScrollY() {
        return m_scrollY;
    }

    /**
     * Scrolls horizontally; the position is kept between 0 and the content width less the width.
     */
    public void setScrollX(int scrollX) {
        int max = Math.max(0, getScrollDimension().getWidth() - m_width);
        m_scrollX = Math.max(0, Math.min(scrollX, max));
        repaint();
    }

    /**
     * Scrolls vertically; the position is kept between 0 and the content height less the height.
     */
    public void setScrollY(int scrollY) {
        int max = Math.max(0, getScrollDimension().getHeight() - m_height);
        m_scrollY = Math.max(0, Math.min(scrollY, max));
        repaint();
    }

    public boolean isScrollableX() {
        return false;
    }

    public boolean isScrollableY() {
        return false;
    }

    public void setIsScrollVisible(boolean isScrollVisible) {
        m_isScrollVisible = isScrollVisible;
    }

    boolean isScrollVisible() {
        return m_isScrollVisible;
    }

    public void setSmoothScrolling(boolean smoothScrolling) {
        m_smoothScrolling = smoothScrolling;
    }

    /**
     * Scrolls so the rectangle becomes visible. The rectangle is in the coordinates of
     * coordinateSpace's parent (for example a descendant's own x, y, width and height), or of
     * this component's content when coordinateSpace is this or null.
     */
    public void scrollRectToVisible(Rectangle rect, Component coordinateSpace) {
        int x = rect.getX();
        int y = rect.getY();
        if (coordinateSpace != null && coordinateSpace != this) {
            Container p = coordinateSpace.m_parent;
            while (p != null && p != this) {
                x += p.getX() - p.getScrollX();
                y += p.getY() - p.getScrollY();
                p = p.m_parent;
            }
        }
        if (isScrollableY()) {
            int scroll = m_scrollY;
            if (y < scroll) {
                scroll = y;
            } else if (y + rect.getHeight() > scroll + m_height) {
                scroll = y + rect.getHeight() - m_height;
            }
            if (scroll != m_scrollY) {
                setScrollY(scroll);
            }
        }
        if (isScrollableX()) {
            int scroll = m_scrollX;
            if (x < scroll) {
                scroll = x;
            } else if (x + rect.getWidth() > scroll + m_width) {
                scroll = x + rect.getWidth() - m_width;
            }
            if (scroll != m_scrollX) {
                setScrollX(scroll);
            }
        }
    }

    // ---- state ----

    public boolean isVisible() {
        return m_visible;
    }

    public void setVisible(boolean visible) {
        m_visible = visible;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        if (m_enabled != enabled) {
            m_enabled = enabled;
            repaint();
        }
    }

    public boolean isFocusable() {
        return m_focusable && m_enabled && isVisible();
    }

    public void setFocusable(boolean focusable) {
        m_focusable = focusable;
    }

    public boolean hasFocus() {
        return m_focused;
    }

    /**
     * Changes the focus flag and runs the focus hooks when it changes. Form.setFocused calls
     * this for the component losing and the one gaining the focus.
     */
    public void setFocus(boolean focused) {
        if (m_focused == focused) {
            return;
        }
        m_focused = focused;
        if (focused) {
            focusGainedInternal();
        } else {
            focusLostInternal();
        }
        repaint();
    }

    protected void focusGainedInternal() {
    }

    void focusLostInternal() {
    }

    /**
     * When false the selected style is not used while the component has focus
     */
    public void setFocusPainted(boolean focusPainted) {
        m_focusPainted = focusPainted;
    }

    public boolean handlesInput() {
        return m_handlesInput;
    }

    /**
     * A component that handles input keeps the keys: the form does not move the focus on them.
     */
    public void setHandlesInput(boolean handlesInput) {
        m_handlesInput = handlesInput;
    }

    public boolean isRTL() {
        return m_rtl;
    }

    public void setRTL(boolean rtl) {
        m_rtl = rtl;
    }

    public void setCellRenderer(boolean cellRenderer) {
        m_cellRenderer = cellRenderer;
    }

    boolean isCellRendererComponent() {
        return m_cellRenderer;
    }

    public Component getNextFocusDown() {
        return m_nextFocusDown;
    }

    public Component getNextFocusUp() {
        return m_nextFocusUp;
    }

    public Component getNextFocusLeft() {
        return m_nextFocusLeft;
    }

    public Component getNextFocusRight() {
        return m_nextFocusRight;
    }

    public void setNextFocusDown(Component c) {
        m_nextFocusDown = c;
    }

    public void setNextFocusUp(Component c) {
        m_nextFocusUp = c;
    }

    public void setNextFocusLeft(Component c) {
        m_nextFocusLeft = c;
    }

    public void setNextFocusRight(Component c) {
        m_nextFocusRight = c;
    }

    // ---- life cycle ----

    /**
     * Called once when the component's form is shown (or when it is added to a shown form).
     */
    protected void initComponent() {
    }

    /**
     * Called when the component is removed from a shown form.
     */
    protected void deinitialize() {
    }

    /**
     * Called after the parent's layout gave this component its bounds.
     */
    protected void laidOut() {
    }

    void initComponentImpl() {
        if (!m_initialized) {
            m_initialized = true;
            UIManager.getInstance().getLookAndFeel().bind(this);
            initComponent();
        }
    }

    void deinitializeImpl() {
        if (m_initialized) {
            m_initialized = false;
            deinitialize();
        }
    }

    /**
     * True once initComponent ran for the current form
     */
    boolean isInitializedImpl() {
        return m_initialized;
    }

    // ---- animation ----

    /**
     * Called on every animation tick while registered with the form; true asks for a repaint.
     */
    public boolean animate() {
        return false;
    }

    // ---- events ----

    void fireActionEvent() {
    }

    /**
     * Called when the component is clicked by the fire key or a pointer selection
     */
    protected void fireClicked() {
    }

    /**
     * True when a click on this component is an action (e.g. a button)
     */
    protected boolean isSelectableInteraction() {
        return false;
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    /**
     * Multi-touch press; a single pointer goes to pointerPressed(int, int).
     */
    public void pointerPressed(int[] x, int[] y) {
        pointerPressed(x[0], y[0]);
    }

    public void pointerReleased(int[] x, int[] y) {
        pointerReleased(x[0], y[0]);
    }

    public void pointerDragged(int[] x, int[] y) {
        pointerDragged(x[0], y[0]);
    }

    /**
     * A scrolling parent hands the press on through this, before it knows whether a drag follows
     */
    public void onPointerPressed(int x, int y) {
        pointerPressed(x, y);
    }

    /**
     * A scrolling parent's press ended without a drag: the component is selected.
     */
    public void onPointerSelect(int x, int y) {
        pointerReleased(x, y);
    }

    /**
     * A scrolling parent's press turned into a drag: the press is abandoned.
     */
    public void onPointerExit(int x, int y) {
    }

    public void onScrollStart() {
    }

    public void onScrollDone() {
    }

    // ---- painting ----

    /**
     * Asks for this component to be painted again
     */
    public void repaint() {
        repaint(getAbsoluteX(), getAbsoluteY(), m_width, m_height);
    }

    /**
     * Asks for the given absolute area to be painted again. Nothing happens unless the component
     * lies in the form Display shows.
     */
    public void repaint(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Form f = getComponentForm();
        if (f != null && Display.getInstance().getCurrent() == f) {
            Display.getInstance().repaint(x, y, w, h);
        }
    }

    /**
     * Draws the component's content; the background is painted before by paintBackgrounds.
     */
    public void paint(Graphics g) {
    }

    /**
     * Paints the component fully, clipped to its bounds: background, content, border.
     */
    public void paintInternal(Graphics g) {
        if (!isVisible() || m_width <= 0 || m_height <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(m_x, m_y, m_width, m_height);
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            paintNoClipImpl(g);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Paints the component without clipping it to its bounds, at the origin of g (callers paint
     * snapshots into images of the component's size)
     */
    public void paintNoClip(Graphics g) {
        if (isVisible()) {
            g.translate(-getX(), -getY());
            paintNoClipImpl(g);
            g.translate(getX(), getY());
        }
    }

    private void paintNoClipImpl(Graphics g) {
        paintBackgrounds(g);
        paint(g);
        paintBorder(g);
        paintScrollbars(g);
    }

    /**
     * Draws the scroll bars of a scrollable component whose scroll bar is visible
     */
    private void paintScrollbars(Graphics g) {
        if (!m_isScrollVisible) {
            return;
        }
        if (isScrollableY()) {
            paintScrollbarY(g);
        }
        if (isScrollableX()) {
            paintScrollbarX(g);
        }
    }

    /**
     * Draws the vertical scroll bar through the look and feel
     */
    protected void paintScrollbarY(Graphics g) {
        float h = getScrollDimension().getHeight();
        UIManager.getInstance().getLookAndFeel().drawVerticalScroll(g, this, m_scrollY / h, m_height / h);
    }

    protected void paintScrollbarX(Graphics g) {
        float w = getScrollDimension().getWidth();
        UIManager.getInstance().getLookAndFeel().drawHorizontalScroll(g, this, m_scrollX / w, m_width / w);
    }

    /**
     * Paints this component alone from its absolute position (e.g. the whole form by Display)
     */
    public void paintComponent(Graphics g) {
        int tx = getAbsoluteX() - m_x;
        int ty = getAbsoluteY() - m_y;
        g.translate(tx, ty);
        paintInternal(g);
        g.translate(-tx, -ty);
    }

    public void paintBackgrounds(Graphics g) {
        paintBackground(g);
    }

    /**
     * Paints the background of the style: its painter if it has one, otherwise the color, image
     * and border background through a BackgroundPainter.
     */
    public void paintBackground(Graphics g) {
        Style s = getStyle();
        if (s.getBgPainter() != null) {
            s.getBgPainter().paint(g, getBounds());
            return;
        }
        if (m_bgPainter == null) {
            m_bgPainter = new BackgroundPainter(this);
        }
        m_bgPainter.paint(g, getBounds());
    }

    /**
     * Paints the border line of the style
     */
    void paintBorder(Graphics g) {
        Border b = getBorder();
        if (b != null) {
            b.paint(g, this);
        }
    }

    protected String paramString() {
        return "x=" + m_x + " y=" + m_y + " width=" + m_width + " height=" + m_height + " uiid=" + m_uiid;
    }

    public String toString() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1) + "[" + paramString() + "]";
    }
}
