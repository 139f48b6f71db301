package bradavik.common.util;

import bradavik.common.DeviceConst;
import bradavik.common.app.AResource;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Image;
import com.sun.lwuit.resources.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 
 *  The Images class stores loaded images in an
 *  Hashtable and releases the image data of images that were not
 *  used recently when the memory use gets too high.
 * 
 */
public class Images implements IAlarmWaiter {
    /**
     * Period in ms of the alarm that refreshes m_now.
     */
    private static final int CLEANUP_PERIOD = 10000;
    private static final long CLEANUP_LONG = 20000;
    /**
     * Estimated bytes of loaded textures above which getImage starts releasing old textures.
     */
    private static final long MAX_CACHE_SIZE = 3000000;
    private static final int BYTES_PER_PIXELS = 4;
    
    /**
     * Hashtable used to store loaded images and avoid
     * 	   redundant expensive image loading calls
     */
    public static Hashtable s_imgCache = new Hashtable(200);
    
    private static AResource s_imgResource = null;
    
    private static boolean m_isRTL = false;  // is Right To Left mode on
    
    public static Image NULL_IMAGE; // cached in place of images that failed to load
    
    private static IncaAlarm m_alarm;		// used to mark time for timeouts
    private static long m_now;
    public static long m_memoryUsage = 0;
    private static long m_lastMemoryCleanup = 0;
    
    /**
     * User defined flag to use package files. use setUsePackaging() to set this flag
     */
    private static boolean m_usePackaging = false;
    
    /**
     * Used to hold a collection of hashtables for images.
     */
    private static Hashtable s_imgCacheStore[] = new Hashtable [1];
    
    /** Add next and reference to previous object - managed as a queue and 
     * put last used image object to head of the queue when accessed.
     */
    private static ImageReference m_head = null;  // head of the link list
    private static ImageReference m_tail = null;  // tail of the link list
    
    public static String CTEMPLATE_DIR = null;   // Assign text to this to load from the CTEMPLATEs directory as default.
    
    //----------------------------------------------------------------------
    /**
     * initialize 
     */
    public static void init(AResource imgResource) {
        s_imgResource = imgResource;
        if (NULL_IMAGE == null) {
            NULL_IMAGE = Image.createImage(1, 1);
        }
        // Only store index 0 is created. getImage, putImage and cleanCache ignore any other index.
        s_imgCacheStore[0] = new Hashtable(50);
        
        startCleanup();
    }
    
    //----------------------------------------------------------------------
    /**
     * Use package if set to true
     * @param usePackaging
     */
    public static void setUsePackaging(boolean usePackaging) {  // USE PACKAGING FILES
        m_usePackaging = usePackaging;
    }

    //----------------------------------------------------------------------
    /**
     * retrieve a cached image from a Hashtable storage
     * @return the stored object or null
     */
    public static Object getImage(int idxStore, String imageName) {
        // A missing or unused store gives null instead of throwing.
        return ((idxStore < s_imgCacheStore.length) && (s_imgCacheStore[idxStore] != null)) ? 
                  s_imgCacheStore[idxStore].get(imageName) : null;
    }
    
    //----------------------------------------------------------------------
    /**
     * store a cached image in a Hashtable storage
     */
    public static void putImage(int idxStore, String imageName, Object o) {
        if ((idxStore < s_imgCacheStore.length) && (s_imgCacheStore[idxStore] != null)) {
            s_imgCacheStore[idxStore].put(imageName, o);
        }
    }
    
    //----------------------------------------------------------------------
    /**
     * remove cached images from a Hashtable storage
     */
    public static void cleanCache(int idxStore) {
        if ((idxStore < s_imgCacheStore.length) && (s_imgCacheStore[idxStore] != null)) {
            s_imgCacheStore[idxStore].clear();
        }
    }
    /**
     * Get a named Image
     * 
     * @param imgName
     * @return The named Image or null if no image is found.
     */
    public static Image getImage(String imgName) {
        return getImage(imgName, true);
    }

    /**
     * Get a named Image
     * 
     * @param imgName
     * @param doCache
     * @return The named Image or null if no image is found.
     */
    public static Image getImage(String imgName, boolean doCache) {
        Image img = null;
        if (imgName != null && imgName.length() != 0) {
            boolean scale = true;
            String flipMirror = null;
            // A leading ':' starts flip and mirror commands that end at the first '/', and that
            // '/' stays in the name. For example ":mf/img/a.png" gives commands "mf" and cache key
            // "/img/a.png", so all variants of one image share a single cache entry.
            if (imgName.charAt(0) == ':') { // may contain the flip command (:m for mirror :f for flip :r for mirror in RTL)
                int idx = imgName.indexOf('/');
                flipMirror = imgName.substring(1, idx);
                imgName = imgName.substring(idx);
            }
            // If Images use more than the cache limit, release the image data
            // of images not used in the last 20s
            if (m_memoryUsage > MAX_CACHE_SIZE) {
                cleanOldCacheItems(CLEANUP_LONG);
            }    

            // ImageReference resolving method 
            synchronized (s_imgCache) {
                img = (Image)s_imgCache.get(imgName);
            }

            if (img == null) { // load an image to cache
                InputStream in;
                try {
                    String pkgName;
                    // Try to retrieve from the packge
                    if (m_usePackaging) {
                        // Example: "/img/btn/ok.png" maps to the package "/img/btn/btn.pkg", named
                        // after the image's parent folder.
                        pkgName = getPackageName(imgName);    // package name
                        in = getResourceStream(pkgName);

                        if (in != null) {
                            // Load the packaged images and convert them to frames for this package file.
                            FrameImage[] frames = FrameImage.createFrames(in, imgName, pkgName, scale);
                            // createFrames already received the scale flag, so the shared scaling
                            // step below must not scale these frames again.
                            scale = false;
                            if (frames != null && frames.length > 0) {
                                // The images are added to Images, not returned directly.
                                // If the image that is requested is part of the newly added frames
                                // get the pointer to it and skip the cache code.
                                if (!doCache) {
                                    // Get the image from this list.
                                    for (int idx = 0; idx < frames.length; idx++) {
                                        // Without caching, only the requested frame is returned
                                        // and the other frames are dropped.
                                        if (frames[idx].getFrameName().equals(imgName)) {
                                            img = frames[idx];
                                            break;
                                        }
                                    }
                                } else {
                                    synchronized (s_imgCache) {
                                        // Put all frames of the package in the cache.
                                        for (int i = 0; i < frames.length; i++) {
                                            // Every frame is stored under its own name, so later
                                            // requests for sibling frames hit the cache without
                                            // reading the package again.
                                            s_imgCache.put(frames[i].getFrameName(), frames[i]);
                                        }

                                        // Put the first image in the priority queue.
                                        // other images do not use the memory as they are part of the same texture.
                                        addToPriorityQueue((ImageReference)frames[0].m_texture);

                                        // This is null when the package does not contain the
                                        // requested name; loading then falls through to the
                                        // directory and resource lookups.
                                        img = (Image)s_imgCache.get(imgName);
                                        // A found frame is already cached and queued, so it must not
                                        // be wrapped in a second ImageReference below.
                                        doCache = (img == null);
                                    } 
                                }
                            }
                            in.close();
                        }
                    }
                    
                    boolean checkEmbededRes = true;
                    // We did not find the image to load in the packaging file.
                    // Check to see if this is from the CTEMPLATE directory
                    if (img == null && CTEMPLATE_DIR != null && imgName.startsWith(CTEMPLATE_DIR)) {
                        img = ResourceFiles.getImage(imgName, false, 0);
                        if (img != null) {
                            scale = false;
                        }
                    }

                    if (img == null && checkEmbededRes) {
                        in = getResourceStream(imgName);
                        if (in != null) {
                            img = Image.createImageFromFileStream(in);
                            scale = true;
                            in.close();
                        }
                    }

                } catch (Exception e) {
                }

                // A failed load is cached as NULL_IMAGE so later requests for the same name skip
                // the expensive lookups. It is returned to callers as null.
                if (img == null) {
                    img = NULL_IMAGE;
                    doCache = true;
                }
                
                if (scale) {
                    scale(img);
                }
                
                if (doCache) {
                    // NULL_IMAGE is cached directly and never enters the priority queue. It adds
                    // nothing to m_memoryUsage, and cleanup never releases it.
                    if (img == NULL_IMAGE && img!=null) {
                        s_imgCache.put(imgName, img);
                    } else {
                        synchronized (s_imgCache) {
                            // Only the ImageReference wrapper is cached and returned. Its texture
                            // can be released by cleanOldCacheItems and reloaded by verifyImage.
                            ImageReference ret =  new ImageReference(img, imgName);
                            s_imgCache.put(imgName, ret);
                            addToPriorityQueue(ret);
                            img = ret;
                        }
                    }
                }
            }   // end ImageReference resolving method

            if (img == NULL_IMAGE) {
                img = null;
            } else if (flipMirror != null) { // check if need to mirror or flip
                // Mirror Methods are slow. Run after the image is cached.
                boolean mirror = false;
                // 'm' and 'r' toggle a single mirror flag, so two mirrors cancel out. Flips are
                // applied immediately in command order. The flipped or mirrored result is never
                // cached, so this cost is paid on every call.
                for (int i=0; i<flipMirror.length(); ++i) {
                    switch (flipMirror.charAt(i)) {
                    case 'f': // need a FLIP
                        img = flip(img);
                        break;
                    case 'm': // need a mirror
                        if (!mirror) mirror = true;
                        else mirror = false;
                        break;
                    case 'r': // mirror only if RTL mode is on
                        if (Images.m_isRTL) {
                            if (!mirror) mirror = true;
                            else mirror = false;
                        }
                        break;
                    }
                }
                
                if (mirror) {
                    img =  mirror(img);
                }
            }
        } else {
            img = null;
        }
        return img;
    }

    /**
     * Add an item to the priority queue and increment the memory usage.
     */
    private static void addToPriorityQueue(ImageReference value) {
        // m_now only advances when the alarm fires every CLEANUP_PERIOD ms, so access times are up
        // to 10 s coarse.
        value.m_lastAccessTime = m_now; // set to now
        // The estimate is width * height * 4. For example, a 200x100 image counts as 80000 bytes.
        m_memoryUsage += value.getWidth() * value.getHeight() * BYTES_PER_PIXELS;
        // New entries go in at the head. The head is the most recently used entry and the tail is
        // the first to be released.
        if (m_head == null) { // empty queue
            m_head = value;
            m_tail = value;
        } else {
            value.m_next = m_head;
            m_head.m_prev = value;
            m_head = value;
        }
    }
    
    //----------------------------------------------------------------------
    /**
     * Open a resource stream, from the custom resource object first and
     * from the application resources otherwise.
     * @param imagePackageName
     * @return the stream or null
     */
    private static InputStream getResourceStream(String imagePackageName) {
        InputStream in = null;
        if (s_imgResource != null) {
            in = s_imgResource.getFile(imagePackageName);
        }
        if (in == null) {
            in = ResourceLoader.getResourceAsStream(imagePackageName);
        }
        return in;
    }
    
    /**
     * The image is already in the priority queue, but it may not have a texture.
     * If the texture is not loaded, load it again, move the image to the head
     * of the queue and add its size to the memory usage.
     * @param image
     */
    static void verifyImage(ImageReference image, String name) {
        // Only an entry whose texture was released is reloaded. It tries the same sources as
        // getImage: package, CTEMPLATE_DIR, then resource stream.
        if (image.m_realImage == null) {
            Image imgLoaded = null;
            boolean doScale = true;

            // Try to load from a packaging file.
            if (m_usePackaging && name.indexOf(".pkg") >= 0) {
                // This is a texture with sub frames in it (its name contains .pkg)
                InputStream in = getResourceStream(name);
                if (in != null) {
                    // getTexture is given the scale flag, so the texture is not scaled again
                    // below.
                    imgLoaded = FrameImage.getTexture(in, doScale);
                    doScale = false;
                    try {
                        in.close();
                    } catch (IOException e) {};
                }
            }

            if (imgLoaded == null) {
                // We did not find the image to load in the packaging file.
                // Check to see if this is from the CTEMPLATE directory
                if (CTEMPLATE_DIR != null && name.startsWith(CTEMPLATE_DIR)) {
                    imgLoaded = ResourceFiles.getImage(name, false, 0);
                    if (imgLoaded != null) {
                        doScale = false;
                    }
                }
            }

            if (imgLoaded == null) {
                // This image is not part of a packaging file.
                // This is a simple texture. The getResource stream call will try to pull up from the custom resource object first.
                
                InputStream in = getResourceStream(name);
                if (in != null) {
                    try {
                        imgLoaded = Image.createImageFromFileStream(in);
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }

            // If no source yields an image, m_realImage stays null and no memory is counted.
            if (imgLoaded != null) {
                if (doScale) {
                    scale(imgLoaded);
                }
                // The texture, its queue position and the memory count are all changed under the
                // cache lock, so a concurrent cleanup sees a consistent state.
                synchronized (s_imgCache) {
                    image.m_realImage = imgLoaded;
                    moveItemToHead(image);
                    
                    // Account for the memory of the loaded image.
                    m_memoryUsage += image.getImageSize();
                }
            }
        }
    }

    //----------------------------------------------------------------------
    /**
     * Scale the image using DeviceConst.IMAGE_SCALE_MILLI_FACTOR
     * @param img
     */
    public static void scale(Image img) {
        // The factor is in thousandths, and 1000 leaves the size unchanged. It rounds to nearest:
        // at 1500, a 75x40 image becomes 113x60.
        if (DeviceConst.IMAGE_SCALE_MILLI_FACTOR != 1000 && img != null && img != NULL_IMAGE) {
            int newwidth = (img.getWidth() * DeviceConst.IMAGE_SCALE_MILLI_FACTOR + 500) / 1000;
            int newheight = (img.getHeight() * DeviceConst.IMAGE_SCALE_MILLI_FACTOR + 500) / 1000;
            // Skipped when rounding would give a zero dimension. The call's return value is not
            // used, so the image is resized in place.
            if (newwidth > 0 && newheight > 0) {
                img.scale(newwidth, newheight);
            }
        }
    }

    /**
     * Move the element to the top of the queue (this is the most recently used one.)
     * @param value
     */
    private static void moveItemToHead(ImageReference value) {
        // Only entries with a neighbour link are moved. An unlinked entry is left alone.
        if (value != null && (value.m_next != null || value.m_prev != null))    // Is in the linked list 
            synchronized (s_imgCache) {
                value.m_lastAccessTime = m_now; // set it to now
                if (value != m_head) {  // not alreay head
                    // The tail's predecessor becomes the new tail before the entry is moved to the
                    // head.
                    if (value == m_tail) {  // at tail
                        m_tail = value.m_prev;
                        m_tail.m_next = null;
                        value.m_prev = null;

                        value.m_next = m_head;
                        m_head.m_prev = value;
                        m_head = value;
                    } else {   // in the list
                        // A non-tail entry always has a successor, so m_next can be dereferenced
                        // here.
                        value.m_next.m_prev = value.m_prev;
                        if (value.m_prev != null) value.m_prev.m_next = value.m_next;

                        value.m_prev = null;
                        value.m_next = m_head;
                        m_head.m_prev = value;
                        m_head = value;
                    }
                }
        }
    }
    
    /**
     * Build the package file name of an image: the folder path followed by
     * the folder name and ".pkg".
     * @param name
     * @return the package file name
     */
    private static String getPackageName(String name) {
        int index = name.lastIndexOf('/');
        index = index < 0 ? name.length() - 1 : index;
        int index2 = name.lastIndexOf('/', index - 1);
        index2 = index2 < 0 ? 0 : index2;
        return name.substring(0, index) + name.substring(index2, index) + ".pkg";
    }
    
    //----------------------------------------------------------------------
    /**
     * This makes the image invert.
     * @param img
     *                  The image to flip
     * @return The Image flipped
     */
    public static Image flip(Image img) {
        return img.flip(true);
    }
    
    //----------------------------------------------------------------------
    /**
     * This makes the image mirror.
     * @param img
     *                  The image to mirror
     * @return The Image mirrored.
     */
    public static Image mirror(Image img) {
        return img.flip(false);
    }

    /**
     * Clear everything (it will be put back in need)
     */
    public static void freeRAM() {
        synchronized (s_imgCache) {  // gc used memory
            s_imgCache.clear();
            // Unlinks and releases every entry, the head included.
            ImageReference p = m_head;
            while (p != null) {
                ImageReference next = p.m_next;
                p.m_prev = p.m_next= null;
                p.m_realImage = null;
                p = next;
            }
            // The queue is left empty and no memory is counted.
            m_head = m_tail = null;
            m_memoryUsage = 0;
        }
    }
    
    public static void setIsRTL(boolean isRTL) {
        m_isRTL = isRTL;
    }

    public static void startCleanup() {
        // Only one alarm is ever created. m_now is set before it starts, so the first queued
        // images get a valid time.
        if (m_alarm == null) {
            m_now = System.currentTimeMillis();
            
            m_alarm = new IncaAlarm(0);
            IncaTimer.setAlarm(m_alarm, new Images(), CLEANUP_PERIOD);
        }
    }

    /**
     * Release the image data of images that have been used more than age ms ago.
     * @param age
     */
    private static void cleanOldCacheItems(long age) {
        // An age of 0 forces a full pass. Any other age returns at once while usage is under
        // MAX_CACHE_SIZE.
        if (s_imgCache == null || ((age != 0) && m_memoryUsage < MAX_CACHE_SIZE)) return;
        long remove_older_than = System.currentTimeMillis();
        
        // Rate limit: with a nonzero age, at most one pass per age window, so at most once per 20
        // s for CLEANUP_LONG.
        if (age != 0 && m_lastMemoryCleanup > remove_older_than-age) return;
        m_lastMemoryCleanup = remove_older_than;
        
        remove_older_than -= age;
        // With age 0 the threshold is 0, so every old entry is released.
        int minCacheSize = (age <= 0) ? 0 : (int) MAX_CACHE_SIZE;
        long removed_memory_use = 0;
        
        // Iterate the tail of the priority queue
        synchronized (s_imgCache) {
            // The entry count bounds the walk from tail toward head. The walk stops at the first
            // entry used after the cutoff.
            int cnt = s_imgCache.size();

            // Get the last item from our cache. 
            ImageReference value  = m_tail;
            
            // Stop at the first item that was used recently.
            for (int i=0; i < cnt && value != null && m_memoryUsage > minCacheSize
                    && value.m_lastAccessTime < remove_older_than; i++, value = value.m_prev) {
                // Remove this image's texture. we keep the rest of the image object.
                if (value.m_realImage != null && value.m_realImage != NULL_IMAGE)
                {
                    removed_memory_use += value.getImageSize();
                    // Only the texture is dropped. The entry stays in the cache and queue so
                    // verifyImage can reload it.
                    value.m_realImage = null;
                }
            }
        }
        if (removed_memory_use > 0) {
            synchronized (s_imgCache) {
                m_memoryUsage -= removed_memory_use;
            }
        }
    }

    public boolean doAlarm(int id) {
        // The alarm only refreshes the shared clock; cleanup itself runs from getImage.
        m_now = System.currentTimeMillis();
        return true;
    }
    
   public static void use(ImageReference value)
   {
       // Call on each use so the entry is not released as old.
       moveItemToHead(value);
   }
}
