/*
 * Holds the application's customization settings, read from /customization.bin as string key/value
 * pairs, and offers typed views of them: boolean, integer, unit code and delimited list.
 * readResource adds every pair to one table created in the constructor, so a second read merges
 * entries, with later values replacing earlier ones for the same key.
 */
package inca.app.resources;

import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Customization extends AResource {
    private Hashtable m_customizationHash;

    public Customization(IStoreManager pStoreManager) {
        super(pStoreManager);

        m_resName = "customization";
        m_fileName = "/customization.bin";
        m_customizationHash = new Hashtable();
    }

    protected void readResource(DataInputStream in) throws IOException {
        int numOfProperties = in.readInt();

        for (int i=0; i<numOfProperties; i++) {
            String propertyName = in.readUTF();
            String propertyValue = in.readUTF();

            if (propertyValue.equals("true")) {
                propertyValue = "true";
            }

            m_customizationHash.put(propertyName, propertyValue);
        }
    }

    public String getCustomizationField(String key) {
        return (String) m_customizationHash.get(key);
    }

    public InputStream getFile(String fileName) {
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, fileName);
    }

    public boolean isTrue(String key) {
        String val = getCustomizationField(key);
        // A missing key gives false; the comparison ignores case, so "TRUE" counts as true.
        return (val != null) ? val.equalsIgnoreCase("true") : false;
    }

   /**
    * @param customizationKey
    *            The key in the customization file
    * @return True if the value matches the customization file value. If the
    *         customization does not have a match, a "true" value is returned.
    */
    public boolean isTrueLight(String customizationKey)
    {
        boolean ret = true;
        
        if(customizationKey != null && customizationKey.length() != 0)
        {   
            // Reads from the shared Customization instance held by IncaResourceManager, not from
            // this object's table.
            Customization cust = IncaResourceManager.getInstance().getCustomization();
            // Only a present key is evaluated; a null or empty key also yields true.
            if (cust.getCustomizationField(customizationKey)!=null)
                ret = cust.isTrue(customizationKey);
            
        }
        return ret;
    }

    public byte convertUnits(String key) {
        // A missing value, "metric" or any unrecognized value gives 0; "yards" gives 1 and "feet"
        // gives 3, matched ignoring case.
        byte ret = 0;
        String units = getCustomizationField(key);
        if (units != null) {
            if (units.equalsIgnoreCase("metric")) {
                ret = 0;
            } else if (units.equalsIgnoreCase("yards")) {
                ret = 1;
            } else if (units.equalsIgnoreCase("feet")) {
                ret = 3;
            }
        }
        return ret;
    }

    public int getInt(String key) {
        int ret = 0;
        String number = getCustomizationField(key);
        if (number != null) {
            try {
                // A value that is not a plain integer, such as "12a", leaves the result at 0.
                ret = Integer.valueOf(number).intValue();
            } catch (Exception e) { }
        }
        return ret;
    }

    public String[] getStringList(String key, String separator) {
        String[] ret;
        String val = getCustomizationField(key);
        if (val == null) {
            ret = null;
        } else {
            Vector vec = new Vector();
            while (val.length() > 0) {
                // Each step cuts one character past the match, so the separator is expected to be
                // one character long.
                int index = val.indexOf(separator);
                if (index < 0) {
                    vec.addElement(val);
                    val = "";
                } else {
                    vec.addElement(val.substring(0, index));
                    // With "," as the separator, "a,b," gives ["a","b"] because the loop ends once
                    // the rest is empty, while ",a" gives ["","a"]; an empty value gives an empty
                    // array rather than null.
                    val = val.substring(index+1);
                }
            }
            ret = new String[vec.size()];
            for (int i=0; i<vec.size(); i++) {
                ret[i] = (String) vec.elementAt(i);
            }
        }
        return ret;
    }
}
