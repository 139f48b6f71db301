package bradavik.network;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Properties;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CookieManager
{
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static CookieManager m_instance;

    private String m_lastSetCookie;
    private Hashtable m_cookies = new Hashtable();
    /**
     * Guards m_cookies. m_lastSetCookie is read and written outside it.
     */
    private Object m_lock = new Object();

    private CookieManager()
    {
        
    }

    public static synchronized CookieManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new CookieManager();
        }

        return m_instance;
    }


    public void setCookie(String setCookie)
    {
        // If no cookies given or they are the same as the last received cookies, do nothing
        if (setCookie == null || setCookie.length() <= 0 || setCookie == m_lastSetCookie)
        {
            return;
        }
        m_lastSetCookie = setCookie;

        Properties cookieProps = null;
        try
        {
            // Parse the cookie string using the Properties load method, for that
            // the ';' separators are replaced by new lines
            cookieProps = new Properties();
            cookieProps.setAllowDuplicates(true);
            // For example "a=1;Max-Age=60" becomes "a=1\nMax-Age=60", one attribute per line.
            String setCookieFormatted = GuiUtil.replace(setCookie, ";", "\n");
            cookieProps.load(new ByteArrayInputStream(setCookieFormatted.getBytes()));
        }
        catch (IOException e)
        {
            // On a parse failure nothing is stored, but onSettingsChanged below still runs.
            cookieProps = null;
        }

        // Resolve whether we have valid cookie information
        if (cookieProps != null)
        {
            Enumeration keysEnumeration = cookieProps.keys();

            // Deal with string Set-Cookie parsing
            Vector newCookies = new Vector();
            // A single expiry applies to every cookie in this header. Whichever expiry keyword is
            // enumerated last sets it.
            long expires = 0;
            
            // Scan for expires and max-age keywords and 
            // create Cookie objects for all "real" cookies
            while (keysEnumeration.hasMoreElements())
            {
                String key = (String)keysEnumeration.nextElement();
                String value = (String)cookieProps.get(key);
                // Resolve expiration keywords
                if (key.equalsIgnoreCase("expires"))
                {
                    // The date is not parsed. 0 marks a session cookie, which
                    // getCookieHttpRequestHeader never removes.
                    expires = 0; //treat expires same way as session cookies
                }
                else if (key.equalsIgnoreCase("max-age"))
                {
                    expires = 0;
                    try
                    {
                        // Max-Age is in seconds. "60" gives now + 60000 ms. A non-numeric value
                        // leaves 0, a session cookie.
                        expires = Long.parseLong(value) * 1000 + System.currentTimeMillis();
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                else if (!key.equalsIgnoreCase("domain") && !key.equalsIgnoreCase("path"))
                {
                    // Domain and path attributes are ignored, anything else with a value is a cookie
                    if (value != null && value.length() > 0)
                    {
                        Cookie newCookie = new Cookie();
                        newCookie.m_key = key;
                        newCookie.m_value = value;
                        newCookies.addElement(newCookie);
                    }
                }
            }// end - scanning set cookie string

            // And here we actually store the new cookies in the manager cookies Hashtable
            synchronized (m_lock)
            {
                int numOfNewCookies = newCookies.size();
                for (int i = 0; i < numOfNewCookies; i++)
                {
                    Cookie currCookie = (Cookie)newCookies.elementAt(i);
                    // An existing cookie is updated in place, so the object in the table keeps its
                    // identity.
                    if (m_cookies.containsKey(currCookie.m_key))
                    {
                        Cookie existingCookie = (Cookie)m_cookies.get(currCookie.m_key);
                        existingCookie.m_value = currCookie.m_value;
                        existingCookie.m_expires = expires;

                    }
                    else
                    {
                        currCookie.m_expires = expires;
                        m_cookies.put(currCookie.m_key, currCookie);
                    }
                }
            }// end - syncronized
        }
        
        // NetworkManager must be initialised first, because s_instance is dereferenced here.
        NetworkManager.s_instance.m_appServices.onSettingsChanged();
    }

    public String getCookieHttpRequestHeader()
    {
        long now = System.currentTimeMillis();
        Cookie currCookie;
        StringBuffer cookie = new StringBuffer();

        // Add all cookies that have not expired; remove the expired ones
        synchronized (m_lock)
        {
            Enumeration keysEnumeration = m_cookies.keys();
            while (keysEnumeration.hasMoreElements())
            {
                String key = (String)keysEnumeration.nextElement();
                currCookie = (Cookie)m_cookies.get(key);
                // 0 means no expiry. Expired cookies are dropped from the table while the header
                // is built.
                if ((currCookie.m_expires != 0) && (currCookie.m_expires < now)) 
                {
                    m_cookies.remove(key);
                    continue;
                }
                cookie.append(currCookie.m_key);
                cookie.append("=");
                cookie.append(currCookie.m_value);
                // Every pair ends with ';' and no space, including the last: "a=1;b=2;". Returns
                // "" when there are no cookies.
                cookie.append(";");
            }
        }// end [sync] - looping over all cookies to build "Cookie" HTTP header
        
        return cookie.toString();
    }

    public void read(DataInputStream dis) throws IOException
    {
        // Version byte, as written by write. It is skipped without checking.
        dis.readByte();

        int numOfCookies = dis.readInt();

        synchronized (m_lock)
        {
            // Existing cookies are replaced. If a read fails partway, only the cookies read so far
            // remain.
            m_cookies.clear();
            for (int i = 0; i < numOfCookies; i++)
            {
                Cookie cookie = new Cookie(dis);
                m_cookies.put(cookie.m_key, cookie);
            }
        }
    }

    public void write(DataOutputStream dos) throws IOException
    {
        synchronized (m_lock)
        {
            int numOfCookies = m_cookies.size();
            
            dos.writeByte(0); //version 0
            dos.writeInt(numOfCookies);
            if (numOfCookies > 0)
            {
                Cookie cookie;
                Enumeration cookiesEnumeration = m_cookies.elements();
                while (cookiesEnumeration.hasMoreElements())
                {
                    cookie = (Cookie)cookiesEnumeration.nextElement();
                    cookie.write(dos);
                }
            }
        }
    }
}
