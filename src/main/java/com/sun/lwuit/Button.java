package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.util.EventDispatcher;

/**
 * Represents a basic button in LWUIT, typically they can be used just like any
 * other component. A button models an action via the ActionListener interface.
 * A button may consist of a label and an image.
 *
 * The button state is 0 for rollover, 1 for pressed and 2 for released.
 */
public class Button extends Label {
    /**
     * The command associated with the button, can be null
     */
    private Command cmd;
    /**
     * The action listeners
     */
    private EventDispatcher dispatcher = new EventDispatcher();
    // starts in the released state
    private int state = 2;
    private Image pressedIcon;
    private Image rolloverIcon;
    private static String id = "Button";

    /**
     * Constructs the button with the given text and icon.
     *
     * @param text the button text
     * @param icon the button icon
     */
    public Button(String text, Image icon) {
        // The icon passed in is set before the pressed and rollover icons copy it, so all three
        // states start out drawing the same image.
        super(text);
        setFocusable(true);
        setIcon(icon);
        pressedIcon = icon;
        rolloverIcon = icon;
        setUIID(id);
        setTickerEnabled(false);
    }

    /**
     * Constructs a button
     */
    public Button() {
        this("");
    }

    /**
     * Constructs a button with the given label
     * @param text the text for the label
     */
    public Button(String text) {
        this(text, null);
    }

    /**
     * Constructs a button with the given command
     * @param cmd the command
     */
    public Button(Command cmd) {
        // This reads from cmd before anything else runs, so a null command throws
        // NullPointerException.
        this(cmd.getCommandName(), cmd.getIcon());
        // The command is registered as a listener, so its actionPerformed runs on every release,
        // along with any other listeners added later.
        addActionListener(cmd);
        this.cmd = cmd;
        setUIID(id);
        setTickerEnabled(false);
    }

    /**
     * Constructs a button with the given image
     * @param icon the image representing the button
     */
    public Button(Image icon) {
        this("", icon);
    }
    /**
     * Overriden to handle focus state
     */
    protected void focusGainedInternal() {
        super.focusGainedInternal();
        // rollover
        state = 0;
    }
    /**
     * Called when the focus is lost
     */
    void focusLostInternal() {
        super.focusLostInternal();
        // released
        state = 2;
    }

    /**
     * States are used to indicate whether the button is in pressed, released etc state
     * @return one of the states rollover (0), pressed (1) or released (2)
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the icon shown while the button is in the pressed state.
     * @return the pressed icon value
     */
    public Image getPressedIcon() {
        return pressedIcon;
    }

    /**
     * Even when a button isn't in a pressed state it can render differently to indicate
     * it has focus such as in the rollover state.
     * @return the rollover icon value
     */
    public Image getRolloverIcon() {
        return rolloverIcon;
    }

    /**
     * When the button is pressed or action is executed on it the data provided
     * for the action listener can indicate which button pressed the event
     * @param l the action listener...
     */
    public void addActionListener(ActionListener l) {
        dispatcher.addListener(l);
    }

    /**
     * Overriden to allow the button to change icons between pressed,released and
     * rollover states as needed.
     */
    public Image getIconFromState() {
        Image icon = null;
        // There is no default branch, so any state outside 0 to 2 yields a null icon.
        switch (getState()) {
            case 0: // rollover
                icon = getRolloverIcon();
                // A null rollover icon falls back to the normal icon, so rollover can never draw
                // nothing while an icon is set.
                if (icon == null) {
                    icon = getIcon();
                }
                break;
            case 1: // pressed
                icon = getPressedIcon();
                if (icon == null) {
                    icon = getIcon();
                }
                break;
            case 2: // released
                icon = getIcon();
                break;
        }
        return icon;
    }

    /**
     * Invoked internally when the button is released to fire the event indicating the button was pressed.
     */
    void fireActionEvent() {
        super.fireActionEvent();
        // With a command, listeners receive the command as the event source instead of the button,
        // so one listener can tell commands apart.
        if(cmd != null) {
            dispatcher.fireActionEvent(new ActionEvent(cmd));
        } else {
            dispatcher.fireActionEvent(new ActionEvent(this));
        }
    }

    /**
     * Callback invoked when the button is pressed
     */
    public void pressed() {
        // A disabled button ignores the press and keeps its current state.
        if (isEnabled()) {
            state = 1;
            repaint();
        }
    }

    /**
     * Callback invoked when the buton is released
     */
    public void released() {
        // Nothing here checks for a prior press, so a release alone still fires the action.
        if (isEnabled()) {
            // A release returns to rollover (0), not released (2); only losing focus sets state 2.
            state = 0;
            repaint();
            // The action fires after the state change, so listeners already see state 0.
            fireActionEvent();
        }
    }

    /**
     * Overriden by button to support fire keys
     */
    public void keyPressed(int keyCode) {
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE) {
            pressed();
        }
    }

    /**
     * Overriden by button to support fire keys
     */
    public void keyReleased(int keyCode) {
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE) {
            released();
        }
    }

    /**
     * Overriden by button to support fire keys
     */
    public void keyRepeated(int keyCode) {
    }

    /**
     * @inheritdoc
     */
    protected void fireClicked() {
        // A click runs the press then the release, so the button passes through the pressed state
        // and fires exactly once.
        pressed();
        released();
    }

    /**
     * Overriden as buttons reacts to selection
     * @inheritDoc
     */
    protected boolean isSelectableInteraction() {
        return true;
    }
    
    /**
     * Overriden by button to support press and release semantics
     */
    public void pointerPressed(int x, int y) {
        pressed();
    }

    /**
     * Overriden by button to support press and release semantics
     */
    public void pointerReleased(int x, int y) {
        released();
    }

    /**
     * @inheritDoc
     */
    public void paint(Graphics g) {
        UIManager.getInstance().getLookAndFeel().drawButton(g, this);
    }

    /**
     * @inheritDoc
     */
    protected Dimension calcPreferredSize() {
        return UIManager.getInstance().getLookAndFeel().getButtonPreferredSize(this);
    }

    /**
     * @inheritDoc
     */
    protected Border getBorder() {
        // pressed
        if(getState() == 1) {
            return getStyle().getBorder().createPressedVersion();            
        }
        return super.getBorder();
    }
}
