/*
 * Lays out and animates a touch-screen carousel, moving a components layer, an optional previous
 * layer and a background label along the horizontal axis in portrait and the vertical axis in
 * landscape. initAnimationMotion builds linear motions for opening, closing and replacing, and
 * stores them in shared fields. onAnimate then reads their current values on each frame, reruns
 * the layout, and when a motion finishes it notifies the carousel and clears the motion. Edge
 * offsets come from the size of the carousel opener button and the border images of the background
 * label. createCompsLayer and sizeChanged set the layers' box axis and scroll axis to match the
 * orientation.
 */
package com.welrevia.dalranor.carousel;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.ExBoxLayout;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

/**
 * A touch screen Carousel implementation for the Carousel Container
 * 
 */
public class CarouselTouchLayout extends CarouselLayout {

	/**
	 * Holds one TouchButton per carousel widget. It is allocated by setCarouselComponent(-1, ...)
	 * and then filled by index, and next and prev wrap around its length.
	 */
	private TouchButton[] m_carouselComponents;

	public CarouselTouchLayout(Carousel carousel) {
		super(carousel);
	}

    public Dimension getPreferredSize(Container parent) {

        // The preferred size is the carousel's current size, whatever the parent is.
        return new Dimension(m_carousel.getWidth(), m_carousel.getHeight());
    }

    public void layoutContainer(Container parent) {
        int w = m_carousel.getWidth();
        int h = m_carousel.getHeight();

        Style st = m_carousel.getStyle();
        int padLeft = st.getPadding(false,Component.LEFT);

        if (m_carousel.m_carouselCompsLayer != null) {
            // Each components layer gets the inner width between the left and right padding, and
            // the full height.
            m_carousel.m_carouselCompsLayer.setWidth(w - padLeft - st.getPadding(false,Component.RIGHT));
            m_carousel.m_carouselCompsLayer.setHeight(h);
        }

        if (m_carousel.m_carouselCompsLayerPrev != null) {
            m_carousel.m_carouselCompsLayerPrev.setWidth(w - padLeft - st.getPadding(false,Component.RIGHT));
            m_carousel.m_carouselCompsLayerPrev.setHeight(h);
        }

        // the background label is extended by the size of the carousel opener button.
        if (m_carousel.m_screen.isPortraitDisplay()){
            w += getMarginOffset(false);
        }
        else {
            h += getMarginOffset(false);
        }

        m_bgLabel.setWidth(w);
        m_bgLabel.setHeight(h);

        // Positions are set after the sizes, from the current animation values.
        layoutCarouselComponentsLayer();
    }

    private void layoutCarouselComponentsLayer() {
        boolean isDisplayPortrait = m_carousel.m_screen.isPortraitDisplay();
        Style st = m_carousel.getStyle();
        if (m_carousel.m_carouselCompsLayer != null) {
            if (isDisplayPortrait) {
                // In portrait the layer slides horizontally by the entry value plus the top
                // offset. During a replace, y starts at the carousel height and falls as
                // m_animValueReplace rises, while the previous layer moves from 0 to minus that
                // value. For example, with height 100 and a replace value of 40, the new layer is
                // at y=60 and the previous one at y=-40.
                int x = m_carousel.m_origX + m_animValueEntry + getMarginOffset(true);
                m_carousel.m_carouselCompsLayer.setX(x);
                int y =	m_replaceMotion!=null ? (m_carousel.getHeight() - m_animValueReplace) : 0;
                m_carousel.m_carouselCompsLayer.setY(y);
            }
            else {
                int y = m_carousel.m_origY+m_animValueEntry + getMarginOffset(true);
                m_carousel.m_carouselCompsLayer.setY(y);                    
                // Landscape mirrors portrait: the new layer moves from width plus left padding
                // down to the left padding, and the previous layer moves from the padding toward
                // minus the width.
                int x = m_replaceMotion != null ? (m_carousel.getWidth() - m_animValueReplace+st.getPadding(false,Component.LEFT)) : st.getPadding(false,Component.LEFT);
                m_carousel.m_carouselCompsLayer.setX(x);
            }
        }

        if (m_carousel.m_carouselCompsLayerPrev != null) {
            if (isDisplayPortrait) {
                m_carousel.m_carouselCompsLayerPrev.setX(m_carousel.m_origX);
                m_carousel.m_carouselCompsLayerPrev.setY(-m_animValueReplace);
            }
            else {
                m_carousel.m_carouselCompsLayerPrev.setX(st.getPadding(false,Component.LEFT)-m_animValueReplace);
                m_carousel.m_carouselCompsLayerPrev.setY(m_carousel.m_origY);
            }
        }

        if (isDisplayPortrait){
            // The background follows the entry value on the sliding axis only.
            m_bgLabel.setX(m_animValueEntry);
            m_bgLabel.setY(0);
        }
        else {
            m_bgLabel.setX(0);
            m_bgLabel.setY(m_animValueEntry);
        }
    }

    protected void layoutTooltip() {
        //for now, do nothing
    }

    public boolean move(int direction) {
        return false;
    }

    /**
     * State 0 opens, 1 closes and 2 replaces. Any other state returns null and leaves every field
     * untouched.
     */
    public Motion initAnimationMotion(Component comp, Motion currMotion, int duration, byte state) {
        Motion motion = null;

        switch (state) {
        case 0: //opening
            int absFrom;
            int absTo;
            int relativeFrom;
            if (m_carousel.m_screen.isPortraitDisplay()) {
                absFrom = m_carousel.getWidth() - getMarginOffset(false);
                absTo = - getMarginOffset(true);
                // While an animation is running, start from the current entry animation value
                // rather than the fully closed one.
                if (m_carousel.isAnimate()) {
                    relativeFrom = m_animValueEntry;
                }
                else {
                    relativeFrom = absFrom;
                }
            }
            else {
                absFrom = m_carousel.getHeight() - getMarginOffset(false);
                absTo = - getMarginOffset(true);
                if (m_carousel.isAnimate()) {
                    relativeFrom = m_animValueEntry;
                }
                else {
                    relativeFrom = absFrom;
                }
            }

            // The duration is scaled by the share of distance left. For example, with absFrom 200,
            // absTo -10 and relativeFrom 95 in mid-animation, the factor is (-10-95)/(-10-200) =
            // 0.5, so the motion gets half the duration.
            int relativeDuration = (int)(((float)(absTo - relativeFrom)/(float)(absTo - absFrom)) * (float)duration);

            motion = Motion.createLinearMotion(relativeFrom, absTo, relativeDuration);
            m_entryMotion = motion;
            // The entry value is set to the motion's start now, so a layout pass before the first
            // frame does not jump.
            m_animValueEntry = motion.getSourceValue();
            m_exiting = false;
            break;
        case 1: //closing
            // Closing runs from the background label's current position to the closed position,
            // which is the carousel's far edge minus the opener size.
            absTo = (m_carousel.m_screen.isPortraitDisplay() ? m_carousel.getX() + m_carousel.getWidth() : m_carousel.getY() + m_carousel.getHeight()) - getMarginOffset(false);
            absFrom = - getMarginOffset(true);
            if (m_carousel.m_screen.isPortraitDisplay()){
                relativeFrom = m_bgLabel.getX();
            }
            else {
                relativeFrom = m_bgLabel.getY();
            }
            relativeDuration = (int)(((float)(absTo - relativeFrom)/(float)(absTo - absFrom)) * (float)duration);
            motion = Motion.createLinearMotion(relativeFrom, absTo, relativeDuration);

            m_entryMotion = motion;
            m_animValueEntry = motion.getSourceValue();
            // m_exiting makes onAnimate call onClosed, instead of notifyState(1), when the entry
            // motion ends.
            m_exiting = true;
            break;
        case 2: //replacing
            // Replacing always uses the full duration and runs from 0 to the height in portrait or
            // the width in landscape, separately from any entry motion.
            motion = Motion.createLinearMotion(0, m_carousel.m_screen.isPortraitDisplay()?m_carousel.getHeight():m_carousel.getWidth(), duration);
            m_animValueReplace = motion.getSourceValue();
            m_replaceMotion = motion;
            break;
        }

        return motion;
    }
    
    /*
     * Calculate needed extra space for the carousel
     */
    private int getMarginOffset(boolean isTop) {
        // With isTop set, this returns the thickness of one background border image (width of
        // image 2 in portrait, height of image 0 in landscape), or 0 if that image is absent.
        // Otherwise it returns the opener button's width or height. The screen is cast to
        // ScreenTouch, so any other screen type throws ClassCastException.
        Image img;
        int val = 0;
        if (isTop) {
            if (m_carousel.m_screen.isPortraitDisplay()) {
                img = ((m_bgLabel).getStyle().getBorder().images[2]);
                val = (img!=null)?img.getWidth() : 0;
            }
            else {
                img = ((m_bgLabel).getStyle().getBorder().images[0]);
                val = (img!=null)?img.getHeight() : 0;
            }
        }
        else {            
            if (m_carousel.m_screen.isPortraitDisplay()) {
                val = ((ScreenTouch)m_carousel.m_screen).m_carouselOpener.getWidth();
            }
            else {
                val = ((ScreenTouch)m_carousel.m_screen).m_carouselOpener.getHeight();
            }
        }
        return val;
    }


    public boolean onAnimate(Animation anim) {
        // Returns true while either motion is active. Both motions can advance in the same frame,
        // with the replace motion handled first.
        boolean res = false;

        boolean replaceMotionFinished;
        if (m_replaceMotion != null) {
            // isFinished is read before getValue, so the frame that reports the end still lays out
            // its final value.
            replaceMotionFinished = m_replaceMotion.isFinished();
            m_animValueReplace = m_replaceMotion.getValue();
            layoutCarouselComponentsLayer();
            if (replaceMotionFinished) {
                // The replace value is reset and the motion is cleared, so later layouts put the
                // new layer at its rest position. The previous layer is emptied and removed from
                // the carousel.
                m_animValueReplace = 0;
                if (!m_exiting) {
                    // The opened state is reported only when the carousel is not closing.
                    m_carousel.notifyState(1);
                }
                if (m_carousel.m_carouselCompsLayerPrev != null){
                    m_carousel.m_carouselCompsLayerPrev.removeAll();
                    m_carousel.removeComponent(m_carousel.m_carouselCompsLayerPrev);
                }
                m_replaceMotion = null;
                m_carousel.setWaitState(true);
            }
            res = true;
        }

        if (m_entryMotion != null) {
            boolean entryMotionFinished = m_entryMotion.isFinished();
            m_animValueEntry = m_entryMotion.getValue();
            layoutCarouselComponentsLayer();
            layoutTooltip();
            // State 0 is reported on every frame of an entry motion. When the motion finishes,
            // state 1 follows for opening, or onClosed runs for closing.
            m_carousel.notifyState(0);
            if (entryMotionFinished) {
                m_entryMotion = null;
                if (!m_exiting) {
                    m_carousel.notifyState(1);
                    m_carousel.setWaitState(true);
                }
                else {
                    m_carousel.onClosed();
                }
            }
            res = true;
        }

        return res;
    }

    void onClosed() {
        // Clearing both motions makes the next onAnimate return false. The opener is set to state
        // 0 here and to state 1 in onOpened.
        m_entryMotion = null;
        m_replaceMotion = null;

        ((ScreenTouch)m_carousel.m_screen).m_carouselOpener.setState(0);
    }

    void onOpened() {
        ((ScreenTouch)m_carousel.m_screen).m_carouselOpener.setState(1);
    }

    int getPushValue() {
        // The touch layout uses no push offset.
        return 0;
    }

    void updateSelectedVisible(int selected) {
        // do nothing for touch implementation
    }

    public void updatePrevNext(int selected) {
        // The old selection is kept in m_prev before it is replaced.
        m_prev = m_selected;
        m_selected = selected;
    }

    public void sizeChanged(int w, int h) {
        boolean isPortrait = m_carousel.m_screen.isPortraitDisplay();
        // This assumes both layers use the ExBoxLayout that createCompsLayer installs, and that
        // m_carouselCompsLayer is not null. It resets the box axis, the max-size axis and the
        // scroll axis after an orientation change.
        ExBoxLayout asMax = (ExBoxLayout)m_carousel.m_carouselCompsLayer.getLayout();
        asMax.setCalcAsMax(isPortrait, !isPortrait);
        asMax.setLayout(new BoxLayout(isPortrait? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        m_carousel.m_carouselCompsLayer.setScrollableX(isPortrait);
        m_carousel.m_carouselCompsLayer.setScrollableY(!isPortrait);

        if (m_carousel.m_carouselCompsLayerPrev != null) {
            asMax = (ExBoxLayout)m_carousel.m_carouselCompsLayerPrev.getLayout();
            asMax.setCalcAsMax(isPortrait, !isPortrait);
            asMax.setLayout(new BoxLayout(isPortrait? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
            m_carousel.m_carouselCompsLayerPrev.setScrollableX(isPortrait);
            m_carousel.m_carouselCompsLayerPrev.setScrollableY(isPortrait ? false : true);
        }
    }

    public Container createCompsLayer() {
        boolean isPortrait = m_carousel.m_screen.isPortraitDisplay();
        BoxLayout l = new BoxLayout(isPortrait? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
        ExBoxLayout asMax = new ExBoxLayout(l, ExBoxLayout.ENLARGE_TO_MAX);
        asMax.setCalcAsMax(isPortrait, !isPortrait);
        ScrollableContainer c = new ScrollableContainer();
        int margin=0;
        if (isPortrait) {
            // This reserves padding equal to the opener's preferred width on the right in
            // portrait, or its preferred height at the bottom in landscape. The padding on the
            // other side is set to zero.
            margin = ((ScreenTouch)m_carousel.m_screen).m_carouselOpener.getPreferredW();
        }
        else {
            margin = ((ScreenTouch)m_carousel.m_screen).m_carouselOpener.getPreferredH();
        }
        
        c.getStyle().setPadding(isPortrait ? Component.RIGHT : Component.BOTTOM, margin);
        c.getStyle().setPadding(isPortrait ? Component.BOTTOM : Component.RIGHT, 0);
        
        c.setLayout(asMax);

        c.setScrollableX(isPortrait);
        c.setScrollableY(isPortrait ? false : true);
        c.setFocusable(false);
        // Scroll events are sent back to the carousel. The layer shows no scrollbar and takes no
        // focus.
        c.setScrollEventsCallback(m_carousel);
        c.setIsScrollVisible(false);
        return c;
    }

    public void setCarouselComponent(int index, Component comp) {
        // Index -1 allocates a fresh array sized to the widget count and ignores comp. Any other
        // index stores comp, which must be a TouchButton or the cast fails.
        if (index == -1) {
            m_carouselComponents = new TouchButton[m_carousel.m_widgets.length];
        }
        else {
            m_carouselComponents[index] = (TouchButton)comp;
        }
    }

    public Component getCarouselComponent(int index) {
        return m_carouselComponents[index];
    }

    void setSelected(int selected) {
        m_selected = selected;
        // The new index is also recorded as the received selection.
        m_gotSelection = selected;
    }

    protected int next(int selected) {
        int nextIndex = selected + 1;
        // Wraps around: with 5 components, next(4) is 0 and prev(0) is 4.
        return (nextIndex >= m_carouselComponents.length ? 0 : nextIndex);
    }

    protected int prev(int selected) {
        int prevIndex = selected - 1;
        return (prevIndex < 0 ? m_carouselComponents.length - 1 : prevIndex);
    }

    public void dayMode(boolean dayMode) {
        // The look and feel picks the background image for day or night mode and for the current
        // orientation.
        TMLookAndFeel.getInstance().setCarouselBGImage(m_carousel, m_bgLabel, dayMode, m_carousel.m_screen.isPortraitDisplay());
    }

}
