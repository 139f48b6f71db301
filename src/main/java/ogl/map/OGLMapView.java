/*
 * A GLSurfaceView that asks EGL for an OpenGL ES 2 context on an RGB565 surface with a 16-bit
 * depth buffer, and drives the native map through OGLMap. When the surface is created the renderer
 * initializes the native view, and each frame calls renderScene. The first frame fires the map's
 * listener once. Destroying the context releases the native view before the EGL context is
 * destroyed. The factories and chooser must be set before setRenderer, because GLSurfaceView
 * rejects them afterwards.
 */
package ogl.map;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import inca.app.storage.AppSettings;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class OGLMapView extends GLSurfaceView
{
	protected OGLMap m_oglMap;
	protected OurRenderer m_render;
		
	public OGLMapView(OGLMap oglMap, Context context)
	{
		super(context);
		m_oglMap = oglMap;

		// Use a translucent surface format for configs deeper than 16 bits
		setEGLWindowSurfaceFactory(new OurWindowSurfaceFactory(this.getHolder()));

		setEGLContextFactory(new OurContextFactory());
		setEGLConfigChooser(new OurConfigChooser());

        m_render = new OurRenderer();
		setRenderer(m_render);
 	}

	private class OurConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		/**
		 * Bit value for an ES 2 renderable type, needed because EGL10 has no constant for it.
		 */
		private int EGL_OPENGL_ES2_BIT = 4;
		
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
				int EGL_RENDERABLE_TYPE = 12352;
			int RED = 5;
			int GREEN = 6;
			int BLUE = 5;
			int ALPHA = 0;
			int DEPTH = 16;
			
			int[] config_attribs = { 
					EGL10.EGL_RED_SIZE, RED,
					EGL10.EGL_GREEN_SIZE, GREEN,
					EGL10.EGL_BLUE_SIZE, BLUE,
					EGL10.EGL_ALPHA_SIZE, ALPHA,
					EGL10.EGL_DEPTH_SIZE, DEPTH,
					EGL10.EGL_SAMPLES, 0,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, 
					EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, 
					EGL10.EGL_NONE };
			
			int[] num_config = new int[1];
			// This first call passes no array; it only counts how many configs match.
			egl.eglChooseConfig(display, config_attribs, null, 0, num_config);
			if (num_config[0] <= 0)
				throw new IllegalArgumentException ("Failed to find a suitable config");
			
			EGLConfig[] configs = new EGLConfig[num_config[0]];
			egl.eglChooseConfig(display, config_attribs, configs, num_config[0], num_config);
			
			int[] value = new int[1];
			// EGL may return configs with more bits than requested, so only a config with exactly
			// 5/6/5 colour bits and no alpha is taken; if none matches, null is returned.
			for (int j = 0; j < num_config[0]; j++) 
			{
				if (egl.eglGetConfigAttrib(display, configs[j], EGL10.EGL_RED_SIZE, value) && (value[0] == RED) &&
						egl.eglGetConfigAttrib(display, configs[j],EGL10.EGL_GREEN_SIZE, value) && (value[0] == GREEN) &&
						egl.eglGetConfigAttrib(display, configs[j],EGL10.EGL_BLUE_SIZE, value) && (value[0] == BLUE) &&
						egl.eglGetConfigAttrib(display, configs[j],EGL10.EGL_ALPHA_SIZE, value) && (value[0] == ALPHA)
					)
				{
					return configs[j];
				}
			}
			return null;
		}
	}
	private class OurContextFactory implements GLSurfaceView.EGLContextFactory
	{
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
		{
			int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
			// Requests client version 2 so that the context matches the ES 2 config chosen above.
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
		 	// Native view resources are released while the context still exists, before it is
		 	// destroyed.
		 	m_oglMap.releaseViewNative(); 
			egl.eglDestroyContext(display, context);
		}
	}
	
	private class OurWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory
	{
		private SurfaceHolder holder;
		
		public OurWindowSurfaceFactory(SurfaceHolder h) 
		{
			this.holder = h;
		}
		
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
				Object nativeWindow) 
			{
				int[] value = new int[1];
				// If the query fails, value[0] stays 0 and the default surface format is kept.
				egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, value);
				if (value[0] > 16)
					this.holder.setFormat(PixelFormat.TRANSLUCENT);
 
				return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			}
	    public void destroySurface(EGL10 egl, EGLDisplay display,EGLSurface surface) 
	    {
			egl.eglDestroySurface(display, surface);
	    }
	}
	
	public class OurRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Set to true once a frame has been drawn.
		 */
		boolean mRenderReady;
		
		public OurRenderer()
		{
			mRenderReady = false;
		}
		
		public void onDrawFrame(GL10 gl /*unused*/)
		{
			m_oglMap.renderScene();
			
			mRenderReady = true;
		// The listener is cleared after it is called, so rendererIsReady runs once on the GL
		// thread for each initView call.
		if (m_oglMap.m_oglViewListener != null)
		{
			m_oglMap.m_oglViewListener.rendererIsReady();
			m_oglMap.m_oglViewListener = null;
		}
		}
		
		
		public void onSurfaceChanged(GL10 gl /*unused*/, int w, int h)
		{
			
		}

		public void onSurfaceCreated(GL10 gl /*unused*/, EGLConfig config /*unused*/)
		{
			// Runs on the GL thread with the new context current, and runs again whenever the
			// context is recreated.
			m_oglMap.initViewNative(AppSettings.s_debugOgl, AppSettings.s_profilingOgl);
		}
	}


	
}
