package com.welrevia.dalranor.carousel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * holds maps of carousel with the widgets that are opened in them.<br/>
 * The store is used when do back so that it will be able to restore the state of the carousel. The store holds
 * a map of every carousel in the device to its opened widgets.
 */
public class CarouselStore
{
    /** open widgets in carousel array. key=Carousel name, value Vector of widgets */
    protected Hashtable m_openedWidgets;

    /**
     * Constructor
     */
    public CarouselStore()
    {
        // Hashtable rejects a null key, so a null carousel name throws NullPointerException in
        // every method.
        m_openedWidgets = new Hashtable();
    }

    /**
     * Sets only one widget to be opened in a carousel
     * 
     * @param carouselName
     * @param widgetName
     */
    public void setSingleOpened(String carouselName, String widgetName)
    {
        synchronized (m_openedWidgets)
        {
            Vector widgets;
            // An existing vector is reused, so any vector already returned by getAllOpened sees
            // this change.
            if (m_openedWidgets.containsKey (carouselName))
            {
                widgets = (Vector) m_openedWidgets.get (carouselName);
            }
            else
            {
                widgets = new Vector();
            }

            widgets.removeAllElements();
            widgets.addElement (widgetName);

            m_openedWidgets.put (carouselName, widgets);
        }
    }

    /**
     * adds a widget which is open in a carousel to this store.
     * 
     * @param carouselName
     * @param widgetName
     */
    public void addOpened(String carouselName, String widgetName)
    {
        synchronized (m_openedWidgets)
        {
            Vector widgets;
            if (m_openedWidgets.containsKey (carouselName))
            {
                widgets = (Vector) m_openedWidgets.get (carouselName);
            }
            else
            {
                widgets = new Vector();
            }

            // Duplicates are ignored. The put only matters when the vector was newly created.
            if (!widgets.contains (widgetName))
            {
                widgets.addElement (widgetName);
                m_openedWidgets.put (carouselName, widgets);
            }
        }
    }

    /**
     * removes a carousel from the store OR empties its open widgets
     * 
     * @param carouselName
     * @param destroyCarousel - true if the carousel is erased completely, false to only empty its open widgets.
     */
    public void removeAllOpened(String carouselName, boolean destroyCarousel)
    {
        synchronized (m_openedWidgets)
        {
            if (destroyCarousel)
            {
                // means we erase the carousel completely
                m_openedWidgets.remove (carouselName);
            }
            else
            {
                // The key is kept with an empty vector, so getAllOpened returns an empty vector
                // rather than null.
                Vector widgets = (Vector) m_openedWidgets.get (carouselName);
                if (null != widgets)
                {
                    widgets.removeAllElements();
                }
            }

        }
    }

    /**
     * First widget in the opened widgets of a carousel
     * 
     * @param carouselName
     * @return the first opened widget OR null if none.
     */
    public String getLastOpened(String carouselName)
    {
        synchronized (m_openedWidgets)
        {
            String res = null;
            Vector widgets = (Vector) m_openedWidgets.get (carouselName);

            if (null != widgets && widgets.size() > 0)
            {
                // Index 0 is the earliest name added by addOpened, or the single name set by
                // setSingleOpened.
                res = (String) widgets.elementAt (0);
            }

            return res;
        }
    }

    /**
     * 
     * @param carouselName
     * @return all the opened widgets of a carousel OR null if the carousel is not stored
     */
    public Vector getAllOpened(String carouselName)
    {
        // Not synchronized. It returns the stored vector itself, which later calls may change.
        return (Vector) m_openedWidgets.get (carouselName);
    }

}
