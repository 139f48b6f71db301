/*
 * Opens named resources as streams through the Display's implementation, which is fetched on first
 * use and cached in a static field for every later call.
 */
package com.sun.lwuit.resources;

import com.sun.lwuit.Display;
import com.sun.lwuit.impl.LWUITImplementation;

import java.io.InputStream;

public class ResourceLoader {

    private static LWUITImplementation mInstance = null;

    public static InputStream getResourceAsStream(final String resourceName) {

        if (mInstance == null) {

            mInstance = Display.getInstance().getImplementation();
        }

        return mInstance.getResourceAsStream(resourceName);
    }

}
