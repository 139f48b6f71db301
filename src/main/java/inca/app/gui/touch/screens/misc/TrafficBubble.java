/*
 * Map bubble for a traffic location: a short description on top and a full description beneath it,
 * capped at a theme-defined number of lines. Tapping the details command opens the traffic details
 * for the location on the owning map screen.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.location.Location;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMTextArea;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;

public class TrafficBubble extends LocBubble{

    public static final int TRAFFIC_DETAILS_ROWS_NUMBER;


    static {
        // Read from the theme once at class load; a missing, zero or negative value falls back to
        // 2 lines.
        int rowNumber = UIManager.getInstance().getExtensionInt("TrafficBubble", "TRAFFIC_DETAILS_ROWS_NUMBER");
        if (rowNumber <= 0) {
            rowNumber = 2;
        }
        TRAFFIC_DETAILS_ROWS_NUMBER = rowNumber;
    }

    public TrafficBubble(Polaris app,Location loc, AMapScreen screen) {
        super(app, loc, 0, screen, false);
    }
    protected void init() {
        setUIID("BubbleTraffic");
        if (m_arrowIcon != null)
        {
          m_arrowIcon.setUIID("InlayBtnArrowTraffic");
        }
        m_topTA.setGrowByContent(true);
        m_topTA.setText(m_loc.getShortDescription());
        m_topTA.setUIID("BubbleDetailsTopTrafficTA");

        // A fresh middle text area is added to the details container on every init call.
        m_middleTA = new TMTextArea();
        m_middleTA.setUIID("BubbleDetailsMidTrafficTA");
        m_middleTA.setIsScrollVisible(false);
        m_middleTA.setGrowByContent(true);
        m_middleTA.setMaxDisplayedLines(TRAFFIC_DETAILS_ROWS_NUMBER);
        m_middleTA.setTickerEnabled(false);
        m_middleTA.setText(m_loc.getDescription());
        m_detailsContainer.addComponent(m_middleTA);

        m_detailsButton.setUIID("InlayBtnTraffic");
    }

    public void resetLocation() {
        // Reapplies the stored width and lays out again before updating the top text for the
        // current location.
        setWidth(m_w);
        invalidate();
        layoutContainer();
        m_topTA.setText(m_loc.getShortDescription());
    }

    public void actionPerformed(ActionEvent evt) {

        // Only an unconsumed event with the details command id is handled; any other event is
        // ignored here.
        if (!evt.isConsumed() && 100054 == evt.getCommand().getId()) {
            m_screen.openTrafficDetails(m_loc);
            evt.consume();
        }
    }


}
