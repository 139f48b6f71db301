/*
 * Turns a route instruction code into a maneuver icon. It builds an image path from the code and
 * the skin type, loads the image and keeps it in a cache table that the caller supplies, keyed by
 * the full path.
 */
package inca.app.utils;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;

import inca.app.Polaris;

import java.util.Hashtable;

public class UtilsHandler
{
    public int m_alertIndx = -1;
    private Polaris m_app;
    
    public UtilsHandler(Polaris app)
    {
        m_app = app;
    }
    
    public Image getInstructionIcon(int instructionCode, Hashtable imgCache, byte skinType)
    {
        String imgPath = null;
        // Codes 0 to 23 map to code plus one, 24 to 29 map to a reordered set of names, 30 and 31
        // map to 31 and 32, and 41 to 43 keep their number. Any other code yields no path and a
        // null image.
        switch(instructionCode)
        {
            case 0: imgPath = "1.png"; break;
            case 1: imgPath = "2.png"; break;
            case 2: imgPath = "3.png"; break;
            case 3: imgPath = "4.png"; break;
            case 4: imgPath = "5.png"; break;
            case 5: imgPath = "6.png"; break;
            case 6: imgPath = "7.png"; break;
            case 7: imgPath = "8.png"; break;
            case 8: imgPath = "9.png"; break;
            case 9: imgPath = "10.png"; break;
            case 10: imgPath = "11.png"; break;
            case 11: imgPath = "12.png"; break;
            case 12: imgPath = "13.png"; break;
            case 13: imgPath = "14.png"; break;
            case 14: imgPath = "15.png"; break;
            case 15: imgPath = "16.png"; break;
            case 16: imgPath = "17.png"; break;
            case 17: imgPath = "18.png"; break;
            case 18: imgPath = "19.png"; break;
            case 19: imgPath = "20.png"; break;
            case 20: imgPath = "21.png"; break;
            case 21: imgPath = "22.png"; break;
            case 22: imgPath = "23.png"; break;
            case 23: imgPath = "24.png"; break;
            case 24: imgPath = "28.png"; break;
            case 25: imgPath = "27.png"; break;
            case 26: imgPath = "30.png"; break;
            case 27: imgPath = "29.png"; break;
            case 28: imgPath = "26.png"; break;
            case 29: imgPath = "25.png"; break;
            case 30: imgPath = "31.png"; break;
            case 31: imgPath = "32.png"; break;
            case 41: imgPath = "41.png"; break;
            case 42: imgPath = "42.png"; break;
            case 43: imgPath = "43.png"; break;
        }
        
        // Skin 0 uses the dark folder, and any other value uses the normal one. For example, code
        // 2 with skin 1 gives "/i/maneuver/m3.png".
        if (imgPath != null)
            imgPath = (skinType == 0 ? "/i/maneuver_dark/dd" : "/i/maneuver/m") + imgPath;
        
        Image img = null;
        if (imgPath != null)
        {
            if (imgCache != null)
            {
                img = (Image)imgCache.get(imgPath);
            }
            if (img == null)
            {
                img = Images.getImage(imgPath, false);
                
                // Only loaded images are cached, so a path that failed to load is tried again on
                // the next call.
                if ((imgCache != null) && img!=null)
                    imgCache.put(imgPath, img);
            }
        }
        return img;
    }
}
