package com.sun.lwuit.util;

import com.sun.lwuit.Font;
import com.sun.lwuit.Image;

import java.util.Hashtable;

/**
 * Holds images and fonts keyed by id.
 * 
 */
public class Resources {

    /**
     * the only instance of this object. 
     * if there's no way of changing that, might as well make it static
     */
    static Resources m_instance;    // Holds the Global Resources
    private static Class classLoader = Resources.class;
    private static String s_zero = "0,0,0,0";
    
    private Hashtable resourceTypes = new Hashtable();
    protected Hashtable resources = new Hashtable();

    /**
     * Returns the only instance of this object
     * 
     * @return a instance of com.sun.lwuit.util.Resources
     */
    public static Resources getInstance()
    {
		// Null until a subclass is constructed; after that it is the most recently constructed
		// instance.
		return m_instance;
    }

    /**
     * Constructor
     * 
     */
    protected Resources()
    {
        // Each construction replaces the global instance, so earlier instances are no longer
        // returned by getInstance.
        m_instance = this;
    }
    
	/**
	 * Returns the requested image
	 *  
	 * @param id resource index
	 * @return an image
	 */
	public Image getImage(String id)
	{

			// Null for an unknown id; an id that maps to a font throws ClassCastException here.
			return (Image)resources.get(id);
	}

	/**
	 * Returns the requested font
	 *  
	 * @param id resource index
	 * @return a font
	 */
	public Font getFont(String id)
	{

			return (Font)resources.get(id);
	}
}
