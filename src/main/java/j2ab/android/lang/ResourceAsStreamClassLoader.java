/*
 * Opens files packaged in the Android app's raw resources, given a MIDP-style resource name. One
 * instance is built from the launching Activity by createInstance and cleared by destroyInstance.
 * It holds the Resources and a "package:raw/" prefix, and the static getResourceAsStream looks
 * names up through it.
 */
package j2ab.android.lang;

import android.app.Activity;
import android.content.res.Resources;

import java.io.InputStream;

/**
 * 用于 android APP 获得 raw 目录文件流的工具
 */
public class ResourceAsStreamClassLoader {

	private static ResourceAsStreamClassLoader mInstance = null;

	private Activity mActivity;

	private Resources mResources;

	private String mResourcePrefix;
	
	private ResourceAsStreamClassLoader(Activity acticity) {
		mActivity = acticity;

		mResources = mActivity.getResources();

		final Class<?> clazz = mActivity.getClass();
		// The prefix is the lowercased Activity class name without its simple name, so
		// com.example.Main gives "com.example:raw/".
		String packageName = clazz.getName().toLowerCase();
		final int packageDotIndex = packageName.lastIndexOf('.');
		mResourcePrefix =
				packageDotIndex >= 0
						? (packageName.substring(0, packageDotIndex) + ":raw/")
						: ":raw/";
	}

	public static ResourceAsStreamClassLoader createInstance(Activity activity) {
		if (mInstance != null) {
			throw new IllegalStateException(mInstance.getClass().getName() + ".createInstance cannot be called more than once");
		}
		mInstance = new ResourceAsStreamClassLoader(activity);
		return mInstance;
	}
	
	public static void destroyInstance() {
		if (mInstance != null) {
			mInstance = null;
		}
	}
	
	public static InputStream getResourceAsStream(final String resourceName) {
		// createInstance must have run, with no destroyInstance since.
		return mInstance.doGetResourceAsStream(resourceName);
	}
	
	private InputStream doGetResourceAsStream(final String resourceName) {
		final int resourceId = internalGetResourceId(resourceName);
		// getIdentifier returns 0 when no resource matches, which comes back as a null stream.
		return resourceId == 0 ? null : mResources.openRawResource(resourceId);
	}
	
	/**
	 * 获得资源 id
	 *
	 * @param resourceName 资源名称
	 * @return 资源 id
	 */
    public int internalGetResourceId(final String resourceName) {
        if (resourceName == null) {
            throw new IllegalArgumentException("resourceName is null");
        }
        // Raw resource names may use only lowercase letters, digits and underscores. So '.', '-'
        // and '#' become '_' and '/' becomes '0', and "/img/Logo.png" becomes "0img0logo_png". An
        // empty name throws StringIndexOutOfBoundsException on the next line.
        String s = resourceName.replace('.', '_').replace('/', '0').replace('-', '_').replace('#', '_').toLowerCase();
        // A leading '0', which is where a leading slash ends up, is dropped, so the example
        // becomes "img0logo_png".
        String name = s.charAt(0) == '0' ? s.substring(1) : s;
        return mResources.getIdentifier(mResourcePrefix + name, null, null);
    }
}
