/*
 * Reads a packed texture atlas from a stream: a version int, an unused size, a frame count, a
 * common path, then a name and x, y, w, h rectangle per frame, followed by the texture image
 * itself. createFrames builds one FrameImage per rectangle and gives every frame the same texture,
 * or a scaled copy of it, and getTexture reuses that to fetch the raw image. Each FrameImage
 * stands in for an Image whose drawing, pixel reads, graphics and flipping are redirected to its
 * rectangle inside the shared texture, so m_texture must be set before any of these are used.
 */
package bradavik.common.util;

import bradavik.common.DeviceConst;

import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.impl.LWUITImplementation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FrameImage extends Image {
    /**
     * Held weakly so the pixel array built by getRGB can be reclaimed and rebuilt on the next
     * call.
     */
    private WeakReference rgbCache;
    /**
     * Rectangle of this frame inside the texture; when scaling, w and h are replaced with the
     * scaled size while x and y stay unchanged.
     */
    private int m_x, m_y, m_w, m_h;
    public Image m_texture;
    private String m_frameName;
    
    /**
     * Returns null when the version is not 1, the count is zero or less, a non-null name matches
     * no frame, or any read fails.
     */
    public static FrameImage[] createFrames(InputStream in, String name, String packageName, boolean doScale) {
        FrameImage[] frames = null;
        Image scaledTexture = null;
        
        // read frames
        int scaleFactor = DeviceConst.IMAGE_SCALE_MILLI_FACTOR;
        
        try {
            // A factor of 1000 means no change, so scaling is skipped then even if doScale is
            // true.
            boolean scale = doScale & (scaleFactor != 1000);
            DataInputStream dataIn = new DataInputStream(in);
            // read version
            int version = dataIn.readInt();
            if (version == 1) {
                // texture size, unused
                dataIn.readInt();
                int numOfImages = dataIn.readInt();
                if (numOfImages > 0) {
                    String path = dataIn.readUTF();
                    frames = new FrameImage[numOfImages];
                    
                    // search requested frame
                    String fullName;
                    // A null name accepts the atlas without matching any frame.
                    boolean found = name == null;
                    for (int index = 0; index < numOfImages; index++) {
                        String frameName = dataIn.readUTF();
                        // With path "img/" and frame "btn" the full name is "img/btn.png", which
                        // is what name must equal.
                        fullName = path + frameName + ".png";
                        if (!found && fullName.equals(name)) {
                            // we have found the frame
                            found = true;
                        }
                        // The rectangle is read for every entry even after a match, because the
                        // stream must be consumed up to the texture data that follows.
                        int x = dataIn.readInt();
                        int y = dataIn.readInt();
                        int w = dataIn.readInt();
                        int h = dataIn.readInt();
                        
                        frames[index] = new FrameImage(x, y, w, h, fullName);
                    }
                    
                    // Without a match the texture is never read and the built frames are dropped.
                    if (found) {
                        LWUITImplementation impl;

                        Image texture = new ImageReference(Image.createImageFromFileStream(dataIn), packageName);
                        if (scale) {
                            // A blank image of the original texture size; each scaled frame is
                            // drawn back at its original x, y, so frames keep their origin but get
                            // smaller rectangles.
                            scaledTexture = new ImageReference(Image.createImage(texture.getWidth(), texture.getHeight(), 0), packageName);
                        }
                        impl = Display.getInstance().getImplementation();
                        
                        // set the texture for all frames
                        for (int index = 0; index < numOfImages; index++) {
                            if (scale) {
                                Image img = texture.subImage(frames[index].m_x, frames[index].m_y, frames[index].m_w, frames[index].m_h, true);
                                Images.scale(img);
                                frames[index].m_w = img.getWidth();
                                frames[index].m_h = img.getHeight();
                                impl.drawImage(impl.getNativeGraphics(scaledTexture.getImage()), img.getImage(), frames[index].m_x, frames[index].m_y);
                                frames[index].setTexture(scaledTexture);
                            }
                            else {
                                frames[index].setTexture(texture);
                            }
                        }   
                    }
                    else {
                        frames = null;
                    }       
                }
            }
            // Closing the DataInputStream also closes in, so callers must not reuse the stream.
            dataIn.close();            
        }
        catch (IOException e) {
            // Any read failure discards partially built frames instead of returning them.
            frames = null;
            try {
                in.close();
            }
            catch (IOException ignored) {
            }
        }
                
        return frames;
    }
    
    public static Image getTexture(InputStream in, boolean doScale) {
        Image texture = null;
        FrameImage[] frames = createFrames(in, null, null, doScale);
        
        if (frames != null && frames.length > 0) {
            // The cast holds because createFrames wraps each texture in ImageReference; with
            // scaling this yields the scaled texture.
            ImageReference ref = (ImageReference) frames[0].m_texture;
            if (ref != null) {
                texture = ref.m_realImage;
            }
        }
        
        return texture;
    }
    
    public FrameImage(int x, int y, int w, int h, String frameName) {
        // No native image is passed; every Image operation used here is overridden to work on
        // m_texture instead.
        super((Image)null);
        m_x = x;
        m_y = y;
        m_w = w;
        m_h = h;
        m_texture = null;
        m_frameName = frameName;
    }

    public void setTexture(Image texture) {
        m_texture = texture;
    }
    
    public String getFrameName() {
        return m_frameName;
    }
    
    /**
     * Saves the clip, narrows it to the frame's size at x, y, draws the whole texture shifted so
     * the frame origin lands on x, y, then restores the clip. A frame at (40, 20) drawn at (100,
     * 100) puts the texture at (60, 80).
     */
    public void drawImage(Graphics g, Object nativeGraphics, int x, int y) {
        int clipX = g.getClipX(); 
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        g.clipRect(x, y, m_w, m_h);
        g.drawImage(m_texture, x - m_x, y - m_y);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public int getWidth() {
        return m_w;
    }

    public int getHeight() {
        return m_h;
    }

    /**
     * Coordinates are relative to the frame, so the frame origin is added before reading the
     * texture.
     */
    public void getRGB(int[] rgbData, int offset, int x, int y, int width, int height) {
        Display.getInstance().getImplementation().getRGB(m_texture.getImage(), rgbData, offset, x + m_x, y + m_y, width, height);
    }

    /**
     * Rebuilt from the texture only when no array is cached or the cached one was reclaimed.
     */
    public int[] getRGB() {
        int[] r = getRGBCache();
        if(r == null) {
            r = getRGBImpl();
            rgbCache = new WeakReference<int[]>(r);
        }
        return r;
    }
    
    int[] getRGBCache() {        
        return rgbCache != null ? (int[])rgbCache.get() : null;
    }
    
    /**
     * Reads the full frame, w times h pixels, starting at its own origin.
     */
    int[] getRGBImpl() {
        int[] rgbData = new int[m_w * m_h];
        getRGB(rgbData, 0, 0, 0, m_w, m_h);
        return rgbData;
    }
    
    public boolean isOpaque() {
        return m_texture.isOpaque();
    }

    /**
     * Works on a standalone image copied from the frame's pixels, not on the shared texture.
     */
    public boolean animate() {
        return Image.createImage(getRGB(), m_w, m_h).animate();
    }

    public Image rotate(int degrees) {
        return Image.createImage(getRGB(), m_w, m_h).rotate(degrees);
    }
    
    /**
     * Clip and translation make drawing at (0, 0) land on the frame's origin; the drawing changes
     * the shared texture, limited to this frame's rectangle.
     */
    public Graphics getGraphics() {
        Graphics g = m_texture.getGraphics();
        g.setClip(m_x, m_y, m_w, m_h);
        g.translate(m_x, m_y);
        return g;
    }

    public void scale(int width, int height) {
        throw new IllegalStateException("TMFrameImage - scale is not supported");
    }
    
    /**
     * Only the frame's rectangle is passed to the platform flip, which returns a new image.
     */
    public Image flip(boolean vertically) {
        LWUITImplementation impl = Display.getInstance().getImplementation();
        return new Image(impl.flip(m_texture.getImage(), vertically, m_x, m_y, m_w, m_h));
    }
}
