/*
 * Draws the turn-by-turn overlay on top of the map that the navigation engine renders: sky, car
 * icon, a street-name strip, an optional safety-cars bar, and a road sign that holds the
 * instruction text, maneuver icon, shield and distance-to-maneuver label. updateData reads a
 * NavigationData snapshot and uses its change-flag bits to refresh cached strings, pixel widths
 * and images, and paint only reads those caches. Header, carousel and widget positions feed
 * m_headerOffset and m_carouselOffset, which push the sign down and tilt the engine's 3D view by
 * related amounts. Each sign paint records its bottom edge, and updatePaneMargins passes that
 * height back to the owning screen. Day and night mode swap colours, fonts and images.
 */
package inca.app.gui.shared.navigation;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Lines;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExBoxLayout;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.events.ICarouselListener;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.OGLMapComponent;
import inca.app.storage.AppSettings;
import inca.engines.navigation.NavigationData;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.SafetyCarsInfo;

/**
 * Carousel and widget callbacks come in through ICarouselListener and become offset and tilt
 * changes on the engine.
 */
public class NavComp extends OGLMapComponent implements ICarouselListener {

    /**
     * Unlike the other layout values, this one is not read from the theme in the static block. In
     * landscape it is added to the left inset, so whatever it holds when sizeChanged or
     * widthChanged runs is taken off the sign width.
     */
    public static int ROAD_SIGN_SIDE_MARGIN_LANDSCAPE_LEFT_GAP;

    //UI parameters
    private static int ROAD_SIGN_IMAGE_TOP_GAP;
    private static int ROAD_SIGN_IMAGE_BOTTOM_GAP;
    private static int ROAD_SIGN2_IMAGE_BOTTOM_GAP;
    private static int ROAD_SIGN_IMAGE_SIDE_GAP;

    /**
     * Static arrays indexed by instruction line count (0 for one line, 1 for two).
     * calcInstructionTopPos overwrites them per instance, so every NavComp shares and rewrites the
     * same values.
     */
    private static int[] INSTRUCTION_TOP_POS = null;
    private static int[] INSTRUCTION_TOP_POS_LANDSCAPE = null;
    public static int ROAD_SIGN_TOP_MARGIN;
    private static int ROAD_SIGN_SIDE_MARGIN;
    private static int ROAD_SIGN_SIDE_MARGIN_LANDSCAPE;
    private static int ROAD_SIGN_TOP_MARGIN_LANDSCAPE;
    private static int ROAD_SIGN_STREET_SIDE_MARGIN;
    private static int FRAME_WIDTH;
    private static int STREET_NAME_SIDE_MARGIN_LANDSCAPE;
    private static int STREET_NAME_SIDE_MARGIN;
    private static int STREET_NAME_BG_PADDING;
    private static int STREET_NAME_HEIGHT;
    private static int SHIELD_MARGIN;
    private static int SHIELD_MARGIN_LANDSCAPE;
    private static int CAROUSEL_OVERLAP;

    private static int TILT_FACTOR;
    private static int DIST_TO_MAN_WIDTH;
    private static int DIST_TO_MAN_PADDING_TOP;
    private static int DIST_TO_MAN_PADDING_BOTTOM;
    private static int DIST_TO_MAN_UNITS_SPACING;
    private static int DIST_TO_MAN_AND_ICON_GAP;
    private static int SIGN_SHADOW_H;
    /**
     * Portrait Y of the maneuver frame and distance box inside the sign, indexed like
     * INSTRUCTION_TOP_POS. Index 1 is also the fallback top margin in updatePaneMargins before any
     * sign has been painted.
     */
    private static int DIST_TO_MAN_OFFSET_FROM_TOP[] = null;
    /**
     * Offset of the maneuver icon inside its portrait frame: [0] is added to x and [1] to y.
     */
    private static int MANEUVER_ICON_MARGIN[];
    private static int SEPARATOR_WIDTH;
    private static int SKY_PUSH_LANDSCAPE;
    private static int MANEUVER_ICON_TOP_MARGIN_L;
    /**
     * These bytes are passed as the icon type to getInstructionIcon, chosen by m_dayMode.
     */
    private static final byte MANEUVER_ICON_DAY_TYPE;
    private static final byte MANEUVER_ICON_NIGHT_TYPE;

    static {
        UIManager ui = UIManager.getInstance();
        ROAD_SIGN_IMAGE_TOP_GAP = ui.getExtensionInt("NavComp", "ROAD_SIGN_IMAGE_TOP_GAP");
        ROAD_SIGN_IMAGE_BOTTOM_GAP = ui.getExtensionInt("NavComp", "ROAD_SIGN_IMAGE_BOTTOM_GAP");
        ROAD_SIGN2_IMAGE_BOTTOM_GAP = ui.getExtensionInt("NavComp", "ROAD_SIGN2_IMAGE_BOTTOM_GAP");
        ROAD_SIGN_IMAGE_SIDE_GAP = ui.getExtensionInt("NavComp", "ROAD_SIGN_IMAGE_SIDE_GAP");
        ROAD_SIGN_TOP_MARGIN = ui.getExtensionInt("NavComp", "ROAD_SIGN_TOP_MARGIN");
        ROAD_SIGN_SIDE_MARGIN = ui.getExtensionInt("NavComp", "ROAD_SIGN_SIDE_MARGIN");
        ROAD_SIGN_SIDE_MARGIN_LANDSCAPE = ui.getExtensionInt("NavComp", "ROAD_SIGN_SIDE_MARGIN_LANDSCAPE");
        ROAD_SIGN_TOP_MARGIN_LANDSCAPE = ui.getExtensionInt("NavComp", "ROAD_SIGN_TOP_MARGIN_LANDSCAPE");
        ROAD_SIGN_STREET_SIDE_MARGIN = ui.getExtensionInt("NavComp", "ROAD_SIGN_STREET_SIDE_MARGIN");
        FRAME_WIDTH = ui.getExtensionInt("NavComp", "FRAME_WIDTH");
        STREET_NAME_SIDE_MARGIN_LANDSCAPE = ui.getExtensionInt("NavComp", "STREET_NAME_SIDE_MARGIN_LANDSCAPE");
        STREET_NAME_SIDE_MARGIN = ui.getExtensionInt("NavComp", "STREET_NAME_SIDE_MARGIN");
        STREET_NAME_BG_PADDING = ui.getExtensionInt("NavComp", "STREET_NAME_BG_PADDING");
        STREET_NAME_HEIGHT = ui.getExtensionInt("NavComp", "STREET_NAME_HEIGHT");
        SHIELD_MARGIN = ui.getExtensionInt("NavComp", "SHIELD_MARGIN");
        SHIELD_MARGIN_LANDSCAPE = ui.getExtensionInt("NavComp", "SHIELD_MARGIN_LANDSCAPE");
        CAROUSEL_OVERLAP = ui.getExtensionInt("NavComp", "CAROUSEL_OVERLAP");

        TILT_FACTOR = ui.getExtensionInt("NavComp", "TILT_FACTOR");
        DIST_TO_MAN_WIDTH = ui.getExtensionInt("NavComp", "DIST_TO_MAN_WIDTH");
        DIST_TO_MAN_PADDING_TOP = ui.getExtensionInt("NavComp", "DIST_TO_MAN_PADDING_TOP");
        DIST_TO_MAN_PADDING_BOTTOM = ui.getExtensionInt("NavComp", "DIST_TO_MAN_PADDING_BOTTOM");
        DIST_TO_MAN_UNITS_SPACING = ui.getExtensionInt("NavComp", "DIST_TO_MAN_UNITS_SPACING");
        DIST_TO_MAN_AND_ICON_GAP = ui.getExtensionInt("NavComp", "DIST_TO_MAN_AND_ICON_GAP");
        SIGN_SHADOW_H = ui.getExtensionInt("NavComp", "SIGN_SHADOW_H");

        DIST_TO_MAN_OFFSET_FROM_TOP = ui.getExtensionIntArr("NavComp", "DIST_TO_MAN_OFFSET_FROM_TOP");
        MANEUVER_ICON_MARGIN = ui.getExtensionIntArr("NavComp", "MANEUVER_ICON_MARGIN");
        INSTRUCTION_TOP_POS = ui.getExtensionIntArr("NavComp", "INSTRUCTION_TOP_POS");
        INSTRUCTION_TOP_POS_LANDSCAPE = ui.getExtensionIntArr("NavComp", "INSTRUCTION_TOP_POS_LANDSCAPE");
        SEPARATOR_WIDTH = ui.getExtensionInt("NavComp", "SEPARATOR_WIDTH");
        SKY_PUSH_LANDSCAPE = ui.getExtensionInt("NavComp", "SKY_PUSH_LANDSCAPE");
        MANEUVER_ICON_TOP_MARGIN_L = ui.getExtensionInt("NavComp", "MANEUVER_ICON_TOP_MARGIN_L");
        MANEUVER_ICON_DAY_TYPE = (byte) ui.getExtensionInt("NavComp", "MANEUVER_ICON_DAY_TYPE");
        MANEUVER_ICON_NIGHT_TYPE = (byte) ui.getExtensionInt("NavComp", "MANEUVER_ICON_NIGHT_TYPE");
    }

    /**
     * Recomputed in dayMode as the theme value plus the current sky image height. paintSky
     * subtracts it from the engine's sky height to place the image.
     */
    private int HIDDEN_SKY_OFFSET;

    private Image m_shield;
    private Image m_sky;
    /**
     * Index 0 holds the one-line sign pieces and index 1 the two-line pieces. Portrait picks the
     * piece by line count, and landscape always uses index 0.
     */
    private Image[] m_sign_left = new Image[]{null, null};
    private Image[] m_sign_middle = new Image[]{null, null};
    private Image[] m_sign_right = new Image[]{null, null};
    private Image m_carIcon;
    /**
     * Stays -1 until sizeChanged or widthChanged computes it from the component width.
     */
    private int m_roadSignWidth = -1;
    /**
     * Read once in the constructor from the two-line caps and used for both variants, including
     * after dayMode swaps in night images.
     */
    private int m_sign_left_width;
    private int m_sign_right_width;

    private Lines m_instructionLines = new Lines();
    /**
     * Horizontal midpoint of the instruction text area in sign coordinates, passed to drawNext for
     * each line.
     */
    private int m_instructionStrPosX = -1;
    private Font m_instructionFont;
    private int m_instructionTextWidth = -1;

    private String m_dist2ManStr = "";
    private int m_dist2ManWidth = -1;

    private TMFont m_dist2ManFont;
    private TMFont m_dist2ManUnitsFont;

    private String m_dist2ManUnitsStr;
    /**
     * Stays 0 whenever there is no units string, so the centring arithmetic adds nothing for it.
     */
    private int m_dist2ManUntisWidth = -1;

    /**
     * Only this image's dimensions are used here. They size the portrait maneuver frame, the
     * landscape maneuver box and the fallback pane margin.
     */
    private Image m_maneuver;

    private Image m_maneuverIcon;

    private Image m_tintImage;

    private Polaris m_app;
    public boolean m_dayMode = true;

    private int m_dist2ManColor;
    private int m_dist2ManBgColor;
    private int m_dist2ManStrokeColor;

    private int m_instructionColor;

    private int m_noMapColor;
    private int m_bgColor;
    private int m_signBgColor;

    private int m_maneuverIconStrokeColor;
    private int m_maneuverIconBgColor;

    private int m_separatorColor;

    /**
     * -1 means not computed yet. updateHeaderOffset treats it as a signal to restore the base tilt
     * before applying a new offset.
     */
    public int m_headerOffset;
    /**
     * These cache the last margins sent to the owner, so updatePaneMargins calls the owner only
     * when a value actually changes.
     */
    private int m_baseTopPaneMarginBanner;
    private int m_baseTopPaneMarginWidget;

    /**
     * Vertical space taken by an open carousel or a top-anchored widget. It adds to the engine
     * tilt, and the sign is placed below max(m_carouselOffset, m_headerOffset).
     */
    private int m_carouselOffset;

    public boolean m_3dMode = true;

    private NavigationEngine m_navEngine;
    private Image m_dist2man_mid;
    private Image m_dist2man_right;
    private Image m_dist2man_left;
    private int m_roadSignContentWidth;

    /**
     * Starts at -1 so the first updateData always sees a mode change. paint draws the overlay only
     * for modes 0 and 3.
     */
    private byte m_mode;
    /**
     * Set by sizeChanged. The next updateData then treats every change flag as set.
     */
    private boolean m_reset;
    private AScreen m_owner;

    private boolean m_rtl;

    /**
     * m_streetNameStr holds the clipped, bidi-converted text that gets drawn. m_streetNameRaw
     * keeps the full name that each re-clip starts from.
     */
    private String m_streetNameStr = "";
    private String m_streetNameRaw = "";
    private int m_streetNameMargin;
    /**
     * A value of -1 or less tells paintNavigationMode to run clipStreetName before drawing.
     */
    private int m_streetNameStrWidth = -1;
    private int m_streetBgColor;
    private Font m_streetFont;
    private int m_streetFgColor;
    private int m_streetBgTransparency;
    private int m_ugcButtonWidth = 0;

    private Dimension m_carouselOpenerSize = new Dimension(0, 0);

    /**
     * Built lazily in paintNavigationMode. It is set to null on size or day/night changes so it
     * gets rebuilt with the new width and colours.
     */
    private Image m_streetBgImage = null;

    /**
     * Integer.MIN_VALUE is a sentinel for no angle. updateCarIcon records it but loads no image
     * for it.
     */
    private int m_carIconAngle = Integer.MIN_VALUE;

    private StringBuffer m_carIconName = new StringBuffer();

    private int m_baseView3DTilt;

    /**
     * Parallel tables: the first slot whose threshold in m_carTestAngles is below (90 - |angle|)
     * selects the number used in m_carAngles for the car icon file name.
     */
    private int[] m_carAngles = {90, 68, 48, 32, 13};
    private int[] m_carTestAngles = {79, 58, 40, 23, 0};

    private boolean m_tintRoadSign = false;
    private int m_titleRightMarginW = 0;

    private Command m_actionCommand = null;

    /**
     * Written during the sign paint. updatePaneMargins reads the instruction pair, and the
     * safety-cars bar is placed from m_roadSignBottomY. All three stay 0 until the first sign
     * paint.
     */
    private int m_instructionBottomY = 0;
    private int m_instructionTopY = 0;
    private int m_roadSignBottomY = 0;

    private SafetyCarsBar m_safetyCarsBar = null;

    public boolean m_isNeedToDisplaySafetyCarsBar = false;

    /**
     * Until rendererIsReady is called, every navigation paint first fills the component with the
     * no-map colour.
     */
    private boolean m_rendererIsReady = false;

    /**
     * The order of steps matters. The fonts and dayMode must run before updatePaneMargins and
     * calcInstructionTopPos, because those read m_streetFont, m_instructionFont, m_maneuver and
     * the sign images.
     */
    public NavComp(AScreen owner,
                        Polaris app,
                        NavigationEngine navEngine) {
        m_shield = null;
        m_app = app;
        m_navEngine = navEngine;
        m_reset = false;
        m_headerOffset = -1;
        m_carouselOffset = 0;
        m_mode = -1;
        m_owner = owner;
        m_rtl = isRTL();

        UIManager um = UIManager.getInstance();
        m_instructionFont = um.getExtensionFont("NavComp", "INSTRUCTION");
        m_dist2ManFont = (TMFont) um.getExtensionFont("NavComp", "DIST_TO_MAN");
        m_dist2ManUnitsFont = (TMFont) um.getExtensionFont("NavComp", "DIST_TO_MAN_UNITS");

        // Sets colours, the street font, the sky and its offset. navData is null here, so the
        // maneuver icon is left alone, and because the car angle is still the sentinel, no car
        // image is loaded yet.
        dayMode(true, null);
        m_app.setMapAttMotionMode((byte) 1);

        String path = "/i/maneuver/m";
        m_maneuver = Images.getImage(path + "32.png", false);

        m_sign_middle[1] = Images.getImage("/i/nav/road_sign2.png", false);
        m_sign_left[1] = Images.getImage("/i/nav/road_sign2_left.png", false);
        m_sign_right[1] = Images.getImage("/i/nav/road_sign2_right.png", false);

        m_sign_middle[0] = Images.getImage("/i/nav/road_sign.png", false);
        m_sign_left[0] = Images.getImage("/i/nav/road_sign_left.png", false);
        m_sign_right[0] = Images.getImage("/i/nav/road_sign_right.png", false);

        m_dist2man_left = Images.getImage("/i/nav/road_sign_label_left.png", false);
        m_dist2man_mid = Images.getImage("/i/nav/road_sign_label.png", false);
        m_dist2man_right = Images.getImage("/i/nav/road_sign_label_right.png", false);

        // No instruction height has been recorded yet, so the banner margin falls back to
        // DIST_TO_MAN_OFFSET_FROM_TOP[1] plus the maneuver image height.
        updatePaneMargins();
        // The cap widths come from the two-line images and are used to derive the middle content
        // width in sizeChanged and widthChanged.
        m_sign_left_width = m_sign_left[1].getWidth();
        m_sign_right_width = m_sign_right[1].getWidth();

        setUIID("NavComp");

        // Must come after the instruction font and the one-line middle sign image are loaded,
        // because it measures both.
        calcInstructionTopPos();

        // Only the button image's width is kept. It reserves room beside the street name when
        // AppSettings.V_hasUgc is set.
        Image ugcBtn = Images.getImage("/i/ugc_btn/ugc_btn.png", false);
        if (ugcBtn != null) {
            m_ugcButtonWidth = ugcBtn.getWidth();
        }

        // The first margin comes from the owner's orientation. sizeChanged later recomputes it
        // from width versus height.
        m_streetNameMargin = m_owner.isPortraitDisplay() ? STREET_NAME_SIDE_MARGIN : STREET_NAME_SIDE_MARGIN_LANDSCAPE;
        // view3DTilt is applied as a relative change everywhere else. Passing 0 reads the current
        // tilt, which is stored as the base that updateHeaderOffset restores.
        m_baseView3DTilt = m_navEngine.view3DTilt(0);

        // The bar is created only when its display setting is on and real or simulated data can
        // exist. The public m_isNeedToDisplaySafetyCarsBar can later hide it without discarding
        // it.
        if (AppSettings.s_displaySafetyCars &&
            (AppSettings.V_hasSafetyCars || AppSettings.V_SimulateScouts)) {
            m_safetyCarsBar = new SafetyCarsBar();
            m_isNeedToDisplaySafetyCarsBar = true;
        }
    }

    /**
     * The opener's width can widen the street name's right margin in clipStreetName. Its height is
     * kept clear below the safety-cars bar.
     */
    public void setCarouselOpenerSize(Dimension size) {
        m_carouselOpenerSize = size;
    }

    /**
     * The command is sent to the owner on every pointer release. rendererIsReady clears it.
     */
    public void setActionCommand(Command actionCommand) {
        m_actionCommand = actionCommand;
    }

    /**
     * Undoes the tilt added for the carousel or widget by applying the negative of the stored
     * offset. Zero needs no engine call.
     */
    private void resetCarouselOffset(){
        if (m_carouselOffset != 0) {
            m_navEngine.view3DTilt(-m_carouselOffset);
            m_carouselOffset = 0;
        }
    }

    /**
     * Example: header 40, carousel 0, instruction top 100 and bottom 180, ROAD_SIGN_TOP_MARGIN 10
     * gives a banner margin of 40 + 80 + 10 = 130. Entry 0 gets this top value and entry 2 gets
     * the street font height, and both are sent only when the top value changed.
     */
    private void updatePaneMargins() {
        Widget myWidget = m_owner.getWidget();
        // Clamped at 0, so before the first sign paint (both values 0) the fallback branch is
        // taken.
        int instructionHeight = Math.max(0, m_instructionBottomY - m_instructionTopY);
        int baseTopPaneMarginBanner;
        if (instructionHeight > 0){
         baseTopPaneMarginBanner = Math.max(m_carouselOffset, m_headerOffset) + instructionHeight + ROAD_SIGN_TOP_MARGIN;
        } else {
         baseTopPaneMarginBanner = DIST_TO_MAN_OFFSET_FROM_TOP[1] + m_maneuver.getHeight();
        }
        int baseTopPaneMarginWidget;
        if (myWidget != null){
            int widgetAnchor = myWidget.getValidAnchor();
            // Anchors 66 and 68 drop the widget margin to ROAD_SIGN_TOP_MARGIN. Any other anchor,
            // or no widget, shares the banner margin.
            if (widgetAnchor != 68 && widgetAnchor != 66) {
                baseTopPaneMarginWidget = baseTopPaneMarginBanner;
            } else {
                baseTopPaneMarginWidget = ROAD_SIGN_TOP_MARGIN;
            }
        } else {
            baseTopPaneMarginWidget = baseTopPaneMarginBanner;
        }

        if (m_baseTopPaneMarginBanner != baseTopPaneMarginBanner){
            m_baseTopPaneMarginBanner = baseTopPaneMarginBanner;
            m_owner.setPaneMarginBanner(0, baseTopPaneMarginBanner);
            m_owner.setPaneMarginBanner(2, m_streetFont.getHeight());
        }
        if (m_baseTopPaneMarginWidget != baseTopPaneMarginWidget){
            m_baseTopPaneMarginWidget = baseTopPaneMarginWidget;
            m_owner.setPaneMarginWidget(0, baseTopPaneMarginWidget);
            m_owner.setPaneMarginWidget(2, m_streetFont.getHeight());
        }
    }

    /**
     * Reserves space for title and banner
     * @param resetOffset if true calculations full from scratch
     * @return <code>true</code> if the header offset has changed
     */
    public boolean updateHeaderOffset(boolean resetOffset) {
        // Forcing -1 makes the code below restore the base tilt and, in landscape, add the sky
        // push again.
        if (resetOffset) {
            m_headerOffset = -1;
        }
        boolean ret = false;
        int pushWidget = m_owner.getPushWidgetH(false);
        int pushHeader = m_owner.getPushHeaderH(false);
        int pushNtfy = m_owner.getPushNtfyH(false);
        // The carousel may overlap the overlay by CAROUSEL_OVERLAP, and the result is clamped so
        // it never goes negative.
        int pushCarousel = Math.max(0, m_owner.getPushCarouselH() - CAROUSEL_OVERLAP);
        // Example: widget 0, header 50, notification 0, carousel 70 with overlap 10 gives max(50,
        // 60) = 60, and a screen margin of 5 makes y = 65.
        int y = Math.max(pushWidget + pushHeader + pushNtfy, pushCarousel);
        y += m_owner.m_paneMarginScreen[0];
        if (m_headerOffset == -1) {
            // Applies the difference between the stored base tilt and the current tilt, so the
            // next delta starts from a known base.
            m_navEngine.view3DTilt(m_baseView3DTilt - m_navEngine.view3DTilt(0));
        }
        if (m_headerOffset != y) {
            // Tilt follows header movement scaled down by TILT_FACTOR, which must be non-zero or
            // the division throws. From -1 to 65 with a factor of 4, the delta is 66 / 4 = 16.
            m_navEngine.view3DTilt((y - m_headerOffset) / TILT_FACTOR);
            if (m_headerOffset == -1 && !m_owner.isPortraitDisplay()) {
                m_navEngine.view3DTilt(SKY_PUSH_LANDSCAPE);
            }
            m_headerOffset = y;

            updatePaneMargins();
            ret = true;
        }
        return ret;
    }

    /**
     * Besides the colour and image swap, this forces the car icon, the street background and, when
     * navData is given, the maneuver icon to be rebuilt in the new variant.
     */
    public void dayMode(boolean dayMode, NavigationData navData) {
        super.setNightMode(!dayMode);
        UIManager um = UIManager.getInstance();

        m_dayMode = dayMode;
        // The sky image must load, because its height is read on the next line.
        m_sky = Images.getImage(dayMode ? "/i/sky/sky.png" : "/i/sky/sky_n.png", false);
        HIDDEN_SKY_OFFSET = um.getExtensionInt("NavComp", "HIDDEN_SKY_OFFSET") + m_sky.getHeight();

        int currentAngle = m_carIconAngle;
        // Resetting to the sentinel makes updateCarIcon see a change and reload the icon with or
        // without the night suffix for the same angle.
        m_carIconAngle = Integer.MIN_VALUE;
        updateCarIcon(currentAngle);
        if (dayMode) {
            m_noMapColor = um.getExtensionColor("SlideMap", "DAY_NO_MAP_COLOR");
            m_bgColor = um.getExtensionColor("SlideMap", "DAY_BG_COLOR");
            m_signBgColor = um.getExtensionColor("NavComp", "ROAD_SIGN_COLOR_DAY");
            m_instructionColor = um.getExtensionColor("NavComp", "INSTRUCTION_COLOR_DAY");
            m_dist2ManColor = um.getExtensionColor("NavComp", "DIST_TO_MAN_COLOR_DAY");
            m_dist2ManBgColor = um.getExtensionColor("NavComp", "DIST_TO_MAN_BG_COLOR_DAY");
            m_dist2ManStrokeColor = um.getExtensionColor("NavComp", "DIST_TO_MAN_STROKE_COLOR_DAY");
            m_maneuverIconBgColor = um.getExtensionColor("NavComp", "MANEUVER_ICON_BG_COLOR_DAY");
            m_maneuverIconStrokeColor = um.getExtensionColor("NavComp", "MANEUVER_ICON_STROKE_COLOR_DAY");
            m_separatorColor = um.getExtensionColor("NavComp", "SEPERATOR_COLOR_DAY");
            m_streetFgColor = um.getExtensionColor("NavComp", "STREET_NAME_COLOR_DAY");
            m_streetBgColor = um.getExtensionColor("NavComp", "STREET_NAME_BG_COLOR_DAY");
            m_streetBgTransparency = um.getExtensionInt("NavComp", "STREET_NAME_BG_ALPHA_DAY");
            m_streetFont = um.getExtensionFont("NavComp", "STREET_NAME_DAY");
            // The day branch reloads every sign piece, which also reverts any night images set
            // earlier.
            m_sign_middle[1] = Images.getImage("/i/nav/road_sign2.png", false);
            m_sign_left[1] = Images.getImage("/i/nav/road_sign2_left.png", false);
            m_sign_right[1] = Images.getImage("/i/nav/road_sign2_right.png", false);
            m_sign_middle[0] = Images.getImage("/i/nav/road_sign.png", false);
            m_sign_left[0] = Images.getImage("/i/nav/road_sign_left.png", false);
            m_sign_right[0] = Images.getImage("/i/nav/road_sign_right.png", false);
        } else {
            m_noMapColor = um.getExtensionColor("SlideMap", "NIGHT_NO_MAP_COLOR");
            m_bgColor = um.getExtensionColor("SlideMap", "NIGHT_BG_COLOR");
            m_signBgColor = um.getExtensionColor("NavComp", "ROAD_SIGN_COLOR_NIGHT");
            m_instructionColor = um.getExtensionColor("NavComp", "INSTRUCTION_COLOR_NIGHT");
            m_dist2ManColor = um.getExtensionColor("NavComp", "DIST_TO_MAN_COLOR_NIGHT");
            m_dist2ManBgColor = um.getExtensionColor("NavComp", "DIST_TO_MAN_BG_COLOR_NIGHT");
            m_dist2ManStrokeColor = um.getExtensionColor("NavComp", "DIST_TO_MAN_STROKE_COLOR_NIGHT");
            m_maneuverIconBgColor = um.getExtensionColor("NavComp", "MANEUVER_ICON_BG_COLOR_NIGHT");
            m_maneuverIconStrokeColor = um.getExtensionColor("NavComp", "MANEUVER_ICON_STROKE_COLOR_NIGHT");
            m_separatorColor = um.getExtensionColor("NavComp", "SEPERATOR_COLOR_NIGHT");
            m_streetFgColor = um.getExtensionColor("NavComp", "STREET_NAME_COLOR_NIGHT");
            m_streetBgColor = um.getExtensionColor("NavComp", "STREET_NAME_BG_COLOR_NIGHT");
            m_streetBgTransparency = um.getExtensionInt("NavComp", "STREET_NAME_BG_ALPHA_NIGHT");
            m_streetFont = um.getExtensionFont("NavComp", "STREET_NAME_NIGHT");

            // A night piece replaces the current piece only if it exists. Missing night art leaves
            // the existing image in place.
            Image tmpImage = Images.getImage("/i/nav/road_sign2_night.png", false);
            if (tmpImage != null) {
                m_sign_middle[1] = tmpImage;
            }
            tmpImage = Images.getImage("/i/nav/road_sign2_night_left.png", false);
            if (tmpImage != null) {
                m_sign_left[1] = tmpImage;
            }
            tmpImage = Images.getImage("/i/nav/road_sign2_night_right.png", false);
            if(tmpImage != null) {
                m_sign_right[1] = tmpImage;
            }
            tmpImage = Images.getImage("/i/nav/road_sign_night.png", false);
            if(tmpImage != null) {
                m_sign_middle[0] = tmpImage;
            }
            tmpImage = Images.getImage("/i/nav/road_sign_night_left.png", false);
            if (tmpImage != null) {
                m_sign_left[0] = tmpImage;
            }
            tmpImage = Images.getImage("/i/nav/road_sign_night_right.png", false);
            if (tmpImage != null) {
                m_sign_right[0] = tmpImage;
            }
        }
        // The strip background is baked with the old colour and alpha, so it is dropped for lazy
        // rebuild.
        m_streetBgImage = null;

        if (navData != null) {
            // 2048 is 0x800, the bit that updateManeuverIcon checks, so the icon is fetched again
            // in the day or night type.
            updateManeuverIcon(navData, 2048);
        }
    }

    /**
     * The tint image is loaded once and reused while tint stays on. tintRoadSign decides whether
     * the tint is painted under the road sign or over it.
     */
    public void setTint(boolean tint, boolean tintRoadSign) {
        if (tint) {
            if (m_tintImage == null) {
                m_tintImage = Images.getImage("/i/gui/general/popup_bg.png", false);
            }
        } else {
            m_tintImage = null;
        }

        m_tintRoadSign = tintRoadSign;
    }

    /**
     * Compares against the old bounds before super.setSize stores the new ones. Otherwise no
     * change would ever be detected.
     */
    public void setSize(Dimension dim) {
        Rectangle bnd = getBounds();

        if (dim.getHeight() != bnd.getHeight() || dim.getWidth() != bnd.getWidth()) {
            sizeChanged(dim.getWidth(), dim.getHeight());
        }
        super.setSize(dim);
    }

    /**
     * Same check-before-store pattern as setSize, for height only.
     */
    public void setHeight(int h) {
        if (getHeight() != h) {
            heightChanged(h);
        }
        super.setHeight(h);
    }

    /**
     * Same check-before-store pattern as setSize, for width only.
     */
    public void setWidth(int w) {
        if (getWidth() != w) {
            widthChanged(w);
        }
        super.setWidth(w);
    }

    /**
     * Example: portrait width 480 with ROAD_SIGN_SIDE_MARGIN 10 gives a sign width of 460, and
     * caps of 12 and 12 leave 436 for content. m_reset makes the next updateData re-split the
     * instruction against the new content width.
     */
    public void sizeChanged(int newWidth, int newHeight) {
        m_reset = true;
        // Forces updateHeaderOffset to restore the base tilt and recompute the offset on the next
        // paint.
        m_headerOffset = -1;
        m_streetBgImage = null;

        if (m_owner.isPortraitDisplay()) {
            m_roadSignWidth = newWidth - ROAD_SIGN_SIDE_MARGIN * 2;
        } else {
            m_roadSignWidth = newWidth - ((ROAD_SIGN_SIDE_MARGIN_LANDSCAPE) * 2 + ROAD_SIGN_SIDE_MARGIN_LANDSCAPE_LEFT_GAP) - m_titleRightMarginW;
        }

        m_roadSignContentWidth = m_roadSignWidth - m_sign_left_width - m_sign_right_width;
        // Orientation here comes from the new dimensions rather than from the owner, so a 800x480
        // size uses the landscape street margin.
        m_streetNameMargin = (newWidth < newHeight) ? STREET_NAME_SIDE_MARGIN : STREET_NAME_SIDE_MARGIN_LANDSCAPE;
        m_streetNameStrWidth = -1;
        updatePaneMargins();
        repaint();
    }

    protected void heightChanged(int newHeight) {
        repaint();
    }

    /**
     * Recomputes the sign widths like sizeChanged, but does not reset data flags, header offset or
     * the street clip.
     */
    protected void widthChanged(int newWidth) {
        m_streetBgImage = null;

        if (m_owner.isPortraitDisplay()) {
            m_roadSignWidth = newWidth - ROAD_SIGN_SIDE_MARGIN * 2;
        } else {
            m_roadSignWidth = newWidth - ((ROAD_SIGN_SIDE_MARGIN_LANDSCAPE) * 2 + ROAD_SIGN_SIDE_MARGIN_LANDSCAPE_LEFT_GAP) - m_titleRightMarginW;
        }

        m_roadSignContentWidth = m_roadSignWidth - m_sign_left_width - m_sign_right_width;
        repaint();
    }

    /**
     * Call this before painting. The paint methods draw only what this method cached.
     */
    public void updateData(NavigationData navData) {
        if (m_mode != navData.getMode()) {
            m_mode = navData.getMode();
            // A mode switch resets the engine data's change flags with true before they are read
            // below.
            navData.resetDataChanges(true);
        }

        int flags = navData.getDataChanges();
        if (m_reset) {
            // 0xFFFFF sets every bit the update methods test (0x2, 0x4, 0x20, 0x800, 0x1000), so a
            // resize refreshes everything.
            flags = 0xFFFFF;
            m_reset = false;
        }

        // The shield and maneuver icon must update before updateInstruction, because their widths
        // set the text margins.
        updateShield(navData, flags);
        updateManeuverIcon(navData, flags);
        updateInstruction(navData, flags);
        updateDist2Man(navData, flags);
        updateStreetName(navData, flags);

        // Called every time, but the icon image reloads only when the engine's car angle differs
        // from the last one.
        updateCarIcon(m_navEngine.m_carAngle);

        // Tint follows location availability and is always painted under the sign here.
        setTint(navData.m_locationUnavailable,false);
        if (m_safetyCarsBar != null) {
          // Simulated data takes priority over the route's real safety-car info when simulation is
          // on.
          SafetyCarsInfo info = AppSettings.V_SimulateScouts ?
                AppSettings.V_simulatedScoutsInfo : m_navEngine.m_navRoute.m_safetyCarsInfo;
          m_safetyCarsBar.updateData(info, false);
        }
    }

    /**
     * Lost location always shows "?", whatever the flags. Otherwise bit 0x20 triggers an update,
     * and a negative distance shows "---" with no units.
     */
    void updateDist2Man(NavigationData navData, int flags) {
        if (navData.m_locationUnavailable) {
            setDist2ManStr("?",
                            null);
        } else if ((flags & 0x20) != 0) {
            int dist2Man = navData.getDistanceToManeuver();

            if (dist2Man < 0) {
                setDist2ManStr(
                        "---",
                        null);
            } else {
                setDist2ManStr(
                        GuiUtil.convertDistance(AppSettings.isMetricUnits(), dist2Man, (byte) 0,'\0',false),
                        GuiUtil.getDistanceUnits(AppSettings.isMetricUnits(), dist2Man, (byte) 1));
            }
        }
    }

    public void setDist2ManStr(String dist2ManStr,
                               String dist2ManUnitsStr) {
        // Bidi conversion happens before measuring, so the cached width matches the string that is
        // drawn.
        m_dist2ManStr = BidiAlgorithm.convertString(dist2ManStr);
        m_dist2ManWidth = m_dist2ManFont.stringWidth(m_dist2ManStr);
        m_dist2ManUnitsStr = BidiAlgorithm.convertString(dist2ManUnitsStr);
        // With no units the width becomes 0. The paint code also sets the spacing to 0 in that
        // case, so the number stays centred on its own.
        if (m_dist2ManUnitsStr != null) {
            m_dist2ManUntisWidth = m_dist2ManUnitsFont.stringWidth(m_dist2ManUnitsStr);
        } else {
            m_dist2ManUntisWidth = 0;
        }
    }

    /**
     * Runs on bit 4. A blank name falls back to translated text, and the name is set to null only
     * when that fallback is blank too, which hides the strip.
     */
    private void updateStreetName(NavigationData navData, int flags){
        if ((flags & 4) != 0) {
            m_streetNameStr = navData.getStreetName();
            // an empty street name falls back to a default text
            if ((m_streetNameStr == null) || (m_streetNameStr.trim().length() == 0)) {
                m_streetNameStr = Translator.getText(1233);
            }

            if ((m_streetNameStr != null) && (m_streetNameStr.trim().length() == 0)) {
                m_streetNameStr = null;
            }
           // The raw copy and the -1 width are updated only for a non-null name, so the next paint
           // re-clips from the new raw text.
           if (m_streetNameStr != null) {
              m_streetNameRaw = m_streetNameStr;
              m_streetNameStrWidth = -1;
           }
        }
    }

    /**
     * Example: width 480, opener width 60, street margin 20, no UGC gives right margin max(60, 20)
     * = 60 and an available width of 480 - 60 - 20 = 400.
     */
    private void clipStreetName() {
        int screenWidth = getWidth();
        int rightMargin;
        if (m_carouselOpenerSize.getWidth() > m_streetNameMargin) {
            rightMargin = m_carouselOpenerSize.getWidth();
        } else {
            rightMargin = m_streetNameMargin;
        }

        String clippedName;
        // When the UGC button is wider than the street margin, the button width replaces the left
        // margin.
        if (AppSettings.V_hasUgc && m_streetNameMargin < m_ugcButtonWidth) {
            clippedName = clipText(m_streetNameRaw, m_streetFont, screenWidth - rightMargin - m_ugcButtonWidth);
        } else {
            clippedName = clipText(m_streetNameRaw, m_streetFont, screenWidth - rightMargin - m_streetNameMargin);
        }
        // Clipping works on the logical text, then the result is converted for display and
        // measured so paint can centre it.
        m_streetNameStr = BidiAlgorithm.convertString(clippedName);

        m_streetNameStrWidth = m_streetFont.stringWidth(m_streetNameStr);
    }

    /**
     * Runs on bit 2. Example (portrait): content width 436, street side margin 8, shield 40 with
     * SHIELD_MARGIN 4 gives left 56, right 8 and text width 372. The midpoint is then 12 + 56 +
     * 186 = 254.
     */
    private void updateInstruction(NavigationData navData, int flags){
        if ((flags & 2) != 0) {
            String instText = navData.getInstructionText();

            if (instText == null || instText.length() <= 0) {
                instText = Translator.getText(1233);
            }

            // In portrait the shield sits left of the text. In landscape the shield moves right
            // and the maneuver icon plus separator take the left side.
            int leftMargin = ROAD_SIGN_STREET_SIDE_MARGIN;
            int rightMargin = ROAD_SIGN_STREET_SIDE_MARGIN;
            if ( m_owner.isPortraitDisplay()) {
                if (m_shield != null) {
                    leftMargin += m_shield.getWidth()+SHIELD_MARGIN*2;
                }
            } else {
                if (m_shield != null) {
                    rightMargin += m_shield.getWidth()+SHIELD_MARGIN_LANDSCAPE*2;
                }
                if (m_maneuverIcon != null) {
                    leftMargin += m_maneuverIcon.getWidth()+SEPARATOR_WIDTH;
                }
            }
            m_instructionTextWidth = m_roadSignContentWidth - leftMargin - rightMargin;

            m_instructionLines.setBuff(instText);
            // Splits into at most two lines of m_instructionTextWidth. The resulting m_lnCount
            // chooses the one- or two-line sign layout.
            GuiUtil.splitText(m_instructionLines, m_instructionFont, 2, m_instructionTextWidth);
            m_instructionStrPosX = m_sign_left_width + leftMargin + m_instructionTextWidth/2;
        }
    }

    /**
     * Text is returned unchanged if it fits or width is not positive, so empty text never reaches
     * substring. Example: width 50, "..." 9 px, 10 px per character: the prefix grows to 5
     * characters (59 px), then 4 characters plus "..." (49 px) are kept.
     */
    private String clipText(String text, Font font, int width){
        int txtW = font.stringWidth(text);
        if (txtW > width && width > 0){
            String points = "...";
            int index = 1;
            String tmp = text.substring(0, index);
            int pointsW = font.stringWidth(points);
            // The loop also stops when index reaches the text length, so the prefix never exceeds
            // the string.
            while(font.stringWidth(tmp) + pointsW < width){
                index++;
                if (index >= text.length()){
                    break;
                }
                tmp = text.substring(0, index);
            }
            tmp = text.substring(0, index - 1) + points;
            text = tmp;
        }
        return text;
    }

    /**
     * Bit 0x1000 replaces the shield, which may become null. paint and updateInstruction treat
     * null as no shield.
     */
    private void updateShield(NavigationData navData, int flags) {
        if ((flags & 0x1000) != 0) {
           m_shield = navData.getInstructionShield();
        }
    }

    /**
     * Bit 0x800 refreshes the icon. Code -1 clears it, and the day or night type picks the icon
     * variant.
     */
    private void updateManeuverIcon(NavigationData navData, int flags) {
        if ((flags & 0x800) != 0 && navData != null) {
            int code = navData.getInstIconCode();

            if (code != -1) {
                m_maneuverIcon =
                        m_app.getInstructionIcon(
                        code,
                        null,
                        m_dayMode ? MANEUVER_ICON_DAY_TYPE : MANEUVER_ICON_NIGHT_TYPE);
            } else {
                m_maneuverIcon = null;
            }
        }
    }

    /**
     * The map component paints first. The clip is saved so it can be restored after the overlay's
     * clip changes, and the overlay is drawn only in modes 0 and 3.
     */
    public void paint(Graphics g) {
        super.paint(g);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        switch (m_mode) {
            case 0:
            case 3:
                paintNavigationMode(g,clipX, clipY, clipW, clipH);
                break;
           default:
                break;
        }
        g.setClip(clipX,clipY, clipW, clipH);
    }

    public void paintNavigationMode(Graphics g,int clipX, int clipY, int clipW, int clipH) {

        // Runs every frame, so header or notification changes move the sign and tilt before
        // anything is drawn.
        updateHeaderOffset(false);

        if(!m_rendererIsReady){
            g.setColor(m_noMapColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }  

        int mapH = getHeight();
        int gap = getHeight() - mapH;
        if(gap > 0) {
            g.setColor(m_bgColor);
            g.fillRect(0, getHeight() - gap, getWidth(), gap);
        }

        // The engine draws the map before the overlays, which then paint over it.
        m_navEngine.drawNavigationMap(g, 0, 0);

        if (m_3dMode) {
            paintSky(g);
        }

        paintCar(g);

        // The strip is at least STREET_NAME_HEIGHT tall even with a smaller font.
        int streetNameH = Math.max(m_streetFont.getHeight(), STREET_NAME_HEIGHT);

        if (m_streetNameStr != null) {
            if (m_streetNameStrWidth <= 0) {
                clipStreetName();
            }

            if (m_streetBgImage == null) {
                // The background spans the full width once. Each frame it is clipped to the text
                // width plus padding on both sides.
                m_streetBgImage = TMLookAndFeel.createBgImage(getWidth(), streetNameH, m_streetBgColor, 0, -m_streetBgTransparency, 2);
            }

            int yPos = mapH - streetNameH;
            if (yPos > 0){
                int xPos = (getWidth() - m_streetNameStrWidth) / 2;
                if (AppSettings.V_hasUgc && xPos < m_ugcButtonWidth) {
                    xPos = m_ugcButtonWidth;
                }
                g.clipRect(xPos - STREET_NAME_BG_PADDING, yPos, m_streetNameStrWidth + 2 * STREET_NAME_BG_PADDING, m_streetBgImage.getHeight());
                g.drawImage(m_streetBgImage, xPos - STREET_NAME_BG_PADDING, yPos);

                g.setColor(m_streetFgColor);
                g.setFont(m_streetFont);
                // The text is centred vertically in the strip. Example: mapH 800, strip 40, font
                // 30 gives yPos 760 and text y (800 + 760 - 30) / 2 = 765.
                g.drawString(m_streetNameStr, xPos, (mapH + yPos - m_streetFont.getHeight()) >> 1);

                g.setClip(clipX,clipY, clipW, clipH);
            }
        }

        // displays Safety Cars Bar
        boolean skippedSafetyCarsBarPaint = false;
        if ((m_safetyCarsBar != null) && m_isNeedToDisplaySafetyCarsBar) {
            // The bar is placed below the sign bottom recorded by the previous sign paint, so
            // before the first one it is skipped and a repaint is requested at the end.
            if (m_roadSignBottomY == 0) {
                skippedSafetyCarsBarPaint = true;
            } else {

                // compact mode
                int bottomOffset = m_carouselOpenerSize.getHeight();
                // Example: height 800, sign bottom 200, opener 60, expanded bar 600 leaves -60,
                // which is under 2, so compact mode is chosen.
                int expandedMargins = (getHeight() - m_roadSignBottomY - bottomOffset - m_safetyCarsBar.m_expandedHeight);
                m_safetyCarsBar.setCompactMode(expandedMargins < 2, false);

                int margins = (getHeight() - m_roadSignBottomY - bottomOffset - m_safetyCarsBar.getHeight());

                // The bar is drawn only if at least 2 px remain. It is centred in that gap
                // vertically and flush with the right edge.
                if (margins >= 2) {
                   m_safetyCarsBar.setY(m_roadSignBottomY + (margins / 2));
                   m_safetyCarsBar.setX(getWidth() - m_safetyCarsBar.getWidth());
                   m_safetyCarsBar.paintComponent(g);
                }
            }
        }

        // Without tintRoadSign, the tint goes on before the sign so the sign stays untinted.
        if (m_tintImage != null && !m_tintRoadSign) {
            paintTint(g);
        }
        if(!m_owner.isPortraitDisplay()) {
            paintRoadSignW(g, clipX, clipY, clipW, clipH);
        } else {
            paintRoadSign(g, clipX, clipY, clipW, clipH);
        }
        if (m_tintImage != null && m_tintRoadSign) {
            paintTint(g);
        }

        if(skippedSafetyCarsBarPaint) repaint();
    }

    private void paintSky(Graphics g) {
        if (m_sky != null) {
            int heading = m_navEngine.m_mapHeading;
            int skyWidth = m_sky.getWidth();
            int skyH = m_navEngine.getSkyHeight();
            int yPos = skyH - HIDDEN_SKY_OFFSET;

            if (heading < skyWidth) {
                int xPos = 0 - heading;
                g.drawImage(m_sky, xPos, yPos);
            }

            for (int i = 1; ; i++) {
                int xPos = i * skyWidth - heading;

                if (xPos >= getWidth()) {
                    break;
                }

                g.drawImage(m_sky, xPos, yPos);
            }
        }
    }

    private void paintCar(Graphics g) {
        if (m_carIcon != null) {
            int xPos = m_navEngine.m_carPosX;
            int yPos = m_navEngine.m_carPosY;

            if (xPos != -1 && yPos != -1) {
                g.drawImage(m_carIcon, xPos - m_carIcon.getWidth() / 2, yPos - m_carIcon.getHeight() / 2);
            }
        }
    }

    private void updateCarIcon(int angle) {
        if (m_carIconAngle != angle) {
            m_carIconName = new StringBuffer();
            m_carIconName.append("/i/nav/car/");
            int absAngle = 90 - Math.abs(angle);
            int candidateIndex = 0;
            for (int i = 0; i < m_carTestAngles.length; ++i) {
                candidateIndex = i;
                if (absAngle > m_carTestAngles[i]) {
                    break;
                }
            }

            m_carIconName.append(m_carAngles[candidateIndex]);
            
            if (!m_dayMode) {
                m_carIconName.append('n');
            }

            if (candidateIndex > 0) {
                m_carIconName.append(angle > 0 ? 'r' : 'l');
            }

            m_carIconName.append(".png");
            m_carIconAngle = angle;
            if (angle != Integer.MIN_VALUE) {
                m_carIcon = Images.getImage(m_carIconName.toString(), true);
            }
        }
    }

    /**
     * Landscape always uses the one-line sign pieces. A maneuver box of 120% of m_maneuver's width
     * (50 px gives 60) sits left of a separator, and the distance label straddles the sign's
     * bottom edge.
     */
    private void paintRoadSignW(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
        int transX = ROAD_SIGN_SIDE_MARGIN_LANDSCAPE + ROAD_SIGN_SIDE_MARGIN_LANDSCAPE_LEFT_GAP;
        int transY = Math.max(m_carouselOffset, m_headerOffset) + ROAD_SIGN_TOP_MARGIN;
        // Stored as an absolute Y for updatePaneMargins.
        m_instructionTopY = getY() + transY;
        g.translate(transX, transY);

        Image sign_mid = m_sign_middle[0];
        Image sign_left = m_sign_left[0];
        Image sign_right = m_sign_right[0];

    	int sign_mid_width = sign_mid.getWidth();        
    	int width = m_roadSignWidth;
        int height = sign_mid.getHeight();

        int innerWidth = width - ROAD_SIGN_IMAGE_SIDE_GAP * 2;
        int innerHeight = height - (ROAD_SIGN_IMAGE_TOP_GAP + ROAD_SIGN_IMAGE_BOTTOM_GAP);

        g.setColor(m_signBgColor);
        g.fillRect(ROAD_SIGN_IMAGE_SIDE_GAP, ROAD_SIGN_IMAGE_TOP_GAP, innerWidth, innerHeight);

        int maneuverBoxW = m_maneuver.getWidth() * 120 / 100;
        int xPos = ROAD_SIGN_IMAGE_SIDE_GAP + maneuverBoxW;
        g.setColor(m_separatorColor);
        g.fillRect(xPos, ROAD_SIGN_IMAGE_TOP_GAP, SEPARATOR_WIDTH, innerHeight);

        g.drawImage(sign_left, 0, 0);
        g.drawImage(sign_right, width - m_sign_right_width, 0 );

        // Clips to the span between the caps so the last repeated middle tile cannot cover the
        // right cap.
        g.clipRect(m_sign_left_width, 0, width - m_sign_left_width - m_sign_right_width, height);

        for (int x = m_sign_left_width; x < width - m_sign_right_width; x += sign_mid_width) {
            g.drawImage(sign_mid, x, 0);
        }

        // Example: height 100, transY 60, bottom gap 12, FRAME_WIDTH 2 gives 160 for the
        // instruction bottom and 160 - (12 - 2) = 150 for the sign bottom.
        m_instructionBottomY = m_roadSignBottomY = sign_mid.getHeight() + transY;
        m_roadSignBottomY -= ROAD_SIGN_IMAGE_BOTTOM_GAP - FRAME_WIDTH;
        g.setColor(m_instructionColor);
        m_instructionLines.reset();
        // Chooses the vertical start for one or two lines computed by calcInstructionTopPos.
        int index = (m_instructionLines.m_lnCount == 1) ? 0 : 1;
        int yPos = INSTRUCTION_TOP_POS_LANDSCAPE[index];
        
        while (m_instructionLines.haveMoreLines()) {
            m_instructionLines.drawNext(g,
                    m_instructionFont,
                    m_instructionStrPosX,
                    yPos,
                    1);
            yPos += m_instructionFont.getHeight();
        }
        // setClip works in translated coordinates, so translation is removed to restore the screen
        // clip and then applied again.
        g.translate(-transX, -transY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(transX, transY);

        int yPos1 = ROAD_SIGN_IMAGE_TOP_GAP;
        if (m_maneuverIcon != null) {
            xPos = ROAD_SIGN_IMAGE_SIDE_GAP + (maneuverBoxW - m_maneuverIcon.getWidth()) / 2;
            g.drawImage(m_maneuverIcon, xPos, MANEUVER_ICON_TOP_MARGIN_L + yPos1);
        }
        if (m_shield != null) {
            yPos1 = ROAD_SIGN_IMAGE_TOP_GAP + (innerHeight - m_shield.getHeight()) / 2;
            xPos = width - ROAD_SIGN_IMAGE_SIDE_GAP - SHIELD_MARGIN_LANDSCAPE - m_shield.getWidth();
            g.drawImage(m_shield, xPos, yPos1);

        }
        g.translate(-transX, -transY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(transX, transY);

        // The label starts left of the sign's inner edge and is widened by the same inset on both
        // sides. It is never narrower than the maneuver box.
        xPos = ROAD_SIGN_IMAGE_SIDE_GAP - ROAD_SIGN_SIDE_MARGIN_LANDSCAPE;
        int dist2ManBoxWidth =
                Math.max(maneuverBoxW, m_dist2ManWidth) + (ROAD_SIGN_SIDE_MARGIN_LANDSCAPE - ROAD_SIGN_IMAGE_SIDE_GAP) * 2;

        int dist2man_midW = m_dist2man_mid.getWidth();
        int dist2man_rightW = m_dist2man_right.getWidth();
        int dist2man_LeftW = m_dist2man_left.getWidth();
        int dist2ManBoxHeight = m_dist2man_mid.getHeight();

        // The label's vertical centre sits on the inner bottom edge of the sign.
        yPos1 = height - ROAD_SIGN_IMAGE_BOTTOM_GAP - dist2ManBoxHeight / 2;

        // distance label background
        g.drawImage(m_dist2man_left, xPos, yPos1);
        g.drawImage(m_dist2man_right, xPos + dist2ManBoxWidth - dist2man_rightW, yPos1);

        for (int x = xPos + dist2man_LeftW; x < xPos + dist2ManBoxWidth - dist2man_rightW; x += dist2man_midW) {
            // The last middle tile is aligned against the right cap instead of overrunning it.
            if (x + dist2man_midW < (xPos + dist2ManBoxWidth - dist2man_rightW)) {
                g.drawImage(m_dist2man_mid, x, yPos1);
            } else {
                g.drawImage(m_dist2man_mid, xPos + dist2ManBoxWidth - dist2man_rightW - dist2man_midW, yPos1);
            }
        }

        // The label can reach lower than the sign, so the instruction bottom takes the larger
        // value before the margins are updated.
        m_instructionBottomY = Math.max(m_instructionBottomY, m_dist2man_mid.getHeight() + yPos1 + transY);
        updatePaneMargins();

        int fontH = m_dist2ManFont.getHeight();
        // The text is centred in the label by half the height difference between label and font.
        yPos1 += Math.abs(dist2ManBoxHeight - fontH) / 2;

        g.clipRect(FRAME_WIDTH + xPos, yPos1, dist2ManBoxWidth - FRAME_WIDTH * 2, fontH);
        g.setColor(m_dist2ManColor);

        int dataY = yPos1;
        // Example: data baseline 30 and units baseline 14 drop the units 16 px, so both strings
        // share a baseline.
        int unitsY = dataY + (m_dist2ManFont.getBaseline() - m_dist2ManUnitsFont.getBaseline());
        int unitsSpacing = (m_dist2ManUnitsStr == null) ? 0 : DIST_TO_MAN_UNITS_SPACING;
        // The number, spacing and units are centred as one run within the label width.
        xPos += (dist2ManBoxWidth - (m_dist2ManWidth + m_dist2ManUntisWidth + unitsSpacing)) / 2;

        paintDataAndUnits( g, xPos, dataY, m_dist2ManFont, m_dist2ManStr, m_dist2ManWidth, unitsY, m_dist2ManUnitsFont, m_dist2ManUnitsStr, m_dist2ManUntisWidth, unitsSpacing);

        g.translate(-transX, -transY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * In right-to-left layouts the units are drawn before the number. Spacing goes between the two
     * only when a units string exists. Returns the x just past the last string.
     */
    private int paintDataAndUnits( Graphics g,
                                  int xPos,
                                  int dataY,
                                  Font dataFont,
                                  String dataStr,
                                  int dataLen,
                                  int unitsY,
                                  Font	unitsFont,
                                  String unitsStr,
                                  int unitsLen,
                                  int unitsSpacing ) {
								  
        if (m_rtl) {
            if( unitsStr != null ) {
                g.setFont(unitsFont);
                g.drawString(unitsStr, xPos, unitsY);
                xPos += unitsLen + unitsSpacing;
            }
            g.setFont( dataFont );
            g.drawString(dataStr, xPos, dataY);
            xPos += dataLen;
        } else {
            g.setFont(dataFont);
            g.drawString(dataStr, xPos, dataY);
            xPos += dataLen;

            if(unitsStr != null) {
                xPos += unitsSpacing;
                g.setFont(unitsFont);
                g.drawString(unitsStr,xPos, unitsY);
                xPos += unitsLen;
            }
        }			   
	  
		return xPos;
 	}

    /**
     * Portrait layout: the line count (index) picks the sign image, bottom gap, text top and frame
     * offset together. The maneuver frame is centred under the text, with the distance box to its
     * left.
     */
    private void paintRoadSign(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
        int transX = ROAD_SIGN_SIDE_MARGIN;
        int transY = Math.max(m_carouselOffset, m_headerOffset) + ROAD_SIGN_TOP_MARGIN;
        m_instructionTopY = getY() + transY;

        g.translate(transX, transY);

        int index = (m_instructionLines.m_lnCount == 1) ? 0 : 1;
        Image sign_mid = m_sign_middle[index];
        Image sign_left = m_sign_left[index];
        Image sign_right = m_sign_right[index];

        int sign_mid_width = sign_mid.getWidth();        
        int width = m_roadSignWidth;
        int height = sign_mid.getHeight();
        int roadSignImageBottomGap = (m_instructionLines.m_lnCount == 1) ? ROAD_SIGN_IMAGE_BOTTOM_GAP : ROAD_SIGN2_IMAGE_BOTTOM_GAP;

        int innerWidth = width - ROAD_SIGN_IMAGE_SIDE_GAP * 2;
        int innerHeight = height - (ROAD_SIGN_IMAGE_TOP_GAP + roadSignImageBottomGap);

        g.setColor(m_signBgColor);
        g.fillRect(ROAD_SIGN_IMAGE_SIDE_GAP, ROAD_SIGN_IMAGE_TOP_GAP, innerWidth, innerHeight);

        g.drawImage(sign_left, 0, 0);
        g.drawImage(sign_right, width - m_sign_right_width, 0 );

        g.clipRect(m_sign_left_width, 0, width - m_sign_left_width - m_sign_right_width, height);

        for (int x = m_sign_left_width; x < width - m_sign_right_width; x += sign_mid_width) {
            g.drawImage(sign_mid, x, 0);
        }

        m_instructionBottomY = m_roadSignBottomY = sign_mid.getHeight() + transY;
        // Subtracting (gap - FRAME_WIDTH) removes the image's bottom gap but keeps one frame
        // width.
        m_roadSignBottomY -= roadSignImageBottomGap - FRAME_WIDTH;

        if (m_shield != null) {
             // The shield is drawn at the top left inside the sign, matching the left margin
             // reserved in updateInstruction.
             int yShieldPos = ROAD_SIGN_IMAGE_TOP_GAP + SHIELD_MARGIN;
             int xShieldPos = ROAD_SIGN_IMAGE_SIDE_GAP + SHIELD_MARGIN;
             g.drawImage(m_shield, xShieldPos, yShieldPos);
        }
        g.setColor(m_instructionColor);
        m_instructionLines.reset();

        int yPos = INSTRUCTION_TOP_POS[index];

        while (m_instructionLines.haveMoreLines()) {
            m_instructionLines.drawNext(g,
                    m_instructionFont,
                    m_instructionStrPosX,
                    yPos,
                    1);
            yPos += m_instructionFont.getHeight();
        }
        g.translate(-transX, -transY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(transX, transY);

        int manIconH = m_maneuver.getHeight();
        int manIconW = m_maneuver.getWidth();
        yPos = DIST_TO_MAN_OFFSET_FROM_TOP[index];

        // Example: width 460 and icon 64 give 198 as the icon's left x. The stroke rectangle
        // begins FRAME_WIDTH further left.
        int xPos = (width - manIconW) / 2;
        g.setColor(m_maneuverIconStrokeColor);

        int frameHeight = manIconH + FRAME_WIDTH * 2;
        g.fillRect(xPos - FRAME_WIDTH, yPos, FRAME_WIDTH * 2 + manIconW, frameHeight);

        // Includes the frame in the recorded bottom so the pane margin clears it.
        m_instructionBottomY = Math.max(m_instructionBottomY, yPos + frameHeight + transY);
        updatePaneMargins();

        g.setColor(m_maneuverIconBgColor);
        g.fillRect(xPos, FRAME_WIDTH + yPos, manIconW, manIconH);

        if (m_maneuverIcon != null) {
            g.drawImage(m_maneuverIcon, MANEUVER_ICON_MARGIN[0] + xPos, MANEUVER_ICON_MARGIN[1] + yPos);
        }

        int dist2ManBoxWidth = DIST_TO_MAN_WIDTH + FRAME_WIDTH * 2;
        int dist2ManBoxHeight = m_dist2ManFont.getHeight() + DIST_TO_MAN_PADDING_TOP + DIST_TO_MAN_PADDING_BOTTOM + FRAME_WIDTH * 2;
        // Example: DIST_TO_MAN_WIDTH 100 with FRAME_WIDTH 2 gives a 104 px box, and a 6 px gap
        // moves x from 198 to 88.
        xPos -= (DIST_TO_MAN_AND_ICON_GAP + dist2ManBoxWidth);

        g.setColor(m_dist2ManStrokeColor);
        g.fillRect(xPos, yPos, dist2ManBoxWidth, dist2ManBoxHeight);

        g.setColor(m_dist2ManBgColor);
        g.fillRect(FRAME_WIDTH + xPos, FRAME_WIDTH + yPos, dist2ManBoxWidth - FRAME_WIDTH * 2, dist2ManBoxHeight - FRAME_WIDTH * 2);

        yPos = yPos + (FRAME_WIDTH + DIST_TO_MAN_PADDING_TOP);
        // The clip keeps long distance strings inside the inner box.
        g.clipRect(FRAME_WIDTH + xPos, yPos, dist2ManBoxWidth - FRAME_WIDTH * 2, m_dist2ManFont.getHeight());
        g.setColor(m_dist2ManColor);

        int dataY = yPos;
        int unitsY = dataY + (m_dist2ManFont.getBaseline() - m_dist2ManUnitsFont.getBaseline());
        int unitsSpacing = (m_dist2ManUnitsStr == null) ? 0 : DIST_TO_MAN_UNITS_SPACING;
        xPos += (dist2ManBoxWidth - (m_dist2ManWidth + m_dist2ManUntisWidth + unitsSpacing)) / 2;

        paintDataAndUnits( g, xPos, dataY, m_dist2ManFont, m_dist2ManStr, m_dist2ManWidth, unitsY, m_dist2ManUnitsFont, m_dist2ManUnitsStr, m_dist2ManUntisWidth, unitsSpacing);

        g.translate(-transX, -transY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Tiles the tint image from the top-left corner over the whole component, so partial tiles can
     * extend past the right and bottom edges.
     */
    private void paintTint(Graphics g) {
        int tintImageW = m_tintImage.getWidth();
        int tintImageH = m_tintImage.getHeight();
        int getW = getWidth();
        int getH = getHeight();

        for (int j = 0; j < getH; j += tintImageH) {
            for (int i = 0; i < getW; i += tintImageW) {
                g.drawImage(m_tintImage, i, j);
            }
        }
    }

     /**
      * Closing the carousel removes its offset and tilt.
      */
     public void carouselClosed() {
        resetCarouselOffset();
    }

    /**
     * Example: y 90 with overlap 10 gives an offset of 80, and from 0 the tilt is changed by the
     * raw difference of 80, without TILT_FACTOR.
     */
    public void carouselMoved(int y) {
        int i = y - CAROUSEL_OVERLAP;
        if (i < 0){
            i = 0;
        }
        if (m_carouselOffset != i) {
            m_navEngine.view3DTilt(i - m_carouselOffset);
            m_carouselOffset = i;
            updatePaneMargins();
            repaint();
        }
    }

    public void carouselOpened(){}


    /**
     * Only anchor 0 widgets affect the carousel offset, matching widgetEntering.
     */
    public void widgetClosed(Widget w){
        if (w.getValidAnchor() == 0){
            resetCarouselOffset();
        }
    }

    public void widgetEntering(Widget w){
        if (w.getValidAnchor() == 0){
            // The widget's bottom edge becomes the offset, and the tilt moves by the change.
            int widgetY = w.getY() + w.getHeight();
            if (m_carouselOffset != widgetY){
                m_navEngine.view3DTilt(widgetY - m_carouselOffset);
                m_carouselOffset = widgetY;
                repaint();
            }
        }
    }

    public void widgetOpened(Widget w){
    }

    /**
     * Both background hooks paint nothing, so the inherited style background is not drawn over the
     * map.
     */
    public void paintBackground(Graphics g) {
    }

    public void paintBackgrounds(Graphics g) {
    }
    
    /**
     * Centres one and two instruction lines in the space available. If they don't fit, the theme's
     * original values are used. Portrait example: frame offset 90, top gap 10 leaves 80, so one
     * line of 30 starts at 35 and two lines start at 20.
     */
    private void calcInstructionTopPos() {
        UIManager ui = UIManager.getInstance();
        int[] LineH = new int[]{m_instructionFont.getHeight(), m_instructionFont.getHeight() * 2};
        int i;

        for (i = 0; i < 2; i++) {
            int SignH;

            SignH = DIST_TO_MAN_OFFSET_FROM_TOP[i] - ROAD_SIGN_IMAGE_TOP_GAP;

            if (SignH > LineH[i]) {
                INSTRUCTION_TOP_POS[i] = (SignH - LineH[i]) / 2 + ROAD_SIGN_IMAGE_TOP_GAP;
            } else {
                INSTRUCTION_TOP_POS[i] = ui.getExtensionIntArr("NavComp", "INSTRUCTION_TOP_POS")[i];
            }
        }

        int SignH;
        // In landscape the available height is the one-line sign minus its shadow, and the result
        // is measured from the sign's top.
        SignH = m_sign_middle[0].getHeight() - SIGN_SHADOW_H;
        for (i = 0; i < 2; i++) {
            if (SignH > LineH[i]) {
                INSTRUCTION_TOP_POS_LANDSCAPE[i] = (SignH - LineH[i]) / 2;
            } else {
                INSTRUCTION_TOP_POS_LANDSCAPE[i] =
                        ui.getExtensionIntArr("NavComp", "INSTRUCTION_TOP_POS_LANDSCAPE")[i];
            }
        }
    }

    /**
     * The action command, if any, fires after normal pointer handling.
     */
    public void pointerReleased(int x, int y) {
    	super.pointerReleased(x, y);
        if (m_owner != null && m_actionCommand != null) {        	
            m_owner.actionPerformed(new ActionEvent(m_actionCommand));
        }
    }

    /**
     * Returns the absolute Y of the distance box's bottom, with the same arithmetic the paint
     * methods use. It calls updateHeaderOffset first, which can change the engine tilt.
     */
    public int calculateLeftSignBottomY() {
        boolean isPortrait = m_owner.isPortraitDisplay();
        updateHeaderOffset(false);

        int transY = Math.max(m_carouselOffset, m_headerOffset) + ROAD_SIGN_TOP_MARGIN;
        int y = getY() + transY;

        if (isPortrait) {
            int i = (m_instructionLines.m_lnCount == 1) ? 0 : 1;
            y += DIST_TO_MAN_OFFSET_FROM_TOP[i] + m_dist2ManFont.getHeight() + DIST_TO_MAN_PADDING_TOP + DIST_TO_MAN_PADDING_BOTTOM + FRAME_WIDTH * 2;
        } else {
           // -h/2 + h leaves half the label's height below the inner bottom edge of the sign.
           y += m_sign_middle[0].getHeight() - ROAD_SIGN_IMAGE_BOTTOM_GAP - m_dist2man_mid.getHeight() / 2 + m_dist2man_mid.getHeight();
        }

        return y;
    }

    /**
     * Stops the no-map fill, changes the style's background type, and removes the pointer-release
     * command.
     */
    public void rendererIsReady(){
        m_rendererIsReady = true;
        getStyle().setBackgroundType((byte) 10);
        setActionCommand(null);
    }

    /**
     * Safety cars bar
     */
    static class SafetyCarsBar extends Container {

        private TMLabel m_icon;
        private TMLabel m_number;
        private TMLabel m_direction;
        private TMLabel m_distance;
        private TMLabel m_distanceUnits;

        private boolean m_compactMode;
        int m_expandedHeight;
        private int m_compactHeight;

        private SafetyCarsInfo m_info = new SafetyCarsInfo();

        public SafetyCarsBar() {
            super(new ExBoxLayout(new BoxLayout(BoxLayout.Y_AXIS), ExBoxLayout.ALIGNMENT_VERTICAL));
            // The provider setting must be numeric, or parseInt throws. The value 222 selects
            // separate UIIDs and a separate icon folder.
            if (Integer.parseInt(AppSettings.V_currentSafetyCarsProvider) == 222) {
                createCoyoteSafetyCarsBar();
            } else {
                 createDefaultSafetyCarsBar();
            }
            // A forced expanded pass fills the labels and records m_expandedHeight before any real
            // data arrives.
            setCompactMode(false, true);
        }

        private void createDefaultSafetyCarsBar() {
            setUIID("SafetyCarsBarContainer");
            m_compactMode = false;
            m_number = new TMLabel();
            m_number.setUIID("SafetyCarsBarDataLabel");
            m_number.setAlignment(Component.CENTER);
            m_icon = new TMLabel();
            m_icon.setUIID("SafetyCarsBarImageLabel");
            m_icon.setAlignment(Component.CENTER);
            m_direction = new TMLabel();
            m_direction.setUIID("SafetyCarsBarTextLabel");
            m_direction.setAlignment(Component.CENTER);
            m_distance = new TMLabel();
            m_distance.setUIID("SafetyCarsBarDataLabel");
            m_distance.setAlignment(Component.CENTER);
            m_distanceUnits = new TMLabel();
            m_distanceUnits.setUIID("SafetyCarsBarTextLabel");
            m_distanceUnits.setAlignment(Component.CENTER);

            addComponent(m_number);
            addComponent(m_icon);
            addComponent(m_direction);
            addComponent(m_distance);
            addComponent(m_distanceUnits);
        }

        private void createCoyoteSafetyCarsBar() {
            setUIID("CoyoteSafetyCarsBarContainer");
            m_compactMode = false;
            m_number = new TMLabel();
            m_number.setUIID("CoyoteSafetyCarsBarAheadLabel");
            m_number.setAlignment(Component.CENTER);
            m_icon = new TMLabel();
            m_icon.setUIID("SafetyCarsBarImageLabel");
            m_icon.setAlignment(Component.CENTER);
            m_direction = new TMLabel();
            m_direction.setUIID("CoyoteSafetyCarsBarDirectionLabel");
            m_direction.setAlignment(Component.CENTER);
            m_distance = new TMLabel();
            m_distance.setUIID("CoyoteSafetyCarsBarDistanceLabel");
            m_distance.setAlignment(Component.CENTER);
            m_distanceUnits = new TMLabel();
            m_distanceUnits.setUIID("CoyoteSafetyCarsBarUnitsLabel");
            m_distanceUnits.setAlignment(Component.CENTER);

            addComponent(m_number);
            addComponent(m_icon);
            addComponent(m_direction);
            addComponent(m_distance);
            addComponent(m_distanceUnits);
        }

        /**
         * After refreshing the labels, the resulting height is stored for whichever mode is now
         * active.
         */
        public void setCompactMode(boolean compactMode, boolean force){
          if(force || m_compactMode != compactMode) {
            m_compactMode = compactMode;

            updateData(m_info, true);

            if(m_compactMode) m_compactHeight = getHeight();
            else m_expandedHeight = getHeight();
          }
        }

        private Image getCarIcon(){
          if (Integer.parseInt(AppSettings.V_currentSafetyCarsProvider) == 222) {
                return m_info.m_type == 0 ?
                        Images.getImage("/ctemplate/incidents/coyote/safety_car_radius.png") :
                        Images.getImage("/ctemplate/incidents/coyote/safety_car_front.png");
          } else {
                return m_info.m_type == 0 ?
                        Images.getImage("/i/nav/safety_cars/safety_car_radius.png") :
                        Images.getImage("/i/nav/safety_cars/safety_car_front.png");
          }

        }

        public void updateData(SafetyCarsInfo info, boolean forceUpdate) {
          // Refreshes only when the info differs by equals, or when forced as setCompactMode does.
          if(m_info == null || !m_info.equals(info) || forceUpdate) {
            m_info = info;

            String number,direction,distance,distanceUnits; Image icon;

            icon = getCarIcon();

            // Type -1 shows translated placeholders for count and distance, with units chosen by
            // the metric setting.
            if(m_info.m_type == -1) {
                String NA = Translator.getText(1312);
                number = distance = NA;
                direction = Translator.getText(1272);
                if(AppSettings.isMetricUnits()) distanceUnits = Translator.getText(1751);
                else distanceUnits = Translator.getText(1451);
            }
            else {
                // Counts above 99 are replaced by a fixed translated text.
                number = m_info.m_number > 99 ?
                    Translator.getText(777) : String.valueOf(m_info.m_number);

                distance = GuiUtil.convertDistance(AppSettings.isMetricUnits(), m_info.m_distance, (byte)0,'\0',false);
                int offset = distance.indexOf('.');
                // Everything from the first '.' on is cut off, so 1.5 shows as 1.
                if(offset >= 0) distance = distance.substring(0,offset);
                distanceUnits = GuiUtil.getDistanceUnits(AppSettings.isMetricUnits(), m_info.m_distance, (byte)1);

                if(m_info.m_type == 1)
                    direction = Translator.getText(1272);
                else
                    direction = Translator.getText(1361);
            }

            if(m_compactMode) icon = null;

            m_number.setText(number);
            m_icon.setIcon(icon);
            m_direction.setText(direction);
            m_distance.setText(distance);
            m_distanceUnits.setText(distanceUnits);

            // Width is capped by the theme's "width" value, height follows the preferred size, and
            // getHeight then returns that height for setCompactMode to record.
            Dimension preferredSize = getPreferredSize();
            int width = Math.min(UIManager.getInstance().getExtensionInt("SafetyCarsBarContainer","width"),preferredSize.getWidth());
            Dimension size = new Dimension(width,preferredSize.getHeight());
            setSize(size);
          }
        }

    }

}
