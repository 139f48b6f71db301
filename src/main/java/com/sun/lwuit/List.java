/*
 * Shows the items of a ListModel as a vertical stack of rows, each painted by the component the
 * ListCellRenderer returns for that item. One Listeners object subscribes to the model's data and
 * selection events, so a selection change from keys, taps or other code scrolls the new row into
 * view and repaints. Row geometry comes from calculateComponentPosition, which paint, rowAt and
 * selectionChanged all share. Every row is given the height measured on item 0, except the
 * selected row, which gets the height measured on the selected item. Fire on key release, or a
 * pointer release over the selected row, notifies the action listeners.
 */
package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListCellRenderer;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.util.EventDispatcher;

/**
 * A vertical list of the items of a ListModel, each drawn by the ListCellRenderer's component.
 * Up and down move the selection, which is kept in view; fire or a tap on a row fires the action
 * listeners.
 */
public class List extends Component {
    /**
     * The first row painted last time
     */
    public int m_firstVisibleIndex;
    /**
     * Holds the items and the selection; the list reads the selected index from the model rather
     * than keeping its own.
     */
    private ListModel m_model;
    private ListCellRenderer m_renderer;
    private EventDispatcher m_actionListeners = new EventDispatcher();
    /**
     * Registered on the model in the constructor, for both data and selection events.
     */
    private Listeners m_listeners = new Listeners();

    /**
     * Tells the list about changes of its model's data and selection
     */
    private class Listeners implements DataChangedListener, SelectionListener {
        public void dataChanged(int type, int index) {
            // The row count feeds calcPreferredSize, so any data change invalidates it before the
            // subclass hook runs.
            setShouldCalcPreferredSize(true);
            modelChanged(type, index);
            repaint();
        }

        public void selectionChanged(int oldIndex, int newIndex) {
            // Skipped for -1 (no selection) or before layout has given the list a height, because
            // the row position would mean nothing then.
            if (newIndex >= 0 && newIndex < size() && getHeight() > 0) {
                Rectangle r = new Rectangle();
                calculateComponentPosition(newIndex, getWidth(), r, getElementSize(false), getElementSize(true), true);
                scrollRectToVisible(r);
            }
            repaint();
        }
    }

    public List() {
        this(new DefaultListModel());
    }

    public List(ListModel model) {
        initUIID("List");
        setFocusable(true);
        m_model = model;
        model.addDataChangedListener(m_listeners);
        model.addSelectionListener(m_listeners);
    }

    public ListModel getModel() {
        return m_model;
    }

    public void setListCellRenderer(ListCellRenderer renderer) {
        m_renderer = renderer;
        setShouldCalcPreferredSize(true);
    }

    public int size() {
        return m_model.getSize();
    }

    public int getSelectedIndex() {
        return m_model.getSelectedIndex();
    }

    public Object getSelectedItem() {
        int i = m_model.getSelectedIndex();
        // Guards against -1 or an index left past the end after items were removed.
        return i >= 0 && i < size() ? m_model.getItemAt(i) : null;
    }

    public void addActionListener(ActionListener l) {
        m_actionListeners.addListener(l);
    }

    /**
     * Called when the model's data changed
     * @param type DataChangedListener.ADDED, CHANGED ...
     */
    protected void modelChanged(int type, int index) {
    }

    // ---- geometry ----

    /**
     * The size of a row with its margins, measured on the first item (the selected one when
     * selected is true)
     */
    public Dimension getElementSize(boolean selected) {
        if (m_renderer == null || size() == 0) {
            return new Dimension(0, 0);
        }
        // With no selection (-1), the selected size is measured on item 0.
        int index = selected ? Math.max(0, getSelectedIndex()) : 0;
        Component c = m_renderer.getListCellRendererComponent(this, m_model.getItemAt(index), index, selected);
        Style s = c.getStyle();
        return new Dimension(c.getPreferredW() + s.getMargin(LEFT) + s.getMargin(RIGHT),
                c.getPreferredH() + s.getMargin(TOP) + s.getMargin(BOTTOM));
    }

    /**
     * Places row cmpIndex in bounds, relative to the list's content: rows are stacked below the
     * top padding, the selected row taking its own height.
     * @param beforeSelected true when the row lies before the selected row
     */
    public void calculateComponentPosition(int cmpIndex, int width, Rectangle bounds, Dimension elementSize,
            Dimension selectedElementSize, boolean beforeSelected) {
        Style s = getStyle();
        int selected = getSelectedIndex();
        // Example: top padding 2, row height 20, selected height 30, selected index 1. Row 0 gets
        // y=2, h=20; row 1 gets y=22, h=30; row 2 gets 2+40=42, shifted by 10 to 52, h=20.
        int y = s.getPadding(TOP) + cmpIndex * elementSize.getHeight();
        // Only rows after the selected one are pushed down by the extra height of the selected
        // row; a true beforeSelected suppresses that shift.
        if (!beforeSelected && cmpIndex > selected && selected >= 0) {
            y += selectedElementSize.getHeight() - elementSize.getHeight();
        }
        bounds.setX(s.getPadding(LEFT));
        bounds.setY(y);
        bounds.setWidth(width - s.getPadding(LEFT) - s.getPadding(RIGHT));
        bounds.setHeight(cmpIndex == selected ? selectedElementSize.getHeight() : elementSize.getHeight());
    }

    public void scrollRectToVisible(Rectangle rect) {
        scrollRectToVisible(rect, this);
    }

    public boolean isScrollableY() {
        return getScrollDimension().getHeight() > getHeight();
    }

    protected Dimension calcPreferredSize() {
        Dimension e = getElementSize(false);
        Dimension sel = getElementSize(true);
        Style s = getStyle();
        // n-1 ordinary rows plus one selected row, e.g. 3 rows: 20*2+30 = 70 before padding.
        int h = size() == 0 ? 0 : e.getHeight() * (size() - 1) + sel.getHeight();
        return new Dimension(Math.max(e.getWidth(), sel.getWidth()) + s.getPadding(LEFT) + s.getPadding(RIGHT),
                h + s.getPadding(TOP) + s.getPadding(BOTTOM));
    }

    /**
     * The row under the absolute y, or -1
     */
    private int rowAt(int y) {
        // Turns the absolute screen y into a y within the scrolled content, matching
        // calculateComponentPosition.
        int relY = y - getAbsoluteY() + getScrollY();
        Dimension e = getElementSize(false);
        Dimension sel = getElementSize(true);
        Rectangle r = new Rectangle();
        // Linear scan that places every row in turn; returns the first row whose span holds the y.
        for (int i = 0; i < size(); i++) {
            calculateComponentPosition(i, getWidth(), r, e, sel, i < getSelectedIndex());
            if (relY >= r.getY() && relY < r.getY() + r.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    // ---- events ----

    public void keyPressed(int keyCode) {
        // Only up and down change the target index; any other key leaves next equal to selected.
        int game = Display.getInstance().getGameAction(keyCode);
        int selected = getSelectedIndex();
        int next = selected;
        if (game == Display.GAME_DOWN) {
            next = selected + 1;
        } else if (game == Display.GAME_UP) {
            next = selected - 1;
        }
        // Moving past either end, or pressing another key, leaves the selection unchanged and
        // clears the handles-input flag.
        if (next != selected && next >= 0 && next < size()) {
            m_model.setSelectedIndex(next);
            setHandlesInput(true);
        } else {
            setHandlesInput(false);
        }
    }

    public void keyReleased(int keyCode) {
        // The action fires on release, not on press.
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE) {
            m_actionListeners.fireActionEvent(new ActionEvent(this, keyCode));
        }
    }

    public void pointerPressed(int x, int y) {
        int row = rowAt(y);
        if (row >= 0 && row != getSelectedIndex()) {
            m_model.setSelectedIndex(row);
        }
    }

    public void pointerReleased(int x, int y) {
        // Fires only when the row under the release point is the selected one.
        if (rowAt(y) >= 0 && rowAt(y) == getSelectedIndex()) {
            m_actionListeners.fireActionEvent(new ActionEvent(this));
        }
    }

    // ---- painting ----

    /**
     * Paints the rows that meet the clip with the renderer's component
     */
    public void paint(Graphics g) {
        // Nothing to draw without a renderer or items.
        if (m_renderer == null || size() == 0) {
            return;
        }
        Dimension e = getElementSize(false);
        Dimension sel = getElementSize(true);
        int selected = getSelectedIndex();
        // The clip is read in translated coordinates, the same space as getY.
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        Rectangle r = new Rectangle();
        boolean first = true;
        for (int i = 0; i < size(); i++) {
            calculateComponentPosition(i, getWidth(), r, e, sel, i < selected);
            // Row top in the graphics' space: list y plus row offset, minus the scroll.
            int y = getY() + r.getY() - getScrollY();
            // Rows wholly above the clip are skipped; since rows stack downward, the first row
            // starting at or below the clip bottom ends the loop.
            if (y + r.getHeight() <= clipTop) {
                continue;
            }
            if (y >= clipBottom) {
                break;
            }
            if (first) {
                // Records the first row that reaches the clip.
                m_firstVisibleIndex = i;
                first = false;
            }
            // The renderer is asked for the selected look only when the list has focus, though the
            // row keeps the selected height either way.
            Component c = m_renderer.getListCellRendererComponent(this, m_model.getItemAt(i), i, i == selected && hasFocus());
            c.setCellRenderer(true);
            Style s = c.getStyle();
            // The component's bounds are set anew for each row, inset by its own margins.
            c.setX(getX() + r.getX() + s.getMargin(LEFT));
            c.setY(y + s.getMargin(TOP));
            c.setWidth(r.getWidth() - s.getMargin(LEFT) - s.getMargin(RIGHT));
            c.setHeight(r.getHeight() - s.getMargin(TOP) - s.getMargin(BOTTOM));
            // A container renderer is laid out for the new bounds before it paints.
            if (c instanceof Container) {
                ((Container) c).layoutContainer();
            }
            c.paintInternal(g);
        }
    }
}
