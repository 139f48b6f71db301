package com.welrevia.dalranor;

import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Rectangle;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.events.WidgetListener;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for all widgets. This class defines some basic behaviour for all
 * widget types.
 */
public abstract class Widget extends Container
{
    protected AScreen m_screen;
    protected Carousel m_carousel;
    private int m_validAnchor;

    /** User widget ID */
    private String m_id;
    private Hashtable m_properties;

    /** widget current y position */
    protected int m_y;
    /** widget current x position */
    protected int m_x;

    protected int m_entryAnimationDuration;
    protected boolean     m_animateEntry;
    protected boolean     m_isExitMotion;
    private boolean      m_shouldUpdateTooltip;
    private boolean m_isDayMode;
    /**
     * indicates if the entry animation for this widget is running.
     */
    protected boolean m_animating;

    /**
     * indicates if the widget is open or closed to the pane (for visibility)
     */
    public boolean m_isWidgetDisplayed;
    /**
     * indicates if the current screen is closed to carousel
     */
    public byte m_closeCarousel;

    private boolean m_userSetAnimationDirection;
    /** Tooltip font */
    private TMFont    m_tooltipFont;

    protected Motion  m_entryMotion;

    /** Selection animation motion */
    protected Motion  m_selectMotion;
    /**
     * A list of widget listeners registered to be notified of the widget's
     * state changes
     */
    protected Vector  m_listeners;

    // motion vars
    /** Anchor value affects the direction of the entry animation **/
    int               m_entryAnimationDirection;

    /** Y value currently set by the animation motion */
    int               m_animValue;

    boolean           m_isAnimHoriz;
    boolean           m_yAnchored;

    protected boolean m_disappearOnMarginChange;
    protected int     m_origY;

    public Hashtable getProperties() {
        return m_properties;
    }

    public String getId()
    {
        return m_id;
    }

    /** The carousel that shows this widget (Carousel.setCarouselComponents). */
    public void setCarousel(Carousel carousel)
    {
        m_carousel = carousel;
    }

    /**
     * Does initializing stuff common to all widgets.
     * 
     * @param screen
     *                screen's reference
     * @return true if the widget is initialized successfully and can be used,
     *         false otherwise
     */
    public final boolean initInternal(AScreen screen, Object app, Hashtable props)
    {
        // Must be set first: the anchor computation calls setShouldCalcPreferredSize(true), which
        // relayouts through m_screen.
        m_screen = screen;

        setHandlesInput(true);
        setSmoothScrolling(false);
        m_closeCarousel = 0;

        m_tooltipFont = TMFont.getFont(FontId.BOLD_EXSMALL);

        // -1 marks the anchor as not yet computed. It is reset before init() so getValidAnchor()
        // below recomputes it after the subclass has set up its state.
        m_validAnchor = -1;
        m_entryAnimationDuration = AnimDuration.get("WidgetEntry");
        m_entryAnimationDirection = 0;

        boolean res = init(app, props);
        // props must not be null. The ID is read after init(), so it is not available to the
        // subclass during init().
        m_id = (String) props.get("ID");

        m_validAnchor = getValidAnchor();
        m_properties = props;
        
        setShouldUpdateToolTipText(true);
        return res;
    }

    /**
     * Gets the image which corresponds to the passed file name.
     * 
     * @param fileName
     *                file name
     * @param isUi
     *                if this is a UI image or not. used to choose the correct
     *                folder
     * @return the requested image. null is returned in case of failure.
     */
    protected Image getImage(String fileName, boolean isUi)
    {
        // The resource lookup is tried first, with the shared image cache as fallback. The result
        // is null only when both fail.
        Image img = ResourceFiles.getImage(fileName, isUi, 0);
        if (img == null)
        {
            img = Images.getImage(fileName, isUi);
        }
        return img;
    }

    public static Vector createImagesVector(Widget w, String prefix) {
        Vector frames = new Vector();
        int i=0;
        // Loads prefix_sel_0.png, prefix_sel_1.png and so on, stopping at the first missing file.
        // With files 0, 1 and 3 present, only two frames are returned.
        Image img = w.getImage(prefix+"_sel_" + i + ".png", true);
        while (img != null) {
            frames.addElement(img);
            i++;
            img = w.getImage(prefix+"_sel_" + i + ".png", true);
        }
        // Returns null rather than an empty vector, so callers can test for "no selection
        // animation".
        if (i == 0) frames = null;
        
        return frames;
    }
    
    /**
     * Starts the widget selection animation motion.
     * Once it is finished, calls Carousel.openWidget();
     * This method has to be re-defined by subclasses in order to provide the selection animation.
     * @return true if selection animation has started, false otherwise.
     */
    public boolean animateSelection(Carousel carousel) {
        boolean ret = false;
        Vector frames = getSelectionFrames(); 
        if (frames != null) {
            m_carousel = carousel;
            // The motion runs over frame indexes, from 0 to frames.size()-1. initInternal() must
            // have run first so m_screen is set.
            m_selectMotion = Motion.createLinearMotion(0, frames.size()-1, AnimDuration.get("WidgetSelection"));
            m_screen.registerAnimated(this);
            m_selectMotion.start();
            ret = true;
        }
        return ret;
    }

    /**
     * Should be invoked by the clients to add this widget to the screen and run
     * its entry motion if exists.
     */
    public final void open(boolean animate)
    {
        // onShow() runs whether or not the entry is animated.
        onShow();

        if (m_animateEntry && animate)
        {
            // Entry animation needs both the widget flag and the caller's request. Otherwise
            // listeners hear "opened" immediately.
            openWidget(animate);
            notifyState(0);
        }
        else
        {
            notifyState(1);
        }
    }
    
    private void openWidget(boolean animate) {
        m_isExitMotion = false;
        m_entryMotion = m_screen.initAnimationMotion(this, m_entryMotion, m_entryAnimationDuration, (byte) 0);
        // Seeds the animated value with the start position so painting before the first animate()
        // tick is correct.
        m_animValue = m_entryMotion.getSourceValue();
        m_entryMotion.start();
        setAnimating(true);
        m_screen.registerAnimated(this);
    }

    public boolean animate()
    {
        boolean res = super.animate();
        if (m_entryMotion != null)
        {
            // Read the finished flag before the value. When the flag is true, the value read
            // afterwards is already the end value, so the widget is never left short of its
            // target.
            boolean motionFinished = m_entryMotion.isFinished();
            m_animValue = m_entryMotion.getValue();

            if (m_screen.onAnimate(this))
            {
                m_screen.paintDirty();
            }
            if (motionFinished)
            {
                m_entryMotion = null;
                setAnimating(false);
                // After setAnimating(false) this stays registered only if a subclass overrides
                // shouldAnimating().
                if (!shouldAnimating())
                {
                    m_screen.deregisterAnimated(this);
                }
                // One motion field serves both directions. An entry ends as "opened", while an
                // exit ends through onClosed().
                if (!m_isExitMotion) 
                    notifyState(1);
                else 
                    onClosed();
            }
            else
                notifyState(0);
            res = true;
        }
        // animatiom motion of selection
        if (m_selectMotion != null) {
            // When the frame motion ends, the carousel opens this widget and the key lock is
            // released. Until then res stays true so frames keep advancing.
            if (m_selectMotion.isFinished()) {
                m_selectMotion = null;
                m_carousel.openWidget(this);
                //unlock
                m_carousel.m_keysLocked = false;
            }
            res = true;
        }

        return res;
    }

    /**
     * optional method which gets called when the user selects (presses SELECT)
     * the widget. If this method is defined, the clients should return true.
     * 
     * @return true if this method executes the whole logic of opening the
     *         widget, false otherwise.
     */
    public boolean execute()
    {
        return true;
    }

    /**
     * This method gets called to check if clicking this widget should give it
     * focus (and thus call its execute() method when SELECT is clicked again).
     * 
     * @return true to give focus to this widget, false otherwise (default)
     */
    public boolean needFocusOnExecute()
    {
        return false;
    }

    /**
     * This method gets called when the widget is shown (i.e. added to the
     * screen). Override if you wish to perform any initializations.
     */
    public void onShow()
    {
        return;
    }

    /**
     * This method gets called when the widget is being removed from the screen. 
     * Override if you wish to perform any cleanups.
     */
    public void onPop() {
    }

    /**
     * Returns whether this widget is currently animating its Entry motion
     * 
     * @return true if animating now, false otherwise
     */
    public boolean shouldAnimating()
    {
        return m_animating;
    }

    /**
     * Sets whether this widget is currently animating its Entry motion
     * 
     * @param animating
     *                true to set as animating, false otherwise
     */
    public void setAnimating(boolean animating)
    {
        m_animating = animating;
    }
    
    /**
     * Adds a widget listener to the list of widget listeners that will be
     * notified of this widget's state changes
     * 
     * @param wl WidgetListener instance
     */    
    public void addWidgetListener(WidgetListener wl)
    {
        // The list is created on first use. Adding the same listener twice makes it notified
        // twice.
        if (m_listeners == null) m_listeners = new Vector();
        m_listeners.addElement(wl);
    }

    /**
     * Removes the given WidgetListener from the listeners list
     * 
     * @param wl WidgetListener instance to remove
     */    
    public void removeWidgetListener(WidgetListener wl)
    {
        // Removes only the first occurrence of the listener.
        if (m_listeners != null) m_listeners.removeElement(wl);
    }

    /**
     * Removes the widget from the pane
     * 
     */
    public final void closeWidget() {
        // widget is opened. Close its with animation.
        if (m_screen.m_widget != null &&  m_screen.m_widget.m_animateEntry) {
            //1. calculate animation time based on the duration and the current position.
            // if the animation of entry is still not finished, need to calculate the 
            //new duration accordingly.
            int animationDuration = 0;
            if (m_entryMotion != null) {
                // Shortens the exit to the part of the entry that actually played, using integer
                // math. For example, with a 400 ms duration, a preferred height of 100 and a
                // current value of -40, the exit runs 400 * (-100 + 40) / -100 = 240 ms. The
                // preferred height must be nonzero.
                animationDuration = m_entryAnimationDuration * (- getPreferredH() - m_entryMotion.getValue()) / -getPreferredH();
            } 
            else {
                animationDuration = m_entryAnimationDuration;
            }
            m_isExitMotion = true;
            m_entryMotion = m_screen.initAnimationMotion(this, m_entryMotion, animationDuration, (byte) 1);
            m_entryMotion.start();
            m_screen.registerAnimated(this);
        } else {
            onClosed();
        }
    }

    public void onClosed() {
        // Repaints the old bounds before the widget is moved back to the pane margin.
        m_screen.repaint(getX(), getY(), getWidth(), getHeight());
        onHide();
        m_isWidgetDisplayed = false;
        m_isExitMotion = false;
        // Parks the widget at the first pane margin value.
        setY(m_screen.m_paneMarginScreen[TOP]);
        notifyState(2);
    }

    /** Called just before the widget is ready to be closed on the pane 
     * Override if you wish to perform any adaptations.
     */
    public void onHide() {
        
    }
    
    /**
     * Fires the widget change state to each of the registered listeners
     * 
     * @param state 0 for entering, 1 for opened, 2 for closed
     */
    public void notifyState(int state)
    {
        // States other than 0, 1 and 2 notify no one. Listeners are called in the order they were
        // added.
        if (m_listeners != null)
        {
            Enumeration e = m_listeners.elements();
            while (e.hasMoreElements())
            {
                WidgetListener wl = (WidgetListener) e.nextElement();
                if (state == 0)
                {
                    wl.widgetEntering(this);
                }
                else if (state == 1)
                {
                    wl.widgetOpened(this);
                }
                else if (state == 2)
                {
                    wl.widgetClosed(this);
                }
            }
        }
    }

    private int getAnchorInternal()
    {
        int anchor = getAnchor();
        // Accepts 0..256 only, and rejects anchors that combine 4 with 2, or 8 with 0x10.
        if (anchor < 0
                || anchor > 256
                || (anchor & 4) != 0 && (anchor & 2) != 0
                || (anchor & 8) != 0 && (anchor & 0x10) != 0)
        {
            throw new IllegalArgumentException("Anchor must be one of Widget.ANCHOR_*: " + anchor);
        }
        // A direction set through setEntryAnimationDirection() wins over the anchor. The checks
        // run in order, so an anchor with bit 2 set is treated as vertical direction 0 even if bit
        // 8 or 0x10 is also set.
        if (!m_userSetAnimationDirection)
        {
            if ((anchor & 2) != 0 || anchor == 32 || anchor == 0)
            {
                m_entryAnimationDirection = 0;
                m_isAnimHoriz = false;
            }
            else if ((anchor & 4) != 0 || (anchor & 0x100) != 0)
            {
                m_entryAnimationDirection = 2;
                m_isAnimHoriz = false;
            }
            else if ((anchor & 8) != 0)
            {
                m_entryAnimationDirection = 1;
                m_isAnimHoriz = true;
            }
            else if ((anchor & 0x10) != 0)
            {
                m_entryAnimationDirection = 3;
                m_isAnimHoriz = true;
            }
        }
        // Each anchor recomputation forces a new layout of this widget on the screen.
        setShouldCalcPreferredSize(true);
        return anchor;
    }

    public final int getValidAnchor()
    {
        // Cached after the first call. Only setShouldCalcAnchor(true) clears the cache.
        if (m_validAnchor == -1) m_validAnchor = getAnchorInternal();
        return m_validAnchor;
    }
    
    public void setShouldCalcAnchor(boolean shouldCalcAnchor) 
    {
        // Passing false leaves the cached anchor untouched.
        if (shouldCalcAnchor) m_validAnchor = -1;
    }
    
    public void setAnimateEntry(boolean animateEntry)
    {
        m_animateEntry = animateEntry;
    }
    
    /**
     * Programmatically sets the entry animation direction (defaults to
     * Component.TOP)
     * 
     * @param direction
     *                the direction for the Entry animation
     * @throws IllegalArgumentException
     *                 when an invalid direction is passed
     */
    public void setEntryAnimationDirection(int direction)
    {
        // Only 0..3 are accepted. 1 and 3 animate horizontally, 0 and 2 vertically.
        if (direction == LEFT || direction == RIGHT)
            m_isAnimHoriz = true;
        else if (direction == TOP || direction == BOTTOM)
            m_isAnimHoriz = false;
        else throw new IllegalArgumentException("Animation direction must be one of Component.TOP/BOTTOM/RIGHT/LEFT");
        
        m_entryAnimationDirection = direction;
        // From now on getAnchorInternal() no longer overwrites the direction.
        m_userSetAnimationDirection = true;
    }

    /**
     * Returns the tooltip font used for this widget
     * 
     * @return tooltip font
     */
    public Font getTooltipFont()
    {
        return m_tooltipFont;
    }

    /**
     * Sets this widget's tooltip font
     * 
     * @param f
     */
    public void setTooltipFont(TMFont f)
    {
        m_tooltipFont = f;
    }

	/**
	 * when setting this parameter to 'true', it indicates that the widget
	 * textual description should be updated (generally when it becomes
	 * visible). a typical example is the weather widget, which needs to display
	 * alongside it the maximum/minimum of the weather degrdee for each day it
	 * has, which may be changed when the the widget is currently displayed.
	 * 
	 */
    public void setShouldUpdateToolTipText(boolean updateTooltip)
	{
		m_shouldUpdateTooltip = updateTooltip;
	}
	
	public boolean shouldUpdateTooltip()
	{
		return m_shouldUpdateTooltip;
	}

    /**
     * Return a string which is to be used as a tooltip for this widget. For example:
     * "A Tooltip" might be this widget's tooltip text.
     * @return the tooltip string for this widget, or null if no tooltip text
     * should be displayed
     */
    public abstract String getTooltip();
    /**
     * Returns a string which is to be used for displaying something about the widget. For example:
     * "Amuzing description about this widget, which is used for some bla bla bla. And you better use it".
	 * It is used by the apps where the screen name can't be displayed.
     * @return the description text for this widget, or null if this widget does not
     * have a description.
     * 
     */
    public abstract String getDescription();

    /**
     * The image of the widget when it is getting the focus. by default, it 
     * is the same as the disabled mode .. meaning only one mode is considered 
     * for the widget
     * 
     */
    public abstract Image getFocusedImage();
    /**
     * The image of the widget when it is on the carousel pane, and it 
     * is not active, i.e. not selected. by default, it 
     * is the same as the focused mode .. meaning only one mode is considered 
     * for the widget
     * 
     */
    public abstract Image getDisabledImage();
    /**
     * returns the widget's anchor value. 
     */
    public abstract int getAnchor();
    /**
     * Initialization method. Implementations of this method may print out
     * error messages to the console and return false if the passed parameters
     * are insufficient.
     * 
     * @param midlet reference to the main midlet instance
     * @param props properties specifying this widget's different attributes
     * @return true if this widget can be used, false otherwise.
     */
    public abstract boolean init(Object midlet, Hashtable props);

    public abstract Vector getSelectionFrames();
    
    /**
     * Provides car navigation data.
     * Override in implementing widgets if you need car navigation. 
     * @param navData car navigation data
     */
    public void onNavigationData(Object navData) {
    }

    /**
     * Provides GPS data.
     * Override in implementing widgets if you need GPS. 
     */
    public void onGps() {
    }
 
    /**
     * Overrides Component.setShouldCalcPreferredSize to re-layout the widget
     * on the screen
     */
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
    {
		// A true value also asks the screen to relayout this widget, so m_screen must already be
		// set.
		if (shouldCalcPreferredSize) {
			m_screen.reLayout(this);
		}
        super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }

    /**
     * Paints widget instantly when carousel opens.
     * @param g
     * @param isFocused
     * @param carousel
     */
    public void paintOnCarousel(Graphics g, boolean isFocused, Rectangle carousel) {
        // Marks the widget as already shown so later paints skip the entry animation until
        // resetShownAfterCarouselOpened() is called.
        shownAfterCarouselOpened = true;
    }

    public boolean paintCloser() {
    	return false;
    }
    
    /**
     * Creates widgets based on provided properties list.
     * @return Array of widgets instances with properly initialized fields.
     */
    public static Widget[] createWidgetsFromProperties(Hashtable[] wp, AScreen form, Object app)
    {
	    // Entries whose class cannot be created or whose init() returns false are logged or
	    // skipped, and the remaining widgets keep their input order.
	    if (wp == null)
	        throw new IllegalArgumentException("Empty widget properties list");
	    Widget[] ret = null;
	    Vector v = new Vector();
	
	    for (int i = 0; i < wp.length; i++)
	    {
	        Hashtable widgetProps = wp[i];
	        String className = (String) widgetProps.get("CLASS");
	        try
	        {
	            if (className == null) throw new Exception("Missing widget CLASS property");
	            // The named class must be a Widget with a public no-argument constructor.
	            Widget w = (Widget)Class.forName(className).newInstance();
	            if (w.initInternal(form, app, widgetProps)) { // If the widget can be used 
	                v.addElement(w);
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	    int numOfWidgets = v.size(); 
	    // Returns null rather than an empty array when no widget could be created.
	    if (numOfWidgets > 0)
	    {
	        ret = new Widget[numOfWidgets];
	        for (int i = 0; i < numOfWidgets; i++)
	            ret[i] = (Widget) v.elementAt(i);
	    }
	    return ret;
	}

    /**
	 * Notify the visible widget about day/night mode.
	 * 
	 * @param bDayMode
	 *            true if the current mode is day, otherwise false.
	 */
    public final void dayModeChanged(boolean bDayMode) {
    	// Stored before UpdateDayMode() so overrides can read the new mode through getIsDayMode().
    	m_isDayMode = bDayMode;
    	UpdateDayMode();
    }
    
    /**
	 * Returns the current screen day/night mode.
	 * 
	 * @return true if the current mode is day, otherwise false.
	 */
    public boolean getIsDayMode() {
        return m_isDayMode;
    }
    
    /**
     * Overrides this method in order to provide the widget correct dimensions
     * when screen is switching from day to night mode.
     */
    public void UpdateDayMode()  {
    }  
    
    //override this function if need to use push mode
    public int getPushHValue() {
        return getHeight();
    }

    public boolean isAnimate() {
        // True while either the entry/exit motion or the selection motion is in progress.
        return m_entryMotion != null || m_selectMotion != null;
    }
    
    // this value is used to avoid painting the widget with its entry 
    // animation, but only once, the first time it is displayed on the carousel.
    protected boolean shownAfterCarouselOpened	= false ;

	/**
	 * Resets the flag indicating if the image has been shown afetr the carousel is opened.
	 * 
	 */
	public void  resetShownAfterCarouselOpened() {
		shownAfterCarouselOpened = false;
	}
}
