package com.sun.lwuit.events;

import com.sun.lwuit.Command;

/**
 * Event object delivered when an {@link ActionListener} callback is invoked.
 * The source is usually the command or component that triggered it. A listener
 * may consume the event so that the listeners after it are not called.
 */
public class ActionEvent {
    /**
     * Ids handed out to the events in creation order, for audit reports
     */
    private static int s_lastAuditId;

    private Object m_source;
    private int m_keyEvent = -1;
    private boolean m_consumed;
    private int m_auditId;

    /**
     * Creates a new instance of ActionEvent
     * @param source element for the action event (a command or a component)
     */
    public ActionEvent(Object source) {
        m_source = source;
        synchronized (ActionEvent.class) {
            m_auditId = ++s_lastAuditId;
        }
    }

    /**
     * Creates a new instance of ActionEvent for a key
     * @param source element for the action event
     * @param keyEvent the key code that triggered the event
     */
    public ActionEvent(Object source, int keyEvent) {
        this(source);
        m_keyEvent = keyEvent;
    }

    /**
     * Consume the event indicating that it was handled thus preventing other action
     * listeners from handling/receiving the event
     */
    public void consume() {
        m_consumed = true;
    }

    /**
     * Returns an id unique to this event, so a handler can tell a second delivery
     * of the same event from a new one
     * @return the audit id of the event
     */
    public int getAuditId() {
        return m_auditId;
    }

    /**
     * If this event was sent as a result of a command action this method returns
     * that command
     * @return the command or null if the source is not a command
     */
    public Command getCommand() {
        if (m_source instanceof Command) {
            return (Command) m_source;
        }
        return null;
    }

    /**
     * Returns the key code that triggered the event
     * @return the key code, or -1 when the event was not created for a key
     */
    public int getKeyEvent() {
        return m_keyEvent;
    }

    /**
     * The element that triggered the action event, useful for decoupling event
     * handling code
     * @return the element that triggered the action event
     */
    public Object getSource() {
        return m_source;
    }

    /**
     * Returns true if the event was consumed thus indicating that it was handled.
     * This prevents other action listeners from handling/receiving the event
     * @return true if the event was consumed
     */
    public boolean isConsumed() {
        return m_consumed;
    }
}
