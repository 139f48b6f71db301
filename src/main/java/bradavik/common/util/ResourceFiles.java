package bradavik.common.util;

import bradavik.common.app.AResource;

import com.sun.lwuit.Image;

import java.io.InputStream;
import java.util.Hashtable;

/*********************************************************************************************************************
 * This class handles the wrapper functions for the access to the resources file
 ********************************************************************************************************************/
public class ResourceFiles
{
    /**
     * Hash table that holds all the images
     */
    private static Hashtable s_imgCache = new Hashtable(100);

    /**
     * Slot 0 is the template resource and slot 1 the layers resource, so resourceId must be 0 or
     * 1. init must run before getFile.
     */
    private static AResource[] s_resources = null;

    public static void init(AResource ctemplateRes, AResource layersRes)
    {
    	s_resources = new AResource[2];
    	s_resources[0] = ctemplateRes;
    	s_resources[1] = layersRes;
    }

    public static InputStream getFile(String name, int resourceId)
    {
        return s_resources[resourceId].getFile(name);
    }
    
    /**
     * Gets an image from the resource file Cache system support.
     * 
     * @param name The local name of the image
     * @param doCache When false the Cache is not used. That can be used for large files or animations 
     *        that are not required in the Cache anyway
     * @return The image
     */
    public static Image getImage(String name, boolean doCache, int resourceId)
    {
        Image ret = null;
        if ((s_resources != null) && (name != null) && (name.length() != 0) && (s_resources[resourceId] != null)) 
        {
            boolean drawCache = doCache;
            ret = (Image)s_imgCache.get(name);
            if (ret == null) {
                try {
                    // A leading '#' loads through Images after stripping the '#'.
                    if(name.charAt(0) == '#') // Internal image
                    {
                    	ret = Images.getImage(name.substring(1), true);
                    }
                    else
                    {
                    	InputStream is = ResourceFiles.getFile(name, resourceId);
                        if (is != null) {                        	
	                        try {
	                        ret = Image.createImageFromFileStream(is);
	                        Images.scale(ret);
	                        // Cache the image
	                        if(doCache) {
	                            s_imgCache.put(name, ret);
	                        }
	                        } finally {
	                            try { is.close(); } catch (Exception e) { }
	                        }
                        }
                    }
                }
                catch (Exception ex) {
                }
                // have not found image
                if (ret == null) {
                    // Missing images are cached as NULL_IMAGE even when doCache is false, so the
                    // failed load is not retried. Callers still receive null.
                    ret = Images.NULL_IMAGE;
                    drawCache = true;
                }
                // store image in cache
                if (drawCache) {
                    s_imgCache.put(name, ret);
                }
            }
            // placeholder for an image that was requested but is not present
            if (ret == Images.NULL_IMAGE) {
                ret = null;
            }
        }
        return ret;
    }

    public static void freeRAM()
    {
        clearCache();
    }

    public static void clearCache()
    {
        // Replaces the table rather than clearing it.
        s_imgCache = new Hashtable();
    }
}
