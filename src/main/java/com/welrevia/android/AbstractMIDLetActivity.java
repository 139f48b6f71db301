/*
 * Hosts a MIDlet inside an Android activity. onCreate builds the MIDlet by reflection from the
 * class name a subclass supplies and shows the subclass's view, and the lifecycle callbacks
 * forward to the MIDlet's start, pause and destroy hooks. The first created instance is kept in a
 * static field that getActivity and getContext expose, and ResourceAsStreamClassLoader lives from
 * then until onDestroy. Contact picks go through ContactPicker, whose result comes back here with
 * request code 0.
 */
package com.welrevia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import j2ab.android.lang.ResourceAsStreamClassLoader;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Abstract class, extends Activity and implements basic functionality for MIDLet app.
 * To start application create derived class of this Activity and implement
 * getView and getFullApplicationPath methods.
 * Don't forget to include derived activity into AndroidMainifest file.
 */
public abstract class AbstractMIDLetActivity extends Activity
{
	private static final String TAG = "AbstractMIDLetActivity";
	
	private static Activity sActivityInstance = null;
	private MIDlet mMidlet = null;
	private View mView = null;

	public RelativeLayout mRootView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Only the first instance is recorded; while it is set, later instances neither replace it
		// nor create another loader.
		if (sActivityInstance == null)
		{
			sActivityInstance = this;
			
			ResourceAsStreamClassLoader.createInstance(this);			
		}
		
		try
		{
			String midletClassName = getFullApplicationPath();
			Log.i(TAG, "Going to create MIDLet: " + midletClassName);
			
			// The class needs a public no-argument constructor; any failure, including a null view
			// from initView, is logged and finishes the activity.
			mMidlet = (MIDlet)Class.forName(getFullApplicationPath()).newInstance();
			
			initView();
		}
		catch (Throwable e)
		{
			logError(e);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i(TAG, "onKeyDown keyCode=" + keyCode);
		
		// Consuming the back key stops it from finishing the activity, and so the MIDlet.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;    //ignore the back key
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void initView()
	{
		mView = getView(this);
		if (mView == null)
			throw new IllegalStateException("getView() returned null");
		
		mView.setVisibility(View.VISIBLE);
		
		// Both the root layout and the subclass view fill the parent, so the view takes the whole
		// window.
		mRootView = new RelativeLayout(this);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		mRootView.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(mRootView);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		
		try
		{
			if (mMidlet != null)
				mMidlet.doDestroyApp(true);
		}
		catch (MIDletStateChangeException e)
		{
			logError(e);
		}
		
		ResourceAsStreamClassLoader.destroyInstance();
		
		sActivityInstance = null;
		
		super.onDestroy();
		
		// Killing the process after teardown means no static field survives into a later launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
    protected void onPause()
	{
		Log.i(TAG, "onPause");
		
		super.onPause();
		try
		{
			if (mMidlet != null)
				mMidlet.doPauseApp();
		}
		catch (MIDletStateChangeException e)
		{
			logError(e);
		}
	}
	
	@Override
    protected void onResume()
	{
	      Log.d(TAG, "onResume");
	        
	      super.onResume();

	      try
	      {
	    	  mMidlet.doStartApp();
	      }
	      catch (Exception e)
	      {
	    	  logError(e);
	      }
	}
	
	private void logError(Throwable e)
	{
		Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}
	
	public Context getContext()
	{
		// Returns the first recorded instance, which may not be this one, and null after
		// onDestroy.
		return sActivityInstance;
	}
	
	public MIDlet getMIDLet()   /* Returns the MIDlet object */
	{
		return mMidlet;
	}
	
	abstract public String getFullApplicationPath();
	
	abstract public View getView(Activity activity);

	public boolean pickContact(ContactPicker.Callback callback)
	{
		return ContactPicker.pickContact(this, callback);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0)   //contacts picker
		{
			ContactPicker.onActivityResult(this, resultCode, data);
		}
	}
	
	public static Activity getActivity()
	{
		return sActivityInstance;
	}
	
	public boolean isForegroundActivity()
	{
		// initView sets the view visible, so this is true after a successful onCreate unless the
		// view is hidden later.
		return (mView != null && mView.getVisibility() == View.VISIBLE);
	}
	
	public static final int getSdkVersion()
	{
		int sdkVersion = 1;
		try
		{
			// Build.VERSION.SDK is a string; if parsing fails the method reports 1.
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		}
		catch (Exception e)
		{
		//do nothing
		}
		return sdkVersion;
	}
}
