package com.welrevia.dalranor.controls;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

import java.util.Vector;

/**
 * Animation built from numbered frame images, drawn centred in the component. Frames advance on
 * timer alarm 0. Frame index -1 means not started, and nothing is drawn then.
 */
public class TMSprite extends Component implements IAlarmWaiter
{

    int m_direction;
    int m_wframe;
    Dimension m_dimension;
    public int m_nFrames;
    int m_currentFrame;
    int m_nFrameRate;
    IncaAlarm m_alarm;
    Image m_staticImage;
    Image m_spriteImage;
    Vector m_spriteImages;
    private String m_spriteImageName;
    boolean m_recurrent;
    private boolean m_recurrentBidi = false;
    private boolean m_recurrentBidiCurrDirectionFwd = true;

    /**
     * an animation of 'loading' that uses the UIID 'WaitSprite' for UIMgr
     */
    public TMSprite(int mode)
    {
        // The mode argument is not used; the frame rate comes from the WaitSprite theme entry.
        int frameRate = UIManager.getInstance().getExtensionInt(
                "WaitSprite", "frameRate");
        init(null, "/i/loading_sprite_small/loading_sprite_small_<frame>.png",
                frameRate);
    }

    /**
     * create a sprite with given image (or null) an given image name pattern &
     * frame rate. 
     * the given image, if not null, is drawn while no animation is running.
     * 
     * @param image the static image, may be null
     * @param spriteImageName custimizeable e.g. "MyImageName_<frame>.png"
     * @param frameRate the delay between frames
     */
    public TMSprite(Image image, String spriteImageName, int frameRate)
    {
        init(image, spriteImageName, frameRate);
    }

    private void init(Image image, String spriteImageName, int frameRate)
    {
        m_spriteImageName = spriteImageName;

        // collect all frames
        m_spriteImages = getSpriteImages(spriteImageName);
        m_nFrames = m_spriteImages.size();
        setUIID("WaitSprite");
        if (m_nFrames > 0)
        {
            // The first frame fixes the sprite size and orientation for all frames.
            m_spriteImage = (Image) m_spriteImages.elementAt(0);

            // Taller than wide counts as vertical, and m_wframe is then the frame height.
            // Otherwise it is the frame width.
            m_direction = m_spriteImage.getHeight() > m_spriteImage.getWidth() ? Component.VERTICAL
                    : Component.HORIZONTAL;
            if (m_direction == Component.VERTICAL)
            {
                m_wframe = m_spriteImage.getHeight();
                m_dimension = new Dimension(m_spriteImage.getWidth(), m_wframe);
            }
            else
            {
                m_wframe = m_spriteImage.getWidth();
                m_dimension = new Dimension(m_wframe, m_spriteImage.getHeight());
            }
        }
        else
        {
            // No frames: the size is empty and doAlarm never advances the frame.
            m_dimension = new Dimension();
        }
        m_staticImage = image;
        // -1 keeps paint from drawing a frame before startAnimation.
        m_currentFrame = -1;
        m_nFrameRate = frameRate;
        m_recurrent = false;

        // sprite shouldn't be focusable for now
        setFocusable(false);
    }

    /**
     * Get a vector of images from an image name pattern based on the replace 
     * string <frame>. e.g. MyImage_<frame>.png with <frame> being replaced 
     * with a sequential number starting at 01
     * @param spriteImageName a pattern of the path to the images 
     * e.g. MyImage_<frame>.png 
     * @return the loaded frames, empty if none was found
     */
    public static Vector getSpriteImages(String spriteImageName)
    {

        Vector spriteImages = new Vector();
        int i = 0;
        Image currFrameImage;
        do
        {
            // Frames are numbered from 1 with two digits below 10. For example, 3 gives "03" and
            // 12 gives "12".
            i++;
            currFrameImage = Images.getImage(Translator.replaceText(
                    spriteImageName, "<frame>", (i < 10 ? "0" : "") + i),
                    false);
            if (currFrameImage != null)
            {
                spriteImages.addElement(currFrameImage);
            }
            else if (i == 1)
            {
                System.out.println("Failed to load image: " + spriteImageName);
            }
        } while (currFrameImage != null);

        return spriteImages;
    }

    /**
     * Starting animation. if there is already an alarm exists, do nothing
     */
    public void startAnimation(boolean recurrent, boolean recurrentBidirectional)
    {
        this.m_recurrentBidi = recurrentBidirectional;
        // Every bidirectional start plays forward first.
        m_recurrentBidiCurrDirectionFwd = true;
        startAnimation(recurrent);
    }

    public void startAnimation(boolean recurrent)
    {
        // The recurrent flag is updated even when an animation is already running. The frame is
        // reset only for a new alarm.
        m_recurrent = recurrent;
        if (m_alarm == null)
        {
            m_alarm = IncaTimer.setAlarm(0, this, m_nFrameRate);
            m_currentFrame = 0;
        }
    }

    /**
     * stop the animation.
     */
    public void stopAnimation()
    {
        IncaTimer.cancelAlarm(m_alarm);
        m_alarm = null;
        // Reset to 0, not -1: without a static image, paint shows frame 0 after a stop.
        m_currentFrame = 0;
    }

    protected void deinitialize()
    {
        super.deinitialize();
        // Cancels the alarm so the timer no longer calls this component.
        stopAnimation();
    }

    public boolean doAlarm(int alarmID)
    {
        boolean result = false;
        // Decided before the frame changes; it tells whether the frame just shown was the final
        // one.
        boolean lastFrame = (m_currentFrame + 1 == m_nFrames) ? true : false;
        // Centres the frame. For example, width 40 and frame width 24 give an offset of 8.
        int offsetX = (getWidth() - m_dimension.getWidth()) >> 1;
        int offsetY = (getHeight() - m_dimension.getHeight()) >> 1;
        if (!m_recurrent && lastFrame)
        {
            // alarm should be cancelled but repaint should still be called to
            // remove the sprite from the screen
            stopAnimation();
            repaint(getAbsoluteX() + offsetX, getAbsoluteY() + offsetY,
                    m_dimension.getWidth(), m_dimension.getHeight());
        }
        else
        {
            if (m_recurrentBidi)
            {
                // bounce between the first and the last frame
                if (m_recurrentBidiCurrDirectionFwd)
                {
                    if (lastFrame)
                    {
                        m_recurrentBidiCurrDirectionFwd = false;
                        // With 4 frames, the bidirectional order is 0,1,2,3,2,1,0,1 and so on.
                        // With a single frame, the -1 result is clamped to 0.
                        int currentFrame = m_nFrames - 2;
                        if (currentFrame <= 0) currentFrame = 0;
                        m_currentFrame = currentFrame;
                    }
                    else
                    {
                        m_currentFrame++;
                    }
                }
                else
                {
                    if (m_currentFrame == 0)
                    {
                        m_recurrentBidiCurrDirectionFwd = true;
                        int currentFrame = m_currentFrame + 1;
                        // A single frame stays at 0 instead of stepping past the end.
                        if (currentFrame >= m_nFrames) currentFrame = 0;
                        m_currentFrame = currentFrame;
                    }
                    else
                    {
                        m_currentFrame--;
                    }
                }
            }
            else if (m_nFrames != 0)
            {
                // Wraps back to frame 0 after the last frame.
                m_currentFrame = (m_currentFrame + 1) % m_nFrames;
            }
            // Returns true so the alarm keeps firing, even while the sprite is hidden.
            if (isVisible()) repaint(getAbsoluteX() + offsetX, getAbsoluteY()
                    + offsetY, m_dimension.getWidth(), m_dimension.getHeight());
            result = true;
        }
        return result;
    }

    public void paint(Graphics g)
    {
        // Translate graphics content to center the frame inside the component
        int transX = getX() + ((getWidth() - m_dimension.getWidth()) >> 1);
        int transY = getY() + ((getHeight() - m_dimension.getHeight()) >> 1);
        // Graphics is shared with other components, so every path below must undo this
        // translation.
        g.translate(transX, transY);

        // While not animating, a static image has priority over the current frame.
        if (m_alarm == null && m_staticImage != null)
        {
            g.drawImage(m_staticImage, 0, 0);
            g.translate(-transX, -transY);
        }
        else if (m_currentFrame < 0 || m_nFrames == 0)
        {
            g.translate(-transX, -transY);
            return;
        }
        else
        {
            int x = 0, y = 0;
            if (m_direction == Component.VERTICAL)
            {
                if (m_spriteImages != null) // sprite images
                    m_spriteImage = (Image) m_spriteImages
                            .elementAt(m_currentFrame);
                else
                    // sprite image
                    y = -m_currentFrame * m_wframe;
            }
            else
            {
                if (m_spriteImages != null) // sprite images
                    m_spriteImage = (Image) m_spriteImages
                            .elementAt(m_currentFrame);
                else
                    // sprite image
                    x = -m_currentFrame * m_wframe;
            }
            // clip width/height of the not relevent aspect
            int clx = g.getClipX();
            int cly = g.getClipY();
            int clw = g.getClipWidth();
            int clh = g.getClipHeight();

            // The clip is saved and restored only under the same condition, so other components
            // keep their clip.
            if (getWidth() > m_dimension.getWidth())
            {
                g
                        .clipRect(0, 0, m_dimension.getWidth(), m_dimension
                                .getHeight());
            }

            g.drawImage(m_spriteImage, x, y);

            if (getWidth() > m_dimension.getWidth())
            {
                g.setClip(clx, cly, clw, clh);
            }
            g.translate(-transX, -transY);
        }
    }

    protected Dimension calcPreferredSize()
    {
        // Returns the shared size object, so callers that change it change the sprite's size.
        return m_dimension;
    }

    public Dimension getPreferredSize()
    {
        return m_dimension;
    }

    public void setWidth(int width)
    {
        if (width != getWidth())
        {
            // center the image
            Style st = getStyle();
            // Splits the extra width evenly into side padding. For example, 40 wide with a
            // 24-pixel frame adds 8 on each side. A narrower width adds nothing.
            int gap = (width - m_dimension.getWidth()) >> 1;
            if (gap < 0) gap = 0;
            // The gap is added to the current padding each time the width changes.
            st.setPadding(Component.LEFT, st.getPadding(false, Component.LEFT)
                    + gap);
            st.setPadding(Component.RIGHT, st.getPadding(false,
                    Component.RIGHT)
                    + gap);
            // align container (recalc dimensions and revalidate if the size changed)
            getParent().invalidate();
        }
        super.setWidth(width);
    }

    public boolean isVisible()
    {
        if (super.isVisible())
        {
            // Same rule as TMLabel.isVisible: any hidden ancestor except the form hides the
            // sprite.
            Component cmp = getComponentForm();
            Component parent = getParent();
            while (parent != null)
            {
                if (!parent.isVisible() && parent != cmp)
                {
                    return false;
                }
                parent = parent.getParent();
            }
            return true;
        }
        return false;
    }

}
