package com.sun.lwuit;

import com.sun.lwuit.animations.Transition;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

import java.util.Vector;

/**
 * A component holding child components, placed by a Layout. Children later in the list are
 * painted over earlier ones and get pointer events first.
 */
public class Container extends Component {
    private Vector m_components = new Vector();
    private Layout m_layout;
    /**
     * Set when the children must be placed again; layoutContainer clears it.
     */
    protected boolean shouldLayout = true;
    private boolean m_inLayout;
    private boolean m_scrollableX;
    private boolean m_scrollableY;
    private boolean m_handlesPointerInput;
    private boolean m_calcInnerPreferredSize = true;
    private boolean m_pressed;
    private boolean m_selected;
    private Container m_carousel;

    /**
     * Creates a container with a flow layout
     */
    public Container() {
        this(new FlowLayout());
    }

    /**
     * Creates a container with the given layout
     */
    public Container(Layout layout) {
        initUIID("Container");
        m_layout = layout;
    }

    // ---- children ----

    public void addComponent(Component cmp) {
        insertComponentAt(-1, null, cmp);
    }

    public void addComponent(int index, Component cmp) {
        insertComponentAt(index, null, cmp);
    }

    /**
     * Adds with a layout constraint (e.g. BorderLayout.CENTER)
     */
    public void addComponent(Object constraints, Component cmp) {
        insertComponentAt(-1, constraints, cmp);
    }

    /**
     * @param index the place among the children; -1 appends
     */
    private void insertComponentAt(int index, Object constraints, Component cmp) {
        if (cmp.m_parent != null) {
            throw new IllegalArgumentException("Component is already contained in Container: " + cmp.m_parent);
        }
        if (cmp instanceof Form) {
            throw new IllegalArgumentException("A form cannot be added to a container");
        }
        if (constraints != null) {
            // the layout may remove the component that held the place before
            m_layout.addLayoutComponent(constraints, cmp, this);
        }
        if (index < 0 || index > m_components.size()) {
            index = m_components.size();
        }
        cmp.m_parent = this;
        m_components.insertElementAt(cmp, index);
        setShouldCalcPreferredSize(true);
        Form f = getComponentForm();
        if (f != null) {
            if (f.focusDownSequence != null) {
                f.clearFocusVectors();
            }
            if (isInitializedImpl()) {
                cmp.initComponentImpl();
            }
        }
    }

    public void removeComponent(Component cmp) {
        removeComponentImpl(cmp);
    }

    /**
     * A component of another container is taken out of that one: callers (the list renderers that
     * move their labels into the row's button) remove it here to add it here.
     */
    private void removeComponentImpl(Component cmp) {
        int index = m_components.indexOf(cmp);
        if (index < 0) {
            if (cmp.m_parent != null && cmp.m_parent != this) {
                cmp.m_parent.removeComponentImpl(cmp);
            }
            return;
        }
        Form f = getComponentForm();
        if (f != null) {
            f.componentRemoved(cmp);
        }
        cmp.deinitializeImpl();
        m_layout.removeLayoutComponent(cmp);
        m_components.removeElementAt(index);
        cmp.m_parent = null;
        setShouldCalcPreferredSize(true);
    }

    public void removeAll() {
        while (m_components.size() > 0) {
            removeComponentImpl((Component) m_components.elementAt(m_components.size() - 1));
        }
    }

    /**
     * Puts next at current's place, with current's layout constraint. The transition is not
     * animated: the change is immediate.
     */
    public void replace(Component current, Component next, Transition t) {
        int index = m_components.indexOf(current);
        if (index < 0) {
            throw new IllegalArgumentException("Component " + current + " is not contained in this Container");
        }
        Object constraint = m_layout.getComponentConstraint(current);
        boolean focused = current.hasFocus();
        removeComponentImpl(current);
        insertComponentAt(index, constraint, next);
        if (focused) {
            Form f = getComponentForm();
            if (f != null && next.isFocusable()) {
                f.setFocused(next);
            }
        }
    }

    void initComponentImpl() {
        super.initComponentImpl();
        for (int i = 0; i < m_components.size(); i++) {
            ((Component) m_components.elementAt(i)).initComponentImpl();
        }
    }

    void deinitializeImpl() {
        for (int i = 0; i < m_components.size(); i++) {
            ((Component) m_components.elementAt(i)).deinitializeImpl();
        }
        super.deinitializeImpl();
    }

    public int getComponentCount() {
        return m_components.size();
    }

    public Component getComponentAt(int index) {
        return (Component) m_components.elementAt(index);
    }

    public int getComponentIndex(Component cmp) {
        return m_components.indexOf(cmp);
    }

    /**
     * True when cmp is this container or one of its descendants
     */
    public boolean contains(Component cmp) {
        for (Component c = cmp; c != null; c = c.m_parent) {
            if (c == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when cmp is a descendant of this container
     */
    public boolean isParentOf(Component cmp) {
        return cmp != null && cmp != this && contains(cmp);
    }

    /**
     * The deepest visible component under the absolute point. Later children are on top. When
     * no child takes the point this container is returned; a container that handles pointer
     * input itself is returned instead of its children. A child container that answers null
     * (an override refusing the point) lets the children below it answer.
     */
    public Component getComponentAt(int x, int y) {
        for (int i = m_components.size() - 1; i >= 0; i--) {
            Component c = (Component) m_components.elementAt(i);
            if (c.isVisible() && c.contains(x, y)) {
                if (c instanceof Container && !((Container) c).m_handlesPointerInput) {
                    Component inner = ((Container) c).getComponentAt(x, y);
                    if (inner != null) {
                        return inner;
                    }
                } else {
                    return c;
                }
            }
        }
        return this;
    }

    /**
     * When true pointer events go to this container and not to its children
     */
    public void setHandlesPointerInput(boolean handlesPointerInput) {
        m_handlesPointerInput = handlesPointerInput;
    }

    // ---- layout ----

    public Layout getLayout() {
        return m_layout;
    }

    public void setLayout(Layout layout) {
        m_layout = layout;
        // subclasses set their layout in constructors, before their own fields (Tooltip):
        // a container not yet placed only needs a new layout, not overridable invalidation
        if (getParent() != null) {
            invalidate();
        } else {
            shouldLayout = true;
        }
    }

    /**
     * Marks the layout and the preferred sizes stale, this container's and (unless turned off)
     * those of the components inside it.
     */
    public void invalidate() {
        setShouldCalcPreferredSize(true);
        if (m_calcInnerPreferredSize) {
            markInnerStale(this);
        }
    }

    private static void markInnerStale(Container c) {
        for (int i = 0; i < c.m_components.size(); i++) {
            Component cmp = (Component) c.m_components.elementAt(i);
            cmp.markPreferredSizeStale();
            if (cmp instanceof Container) {
                ((Container) cmp).shouldLayout = true;
                markInnerStale((Container) cmp);
            }
        }
    }

    /**
     * When false, invalidate leaves the preferred sizes of the inner components alone
     */
    public void setShouldCalcPreferredSizefForInerComponent(boolean calc) {
        m_calcInnerPreferredSize = calc;
    }

    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize) {
        if (shouldCalcPreferredSize) {
            shouldLayout = true;
        }
        super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }

    public void setShouldLayout(boolean shouldLayout) {
        this.shouldLayout = shouldLayout;
    }

    /**
     * Lays the container out again from its form down and repaints
     */
    public void revalidate() {
        invalidate();
        Form root = getComponentForm();
        if (root != null) {
            root.layoutContainer();
            root.repaint();
        } else {
            layoutContainer();
            repaint();
        }
    }

    /**
     * Places the children through the layout when marked, then lets each child container do
     * the same.
     */
    public void layoutContainer() {
        if (shouldLayout) {
            shouldLayout = false;
            m_inLayout = true;
            try {
                m_layout.layoutContainer(this);
            } finally {
                m_inLayout = false;
            }
            for (int i = 0; i < m_components.size(); i++) {
                Component c = (Component) m_components.elementAt(i);
                if (c instanceof Container) {
                    ((Container) c).layoutContainer();
                }
                c.laidOut();
            }
        } else {
            for (int i = 0; i < m_components.size(); i++) {
                Component c = (Component) m_components.elementAt(i);
                if (c instanceof Container) {
                    ((Container) c).layoutContainer();
                }
            }
        }
    }

    public boolean isInLayout() {
        return m_inLayout;
    }

    public void setWidth(int width) {
        if (width != getWidth()) {
            shouldLayout = true;
        }
        super.setWidth(width);
    }

    public void setHeight(int height) {
        if (height != getHeight()) {
            shouldLayout = true;
        }
        super.setHeight(height);
    }

    protected Dimension calcPreferredSize() {
        Dimension d = m_layout.getPreferredSize(this);
        return new Dimension(d.getWidth(), d.getHeight());
    }

    /**
     * Width for the layout: the preferred width when scrolling horizontally and wider
     */
    public int getLayoutWidth() {
        if (m_scrollableX) {
            return Math.max(getWidth(), getPreferredW());
        }
        return getWidth();
    }

    public int getLayoutHeight() {
        if (m_scrollableY) {
            return Math.max(getHeight(), getPreferredH());
        }
        return getHeight();
    }

    /**
     * Room kept at the side for a visible vertical scroll bar
     */
    public int getSideGap() {
        if (m_scrollableY && isScrollVisible() && getPreferredH() > getHeight()) {
            return UIManager.getInstance().getLookAndFeel().getVerticalScrollWidth();
        }
        return 0;
    }

    /**
     * Room kept at the bottom for a visible horizontal scroll bar
     */
    public int getBottomGap() {
        if (m_scrollableX && isScrollVisible() && getPreferredW() > getWidth()) {
            return UIManager.getInstance().getLookAndFeel().getHorizontalScrollHeight();
        }
        return 0;
    }

    // ---- scrolling ----

    public void setScrollable(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setScrollableX(boolean scrollableX) {
        m_scrollableX = scrollableX;
    }

    public void setScrollableY(boolean scrollableY) {
        m_scrollableY = scrollableY;
    }

    /**
     * True when set scrollable and the content is wider than the container
     */
    public boolean isScrollableX() {
        return m_scrollableX && getScrollDimension().getWidth() > getWidth();
    }

    public boolean isScrollableY() {
        return m_scrollableY && getScrollDimension().getHeight() > getHeight();
    }

    /**
     * Scrolls so the child (or a descendant) is visible
     */
    public void scrollComponentToVisible(Component c) {
        if (c != null && isParentOf(c)) {
            scrollRectToVisible(c.getBounds(), c);
        }
    }

    /**
     * Ends a scroll in progress; subclasses that animate scrolling override it.
     */
    public void stopScroll() {
    }

    // ---- painting ----

    /**
     * A snapshot of a container that no form has laid out yet (OpenEffect paints a home screen
     * sub-folder into an image) places the children first.
     */
    public void paintNoClip(Graphics g) {
        layoutContainer();
        super.paintNoClip(g);
    }

    /**
     * Paints the children that meet the clip, shifted by this container's position and scroll.
     */
    public void paint(Graphics g) {
        int tx = getX() - getScrollX();
        int ty = getY() - getScrollY();
        g.translate(tx, ty);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = 0; i < m_components.size(); i++) {
            Component c = (Component) m_components.elementAt(i);
            if (c.getX() < cx + cw && c.getX() + c.getWidth() > cx && c.getY() < cy + ch && c.getY() + c.getHeight() > cy) {
                c.paintInternal(g);
            }
        }
        g.translate(-tx, -ty);
    }

    /**
     * Reloads the styles of this container and everything in it from the theme
     */
    public void refreshTheme() {
        setUIID(getUIID());
        for (int i = 0; i < m_components.size(); i++) {
            Component c = (Component) m_components.elementAt(i);
            if (c instanceof Container) {
                ((Container) c).refreshTheme();
            } else {
                c.setUIID(c.getUIID());
            }
        }
    }

    // ---- state ----

    /**
     * A pressed container paints with its pressed style
     */
    public void setPressed(boolean pressed) {
        m_pressed = pressed;
        repaint();
    }

    /**
     * A selected container paints with its selected style. Selecting or unselecting ends a press
     * (TouchButton's states: unset, pressed, selected)
     */
    public void setSelected(boolean selected) {
        m_selected = selected;
        m_pressed = false;
        repaint();
    }

    public Style getStyle() {
        if (isEnabled()) {
            if (m_pressed) {
                return getPressedStyle();
            }
            if (m_selected) {
                return getSelectedStyle();
            }
        }
        return super.getStyle();
    }

    /**
     * Remembers the carousel this container is shown in
     */
    public void setCarousel(Container carousel) {
        m_carousel = carousel;
    }
}
