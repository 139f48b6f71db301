/*
 * Wraps an Image whose real image may be missing and loads it on demand through Images.verifyImage
 * using the stored file name. Drawing, animation, graphics and native-image calls report use
 * through Images.use, while size, pixel, opacity and rotation queries do not. Width, height and
 * byte size are cached whenever a real image is set. The public prev/next links and last access
 * time are never read here.
 */
package bradavik.common.util;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;

public class ImageReference extends Image
{
    private int m_imageSize;
    public Image m_realImage;
    private int m_width = -1;
    private int m_height = -1;
    public String m_imageFileName;
    public long m_lastAccessTime;
    public ImageReference m_prev;
    public ImageReference m_next;

    public ImageReference(Image realImage, String imageFileName)
    {
        // The superclass gets no native image, so getPath falls back to it only while m_realImage
        // is null.
        super(null);
        m_imageFileName = imageFileName;
        setRealImage(realImage);
    }

    public String getPath()
    {
        return m_realImage != null ? m_realImage.getPath() : super.getPath();
    }

    /**
     * Passing null clears m_realImage but leaves the cached width, height and size at their
     * previous values.
     */
    public void setRealImage(Image image)
    {
        m_realImage = image;
        if(m_realImage != null)
        {
            m_width = m_realImage.getWidth();
            m_height = m_realImage.getHeight();
            // Counts four bytes per pixel; for example, a 10x20 image gives 800.
            m_imageSize = m_width * m_height * 4;
        }
    }

    public int getImageSize()
    {
        return m_imageSize;
    }

    /**
     * Returns the real image, loading it if needed; when use is true an already
     * loaded image is marked as used.
     */
    private Image getInstance(boolean use)
    {
        Image image = m_realImage;
        if(image == null)
        {
            if(m_imageFileName != null)
            {
                // m_realImage is read again after this call, so any image the call sets on this
                // reference is returned; otherwise the result stays null.
                Images.verifyImage(this, m_imageFileName);
                image = m_realImage;
            }
        }
        else if(use)
        {
            Images.use(this);
        }
        return image;
    }

    public void drawImage(Graphics g, Object nativeGraphics, int x, int y)
    {
        Image image = getInstance(true);
        if(image != null)
            image.drawImage(g, nativeGraphics, x, y);
    }

    public Object getImage()
    {
        return getInstance(true).getImage();
    }

    public int getWidth()
    {
        if(m_width > -1)
            return m_width;
        // A size query may load the image but does not mark it used; the width is cached, and 0 is
        // returned if loading yields nothing.
        Image image = getInstance(false);
        return image != null ? (m_width = image.getWidth()) : 0;
    }

    public int getHeight()
    {
        if(m_height > -1)
            return m_height;
        Image image = getInstance(false);
        return image != null ? (m_height = image.getHeight()) : 0;
    }

    public void getRGB(int[] rgbData, int offset, int x, int y, int width, int height)
    {
        getInstance(false).getRGB(rgbData, offset, x, y, width, height);
    }

    public int[] getRGB()
    {
        return getInstance(false).getRGB();
    }

    public boolean isOpaque()
    {
        return getInstance(false).isOpaque();
    }

    public boolean animate()
    {
        return getInstance(true).animate();
    }

    public Image rotate(int degrees)
    {
        return getInstance(false).rotate(degrees);
    }

    public Graphics getGraphics()
    {
        return getInstance(true).getGraphics();
    }

    public void scale(int width, int height)
    {
        throw new IllegalStateException("TMImageReference - scale is not supported");
    }
}
