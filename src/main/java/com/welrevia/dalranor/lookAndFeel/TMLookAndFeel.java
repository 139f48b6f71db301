/*
 * Supplies the application's custom look and feel as one lazily created instance that extends the
 * LWUIT default one. init or initAdvanced load image sets for buttons, combo boxes, scroll thumbs,
 * check boxes and radio buttons into fields, and the paint methods read those fields later, so the
 * setters must run before painting. The scroll and combo setters read the RTL flag at the moment
 * they run, and setRTL changes that flag. The paint methods lay out and draw text areas, and text
 * fields with their cursor, hint and auto-complete, plus scroll thumbs, labels, the carousel and
 * its widget close sign. Helper factories build dialogs, tooltips, options-menu geometry and
 * gradient background images.
 */
package com.welrevia.dalranor.lookAndFeel;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.ImageReference;
import bradavik.common.util.Images;
import bradavik.common.util.Lines;
import bradavik.common.util.SoftRefImageFactory;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.TextField;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.DefaultLookAndFeel;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.OptionsMenu;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Tooltip;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.carousel.CarouselComponent;
import com.welrevia.dalranor.carousel.CarouselLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.curtain.Curtain;
import com.welrevia.dalranor.fonts.TMFont;

import java.util.Vector;

/**
 * Overrides DefaultLookAndFeel hooks and adds TM-specific drawing entry points. The public image
 * arrays are filled by the setter methods and read directly by the paint code, and several paint
 * methods dereference them without null checks, so the arrays must be set before anything is
 * painted.
 */
public class TMLookAndFeel extends DefaultLookAndFeel {
    
    /**
     * Holds the one instance that getInstance returns. The constructor is protected, so other
     * classes obtain the object through getInstance.
     */
    protected static TMLookAndFeel s_instance = null;

    /**images*/
    public Image[] m_imgBtnEnabled;
    /**
     * Each button and combo array holds three pieces: index 0 is the left cap, 1 the tiling center
     * and 2 the right cap, as stored by the setButtonBg and setComboBg methods.
     */
    public Image[] m_imgBtnDisabled;
    public Image[] m_imgBtnFocused;
    public Image[] m_imgComboEnabled;
    public Image[] m_imgComboDisabled;
    public Image[] m_imgComboFocused;
    /**
     * Scroll thumb pieces: index 0 is the top cap, 1 the repeated center and 2 the bottom cap.
     * drawBackgroundImage stacks them, and the thumb-drawing code reads the heights of indexes 0
     * and 2 without null checks.
     */
    public Image[] m_imgScroll;
    public Image m_imgPopUpStrip;
    public Image m_imgBgScreen;
    /**
     * Two-element arrays: index 0 holds the plain marker and index 1 the selected marker, as set
     * by setComboboxImages and setListImages.
     */
    public Image[] m_comboboxSelector;
    public Image[] m_listSelector;
    /**
     * Index 0 holds the unchecked image and index 1 the checked image, so a boolean state maps
     * directly to its image.
     */
    Image[] m_radioImagesEnable, m_radioImagesDisable;
    Image[] m_checkBoxImagesEnable, m_checkBoxImagesDisable;
    //
    private boolean isWidgetSet=false;
    /**
     * Close-sign images and text settings are filled on first use by setWidgetClosedSign.
     * isWidgetSet records that this has happened, so drawWidgetCloseSign loads them only once.
     */
    private Image widgetCloserMid=null;
    private Image widgetCloserLeft=null;
    private Image widgetCloserRight=null;
    private int widgetCloseCharLenghtLimit;
    private int widgetCloseTextColor;
    private int widgetCloseTopMargin;
    private Font widgetCloseTextFont;
    /**
     * Label text of the close sign. drawWidgetCloseSign may shorten it in place, so after the
     * first draw the field can hold the truncated form.
     */
    private String widgetCloseText;
    

    /**
     * Read by isDayMode and written by setDayMode; it starts as true.
     */
    boolean m_isDayMode = true;
    /**
     * 0xffffffff here means not yet loaded: drawAutoComplete replaces it with the AutoCompleteTxt
     * extension color on first use. If that extension color is itself 0xffffffff, it is fetched
     * again on every draw.
     */
    private int m_autoCompleteColor = 0xffffffff;

    protected TMLookAndFeel(){

    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static TMLookAndFeel getInstance() {
        if (s_instance == null) {
            s_instance = new TMLookAndFeel();
        }
        return s_instance;
    }

    /**
     * Minimal setup: sets the disabled color, turns off smooth scrolling, fills the combo and list
     * marker slots with null images, loads the three scroll images and reverses the soft buttons.
     * initAdvanced writes the full image sets into the same fields, so calling it after init
     * replaces these.
     */
    public void init(){
        super.setDisableColor(0x455149);
        setDefaultSmoothScrolling(false);

        // base images
        Image imgComboMarker = null;
        Image imgComboMarkerSel = null;

        Image imgComboMarkerTrans = null;

        // add images to the ui storage
        setComboboxImages(imgComboMarker, imgComboMarkerSel);

        // The list gets the transparent marker as its plain image and the combo marker as its
        // selected one. All three marker locals are null here, so both arrays hold only nulls
        // until initAdvanced sets them.
        setListImages(imgComboMarkerTrans, imgComboMarker);

        // scroll images
        setScrollImages(Images.getImage("/i/gui/scroll/scroll_top.png", false),
                Images.getImage("/i/gui/scroll/scroll.png", false),
                Images.getImage("/i/gui/scroll/scroll_bottom.png", false));

        UIManager.getInstance();
        setReverseSoftButtons(true);
    }

    /**
     * Loads every image set from the /i/gui resources and passes it to the matching setter.
     * setScrollImages and the setComboBg methods mirror or swap pieces according to the RTL flag
     * current at the time of this call. Afterwards setRTL reloads only the scroll images.
     */
    public void initAdvanced(){
        // create all images
        Image imgPopUpStrip = Images.getImage("/i/gui/general/popup_strip.png", false);
        Image imgBgScreen = Images.getImage("/i/gui/general/screen_strip.png", false);
        Image imgScroll0 = Images.getImage("/i/gui/scroll/scroll_top.png", false);
        Image imgScroll1 = Images.getImage("/i/gui/scroll/scroll.png", false);
        Image imgScroll2 = Images.getImage("/i/gui/scroll/scroll_bottom.png", false);

        Image imgBtnEn0 = Images.getImage("/i/gui/button/btn_left.png", false);
        Image imgBtnEn1 = Images.getImage("/i/gui/button/btn_hseg.png", false);
        Image imgBtnEn2 = Images.getImage("/i/gui/button/btn_right.png", false);

        // Combo backgrounds reuse the button's left cap and center tile and differ only in the
        // right piece. The disabled and focused sets follow the same pattern.
        Image imgCombEn0 = Images.getImage("/i/gui/button/btn_left.png", false);
        Image imgCombEn1 = Images.getImage("/i/gui/button/btn_hseg.png", false);
        Image imgCombEn2 = Images.getImage("/i/gui/button/combo_right.png", false);

        Image imgBtnDisb0 = Images.getImage("/i/gui/button/btn_left_dis.png", false);
        Image imgBtnDisb1 = Images.getImage("/i/gui/button/btn_hseg_dis.png", false);
        Image imgBtnDisb2 = Images.getImage("/i/gui/button/btn_right_dis.png", false);

        Image imgCombDisb0 = Images.getImage("/i/gui/button/btn_left_dis.png", false);
        Image imgCombDisb1 = Images.getImage("/i/gui/button/btn_hseg_dis.png", false);
        Image imgCombDisb2 = Images.getImage("/i/gui/button/combo_right_dis.png", false);

        Image imgBtnFoc0 = Images.getImage("/i/gui/button/btn_left_sel.png", false);
        Image imgBtnFoc1 = Images.getImage("/i/gui/button/btn_hseg_sel.png", false);
        Image imgBtnFoc2 = Images.getImage("/i/gui/button/btn_right_sel.png", false);

        Image imgCombFoc0 = Images.getImage("/i/gui/button/btn_left_sel.png", false);
        Image imgCombFoc1 = Images.getImage("/i/gui/button/btn_hseg_sel.png", false);
        Image imgCombFoc2 = Images.getImage("/i/gui/button/combo_right_sel.png", false);

        // add images to the ui storage
        setPopUpStrip(imgPopUpStrip);
        setBGStripScreen(imgBgScreen);

        setScrollImages(imgScroll0, imgScroll1, imgScroll2);

        setButtonBgEnabled(imgBtnEn0, imgBtnEn1, imgBtnEn2);
        setButtonBgDisabled(imgBtnDisb0, imgBtnDisb1, imgBtnDisb2);
        setButtonBgFocused(imgBtnFoc0, imgBtnFoc1, imgBtnFoc2);

        setComboBgEnabled(imgCombEn0, imgCombEn1, imgCombEn2);
        setComboBgDisabled(imgCombDisb0, imgCombDisb1, imgCombDisb2);
        setComboBgFocused(imgCombFoc0, imgCombFoc1, imgCombFoc2);

        // Check box and radio images are set twice, first with true and then with false as the
        // second getImage argument. The second pair of calls replaces the arrays, so the images
        // loaded with false are the ones kept.
        setCheckBoxImages(Images.getImage("/i/gui/check_box/cb_checked.png", true), Images.getImage("/i/gui/check_box/cb_unchecked.png", true),
                Images.getImage("/i/gui/check_box/cb_checked_dis.png", true), Images.getImage("/i/gui/check_box/cb_unchecked_dis.png", true),
                Images.getImage("/i/gui/check_box/cb_checked_sel.png", true), Images.getImage("/i/gui/check_box/cb_unchecked_sel.png", true));
        setRadioButtonImages(Images.getImage("/i/gui/rb/rb_checked.png", true), Images.getImage("/i/gui/rb/rb_unchecked.png", true),
                Images.getImage("/i/gui/rb/rb_checked_dis.png", true), Images.getImage("/i/gui/rb/rb_unchecked_dis.png", true),
                Images.getImage("/i/gui/rb/rb_checked_sel.png", true), Images.getImage("/i/gui/rb/rb_unchecked_sel.png", true));

        setCheckBoxImages(Images.getImage("/i/gui/check_box/cb_checked.png", false), Images.getImage("/i/gui/check_box/cb_unchecked.png", false),
                Images.getImage("/i/gui/check_box/cb_checked_dis.png", false), Images.getImage("/i/gui/check_box/cb_unchecked_dis.png", false),
                Images.getImage("/i/gui/check_box/cb_checked_sel.png", false), Images.getImage("/i/gui/check_box/cb_unchecked_sel.png", false));
        setRadioButtonImages(Images.getImage("/i/gui/rb/rb_checked.png", false), Images.getImage("/i/gui/rb/rb_unchecked.png", false),
                Images.getImage("/i/gui/rb/rb_checked_dis.png", false), Images.getImage("/i/gui/rb/rb_unchecked_dis.png", false),
                Images.getImage("/i/gui/rb/rb_checked_sel.png", false), Images.getImage("/i/gui/rb/rb_unchecked_sel.png", false));

        // These marker images replace the nulls that init stored. The combo marker serves both as
        // the combo's plain marker and as the list's selected marker.
        Image imgComboMarker = Images.getImage("/i/gui/combo/combo_marker.png", false);
        Image imgComboMarkerSel = Images.getImage("/i/gui/combo/combo_marker_sel.png", false);
        setComboboxImages(imgComboMarker, imgComboMarkerSel);
        setListImages(Images.getImage("/i/gui/combo/combo_marker_trans.png", false), imgComboMarker);
    }

    public void setBGStripScreen(Image strip){
        m_imgBgScreen = strip;
    }

    public void setPopUpStrip(Image strip){
        m_imgPopUpStrip = strip;
    }

    /**
     * Stores a fresh three-element array on each call. In right-to-left mode each non-null piece
     * passes through Images.mirror and null pieces stay null. In left-to-right mode the images are
     * stored as given.
     */
    public void setScrollImages(Image top, Image center, Image bottom){
        Image image = null;
        m_imgScroll = new Image[3];
        if(isRTL()){
            m_imgScroll[0] = (top != null ? Images.mirror(top) : null);
            m_imgScroll[1] = (center != null ? Images.mirror(center) : null);
            m_imgScroll[2] = (bottom != null ? Images.mirror(bottom) : image);
        }
        else{
            m_imgScroll[0] = top;
            m_imgScroll[1] = center;
            m_imgScroll[2] = bottom;
        }
    }
    /**
     * The pieces are stored in order with no RTL handling, unlike the combo setters below.
     */
    public void setButtonBgEnabled(Image left, Image center, Image right) {
        m_imgBtnEnabled = new Image[3];

        m_imgBtnEnabled[0] = left;
        m_imgBtnEnabled[1] = center;
        m_imgBtnEnabled[2] = right;
    }

    public void setButtonBgDisabled(Image left, Image center, Image right) {
        m_imgBtnDisabled = new Image[3];

        m_imgBtnDisabled[0] = left;
        m_imgBtnDisabled[1] = center;
        m_imgBtnDisabled[2] = right;
    }

    public void setButtonBgFocused(Image left, Image center, Image right) {
        m_imgBtnFocused = new Image[3];

        m_imgBtnFocused[0] = left;
        m_imgBtnFocused[1] = center;
        m_imgBtnFocused[2] = right;
    }

    /**
     * The center tile goes to index 1 in both modes. In right-to-left mode the left and right
     * images swap between indexes 0 and 2 without being mirrored, so each cap keeps its own pixel
     * orientation on the opposite side.
     */
    public void setComboBgEnabled(Image left, Image center, Image right) {
        m_imgComboEnabled = new Image[3];

        m_imgComboEnabled[1] = center;
        if(isRTL()){
            m_imgComboEnabled[0] = right;
            m_imgComboEnabled[2] = left;
        }
        else{
            m_imgComboEnabled[0] = left;
            m_imgComboEnabled[2] = right;
        }
    }

    public void setComboBgDisabled(Image left, Image center, Image right) {
        m_imgComboDisabled = new Image[3];

        m_imgComboDisabled[1] = center;
        if(isRTL()){
            m_imgComboDisabled[0] = right;
            m_imgComboDisabled[2] = left;
        }
        else{
            m_imgComboDisabled[0] = left;
            m_imgComboDisabled[2] = right;
        }
    }

    public void setComboBgFocused(Image left, Image center, Image right) {
        m_imgComboFocused = new Image[3];

        m_imgComboFocused[1] = center;
        if(isRTL()){
            m_imgComboFocused[0] = right;
            m_imgComboFocused[2] = left;
        }
        else{
            m_imgComboFocused[0] = left;
            m_imgComboFocused[2] = right;
        }
    }

    /**
     * Only the enabled and disabled pairs are kept here, each ordered unchecked then checked.
     */
    public void setCheckBoxImages(Image checkedEnable, Image uncheckedEnable, Image checkedDisable, Image uncheckedDisable,
            Image checkedSel, Image uncheckedSel) {
        m_checkBoxImagesEnable = new Image[] {uncheckedEnable, checkedEnable};
        m_checkBoxImagesDisable = new Image[] {uncheckedDisable, checkedDisable};
    }

    public void setRadioButtonImages(Image checkedEnable, Image uncheckedEnable, Image checkedDisable, 
            Image uncheckedDisable, Image checkedSelected, Image uncheckedSelected) {
        m_radioImagesEnable = new Image[] {uncheckedEnable,checkedEnable};
        m_radioImagesDisable = new Image[] {uncheckedDisable,checkedDisable};
    }

    public void setComboboxImages(Image combo_marker, Image combo_marker_sel) {
        m_comboboxSelector = new Image[] {combo_marker,combo_marker_sel};
    }

    public void setListImages(Image marker, Image marker_sel) {
        m_listSelector = new Image[] {marker,marker_sel};
    }

        /**
     * Setting the closed Widget UI sign
     */
    public void setWidgetClosedSign() {
        // Reads the close sign's length limit, text color, top margin and font from the
        // WidgetClose theme extensions. The values are kept in fields until this method runs
        // again.
        UIManager um = UIManager.getInstance();
        widgetCloseCharLenghtLimit=um.getExtensionInt("WidgetClose", "CarLengthLimit");
        widgetCloseTextColor=um.getExtensionColor("WidgetClose", "textColor");
        widgetCloseTopMargin=um.getExtensionInt("WidgetClose", "TopMargin");
        widgetCloseTextFont=um.getExtensionFont("WidgetClose",null);

        widgetCloserMid = Images.getImage("/i/gui/general/widget_closer_mid.png", false);
        widgetCloserLeft = Images.getImage("/i/gui/general/widget_closer_left.png", false);
        widgetCloserRight = Images.getImage("/i/gui/general/widget_closer_right.png", false);
        // In right-to-left mode the caps change sides and each one is mirrored. The temporary
        // holds the original right image while widgetCloserRight is overwritten.
        if(isRTL()){
            Image widgetCloserTmp = widgetCloserRight;
            widgetCloserRight = Images.mirror(widgetCloserLeft);
            widgetCloserLeft = Images.mirror(widgetCloserTmp);
        }
        // The text is fetched from Translator by numeric id. For right-to-left it is
        // bidi-converted once here, so drawWidgetCloseSign can draw it without converting again.
        widgetCloseText=Translator.getText(570);
        if(isRTL()){
            widgetCloseText=BidiAlgorithm.convertString(widgetCloseText);
        }
        isWidgetSet=true;
    }

    /**
     * A fixed ARGB tint is returned for forms, with no style lookup.
     */
    public int getDefaultFormTintColor() {
	return 0xb2000000;
    }

    /**
     * After the default binding, a Boolean "isRTL" extension registered for the component's UIID
     * overrides the component's direction. When that extension is absent, the direction set by the
     * superclass stays.
     */
    public void bind(Component cmp) {
        super.bind(cmp);

        Boolean rtl = (Boolean)UIManager.getInstance().getExtension(cmp.getUIID(), "isRTL");
        if(rtl != null){
            cmp.setRTL(rtl);
        }
    }

    /**
     * Copies the font and foreground color from the component's current style into the graphics.
     * The text paint methods call it before they measure and draw.
     */
    public void setFG(Graphics g, Component c) {
        Style s = c.getStyle();
        g.setFont(s.getFont());
        g.setColor(s.getFgColor());
    }

    /**
     * Returns the size of a TMTextArea
     * @param pref if pref is true we return the preferred size otherwise we return size based on the number of rows it needs
     */
    public Dimension getTMTextAreaSize(TMTextArea ta, boolean pref) {
        Dimension d=new Dimension();
        TMFont f = (TMFont)ta.getStyle().getFont();
        // Measurements use the font returned by getFontForCalculations, not the style font
        // directly.
        f=f.getFontForCalculations();
        int prefW;

        //getting the preffered width
        prefW = ta.getWidthForRowCalculations();

        //splitting the text according to the its pref width
        ta.splitText(prefW);

        // With pref true the row count comes from getActualRows, and a one-row text also
        // remeasures prefW as the full string width. Otherwise getLines gives the rows that
        // splitText produced. The returned width comes from getMaxLineWidth, not from prefW.
        int rows;
        //Calculating the Preffered Height of the textArea
        if (pref){
            rows = ta.getActualRows();
            if (rows == 1)
                prefW = f.stringWidth(ta.getText());
        }
        else
            rows = ta.getLines();//Return the ActualNumUberOfRows splitText()

        int fontH = f.getHeight();
        int rowGap = ta.getRowsGap();
        Style st = ta.getStyle();
        // Height is rows times (font height plus gap), minus one gap, so gaps fall only between
        // rows. For font height 20, gap 4 and 3 rows this gives 3*24-4 = 68. With zero rows the
        // formula gives -4, which the next line clamps to 0.
        int prefH=(fontH + rowGap) * rows - rowGap;
        if (prefH<0) prefH=0;
        d.setWidth(ta.getMaxLineWidth()+st.getPadding(Component.RIGHT)+st.getPadding(Component.LEFT));
        d.setHeight(st.getPadding(Component.TOP)
                + prefH
                + st.getPadding(Component.BOTTOM));

        return d;
    }

    public Dimension getTextAreaSize(TextArea ta, boolean pref) {
        TMFont f = (TMFont)ta.getStyle().getFont();
        f=f.getFontForCalculations();
        int prefW;
        // The minimum width is the column count times the width of TextArea's widest character. A
        // single-row area uses the real text width instead when that is larger; multi-row areas
        // use the column width alone.
        int columnsW = f.charWidth(TextArea.getWidestChar()) * ta.getColumns();

        if(ta.getRows() == 1) {
            prefW = Math.max(f.stringWidth(ta.getText()), columnsW);
        } else {
            prefW = columnsW;
        }

        int rows;
        if (pref)
            rows = ta.getActualRows();
        else
            rows = ta.getLines();

        // Uses the same row formula as getTMTextAreaSize, with padding added on all four sides.
        int prefH = (f.getHeight() + ta.getRowsGap()) * rows - ta.getRowsGap();
        return new Dimension (ta.getStyle().getPadding(Component.RIGHT) + prefW + ta.getStyle().getPadding(Component.LEFT),
                ta.getStyle().getPadding(Component.TOP) + prefH + ta.getStyle().getPadding(Component.BOTTOM));
    }

    /**
     * Draws a TMTextArea line by line, painting only lines that intersect the current clip. When
     * cacheLines is non-null, a visible line is rendered once into a soft-reference image filled
     * with cacheBgColor and stored at the line's index in the vector. Later paints draw that image
     * instead of the text. A line with no usable cached image is drawn directly.
     */
    public void drawTMTextArea(Graphics g, Vector cacheLines, int cacheBgColor, TMTextArea ta){
        boolean doCache;
        if (cacheLines != null)
            doCache = true;
        else
            doCache = false;
        //Splitting the text
        ta.splitText(ta.getWidthForRowCalculations());
        
        //Saving the original clip, used to find the lines that need painting
        int oX = g.getClipX();
        int oY = g.getClipY();
        int oWidth = g.getClipWidth();
        int oHeight = g.getClipHeight();

        TMFont f = (TMFont)ta.getStyle().getFont();
        // The font's draw state is turned on here and turned off only after the loop, so it
        // brackets all text drawing.
        f.setDrawState(true);
        setFG(g, ta);

        int fontHeight = f.getHeight();
        int rowsGap = ta.getRowsGap();
        Style style = ta.getStyle();
        int initY=ta.getY()+style.getPadding(Component.TOP);
        // center the text if we have a center vertical alignment
        if ((ta.getConstraint() & TextArea.CENTER) != 0) {
            // Vertical centering applies only when the preferred height fits in the component.
            // Example: 3 lines, font height 20 and gap 4 give realH 68. With height 100 and top
            // and bottom padding of 5 each, initY moves down by (100-68-10)>>1 = 11.
            if (ta.getPreferredH() <= ta.getHeight()){
                int numLines = ta.getLines();
                int realH = numLines * fontHeight + (numLines - 1) * rowsGap;
                initY+=(ta.getHeight() - realH - style.getPadding(Component.TOP) - style.getPadding(Component.BOTTOM))>>1;
            }
        }

        int x = ta.getX();
        int anchor;
        // horizontal center alignment
        if ((ta.getConstraint() & 2) != 0) {
            // Bit 2 of the constraint is the horizontal-center case: x becomes the component's
            // middle with anchor 1. The clip x used in the intersection test moves by the same
            // half width, so line rectangles and the clip stay comparable.
            anchor = 1;
            x += ta.getWidth() / 2;
            oX+=ta.getWidth() / 2;
        } else if (ta.isRTL()) {
            // In right-to-left mode, lines are anchored at the right inner edge with anchor 2. oX
            // moves by the full width for the same reason as in the centered case.
            x += ta.getWidth() - ta.getStyle().getPadding(false, Component.LEFT);
            oX+=ta.getWidth();
            anchor = 2;
        }
        else{
            x += ta.getStyle().getPadding(Component.LEFT);
            anchor = 0;
        }

        Lines lines=ta.getM_lines();
        lines.reset();
        int y=initY;
        int index=0;
        int taWidth = ta.getWidth();
        if(doCache){
            // The cache vector is resized to the current line count so that each line index has a
            // slot. When the text shrinks, trailing entries are dropped; new slots start as null.
            if(cacheLines.size() != lines.m_lnCount)
                cacheLines.setSize(lines.m_lnCount);
        }
        // The color that setFG just set is remembered, so cached line images are drawn in the text
        // color after their background fill.
        int fontBgColor = g.getColor();
        while (lines.haveMoreLines()){
            if(Rectangle.intersects(x, y, taWidth, fontHeight, oX, oY, oWidth, oHeight)){
                // Only the last line gets the extra horizontal shift from getShiftText. It happens
                // on the final iteration, so the shifted x is not reused.
                if(lines.m_lnCount == index+1){
                    x += ta.getShiftText();
                }
                if(doCache){
                    ImageReference imgLine = (ImageReference)cacheLines.elementAt(index);
                    // A missing slot, or a soft reference that was reclaimed (m_realImage null),
                    // triggers rendering into a new cache image, and drawNext consumes that line.
                    // When the cached image is still alive, skipNext advances the line cursor
                    // instead, so later lines stay matched to their indexes.
                    if(imgLine == null || imgLine.m_realImage == null){
                        imgLine = (ImageReference)SoftRefImageFactory.getCacheImage(taWidth, fontHeight);
                        if(imgLine != null){
                            Graphics gCache = imgLine.getGraphics();
                            gCache.setColor(cacheBgColor);
                            gCache.setClip(0, 0, taWidth, fontHeight);
                            gCache.fillRect(0, 0, taWidth, fontHeight);
                            gCache.setColor(fontBgColor);
                            lines.drawNext(gCache, f, x, 0, anchor);
                            cacheLines.setElementAt(imgLine, index);
                        }
                    }
                    else{
                        lines.skipNext();
                    }
                    if(imgLine != null && imgLine.m_realImage != null){
                        // The cached image is drawn at x 0. The text inside it was drawn at the
                        // same x that direct drawing uses, so both paths put the text in the same
                        // horizontal place.
                        g.drawImage(imgLine, 0, y);
                    }
                    else{
                        lines.drawNext(g, f, x, y, anchor);
                    }
                }
                else{
                    lines.drawNext(g, f, x, y, anchor);
                }
            }
            else{
                // Lines outside the clip are skipped, but y and index still advance, so positions
                // and cache slots stay aligned with line numbers.
                lines.skipNext();
            }
            y+=fontHeight+rowsGap;
            index++;
        }
        f.setDrawState(false);

    }

    /**
     * Draws a plain TextArea row by row from getTextAt. Each row uses the same clip intersection
     * test as drawTMTextArea, except that a font whose getType() returns 3 draws every row. After
     * the text, a TMTextField also gets its input-mode image and, when its displayed string is
     * empty, its hint.
     */
    public void drawTextArea(Graphics g, TextArea ta) {
        TMFont f = (TMFont)ta.getStyle().getFont();
        f.setDrawState(true);
        setFG(g, ta);

        int line = ta.getLines();
        //Saving the original clip, used to find the lines that need painting
        int oX = g.getClipX();
        int oY = g.getClipY();
        int oWidth = g.getClipWidth();
        int oHeight = g.getClipHeight();

        int fontHeight = f.getHeight();
        int rowsGap = ta.getRowsGap();
        Style style = ta.getStyle();
        int initY=ta.getY()+style.getPadding(Component.TOP);
        // center the text if we have a center vertical alignment
        if ((ta.getConstraint() & TextArea.CENTER) != 0) {
            // Uses the same vertical centering as drawTMTextArea.
            if (ta.getPreferredH() <= ta.getHeight()){
                int numLines = ta.getLines();
                int realH = numLines * fontHeight + (numLines - 1) * rowsGap;
                initY+=(ta.getHeight() - realH - style.getPadding(Component.TOP) - style.getPadding(Component.BOTTOM))>>1;
            }
        }
        //draw the text only if the text is in the clip
        int initX = ta.getX()+style.getPadding(Component.LEFT);
        for(int i = 0; i < line; i++){
            int x = initX;
            int y = initY + (rowsGap + fontHeight) * i;

            if(f.getType() == 3 || Rectangle.intersects(x, y, ta.getWidth(), fontHeight, oX, oY, oWidth, oHeight)){
                String rowText = ta.getTextAt(i);
                String displayText = "";
                //mask the text if it is a password
                if ((ta.getConstraint() & TextArea.PASSWORD) != 0){
                    for (int j=0;j < rowText.length();j++){
                        displayText+="*";
                    }
                }
                else{
                    displayText=rowText;
                }

                //Center or Justified alignment
                if ((ta.getConstraint() & 2) != 0 || (ta.getConstraint() & 8) != 0){
                    // Bit 2 centers and bit 8 justifies, as the comments below state. Both measure
                    // against the width inside the left and right padding.
                    int strW = f.stringWidth(displayText);
                    int spaceAvail=ta.getWidth()-style.getPadding(Component.LEFT)-style.getPadding(Component.RIGHT);
                    // justified alignment: spread extra spaces between the words
                    if ((ta.getConstraint() & 8) != 0){
                        // Justification reserves one 'W' width as slack, leaves the last row alone
                        // and widens only rows that contain a space. Example: 200 px minus a 12 px
                        // 'W' leaves 188. A 150 px row with 2 spaces and a 4 px space width gets
                        // (188-150)/4 = 9 extra spaces, which is 4 after each space; the remainder
                        // of 1 is dropped.
                        spaceAvail-=f.charWidth('W');
                        if(strW < spaceAvail){
                            if (i < line-1){
                                int spaces=0;
                                for (int j=0;j < displayText.length();j++){
                                    if (displayText.charAt(j)==' ')
                                        spaces++;
                                }
                                if (spaces>0){
                                    int spacesToAdd=(spaceAvail-strW)/f.charWidth(' ');
                                    int spacesToAddPerWord=spacesToAdd/spaces;
                                    String spacedText="";
                                    for (int j=0;j < displayText.length();j++){
                                        spacedText+=displayText.charAt(j);
                                        if (displayText.charAt(j)==' '){
                                            for (int k=0;k<spacesToAddPerWord;k++)
                                                spacedText+=" ";
                                        }
                                    }
                                    displayText=spacedText;
                                }
                            }
                        }
                    }
                    else{
                        // Centering adds half of the leftover width. A row wider than the
                        // available space gets a negative offset and starts left of the padding.
                        x+=(spaceAvail-strW)/2;
                    }
                }
                //Align to right
                else if(ta.getAbsoluteAlignment() == Component.RIGHT){
                    // Right alignment measures the row before the bidi conversion below, so the
                    // width used is that of the unconverted string.
                    x=ta.getX()+ta.getWidth()-style.getPadding(false, Component.RIGHT)-f.stringWidth(displayText);
                }
                displayText=BidiAlgorithm.convertString(displayText);
                g.drawString(displayText, x, y);
            }

        }
        f.setDrawState(false);
        
        // For a TMTextField, the input-mode image sits in the bottom corner: at the left padding
        // in right-to-left mode, and against the right padding otherwise.
        if(ta instanceof TMTextField){
            TMTextField tmtf = (TMTextField)ta;
            Image imgInputMode = tmtf.getInputModeImage();
            if(tmtf.displayInputMode() && imgInputMode != null){
                int drawXPos = ta.getX();
                if(ta.isRTL()){
                    drawXPos += style.getPadding(false, Component.LEFT);
                }
                else{
                    drawXPos += ta.getWidth()-imgInputMode.getWidth()-tmtf.getStyle().getPadding(Component.RIGHT);
                }
                int drawYPos = ta.getY()+ta.getHeight()-imgInputMode.getHeight()-tmtf.getStyle().getPadding(Component.BOTTOM);
                g.drawImage(imgInputMode, drawXPos, drawYPos);
            }
            // The hint is drawn only when getTextFieldString returns an empty string.
            if(tmtf.m_hint != null){
                String displayText = getTextFieldString(tmtf);
                if(displayText.length() == 0){
                    drawHint(g, tmtf);
                }
            }
        }
    }

    /**
     * Paints a TMTextField in one of three ways: multi-line content from m_lines, single-line
     * content scrolled horizontally toward the cursor, or the hint when there is no content and a
     * hint exists. The input-mode image is drawn afterwards whenever it is enabled and available.
     */
    public void drawTMTextField(Graphics g, TMTextField tf){
        setFG(g, tf);
        Image imgInputMode = tf.getInputModeImage();
        int inputModeWidth = 0;
        Style style = tf.getStyle();
        int oX = g.getClipX();
        int oY = g.getClipY();
        int oWidth = g.getClipWidth();
        int oHeight = g.getClipHeight();
        // The input-mode image width is reserved only when the image will be drawn, so the
        // single-line scroll math below leaves room for it.
        if(tf.displayInputMode() && imgInputMode != null){
            inputModeWidth = imgInputMode.getWidth();
        }
        if(tf.hasContent()){
            Font f = style.getFont();
            if(!tf.isSingleLineTextArea()){

                int fontHeight = f.getHeight();
                int rowsGap = tf.getRowsGap();
                int initY=tf.getY()+style.getPadding(Component.TOP);
                int anchor;
                int x = tf.getX();
                // Right alignment anchors lines at the right inner edge with anchor 2. oX shifts
                // by the width so the intersection test matches the shifted x.
                if(tf.getAbsoluteAlignment() == Component.RIGHT){
                    x += tf.getWidth() - style.getPadding(false, Component.LEFT);
                    oX += tf.getWidth();
                    anchor = 2;

                }
                else{
                    x += style.getPadding(Component.LEFT);
                    anchor = 0;
                }
                tf.m_lines.reset();
                int y=initY;
                // The clip test uses initY and the clip height minus vertical padding, not the
                // clip's own y.
                int paintedH = oHeight - style.getPadding(Component.TOP) - style.getPadding(Component.BOTTOM);
                int printedRow = 0;
                while(tf.m_lines.haveMoreLines()){
                    if(printedRow >= tf.m_firstVisibleLine && printedRow < tf.m_firstVisibleLine + tf.getRows() && Rectangle.intersects(x, y, tf.getWidth(), fontHeight, oX, initY, oWidth, paintedH)){
                        tf.m_lines.drawNext(g, f, x, y, anchor);
                        y+=f.getHeight()+rowsGap;
                    }
                    else{
                        tf.m_lines.skipNext();
                    }
                    printedRow++;
                    // The loop stops once the row counter passes the end of the visible window,
                    // instead of skipping through the remaining lines.
                    if(printedRow > tf.m_firstVisibleLine + tf.getRows()){
                        break;
                    }
                }
            }
            else{
                String displayText = tf.getSwapedText();
                //if the current cursor is far beyond the display view of the TextField we should do the math so it will be display next to end of the box
                int x=0; 
                int cursorCharPosition=tf.getCursorPosition();
                //Clipping the text according the TextField Position
                g.clipRect(tf.getX()+style.getPadding(Component.LEFT), tf.getY(),
                        tf.getWidth()-style.getPadding(Component.LEFT)-style.getPadding(Component.RIGHT), tf.getHeight());
                
                // Horizontal scroll: when the text before the cursor is wider than the room left
                // after padding and the input-mode image, the whole string shifts left by the
                // excess. Example: 100 px of room and 130 px before the cursor give x = -30. No
                // shift is applied when the field uses an ellipsis at the end of the text.
                if(cursorCharPosition>0 && !tf.getUseEllipsisAttEndOfText()){
                    int displayWidth = tf.getWidth()-style.getPadding(Component.LEFT)-style.getPadding(Component.RIGHT)-inputModeWidth;
                    int textWidth = f.stringWidth(tf.getText().substring(0, cursorCharPosition));
                    
                    if(textWidth > displayWidth){
                        //the String is vary big, we can see only part of it.
                        //the position of cursor will be (position of input char - disaplyWidth) if we won't do this, the text will be, in other case
                        //currol will be missing from the display view and the user won't know where he is in the text but will be able to see the text disappearing.
                        x = displayWidth - textWidth;
                    }
                }
                int x1;
                if(tf.getAbsoluteAlignment() != Component.RIGHT){
                    x1 = tf.getX()+x+style.getPadding(Component.LEFT);
                }
                else{
                    // For right alignment, the string's right edge is placed at the right inner
                    // edge. x, which is zero or negative, is subtracted, so the text moves right
                    // instead of left.
                    x1 = tf.getX()-style.getPadding(false, Component.LEFT)+tf.getWidth()-f.stringWidth(displayText)-x;
                }
                g.setFont(f);
                //Printing the Entered Text;
                g.drawString(displayText, x1, tf.getY()+style.getPadding(Component.TOP));
                // The clip narrowed by clipRect above is restored before the auto-complete text is
                // drawn, so that text can extend past the padding.
                g.setClip(oX, oY, oWidth, oHeight);
                //drawing the auto complete string
                if(tf.m_drawAutoComplete){
                    // The auto-complete text starts at the drawn text's right end, computed as x1
                    // plus the display text width.
                    drawAutoComplete(g, tf, f.stringWidth(displayText)+x1);
                }
            }
        }
        else if(tf.m_hint != null){
            drawHint(g, tf);
        }
        //If we have input mode and can see it we draw it vertically centered at the side of the field
        if(tf.displayInputMode() && imgInputMode != null){
            // The input-mode image is centered vertically. For non-right alignment it sits against
            // the right padding; otherwise it sits at the right-padding offset from the left edge.
            int drawXPos = tf.getX();
            if(tf.getAbsoluteAlignment() != Component.RIGHT){
                drawXPos += tf.getWidth()-inputModeWidth-style.getPadding(Component.RIGHT);
            }
            else{
                drawXPos += style.getPadding(false, Component.RIGHT);
            }
            g.drawImage(imgInputMode, drawXPos, tf.getY()+(tf.getHeight()-imgInputMode.getHeight())/2);
        }
    }
    /**
     * Computes the cursor x for a single-row field; it is called only from the right-aligned
     * branch of drawTMTextFieldCursor. Width is measured on getText(), and the input-mode width on
     * the input mode string. For left alignment, a field wider than two font heights whose cursor
     * passes the usable width gets an extra shift that brings the cursor back. For right
     * alignment, the cursor is measured from the right inner edge and reset to the field's x when
     * it reaches 0 or less.
     */
    private int getTextFieldCursorX(TMTextField tf){
        Style style = tf.getStyle();
        Font f = style.getFont();
        //if the current cursor is far beyond the display view of the TextField we should do the math so it will be display next to end of the box
        String displayText = tf.getText();
        String inputMode = tf.getInputMode();
        int inputModeWidth = f.stringWidth(inputMode);

        int xPos = 0;
        int cursorCharPosition = tf.getCursorPosition();
        int x = 0; 
        int cursorX;
        if(cursorCharPosition > 0){
            xPos = f.stringWidth(displayText.substring(0, cursorCharPosition));
        }
        if(tf.getAbsoluteAlignment() == Component.LEFT){
            cursorX = tf.getX()+style.getPadding(Component.LEFT)+xPos;
            if(tf.getWidth() > f.getHeight()*2 && cursorX >= tf.getWidth()-inputModeWidth-style.getPadding(Component.LEFT)){
                x = tf.getWidth()-inputModeWidth-style.getPadding(Component.LEFT)*2-xPos;
            }
        }
        else{
            cursorX = tf.getX()+tf.getWidth()-style.getPadding(false, Component.LEFT)-xPos;
            if(tf.getWidth() > f.getHeight()*2 && cursorX <= 0){
                cursorX = tf.getX();
            }
        }
        return cursorX+x;
    }
    /**
     * Draws the field's hint lines in the hint font and color, then restores the graphics font and
     * color so the caller's settings survive. Alignment follows getHintAlignment, not the text
     * alignment.
     */
    private void drawHint(Graphics g, TMTextField tmtf){
        Font prevFont = g.getFont();
        int prevColor = g.getColor();
        g.setFont(tmtf.m_hintFont);
        g.setColor(tmtf.m_hintColor);
        int x = tmtf.getX();
        int anchor;
        if(tmtf.getHintAlignment() == Component.RIGHT){
            x += tmtf.getWidth() - tmtf.getStyle().getPadding(false, Component.LEFT);
            anchor = 2;

        }
        else{
            x += tmtf.getStyle().getPadding(Component.LEFT);
            anchor = 0;
        }
        // The flag is cleared before splitting, so the split runs once each time m_shouldSplitText
        // is set. It uses the row count and the width inside the horizontal padding.
        if(tmtf.m_shouldSplitText){
            tmtf.m_shouldSplitText = false;
            GuiUtil.splitText(tmtf.m_hint, tmtf.m_hintFont, tmtf.getRows(), tmtf.getWidth() - tmtf.getStyle().getPadding(Component.LEFT) - tmtf.getStyle().getPadding(Component.RIGHT));
        }
        int y = tmtf.getY() + tmtf.getStyle().getPadding(Component.TOP);
        tmtf.m_hint.reset();
        while(tmtf.m_hint.haveMoreLines()){
            tmtf.m_hint.drawNext(g, tmtf.m_hintFont, x, y, anchor);
            y += tmtf.m_hintFont.getHeight() + tmtf.getRowsGap();
        }
        
        g.setFont(prevFont);
        g.setColor(prevColor);
    }
    protected void drawAutoComplete(Graphics g, TMTextField tmta, int x){
        String displayText = tmta.getAutoCompleteStr();
        if(displayText != null){
            if(m_autoCompleteColor == 0xffffffff){
                m_autoCompleteColor = UIManager.getInstance().getExtensionColor("AutoCompleteTxt", null);
            }
            g.setColor(m_autoCompleteColor);
            // Left-aligned completion text starts one pixel after the typed text's end. For right
            // alignment it is placed immediately left of the typed text, whose width comes from
            // getText().
            int drawX = x+1+0;
            if(tmta.getAbsoluteAlignment() == Component.RIGHT){
                drawX = tmta.getX() + tmta.getWidth()-tmta.getStyle().getPadding(false, Component.LEFT)-tmta.getStyle().getFont().stringWidth(tmta.getText())-tmta.getStyle().getFont().stringWidth(displayText)-1+0;
            }
            g.drawString(displayText, drawX, tmta.getY()+tmta.getStyle().getPadding(Component.TOP));
        }
    }
    /**
     * Draws the text cursor as a vertical line one font height tall, in the style's foreground
     * color, and restores the previous color afterwards. tf is cast to TMTextField, so another
     * TextField type raises ClassCastException. x holds the horizontal-scroll correction added at
     * the end, and y comes from the cursor's row relative to m_firstVisibleLine.
     */
    public void drawTMTextFieldCursor(Graphics g, TextField tf) {
        Style style = tf.getStyle();
        Font f = style.getFont(); 
        String displayText ;
        if(tf.isSingleLineTextArea()){
            //Needs to change it when we are implementing the masking. but this is the text we are really displaying
            displayText=getTextFieldString(tf);
        }
        else{
            displayText = "";
        }
        TMTextField tmtf = (TMTextField)tf;
        int inputModeWidth = 0;
        //We are searching in the input mode string !!!!
        String inputMode = tf.getInputMode();
        // Room for the input mode is measured as the width of the input mode string, and only when
        // the field displays it.
        if(tmtf.displayInputMode()){
            inputModeWidth = f.stringWidth(inputMode);
        }
        
        int xPos = 0;
        int cursorCharPosition = tf.getCursorPosition();
        int x = 0; 
        int cursorX;
        if(tf.getAbsoluteAlignment() == Component.RIGHT){
            if(cursorCharPosition > 0){
                // For a single-row right-aligned field, if the cursor from getTextFieldCursorX
                // lands left of the inner left edge plus the input-mode room, x moves it back to
                // that edge. Multi-row fields measure the trimmed text from the start of the
                // cursor's line to the cursor, counted from the right inner edge.
                if(tf.getRows() == 1){
                    cursorX = getTextFieldCursorX(tmtf);
                    int baseX = tf.getX()+style.getPadding(false, Component.LEFT)+inputModeWidth;
                    if(cursorX < baseX){
                        x = baseX-cursorX;
                    }
                }
                else{
                    int firstPos = tmtf.m_lines.getFirstCharIndexInLineByCursorPos(cursorCharPosition);
                    String line = tmtf.getText().substring(firstPos, cursorCharPosition);
                    int offset = f.stringWidth(line.trim());
                    cursorX = tf.getX()+tf.getWidth()-style.getPadding(false, Component.LEFT)-offset;
                }
            }
            else{
                cursorX = tf.getX()+tf.getWidth()-style.getPadding(false, Component.LEFT);
            }
        }
        else{
            if(cursorCharPosition > 0){
                if(tf.isSingleLineTextArea()){
                    // The cursor sits at the left edge of the character at the cursor position:
                    // the width up to and including that character, minus the character's own
                    // width. At the end of the text the plain prefix width is used, because there
                    // is no following character.
                    if(cursorCharPosition < displayText.length()){
                        xPos = f.stringWidth(displayText.substring(0, cursorCharPosition+1))-f.charWidth(displayText.charAt(cursorCharPosition));
                    }
                    else{
                        xPos = f.stringWidth(displayText.substring(0, cursorCharPosition));
                    }
                    //if the current cursor is far beyond the display view of the TextField we should do the math so it will be display next to end of the box
                    int displayWidth = tf.getWidth()-style.getPadding(Component.LEFT)-style.getPadding(Component.RIGHT)-inputModeWidth;
                    int textWidth = f.stringWidth(tf.getText().substring(0, cursorCharPosition));

                    // Uses the same shift as drawTMTextField, so cursor and text move together.
                    // For example, 130 px of text before the cursor in 100 px of room gives x =
                    // -30.
                    if(textWidth > displayWidth){
                        //the String is vary big, we can see only part of it.
                        //the position of cursor will be (position of input char - disaplyWidth) if we won't do this, the text will be, in other case
                        //currol will be missing from the display view and the user won't know where he is in the text but will be able to see the text disappearing.
                        x = displayWidth - textWidth;
                    }
                }
                else{
                    // Multi-line, left-aligned case: a space at the line start is skipped and len
                    // is clamped at zero. The start index is pulled back to one before the cursor
                    // when it is not already before it, and len is cut to what remains if the
                    // range would run past the text. Example: a line starting at 10 with a space
                    // and the cursor at 15 give start 11 and len 4.
                    int FirstCharInLineIndex = tmtf.m_lines.getFirstCharIndexInLineByCursorPos(cursorCharPosition);
                    String line = tmtf.getText();
                    if(FirstCharInLineIndex < line.length() && line.charAt(FirstCharInLineIndex) == ' '){
                        FirstCharInLineIndex++;
                    }
                    int len = cursorCharPosition - FirstCharInLineIndex;
                    if(len < 0){
                        len = 0;
                    }
                    if(FirstCharInLineIndex >= cursorCharPosition){
                        FirstCharInLineIndex = cursorCharPosition -1;
                    }
                    int i = FirstCharInLineIndex + len;
                    if(i > line.length() || FirstCharInLineIndex > line.length()){
                        len = line.length()-FirstCharInLineIndex;
                    }
                    xPos = f.substringWidth(line, FirstCharInLineIndex, len);
                }
            }
            // One pixel is subtracted so the line sits just left of the next character.
            cursorX = tf.getX()+style.getPadding(Component.LEFT)+xPos-1;
        }
        int cursorY = tf.getY()+style.getPadding(Component.TOP);
        int row = tmtf.getCurrentRow()-tmtf.m_firstVisibleLine;
        cursorY += (f.getHeight()+tf.getRowsGap())*row;
        int oldColor = g.getColor();
        g.setColor(style.getFgColor());
        g.drawLine(cursorX+x, cursorY, cursorX+x, f.getHeight()+cursorY);
        g.setColor(oldColor);
    }

    Style m_scrollStyle;
    Style m_scrollTextField;

    /**
     * Draws the thumb of a TMTextField's scrollbar using the TMTextFieldScroll style, which is
     * loaded once and cached in m_scrollTextField. For left-to-right, the thumb is placed at the
     * right edge, to the left of that style's horizontal margins and padding and of one center
     * image width.
     */
    public void drawTextFieldVerticalScroll(Graphics g, Component c, float offsetRatio, float blockSizeRatio) {
        int x;
        if (m_scrollTextField == null){
            m_scrollTextField = UIManager.getInstance().getComponentStyle("TMTextFieldScroll");
        }
        x= c.getX();
        if(!c.isRTL()){
            x+=c.getWidth() - getVerticalScrollWidth(m_scrollTextField) - m_imgScroll[1].getWidth();
        }
        int height = c.getHeight();
        int compTopPadding=c.getStyle().getPadding(Component.TOP);
        int scrollTopPadding=m_scrollTextField.getPadding(Component.TOP);
        int y = c.getY();

        int minScrollSize=m_imgScroll[0].getHeight() + m_imgScroll[2].getHeight();
        // Track length is the height minus the component's and the scroll style's top and bottom
        // padding, and the thumb is at least the top plus bottom image height. Example: height 100
        // with paddings 5, 5, 2 and 2 gives 86. Ratio 0.25 gives 21, kept if the caps total 20 or
        // less, and offset ratio 0.5 moves the thumb (86-21)*0.5 = 32 px down.
        int scrollAreaSize=height - (c.getStyle().getPadding(Component.BOTTOM)+compTopPadding + scrollTopPadding+m_scrollTextField.getPadding(Component.BOTTOM));
        int scrollSize=Math.max(minScrollSize, (int) (scrollAreaSize*blockSizeRatio) );
        int zi=(int) (Math.max(scrollAreaSize-scrollSize,0)*offsetRatio);
        int scrollTopY=y+compTopPadding + scrollTopPadding;
        int scrollStartY=scrollTopY+zi;
        
        drawBackgroundImage(g, x, scrollStartY, scrollSize);
    }

    /**
     * Draws the generic scroll thumb using the Scroll style's margins, and does nothing until
     * scroll images exist. Offset and size are fractions of the height left after the top and
     * bottom margins.
     */
    public void drawVerticalScroll(Graphics g, Component c, float offsetRatio, float blockSizeRatio) {
        if(m_imgScroll != null) {
            int x = c.getX();
            if(m_imgScroll[1] != null && !c.isRTL()){
                x+=c.getWidth() - super.getVerticalScrollWidth() - m_imgScroll[1].getWidth();
            }
            int y = c.getY();
            int height = c.getHeight();

            if (m_scrollStyle == null){
                m_scrollStyle = UIManager.getInstance().getComponentStyle("Scroll");
            }
            int marginLeft = m_scrollStyle.getMargin(Component.LEFT);
            int marginTop = m_scrollStyle.getMargin(Component.TOP);

            x+=marginLeft;
            y+=marginTop;
            height-=m_scrollStyle.getMargin(Component.BOTTOM)+marginTop;
            int offset = (int) ((height) *offsetRatio);
            int blockSize = (int)((height) *blockSizeRatio);
            int blockMinSize = (m_imgScroll[2].getHeight() + m_imgScroll[0].getHeight());
            int blockMinSizeWithAllPices = m_imgScroll[2].getHeight() + m_imgScroll[1].getHeight() + m_imgScroll[0].getHeight();
            // A block too short to show the top cap, one center tile and the bottom cap is shrunk
            // to top plus bottom height, so no partial center tile is drawn.
            if(blockSize < blockMinSizeWithAllPices){
                blockSize = blockMinSize;
            }
            int drawOffset = y + offset;
            // The thumb start is clamped so its top and bottom caps end inside the track. Example:
            // y 0, height 200, caps of 10 each and offset 195 give 180.
            if(drawOffset + m_imgScroll[0].getHeight() + m_imgScroll[2].getHeight() >= y + height){
                drawOffset = y+height-m_imgScroll[0].getHeight() - m_imgScroll[2].getHeight();
            }
            drawBackgroundImage(g, x, drawOffset, blockSize);
        }
    }

    /**
     * draw the background of the scroll according to the offset and the BlockSize
     */
    protected void drawBackgroundImage(Graphics g,int x,int y,int height){
        // Stacks the top cap at y, whole center tiles below it, and the bottom cap. Example: y
        // 100, height 50, caps of 10 and center 8 give centerEnd 140 and tiles at 110, 118 and
        // 126. The loop ends at 134, and since 132 > 110 the bottom cap goes at 134. When no tile
        // fits, the bottom cap goes at centerEnd.
        int centerEnd = y + height - m_imgScroll[2].getHeight();
        int centerImageH = m_imgScroll[1].getHeight();
        int yCenter = y + m_imgScroll[0].getHeight();
        int yLastCenterPaint = centerEnd - centerImageH;
        // Printing the Top image
        g.drawImage(m_imgScroll[0], x, y);
        //printing the Center images
        int i;
        for(i = yCenter; i <= yLastCenterPaint; i += centerImageH) {
            g.drawImage(m_imgScroll[1], x, i);
        }
        //Printing the Bottom image
        if (i > yLastCenterPaint && yLastCenterPaint > yCenter){
            g.drawImage(m_imgScroll[2], x, i);
        }
        else{
            g.drawImage(m_imgScroll[2], x, centerEnd);
        }
    }
    public void createDialog(TMDialog d,Component body,Command posCommand,Command negCommand,Command thirdCommand) {
        createDialog(d, body, posCommand, negCommand);
        if (thirdCommand!=null)
            d.getScreen().addCommand(thirdCommand);
    }

    /**
     * The negative command goes to the dialog's screen and the positive one becomes the default
     * command; either may be null. The body is then wrapped by styleDialogContainer, which
     * replaces the container's layout.
     */
    public void createDialog(TMDialog d,Component body,Command posCommand,Command negCommand) {
        if (negCommand!=null)
            d.getScreen().setNegativeCommand(negCommand);
        if (posCommand!=null)
            d.setDefaultCommand(posCommand);
        styleDialogContainer(d,body);
    }

    /**
     * Replaces the container's layout with a BorderLayout: the body in the center between two
     * strip labels, each as tall as the pop-up strip image. m_imgPopUpStrip must already be set,
     * as initAdvanced does. The strips take the container's preferred width as measured before
     * these components are added.
     */
    public void styleDialogContainer(Container cont, Component body){
        body.setUIID("TMDialogContent");
        final TMLabel stripLabelTop = new TMLabel();
        final TMLabel stripLabelBottom = new TMLabel();
        stripLabelTop.setUIID("TMDialogSripBorder");
        stripLabelBottom.setUIID("TMDialogSripBorder");
        stripLabelTop.setPreferredSize(new Dimension(cont.getPreferredW(), m_imgPopUpStrip.getHeight()));
        stripLabelBottom.setPreferredSize(new Dimension(cont.getPreferredW(), m_imgPopUpStrip.getHeight()));

        cont.setLayout(new BorderLayout());
        cont.addComponent(BorderLayout.NORTH, stripLabelTop);
        cont.addComponent(BorderLayout.CENTER, body);
        cont.addComponent(BorderLayout.SOUTH, stripLabelBottom);
    }

    /**
     * Returns a non-editable, focusable four-row text area with the dialog text UIID that grows
     * with its content. The constraint value 6 is passed as is.
     */
    public TMTextArea createTextArea(String text, boolean isMain, boolean hasNoButtons){
        TMTextArea msg = new TMTextArea(text, 4);
        msg.setUIID("TMDialogMainText");
        msg.setConstraint(6);
        msg.setGrowByContent(true);
        msg.setEditable(false);
        msg.setFocusable(true);
        return msg;
    }
    /**
     * Returning 0 means layouts reserve no room for a scrollbar. drawVerticalScroll positions the
     * thumb using the superclass width instead.
     */
    public int getVerticalScrollWidth() {
        // do not allocate space for the vertical scrollbar.
        // it is only used for drawing
        return 0;
    }

    /**
     * Requires setScrollImages to have run, since the array itself is dereferenced. A null top
     * image gives 0.
     */
    public int getScrollImageWidth() {
        return (m_imgScroll[0] != null ? m_imgScroll[0].getWidth() : 0);
    }
    /**
     * Builds a direction-0 gradient from the carousel's background color in day mode, or from the
     * Carousel Night extension color otherwise. The image is one tenth of the component's width
     * and its full height, with the first 30 percent as the step. Example: a 240 by 400 component
     * gives a 24 by 400 image with a 120 px step. The result goes into the static BG_IMAGE, so
     * while the component has zero width the image from the last call, possibly made for another
     * carousel, is applied instead.
     */
    public void setCarouselBGImage(Carousel carousel, Component bgComp, boolean isDayMode, boolean isPortrait){
        int i = (isDayMode ? carousel.getStyle().getBgColor() : UIManager.getInstance().getExtensionColor("Carousel", "Night"));
        if(bgComp.getWidth() > 0){
            BG_IMAGE = createBgImage(bgComp.getWidth()/10, bgComp.getHeight(), i, bgComp.getHeight()*30/100, 219, 0);
        }
        if(BG_IMAGE != null){
            bgComp.getStyle().setBgImage(BG_IMAGE);
            bgComp.getStyle().setBackgroundType((byte) 4);
        }
    }

    /**
     * Shared by the whole class; it holds the last carousel image that was created.
     */
    public static Image BG_IMAGE = null;
    /**
     * Regenerates the curtain background only when the background component exists, has non-zero
     * height, and has either no image or one whose height no longer matches. The new image is 10
     * px wide and uses direction 2, which keeps index 0 of the ramp at the top row.
     */
    public void setCurtainBGImage(Curtain curtain){
        Image image;
	if (curtain.m_bgComponent == null) {
	    image = null;
	} else {
	    image = curtain.m_bgComponent.getUnselectedStyle().getBgImage();
	}
        if(curtain.m_bgComponent != null && (image == null || image.getHeight() != curtain.m_bgComponent.getHeight())){
            if(curtain.m_bgComponent.getHeight() != 0){
                Image bgImage = createBgImage(10, curtain.m_bgComponent.getHeight(), curtain.getUnselectedStyle().getBgColor(), curtain.m_bgComponent.getHeight()*Curtain.CURTAIN_IMG_STEP_HEIGHT/100, Curtain.CURTAIN_IMG_STEP_OPACITY, 2);
		curtain.m_bgComponent.getUnselectedStyle().setBgImage(bgImage);
		curtain.m_bgComponent.getUnselectedStyle().setBackgroundType((byte) 4);
            }
        }
    }

    /**
     * Creating Image in ARGB format
     * @param direction 0 or 2 - vertical gradient, otherwise horizontal gradient
     */
    public static Image createBgImage(int width, int height, int color, int step, int stepOpacity, int direction){
        // Directions 0 and 2 run the ramp down the rows; any other value runs it across the
        // columns.
        int len = ((direction == 0 || 2 == direction)? height : width);

        int[] argbRow = new int[len];
        paintGradientRGB(argbRow, color, 0, step, 0, stepOpacity);
        paintGradientRGB(argbRow, color, step, len, stepOpacity, 255);
        
        int[] rgbData = new int[height*width];
        for(int h = 0; h < height; h++){
            for(int w = 0; w < width; w++){
                // Direction 2 puts ramp index 0 at the top row, and direction 0 reverses it so the
                // fully opaque end is at the top. Horizontally, direction 3 puts index 0 at the
                // left column and other values reverse it.
                if(direction == 0 || 2 == direction){
                    rgbData[h*width+w] = (direction == 2 ? argbRow[h] :  argbRow[height-h-1]);
                }
                else{
                    rgbData[h*width+w] = (direction == 3 ? argbRow[w] :  argbRow[width-w-1]);
                }
            }
            
        }
        return Image.createImage(rgbData, width, height);
    }
    /**
     * Fills argbData from fromIndex up to, but not including, toIndex with color plus a linearly
     * stepped alpha. If either opacity is negative, the alpha stays constant at -fromOpacity. An
     * empty range divides by zero in float arithmetic, which gives an infinite or NaN step without
     * an exception, and the loop writes nothing.
     */
    private static void paintGradientRGB(int[] argbData, int color, int fromIndex, int toIndex, int fromOpacity, int toOpacity){
        float opacityStep;
        float opacity;
        if(fromOpacity >= 0 && toOpacity >= 0){
            opacityStep = (float)(toOpacity-fromOpacity)/(toIndex-fromIndex);
            opacity = fromOpacity;
        }
        else{
            opacityStep = 0;
            opacity = -fromOpacity;
        }
        for(int i = fromIndex; i < toIndex; i++){
            // The float alpha is truncated to an int before it is shifted into the top byte.
            argbData[i] = ((int)opacity << 24) | color;
            opacity += opacityStep;
        }

    }

    /**
     * Sizes the options menu to the screen's preferred width and to its pane height plus vertical
     * padding. y is set so the menu's bottom edge meets the top of the menu bar. Example: a 320 px
     * screen, a 40 px menu bar and a 200 px menu give y = 80.
     */
    public void layoutOptionsMenu(OptionsMenu current){
        current.m_height = current.m_hPane + current.getStyle().getPadding(Component.TOP)+current.getStyle().getPadding(Component.BOTTOM);
        current.m_width = current.m_screen.getPreferredW();
        current.setPreferredSize(new Dimension(current.m_width, current.m_height));
        current.setY(current.m_screen.getPreferredH() - current.m_screen.getMenuHeight() - current.m_height +0);
    }
    /**
     * Positions a submenu over its parent. It is up to six rows high, based on the selected item's
     * preferred height, and is centered on the parent's selected item. It is pulled up to end 10
     * px above the parent's bottom, then pushed down below the screen header if there is one. It
     * is inset 15 px from the parent's left edge and is 30 px narrower. Example: 40 px rows, 10 px
     * of padding and a parent item at 300 give height 250 and y 175.
     */
    public void layoutOptionsSubMenu(OptionsMenu current){
        Component cmp = current.m_pane.getComponentAt(current.getSelectedIndex());
        int i = (6 >= current.m_pane.getComponentCount() ? current.m_pane.getComponentCount() : 6);
        int height = cmp.getPreferredH()*i + current.getStyle().getPadding(Component.TOP)+current.getStyle().getPadding(Component.BOTTOM);
        Component cmpParent = current.m_parentMenu.m_pane.getComponentAt(current.m_parentMenu.getSelectedIndex());
        int y = cmpParent.getAbsoluteY()-height/2;
        if(y+height+10 > current.m_parentMenu.getAbsoluteY()+current.m_parentMenu.getHeight()){
            y = current.m_parentMenu.getAbsoluteY()+current.m_parentMenu.getHeight()-10-height;
        }
        int headerBottomY = 0;
        if(current.m_screen.getHeader(false) != null){
            headerBottomY = current.m_screen.getHeader(true).getAbsoluteY()+current.m_screen.getHeader(true).getHeight();
        }
        // The header check runs last, so when the two limits conflict the submenu stays below the
        // header even if it then extends past the parent's bottom.
        if(y < headerBottomY+0){
            y = headerBottomY+0;
        }
        
        current.setX(current.m_parentMenu.getX()+15);
        current.setY(y);
        current.m_width = current.m_parentMenu.getWidth()-30;
        current.m_height = height;
        current.setSize(new Dimension(current.m_width, current.m_height));
    }
    /**
     * Returns a label covering the screen width from y 0 down to the menu's current y, which
     * layoutOptionsMenu sets. Night mode appends Night to the UIID.
     */
    public Component optionsMenuCreateBackdropLayer(OptionsMenu current, boolean isDayMode){
        TMLabel backDrop = new TMLabel(" ");
        backDrop.setY(0);
        int w = current.m_screen.getPreferredW();
        int h = current.getY();
        backDrop.setPreferredSize(new Dimension(w, h));
        backDrop.setUIID("OptionsMenuBackdrop"+(isDayMode ? "" : "Night"));
        return backDrop;
    }

    /**
     * Labels that need size recalculation or have an icon go through the full superclass label
     * drawing, and the text position and width that drawLabelText last recorded are copied into
     * the label. Other labels reuse those stored values and call drawLabelText directly, which
     * skips the layout work.
     */
    public void drawTMLabel(Graphics g, TMLabel l){
        if(l.shouldCalcPreferredSize() || l.getIcon() != null){
            super.drawLabel(g, l);
            l.m_x = m_x;
            l.m_y = m_y;
            l.m_textSpaceW = m_textSpaceW;
        }
        else{
            drawLabelText(g, l, l.getText(), l.m_x, l.m_y, l.m_textSpaceW);
        }
    }
    /**
     * Scratch fields that drawLabelText writes on every call and that drawTMLabel reads right
     * after super.drawLabel.
     */
    private int m_x ;
    private int m_y;
    private int m_textSpaceW;

    /**
     * Draws the label's swapped text instead of the text argument, and returns 0 without drawing
     * when there is none. x, y and width are recorded first, so drawTMLabel can read them even
     * when nothing is drawn.
     */
    protected int drawLabelText(Graphics g, Label l, String text, int x, int y, int textSpaceW) {
        m_x = x;
        m_y = y;
        m_textSpaceW = textSpaceW;
        return (l.getSwapedText() == null ? 0 : super.drawLabelText(g, l, l.getSwapedText(), x, y, textSpaceW));
    }
    
    /**
     * setBidiAlgorithm passes this to UIManager together with the bidi flag.
     */
    private boolean ArabicUi;
    
    /**
     * Changing the mode between RTL and LTR
     * @param rtl
     */
    public void setRTL(boolean rtl, boolean ArabicUi) {
        // ArabicUi is stored before setBidiAlgorithm is called, because that call forwards the
        // field to UIManager. Scroll images are reloaded only when the direction flips, since
        // setScrollImages mirrors them according to the flag current at load time. The combo and
        // close-sign images are not reloaded here.
        boolean prevRTL = isRTL();
        setRTL(rtl);
        this.ArabicUi = ArabicUi;
        Images.setIsRTL(rtl);
        setBidiAlgorithm(true);
	if(rtl != prevRTL){
            setScrollImages(Images.getImage("/i/gui/scroll/scroll_top.png", false),Images.getImage("/i/gui/scroll/scroll.png", false)
				,Images.getImage("/i/gui/scroll/scroll_bottom.png", false));
        }
    }
    
    /**
     * Sets the superclass flag and also toggles UIManager's bidi handling, passing the stored
     * ArabicUi value.
     */
    public void setBidiAlgorithm(boolean bidiAlgorithm) {
        super.setBidiAlgorithm(bidiAlgorithm);
        UIManager.getInstance().toggleBidiAlgorithm(bidiAlgorithm, ArabicUi);
    }

    /**
     * Returns the given style's horizontal margins plus its horizontal padding;
     * drawTextFieldVerticalScroll uses this to place the thumb.
     */
    public int getVerticalScrollWidth(Style s) {
        return s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT) +
            s.getPadding(Component.LEFT) + s.getPadding(Component.RIGHT);
    }
    /***
     * Adding the Widget close UI sign
     * @param g
     * @param comp
     */
    protected void drawWidgetCloseSign(Graphics g, Component comp){
        // Loads the close-sign resources on first use.
        if (!isWidgetSet)
            setWidgetClosedSign();
        //Saving the original clip, to be restored after painting
        int oX = g.getClipX();
        int oY = g.getClipY();
        int oWidth = g.getClipWidth();
        int oHeight = g.getClipHeight();
        g.setFont(widgetCloseTextFont);
        //Adding ... at close of Text if the charLength Is above Limit
        if (widgetCloseText.length()>widgetCloseCharLenghtLimit){
            // Text longer than the limit is cut to the limit minus 3 characters, plus "...", which
            // keeps the total at the limit. The result is saved in the field, so later calls see
            // it already shortened. A limit below 3 with longer text makes substring throw.
            widgetCloseText=widgetCloseText.substring(0,widgetCloseCharLenghtLimit-3);
            widgetCloseText+="...";
        }

        int getX=comp.getX();
        int leftWidth = widgetCloserLeft.getWidth();
        int rightWidth = widgetCloserRight.getWidth();
        int StringWidth=widgetCloseTextFont.stringWidth(widgetCloseText);
        int midStartX=getX+leftWidth;
        int midEndX=StringWidth+midStartX;
        int halfHeight=widgetCloserMid.getHeight()/2;
        int yPaint=(comp.getY()+comp.getHeight()/2-halfHeight);
        
        //Calculate the overflow of the CarouselComponent
        int overflowWidht = Math.max(0, leftWidth + rightWidth + StringWidth - comp.getWidth());
        int overFlowX = overflowWidht / 2;
        g.setClip(oX - overFlowX, oY, oWidth + overflowWidht, oHeight);// Update the clip rec
        g.translate( -overFlowX, 0);

        g.drawImage(widgetCloserLeft,getX,yPaint );
        // The middle image is drawn at every pixel from midStartX to midEndX, so it fills the text
        // width even if the image is 1 px wide. The right cap then starts one middle-image width
        // minus 1 after midEndX.
        for (int i=midStartX;i<midEndX;i++)
            g.drawImage(widgetCloserMid, i, yPaint);
        g.drawImage(widgetCloserRight, midEndX + widgetCloserMid.getWidth() - 1, yPaint);
        g.setColor(widgetCloseTextColor );
        // The text is centered vertically on the middle image.
        yPaint+=halfHeight-widgetCloseTextFont.getHeight()/2;   
        g.drawString(widgetCloseText,midStartX,yPaint);

        // Restore the Graphics Clip and translation
        g.setClip(oX + overFlowX, oY, oWidth, oHeight);// Update the clip rec
        // The clip is set in translated coordinates before the translation is undone, so oX +
        // overFlowX restores the original absolute clip.
        g.translate(overFlowX, 0);
    }
    /***
     * Return the CarouselLayout
     * @param carousel
     * @return
     */
    public CarouselLayout getCarouselLayout(Carousel carousel) {
        return new CarouselLayout(carousel);
    }

    public Component createCarouselComponent(Carousel c,Widget widget,Image focusedImage,Image disabledImage,int nId,boolean dayMode) {
        CarouselComponent comp = new CarouselComponent(c, widget, focusedImage, disabledImage, nId);
        // The new component is returned hidden.
        comp.setVisible(false);
        return comp;
    }

    /**
     * Draws the icon and lets the widget paint itself. For a selected item it then draws the close
     * sign when the widget is attached to a parent, or otherwise the tooltip when the tooltip
     * label has text. The tooltip is clipped to the carousel's bounds, and the previous clip is
     * restored afterwards.
     */
    public void drawCarouselComponent(Graphics g, Carousel carousel, Component cc, Widget w,TMLabel toolTip,boolean selected, Rectangle rect) {
        CarouselComponent carouselComponent = (CarouselComponent) cc;
        g.drawImage(carouselComponent.getIcon(), carouselComponent.getX(), carouselComponent.getY());
        if (w!=null){
            w.paintOnCarousel(g, selected,rect);

        }
        //draw the Widget Close sign if there is a widget
        if (selected && w!=null && w.getParent()!=null){
            drawWidgetCloseSign(g,carouselComponent);
        }else{
        if (selected && (toolTip.getText() != null && toolTip.getText().length() > 0)) {
            //Saving the original clip, to be restored after painting
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.setClip(carousel.getX(), carousel.getY(), carousel.getWidth(), carousel.getHeight());
            String tip = carouselComponent.getTooltipText();
            if (tip != null) {
                g.setFont(carouselComponent.getTooltipFont());
                int wComp = carouselComponent.getWidth();
                // m_align is a percentage of the component width measured back from its right
                // edge: 0 places the tooltip at the right edge and 100 at the left. Example: x 50,
                // width 80 and align 25 give 50+80-20 = 110.
                int x = carouselComponent.getX() + wComp - (carouselComponent.m_align * wComp) / 100;
                int y = carouselComponent.getY() + carouselComponent.getHeight() / 2 - toolTip.getHeight() / 2;
                toolTip.setX(x);
                toolTip.setY(y);
                Border b = toolTip.getStyle().getBorder();
                b.paintBorderBackground(g, toolTip);
                toolTip.paint(g);
            }
            //Restoring the clip position
            g.setClip(cx, cy, cw, ch);
        }
       }

    }

    /**
     * Centers the bidi-converted description horizontally on the component, places it at the
     * component's m_y offset within its parent, and draws it in the shared description color.
     */
    public void drawCarouselDescription(Graphics g, Carousel carousel, Component comp) {
        CarouselComponent carouselComponent = (CarouselComponent)comp;
        String text =carouselComponent.getDescription();
        text=BidiAlgorithm.convertString(text);
        Style style = carouselComponent.getStyle();
        Font font = style.getFont();
 	g.setColor(CarouselComponent.s_fgColorDescription);
        //The center x position to write the description
        int x=carouselComponent.getX()+carouselComponent.getWidth()/2-font.stringWidth(text)/2;
        int y=carouselComponent.m_y+carouselComponent.getParent().getY();
        font.drawChars(g, text.toCharArray(), 0, text.length(),
                     x,y);
    }

    public void sizeChangeCarousel(Carousel carousel, Component bg, int w, int h){

    }

    /**
     * Trims chars so that its width plus "..." fits maxWidth, and leaves strings that already fit
     * untouched. Example: 8 characters of 10 px, maxWidth 50 and a 30 px ellipsis: pos falls from
     * 7 to 2, where the prefix is 20 px, giving "ab...".
     */
    public String addEllipsisAtEndOfString(String chars, int maxWidth, Font font){
        final String ellipse = "...";
        if(maxWidth < font.stringWidth(chars)){
            int pos = chars.length() - 1;
            int ellipsisWidth = font.stringWidth(ellipse);
            while(pos > 0 && font.substringWidth(chars, 0, pos) > maxWidth - ellipsisWidth){
                pos--;
            }
            // keep the cut position at least the ellipsis length before the end of the string
            pos += ellipse.length();
            while(pos > chars.length()){
                pos--;
            }
            pos -= ellipse.length();
            chars = chars.substring(0,pos) + ellipse;
        }
        return chars;
    }

    /**
     * Clamps d's width between the screen width minus the larger side margins and the screen width
     * minus the smaller ones. Height is clamped the same way, with menuHeight also taken off the
     * upper bound. marginMax and marginMin hold vertical margins at indexes 0 and 1 and horizontal
     * ones at 2 and 3. Example: width 240 with horizontal maxima 20 and minima 5 bounds widths to
     * 200 to 230, so a 180 request becomes 200. The maximum is applied last, so it wins if the
     * bounds cross. d is changed in place and returned.
     */
    public Dimension getDialogPrefSize(int width, int height, boolean isPortrait, Dimension d, int menuHeight, int[] marginMax, int[] marginMin){
        int wCurrent = d.getWidth();
        int wMin = width - marginMax[2] - marginMax[3];
        int wMax = width - marginMin[2] - marginMin[3];
        if(wCurrent < wMin){
            wCurrent = wMin;
        }
        if(wCurrent > wMax){
            wCurrent = wMax;
        }
        d.setWidth(wCurrent);
        
        int hCurrent = d.getHeight();
        int hMin = height - marginMax[0] - marginMax[1];
        int hMax = height - menuHeight - marginMin[0] - marginMin[1];
        if(hCurrent < hMin){
            hCurrent = hMin;
        }
        if(hCurrent > hMax){
            hCurrent = hMax;
        }
        d.setHeight(hCurrent);
        return d;
    }
    /**
     * Returns null when text is null. Otherwise it returns a vertical box with one non-scrolling,
     * content-sized text area per non-null string, using the given font when there is one.
     */
    public Component createTooltip(Tooltip tooltip, String[] text, Font font){
        Container toolTipContent = (text == null ? null : new Container(new BoxLayout(BoxLayout.Y_AXIS)));
        if(text != null){
            for (int i = 0; i < text.length; i++) {
                if (text[i] != null) {
                    TMTextArea ta = new TMTextArea();
                    ta.setUIID("ScreenTooltipText");
                    if (font != null) {
                        ta.getStyle().setFont(font);
                    }
                    ta.setConstraint(6);
                    ta.setGrowByContent(true);
                    ta.setIsScrollVisible(false);
                    ta.setText(text[i]);
                    toolTipContent.addComponent(ta);
                }
            }
        }
        return toolTipContent;
    }
    /**
     * Delegates with null text, so the translated default message is used.
     */
    public TMDialog creatSearchingDialog(boolean isDayMode,int commandId){
        return createSearchingDialog(isDayMode, commandId,null);
    }
    /**
     * Builds a dialog with the message, or a translated default, above an animated sprite. It has
     * a single command built from commandId, and the day or night mode is applied.
     */
    public TMDialog createSearchingDialog(boolean isDayMode,int commandId, String searchingText){
        String s = searchingText == null ? Translator.getText(35) : searchingText;
        Container cont = new Container(new BorderLayout());
        TMTextArea msg = new TMTextArea();
        msg.setUIID("TMDialogMainText");
        msg.setGrowByContent(true);
        msg.setConstraint(6);
        msg.setText(s);
        cont.addComponent(BorderLayout.CENTER, msg);

        TMSprite waitSprite=new TMSprite(0);
        waitSprite.startAnimation(true);
        cont.addComponent(BorderLayout.SOUTH, waitSprite);
        TMDialog dialogCancel = new TMDialog(cont, null, new TMCommand(Translator.getText(1444),commandId));
        dialogCancel.dayModeChanged(isDayMode);
        return dialogCancel;
    }
    /**
     * Uses the same layout as createSearchingDialog but adds no command and sets a timeout on the
     * dialog.
     */
    public TMDialog createLoadingDialog(boolean isDayMode, String searchingText, int TimeOut){
        String s = searchingText == null ? Translator.getText(35) : searchingText;
        Container cont = new Container(new BorderLayout());
	cont.setUIID("TMDialogLoadingCont");
        TMTextArea msg = new TMTextArea();
        msg.setUIID("TMDialogMainText");
        msg.setGrowByContent(true);
        msg.setConstraint(6);
        msg.setText(s);
        cont.addComponent(BorderLayout.CENTER, msg);
        //Adding a loading sprite at the bottom
        TMSprite waitSprite=new TMSprite(0);
        waitSprite.startAnimation(true);
        cont.addComponent(BorderLayout.SOUTH, waitSprite);

        TMDialog dialogCancel = new TMDialog(cont, null, null);
        dialogCancel.dayModeChanged(isDayMode);
        dialogCancel.setTimeout(TimeOut);
        return dialogCancel;
    }

    /**
     * Stores the flag as given; isDayMode returns it unchanged.
     */
    public void setDayMode(boolean nightMode) {
        m_isDayMode = nightMode;
    }

    public boolean isDayMode() {
        return m_isDayMode;
    }
}
