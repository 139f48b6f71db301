/*
 * Map bubble for a user-reported location: one touch button holding a title row with the layer
 * subtype name, a two-line description and a reporter row with avatar, optional reported speed,
 * time since report, alias name and rating. The bubble is positioned above an anchor point,
 * shifted by a leg offset that also moves the border's fixed segment. Tapping it sends audit
 * reports and opens the location details screen. The other LocBubble hooks for GPS, size and
 * location resets do nothing here.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.location.Location;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.painters.ImageBorder;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.community.AvatarComp;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.LocationAuditHandler;
import inca.app.resources.GenericLayersResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

public class UgcBubble extends LocBubble{

    private TouchButton m_button;
    /**
     * Horizontal leg offset, stored by setLegDeltaX and subtracted in setPosition.
     */
    private int m_letDeltaX;
    private TMLabel m_eventTime;

    public UgcBubble(Polaris app,Location loc, AMapScreen screen) {
        super(app, loc, 0, screen, false);
    }
    protected void init() {

    }

    protected void initStyleAndBasicComponents() {
        setUIID("UgcBubble");
        UIManager um = UIManager.getInstance();
        // Bubble width comes from the theme and is halved in setPosition to centre the bubble.
        m_w = um.getExtensionInt("UgcBubble", "w");
        setLayout(new BorderLayout());
        // The single touch button carries the details command, so a tap anywhere on the bubble
        // reaches actionPerformed.
        m_button = new TouchButton(new Command(null, 100054),this);
        m_button.setUIID("UgcBubbleButton");
        m_button.setLayout(new BoxLayout(BoxLayout.Y_AXIS));

        int layerId = m_loc.getUgcGenericLayerId();
        byte layerSubTypeId = m_loc.getUgcGenericLayerSubType();

        GenericLayersResource glr = IncaResourceManager.getInstance().getLayers();
        TMLabel titleLable = new TMLabel(glr.getLayerSubtypeName(layerId, layerSubTypeId));
        // A layer subtype may name its own title style; without one the default style is used.
        String titleStyleName = glr.getLayerSubtypeParam(layerId, layerSubTypeId, "BUBBLE_STYLE_NAME");

        if (titleStyleName == null) {
            titleStyleName = "UgcTitleDefault";
        }
        titleLable.setUIID(titleStyleName);

        // The gap is always read from the default title style, even when a custom style is
        // applied.
        titleLable.setGap(um.getExtensionInt("UgcTitleDefault", "gap"));

        Container titleContainer = new Container(new BorderLayout());
        titleContainer.addComponent(BorderLayout.CENTER, titleLable);
        Image arrowImg = m_loc.getUgcTitleArrow();
        if(arrowImg!=null) {
            if (TMLookAndFeel.getInstance().isRTL()) {
                // In right-to-left layouts the arrow image is flipped so it points the other way.
                arrowImg = arrowImg.flip(false);
            }
            titleContainer.addComponent(BorderLayout.EAST, new TMLabel(arrowImg));
        }

        m_button.addComponent(titleContainer);
        TMTextArea descriptionTA = new TMTextArea(m_loc.getFullDescription());
        descriptionTA.setUIID("UgcBubbleDescription");
        descriptionTA.setIsScrollVisible(false);
        descriptionTA.setGrowByContent(false);
        descriptionTA.setTickerEnabled(false);

        // Fixed at two rows with growth off, so long descriptions do not enlarge the bubble.
        descriptionTA.setRows(2);

        m_button.addComponent(descriptionTA);

        Container userContainer = new Container(new BorderLayout());

        int[] id = m_loc.getUgcReporterAvatarId();
        CommunityHandler communityHandler = CommunityHandler.getInstance();

        Container avatarIconAndSpeedCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Container avatarIconAndSpeedContCont = new Container(new ExtBorderLayout());
        AvatarComp avatarIcon = communityHandler.getAvatarImage(id, true);

        String speedText = m_loc.getReportedSpeed();
        // speed is shown only for speed camera reports of the monitor layer
        if(speedText!=null
                && layerId==1
                            && layerSubTypeId==2) {
            avatarIcon.setUIID("UgcBubbleAvararAndSpeed");

            // The template text holds <speed> and <units> placeholders that are replaced below.
            String speedAndUnits = Translator.getText(Translator.getText(1161));
            if(AppSettings.s_units==0)
            {
                speedAndUnits = Translator.getText(speedAndUnits, "<speed>", speedText);
                speedAndUnits = Translator.getText(speedAndUnits, "<units>", Translator.getText(1660));
            }
            else
            {
                // Values other than 0 in s_units convert the speed: it must parse as an integer or
                // NumberFormatException is thrown, and it is scaled by 0.621371... then truncated,
                // so 100 becomes 62.
                int tempSpeed = Integer.parseInt(speedText);
                tempSpeed = (int)(tempSpeed*0.621371192237334);
                speedText = Integer.toString(tempSpeed);
                speedAndUnits = Translator.getText(speedAndUnits, "<speed>", speedText);
                speedAndUnits = Translator.getText(speedAndUnits, "<units>", Translator.getText(1095));
            }

            TMLabel speedTextLable = new TMLabel(speedAndUnits);
            speedTextLable.setUIID("UgcBubbleSpeedText");

            Container speedTextCont = new Container(new ExtBorderLayout());
            // The speed label and avatar are each wrapped in an ExtBorderLayout using the
            // "CenterToDisplay" constraint, then stacked.
            speedTextCont.addComponent("CenterToDisplay", speedTextLable);

            Container avatarIconCont = new Container(new ExtBorderLayout());
            avatarIconCont.addComponent("CenterToDisplay", avatarIcon);

            avatarIconAndSpeedCont.addComponent(avatarIconCont);
            avatarIconAndSpeedCont.addComponent(speedTextCont);
        }
        else {
            avatarIcon.setUIID("UgcBubbleAvarar");
            avatarIconAndSpeedCont.addComponent(avatarIcon);
        }


        avatarIconAndSpeedContCont.addComponent("CenterToDisplay", avatarIconAndSpeedCont);
        userContainer.addComponent(BorderLayout.WEST, avatarIconAndSpeedContCont);

        Container userInnerContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        userInnerContainer.setUIID("UgcBubbleUserInnerCont");

        String timeText = GuiUtil.formatTimeAgo(m_loc.getAbsoluteReportTime(), m_app.m_sysServices.getDeviceTime());
        // When no time text is produced, no time label is added and m_eventTime stays null.
        if (timeText != null) {
            m_eventTime = new TMLabel(timeText);
            m_eventTime.setUIID("UgcBubbleEventTime");
            userInnerContainer.addComponent(m_eventTime);
        }

        TMLabel userName = new TMLabel(Translator.getText(1105,
                "<user_name>", m_loc.getUgcLocationAliasName()));
        userName.setUIID("UgcBubbleUserName");

        userInnerContainer.addComponent(userName);

        int ratings = m_loc.getUgcReporterRanking();
        // A negative ranking hides the rating row; a null rating container also hides it.
        if (ratings >= 0) {

            int overlap = um.getExtensionInt("CommunityScreen", "RATING_OVERLAP");

            Container userRatings = communityHandler.getRankAsContainer(ratings,
                    "/i/streetips_bubble/streetips_rating_icon.png",
                    "/i/streetips_bubble/streetips_rating_icon_empty.png", overlap);


            if (userRatings != null) {

                Container userRatingCont = new Container(new BorderLayout());
                userRatingCont.addComponent(BorderLayout.WEST, userRatings);
                userInnerContainer.addComponent(userRatingCont);

            }
        }

        userContainer.addComponent(BorderLayout.CENTER, userInnerContainer);
        m_button.addComponent(userContainer);
        addComponent(BorderLayout.CENTER, m_button);
    }

    protected void initAlarms() {

    }

    public void resetLocation() {

    }


    public void onNewGps(GPSPacket packet) {

    }


    public void sizeChanged(int w, int h) {

    }

    public void setLegDeltaX(int legDeltaX) {
        m_letDeltaX = legDeltaX;
        // The same leg offset is applied to the unselected and pressed image borders, so the leg
        // does not jump when pressed; other border types are left alone.
        Border b = m_button.getUnselectedStyle().getBorder();
        if (b != null && b instanceof ImageBorder) {
            ((ImageBorder)b).setBorder13FixedPos(2,legDeltaX);
        }

        Border pressedBorder = m_button.getPressedStyle().getBorder();
        if (pressedBorder != null && pressedBorder instanceof ImageBorder) {
            ((ImageBorder)pressedBorder).setBorder13FixedPos(2,legDeltaX);
        }

    }

    public void setPosition(int x, int y) {
        // Centres the bubble on x, shifted by the leg offset, with its bottom at y: x 200, width
        // 160, offset 10 gives 200-80-10 = 110; y 300 with preferred height 120 gives 180.
        m_x =  (x - (m_w >> 1) - m_letDeltaX) ;
        m_y = (y - getPreferredH());
        m_screen.reLayout(this);
    }

    public void actionPerformed(ActionEvent evt) {

        if (!evt.isConsumed() && 100054 == evt.getCommand().getId()) {
            CommunityHandler.getInstance().sendBubbleAuditReport(m_loc, 8);
            // The location is cloned or set as needed before it is handed to the details screen.
            cloneOrSetInitLocIfNeeded(true);
            LocationDetailsScreen lds = ((LocationDetailsScreen)m_app.getScreen(540));

            LocationAuditHandler.addGeneralAuditReport(m_loc, null, 3);
            lds.show(m_loc);
            evt.consume();
        }
    }

    public boolean contains(int x, int y) {
      // Hit testing uses only the button's area, not the whole bubble container.
      return m_button.contains(x, y);
    }
}
