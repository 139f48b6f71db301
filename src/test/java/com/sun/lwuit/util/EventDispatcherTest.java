/*
 * Checks EventDispatcher's delivery: listeners run in the order added, removed ones are skipped,
 * and consuming does not stop later listeners. An event fired from the test thread is handed to
 * the EDT and has been delivered when the fire call returns.
 */
package com.sun.lwuit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.lwuit.Display;
import com.sun.lwuit.TestImplementation;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;
import org.junit.Test;

/** Listeners are called in order, on the EDT, each of them even after one consumes the event. */
public class EventDispatcherTest {

    private final StringBuffer m_log = new StringBuffer();

    private ActionListener listener(final String name, final boolean consume) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_log.append(name);
                if (consume) {
                    evt.consume();
                }
            }
        };
    }

    @Test
    public void laterListenersHearAConsumedEvent() {
        EventDispatcher d = new EventDispatcher();
        ActionListener removed = listener("x", false);
        d.addListener(listener("a", false));
        d.addListener(removed);
        d.addListener(listener("b", true));
        d.addListener(listener("c", false));
        d.removeListener(removed);
        d.fireActionEvent(new ActionEvent("src"));
        assertEquals("abc", m_log.toString());
    }

    @Test
    public void eventFiredOffTheEdtIsDeliveredOnTheEdtBeforeFireReturns() {
        // Another test in the same JVM may already have started the display; if not, a
        // TestImplementation is installed and Display is initialised without a context.
        if (Display.getInstance().getImplementation() == null) {
            ImplementationFactory.setInstance(new ImplementationFactory() {
                public LWUITImplementation createImplementation() {
                    return new TestImplementation();
                }
            });
            Display.init(null);
        }
        // A one-element array lets the anonymous listener, which can only capture final locals,
        // report whether it ran on the EDT.
        final boolean[] onEdt = new boolean[1];
        EventDispatcher d = new EventDispatcher();
        d.addListener(new DataChangedListener() {
            public void dataChanged(int type, int index) {
                onEdt[0] = Display.getInstance().isEdt();
                m_log.append(type).append(':').append(index);
            }
        });
        d.fireDataChangeEvent(DataChangedListener.ADDED, 4);
        // The log is already filled when fireDataChangeEvent returns, so a fire from off the EDT
        // waits for delivery. ADDED is logged as 1.
        assertEquals("1:4", m_log.toString());
        assertTrue(onEdt[0]);
    }
}
