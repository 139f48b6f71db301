package com.sun.lwuit;

import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.FlowLayout;

import java.util.Vector;

/**
 * A top level screen: a title, a content pane and an optional menu bar, laid out north, center
 * and south. The form holds the commands shown in the native options menu, the soft-key
 * commands (back, clear, call, search), the focused component, the component being dragged and
 * the animations ticked while it is shown.
 *
 * Its own addComponent, removeComponent, removeAll, replace and setLayout work on the content pane.
 */
public class Form extends Container {
    /**
     * Soft key codes. The LWUIT key codes of the Android port for back, delete, clear,
     * search and call; the J2ME codes for the left and right soft keys.
     */
    public static int leftSK = -6;
    public static int rightSK = -7;
    public static int rightSK2 = -7;
    public static int backSK = Display.KEY_BACK;
    public static int backspaceSK = Display.KEY_DELETE;
    public static int clearSK = Display.KEY_CLEAR;
    public static int searchSK = Display.KEY_SEARCH;
    public static int callSK = Display.KEY_CALL;

    private Label m_title = new Label();
    private Container m_contentPane;
    private Container m_menuBar;

    private Vector m_commands = new Vector();
    private Command m_backCommand;
    private Command m_callCommand;
    private Command m_searchCommand;
    /**
     * Fired by the clear (and backspace) soft key; a focused text field installs one.
     */
    protected Command clearCommand;
    private ActionListener m_commandListener;

    private Component m_focused;
    /**
     * The component that took the pointer press; it gets the drag and release events.
     */
    protected Component dragged;
    /**
     * The focusable components in focus order, built on demand by initFocusDown.
     */
    protected Vector focusDownSequence;
    /**
     * True when the form takes the whole screen without a title.
     */
    protected boolean fullScreen;
    private int m_tintColor;

    /**
     * Creates an empty form without a title
     */
    public Form() {
        this(false);
    }

    /**
     * Creates an empty form without a title
     * @param fullScreen true for a form with no title area
     */
    public Form(boolean fullScreen) {
        super(new BorderLayout());
        initUIID("Form");
        this.fullScreen = fullScreen;
        m_title.initUIID("Title");
        m_contentPane = new Container(new FlowLayout());
        m_contentPane.initUIID("ContentPane");
        m_contentPane.setScrollableY(true);
        super.addComponent(BorderLayout.CENTER, m_contentPane);
        // a form starts with the screen's size, which subclasses' constructors may read
        super.setWidth(Display.getInstance().getDisplayWidth(this));
        super.setHeight(Display.getInstance().getDisplayHeight(this));
    }

    /**
     * Creates a form with the given title
     */
    public Form(String title) {
        this(false);
        setTitle(title);
    }

    // ---- structure ----

    public Container getContentPane() {
        return m_contentPane;
    }

    /**
     * Shows the title above the content pane; a null or empty title removes the title area.
     */
    public void setTitle(String title) {
        m_title.setText(title);
        boolean show = title != null && title.length() > 0 && !fullScreen;
        if (show && m_title.getParent() == null) {
            super.addComponent(BorderLayout.NORTH, m_title);
        } else if (!show && m_title.getParent() == this) {
            super.removeComponent(m_title);
        }
    }

    /**
     * Places the menu bar below the content pane, replacing the previous one
     */
    public void setMenuBar(Container menuBar) {
        if (m_menuBar != null && m_menuBar.getParent() == this) {
            super.removeComponent(m_menuBar);
        }
        m_menuBar = menuBar;
        if (menuBar != null) {
            if (menuBar.getParent() instanceof Form) {
                ((Form) menuBar.getParent()).setMenuBar(null);
            } else if (menuBar.getParent() != null) {
                menuBar.getParent().removeComponent(menuBar);
            }
            super.addComponent(BorderLayout.SOUTH, menuBar);
        }
    }

    public void addComponent(Component cmp) {
        m_contentPane.addComponent(cmp);
    }

    public void addComponent(int index, Component cmp) {
        m_contentPane.addComponent(index, cmp);
    }

    public void addComponent(Object constraints, Component cmp) {
        m_contentPane.addComponent(constraints, cmp);
    }

    public void removeComponent(Component cmp) {
        m_contentPane.removeComponent(cmp);
    }

    public void removeAll() {
        m_contentPane.removeAll();
    }

    public void replace(Component current, Component next, com.sun.lwuit.animations.Transition t) {
        m_contentPane.replace(current, next, t);
    }

    public void setLayout(com.sun.lwuit.layouts.Layout layout) {
        m_contentPane.setLayout(layout);
    }

    /**
     * The colour the form is tinted with while a dialog covers it
     */
    public void setTintColor(int tintColor) {
        m_tintColor = tintColor;
    }

    // ---- showing ----

    /**
     * A form is visible while Display shows it
     */
    public boolean isVisible() {
        return super.isVisible() && Display.getInstance().getCurrent() == this;
    }

    /**
     * Makes this form the one Display shows: it takes the screen size, is set up and laid out,
     * gets onShow, and Display gives it showNotify and paints it.
     */
    public void show() {
        final Display d = Display.getInstance();
        if (!d.isEdt() && d.getImplementation() != null) {
            // the layout must not race the EDT's painting
            d.callSerially(new Runnable() {
                public void run() {
                    showImpl(d);
                }
            });
            return;
        }
        showImpl(d);
    }

    private void showImpl(Display d) {
        setX(0);
        setY(0);
        setWidth(d.getDisplayWidth(this));
        setHeight(d.getDisplayHeight(this));
        initComponentImpl();
        layoutContainer();
        if (m_focused == null) {
            initFocus();
        }
        onShow();
        d.setCurrent(this);
    }

    /**
     * Called by show before the form becomes current
     */
    protected void onShow() {
    }

    /**
     * Called by Display when the form becomes visible (after show, or when the app returns)
     */
    protected void showNotify() {
    }

    /**
     * The screen size changed: the form takes the new size and lays out again
     */
    protected void sizeChanged(int w, int h) {
        setWidth(w);
        setHeight(h);
        revalidate();
    }

    // ---- commands and the menu ----

    public void addCommand(Command cmd) {
        if (!m_commands.contains(cmd)) {
            m_commands.addElement(cmd);
        }
    }

    public void addCommand(Command cmd, int index) {
        if (!m_commands.contains(cmd)) {
            m_commands.insertElementAt(cmd, index);
        }
    }

    public void removeCommand(Command cmd) {
        m_commands.removeElement(cmd);
    }

    public void removeAllCommands() {
        m_commands.removeAllElements();
    }

    public int getCommandCount() {
        return m_commands.size();
    }

    public Command getCommand(int index) {
        return (Command) m_commands.elementAt(index);
    }

    /**
     * Called before the native options menu is built from getCommandCount and getCommand
     */
    public void onMakeMenu() {
    }

    /**
     * The native options menu item at index was chosen: its command fires.
     */
    public void onMenuCommand(int index) {
        if (index >= 0 && index < getCommandCount()) {
            Command cmd = getCommand(index);
            dispatchCommand(cmd, new ActionEvent(cmd));
        }
    }

    /**
     * Runs the command, then the form's command listener unless the command consumed the event
     */
    void dispatchCommand(Command cmd, ActionEvent ev) {
        if (!cmd.isEnabled()) {
            return;
        }
        cmd.actionPerformed(ev);
        if (!ev.isConsumed() && m_commandListener != null) {
            m_commandListener.actionPerformed(ev);
        }
    }

    public ActionListener getCommandListener() {
        return m_commandListener;
    }

    public void setCommandListener(ActionListener l) {
        m_commandListener = l;
    }

    public Command getBackCommand() {
        return m_backCommand;
    }

    public void setBackCommand(Command backCommand) {
        m_backCommand = backCommand;
    }

    public Command getCallCommand() {
        return m_callCommand;
    }

    public void setCallCommand(Command callCommand) {
        m_callCommand = callCommand;
    }

    public Command getSearchCommand() {
        return m_searchCommand;
    }

    public void setSearchCommand(Command searchCommand) {
        m_searchCommand = searchCommand;
    }

    public void setClearCommand(Command clearCommand) {
        this.clearCommand = clearCommand;
    }

    /**
     * Hook for adding a paste command while text is edited
     */
    protected void addPasteCommand() {
    }

    /**
     * True when the soft buttons trade places, as the look and feel says
     */
    public boolean isReverseSoftButtons() {
        return com.sun.lwuit.plaf.UIManager.getInstance().getLookAndFeel().isReverseSoftButtons();
    }

    // ---- focus ----

    public Component getFocused() {
        return m_focused;
    }

    /**
     * Moves the focus to the component (null clears it) and scrolls it into view
     */
    public void setFocused(Component cmp) {
        if (m_focused == cmp) {
            if (cmp != null) {
                cmp.repaint();
            }
            return;
        }
        Component old = m_focused;
        m_focused = cmp;
        if (old != null) {
            old.setFocus(false);
        }
        if (cmp != null) {
            cmp.setFocus(true);
            scrollComponentToVisible(cmp);
        }
    }

    /**
     * Scrolls the focused component into view inside each scrolling container holding it
     */
    public void scrollComponentToVisible(Component c) {
        for (Container p = c.getParent(); p != null; p = p.getParent()) {
            if (p.isScrollableX() || p.isScrollableY()) {
                p.scrollRectToVisible(c.getBounds(), c);
            }
        }
    }

    /**
     * Builds focusDownSequence: the focusable components in the order they are held
     */
    protected void initFocusDown() {
        focusDownSequence = new Vector();
        addFocusables(this, focusDownSequence);
    }

    private static void addFocusables(Container c, Vector v) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component cmp = c.getComponentAt(i);
            if (cmp.isFocusable()) {
                v.addElement(cmp);
            }
            if (cmp instanceof Container) {
                addFocusables((Container) cmp, v);
            }
        }
    }

    /**
     * Drops the focus order; it is built again when next needed
     */
    public void clearFocusVectors() {
        focusDownSequence = null;
    }

    /**
     * The component's place in the focus order, or -1
     */
    public int getFocusPosition(Component c) {
        if (focusDownSequence == null) {
            initFocusDown();
        }
        return focusDownSequence.indexOf(c);
    }

    private void initFocus() {
        if (focusDownSequence == null) {
            initFocusDown();
        }
        if (focusDownSequence.size() > 0) {
            setFocused((Component) focusDownSequence.elementAt(0));
        }
    }

    /**
     * The next focus in the direction of the game action: the focused component's own next
     * focus, otherwise the neighbour in the focus order for up and down.
     */
    private Component findNextFocus(int gameAction) {
        Component f = m_focused;
        Component next = null;
        switch (gameAction) {
            case Display.GAME_DOWN:
                next = f.getNextFocusDown();
                break;
            case Display.GAME_UP:
                next = f.getNextFocusUp();
                break;
            case Display.GAME_LEFT:
                next = f.getNextFocusLeft();
                break;
            case Display.GAME_RIGHT:
                next = f.getNextFocusRight();
                break;
            default:
                return null;
        }
        if (next == null && (gameAction == Display.GAME_DOWN || gameAction == Display.GAME_UP)) {
            int pos = getFocusPosition(f);
            pos += gameAction == Display.GAME_DOWN ? 1 : -1;
            if (pos >= 0 && pos < focusDownSequence.size()) {
                next = (Component) focusDownSequence.elementAt(pos);
            }
        }
        return next;
    }

    /**
     * Called by Container when a component leaves the form
     */
    void componentRemoved(Component cmp) {
        if (m_focused != null && (m_focused == cmp || (cmp instanceof Container && ((Container) cmp).contains(m_focused)))) {
            m_focused.setFocus(false);
            m_focused = null;
        }
        if (dragged != null && (dragged == cmp || (cmp instanceof Container && ((Container) cmp).contains(dragged)))) {
            dragged = null;
        }
        if (focusDownSequence != null) {
            clearFocusVectors();
        }
    }

    // ---- keys ----

    /**
     * The focused component gets the key first; unless it handles input itself, the arrow keys
     * then move the focus.
     */
    public void keyPressed(int keyCode) {
        Component f = m_focused;
        if (f != null && f.isEnabled()) {
            f.keyPressed(keyCode);
            if (f.handlesInput() || f != m_focused) {
                return;
            }
        }
        int game = Display.getInstance().getGameAction(keyCode);
        if (f == null) {
            if (game == Display.GAME_DOWN || game == Display.GAME_UP) {
                initFocus();
            }
            return;
        }
        Component next = findNextFocus(game);
        if (next != null) {
            setFocused(next);
        }
    }

    /**
     * The back, clear and backspace soft keys fire their commands; other keys go to the focused
     * component.
     */
    public void keyReleased(int keyCode) {
        Command cmd = null;
        if (keyCode == backSK) {
            cmd = m_backCommand;
        } else if (keyCode == clearSK || keyCode == backspaceSK) {
            cmd = clearCommand;
        }
        if (cmd != null) {
            dispatchCommand(cmd, new ActionEvent(cmd, keyCode));
            return;
        }
        Component f = m_focused;
        if (f != null && f.isEnabled()) {
            f.keyReleased(keyCode);
        }
    }

    public void keyRepeated(int keyCode) {
        Component f = m_focused;
        if (f != null && f.isEnabled()) {
            f.keyRepeated(keyCode);
            if (f.handlesInput()) {
                return;
            }
            Component next = findNextFocus(Display.getInstance().getGameAction(keyCode));
            if (next != null) {
                setFocused(next);
            }
        }
    }

    // ---- pointer ----

    public Component getDragged() {
        return dragged;
    }

    /**
     * Sets the component that gets the following drag and release events
     */
    public void setDraggedComponent(Component dragged) {
        this.dragged = dragged;
    }

    /**
     * The component under the point takes the press, the focus when focusable, and the
     * following drag and release events.
     */
    public void pointerPressed(int x, int y) {
        Component cmp = getComponentAt(x, y);
        if (cmp == this || cmp == null || !cmp.isEnabled()) {
            dragged = null;
            return;
        }
        dragged = cmp;
        if (cmp.isFocusable()) {
            setFocused(cmp);
        }
        cmp.pointerPressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        Component cmp = dragged;
        if (cmp == null) {
            cmp = getComponentAt(x, y);
        }
        if (cmp != null && cmp != this && cmp.isEnabled()) {
            cmp.pointerDragged(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        Component cmp = dragged;
        dragged = null;
        if (cmp == null) {
            cmp = getComponentAt(x, y);
        }
        if (cmp != null && cmp != this && cmp.isEnabled()) {
            cmp.pointerReleased(x, y);
        }
    }

    /**
     * Records a user event for replay; the base form keeps none
     */
    public void recordEvent(int[] event) {
    }

    // ---- gestures (positions in pixels, factors and angles times 10,000,000) ----

    public void scaleGestureStarted(int x, int y) {
    }

    public void scaleGestureOccured(int x, int y, int multiplierX, int multiplierY) {
    }

    public void scaleGestureCompleted(int totalMultiplierX, int totalMultiplierY) {
    }

    public void rotateGestureStarted(int x, int y) {
    }

    public void rotateGestureOccured(int x, int y, int angle) {
    }

    public void rotateGestureCompleted(int totalAngle) {
    }

    // ---- animations ----

    /**
     * The animation is ticked (animate, then repainted when it asks) while this form is shown
     */
    public void registerAnimated(Animation a) {
        Display.getInstance().registerAnimated(this, a);
    }

    public void deregisterAnimated(Animation a) {
        Display.getInstance().deregisterAnimated(this, a);
    }
}
