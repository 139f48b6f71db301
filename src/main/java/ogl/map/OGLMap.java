/*
 * Bridges a native map renderer, loaded from the OGLMap library, to the Android app. init creates
 * the native objects, makes the storage directory and passes its path to native code, and initView
 * attaches a GL view; releaseView and release undo these steps. Most rendering, input and route
 * calls are native methods passed straight through, and some of them are synchronized on this
 * object. Native code calls back into getRawtexture to decode an image resource into bytes.
 * enableGL posts adding or removing the view to the UI thread, and the view's renderer notifies
 * the stored listener after its first frame.
 */
package ogl.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import bradavik.common.app.IOGLMap;
import bradavik.common.app.IOGLViewListener;

import com.welrevia.android.AbstractMIDLetActivity;

import inca.app.resources.IncaResourceManager;

import java.io.File;
import java.io.InputStream;

public class OGLMap extends OGLMapBase implements IOGLMap
{
	/**
	 * Listener told that rendering has started; the renderer clears it after the first drawn
	 * frame, so it fires once for each initView call.
	 */
	public IOGLViewListener m_oglViewListener;
	
	private static boolean ENABLE_UNIT_TEST = false;

	static 
	{ 
		// Runs once when the class is first used, before any native method below can be called.
		System.loadLibrary("OGLMap"); 
	}
	
	private native boolean initNativeObj();
	private native boolean releaseNativeObj();
	private native boolean initNative();
	private native boolean releaseNative();

	public boolean init(String storagePath)
	{
		// Keeps the methods that native code calls back referenced; it calls nothing at run time.
		keepInvokedMethods();
		
		// Native objects must exist before setDataPath and initNative, so a failure here throws
		// instead of returning false.
		if (!initNativeObj())
			throw new RuntimeException("OGLMap.java - failed to initialise native objects");
		
		// create storage directory
		File storageDir = new File(storagePath);
		// The mkdirs result is ignored, so an existing directory and a failed creation both go on
		// to setDataPath.
		storageDir.mkdirs();
		setDataPath(storagePath);
		
		// The result is stored so that initialized() reports it later.
		m_initialized = initNative();
		return m_initialized;
	}
		
	public boolean initView(IOGLViewListener oglViewListener)
	{
		m_oglViewListener = oglViewListener;
		// Resets the map position to 0,0 before the GL view is added.
		setPosition(0, 0);
		enableGL(true);
		return true;
	}
	
	public boolean releaseView()	
	{
		// Removes the view at index 0 of the root view, which is where enableGL(true) inserted it.
		enableGL(false);
		return true;
	}
	
	public boolean release()		
	{
		// Both native releases run even if the first fails; because of &=, the result is true only
		// if both succeed.
		boolean ret  = releaseNative();
		ret &= releaseNativeObj();
		return ret;
	}
	
	public static boolean s_firstTime = true;

	/**
	 * Called from native code. Decodes a named OGL resource into an RGBA byte array with the rows
	 * flipped. Returns null on any exception, for example when decodeStream returns null and
	 * getWidth then throws.
	 */
	public RawTextureData getRawtexture(String name)
	{
		RawTextureData ret = null;
		InputStream is = null;
		try
		{
			is = IncaResourceManager.getInstance().getOgl().getFile(name);
			
			Bitmap image = BitmapFactory.decodeStream(is);
			int w = image.getWidth();
			int h = image.getHeight();    	
			ret = new RawTextureData();
			ret.m_width = w;
			ret.m_height = h;
			
			int pixels[] = new int[w * h];
			image.getPixels(pixels, 0, w, 0, 0, w, h);
			int tmp[] = new int[w];
			// Swaps row i with row h-1-i, using one row of scratch space. With h = 5, h >> 1 is 2,
			// so rows 0 and 4 swap, rows 1 and 3 swap, and the middle row 2 stays in place.
			for (int i = 0; i < (h >> 1); i++)
			{
				// Flip the image upside down because of openGL's right and left handedness.
				System.arraycopy(pixels, i * w, tmp, 0, w);
				System.arraycopy(pixels, (h - 1 - i) * w, pixels, i * w, w);
				System.arraycopy(tmp, 0, pixels, (h - 1 - i) * w, w);            
			}
			
			// Android pixels are packed ARGB ints; each one is split into four bytes in R, G, B, A
			// order, so 0x80FF0000 becomes FF, 00, 00, 80.
			ret.m_pixels = new byte[pixels.length*4];
			int pos = 0;
			int bpos = 0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					int p = pixels[pos];
					ret.m_pixels[bpos++] = (byte)((p >> 16) & 0xff);
					ret.m_pixels[bpos++] = (byte)((p >>  8) & 0xff);
					ret.m_pixels[bpos++] = (byte)((p >>  0) & 0xff);
					ret.m_pixels[bpos++] = (byte)((p >> 24) & 0xff);
					pos++;
				}
		}
		catch (Exception e)
		{
			ret = null;
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed whether or not decoding succeeded, and any error from close is
			// ignored.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
		return ret;
	}
		
	public native void setSize(int width, int height);
	public native void setPosition(int x, int y);
	synchronized native boolean initViewNative(boolean debugOgl, boolean profilingOgl);
	synchronized native boolean releaseViewNative();
	
	public native void renderScene();
	public native void setDataPath(String path);
	public native void setIsRightDrivingSide(boolean isRightDrivingSide);
	public synchronized native void setManeuverLine(int n, int[] lons, int[] lats);
	public native int showOnNavScreenControls();
	public native void setMultiTouch(boolean state);
	public native void setNightMode(boolean isNight);
	public native void setUserPosition(boolean havePos, int lon, int lat, int heading, int speed);
	public synchronized native void setRoutePolyLine(int n, int[] lons, int[] lats, boolean turnNow);
	public synchronized native void setPois(int n, int[] lons, int[] lats, String[] names);
	public synchronized native void setRoadIncidents(int n, int[] lons, int[] lats, int[] types, int[] severities, String[] descriptions);
	public native void setFollowMeMode(boolean enable);
	public native void setTouch(float x, float y, boolean state);
	public native void versionChanged(int vernum);
	public native boolean checkStorageSpace(int storageMB);
	public native void clearTilesStorage();
	public native void languageChanged();
	public native void scaleBegin(float x, float y);
	public native void scale(float x, float y, float percent);
	public native void scaleEnd(float k);
	public native void rotateBegin(float x, float y);
	public native void rotate(float x, float y, float heading);
	public native void rotateEnd(float heading);
	public synchronized native void onNavigationStart();
	public synchronized native void onNavigationEnd();
	public native void setAction(int action, boolean newState);
	public native void setParams(float[] floatPrefIds, int[] intPrefIds);	
	public native int numberOfTilesToFetch();
	public native void preFetchTiles(int level, int[] lons, int[] lats, int[] xs, int[] ys);
    public native void preFetchRouteTiles(int count, int distanceAhead, int level, 
			                              int[] lons, int[] lats, int[] xs, int[] ys);

	/**
	 * Runs on the UI thread, since views may only be changed there. Enabling puts a new OGLMapView
	 * at index 0 so it is drawn behind the root view's other children; disabling removes whatever
	 * view is at index 0.
	 */
	protected void enableGL(final boolean enable)
	{
		final AbstractMIDLetActivity activity = (AbstractMIDLetActivity) AbstractMIDLetActivity.getActivity();	
		activity.runOnUiThread(new Runnable()
		{
		    public void run()
				{
				if (enable)
				{		
					GLSurfaceView mGLSurfaceView = new OGLMapView(OGLMap.this, activity);
					activity.mRootView.addView(mGLSurfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				}
		    else
		    {
		    	activity.mRootView.removeViewAt(0);
	    	 }
			}
		});
    }
}
