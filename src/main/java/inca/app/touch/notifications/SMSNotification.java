/*
 * Shows a tappable notification for a location received by SMS and sends the tap to a screen. The
 * constructor records the orientation and display timing. createGUIComponent builds the button and
 * picks the title. stateChanged and sizeChanged later rewrite the text or style of that same
 * button, so both need createGUIComponent to have run first. A tap is handled once: the
 * notification removes itself, then opens the places screen when several locations arrived, the
 * navigation map when navigation is active, or the main map otherwise.
 */
package inca.app.touch.notifications;

import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.navigation.ShowLocOnMapInNavScreen;

public class SMSNotification extends Notification implements ActionListener {
    private ExTouchButton m_guiContainer;
    /**
     * Set on the first tap and never cleared, so later taps on the same notification do nothing.
     */
    private boolean m_removingNotification;
    private Polaris m_app;
    private boolean m_isPortrait;
    private Location m_loc;
    private int m_numLocations;
    private String m_senderPhone;

    public SMSNotification(Location loc, int numLocations, Polaris app, String senderPhone) {
        super("SMS", 1, 0);
        m_app = app;
        m_isPortrait = ScreenManager.current().isPortraitDisplay();
        m_loc = loc;
        m_numLocations = numLocations;
        m_senderPhone = senderPhone;
        m_waitDuration = AnimDuration.get("SmsNtfy");
        m_nCycles       = 1;
    }

    @Override
    public void stateChanged(int newState) {
        super.stateChanged(newState);
        // Replaces the title with the same text createGUIComponent uses for cycle 1, then forces a
        // relayout and repaint of the existing button.
        if ((newState == 1) &&
            (m_nCurrCycle == 1)) {
            setText(Translator.getText(667));
            m_guiContainer.invalidate();
            m_guiContainer.repaint();
        }
    }

    @Override
    public void sizeChanged(int w, int h) {
        // A square size counts as landscape, since only w < h is portrait; the style is swapped
        // and resized only when the orientation really flips.
        boolean isPortrait = (w < h ? true : false);
        if (isPortrait != m_isPortrait) {
            m_isPortrait = isPortrait;
            m_guiContainer.setUIID(m_isPortrait ? "SmsNotificationP" : "SmsNotificationL");
            m_guiContainer.sizeChanged(w,h);
        }
    }

    @Override
    public Component createGUIComponent() {
        m_guiContainer = new ExTouchButton(new Command(null, 100097), this,
            m_isPortrait ? "SmsNotificationP" : "SmsNotificationL");
        Image icon = Images.getImage(":r/i/notify/notify_day/notify_sms_icon.png", false);
        if (icon != null) {
            m_guiContainer.setImage(3, icon);
        }
        Image ntfyIcon = Images.getImage(":r/i/notify/notify_day/notify_more_icon.png", false);
        if (ntfyIcon != null) {   
            m_guiContainer.setImage(4, ntfyIcon);
        }
            
        // Title precedence: the cycle-1 text first, then a count when more than one location
        // arrived, then a text with the sender number, and a generic text when the number is null
        // or empty.
        String title;
        if (m_nCurrCycle == 1) {
            title = TMFont.getRichString(Translator.getText(667));
        }
        else if (m_numLocations > 1) {
            title = Translator.getText(1136, "<number>", String.valueOf(m_numLocations));
        }
        else if (m_senderPhone != null && m_senderPhone.length() > 0) {
            // The phone colour is read from the landscape style's extension colour in either
            // orientation, and inserted as a hex string for the phoneCol placeholder.
            String color = Integer.toHexString(UIManager.getInstance().getExtensionColor("SmsNotificationL", null));
            title = Translator.replaceText(
                                   Translator.getText(1576, "<phone>", m_senderPhone),
                                   "phoneCol", color);
        }
        else {
            title = Translator.getText(393);
        }
        setText(title);
        
        return m_guiContainer;
    }

    private void setText(String title) {
        String richString = TMFont.getRichString(title);
        m_guiContainer.setText(2, richString , m_isPortrait ? 2 : 1, 1);
        // Width is the full display width less the left and right margins, e.g. 480 - 8 - 8 = 464,
        // while the height stays at the button's preferred height.
        int w = Display.getInstance().getDisplayWidth(null) -
                        m_guiContainer.getStyle().getMargin(Component.LEFT) -
                        m_guiContainer.getStyle().getMargin(Component.RIGHT);
        m_guiContainer.setPreferredSize(new Dimension(w, m_guiContainer.getPreferredH()));
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getCommand().getId() == 100097) {
            if (!m_removingNotification) {
                m_removingNotification = true;
                // The notification is removed before any screen is shown, whichever branch
                // follows.
                NotificationManager.getInstance().removeNotification(this, false);
                if (m_numLocations > 1) {
                    MyPlacesScreen scr = (MyPlacesScreen) m_app.getScreen(552);
                    // Several locations open the places screen with a fresh header whose back
                    // button carries command 100059, then switch it to state 3 before showing it.
                    Container c = TouchLookAndFeel.getInstanceTouch().createHeaderComponent(Translator
                            .getText(207), TouchLookAndFeel
                            .getInstanceTouch().createTopBarBackButton(new Command(null,
                                                                             100059), m_app, true),
                            true, false, true);
                    scr.setHeader(c);
                    scr.setstate((byte) 3);
                    scr.show(false);
                }
                else if (m_app.m_navigationIsActive) {
                    ShowLocOnMapInNavScreen nextScreen = 
                        (ShowLocOnMapInNavScreen) m_app.getScreen(566);
                    nextScreen.show(m_loc, Translator.getText(369));
                }
                else {
                    ScreenManager.popAll(); //remove all dialog screens before popping to MAP
                    MainScreen mainScreen = (MainScreen) m_app.getScreen(501);
                    mainScreen.show(m_loc);
                }
            }
        }
    }
}
