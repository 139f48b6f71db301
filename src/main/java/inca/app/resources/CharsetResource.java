/*
 * Loads up to three keyboard charsets, one per writing language reported by the Languages
 * resource, from files named prefix + language code + ".bin", by running the inherited load once
 * per file. Each pass leaves the parsed charset in m_charset through readResource, and load()
 * moves it into the first, second or third slot and tags it with that language's menu name and
 * code. setFilePrefix must be called before load to pick a layout other than the default qwerty
 * one.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.charset.CharsetSimple;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.InputStream;

public class CharsetResource extends AResource
{
    
    private CharsetSimple m_charset;

    public CharsetSimple m_firstCharset;
    public CharsetSimple m_secondCharset;
    public CharsetSimple m_thirdCharset;
    private String       m_filePrefix = "/charset/qwerty_";

    protected CharsetResource(IStoreManager storeManager)
    {
        super(storeManager);
        m_resName = "charset";
    }

    public void setFilePrefix(String charsetType)
    {
        if (charsetType != null && charsetType.length() > 0)
            m_filePrefix = "/charset/" + charsetType + "_";
    }

    /**
     * get a charset file
     * 
     * @param fileName
     * @return the file's stream
     */
    public InputStream getFile(String fileName)
    {
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, fileName);
    }

    /**
     * @see bradavik.common.app.AResource#readResource(java.io.DataInputStream)
     */
    protected void readResource(DataInputStream in)
    {
        m_charset = new CharsetSimple();
        m_charset.read(in);
    }

    /**
     * @see bradavik.common.app.AResource#load()
     */
    public boolean load()
    {
        boolean ret = true;
        if (!m_isLoaded)
        {
            Languages languages    = IncaResourceManager.getInstance().getLanguages();
            String    firstLangCode  = languages.getWritingLangCode(0);
            String    secondLangCode = languages.getWritingLangCode(1);
            String    thirdLangCode  = languages.getWritingLangCode(2);

            m_fileName = m_filePrefix + firstLangCode + ".bin";
            ret        = super.load();
            // Cleared before the next super.load() call, which reads a different file name.
            m_isLoaded = false;
            // If the first charset fails, the second and third are not attempted and false is
            // returned.
            if (ret)
            {
                m_firstCharset = m_charset;
                m_firstCharset.m_menuName = languages.getWritingLangName(0);
                m_firstCharset.m_langCode = firstLangCode;
                m_fileName = m_filePrefix + secondLangCode + ".bin";
                // Cleared so that a missing second file leaves m_secondCharset null instead of
                // reusing the first charset.
                m_charset = null;
                ret = super.load();
                m_secondCharset = m_charset;
                if (m_secondCharset != null)
                {
                    m_secondCharset.m_menuName = languages.getWritingLangName(1);
                    m_secondCharset.m_langCode = secondLangCode;
                }
                // The third charset is loaded only for a code that exists and differs from the
                // first two. Otherwise, or when its file is missing, it is null.
                if (thirdLangCode != null &&
                    !thirdLangCode.equals(firstLangCode) &&
                    !thirdLangCode.equals(secondLangCode))
                {
                    m_isLoaded  = false;
                    m_fileName = m_filePrefix + thirdLangCode + ".bin";
                    m_charset = null;
                    ret = super.load();
                    m_thirdCharset = m_charset;
                    if (m_thirdCharset != null)
                    {
                        m_thirdCharset.m_menuName = languages.getWritingLangName(2);
                        m_thirdCharset.m_langCode = thirdLangCode;
                    }
                }
                else 
                    m_thirdCharset = null;
            }
        }
        // Holds the result of the last file attempted; for example, first and second loaded but a
        // third file missing gives false.
        return ret;
    }
}
