/*
 * Keeps the traffic display setting in step with this widget's open and closed state by sending
 * commands through the screen's command listener.
 */
package widgets;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.events.WidgetListener;

import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficIncidentsWidget extends Widget implements WidgetListener {

    private Command m_commandOff, m_commandOn;
    
    public boolean init(Object app, Hashtable properties) {
        return false;
    }
        
    
    /**
     * The off command is sent only while traffic is shown, so nothing is sent if it is already
     * hidden.
     */
    public void widgetClosed(Widget widget) {
        if (AppSettings.s_showTraffic) {
            ActionEvent ae = new ActionEvent(m_commandOff);
            m_screen.getCommandListener().actionPerformed(ae);
        }
    }

    public void widgetEntering(Widget widget) {
    }

    /**
     * Opening mirrors closing: the on command is sent only while traffic is hidden.
     */
    public void widgetOpened(Widget widget) {
        if (!AppSettings.s_showTraffic) {
            ActionEvent ae = new ActionEvent(m_commandOn);
            m_screen.getCommandListener().actionPerformed(ae);
        }
    }

    public String getDescription() {
        return null;
    }

    public Image getFocusedImage() {
        return null;
    }

    public Image getDisabledImage() {
        return null;
    }

    public int getAnchor() {
        return -1;
    }

    public Vector getSelectionFrames() {
        return null;
    }

    public String getTooltip() {
        return null;
    }

}
