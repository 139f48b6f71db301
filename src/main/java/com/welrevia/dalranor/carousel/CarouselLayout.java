package com.welrevia.dalranor.carousel;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

/**
* The layout of carousel - holds the logic of carousel layout
* 
*/
public class CarouselLayout extends XYLayout
{

    protected Carousel            m_carousel;

    private int                   m_animValueX;
    private int                   m_animValueY;

    protected int                 m_animValueReplace;
    int                           m_animValueEntry;

    private CarouselMotion        m_horizMotion;
    private CarouselMotion        m_vertMotion;
    private boolean               m_backMove;

    protected Motion              m_entryMotion;
    protected Motion              m_replaceMotion;
    protected boolean             m_exiting;

    // location points for the carousel components
    private int                   m_locX[];
    private int                   m_locY[];

    protected int                 m_selected;
    // -1 moves to the left, otherwise to the right
    private int                   m_direction;

    private CarouselComponent     m_carouselComponents[];

    protected int                 m_prev;
    // in carousel of two components it is always the same component.
    private int                   m_next;

    protected int                 m_gotSelection;

    /**
     * Shared by every carousel layout; -1 marks the height as not yet read from the theme.
     */
    private static int            CAROUSEL_HEIGHT = -1;

    TMLabel                       m_bgLabel;

    /**
     * Constructor
     * 
     * @param carousel
     */
    public CarouselLayout(Carousel carousel)
    {
        m_carousel = carousel;
        // Only the first layout built reads the theme; later instances reuse the cached height.
        if (CAROUSEL_HEIGHT == -1)
        {
            CAROUSEL_HEIGHT = UIManager.getInstance().getExtensionInt ("Carousel", "h");
        }
    }

    /**
     * Init all data/screen
     */
    public void init()
    {
        // Five slots, one for each location 0..4 described at layoutCarouselComponents.
        m_locX = new int[5];
        m_locY = new int[5];

        m_exiting = false;

        m_bgLabel = new TMLabel();
        m_carousel.setLayer ("BG", m_bgLabel);
    }

    /**
     * Layout the components
     */
    public void layoutContainer(Container parent)
    {
        Dimension d = getPreferredSize (parent);
        // Adjusts the width of the screens to the screen width if needed
        if (m_carousel.m_carouselCompsLayer != null)
        {
            // Sizes are set here first, because the positioning steps below only move components
            // and never resize these layers.
            m_carousel.m_carouselCompsLayer.setSize (d);
        }
        if (m_carousel.m_carouselCompsLayerPrev != null)
        {
            m_carousel.m_carouselCompsLayerPrev.setSize (d);
        }
        m_bgLabel.setSize (d);

        // layout anchors and carousel page
        layoutCarouselComponentsLayer();
        // Anchors must be computed before the components are placed, since placement reads m_locX
        // and m_locY.
        layoutAnchors();
        layoutCarouselComponents();
    }

    /**
     * The preferred size is the screen width and the carousel height taken from the theme.
     */
    public Dimension getPreferredSize(Container parent)
    {
        return new Dimension (m_carousel.m_screen.getWidth(), CAROUSEL_HEIGHT);
    }

    /**
     * Anchor location. calculates the maximum carousel component width and height for calculating anchor locations.
     * anchor locations are in the center of page (horizontally) and vertically it's the center of the smaller components
     * pages.
     * <P>
     * Notice that the anchor points are not exactly in the center. This is because the big carousel component is symmetric
     * in terms of width and height, but smaller components can have width and height that are not. So when we calculate
     * the horizontal center we use the width of the smaller components, meanwhile when we calculate the vertical center
     * we use the height of the bigger components.
     */
    private void layoutAnchors()
    {
        int w = 0;
        int h = 0;
        int bW = 0;
        int bH = 0;

        Style style = m_carousel.getStyle();

        // With no components yet, w and h stay 0 and the side anchors sit on the padding edges.
        for (int i = 0; m_carouselComponents != null && i < m_carouselComponents.length; ++i)
        {
            // The true form is the one used for the selected component and the false form for its
            // neighbours. Doubling the half size gives the full size.
            int w_2 = m_carouselComponents[i].getCenterW (true) * 2;
            int h_2 = m_carouselComponents[i].getCenterH (true) * 2;

            if (w_2 > bW)
            {
                bW = w_2;
            }
            if (h_2 > bH)
            {
                bH = h_2;
            }

            w_2 = m_carouselComponents[i].getCenterW (false) * 2;
            h_2 = m_carouselComponents[i].getCenterH (false) * 2;

            if (w_2 > w)
            {
                w = w_2;
            }
            if (h_2 > h)
            {
                h = h_2;
            }
        }

        // For example, with padding 4, w = 60 and a display width of 240, the anchors are 34, 120
        // and 206.
        m_locX[1] = style.getPadding (Component.LEFT) + w / 2;
        m_locX[2] = Display.getInstance().getDisplayWidth (null) / 2;
        m_locX[3] = Display.getInstance().getDisplayWidth (null) - style.getPadding (Component.RIGHT) - w / 2;

        m_locY[1] = style.getPadding (Component.TOP) + h / 2;
        m_locY[2] = style.getPadding (Component.TOP) + bH / 2 + 10;
        m_locY[3] = m_locY[1];

        // The off-screen points mirror the center across each side anchor, so a step from 1 to 0
        // equals a step from 2 to 1. With 34/120/206 this gives locX[0] = -52 and locX[4] = 292.
        m_locX[0] = m_locX[1] - (m_locX[2] - m_locX[1]);
        m_locX[4] = m_locX[3] + (m_locX[3] - m_locX[2]);

        // The off-screen points lie as far above the side anchors as the center lies below them.
        // For locY 25/55 this gives locY[0] = locY[4] = -5.
        m_locY[0] = m_locY[1] - (m_locY[2] - m_locY[1]);
        m_locY[4] = m_locY[3] - (m_locY[2] - m_locY[3]);

    }

    /**
     * Layout the carousel components.
     * <P>
     * upon click (left or right) it plays a move animation for the components so that they appears rotating around the
     * inner edge of carousel page (the container itself - <code>m_carouselCompsLayer</code>).
     * <P>
     * There are 5 locations on the screen in which the <code>CarouselComponent</code>s can be located:
     * 0 - out of screen on the left, 1 - left, 2 - center, 3 - right, 4 - out of screen on the right.
     * <P>
     * When not animating, the selected (bigger) <code>CarouselComponent</code> is located in the center, the previous
     * one on the left and the next one on the right.
     */
    private void layoutCarouselComponents()
    {
        if (m_carouselComponents != null)
        {
            // Requires m_selected, m_prev and m_next to be valid indices, as set by setSelected or
            // updatePrevNext.
            if (m_horizMotion == null) // not in animation
            {
                for (int i = 0; i < m_carouselComponents.length; ++i)
                {
                    m_carouselComponents[i].setSize (m_carouselComponents[i].getPreferredSize());
                }

                m_carouselComponents[m_selected].setX (m_locX[2] - m_carouselComponents[m_selected].getCenterW (true));
                m_carouselComponents[m_selected].setY (m_locY[2] - m_carouselComponents[m_selected].getCenterH (true));
                // With two components m_next equals m_prev, so the left placement below overrides
                // this one.
                m_carouselComponents[m_next].setX (m_locX[3] - m_carouselComponents[m_next].getCenterW (false));
                m_carouselComponents[m_next].setY (m_locY[3] - m_carouselComponents[m_next].getCenterH (false));
                m_carouselComponents[m_prev].setX (m_locX[1] - m_carouselComponents[m_prev].getCenterW (false));
                m_carouselComponents[m_prev].setY (m_locY[1] - m_carouselComponents[m_prev].getCenterH (false));
            }
            else
            // in animation
            {
                // For direction -1 everything slides left. The center goes to 1, the right
                // neighbour becomes selected and moves to 2, the left neighbour leaves to 0, and
                // the one after next enters from 4. Any other direction mirrors this.
                int lostSelection = m_selected;

                m_gotSelection = (m_direction == -1 ? m_next : m_prev);

                int newVisible;
                if (m_direction == -1)
                {
                    newVisible = next (m_gotSelection);
                }
                else
                {
                    newVisible = prev (m_gotSelection);
                }
                int newInvisible = (m_direction == -1 ? m_prev : m_next);

                // center
                int locLostSelection = 2;
                int locGotSelection;
                if (m_direction == -1)
                {
                    // right
                    locGotSelection = 3;
                }
                else
                {
                    // left
                    locGotSelection = 1;
                }
                int locNewVisible;
                if (m_direction == -1)
                {
                    // out of screen on the right
                    locNewVisible = 4;
                }
                else
                {
                    // out of screen on the left
                    locNewVisible = 0;
                }
                // Start location of the component that leaves the screen: left for -1, right
                // otherwise.
                int i;
                if (m_direction == -1)
                {
                    i = 1;
                }
                else
                {
                    i = 3;
                }

                // All four components share one m_animValueX, which runs from 0 to locX[2] -
                // locX[1]. The Y signs differ: components heading to the center move down, and
                // those leaving it move up, matching the anchor heights.
                m_carouselComponents[lostSelection].setX (m_locX[locLostSelection]
                        - m_carouselComponents[lostSelection].getCenterW (false) + m_direction * m_animValueX);
                m_carouselComponents[lostSelection].setY (m_locY[locLostSelection]
                        - m_carouselComponents[lostSelection].getCenterH (false) - m_animValueY);
                // m_backMove switches this component to its center offsets at the same moment
                // onAnimate marks it as the center.
                m_carouselComponents[m_gotSelection].setX (m_locX[locGotSelection]
                        - m_carouselComponents[m_gotSelection].getCenterW (m_backMove) + m_direction * m_animValueX);
                m_carouselComponents[m_gotSelection].setY (m_locY[locGotSelection]
                        - m_carouselComponents[m_gotSelection].getCenterH (m_backMove) + m_animValueY);
                m_carouselComponents[newInvisible].setX (m_locX[i]
                        - m_carouselComponents[newInvisible].getCenterW (false) + m_direction * m_animValueX);
                m_carouselComponents[newInvisible].setY (m_locY[i]
                        - m_carouselComponents[newInvisible].getCenterH (false) - m_animValueY);
                // With three components newVisible equals newInvisible. Because it is placed last,
                // it enters from the far side instead of leaving.
                m_carouselComponents[newVisible].setX (m_locX[locNewVisible]
                        - m_carouselComponents[newVisible].getCenterW (false) + m_direction * m_animValueX);
                m_carouselComponents[newVisible].setY (m_locY[locNewVisible]
                        - m_carouselComponents[newVisible].getCenterH (false) + m_animValueY);
            }
        }

    }

    /**
     * Puts the <code>m_carouselCompsLayer</code>, the previous components layer and the background at place,
     * according to the entry and replace animation values.
     */
    private void layoutCarouselComponentsLayer()
    {
        if (m_carousel.m_carouselCompsLayer != null)
        {
            m_carousel.m_carouselCompsLayer.setX (m_carousel.m_origX);
            // During a replace, m_animValueReplace runs from 0 to the height. This layer therefore
            // rises from origY + height to origY, while the previous layer rises from origY to
            // origY - height.
            int y = m_carousel.m_origY - m_animValueReplace + m_animValueEntry;
            if (m_replaceMotion != null)
            {
                y += m_carousel.getHeight();
            }
            m_carousel.m_carouselCompsLayer.setY (y);
        }

        if (m_carousel.m_carouselCompsLayerPrev != null)
        {
            m_carousel.m_carouselCompsLayerPrev.setX (m_carousel.m_origX);
            m_carousel.m_carouselCompsLayerPrev.setY (m_carousel.m_origY - m_animValueReplace);
        }

        m_bgLabel.setX (m_carousel.m_origX);
        // The background follows only the entry motion, for example from -height to 0 when sliding
        // down.
        m_bgLabel.setY (m_animValueEntry);

    }

    // ******************************************************************************************************//

    // ********** API for carousel *************

    // ***************************************//

    /**
     * Moves the selection
     * 
     * @param dir - direction - -1 for left, otherwise right
     * @return always true
     */
    public boolean move(int dir)
    {
        m_direction = dir;

        // The old selection keeps its small offsets for the whole move.
        m_carouselComponents[m_selected].setIsCenter (false);

        // Show the component that enters from off screen (4 for -1, 0 otherwise) before the first
        // frame.
        if (dir == -1)
        {
            m_carouselComponents[next (m_next)].setVisible (true);
        }
        else
        {
            m_carouselComponents[prev (m_prev)].setVisible (true);
        }

        // Type 3 stores both motions in fields and returns null, so they are started here.
        initAnimationMotion (m_carousel, null, AnimDuration.get ("CarouselMove"), (byte) 3);
        m_horizMotion.start();
        m_vertMotion.start();

        return true;
    }

    /**
     * Inits MOTION
     * 
     * @param comp - component to run the motion
     * @param currMotion
     * @param duration
     * @param animationType - 0 slide down, 1 slide up, 2 push up, 3 horizontal move
     * @return new motion, or null for the horizontal move
     */
    public Motion initAnimationMotion(Component comp, Motion currMotion, int duration, byte animationType)
    {
        // Motions for types 0 to 2 are returned without being started. For type 3 with a spacing
        // of 86 and a wiggle of 115, the first phase goes to 98 and then settles back to 86.
        Motion motion = null;
        switch (animationType)
        {
        case 0:
            motion = Motion.createLinearMotion (-m_carousel.getHeight(), 0, duration);
            m_entryMotion = motion;
            m_animValueEntry = m_entryMotion.getSourceValue();
            // m_exiting decides what happens when the entry motion finishes: reopen the state, or
            // call onClosed.
            m_exiting = false;
            break;
        case 1:
            motion = Motion.createLinearMotion (0, -m_carousel.getHeight(), duration);
            m_entryMotion = motion;
            m_animValueEntry = m_entryMotion.getSourceValue();
            m_exiting = true;
            break;
        case 2:
            motion = Motion.createLinearMotion (0, m_carousel.getHeight(), duration);
            // Set the start value now, so a layout before the first frame already uses the start
            // position.
            m_animValueReplace = motion.getSourceValue();
            m_replaceMotion = motion;
            break;
        case 3:
            m_horizMotion = new CarouselMotion (0, m_locX[2] - m_locX[1], duration, 115);
            m_vertMotion = new CarouselMotion (0, m_locY[2] - m_locY[1], duration, 115);
            break;
        default:
            break;
        }
        return motion;
    }

    /** returns true if animation is still in progress * */
    public boolean onAnimate(Animation anim)
    {
        boolean res = false;
        if (m_horizMotion != null)
        {
            m_animValueX = m_horizMotion.getValue();
            m_animValueY = m_vertMotion.getValue();
            // The first phase overshoots the destination, so this fires once on the way out and
            // the new center is marked before the swing back.
            if (!m_backMove && m_animValueX >= m_horizMotion.getDestValue())
            {
                m_backMove = true;
                updateSelectedVisible (m_direction == -1 ? m_next : m_prev);
            }

            layoutCarouselComponents();

            // isFinished also advances CarouselMotion from its first phase to its second. The
            // vertical motion has the same duration and is only read.
            if (m_horizMotion.isFinished())
            {
                m_horizMotion = null;
                m_vertMotion = null;
                m_backMove = false;
                // The new selection is the old right neighbour for -1 and the left one otherwise.
                setSelected (m_direction == -1 ? m_next : m_prev);
                m_carousel.setWaitState (true);// notify carousel that we are ready for
                                               // another move
            }
            res = true;
        }

        if (m_replaceMotion != null)
        {
            // Read before getValue so that, once finished, the value laid out is the final one.
            boolean replaceMotionFinished = m_replaceMotion.isFinished();

            m_animValueReplace = m_replaceMotion.getValue();

            layoutCarouselComponentsLayer();

            if (replaceMotionFinished)
            {
                // Once m_replaceMotion is cleared, the layer's y becomes origY + entry, which is
                // where the last frame left it.
                m_animValueReplace = 0;

                if (!m_exiting)
                {
                    m_carousel.notifyState (1);
                }

                if (m_carousel.m_carouselCompsLayerPrev != null)
                {
                    m_carousel.m_carouselCompsLayerPrev.removeAll();
                    m_carousel.removeComponent (m_carousel.m_carouselCompsLayerPrev);
                }

                m_replaceMotion = null;
                m_carousel.setWaitState (true);
            }
            res = true;
        }

        if (m_entryMotion != null)
        {
            boolean entryMotionFinished = m_entryMotion.isFinished();

            m_animValueEntry = m_entryMotion.getValue();

            layoutCarouselComponentsLayer();

            // State 0 is reported on every frame of the entry motion.
            m_carousel.notifyState (0);

            if (entryMotionFinished)
            {
                m_entryMotion = null;

                if (!m_exiting)
                {
                    m_carousel.notifyState (1);
                    m_carousel.setWaitState (true);
                }
                else
                {
                    m_carousel.onClosed();
                }
            }
            res = true;
        }

        // Also true on the frame that finishes a motion.
        return res;
    }

    /**
     * Resets all the motion values. called when the carousel is destroyed
     */
    void onClosed()
    {
        m_entryMotion = null;
        m_horizMotion = null;
        m_vertMotion = null;
        m_replaceMotion = null;
        // Requires the components array to be set.
        m_carouselComponents[m_selected].setIsCenter (false);
    }

    /**
     * Actions to do before things become visible and settled
     */
    void onOpened()
    {
    }

    /** returns true if animation is still in progress * */
    public boolean isAnimate()
    {
        // m_vertMotion is always set and cleared together with m_horizMotion.
        return m_entryMotion != null || m_horizMotion != null || m_replaceMotion != null;
    }

    /**
     * Value to push during replace mode
     * 
     * @return the bottom of the carousel components layer
     */
    int getPushValue()
    {
        // Forces a layout so the positions read below are current.
        m_carousel.layoutContainer();

        // During a replace the layer is mid-slide, so its bottom is measured from the carousel
        // top.
        return m_replaceMotion != null ? (m_carousel.getY() + m_carousel.m_carouselCompsLayer.getHeight())
                : m_carousel.m_carouselCompsLayer.getY() + m_carousel.m_carouselCompsLayer.getHeight();
    }

    /**
     * marks the widget in the given index as the center one.
     * 
     * @param from - index of the widget
     */
    void updateSelectedVisible(int from)
    {
        m_carouselComponents[from].setIsCenter (true);
    }

    /**
     * updates the background and the description field fonts color
     * 
     * @param dayMode - whether we are in day or night mode
     */
    public void dayMode(boolean dayMode)
    {
        TMLookAndFeel.getInstance().setCarouselBGImage (m_carousel, m_bgLabel, dayMode, m_carousel.m_screen.isPortraitDisplay());

        if (dayMode)
        {
            Integer fgColor = (Integer) UIManager.getInstance().getTypeOfStyle ("CarouselComponent", 0, 0);
            // Static, so this applies to every carousel component.
            CarouselComponent.s_fgColorDescription = fgColor;
        }
        else
        {
            CarouselComponent.s_fgColorDescription = UIManager.getInstance().getExtensionColor ("CarouselComponent",
                    "fgColorNight");
        }
    }

    /**
     * called when screen has been rotated or size of screen is changed
     */
    public void sizeChanged(int w, int h)
    {
    }

    /**
     * Creates container to hold the carousel components in a X-Y layout
     * 
     * @return the new container
     */
    public Container createCompsLayer()
    {
        return new Container (new XYLayout());
    }

    /**
     * Sets a component on page. from this point the component is managed in the page.
     * An index of -1 creates the components array sized by the carousel widgets.
     * 
     * @param i
     * @param comp
     */
    public void setCarouselComponent(int i, Component comp)
    {
        if (i == -1)
        {
            // Index -1 must come first. Calling it again discards all components set so far.
            m_carouselComponents = new CarouselComponent[m_carousel.m_widgets.length];
        }
        else
        {
            m_carouselComponents[i] = (CarouselComponent) comp;
        }
    }

    /**
     * Returns the carousel component in the given index
     * 
     * @param i
     * @return the carousel component
     */
    public Component getCarouselComponent(int i)
    {
        return m_carouselComponents[i];
    }

    /**
     * Sets selection
     * 
     * @param selected
     */
    void setSelected(int selected)
    {
        // A selection of -1 skips hiding the old selection and its neighbours.
        if (m_selected != -1)
        {
            m_carouselComponents[m_selected].setIsCenter (false);
            m_carouselComponents[m_selected].setVisible (false);
            m_carouselComponents[m_prev].setVisible (false);
            m_carouselComponents[m_next].setVisible (false);
        }
        m_selected = selected;
        m_gotSelection = selected;
        m_next = next (m_selected);
        m_prev = prev (m_selected);
    }

    /**
     * modulo n next, considering n carousel components (<code>m_carouselComponents</code>)
     * 
     * @param selected
     * @return next index
     */
    protected int next(int selected)
    {
        selected++;
        // Wraps around. With 5 components, next(4) is 0; with one component, next and prev return
        // the same index.
        return selected >= m_carouselComponents.length ? 0 : selected;
    }

    /**
     * modulo n previous, considering n carousel components (<code>m_carouselComponents</code>)
     * 
     * @param selected
     * @return previous index
     */
    protected int prev(int selected)
    {
        selected--;
        return selected < 0 ? m_carouselComponents.length - 1 : selected;
    }

    /**
     * Sets the selected index and updates the previous and next indexes
     * 
     * @param selected
     */
    public void updatePrevNext(int selected)
    {
        // Unlike setSelected, this hides nothing and leaves m_gotSelection unchanged.
        m_selected = selected;

        m_prev = prev (selected);
        m_next = next (selected);
    }

}
